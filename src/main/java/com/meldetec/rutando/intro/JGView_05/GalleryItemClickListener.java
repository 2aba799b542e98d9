/*
 * Turns a click on a gallery cell into `onItemSelected` on the adapter's listener, using the
 * cell's position tag.
 */
package com.meldetec.rutando.intro.JGView_05;

import android.view.View;

class GalleryItemClickListener implements  View.OnClickListener{

    final CardItemAdapter adapter;
    GalleryItemClickListener(CardItemAdapter adapter) {
        this.adapter = adapter;
    }


    @Override
    public void onClick(View v) {
        // Clicks are dropped when no listener is set or the view has no tag.
        if (adapter.itemListener != null && v.getTag() !=null ) {
            int position = (Integer)v.getTag();
            adapter.itemListener.onItemSelected(adapter,adapter.getItem(position),position);
        }
    }
}
