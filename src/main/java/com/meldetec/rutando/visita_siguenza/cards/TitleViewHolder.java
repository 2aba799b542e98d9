/*
 * Shows a content pack's title as a list row and switches that row into an edit look.
 */
package com.meldetec.rutando.visita_siguenza.cards;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.meldetec.library.extensions.ViewUtils;
import com.meldetec.rutando.jg.content.ContentPack;
import com.meldetec.rutando.visita_siguenza.R;

public class TitleViewHolder extends RecyclerView.ViewHolder{
    private TextView titleView;
    private ContentPack item;

    public TitleViewHolder(View itemView) {
        super(itemView);
        titleView = (TextView) itemView.findViewById(R.id.titleLabel);
    }

    private void bindTitle(ContentPack contentPack) {
        if (contentPack != null) {
            ViewUtils.setText(titleView, contentPack.getTitle());
        }
    }

    public void clearItem() {
        if (item != null){
            item = null;
        }
    }

    public void bindItem(ContentPack contentPack){
        // Binding the same pack again does nothing; a null pack leaves the previous title text in
        // place, because bindTitle skips it.
        if (contentPack != item){
            clearItem();
            item = contentPack;
            bindTitle(item);
        }
    }
    /**
     * In edit mode the title and row show as selected and the row is disabled.
     */
    public void setEditMode(boolean isEditable) {
        ViewUtils.setSelected(titleView, isEditable);
        ViewUtils.setSelected(itemView, isEditable);
        ViewUtils.setEnabled(itemView, !isEditable);
    }

}
