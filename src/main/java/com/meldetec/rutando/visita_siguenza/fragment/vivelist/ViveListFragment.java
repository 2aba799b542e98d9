/*
 * Fragment that shows the Vive list. newInstance builds it with an adapter and sections.
 * onCreateView inflates the Vive layout and binds it to the item the host finds under the same key
 * that getCategoryKey returns.
 */
package com.meldetec.rutando.visita_siguenza.fragment.vivelist;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.meldetec.rutando.jg.content2.Section;
import com.meldetec.rutando.visita_siguenza.R;
import com.meldetec.rutando.visita_siguenza.poi.POIListFragment;

import java.util.List;

public class ViveListFragment extends POIListFragment {
    public static ViveListFragment newInstance(ViveListAdapter adapter, List<Section> sections) {
        ViveListFragment fragment = new ViveListFragment();
        fragment.setItems(adapter, sections);
        return fragment;
    }

    @Override protected String getCategoryKey() {
        return "ViveListFragment";
    }

    @Override public View onCreateView(LayoutInflater inflater,
    		ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_vivelist, container, false);
        // Uses the same string as getCategoryKey, so a rename must change both.
        this.bindView(v, host.findItemByName("ViveListFragment"));
        return v;
    }
}
