/*
 * Row view for a SearchEntry that shows its text and image in an inflated layout and applies the
 * text style. setItem first clears the previous entry, then binds the new one. Binding null
 * removes the icon but leaves the old title text.
 */
package com.meldetec.rutando.visita_siguenza.fragment.links;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldetec.library.extensions.ViewUtils;
import com.meldetec.rutando.jg.content2.SearchEntry;
import com.meldetec.rutando.visita_siguenza.R;

public class LinkItemView extends RelativeLayout {

    private TextView descriptionTitle;
    private ImageView iconView;

    SearchEntry item;

    public LinkItemView(Context context) {
        super(context);

        init(context);
    }

    protected void clearItem() {
        if (item != null) {
            // The icon is blanked only when an entry was bound, so repeated clears do not touch
            // the view.
            ViewUtils.setDrawable((View)iconView, (Drawable) null);
        }
        item = null;
    }

    public void init(Context context) {
        inflate(context, R.layout.jgview_04_link_item_view, this);

        item = null;

        descriptionTitle = (TextView)findViewById(R.id.descripTitle);
        iconView = (ImageView)findViewById(R.id.imgIcon);
        // The style is applied here and again after each text change in setItem.
        ViewUtils.applyStyle(descriptionTitle);
    }

    @Override
    protected void finalize() throws Throwable {
        clearItem();
        super.finalize();
    }

    public SearchEntry getItem() {
        return item;
    }
    public void setItem(SearchEntry item){
        clearItem();
        this.item=item;
        if (this.item != null) {
            ViewUtils.setText(descriptionTitle, this.item.getText());
            ViewUtils.setDrawable((View)iconView, (Drawable) this.item.getImage());
            ViewUtils.applyStyle(descriptionTitle);
        }
    }

}
