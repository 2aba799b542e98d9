/*
 * Row view for one Poi that shows its description, its icon and its distance to a given point.
 * setItem binds a Poi after clearing the previous one. updateDistance then computes and shows the
 * distance, and caches the Poi's position until the next clearItem.
 */
package com.meldetec.rutando.visita_siguenza.poi;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.ViewUtils;
import com.meldetec.library.extensions.geometry.LatLng;
import com.meldetec.rutando.jg.content2.Poi;
import com.meldetec.rutando.visita_siguenza.R;

public class PoiItemView extends RelativeLayout implements PoiListAdapter.PoiItem {
    Poi poi;
    private TextView distanceView;
    private TextView nameView;
    private ImageView iconView;
    /**
     * The Poi's position as a LatLng. It is resolved on the first updateDistance and cleared with
     * the item, so a new Poi gets its own position.
     */
    private LatLng distanceCalculator;


    public PoiItemView(Context context) {
        super(context);
        initViews(context);
    }



    @Override
    public void reset() {
        setItem(null);
    }

    public void initViews(Context context) {
        inflate(context, R.layout.jgview_04_poi_item_view, this);

        this.poi = null;
        this.nameView =  (TextView) findViewById(R.id.descripTitle);
        this.iconView =  (ImageView) findViewById(R.id.imgIcon);
        this.distanceView = (TextView) findViewById(R.id.distanceLabel);
    }

    public void updateDistance(LatLng here, String template) {
        if (distanceView != null) {
            // The item's position is resolved lazily on the first update
            if (distanceCalculator == null) {
                // For a Poi whose GPS display is off, this stays null and the distance stays
                // hidden; each later call checks again.
                if ((this.poi != null) && (this.poi.isGpsShown()))
                    this.distanceCalculator = this.poi.getPosition().toLatLng();
            }
            // A missing current position also hides the label, and GONE frees its space in the
            // layout.
            if ((here == null) || (distanceCalculator == null)) {
                distanceView.setVisibility(GONE);
            } else {
                // The formatted distance fills the template's format slot; for example, a template
                // with one %s receives the text returned by formatDistance.
                distanceView.setText(String.format(template, JGTextManager.getInstance().formatDistance((float) distanceCalculator.distanceTo(here))));
                distanceView.setVisibility(VISIBLE);
            }
        }
    }

    protected void clearItem() {
        if (this.poi != null) {
            // The icon is cleared only if a Poi was bound, so an empty row is left alone.
            ViewUtils.setDrawable((View) iconView, (Drawable) null);
        }
        this.poi = null;
        this.distanceCalculator = null;
    }

    @Override
    protected void finalize() throws Throwable {
        clearItem();
        super.finalize();
    }

    @Override
    public Poi getItem() {
        return this.poi;
    }

    public void setItem(Poi item) {
        clearItem();
        this.poi = item;
        if (this.poi != null) {
            ViewUtils.setText(this.nameView, poi.getDescription());
            ViewUtils.setDrawable((View) iconView, (Drawable) poi.getIconDrawable(4));
        }
    }

}
