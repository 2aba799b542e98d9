/*
 * Shows a guide on a tile map and keeps the map, its overlays and its side panels in step.
 * bindGuide, called from onCreateView, reads saved state or the navigation item's extras, sets up
 * the map from the guide repository obtained from host, wires the buttons, starts loading the
 * guide and selects the initial GPS mode. The GPS mode (0 off, 1 simulated, 2 real) flows through
 * selectGpsOption and setGpsOption into the GPS and center markers, the path between them, the
 * follow button and map rotation. Panels such as POI lists, links, GPS options and the reference
 * map are flagged as open, filled once onActivityCreated has run, and report back through
 * onBundleEvent, which may move the map to a POI and set the minicard's navigation list. The
 * minicard slides up and down with animations whose listeners are swapped on each run.
 */
package com.meldetec.rutando.intro.JGView_04;

import android.animation.Animator;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Pair;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.ParamMap;
import com.meldetec.library.extensions.ViewUtils;
import com.meldetec.library.extensions.geometry.LatLng;
import com.meldetec.library.extensions.geometry.Point;
import com.meldetec.library.extensions.geometry.Projection;
import com.meldetec.library.extensions.map.JGMapView;
import com.meldetec.library.extensions.map.MapEventAdapter;
import com.meldetec.library.extensions.map.items.MapItem;
import com.meldetec.library.extensions.map.items.MapLink;
import com.meldetec.library.extensions.map.cache.EntryCache;
import com.meldetec.library.extensions.map.sprite.AnimatedMarker;
import com.meldetec.library.extensions.map.source.DatabaseTileSource;
import com.meldetec.library.extensions.map.tile.TileMapLayer;
import com.meldetec.library.extensions.plist.SettingsManager;
import com.meldetec.library.extensions.sensors.LocationService;
import com.meldetec.rutando.intro.AppSettings;
import com.meldetec.rutando.intro.JGMainActivity;
import com.meldetec.rutando.intro.JGUtilManager.BitmapManager;
import com.meldetec.rutando.intro.JGUtilManager.GestureController;
import com.meldetec.rutando.intro.JGUtilManager.GestureListener;
import com.meldetec.rutando.intro.JGUtilManager.LogManager;
import com.meldetec.rutando.intro.JGView_00.BaseJGFragment;
import com.meldetec.rutando.intro.JGView_00.PoiMinicardListener;
import com.meldetec.rutando.intro.JGView_00.PoiMinicardView;
import com.meldetec.rutando.intro.PanelController;
import com.meldetec.rutando.jg.content2.MapEventListener;
import com.meldetec.rutando.jg.content2.MapGuide;
import com.meldetec.rutando.jg.content2.Poi;
import com.meldetec.rutando.jg.content2.RouteItem;
import com.meldetec.rutando.jg.content2.Section;
import com.meldetec.rutando.jg.download.DownloadObserver;
import com.meldetec.rutando.jg.download.ProjectManager;
import com.meldetec.rutando.visita_siguenza.R;
import com.meldetec.rutando.visita_siguenza.SKView_04.MapRef.MapRefFragment;
import com.meldetec.rutando.visita_siguenza.fragment.MapFragment;
import com.meldetec.rutando.visita_siguenza.fragment.filtered.FilteredPoiAdapter;
import com.meldetec.rutando.visita_siguenza.fragment.filtered.FilteredPoiListFragment;
import com.meldetec.rutando.visita_siguenza.gps.BaseOptionFragment;
import com.meldetec.rutando.visita_siguenza.gps.GpsListFragment;
import com.meldetec.rutando.visita_siguenza.gps.Option;
import com.meldetec.rutando.visita_siguenza.fragment.links.LinkAdapter;
import com.meldetec.rutando.visita_siguenza.fragment.links.LinkListFragment;
import com.meldetec.rutando.visita_siguenza.poi.POIListFragment;
import com.meldetec.rutando.visita_siguenza.poi.PoiListAdapter;
import com.meldetec.rutando.visita_siguenza.fragment.vivelist.ViveListAdapter;
import com.meldetec.rutando.visita_siguenza.fragment.vivelist.ViveListFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Fragment principal para mostrar las guías por mapa.
 */
public class GuideFragment extends BaseJGFragment {
    // DEFINICIONES

    private static boolean gpsDebugEnabled;

    // Iconos animados del marcador GPS
    private static final int[] gpsMarkerIcons = {
            R.drawable.senderista_gps_1,
            R.drawable.senderista_gps_2,
            R.drawable.senderista_gps_3,
            R.drawable.senderista_gps_4,
            R.drawable.senderista_gps_5,
            R.drawable.senderista_gps_6,
            R.drawable.senderista_gps_7,
            R.drawable.senderista_gps_8,
            R.drawable.senderista_gps_9,
            R.drawable.senderista_gps_10
    };
    // Icono del marcador del centro del mapa
    private static final int[] centerMarkerIcons = {
            R.drawable.marker_centro_mapa
    };
    // Interpolador en la animación del minicard
    private static final Interpolator decelerateInterpolator = new AccelerateDecelerateInterpolator();

    private TextView subTitleView;
    /**
     * Each opened* flag is restored in bindGuide, written back in onSaveInstanceState and cleared
     * in onBundleEvent when its panel closes; the matching show* method fills the panel only while
     * the flag and activityCreated are both true.
     */
    boolean openedViveList;
    private ImageView logoView;
    boolean openedGpsOptions;
    View buttonFilter;
    boolean openedLinksList;
    private ImageButton buttonZoomInit;
    boolean openedMapRef;
    ImageButton buttonZoomIn;
    /**
     * Reset to false in bindGuide and set in onActivityCreated, which then calls every show*
     * method so panels restored as open are filled once the activity exists.
     */
    private boolean activityCreated;
    ImageButton buttonZoomOut;
    // Indicador de entrada con GPS simulado en una posición guardada
    private boolean useSimulatedGps;
    ImageButton buttonPoiList;
    // Posición para el GPS simulado
    private double simLongitude;
    ImageButton buttonBack;
    private double simLatitude;
    protected View buttonLinks;
    MapRefFragment mapRefFragment;
    protected View mapCardView;
    // TRUE si tenemos los POIS para MapRef
    boolean mapRefAvailable;
    protected TextView mapCardLabel;
    List<Poi> mapRefPois;
    protected View buttonVive;
    String navTitle;
    private ImageButton buttonGps;
    String catFormat;
    ImageButton buttonMapRef;
    int navigationGroupType;
    private ImageButton buttonFollow;
    boolean listReady;
    private ImageButton buttonAudio;
    /**
     * Set to true in bindGuide and again on every showMinicard; showMinicard clears the navigation
     * list only when this is false and no list is ready.
     */
    private boolean minicardNeedsReset;
    private ImageButton buttonFavourite;
    boolean minicardHidden;
    // Adaptadores de las listas
    FilteredPoiAdapter filteredPoiAdapter;
    /**
     * Filled by readNavigationParams only when navigationMode becomes 1, with the POI id and the
     * three center values as strings, which may be null.
     */
    ParamMap navigationParams;
    PoiListAdapter poiAdapter;
    int navigationMode;
    ViveListAdapter viveAdapter;
    String pendingText;
    LinkAdapter linkListAdapter;
    int pendingCount;
    /**
     * Keyed by option id; ids 0 and 1 are always present, id 2 only when Play services are
     * available, so get can return null, which setOptionSelected and addOption both accept.
     */
    private SparseArray<Option> gpsOptions;
    /**
     * Built once by ensureGpsItems from gpsOptions and reused on every later opening of the GPS
     * panel.
     */
    ArrayList<Option> gpsItems;
    private List<Poi> mapRefPoiList;
    // 0: sin GPS, 1: simulado, 2: real
    int currentGpsOption;
    private ImageView northImage;
    ScaleView scaleView;
    protected boolean ready;
    boolean cardShown;
    boolean followingEnabled;
    boolean gpsAvailable;
    boolean followButtonHidden;
    boolean mapRotated;
    /**
     * Restored from "isFollowing"; updateGpsAvailability consumes it once by simulating a click on
     * the follow button.
     */
    private boolean resumeFollow;
    /**
     * Both minicard widths are read as pixel sizes in bindGuide and multiplied again by the screen
     * density in initMinicard.
     */
    private float minicardThresholdWidth;
    boolean audioOn;
    private float minicardMaxWidth;
    boolean audioRequested;
    boolean gpsSimulated;
    boolean filteredPoiList;
    MediaPlayer mediaPlayer;
    private JGMainActivity.NavigationItem navigationItem;
    int audioState;
    protected RouteItem routeState;
    GestureController gpsLocator;
    MapGuide poiRepository;
    AnimatedMarker gpsLayer;
    /**
     * Set to 1 in bindGuide and passed to RouteItem.release in onDestroyView.
     */
    private int releaseMode;
    private AnimatedMarker centerLayer;
    protected JGMapView mapView;
    private MapLink pathOverlay;
    TextView debugInfoLabel;
    float centerDistance;
    PoiMinicardView minicardView;
    MapItem poiLayer;
    private boolean minicardWidthFixed;
    private TextView centerDistanceLabel;
    private String titleText;
    private View centerDistanceView;
    private String subtitleText;
    private String distanceFormat;
    private String titleTemplate;
    View waitingGpsView;
    private String subtitleTemplate;
    boolean openedPoiList;
    private TextView bannerTitleView;
    boolean openedRoutePoiList;
    /**
     * Listener objects are created once per fragment with this fragment as argument; the minicard
     * show and hide listeners are attached again on each animation after any earlier one is
     * cleared.
     */
    private final Animator.AnimatorListener minicardHideListener = new MinicardHideListener(this);
    ViewTreeObserver.OnGlobalLayoutListener minicardLayoutListener = new LayoutPositionListener(this);
    private final Animator.AnimatorListener minicardShowListener = new AnimationEndListener(this);
    private MapEventListener poiRepositoryListener = new PoiLoadListener(this);
    private MapEventAdapter mapListener = new MapViewListener(this);
    private DownloadObserver favouritesListener = new IndexChangeListener(this);
    private final PoiMinicardListener minicardListener = new MinicardActionListener(this);
    /**
     * Its posting is cancelled through the map view's handler in removeGpsLayers.
     */
    Runnable waitingGpsRunnable = new ShowMapTask(this);
    boolean gpsWaitPosted = false;
    private GestureListener gpsEventListener = new LocationStateListener(this);
    private final View.OnClickListener zoomInitClick = new ModeResetClickListener(this);
    private final View.OnClickListener zoomInClick = new ZoomInClickListener(this);
    private final View.OnClickListener zoomOutClick = new ZoomOutClickListener(this);
    final View.OnClickListener actionClick = new MinicardItemClickListener(this);
    private final View.OnClickListener poiListClick = new ComboListClickListener(this);
    private final View.OnClickListener linksClick = new LinkListClickListener(this);
    private final View.OnClickListener viveClick = new ViveListClickListener(this);
    private final View.OnClickListener filterClick = new FilteredPoiListClickListener(this);
    private final View.OnClickListener gpsClick = new GpsClickListener(this);
    private final View.OnClickListener followClick = new DaToggleClickListener(this);
    private final View.OnClickListener mapCardClick = new RouteClickListener(this);
    private final View.OnClickListener mapRefClick = new MapRefClickListener(this);
    private final View.OnClickListener audioClick = new IaToggleClickListener(this);
    private final View.OnClickListener favouriteClick = new SelectionClickListener(this);

    // INICIALIZACION DE ADAPTADORES LISTVIEW
    // Adaptador para todos los POI
    final void initPoiAdapter() {
        // Built only once; later calls keep the first list. Uses the unexcluded filter and sort
        // type 0, the same type given to the adapter.
        if (poiAdapter == null) {
            List<Poi> list = poiRepository.getPois(new Poi.UnexcludedFilter(true));
            sortPois(list, 0);
            Activity activity = getActivity();
            poiAdapter = new PoiListAdapter(list, 0, activity);
        }
    }

    // Adaptador para la lista de Vive
    final void initViveAdapter() {
        if (viveAdapter == null) {
            // The Vive list uses the routable filter with false and sort type 2, again matching
            // the adapter type.
            List<Poi> list = poiRepository.getPois(new Poi.RoutableFilter(false));
            sortPois(list, 2);
            Activity activity = getActivity();
            viveAdapter = new ViveListAdapter(list, 2, activity);
            // The Vive button is shown only when the list has at least one entry.
            setViveVisible(viveAdapter.getCount() > 0);
        }
    }

    private void showGpsOptions() {
        // The same guard of open flag plus activityCreated appears in every show* method, so a
        // panel restored as open before the activity exists is filled later from
        // onActivityCreated.
        if (openedGpsOptions && activityCreated) {
            PanelController controller = host;
            if (controller != null) {
                // The page is looked up by tag; when the host has no such page yet, nothing is
                // shown and the flag stays set.
                BaseOptionFragment fragment = (GpsListFragment) controller.findPageByTag("GPSFragment");
                if (fragment != null) {
                    // gpsItems must exist before being handed to the fragment, so it is built here
                    // on first use.
                    ensureGpsItems();
                    notifyHostItem(5);
                    // The back button is hidden while a panel is open; onBundleEvent makes it
                    // visible again when the panel closes.
                    ViewUtils.setVisibility(buttonBack, View.INVISIBLE);
                    fragment.setOptions(gpsItems);
                }
            }
        }
    }

    final void showLinkList() {
        if (openedLinksList && activityCreated) {
            PanelController controller = host;
            if (controller != null && linkListAdapter != null) {
                LinkListFragment fragment = (LinkListFragment) controller.findPageByTag("LinkListFragment");
                if (fragment != null) {
                    ViewUtils.setVisibility(buttonBack, View.INVISIBLE);
                    fragment.setAdapterItems(linkListAdapter);
                }
            }
        }
    }

    final void showMapRef() {
        if (openedMapRef && activityCreated) {
            PanelController controller = host;
            if (controller != null && mapRefAvailable) {
                MapRefFragment fragment = (MapRefFragment) controller.findPageByTag("MapRefFragment");
                if (fragment != null) {
                    // The reference is kept so updateMapRef can reach the panel later;
                    // onBundleEvent drops it when the panel closes.
                    mapRefFragment = fragment;
                    updateMapRef();
                    notifyHostItem(8);
                    ViewUtils.setVisibility(buttonBack, View.INVISIBLE);
                }
            }
        }
    }

    // Llama a actualizar el panel con la lista de todos los POIs
    final void showPoiList() {
        if (openedPoiList && activityCreated) {
            PanelController controller = host;
            if (controller != null && poiAdapter != null) {
                POIListFragment fragment = (POIListFragment) controller.findPageByTag("POIListFragment");
                if (fragment != null) {
                    notifyHostItem(4);
                    ViewUtils.setVisibility(buttonBack, View.INVISIBLE);
                    // The sections come from the ids stored under "combo_list" in the guide's
                    // extra layer; the filtered and Vive lists use their own keys.
                    fragment.setItems(poiAdapter, getSectionList("combo_list"));
                }
            }
        }
    }

    // Llama a actualizar el panel con la lista de POIs filtrados
    private void showFilteredPoiList() {
        if (openedRoutePoiList && activityCreated) {
            PanelController controller = host;
            if (controller != null && filteredPoiAdapter != null) {
                POIListFragment fragment = (FilteredPoiListFragment) controller.findPageByTag("FilteredPOIListFragment");
                if (fragment != null) {
                    notifyHostItem(7);
                    ViewUtils.setVisibility(buttonBack, View.INVISIBLE);
                    fragment.setItems(filteredPoiAdapter, getSectionList("combo_filtered_list"));
                }
            }
        }
    }

    // Llama a actualizar el panel con la lista de Vive
    final void showViveList() {
        if (openedViveList && activityCreated) {
            PanelController controller = host;
            if (controller != null && viveAdapter != null) {
                POIListFragment fragment = (ViveListFragment) controller.findPageByTag("ViveListFragment");
                if (fragment != null) {
                    notifyHostItem(4);
                    ViewUtils.setVisibility(buttonBack, View.INVISIBLE);
                    fragment.setItems(viveAdapter, getSectionList("combo_vive_list"));
                }
            }
        }
    }

    // Quita del mapa los marcadores del GPS
    private void removeGpsLayers() {
        // getHandler is null while the view is detached, so the pending waiting-GPS task is
        // cancelled only while attached.
        RelativeLayout layout = mapView;
        if (layout != null) {
            if (layout.getHandler() != null) {
                mapView.getHandler().removeCallbacks(waitingGpsRunnable);
            }
            ViewUtils.setVisibility(waitingGpsView, View.INVISIBLE);
            ViewUtils.setVisibility(centerDistanceView, View.INVISIBLE);
            // Both markers and the path are taken off the map and a render is requested so the
            // next frame no longer shows them.
            mapView.removeMarker(centerLayer);
            mapView.removeMarker(gpsLayer);
            mapView.removeGroup(pathOverlay);
            mapView.requestRender();
        }
    }

    final void openAppSettings() {
        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
        // The data URI names this app's package so the settings screen opens on its details page.
        intent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
        // Request code 2 is handled in onActivityResult, which starts tracking only if the
        // location permission is granted by then.
        startActivityForResult(intent, 2);
    }

    final void stopAudio() {
        // The null check is outside the lock; inside it the player is stopped, reset and released,
        // and audioState becomes -1, which playAudio replaces with 0 for a new player.
        if (mediaPlayer != null) {
            synchronized (this) {
                mediaPlayer.stop();
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
                audioState = -1;
            }
        }
    }

    private void resetPoisOnMap() {
        // Rendering is paused while refreshVisibility recomputes which POIs are shown, then
        // restarted, undoing what showPoisOnMap set.
        mapView.stopRendering();
        poiRepository.refreshVisibility();
        mapView.startRendering(true);
    }

    final void updateDistanceLabel() {
        MapItem center = this.centerLayer;
        // The label is updated only while the center marker is not selected, which updateMapLayers
        // uses when the label itself is visible; the path length is formatted by JGTextManager and
        // put into distanceFormat, which defaults to "%s".
        if (center != null && !center.isSelected()) {
            TextView label = this.centerDistanceLabel;
            if (label != null) {
                label.setText(String.format(distanceFormat, JGTextManager.getInstance().formatDistance(pathOverlay.getLength())));
            }
        }
    }

    final void updateFollowButton() {
        ViewUtils.setSelected(buttonFollow, followingEnabled);
        // The follow button shows only when the current GPS mode offers following and it has not
        // been hidden; the map rotates only when the button is shown and following is on.
        boolean shown = gpsAvailable && !followButtonHidden;
        ViewUtils.setVisibility(buttonFollow, shown ? View.VISIBLE : View.GONE);
        rotateMap(shown && followingEnabled);
    }

    // Muestra u oculta el marcador central y la línea hasta el GPS
    final void updateMapLayers() {
        // With currentGpsOption -1 or 0 nothing changes. In this method a selected map item is one
        // that is not shown: updatePoiMarker selects poiLayer when there is no POI, and the
        // center's selected flag matches the hidden distance label.
        if (currentGpsOption > 0) {
            // While the GPS marker is selected, the distance label and center marker are hidden
            // and the path is made visible.
            if (gpsLayer.isSelected()) {
                ViewUtils.setVisibility(centerDistanceView, View.INVISIBLE);
                this.centerLayer.setSelected(true);
                this.pathOverlay.setVisible(true);
            } else {
                // Example: no POI marked and map not rotated gives hideCenter false, so the center
                // marker and its distance label show and the path ends at the center; with a POI
                // marked the path ends at poiLayer and the center and label are hidden.
                boolean poiHidden = poiLayer.isSelected();
                boolean hideCenter = mapRotated || !poiHidden;
                if (poiHidden) {
                    if (!mapRotated) {
                        this.pathOverlay.setEnd(this.centerLayer);
                    }
                } else {
                    this.pathOverlay.setEnd(poiLayer);
                }
                // The path is visible only when no POI is marked and the map is rotated; with a
                // rotated map the path end is left as it was.
                this.pathOverlay.setVisible(poiHidden && mapRotated);
                this.centerLayer.setSelected(hideCenter);
                ViewUtils.setVisibility(centerDistanceView, hideCenter ? View.INVISIBLE : View.VISIBLE);
            }
        }
    }

    private MapItem getMapItem(Poi poi) {
        // A POI's map item is the object returned by getZoomRange, the same object showPoisOnMap
        // changes.
        return poi != null ? poi.getZoomRange() : null;
    }

    private List<Poi> sortPois(List<Poi> list, int sortType) {
        // Sorts in place with the comparator for the given type and returns the same list object.
        Collections.sort(list, new ItemOrderComparator(this, sortType));
        return list;
    }

    // La brújula se rota para apuntar siempre al norte
    private void rotateNorth(float angle) {
        ImageView view = northImage;
        if (view != null) {
            // The compass view is laid out again before rotating; the -90 degree offset means
            // rotateNorth(0), as called from bindGuide, leaves the image at -90.
            AppSettings.relayout(view);
            northImage.setRotation(angle + -90.0F);
        }
    }

    private void initMinicard(View view) {
        // Looked up again because bindGuide configures the minicard and then sets the field back
        // to null, so this runs on the first showMinicard.
        minicardView = (PoiMinicardView) view.findViewById(R.id.minicardView);
        if (minicardView != null) {
            // With any GPS mode active the minicard gets geo mode 3 and the GPS locator as soon as
            // it is created.
            if (currentGpsOption > 0) {
                setMinicardGeoMode(3);
            }
            // The card starts just below the bottom edge of the root view; showMinicard then
            // animates it up.
            minicardView.setY(view.getHeight());
            minicardView.setVisibility(View.VISIBLE);
            // Example: with density 2 and a threshold of 300, a root view wider than 600 px gets a
            // card width of 2 times minicardMaxWidth; narrower screens keep the layout width.
            if (!minicardWidthFixed && view.getWidth() > BitmapManager.getInstance().getDensity() * minicardThresholdWidth) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) minicardView.getLayoutParams();
                layoutParams.width = (int) (BitmapManager.getInstance().getDensity() * minicardMaxWidth);
                minicardView.setLayoutParams(layoutParams);
            }
        }
    }

    // Lee los parámetros de navegación recibidos desde el activity
    private void readNavigationParams(JGMainActivity.NavigationItem item) {
        // Reset to 0 on every bind and set to 1 only when the item carries a non-empty "poi"
        // parameter.
        navigationMode = 0;
        if (item != null && !item.isConsumed()) {
            String poiId = item.getParam("poi", null);
            if (!JGTextManager.isEmpty(poiId)) {
                navigationMode = 1;
                navigationParams = new ParamMap();
                navigationParams.put("id", poiId);
                navigationParams.put("xCenter", item.getParam("xCenter", null));
                navigationParams.put("yCenter", item.getParam("yCenter", null));
                navigationParams.put("zCenter", item.getParam("zCenter", null));
            }
            // The item is marked consumed whether or not it had a POI, so its parameters are
            // applied only once.
            item.setConsumed();
        }
    }

    /**
     * The static do* methods let code in this package that holds a GuideFragment call its private
     * methods.
     */
    static void doToggleFavourite(GuideFragment fragment, RouteItem item) {
        fragment.toggleFavourite(item);
    }

    static void doMoveToPoi(GuideFragment fragment, Poi poi) {
        fragment.moveToPoi(poi);
    }

    static void doOpenContent(GuideFragment fragment, String file, int type) {
        fragment.openContent(file, type);
    }

    static void doSetAudio(GuideFragment fragment, boolean on) {
        fragment.setAudio(on);
    }

    private void toggleFavourite(RouteItem item) {
        if (item == null) {
            return;
        }
        int event;
        // A selected item is removed from favourites and logged as event 26; otherwise it is added
        // and logged as event 25, each with a formatted toast showing the item's text.
        if (item.isSelected()) {
            ProjectManager.getInstance().removeFavorite(item);
            JGTextManager.getInstance().showFormattedToast("favourites_removed", getActivity(), 0, item.toString());
            event = 26;
        } else {
            ProjectManager.getInstance().addFavorite(item);
            JGTextManager.getInstance().showFormattedToast("favourites_added", getActivity(), 0, item.toString());
            event = 25;
        }
        LogManager.logWithData(event, String.valueOf(item.getResource()));
        // The button then mirrors the item's selected state as read after the change.
        ViewUtils.setSelected(buttonFavourite, item.isSelected());
    }

    private void setOptionSelected(Option option, boolean selected) {
        if (option != null) {
            option.setSelected(selected);
        }
    }

    private void openContent(String file, int type) {
        // Content opens only when a host and navigation item exist; audio is stopped first and the
        // banner texts are passed along.
        if (host != null && navigationItem != null) {
            stopAudio();
            openItem(file, type, navigationItem, titleText, subtitleText);
        }
    }

    private void addOption(ArrayList<Option> list, Option option) {
        if (option != null) {
            list.add(option);
        }
    }

    // Deja visibles en el mapa solo los puntos de la lista
    private void showPoisOnMap(List<Poi> pois) {
        JGMapView map = mapView;
        if (map != null) {
            // Rendering is paused so the map does not draw while visibility is being changed.
            map.stopRendering();
            // Repository visibility is set first, then the selected flag of each listed POI's map
            // item is cleared; resetPoisOnMap later restores the repository's own visibility.
            poiRepository.setPoiVisibility(true);
            for (Poi poi : pois) {
                poi.getZoomRange().setSelected(false);
            }
            mapView.startRendering(true);
        }
    }

    // Establece la lista de navegación del minicard y sus textos
    private void setPoiList(List<Poi> poiList, String name) {
        mapRefPois = poiList;
        // Both texts are translations of keys built from the list name, for example
        // "view_04_poi_list_cat" and "view_04_poi_list_nav".
        catFormat = JGTextManager.getInstance().translate(name + "_cat");
        navTitle = JGTextManager.getInstance().translate(name + "_nav");
        // Setting listReady makes the next showMinicard push this list to the minicard.
        listReady = true;
    }

    // Apertura de un panel que queremos animar
    private boolean openAnimatedFragment(BaseJGFragment fragment, String tag) {
        // The animator pair is chosen by tag in getFragmentAnimations and passed to the host as
        // enter and exit animations.
        Pair<Integer, Integer> pair = getFragmentAnimations(tag);
        return host.openFragment(fragment, tag, pair.first.intValue(), pair.second.intValue());
    }

    static boolean doOpenAnimatedFragment(GuideFragment fragment, BaseJGFragment panel, String tag) {
        return fragment.openAnimatedFragment(panel, tag);
    }

    static boolean doCanSelectOption(GuideFragment fragment, Option option) {
        return fragment.canSelectOption(option);
    }

    static boolean doPlayAudio(GuideFragment fragment, File file) {
        return fragment.playAudio(file);
    }

    // El GPS real solo se puede elegir si está disponible y activado
    private boolean canSelectOption(Option option) {
        // Only the real GPS option (id 2) is checked; every other option is always allowed.
        if (option.getOptionId() == 2) {
            // Without Play services the option is refused with no message.
            if (!LocationService.getInstance().isPlayServicesAvailable(getActivity())) {
                return false;
            }
            if (!LocationService.getInstance().isLocationEnabled(getContext())) {
                // With location turned off a confirm dialog is shown and the selection is refused.
                JGTextManager.getInstance().showConfirm("view_04_alert_gps_disabled", new DialogClickListener(this), null, getActivity());
                return false;
            }
        }
        return true;
    }

    private boolean playAudio(File file) {
        stopAudio();
        // The previous audio is already stopped, so a missing file leaves nothing playing and
        // returns false.
        if (file != null && file.exists()) {
            FileInputStream stream = null;
            try {
                stream = new FileInputStream(file);
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                // The player reads from the stream's file descriptor, so the stream can be closed
                // right after setDataSource.
                mediaPlayer.setDataSource(stream.getFD());
                stream.close();
                // audioState is 0 while preparing; the listeners set here take over from that
                // point.
                audioState = 0;
                mediaPlayer.setOnPreparedListener(new AudioPreparedListener(this));
                mediaPlayer.setOnCompletionListener(new AudioCompletionListener(this));
                // prepareAsync returns before the player is ready, so true means preparation
                // started, not that audio is playing.
                mediaPlayer.prepareAsync();
                return true;
            } catch (IOException e) {
                // On an IOException the half-built player is released and the stream closed,
                // leaving mediaPlayer null.
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException ignored) {
                    }
                }
                return false;
            }
        }
        return false;
    }

    // Cargamos el layout inicial
    private View bindGuide(View view, JGMainActivity.NavigationItem item, Bundle savedInstanceState) {
        // The debug flag and both minicard widths are read first because later steps use them.
        gpsDebugEnabled = AppSettings.debugMode;
        minicardThresholdWidth = getResources().getDimensionPixelSize(R.dimen.view_00_poi_minicard_threshold_width);
        minicardMaxWidth = getResources().getDimensionPixelSize(R.dimen.view_00_poi_minicard_max_width);
        notifyHostItem(2);
        gpsSimulated = SettingsManager.getInstance().getBoolean("gpsSimulated", true);
        filteredPoiList = SettingsManager.getInstance().getBoolean("filteredPOIList", false);
        mapRefAvailable = false;
        activityCreated = false;
        openedPoiList = false;
        openedViveList = false;
        openedRoutePoiList = false;
        openedGpsOptions = false;
        openedLinksList = false;
        // currentGpsOption starts at -1 so the later initGpsOptions call always differs from it
        // and performs a full selection for ids 0, 1 or 2.
        currentGpsOption = -1;
        gpsOptions = null;
        String emptyText = "";
        titleText = "";
        subtitleText = "";
        navigationItem = item;
        minicardWidthFixed = false;
        linkListAdapter = null;
        poiAdapter = null;
        gpsLocator = new GestureController(getContext());
        gpsLocator.setAnimationsEnabled(true);
        centerDistance = 0.0F;
        distanceFormat = JGTextManager.getInstance().getString("global_distance", "%s");
        followingEnabled = false;
        listReady = false;
        minicardNeedsReset = true;
        minicardHidden = true;
        mapRefPois = null;
        // Navigation parameters are read before restoring state, and the item is marked consumed
        // there.
        readNavigationParams(item);
        Bundle state;
        // A saved instance state has priority over the navigation item's extras; either may supply
        // the opened* flags, the simulated position and the follow flag.
        if (savedInstanceState == null) {
            state = item.getExtras();
        } else {
            state = savedInstanceState;
        }
        if (state != null) {
            openedPoiList = state.getBoolean("openedPOIList");
            openedViveList = state.getBoolean("openedViveList");
            openedRoutePoiList = state.getBoolean("openedRoutePOIList");
            openedGpsOptions = state.getBoolean("openedGPSOptions");
            openedLinksList = state.getBoolean("openedLinksList");
            openedMapRef = state.getBoolean("openedMapRef");
            // Missing simulated coordinates default to 0.0.
            simLongitude = state.getDouble("simLongitude", 0.0);
            simLatitude = state.getDouble("simLatitude", 0.0);
            resumeFollow = state.getBoolean("isFollowing");
        }
        if (host != null && view != null) {
            // Lista de logos y tiempo que se mantiene cada uno
            logoView = (ImageView) view.findViewById(R.id.logo);
            // The logo animation uses the translated "guide_icons" text split on '|', each entry
            // held for "logoDuration" ms, default 10000.
            ArrayList<String> icons = JGTextManager.splitToStrings(JGTextManager.getInstance().translate("guide_icons"), "\\|");
            ViewUtils.setDrawable(logoView,
                    ViewUtils.createAnimation(getContext(), icons,
                    SettingsManager.getInstance().getInt("logoDuration", 10000)));
            buttonFilter = view.findViewById(R.id.btnFilterPOI);
            ViewUtils.setVisibility(buttonFilter, View.INVISIBLE);
            ViewUtils.setOnClickListener(buttonFilter, filterClick);
            poiLayer = new MapItem();
            poiLayer.setSelected(true);
            LocationService.init(view.getContext());
            scaleView = (ScaleView) view.findViewById(R.id.scaleView);
            navigationItem = item;
            releaseMode = 1;
            northImage = (ImageView) view.findViewById(R.id.northImage);
            centerDistanceLabel = (TextView) view.findViewById(R.id.centerDistanceLabel);
            // The distance view and the distance label are the same view.
            centerDistanceView = centerDistanceLabel;
            waitingGpsView = view.findViewById(R.id.waitingGPSView);
            ViewUtils.setVisibility(waitingGpsView, View.INVISIBLE);
            debugInfoLabel = (TextView) view.findViewById(R.id.debugInfo);
            bannerTitleView = (TextView) ViewUtils.findView(view, R.id.bannerTitle);
            subTitleView = (TextView) ViewUtils.findView(view, R.id.bannerSubTitle);
            TextView titleView = bannerTitleView;
            if (titleView != null) {
                // The text in the layout is kept as a template that updateBanner fills with
                // navigation values.
                titleTemplate = titleView.getText().toString();
            }
            TextView subtitleView = subTitleView;
            subtitleTemplate = subtitleView != null ? subtitleView.getText().toString() : emptyText;
            mapView = (JGMapView) view.findViewById(R.id.mapView);
            JGMapView map = mapView;
            // The map is set up only when both the map view and the navigation item exist; the
            // repository and all buttons below depend on that.
            if (map != null && navigationItem != null) {
                map.setBitmapLoaderListener(BitmapManager.getInstance());
                mapView.setBackgroundColor(ViewUtils.getColor(getContext(), R.color.map_background));
                mapView.setListener(mapListener);
                mapView.setDoubleTouchEnabled(false);
                // The repository comes from the host for this item's id and is handed back with
                // releaseGuideItem in onDestroyView.
                poiRepository = host.guideFor(navigationItem.getItemId());
                mapView.setDrawMode(3);
                // Rendering is stopped during setup and restarted once the zoom limits, clip
                // areas, tile layer and camera are set.
                mapView.stopRendering();
                mapView.setZoomMin(poiRepository.getZMin());
                mapView.setZoomMax(poiRepository.getZMax());
                mapView.setClipBounds(poiRepository.getVisibleAreas());
                TileMapLayer tileLayer = createMapLayer();
                mapView.addLayer(tileLayer, 0);
                mapView.setTarget(poiRepository.getOrigin(), poiRepository.getZOrigin());
                // The target is always the guide's origin; a saved state moves the camera to its
                // stored x, y and zoom, otherwise the camera goes to the target.
                if (state != null) {
                    mapView.moveTo(new Point(state.getDouble("xMap"), state.getDouble("yMap")),
                            state.getDouble("zMap"), 2);
                } else {
                    mapView.moveToTarget(2);
                }
                mapView.startRendering(true);
                mapView.setDrawMode(3);
                // Configuramos el minicard y lo dejamos sin inicializar hasta que se muestre
                minicardView = (PoiMinicardView) view.findViewById(R.id.minicardView);
                minicardView.setForcedShowDistance(false);
                minicardView.setListener(minicardListener);
                minicardView.setClearNavigationListOnFail(true);
                minicardView.setUsingMercatorRepresentation(true);
                minicardView.setNavigationGroupType(0);
                minicardView = null;
                View zoomInitView = view.findViewById(R.id.btnZoomInit);
                ViewUtils.setOnClickListener(zoomInitView, zoomInitClick);
                buttonZoomInit = (ImageButton) zoomInitView;
                View zoomInView = view.findViewById(R.id.btnZoomIn);
                ViewUtils.setOnClickListener(zoomInView, zoomInClick);
                buttonZoomIn = (ImageButton) zoomInView;
                View zoomOutView = view.findViewById(R.id.btnZoomOut);
                ViewUtils.setOnClickListener(zoomOutView, zoomOutClick);
                buttonZoomOut = (ImageButton) zoomOutView;
                View poiListView = view.findViewById(R.id.btnShowPOIList);
                ViewUtils.setOnClickListener(poiListView, poiListClick);
                buttonPoiList = (ImageButton) poiListView;
                buttonBack = (ImageButton) view.findViewById(R.id.btnBack);
                View linksView = view.findViewById(R.id.btnShowLinks);
                ViewUtils.setOnClickListener(linksView, linksClick);
                buttonLinks = linksView;
                View viveView = view.findViewById(R.id.btnShowVive);
                ViewUtils.setOnClickListener(viveView, viveClick);
                buttonVive = viveView;
                View gpsView = view.findViewById(R.id.btnGPS);
                ViewUtils.setOnClickListener(gpsView, gpsClick);
                buttonGps = (ImageButton) gpsView;
                View mapRefView = view.findViewById(R.id.btnMapRef);
                ViewUtils.setOnClickListener(mapRefView, mapRefClick);
                buttonMapRef = (ImageButton) mapRefView;
                View followView = view.findViewById(R.id.btnFollow);
                ViewUtils.setOnClickListener(followView, followClick);
                buttonFollow = (ImageButton) followView;
                View cardView = view.findViewById(R.id.mapCardView);
                ViewUtils.setOnClickListener(cardView, mapCardClick);
                mapCardView = cardView;
                mapCardLabel = (TextView) view.findViewById(R.id.mapCardLabel);
                // Most buttons start hidden; other code shows them once data is available.
                ViewUtils.setVisibility(buttonPoiList, View.INVISIBLE);
                setLinksVisible(false);
                setViveVisible(false);
                ViewUtils.setEnabled(buttonVive, true);
                ViewUtils.setVisibility(buttonMapRef, View.GONE);
                ViewUtils.setVisibility(buttonFollow, View.GONE);
                ViewUtils.setVisibility(mapCardView, View.INVISIBLE);
                // The listener is registered before startLoad so load events are received.
                poiRepository.addListener(poiRepositoryListener);
                poiRepository.startLoad();
            }
            View audioView = view.findViewById(R.id.btnAudio);
            ViewUtils.setOnClickListener(audioView, audioClick);
            buttonAudio = (ImageButton) audioView;
            buttonFavourite = null;
            ready = true;
            cardShown = false;
            rotateNorth(0.0F);
            if (navigationItem != null) {
                // Registered only with a navigation item and removed in onDestroyView.
                ProjectManager.getInstance().addListener(favouritesListener);
            }
            // These calls come last because setAudio needs the audio button and host, and
            // initGpsOptions needs the map, GPS button and gpsLocator set above.
            setAudio(item.isAudioOn());
            initGpsOptions(item.getLocationMode());
            onGuideViewCreated(view, item, state);
        }
        return view;
    }

    // Secciones de la guía cuyos ids están en la configuración bajo la clave dada
    private ArrayList<Section> getSectionList(String key) {
        ParamMap config = poiRepository.getExtraLayer();
        ArrayList<Section> sections = null;
        // The value under the key is split on commas; without an extra layer null is passed to
        // splitToStrings.
        ArrayList<String> ids = JGTextManager.splitToStrings(config != null ? poiRepository.getExtraLayer().getRaw(key) : null, ",");
        // When splitToStrings gives null the method returns null, not an empty list.
        if (ids != null) {
            sections = new ArrayList<>(ids.size());
            for (String id : ids) {
                Section section = poiRepository.getCombo(id);
                // Ids with no matching section are skipped, so the result may be shorter than the
                // id list.
                if (section != null) {
                    sections.add(section);
                }
            }
        }
        return sections;
    }

    static void doRotateNorth(GuideFragment fragment, float angle) {
        fragment.rotateNorth(angle);
    }

    static void doUpdatePoiMarker(GuideFragment fragment, Poi poi) {
        fragment.updatePoiMarker(poi);
    }

    private void moveToPoi(Poi poi) {
        if (poi != null) {
            JGMapView map = mapView;
            if (map != null) {
                // The move uses mode 0 and a listener that carries the POI so work can follow once
                // the map reaches it.
                map.moveTo(poi.getOrigin(), poi.getOrigZoom(), 0, new MapReadyListener(this, poi));
            }
        }
    }

    private Poi findPoi(String id) {
        // A null id returns null without querying the repository.
        return id != null ? poiRepository.getPoi(id) : null;
    }

    private void setGpsOption(int option) {
        // The previous option is deselected first; with currentGpsOption at -1 the lookup gives
        // null and nothing changes.
        setOptionSelected(gpsOptions.get(currentGpsOption), false);
        currentGpsOption = option;
        // Availability must be updated before the host is told, and the follow button is reset as
        // part of it.
        updateGpsAvailability(option);
        PanelController controller = host;
        if (controller != null) {
            controller.setLocationMode(option, false);
        }
        // The new option is marked selected, or nothing happens if that id is missing from
        // gpsOptions.
        setOptionSelected(gpsOptions.get(currentGpsOption), true);
    }

    static void doPoiChanged(GuideFragment fragment, Poi poi) {
        fragment.onPoiChanged(poi);
    }

    private void openPoiContent(Poi poi) {
        // Content opens only when the POI says its sheet is shown, with the sheet's file and
        // flags.
        if (poi != null && poi.isFichaShown()) {
            openContent(poi.getFicha(), poi.getFichaFlags());
        }
    }

    // Evento de registro según la opción de GPS elegida
    private int getTrackingEvent(int option) {
        // Option 1 maps to event 23, option 2 to event 24 and any other value to 22.
        if (option != 1) {
            if (option != 2) {
                return 22;
            }
            return 24;
        }
        return 23;
    }

    static ArrayList<Section> doGetSectionList(GuideFragment fragment, String key) {
        return fragment.getSectionList(key);
    }

    static void doUpdateBanner(GuideFragment fragment, int mode) {
        fragment.updateBanner(mode);
    }

    static void doShowMinicard(GuideFragment fragment, Poi poi) {
        fragment.showMinicard(poi);
    }

    // Muestra el minicard
    private void showMinicard(Poi poi) {
        // ready is set at the end of bindGuide, so calls before binding do nothing.
        if (ready) {
            View view = getView();
            if (view == null) {
                return;
            }
            if (minicardView == null) {
                // The minicard is created lazily on first show, see bindGuide.
                initMinicard(view);
            }
            PoiMinicardView minicard = minicardView;
            if (minicard != null) {
                minicard.setPoi(poi);
                // A ready list is pushed to the card; otherwise the old list is cleared only when
                // minicardNeedsReset is false.
                if (listReady) {
                    showMinicardNavigation();
                } else if (!minicardNeedsReset) {
                    clearMinicardNavigation();
                }
                minicardNeedsReset = true;
                minicardHidden = false;
                // The running animation and its listener are dropped first so a pending hide
                // listener does not fire after the show starts.
                minicardView.animate().setListener(null);
                minicardView.animate().cancel();
                // The card rises over 400 ms until its bottom edge meets the root view's bottom:
                // target y = root height minus card height.
                minicardView.animate().y(view.getHeight() - minicardView.getHeight()).setDuration(400L).setInterpolator(decelerateInterpolator).setListener(minicardShowListener)
                        .start();
            }
        }
    }

    private void setAudio(boolean on) {
        // audioRequested copies the new state, and the host is told with the debug flag as second
        // argument.
        this.audioOn = on;
        ViewUtils.setSelected(buttonAudio, on);
        audioRequested = this.audioOn;
        PanelController controller = host;
        if (controller != null) {
            controller.setAudioEnabled(on, gpsDebugEnabled);
        }
        // Turning audio off stops any player at once.
        if (!on) {
            stopAudio();
        }
    }

    static MapItem doGetMapItem(GuideFragment fragment, Poi poi) {
        return fragment.getMapItem(poi);
    }

    // Actualiza el título y subtítulo del banner con la ruta activa
    private void updateBanner(int mode) {
        // Only mode 3 fills the banner, and only when the navigation item has guide info; any
        // other mode hides the title, subtitle and favourite button.
        if (mode == 3) {
            routeState = navigationItem.getGuideInfo();
            if (routeState != null) {
                List<String> values = getNavigationKeys();
                // The templates captured in bindGuide have their tokens replaced by
                // getNavigationKeys values.
                titleText = JGTextManager.replaceTokensList(titleTemplate, values);
                subtitleText = JGTextManager.replaceTokensList(subtitleTemplate, values);
                ViewUtils.setText(bannerTitleView, titleText);
                ViewUtils.setText(subTitleView, subtitleText);
                ViewUtils.setSelected(buttonFavourite, routeState.isSelected());
                ViewUtils.setVisibility(buttonFavourite, View.VISIBLE);
                ViewUtils.setVisibility(bannerTitleView, View.VISIBLE);
                ViewUtils.setVisibility(subTitleView, View.VISIBLE);
                ViewUtils.stopAnimation(subTitleView);
                ViewUtils.stopAnimation(bannerTitleView);
            }
        } else {
            ViewUtils.setVisibility(buttonFavourite, View.GONE);
            ViewUtils.setVisibility(bannerTitleView, View.GONE);
            ViewUtils.setVisibility(subTitleView, View.GONE);
        }
    }

    private void onPoiChanged(Poi poi) {}

    // Rota el mapa según la orientación del GPS cuando se sigue al usuario
    private void rotateMap(boolean rotated) {
        // Runs only when the rotated state changes, so repeated calls with the same value do
        // nothing.
        if (this.mapRotated != rotated) {
            this.mapRotated = rotated;
            JGMapView map = mapView;
            if (map != null) {
                map.stopRendering();
                updateMapLayers();
                // The center is fixed while rotated or when the guide has service 1024.
                mapView.setFixedCenter(this.mapRotated || poiRepository.hasService(1024));
                float rotation;
                if (this.mapRotated) {
                    // Example: a GPS marker rotation of 0 gives a map rotation of HALF_PI, about
                    // 1.5708; negated and converted with 180/pi that is -90, so the compass is set
                    // to -180.
                    rotation = (float) Projection.HALF_PI - gpsLayer.getRotation();
                } else {
                    rotation = 0.0F;
                }
                mapView.setRotation(rotation);
                double angle = -rotation;
                rotateNorth((float) (angle * 57.29577951308232));
                if (this.mapRotated) {
                    // While rotated the map is centered on the GPS marker.
                    mapView.setCenter(gpsLayer.getPosition());
                }
                mapView.startRendering(true);
            }
        }
    }

    // Cambia el modo GPS: 0 desactivado, 1 simulado, 2 real
    private void selectGpsOption(int option) {
        // Choosing the current option does nothing, not even resetting useSimulatedGps.
        if (option != currentGpsOption) {
            if (option != 0) {
                if (option != 1) {
                    if (option == 2) {
                        // Real GPS starts only with the fine location permission; on API 23+ it is
                        // requested with code 1 and onRequestPermissionsResult finishes the work;
                        // below 23 without it nothing starts.
                        if (ViewUtils.hasPermission(getActivity(),
                                "android.permission.ACCESS_FINE_LOCATION")) {
                            startGpsTracking();
                        } else if (Build.VERSION.SDK_INT >= 23) {
                            requestPermissions(new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 1);
                        }
                    }
                } else {
                    // Simulated mode enables long taps on the map, which real mode turns off.
                    setGpsOption(1);
                    initMapLayers();
                    buttonGps.setSelected(true);
                    gpsLocator.setMinZoom(0.0F);
                    LatLng location;
                    // The saved simulated position is used only when the fragment was bound with
                    // option 1; otherwise the simulated GPS starts at the map center.
                    if (useSimulatedGps) {
                        location = new LatLng(simLongitude, simLatitude);
                    } else {
                        location = mapView.getCenter().toLatLng();
                    }
                    // -9999 is passed as the zoom value for both simulated and real starts.
                    gpsLocator.zoomTo(location, -9999.0F);
                    gpsLocator.addListener(gpsEventListener, 3);
                    setMinicardGeoMode(3);
                    mapView.setLongTapEnabled(true);
                }
            } else {
                // Turning GPS off removes the markers and path, drops the minicard's geo device
                // and stops GPS events.
                setGpsOption(0);
                removeGpsLayers();
                mapView.setLongTapEnabled(false);
                clearGeoDevice();
                gpsLocator.removeListener(gpsEventListener);
                buttonGps.setSelected(false);
            }
            // Cleared after any change, so the saved simulated position is used at most once.
            useSimulatedGps = false;
        }
    }

    static void doOpenPoiContent(GuideFragment fragment, Poi poi) {
        fragment.openPoiContent(poi);
    }

    private void updatePoiMarker(Poi poi) {
        // poiLayer is selected when there is no POI; otherwise it moves to the POI, and the
        // overlays are recomputed in both cases.
        poiLayer.setSelected(poi == null);
        if (poi != null) {
            poiLayer.setPosition(poi.getPosition());
        }
        updateMapLayers();
    }

    private void setMinicardGeoMode(int mode) {
        PoiMinicardView minicard = minicardView;
        if (minicard != null) {
            // Only an existing minicard is updated; initMinicard repeats this when the card is
            // created later.
            minicard.setGeoMode(mode);
            minicardView.setGeoDevice(gpsLocator);
        }
    }

    private void updateGpsAvailability(int option) {
        // Simulated mode needs service 131072 and real mode 8192; any other option leaves GPS
        // unavailable.
        gpsAvailable = option == 1 && poiRepository.hasService(131072) || option == 2 && poiRepository.hasService(8192);
        // Every mode change turns following off and hides the follow button, which also turns map
        // rotation off.
        followingEnabled = false;
        followButtonHidden = true;
        updateFollowButton();
        if (resumeFollow) {
            resumeFollow = false;
            // A follow state restored from saved state is replayed once by calling the follow
            // listener with a null view.
            followClick.onClick(null);
        }
    }

    public static GuideFragment newInstance() {
        // The instance returned is a MapFragment, not a plain GuideFragment.
        return new MapFragment();
    }

    static void doSelectGpsOption(GuideFragment fragment, int option) {
        fragment.selectGpsOption(option);
    }

    static int doGetTrackingEvent(GuideFragment fragment, int option) {
        return fragment.getTrackingEvent(option);
    }

    private void startGpsTracking() {
        setGpsOption(2);
        initMapLayers();
        mapView.setLongTapEnabled(false);
        buttonGps.setSelected(true);
        // Real tracking uses a minimum zoom of 0.25 against 0 for simulated, starts with no given
        // position and disables long taps.
        gpsLocator.setMinZoom(0.25F);
        gpsLocator.zoomTo((LatLng) null, -9999.0F);
        gpsLocator.addListener(gpsEventListener, 3);
        setMinicardGeoMode(3);
    }

    final void clearGeoDevice() {
        PoiMinicardView minicard = minicardView;
        if (minicard != null) {
            minicard.setGeoDevice(null);
        }
    }

    final void clearMinicardNavigation() {
        // The minicard's navigation list is cleared and POI visibility restored; the minicard must
        // already exist.
        minicardView.setNavigationList(null);
        resetPoisOnMap();
    }

    private TileMapLayer createMapLayer() {
        // Tiles come from the guide's database and areas, with a cache sized by createTileCache.
        return new TileMapLayer(new DatabaseTileSource(poiRepository.getDatabase()), poiRepository.getAreas(),
                null, createTileCache());
    }

    // Caché de teselas dimensionada según el tamaño de la pantalla
    private EntryCache createTileCache() {
        // Example: a 1080x1920 screen gives (4+1)*(7+1)*4 = 160 tiles, so the cache is built with
        // 160*3*20000 = 9,600,000 and 160; small screens are raised to 30 tiles, giving 1,800,000
        // and 30.
        int tileEstimation = (BitmapManager.getInstance().getScreenWidth() / 256 + 1)
                * (BitmapManager.getInstance().getScreenHeight() / 256 + 1) * 4;
        if (tileEstimation < 30) {
            tileEstimation = 30;
        }
        return new EntryCache(tileEstimation * 3 * 20000, tileEstimation);
    }

    final void hideMinicard() {
        // Only an existing minicard is hidden, and only while the fragment has a root view.
        if (minicardView != null) {
            View rootView = getView();
            if (rootView == null) {
                return;
            }
            minicardHidden = true;
            // The layout listener is removed so it does not run while the card is leaving.
            ViewUtils.removeOnGlobalLayoutListener(minicardView, minicardLayoutListener);
            minicardView.animate().setListener(null);
            minicardView.animate().cancel();
            // The card slides to the root view's height, just below the screen, over 400 ms.
            minicardView.animate().y(rootView.getHeight()).setDuration(400L).setInterpolator(decelerateInterpolator).setListener(minicardHideListener).start();
        }
    }

    private boolean hasOpenPanel() {
        // The reference-map flag is not part of this check.
        return openedPoiList || openedRoutePoiList || openedGpsOptions || openedLinksList || openedViveList;
    }

    // Inicia los marcadores del GPS y del centro del mapa
    private void initMapLayers() {
        // The markers and path are created once and reused when GPS is turned on again.
        if (gpsLayer == null) {
            JGMapView map = mapView;
            // The texture names "gps" and "centro" are the same names given to addMarker below.
            map.loadTexture("gps", map.getContext(), gpsMarkerIcons);
            gpsLayer = new AnimatedMarker(false);
            gpsLayer.setSelected(true);
            JGMapView centerMap = mapView;
            centerMap.loadTexture("centro", centerMap.getContext(), centerMarkerIcons);
            centerLayer = new AnimatedMarker(true);
            centerLayer.setListener(new MapTapListener(this));
            centerLayer.setSelected(true);
            pathOverlay = new MapLink(0xFFFFFF00, 0x50000000, 2.0F);
            // The path always starts at the GPS marker; updateMapLayers chooses its end.
            pathOverlay.setStart(gpsLayer);
            ViewUtils.setVisibility(centerDistanceView, View.INVISIBLE);
        }
        // Each call adds the path and both markers to the map again; removeGpsLayers takes them
        // off when GPS is turned off.
        if (mapView != null) {
            updateMapLayers();
            mapView.addGroup(pathOverlay);
            mapView.addMarker(gpsLayer, "gps");
            mapView.addMarker(centerLayer, "centro");
        }
    }

    private void showMinicardNavigation() {
        // The minicard gets the ids, title, category format and group type stored by setPoiList
        // and onBundleEvent, and the map shows the same POIs.
        minicardView.setNavigationList(Poi.toIds(mapRefPois));
        minicardView.setNavigationListTitle(navTitle);
        minicardView.setNavigationCatFormat(catFormat);
        minicardView.setNavigationGroupType(navigationGroupType);
        showPoisOnMap(mapRefPois);
    }

    private void pauseMap() {
        // Pausing stops the logo animation, the map and the GPS locator, and enables
        // ProjectManager; resumeMap reverses each step.
        ViewUtils.stopAnimation(logoView);
        JGMapView map = mapView;
        if (map != null) {
            map.pause();
        }
        gpsLocator.pause();
        if (ProjectManager.getInstance() != null) {
            ProjectManager.getInstance().setEnabled(true);
        }
    }

    private void resumeMap() {
        // The logo fades in with the platform fade_in animation and both 500 values given to
        // ViewUtils.
        ViewUtils.startAnimation(logoView, getContext(), android.R.anim.fade_in, 500, 500);
        JGMapView map = mapView;
        if (map != null) {
            map.resume();
        }
        gpsLocator.resume();
        if (ProjectManager.getInstance() != null) {
            ProjectManager.getInstance().setEnabled(false);
        }
    }

    final void updateFilteredList() {
        ensureFilteredAdapter();
        // The filter button is shown only when the filtered list is not empty; an open filtered
        // panel is refilled with the new data.
        if (filteredPoiAdapter.getCount() > 0) {
            ViewUtils.setVisibility(buttonFilter, View.VISIBLE);
            // Si ya hemos mostrado el listado, lo actualizamos
            if (openedRoutePoiList) {
                showFilteredPoiList();
            }
        } else {
            ViewUtils.setVisibility(buttonFilter, View.INVISIBLE);
        }
    }

    final void ensureFilteredAdapter() {
        if (filteredPoiAdapter == null) {
            // The filter comes from settings via getPoiFilter; sort type 1 is applied only when
            // "filteredPOIList" is true (default false).
            List<Poi> list = poiRepository.getPois(getPoiFilter());
            if (filteredPoiList) {
                sortPois(list, 1);
            }
            Activity activity = getActivity();
            filteredPoiAdapter = new FilteredPoiAdapter(list, 1, activity);
        }
    }

    final void ensureGpsItems() {
        if (gpsItems == null) {
            gpsItems = new ArrayList<>(gpsOptions.size());
            // Items are added in the order off, real, simulated; a missing real option is skipped.
            addOption(gpsItems, gpsOptions.get(0));
            addOption(gpsItems, gpsOptions.get(2));
            addOption(gpsItems, gpsOptions.get(1));
        }
    }

    final void ensureLinkAdapter() {
        if (linkListAdapter == null) {
            // The adapter lists the guide's accesses, and a listener holding this fragment handles
            // selection.
            linkListAdapter = new LinkAdapter(poiRepository.getAccesses(), getActivity());
            linkListAdapter.setListener(new PoiSelectListener(this));
        }
    }

    final void updateMapRef() {
        MapRefFragment fragment = mapRefFragment;
        if (fragment != null) {
            // A new listener is set on each update, then the selected map reference, drawable area
            // and reference POIs are passed on.
            fragment.setListener(new MapItemSelectListener(this));
            MapGuide repository = poiRepository;
            if (repository != null) {
                mapRefFragment.setSelectedMapRef(repository.getMapReference());
                // The reference POI list is fetched once and reused.
                if (mapRefPoiList == null) {
                    mapRefPoiList = poiRepository.getPois(new Poi.RefFilter(true));
                }
            }
            JGMapView map = mapView;
            if (map != null) {
                mapRefFragment.setDrawableArea(map.getDrawableArea());
            }
            mapRefFragment.setPOIS(mapRefPoiList);
        }
    }

    protected Pair<Integer, Integer> getFragmentAnimations(String tag) {
        // GPS and reference-map panels slide in and out to the left, the link list to the right,
        // and any other tag slides up in and down out.
        switch (tag) {
            case "GPSFragment":
            case "MapRefFragment":
                return new Pair<>(R.animator.fragment_slide_in_left, R.animator.fragment_slide_out_left);
            case "LinkListFragment":
                return new Pair<>(R.animator.fragment_slide_in_right, R.animator.fragment_slide_out_right);
            default:
                return new Pair<>(R.animator.fragment_slide_in_up, R.animator.fragment_slide_out_down);
        }
    }

    // Respuesta al cierre de un panel
    @Override
    public void onBundleEvent(Bundle bundle, String tag) {
        // Any panel closing notifies the host with item 2 before handling the panel's own result.
        notifyHostItem(2);
        switch (tag) {
            case "POIListFragment":
                ViewUtils.setVisibility(buttonBack, View.VISIBLE);
                if (bundle != null && poiRepository != null) {
                    // A missing option id keeps the current option, which selectGpsOption ignores.
                    selectGpsOption(bundle.getInt("gpsOptionId", currentGpsOption));
                    Poi poi = findPoi(bundle.getString("poiId"));
                    if (poi != null) {
                        PoiListAdapter adapter = poiAdapter;
                        // The list panels set the minicard's navigation list to the adapter's
                        // visible POIs, group type 0, before moving to the chosen POI and logging
                        // event 76 with its id.
                        setPoiList(adapter != null ? adapter.getVisiblePois() : null, "view_04_poi_list");
                        navigationGroupType = 0;
                        moveToPoi(poi);
                        LogManager.logWithData(76, poi.getId());
                    }
                }
                openedPoiList = false;
                break;
            case "ViveListFragment":
                ViewUtils.setVisibility(buttonBack, View.VISIBLE);
                if (bundle != null && poiRepository != null) {
                    selectGpsOption(bundle.getInt("gpsOptionId", currentGpsOption));
                    Poi poi = findPoi(bundle.getString("poiId"));
                    if (poi != null) {
                        PoiListAdapter adapter = viveAdapter;
                        setPoiList(adapter != null ? adapter.getVisiblePois() : null, "view_04_poi_list");
                        navigationGroupType = 0;
                        moveToPoi(poi);
                        LogManager.logWithData(76, poi.getId());
                    }
                }
                openedViveList = false;
                break;
            case "FilteredPOIListFragment":
                ViewUtils.setVisibility(buttonBack, View.VISIBLE);
                if (bundle != null && poiRepository != null) {
                    selectGpsOption(bundle.getInt("gpsOptionId", currentGpsOption));
                    Poi poi = findPoi(bundle.getString("poiId"));
                    if (poi != null) {
                        PoiListAdapter adapter = filteredPoiAdapter;
                        setPoiList(adapter != null ? adapter.getVisiblePois() : null, "view_04_poi_list");
                        navigationGroupType = 0;
                        moveToPoi(poi);
                        LogManager.logWithData(76, poi.getId());
                    }
                }
                openedRoutePoiList = false;
                break;
            case "LinkListFragment":
                ViewUtils.setVisibility(buttonBack, View.VISIBLE);
                openedLinksList = false;
                break;
            case "GPSFragment":
                ViewUtils.setVisibility(buttonBack, View.VISIBLE);
                if (bundle != null) {
                    // Bundle.getInt returns 0 when "optionId" is missing, so that case selects GPS
                    // off.
                    int option = bundle.getInt("optionId");
                    selectGpsOption(option);
                    // The chosen option is logged as tracking event 22, 23 or 24.
                    LogManager.log(getTrackingEvent(option));
                }
                openedGpsOptions = false;
                break;
            case "MapRefFragment":
                // The panel reference is dropped so updateMapRef stops updating a closed panel.
                mapRefFragment = null;
                ViewUtils.setVisibility(buttonBack, View.VISIBLE);
                openedMapRef = false;
                break;
            default:
                break;
        }
    }

    protected void onGuideViewCreated(View view, JGMainActivity.NavigationItem item, Bundle state) {}

    // Crea las opciones de GPS disponibles y selecciona la indicada
    public void initGpsOptions(int option) {
        JGTextManager manager = JGTextManager.getInstance();
        // The GPS options are rebuilt on each call and any previous gpsItems list is not rebuilt.
        gpsOptions = new SparseArray<>(3);
        gpsOptions.put(0, new Option(0, manager.translate("view_04_gps_item_off"),
                manager.translate("view_04_gps_item_off_help")));
        if (LocationService.getInstance().isPlayServicesAvailable(getContext())) {
            gpsOptions.put(2, new Option(2, manager.translate("view_04_gps_item_real"),
                    manager.translate("view_04_gps_item_real_help")));
        }
        gpsOptions.put(1, new Option(1, manager.translate("view_04_gps_item_simulated"),
                manager.translate("view_04_gps_item_simulated_help")));
        // Starting in simulated mode lets selectGpsOption use the saved simulated position once.
        useSimulatedGps = option == 1;
        selectGpsOption(option);
    }

    protected void setLinksVisible(boolean visible) {
        throw null;
    }

    @Override
    protected String getCategoryKey() {
        return "GuideFragment";
    }

    protected void setViveVisible(boolean visible) {
        throw null;
    }

    @Override
    public boolean isOverlay() {
        return true;
    }

    Poi.PoiFilter getPoiFilter() {
        // Both "BDGuideCustomFilter" and unknown or empty values fall to the searchable filter,
        // passed true only when "filterParams" is not empty.
        String filterClass = SettingsManager.getInstance().getString("filterClass", "");
        switch (filterClass) {
            case "BDGuidePOITypeFilter":
                return new Poi.NameFilter(true, SettingsManager.getInstance().getString("filterParams", ""));
            case "BDGuidePOIPanoFilter":
                return new Poi.FichaTypeFilter(true);
            case "BDGuideCustomFilter":
            default:
                return new Poi.SearchableFilter(SettingsManager.getInstance().getString("filterParams", "").length() > 0);
        }
    }

    protected List<String> getNavigationKeys() {
        throw null;
    }

    protected void updateContent() {
        throw null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Once the flag is set, each show* method fills the panels whose flags were restored in
        // bindGuide.
        activityCreated = true;
        showLinkList();
        showPoiList();
        showViveList();
        showFilteredPoiList();
        showGpsOptions();
        showMapRef();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 2 returns from the app settings screen; tracking starts only if permission was
        // granted there.
        if (requestCode == 2) {
            if (ViewUtils.hasPermission(getActivity(), "android.permission.ACCESS_FINE_LOCATION")) {
                startGpsTracking();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_jgview_04_guide, container, false);
        // The layout is bound with the host's item named "GuideFragment" and the saved state.
        bindGuide(rootView, host.findItemByName("GuideFragment"), savedInstanceState);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        View rootView = getView();
        // Listeners are removed and audio stopped before the repository and route are released and
        // cleared.
        ProjectManager.getInstance().removeListener(favouritesListener);
        stopAudio();
        gpsLocator.clearListeners();
        if (rootView != null) {
            JGMapView map = mapView;
            if (map != null) {
                map.setListener(null);
            }
        }
        MapGuide repository = poiRepository;
        if (repository != null) {
            // The repository goes back to the host and the field is nulled, so later code sees no
            // guide.
            host.releaseGuideItem(repository);
            poiRepository = null;
        }
        RouteItem route = routeState;
        if (route != null) {
            // The route is released with releaseMode and cleared.
            route.release(releaseMode);
            routeState = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding pauses the map, locator and logo; showing again resumes them, and notifies the
        // host with item 2 only when no panel is open.
        if (hidden) {
            pauseMap();
        } else {
            resumeMap();
            if (!hasOpenPanel()) {
                notifyHostItem(2);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Below API 23 the result is ignored; the request is made only on 23 and above.
        if (Build.VERSION.SDK_INT < 23) {
            return;
        }
        if (requestCode == 1) {
            // Petición interrumpida: no hay resultados
            if (grantResults.length == 0) {
                return;
            }
            // On denial the user is asked to act through a dialog instead of starting tracking.
            if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                JGTextManager.getInstance().showConfirm("view_04_alert_gps_permission", new DialogOkListener(this), null, getActivity());
            } else {
                // Any other result counts as granted and starts real GPS tracking.
                startGpsTracking();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        JGMapView map = mapView;
        if (map != null) {
            // State is saved only when the map exists, so without a map none of these keys,
            // including the opened* flags, are written.
            outState.putDouble("xMap", map.getCenter().x);
            outState.putDouble("yMap", mapView.getCenter().y);
            outState.putDouble("zMap", mapView.getZoom());
            outState.putBoolean("openedPOIList", openedPoiList);
            outState.putBoolean("openedViveList", openedViveList);
            outState.putBoolean("openedRoutePOIList", openedRoutePoiList);
            outState.putBoolean("openedGPSOptions", openedGpsOptions);
            outState.putBoolean("openedLinksList", openedLinksList);
            outState.putBoolean("openedMapRef", openedMapRef);
            outState.putBoolean("isFollowing", followingEnabled);
            // The simulated position is saved only in simulated mode, from the locator's focus
            // point.
            if (currentGpsOption == 1) {
                LatLng location = gpsLocator.getFocusPoint();
                outState.putDouble("simLongitude", location.lng);
                outState.putDouble("simLatitude", location.lat);
            }
        }
    }

    @Override
    public void onStart() {
        // A hidden fragment keeps its map paused across start and stop; onHiddenChanged resumes it
        // when shown.
        if (!hidden) {
            resumeMap();
        }
        super.onStart();
    }

    @Override
    public void onStop() {
        // Mirrors onStart: only a visible fragment pauses here, since a hidden one is already
        // paused.
        if (!hidden) {
            pauseMap();
        }
        super.onStop();
    }
}
