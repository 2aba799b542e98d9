/*
 * Row view for one POI that shows its description, icon, a 1-based index and, when possible, its
 * distance from a given location. The adapter calls bindItem and then updateDistance. bindItem
 * goes through setItem, which clears the cached POI position so that the next updateDistance
 * recomputes it for the new POI.
 */
package com.meldetec.rutando.visita_siguenza.fragment.filtered;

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
import com.meldetec.rutando.visita_siguenza.poi.PoiListAdapter;

public class FilteredPoiItemView extends RelativeLayout implements PoiListAdapter.PoiItem {

    private TextView titleView;
    private TextView distanceView;
    private TextView indexView;
    private ImageView iconView;

    Poi item;
    /**
     * The POI position is cached here by updateDistance and reset by clearItem. It stays null for
     * POIs whose GPS is not shown.
     */
    private LatLng location;


    public FilteredPoiItemView(Context context) {
        super(context);

        init(context);
    }

    @Override
    public void reset() {
        this.setItem(null);
    }

    public void init(Context context) {
        // Inflating into this view attaches the row layout as its children; the findViewById calls
        // below depend on that.
        inflate(context, R.layout.jgview_04_poi_filtered_item_view, this);

        item = null;

        titleView = (TextView)findViewById(R.id.descripTitle);
        distanceView = (TextView)findViewById(R.id.distanceLabel);
        indexView = (TextView)findViewById(R.id.indexLabel);
        iconView = (ImageView)findViewById(R.id.imgIcon);
    }

    public void updateDistance(LatLng location, String distanceFmt) {

        if (distanceView!=null) {
            // The position is computed at most once per bound item, and only when the POI allows
            // its GPS to be shown.
            if (this.location == null && item != null && item.isGpsShown()) {
                this.location = item.getPosition().toLatLng();
            }
            // The label is hidden when either the caller's location or the POI's position is
            // missing. distanceFmt must contain one placeholder for the formatted distance.
            if (location!=null && this.location!=null) {
                distanceView.setText((String.format(distanceFmt, JGTextManager.getInstance().formatDistance((float) this.location.distanceTo(location)))));
                distanceView.setVisibility(VISIBLE);
            } else {
                distanceView.setVisibility(GONE);
            }
        }
    }


    public void bindItem(Poi item, int index) {
        setItem(item);
        // A 0-based index of 0 displays as "1".
        ViewUtils.setText(indexView, String.valueOf(index + 1));
    }

    protected void clearItem() {
        item = null;
        location = null;
    }
    @Override
    protected void finalize() throws Throwable {
        clearItem();
        super.finalize();
    }

    @Override
    public Poi getItem() {
        return item;
    }

    public void setItem(Poi item) {
        clearItem();
        this.item = item;
        // A null item leaves the previous title and icon on screen. reset therefore clears only
        // the bound POI and the cached position, not the displayed text.
        if (this.item != null) {
            ViewUtils.setText(titleView, this.item.getDescription());
            ViewUtils.setDrawable((View)iconView, (Drawable) this.item.getIconDrawable(4));
        }
    }
}
