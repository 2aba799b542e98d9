/*
 * Adapter for the Vive list that adds no behaviour: the constructor passes the POIs, height and
 * context straight to PoiListAdapter.
 */
package com.meldetec.rutando.visita_siguenza.fragment.vivelist;

import android.content.Context;

import com.meldetec.rutando.jg.content2.Poi;
import com.meldetec.rutando.visita_siguenza.poi.PoiListAdapter;

import java.util.List;

/**
 * Adaptador de la lista de "ViveListFragment".
 */

public class ViveListAdapter extends PoiListAdapter {
	public ViveListAdapter(List<Poi> pois, int height, Context context) {
        super(pois, height, context);
    }
}
