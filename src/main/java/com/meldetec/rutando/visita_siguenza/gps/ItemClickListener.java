/*
 * Passes a row click to the adapter's selection listener, together with the row's Option and
 * position.
 */
package com.meldetec.rutando.visita_siguenza.gps;

import android.view.View;

class ItemClickListener implements View.OnClickListener {
    final OptionAdapterBase adapter;

    ItemClickListener(OptionAdapterBase adapter) {
        this.adapter = adapter;
    }


    @Override
    public void onClick(View view) {
        // The position comes from the Integer tag that OptionAdapter.getView sets on each row;
        // views without a tag are ignored.
        if ((adapter.selectionListener != null) && (view.getTag()!=null)) {
            int position = (Integer) view.getTag();
            adapter.selectionListener.onItemSelected(adapter, adapter.getItem(position), position);
        }
    }
}
