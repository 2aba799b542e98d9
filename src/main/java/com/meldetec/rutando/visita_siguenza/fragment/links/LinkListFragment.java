/*
 * Shows a LinkAdapter in a ListView, with a hide button that pops the page. The adapter can be
 * given before or after the view exists: setAdapterItems attaches it at once if the list is
 * already there, and setupViews attaches it when the view is created. On view destruction, the
 * adapter is detached and its rows are unbound and forgotten.
 */
package com.meldetec.rutando.visita_siguenza.fragment.links;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.meldetec.library.extensions.ViewUtils;
import com.meldetec.rutando.intro.JGView_00.BaseJGFragment;
import com.meldetec.rutando.visita_siguenza.R;

public class LinkListFragment extends BaseJGFragment {

    private LinkAdapter adapter;

    /**
     * The listener holds this fragment and reads its host when clicked.
     */
    View.OnClickListener hideButtonListener = new HidePoiListClickListener(this);

    private ListView listView = null;

    private View setupViews(View root) {
        if (root!=null) {
            View hideButton = root.findViewById(R.id.btnHidePOIList);
            ViewUtils.setOnClick(hideButton,hideButtonListener);
            listView = (ListView)root.findViewById(R.id.listView);
            if (listView!=null) {
                listView.setAdapter(adapter);
            }
        }
        return root;
    }

    public static LinkListFragment newInstance(LinkAdapter adapter) {
        LinkListFragment result = new LinkListFragment();
        result.setAdapterItems(adapter);
        return result;
    }

    private void hidePoiList() {
        // The adapter's rows are cleared before it is replaced or the view is destroyed, so those
        // rows drop their entries and click listeners.
        if (adapter != null) adapter.clearViews();
    }

    public void setAdapterItems(LinkAdapter adapter) {
        hidePoiList();
        this.adapter = adapter;
        if (listView!=null) {
            listView.setAdapter(adapter);
        }
    }

    @Override
    protected String getCategoryKey() {
        return "LinkListFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_linklist, container, false);
        rootView=setupViews(rootView);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // The list is detached before the adapter's rows are cleared, so it does not draw them
        // while they are being unbound.
        if (listView!=null) listView.setAdapter(null);
        hidePoiList();
        super.onDestroyView();
    }
}
