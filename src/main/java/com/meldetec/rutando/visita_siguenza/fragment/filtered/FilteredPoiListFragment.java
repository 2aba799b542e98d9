/*
 * A POI list fragment built from a ready-made adapter and a list of filter sections. newInstance
 * passes both to setItems, and onCreateView inflates the filtered layout. The layout is then bound
 * to the host item found under the same key that getCategoryKey returns.
 */
package com.meldetec.rutando.visita_siguenza.fragment.filtered;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.meldetec.rutando.jg.content2.Section;
import com.meldetec.rutando.visita_siguenza.R;
import com.meldetec.rutando.visita_siguenza.poi.POIListFragment;

import java.util.List;

public class FilteredPoiListFragment extends POIListFragment {
    /**
     * The framework recreates fragments through this no-argument constructor. An instance created
     * that way has had no setItems call.
     */
    public FilteredPoiListFragment() {
    }

    public static FilteredPoiListFragment newInstance(FilteredPoiAdapter adapter, List<Section> filterContent) {
        FilteredPoiListFragment fragment = new FilteredPoiListFragment();
        fragment.setItems(adapter,filterContent);
        return fragment;
    }

    @Override
    protected String getCategoryKey() {
        return "FilteredPOIListFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_filtered_poilist, container, false);
        // The lookup name must stay equal to the getCategoryKey value above.
        bindView(rootView, host.findItemByName("FilteredPOIListFragment"));
        return rootView;
    }
}
