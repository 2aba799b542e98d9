/*
 * Option list page whose rows come from OptionAdapter and whose frame title is a translated text.
 */
package com.meldetec.rutando.visita_siguenza.gps;

import android.content.Context;

import com.meldetec.library.extensions.JGTextManager;

import java.util.List;

public class GpsListFragment extends BaseOptionFragment {

    /**
     * The options are stored before any view exists; onCreateView later hands them to the adapter.
     */
    public static GpsListFragment newInstance(List<Option> options) {
        GpsListFragment instance = new GpsListFragment();

        instance.setOptions(options);
        return instance;
    }


    @Override
    public OptionAdapterBase createAdapter(Context context) {
        return new OptionAdapter(context);
    }

    @Override
    protected String getCategoryKey() {
        return "GPSFragment";
    }

    @Override
    protected String getTitle() {
        // Falls back to an empty title when no text manager instance exists.
        if (JGTextManager.getInstance() != null) {
            return JGTextManager.getInstance().translate("view_04_gps_list_title");
        }
        return "";
    }
}
