/*
 * Shows a searchable list of sections through a PoiListAdapter, with one filter combo per section
 * in a filter panel and a near-me toggle that gates a GestureController behind the fine-location
 * permission. setItems may run before or after the view exists: it stores the adapter and
 * sections, and bindView attaches whatever was stored once the views are found. The search,
 * toggle, combo and selection callbacks are small listener objects that hold this fragment and act
 * on its package-private fields. sendGpsOption builds the extras bundle that getExtras returns and
 * asks the host to pop the page, while bindView resets that bundle to null on every bind.
 */
package com.meldetec.rutando.visita_siguenza.poi;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.Utils;
import com.meldetec.library.extensions.ViewUtils;
import com.meldetec.rutando.intro.JGMainActivity;
import com.meldetec.rutando.intro.JGUtilManager.GestureController;
import com.meldetec.rutando.intro.JGView_00.BaseJGFragment;
import com.meldetec.rutando.intro.JGView_00.ComboSelectionListener;
import com.meldetec.rutando.intro.JGView_00.JGComboView;
import com.meldetec.rutando.jg.content2.Section;
import com.meldetec.rutando.visita_siguenza.R;

import java.util.ArrayList;
import java.util.List;

public class POIListFragment extends BaseJGFragment {

    //
    // FACTORY METHOD
    // ==============
    //
    // Creates a POIListFragment
    //
    public static POIListFragment newInstance(PoiListAdapter adapter, List<Section> pois) {
        // At this point no view exists, so setItems only stores the adapter and sections; bindView
        // later attaches them to the list and filter panel.
        POIListFragment f = new POIListFragment();
        f.setItems(adapter, pois);
        return f;
    }

    //
    // Members
    int displayMode;
    SearchView searchView;
    ImageButton hideKeyboardButton;
    private GestureController locator;
    View locatingView;
    private View nearMeView;
    private TextView nearMeTitle;
    /**
     * Copied from the navigation item's location mode in bindView; any value above zero means
     * near-me is on in updateNearMe.
     */
    int gpsOptionId;
    /**
     * Null after each bind and built by the first sendGpsOption call with the gpsOptionId of that
     * moment; later calls keep the existing bundle.
     */
    Bundle gpsOptionArgs;
    PoiListAdapter adapter;
    /**
     * Every helper listener receives this fragment so it can reach the fields it changes.
     */
    private SearchView.OnQueryTextListener queryListener = new SearchQueryListener(this);


    /**
     * These listeners are built once with the fragment and reused by every bindView.
     */
    View.OnClickListener hideKeyboardListener = new ClearTextListener(this);
    View.OnClickListener hidePoiListListener = new SearchToggleListener(this);
    View.OnClickListener nearMeListener = new ModeToggleListener(this);
    private ComboSelectionListener comboListener = new ComboChangeListener(this);

    /**
     * Tracks exactly the combos this class inflated, so clearComboViews removes them without
     * touching other children of the filter panel.
     */
    ArrayList<JGComboView> comboViews;
    private ListView listView = null;

    //
    // Other members
    boolean wasNearMeEnabled = false;
    boolean isLocating = false;
    boolean hasLocationPermission = false;

    private List<Section> pois = null;
    /**
     * Stays null until bindView finds the filter panel; refreshComboViews is only called when it
     * is set.
     */
    private LinearLayout panelOfPanels = null;
    @Override
    protected String getCategoryKey() { return "POIListFragment"; }

    // addComboView
    // ============
    //
    // Inflates a filter combo for the given section and adds it to the filter panel
    //
    private void addComboView(Section pi) {
        // With attachToRoot true, inflate returns the panel rather than the new combo, so the
        // combo is fetched as the panel's last child.
        LayoutInflater.from(panelOfPanels.getContext()).inflate(R.layout.jgview_04_poi_list_combo, panelOfPanels, true);
        JGComboView pc = (JGComboView) panelOfPanels.getChildAt(panelOfPanels.getChildCount() - 1);
        pc.setListener(comboListener);
        pc.setItem(pi);
        comboViews.add(pc);
    }

    /**
     * The bundle is built before the page is popped so that getExtras already returns it.
     */
    final void sendGpsOption() {
        if (gpsOptionArgs == null) {
            gpsOptionArgs = new Bundle();
            gpsOptionArgs.putInt("gpsOptionId", gpsOptionId);
        }
        // The host can be null while the fragment is not attached, and then nothing is popped.
        if (host != null) {
            host.popPage();
        }
    }

    /**
     * Needs both the panel and the tracking list; the list is emptied so the next refresh starts
     * from zero tracked combos.
     */
    private void clearComboViews() {
        if (panelOfPanels != null) {
            if (comboViews != null) {
                for (JGComboView pc: comboViews) {
                    panelOfPanels.removeView(pc);
                }
                comboViews.clear();
            }
        }
    }

    /**
     * Detaches the selection listener and resets the adapter but leaves the field set; setItems
     * overwrites it right after.
     */
    private void releaseAdapter()
    {
        PoiListAdapter prev = adapter;
        if (prev != null) {
            prev.setSelectionListener(null);
            prev.reset();
        }
    }

    /**
     * With three sections, for example, old combos are removed and three new ones are inflated in
     * list order; a null section list leaves existing combos in place.
     */
    private void refreshComboViews()
    {
        if (pois != null) {
            comboViews = Utils.ensureCapacity(comboViews, pois.size());
            clearComboViews();
            for(Section pi: pois) {
                addComboView(pi);
            }
        }
    }

    /**
     * Reuses an existing controller and only creates one, from the current context, when none
     * exists yet.
     */
    private void startLocating() {
        if (locator == null) {
            Context ctx = getContext();
            locator = new GestureController(ctx);
        }
        ViewUtils.setVisibility(locatingView, View.VISIBLE);
        locator.setMinZoom(0.5f);
        locator.addListener(new SearchStateListener(this), 2);
    }
    /**
     * Request code 2 is matched in onActivityResult, which re-reads the permission on return
     * because it may have been granted on the settings page.
     */
    final void openAppSettings() {
        // Open the application specific settings page
        Intent panel = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        panel.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
        startActivityForResult(panel, 2);
    }

    /**
     * On: starts locating if the permission is held; otherwise, on API 23 and up, requests it with
     * code 1, which onRequestPermissionsResult handles. Below API 23 without the permission
     * nothing starts, yet the toggle still shows on. Off: drops the controller, stops adapter
     * filtering and hides the locating indicator.
     */
    final void updateNearMe()
    {
        boolean isOn = (gpsOptionId > 0);
        if (isOn) {
            if (ViewUtils.hasPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                startLocating();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            }
        }
        else {
            // With the controller null, onStart, onStop and setItems skip it, and setItems falls
            // back to a null query.
            locator = null;
            if (adapter != null) {
                adapter.setFiltering(false);
            }
            ViewUtils.setVisibility(locatingView, View.INVISIBLE);
        }
        ViewUtils.setSelected(nearMeView, isOn);
        ViewUtils.setText(nearMeTitle, JGTextManager.getInstance().translate(isOn ? "guide_nearme_on":"guide_nearme_off"));
    }


    //
    // LIFECYCLE
    // =========
    //
    @Override
    public Bundle getExtras() {
        // Null until sendGpsOption runs after the latest bind.
        return gpsOptionArgs;
    }

    /**
     * Order matters: views are looked up before updateNearMe and refreshComboViews, which use
     * them, and the adapter is attached last so that one stored by an earlier setItems takes
     * effect.
     */
    protected View bindView(View view, JGMainActivity.NavigationItem item) {
        // Cleared so that an option from a previous visit is not returned by getExtras.
        gpsOptionArgs = null;
        if (view != null) {
            if (adapter != null) {
                adapter.setFiltering(false);
            }
            hideKeyboardButton = (ImageButton) view.findViewById(R.id.btnHideKeyboard);
            ViewUtils.setVisibility(hideKeyboardButton, View.GONE);

            searchView = (SearchView) view.findViewById(R.id.searchView);

            if (searchView != null) {
                // The platform SearchView children are looked up by resource name at runtime,
                // since their ids are not public constants.
                ViewUtils.setChildImage(searchView, getResources().getIdentifier("android:id/search_button", null, null), R.drawable.p4_btn_buscar);
                ViewUtils.setChildImage(searchView, getResources().getIdentifier("android:id/search_close_btn", null, null), R.drawable.p4_btn_cerrar_buscar);
                ViewUtils.setChildImage(searchView, getResources().getIdentifier("android:id/search_mag_icon", null, null), R.drawable.p4_btn_buscar);

                int id = getResources().getIdentifier("android:id/search_src_text", null, null);
                EditText st = (EditText) ViewUtils.findChild(searchView, id);
                if (st != null) {
                    st.setTextColor(ViewUtils.getColor(getActivity(), R.color.poi_search_selected));
                    st.setHintTextColor(ViewUtils.getColor(getActivity(), R.color.poi_search));
                    st.setTypeface(JGTextManager.getInstance().getTypeface(getString(R.string.fntDINCondBold)));
                    st.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.view_04_search_title));
                    ViewGroup.LayoutParams lap = st.getLayoutParams();
                    // Gives the text field its parent's layout height, which needs both layout
                    // params to be non-null.
                    lap.height = ((View) st.getParent()).getLayoutParams().height;
                    st.setLayoutParams(lap);
                }
                searchView.setOnQueryTextListener(queryListener);
                // Clears text left over from a previous bind without submitting it.
                searchView.setQuery("", false);
                if (hideKeyboardButton != null) {
                    hideKeyboardButton.setOnClickListener(hideKeyboardListener);
                }
                searchView.setOnQueryTextFocusChangeListener(new SearchFocusListener(this));
            }
            ViewUtils.setOnClickListener(view.findViewById(R.id.btnHidePOIList), hidePoiListListener);
            // The item must not be null here. A mode of 0 gives displayMode 2, and any other mode,
            // such as 1, is used as is.
            gpsOptionId = item.getLocationMode();
            displayMode = (gpsOptionId == 0 ? 2 : gpsOptionId);

            locatingView = view.findViewById(R.id.locatingView);

            View v = view.findViewById(R.id.viewNearMe);
            ViewUtils.setOnClickListener(v, nearMeListener);
            nearMeView = v;
            nearMeTitle = (TextView)view.findViewById(R.id.NearMeTitle);
            // Runs only after nearMeView, nearMeTitle and locatingView are assigned, because it
            // updates them.
            updateNearMe();
            listView = (ListView) view.findViewById(R.id.listView);
            panelOfPanels = (LinearLayout)view.findViewById(R.id.filterPanel);
            if (panelOfPanels != null) {
                refreshComboViews();
            }
            // Assign adapter in case it has been set before
            if (listView != null) {
                listView.setAdapter(adapter);
            }
            if (adapter != null) {
                adapter.setSelectionListener(new PoiSelectListener(this));
            }
        }
        return view;
    }

    /**
     * Releases the previous adapter first so it stops reporting selections; passing the same
     * adapter again still resets it before it is reattached. The list and combos update now only
     * if their views exist, and otherwise bindView applies them later.
     */
    public void setItems(PoiListAdapter adapter, List<Section> pois) {
        releaseAdapter();
        this.adapter = adapter;
        if (listView != null) {
            listView.setAdapter(adapter);
        }
        this.pois = pois;
        if (panelOfPanels != null) {
            refreshComboViews();
        }
        if (this.adapter != null) {
            this.adapter.setSelectionListener(new PoiSelectListener(this));
            if (locator != null) {
                // With a controller present, its listeners are notified again so the new adapter
                // catches up; without one the adapter gets a null query.
                locator.notifyAllListeners();
            } else {
                this.adapter.setQuery((String)null);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is ignored and the permission is checked again instead.
        if (requestCode == 2) {
            if (ViewUtils.hasPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                startLocating();
            }
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_poilist, container, false);
        // The host must be set by now; the item is found under the same name getCategoryKey
        // returns.
        bindView(view, host.findItemByName("POIListFragment"));
        return view;
    }

    /**
     * Listeners are cleared and the adapter detached before it is reset; the controller object is
     * kept, so onStart, onStop and a later bind can reuse it.
     */
    @Override
    public void onDestroyView() {
        if (locator != null) {
            locator.clearListeners();
        }
        if (listView != null) {
            listView.setAdapter(null);
        }
        releaseAdapter();
        clearComboViews();
        super.onDestroyView();
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Below API 23, updateNearMe never makes a runtime request, so there is nothing to handle.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        if (requestCode == 1) {
            // An interrupted permission request delivers no results
            if (grantResults.length == 0) {
                return;
            }
            // Only one permission is requested, so the first result decides. A denial shows a
            // confirm dialog and a grant starts locating.
            if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                JGTextManager.getInstance().showConfirm("view_04_alert_gps_permission", new ConfirmClearListener(this), null, getActivity());
            }
            else {
                startLocating();
            }
        }
        else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onStart() {
        // Resume and pause are paired with the fragment's start and stop.
        if (locator != null) {
            locator.resume();
        }
        super.onStart();
    }

    @Override
    public void onStop() {
        if (locator != null) {
            locator.pause();
        }
        super.onStop();
    }
}
