package com.meldetec.rutando.intro;

import android.support.v7.widget.RecyclerView;

/**
 * Asignación de datos a un elemento de la lista en una posición.
 */
public interface AdapterBinder {
    /**
     * Tells that the item data at position pos of the adapter was selected.
     */
    void onPackageSelected(RecyclerView.Adapter adapter, Object data, int pos);
}
