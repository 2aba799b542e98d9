/*
 * Fills a POI list that mixes section header rows with POI rows. It reuses the convertView the
 * list hands back, and records each newly created view in boundViews. POI rows get the POI's
 * position from indexOfPoi and show a distance only while filtering is on.
 */
package com.meldetec.rutando.visita_siguenza.fragment.filtered;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.meldetec.library.extensions.geometry.LatLng;
import com.meldetec.rutando.jg.content2.Poi;
import com.meldetec.rutando.visita_siguenza.poi.PoiGroupItemView;
import com.meldetec.rutando.visita_siguenza.poi.PoiListAdapter;

import java.util.List;

public class FilteredPoiAdapter extends PoiListAdapter {

    public FilteredPoiAdapter(List<Poi> items, int filter, Context context) {
        super(items, filter, context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;

        // row type 1: section header, row type 0: poi
        switch(getItemViewType(position))
        {
            case 1:
            {
                PoiGroupItemView groupTitle = (PoiGroupItemView) convertView;
                if (groupTitle == null) {
                    groupTitle = new PoiGroupItemView(context);
                    // Only newly created views are added, so a reused view is never recorded
                    // twice.
                    boundViews.add(groupTitle);
                }

                SectionHeaderRow headerRow = (SectionHeaderRow) getItem(position);

                groupTitle.setItem(headerRow.getSection());
                view = groupTitle;
            }
            break;
            case 0:
            {
                FilteredPoiItemView itemView = (FilteredPoiItemView) convertView;
                if (itemView == null) {
                    itemView = new FilteredPoiItemView(context);
                    itemView.setOnClickListener(itemClickListener);
                    boundViews.add(itemView);
                }

                PoiRow poiRow = (PoiRow) getItem(position);
                Poi poi = poiRow.getPoi();
                // indexOfPoi gives the POI's position, which the item view shows incremented by
                // one.
                int index = indexOfPoi(poi);

                itemView.bindItem(poi,index);

                LatLng currentLoc;
                // Passing null hides the distance label in FilteredPoiItemView, so distances
                // appear only in filtered lists.
                if (filtering) {
                    currentLoc = this.currentLocation;
                } else {
                    currentLoc = null;
                }
                itemView.updateDistance(currentLoc, distanceFormat);
                view = itemView;
            }
        }
        return view;

    }
}
