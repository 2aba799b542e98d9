/*
 * A compound view that inflates a spinner and a reset button and fills the spinner with the items
 * of a Section passed to setItem. ItemAdapter reports each LevelItem's id as its item id, and the
 * item with id 0 acts as the "nothing chosen" entry. updateAdapter finds that entry's index and
 * selects it. resetSelection returns the spinner there only when a different item is chosen.
 * updateSelection shows the reset button only for a nonzero id.
 */
package com.meldetec.rutando.intro.JGView_00;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.Spinner;

import com.meldetec.library.extensions.ViewUtils;
import com.meldetec.rutando.jg.content2.LevelItem;
import com.meldetec.rutando.jg.content2.Section;
import com.meldetec.rutando.visita_siguenza.R;

import java.util.List;

public class JGComboView extends ConstraintLayout {

    private Spinner spinner;
    private ImageButton resetButton;
    ComboSelectionListener listener;
    private AdapterView.OnItemSelectedListener itemSelectedListener = new ComboItemSelectedListener(this);
    Section item = null;
    /**
     * Index of the first item with id 0, or -1 when there is none.
     */
    private int selectedIndex;

    public JGComboView(Context context) {
        super(context);
        init(context);
    }

    public JGComboView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public JGComboView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * An id of 0 leaves the spinner unselected and hides the reset button; any other id selects
     * the spinner and shows the button.
     */
    void updateSelection(long anID) {
        final Spinner spinner = this.spinner;
        spinner.setSelected(false);
        spinner.setSelected(anID != 0);
        ViewUtils.setVisibility(resetButton, anID == 0 ? INVISIBLE : VISIBLE);
    }

    private void init(Context context) {
        inflate(context, R.layout.jgview_00_comboview, this);
        spinner = (Spinner) findViewById(R.id.itemList);
        resetButton = (ImageButton) findViewById(R.id.btnReset);
        ViewUtils.setOnClickListener(resetButton, new ComboClickListener(this));
    }

    /**
     * Stops at the first id-0 item, e.g. ids [5, 0, 7] give 1; an empty list or no zero id leaves
     * -1.
     */
    private void findSelectedIndex(List<LevelItem> list) {
        selectedIndex = -1;
        int nIndex = 0;
        for (LevelItem described: list) {
            if (described.getId() == 0) {
                selectedIndex = nIndex;
                break;
            }
            ++nIndex;
        }
    }

    /**
     * Acts only when the spinner exists and an id-0 entry was found, and when either force is set
     * or the current selection's id is nonzero. When forceSilent is false, the item-selected
     * listener is detached during the change and attached afterwards; when true, the listener is
     * left as it is.
     */
    void applySelection(boolean forceSilent, boolean force) {
        if (spinner != null && (spinner.getSelectedItemId() != 0 || force) && (selectedIndex >= 0)) {
            if (!forceSilent)
                spinner.setOnItemSelectedListener(null);
            spinner.setSelection(selectedIndex, false);
            updateSelection(0);
            if (!forceSilent)
                spinner.setOnItemSelectedListener(itemSelectedListener);
        }
    }

    private void updateAdapter() {
        if (spinner != null) {
            // A null Section clears the adapter, leaving selectedIndex unchanged.
            if (item == null) {
                spinner.setAdapter(null);
            } else {
                findSelectedIndex(item.getItems());
                final ArrayAdapter<LevelItem> adapter = new ItemAdapter(getContext(), R.layout.jgview_04_combo_item, item.getItems());
                adapter.setDropDownViewResource(R.layout.jgview_04_combo_dropdown_item);
                spinner.setAdapter(adapter);
                // force is true so the id-0 entry is selected even if the new adapter already
                // reports id 0.
                applySelection(false, true);
            }
        }
    }

    /**
     * Without force, a spinner already on an id-0 item is left unchanged.
     */
    public void resetSelection() {
        applySelection(false, false);
    }

    public Section getItem() {
        return item;
    }

    public ComboSelectionListener getListener() {
        return listener;
    }

    public void setItem(Section item) {
        this.item = item;
        updateAdapter();
    }

    public void setListener(ComboSelectionListener l) {
        this.listener = l;
    }

    private class ItemAdapter extends ArrayAdapter<LevelItem> {
        ItemAdapter(Context context, int resourceId, List<LevelItem> items) {
            super(context, resourceId, items);
        }

        @Override
        public long getItemId(int position) {
            LevelItem item = getItem(position);
            return item != null ? item.getId() : 0;
        }
    }
}
