/*
 * Row view that shows an Option's title, its help text, and a status line and icon that follow its
 * selected flag. setItem fills the labels, and updateSelection switches the frame state, status
 * text and icon together so they always match.
 */
package com.meldetec.rutando.visita_siguenza.gps;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.ViewUtils;
import com.meldetec.rutando.visita_siguenza.R;

public class OptionItemView extends RelativeLayout {
    private static String selectedText;
    private static String unselectedText;

    private View frameView;
    private TextView titleLabel;
    private TextView helpLabel;
    private TextView statusLabel;
    private ImageView iconView;

    private Option option;


    public OptionItemView(Context context) {
        super(context);
        initViews(context);
    }

    private void initViews(Context context) {
        // Inflates into this layout itself, so the findViewById calls below find the inflated
        // children.
        inflate(context, R.layout.jgview_04_gps_item_view, this);

        // Status texts are shared by all item views and loaded once
        if (selectedText == null) {
            selectedText = JGTextManager.getInstance().translate("view_04_gps_item_selected");
            unselectedText = JGTextManager.getInstance().translate("view_04_gps_item_no_selected");
        }

        titleLabel = (TextView) findViewById(R.id.titleLabel);
        statusLabel = (TextView) findViewById(R.id.statusLabel);
        helpLabel = (TextView) findViewById(R.id.helpLabel);
        frameView = findViewById(R.id.frameView);

        iconView = (ImageView)findViewById(R.id.imgIcon);
    }

    /**
     * When selected, the frame is marked selected, the selected text is shown and the icon is
     * hidden but keeps its space (INVISIBLE). When unselected, the not-selected text is shown and
     * the icon is visible.
     */
    private void updateSelection(boolean selected) {
        ViewUtils.setSelected(frameView, selected);
        ViewUtils.setText(statusLabel, selected ? selectedText : unselectedText);
        ViewUtils.setVisibility(iconView, selected ? View.INVISIBLE : View.VISIBLE);
    }

    public Option getItem() {
        return this.option;
    }

    public void setItem(Option item) {
        this.option = item;
        // A null item only clears the reference; the labels keep their last text.
        if (this.option != null) {
            ViewUtils.setText(titleLabel, item.getTitle());
            ViewUtils.setText(helpLabel, item.getHelp());
            updateSelection(item.isSelected());
        }
    }
}
