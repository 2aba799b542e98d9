/*
 * Row view for a POI list entry that shows a Step's text. It implements the adapter's reset hook,
 * so a row can drop its item when it is reused.
 */
package com.meldetec.rutando.visita_siguenza.poi;

import android.content.Context;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldetec.library.extensions.ViewUtils;
import com.meldetec.rutando.jg.content2.Step;
import com.meldetec.rutando.visita_siguenza.R;

public class PoiGroupItemView  extends RelativeLayout implements PoiListAdapter.ResettableListItem {
    Step poi;
    private TextView descriptionView;


    public PoiGroupItemView(Context context) {
        super(context);
        initViews(context);
    }



    @Override
    public void reset() {
        // Drops the Step reference through setItem(null); the label keeps its text until another
        // item is set.
        setItem(null);
    }

    public void initViews(Context context) {
        inflate(context, R.layout.jgview_04_poi_group_item_view, this);

        this.poi = null;
        this.descriptionView =  (TextView) findViewById(R.id.descripTitle);
    }

    protected void clearItem() {
        this.poi = null;
    }

    @Override
    protected void finalize() throws Throwable {
        clearItem();
        super.finalize();
    }

    public Step getItem() {
        return this.poi;
    }

    public void setItem(Step item) {
        // clearItem runs first, so a row reused for a new Step never keeps the old one.
        clearItem();
        this.poi = item;

        if (this.poi != null) {
            ViewUtils.setText(this.descriptionView, poi.getText());
        }
    }
}
