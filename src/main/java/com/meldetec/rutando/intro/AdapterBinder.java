package com.meldetec.rutando.intro;

import android.support.v7.widget.RecyclerView;

/**
 * Asignación de datos a un elemento de la lista en una posición.
 */
public interface AdapterBinder {
    /**
     * Fills the holder with data for the list item at position pos.
     */
    void bind(RecyclerView.a_2 holder, Object data, int pos);
}
