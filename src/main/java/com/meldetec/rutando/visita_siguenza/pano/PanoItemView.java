/*
 * Shows one pano entry built from an ARItem whose tag is a Poi. setItem fills the icon, the
 * description and, when the item has its text flag, a formatted distance. It also registers an
 * ItemImageListener so later highlight changes swap the icon. Switching items first detaches the
 * old one, which removes the listener and clears the icon, and finalize detaches too. The distance
 * pattern is read once from JGTextManager into a static that all instances share.
 */
package com.meldetec.rutando.visita_siguenza.pano;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.ViewUtils;
import com.meldetec.library.extensions.augmented.ARItem;
import com.meldetec.rutando.jg.content2.Poi;
import com.meldetec.rutando.visita_siguenza.R;

/**
 * Vista de un elemento del "pano": icono, título y distancia.
 */

public class PanoItemView extends RelativeLayout {
    private TextView titleLabel, distanceView;
    /**
     * Shared by every instance; filled by the first view's initViews and used as a String.format
     * pattern with the formatted distance as its single argument.
     */
    private static String distanceFormat;
    ARItem item;
    ImageView icon;
    private ARItem.ARItemListener itemListener = new ItemImageListener(this);
    
    public PanoItemView(Context context) {
        super(context);
        initViews(context);
    }
    
    private static String formatDistance(float distance) {
    	return applyFormat(JGTextManager.getInstance().formatDistance(distance));
    }
    
    private static String applyFormat(String distance) {
        // When no pattern was loaded, the distance text is returned unformatted.
        if (distanceFormat != null)
            distance = String.format(distanceFormat, distance);
        return distance;
    }
    
    private void detach() {
        if (item != null) {
            item.removeListener(itemListener);
            item = null;
            if (icon != null) icon.setImageDrawable(null);
        }
    }
    
    private void initViews(Context context) {
    	RelativeLayout.inflate(context, R.layout.jgview_05_pano_item_view, this);
    	icon = (ImageView)findViewById(R.id.imgIcon);
    	titleLabel = (TextView)findViewById(R.id.descripTitle);
    	distanceView = (TextView)findViewById(R.id.distanceLabel);
        if (distanceFormat == null) {
            distanceFormat = JGTextManager.getInstance().translate("view_05_gps_list_distance");
        }
    }
    
    @Override protected void finalize() throws Throwable {
        detach();
        super.finalize();
    }
    
    public ARItem getItem() {
		return item;
	}
    
    /**
     * A null item only detaches the current one.
     * @param item
     */
    public void setItem(ARItem item) {
		// Setting the same item again does nothing, so its listener is never added twice.
		if (this.item != item) {
			detach();
			this.item = item;
			if (this.item != null) {
				this.item.addListener(itemListener);
				Poi poi = (Poi)this.item.getTag();
				if (poi != null) {
					// Highlighted items get icon size 3 and the others size 2, the same choice
					// ItemImageUpdater makes.
					if (this.icon != null)
						this.icon.setImageDrawable(poi.getIconDrawable(this.item.isHighlighted()
								? 3: 2));
					ViewUtils.setText(this.titleLabel, poi.getDescription());
					if (this.item.hasTextFlag()) {
						ViewUtils.setText(this.distanceView, formatDistance(this.item.getDistance()));
						ViewUtils.setVisibility(this.distanceView, View.VISIBLE);
					} else
						ViewUtils.setVisibility(this.distanceView, View.GONE);
				}
			}
		}
	}
}
