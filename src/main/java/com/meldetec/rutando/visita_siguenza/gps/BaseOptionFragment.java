/*
 * Shows a closable list of Option rows and turns a tap on an accepted row into a result Bundle
 * that holds its id, then closes the page. Options can be set before the view exists. They are
 * kept in a field and handed to the adapter that subclasses create when onCreateView builds the
 * view.
 */
package com.meldetec.rutando.visita_siguenza.gps;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.meldetec.library.extensions.ViewUtils;
import com.meldetec.rutando.intro.GalleryPageChangeListener;
import com.meldetec.rutando.intro.JGView_00.BaseJGFragment;
import com.meldetec.rutando.visita_siguenza.R;

import java.util.Collection;

public abstract class BaseOptionFragment extends BaseJGFragment {
    /**
     * Shared with SelectionListener, which calls it after storing a result, so picking an option
     * closes the page the same way the close button does.
     */
    View.OnClickListener closeListener = new CloseClickListener(this);
    private GalleryPageChangeListener selectionListener = new SelectionListener(this);

    private OptionAdapterBase adapter = null;
    protected ListView listView = null;
    private Collection<Option> options = null;
    /**
     * Stays null until an option passes the filter, so a page closed with the button returns no
     * extras from getExtras.
     */
    Bundle resultBundle = null;
    /**
     * Read by SelectionListener; while it is null, every tapped option is accepted.
     */
    OptionFilter filter;

    /**
     * Initialize all views
     */
    private View initViews(View root) {
        if (root != null) {
            ViewUtils.setClickListener(root.findViewById(R.id.btnClose), closeListener);
            ViewUtils.setText((TextView) root.findViewById(R.id.frameTitle), getTitle());

            this.listView = (ListView) root.findViewById(R.id.listView);
            if (this.listView != null) {
                this.adapter = createAdapter(this.listView.getContext());
                this.adapter.setSelectionListener(selectionListener);
                this.listView.setDividerHeight(getDividerHeight(this.listView.getContext()));
                if (this.adapter != null) {
                    // Applies options stored by setOptions before the view existed, such as those
                    // given to GpsListFragment.newInstance.
                    this.adapter.setOptions(options);
                    this.listView.setAdapter(this.adapter);
                }
            }
        }
        return root;
    }

    @Override
    public Bundle getExtras() {
        return resultBundle;
    }

    public void setFilter(OptionFilter filter) {
        this.filter = filter;
    }

    public abstract OptionAdapterBase createAdapter(Context context);

    /**
     * The ListView takes this value in pixels; subclasses override it to show dividers.
     */
    protected int getDividerHeight(Context context) {
        return 0;
    }

    protected abstract String getTitle();

    public void setOptions(Collection<Option> values) {
        this.options = values;
        // Before onCreateView there is no adapter, so the values are only stored for initViews to
        // apply later.
        if (adapter!=null) {
            adapter.setOptions(values);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root;

        root = inflater.inflate(R.layout.fragment_menu, container, false);
        initViews(root);
        return root;
    }
}
