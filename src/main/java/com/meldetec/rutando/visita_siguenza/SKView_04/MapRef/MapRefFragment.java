/*
 * Fragment that inflates the reference-map layout and keeps the selected route entry, a camera
 * area and a POI list for its MapRefView. Setters called before onCreateView only store their
 * values, and bindViews then applies them through refreshMap. A camera area that arrives before
 * the view exists is held as pending, applied once, and then cleared. Coordinates the user picks
 * on the map reach this fragment's own OnCoordinateListener through MapRefListenerAdapter. The
 * hide button pops the page through HideButtonListener.
 */
package com.meldetec.rutando.visita_siguenza.SKView_04.MapRef;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.meldetec.library.extensions.ViewUtils;
import com.meldetec.library.extensions.geometry.Point;
import com.meldetec.library.extensions.map.MapCamera;
import com.meldetec.rutando.intro.JGView_00.BaseJGFragment;
import com.meldetec.rutando.jg.content2.Poi;
import com.meldetec.rutando.jg.content2.RouteEntry;
import com.meldetec.rutando.visita_siguenza.R;

import java.util.List;

/**
 * Solo tiene el MapRefView , o sea, solo el propio mapa.
 * Definimos una interfaz OnCoordinateListener para comunicar al host que el usuario ha seleccionado una coordenada
 */

public class MapRefFragment extends BaseJGFragment {


    public interface OnCoordinateListener
    {
        public abstract  void onCoordinate(Point p);
    }
    /**
     * Read by MapRefListenerAdapter at each map event, so it can be set or replaced after the view
     * is bound; when it is null, coordinates are dropped.
     */
    OnCoordinateListener coordinateListener;

    private MapRefView mapView;

    /**
     * Built in the constructor so that it already exists when bindViews attaches it to the hide
     * button.
     */
    View.OnClickListener hideClickListener ;
    private RouteEntry selectedRef;
    /**
     * Camera area received while mapView was still null; refreshMap applies it and then sets it
     * back to null so it is used only once.
     */
    private MapCamera pendingDrawableArea;
    private List<Poi> pois;



    @Override
    protected String getCategoryKey() {
        return "MapRefFragment";
    }

    public MapRefFragment() {
        // Required empty public constructor
        hideClickListener = new HideButtonListener(this);
    }

    public static MapRefFragment newInstance() {
        MapRefFragment fragment = new MapRefFragment();
        return fragment;
    }


    /**
     * Pushes the stored selection, any pending camera area and the POI list into the map view, in
     * that order. It does nothing until bindViews has found the view.
     */
    private void refreshMap() {

        if (mapView != null) {
            mapView.setSelectedMapRef(selectedRef);
            if (pendingDrawableArea != null) {
                mapView.setDrawableArea(pendingDrawableArea);
                pendingDrawableArea = null;
            }
            mapView.setPOIS(pois);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Looks up the map view, routes its coordinate events to this fragment, hooks the hide button,
     * and then applies any state that was set before the view was created. A null view is returned
     * unchanged.
     */
    private View bindViews(View view)
    {
        if (view == null) return view;
        mapView = (MapRefView) view.findViewById(R.id.mapRefView);
        if (mapView != null)
        {
            mapView.setListener (new MapRefListenerAdapter(this));
        }

        ViewUtils.setClickListener(view.findViewById(R.id.btnHideMapRef), hideClickListener);

        refreshMap();

        return view;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_map_ref, container, false);
        bindViews(view);
        return view;
    }

    public void setDrawableArea(MapCamera camera) {
        if (mapView != null) {
            mapView.setDrawableArea(camera);
        }
        else {
            pendingDrawableArea = camera;
        }
    }

    public void setSelectedMapRef (RouteEntry entry) {
        // Compares by reference, so setting the same entry again skips refreshMap, which would
        // otherwise rebuild every POI marker through setPOIS.
        if (selectedRef != entry) {
            selectedRef = entry;
            refreshMap();
        }
    }

    public void setListener (OnCoordinateListener listener) {
        coordinateListener = listener;
    }

    public void setPOIS(List<Poi> pois) {
        // Stored even when there is no view yet, so that refreshMap can apply it after binding.
        this.pois = pois;
        if (mapView != null) {
            mapView.setPOIS(this.pois);
        }
    }
}
