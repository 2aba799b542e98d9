/*
 * Runs a panorama screen that places POI markers over a spherical image, with a slide-up POI list,
 * a minicard for the chosen POI, audio playback and a fading loading overlay. onCreateView
 * inflates the layout and initView wires the views, restores state from the saved bundle or the
 * navigation extras, starts the guide load and shows the first panorama. Markers are built in
 * refreshArItems only after arReady and panoReady are both set and a panorama index is chosen. A
 * restored POI id is matched once against the markers to focus one and open its minicard. The list
 * and minicard slide between the parent's bottom edge and a bottom-aligned position, while onStart
 * and onStop pair the view's resume and pause, and onDestroyView stops audio and releases the
 * guide.
 */
package com.meldetec.rutando.jg.ar;

import android.animation.Animator;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.ViewUtils;
import com.meldetec.library.extensions.augmented.ARItem;
import com.meldetec.library.extensions.augmented.ARItemConfig;
import com.meldetec.library.extensions.augmented.ARViewListenerAdapter;
import com.meldetec.library.extensions.augmented.JGARView;
import com.meldetec.library.extensions.geometry.LatLng;
import com.meldetec.library.extensions.texture.TextureAtlas;
import com.meldetec.library.extensions.plist.SettingsManager;
import com.meldetec.library.extensions.sensors.LocationService;
import com.meldetec.rutando.intro.AppSettings;
import com.meldetec.rutando.intro.JGMainActivity;
import com.meldetec.rutando.intro.JGUtilManager.BitmapManager;
import com.meldetec.rutando.intro.JGView_00.BaseJGFragment;
import com.meldetec.rutando.intro.JGView_00.PoiMinicardListener;
import com.meldetec.rutando.intro.JGView_00.PoiMinicardView;
import com.meldetec.rutando.intro.PanelController;
import com.meldetec.rutando.jg.content2.MapEventListener;
import com.meldetec.rutando.jg.content2.MapGuide;
import com.meldetec.rutando.jg.content2.Poi;
import com.meldetec.rutando.jg.content2.RouteItem;
import com.meldetec.rutando.jg.media.Panorama;
import com.meldetec.rutando.jg.media.PoiRecord;
import com.meldetec.rutando.visita_siguenza.R;
import com.meldetec.rutando.visita_siguenza.pano.GuideSearchTerms;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Abstract base class defining the pano/AR screen that contains also the POIs list.
 */
public abstract class ArScreen extends BaseJGFragment {

    /**
     * ARView and its frame.
     */
    JGARView arView;
    private TextView subTitleView;
    private ImageView logoView;

    /**
     * Loading screen.
     */
    View loadingFrame;
    ProgressBar loadingView;
    /**
     * True while the loading frame is shown and not yet fading out. The view reports every drawn
     * frame, so this keeps hideLoading to one fade per show.
     */
    private boolean loadingShown;

    /**
     * Panorama navigation.
     */
    ImageButton nextButton;
    private ImageButton previousButton;
    private TextView progressLabel;
    /**
     * Pattern read from the progress label's layout text in initView and passed to String.format
     * with the one-based index and the panorama count. It is empty when the label is absent.
     */
    private String progressFormat;

    /**
     * Panoramas for this navigation item, loaded once in initView; panoIndex points into this
     * list.
     */
    private ArrayList<Panorama> panoramas;
    /**
     * Index of the panorama on screen. It is -1 until the first showPanorama call, so a first
     * request for index 0 is not skipped as unchanged.
     */
    int panoIndex;

    /**
     * Flag a true when arView is ready.
     */
    boolean arReady;
    /**
     * Flag a true when the panorama has been configured.
     */
    boolean panoReady;

    /**
     * Bearing copied into the minicard's compass each time prepareMinicardView positions the card.
     */
    float compassBearing;
    private ImageButton showListButton;
    View itemListFrame;
    PoiAdapter poiAdapter;
    private ListView listView;
    /**
     * Navigation item id, used to get the map guide from the host and to load this item's
     * panoramas.
     */
    private int itemId;

    /**
     * Audio player and control.
     */
    MediaPlayer mediaPlayer;
    private ImageButton audioButton;
    /**
     * Is -1 while no player exists and 0 once playAudio has set a data source; stopAudio sets it
     * back to -1.
     */
    int audioIndex;
    /**
     * While false, setAudioEnabled stops any playing audio.
     */
    boolean audioEnabled;

    /**
     * Current marker/item and minicard info panel.
     */
    ARItem selectedMarker;
    /**
     * Card view from the layout; activeMinicard points to it only once the card has been shown or
     * prepared.
     */
    PoiMinicardView minicardView;
    /**
     * Null means the card has not been placed yet, so updateMinicard first positions it below the
     * parent. onDestroyView clears it.
     */
    PoiMinicardView activeMinicard;
    private View listViewFrame;

    /**
     * While false, a wide parent widens the card and showMinicard adds a layout listener.
     */
    private boolean minicardWidthFixed;
    /**
     * While false, prepareListFrame widens the list frame on a wide parent.
     */
    private boolean listWidthFixed;
    private MapGuide mapGuide;

    /**
     * Saved status.
     */
    private String selectedPoiId;
    /**
     * Restored location pushed into the minicard; it is saved with longitude under location_x and
     * latitude under location_y.
     */
    LatLng savedLocation;
    boolean hasArSelection;
    /**
     * Set true when showItemList starts. While true, a second showItemList call does nothing and
     * updateMinicard delays its slide by 500 ms.
     */
    boolean listAnimating;

    /**
     * Both widths are read as pixel sizes in initView and compared against the parent width after
     * multiplying by the bitmap manager's density.
     */
    float minicardThresholdWidth;
    float minicardMaxWidth;

    /**
     * Passed to updateNavigationList by every bindPoi call. It becomes false once the navigation
     * list is set on the card.
     */
    private boolean distanceVisible;
    /**
     * Keeps the translated list title and category format to a single pass per view.
     */
    private boolean navigationTitlesPending;

    /**
     * Each listener is created once per fragment so the same instance is passed to add and remove
     * calls; setCurrentMarker relies on this to detach itemListener from the old marker.
     */
    private MapEventListener mapEventListener = new DataListener(this);
    private ARItem.ARItemListener itemListener = new DistanceListener(this);
    private PoiAdapter.PoiSelectListener poiSelectListener = new SelectionListener(this);
    private final Animator.AnimatorListener removeViewListener = new RemoveViewListener(this);
    private final Animator.AnimatorListener hideViewListener = new HideViewListener(this);
    private View.OnClickListener actionClickListener = new ActionClickListener(this);
    private View.OnClickListener resetClickListener = new ResetClickListener(this);
    private final Animator.AnimatorListener clearViewListener = new ClearViewListener(this);
    private final Animator.AnimatorListener removeArListener = new RemoveArListener(this);
    private final PoiMinicardListener minicardListener = new MinicardListener(this);
    private View.OnClickListener zoomClickListener = new ZoomClickListener(this);
    private final ARViewListenerAdapter arListener = new ArListener(this);
    private final View.OnClickListener toggleClickListener = new ToggleClickListener(this);
    private JGMainActivity.NavigationItem navigationItem;
    /**
     * One shared interpolator for every slide animation on this screen.
     */
    private static final Interpolator interpolator = new AccelerateDecelerateInterpolator();

    private View initView(View view, JGMainActivity.NavigationItem navInfo, Bundle savedInstanceState) {
        // Thresholds for widening the minicard and list frame; prepareListFrame and
        // prepareMinicardView compare them against the parent width.
        this.minicardThresholdWidth = this.getResources().getDimensionPixelSize(R.dimen
                .view_00_poi_minicard_threshold_width);
        this.minicardMaxWidth = this.getResources().getDimensionPixelSize(R.dimen
                .view_00_poi_minicard_max_width);

        notifyHostItem(6);
        this.navigationItem = navInfo;
        // Per-view flags are reset here because initView runs on every onCreateView, so state from
        // an earlier view does not carry into the new one.
        this.arReady = false;
        this.panoReady = false;
        this.setCurrentMarker(null);
        this.minicardWidthFixed = false;
        this.listWidthFixed = false;
        this.audioIndex = -1;
        this.audioEnabled = true;
        this.hasArSelection = false;
        this.listAnimating = false;
        this.distanceVisible = true;
        this.navigationTitlesPending = true;

        // Without a view or navigation item, only the flags above are reset and the view is
        // returned unwired.
        if (view != null && navInfo != null) {
            logoView = view.findViewById(R.id.logo);
            // The logo animation uses the frames listed in the translated pano_icons text, split
            // on the pipe character, with a default duration of 10000 from the settings.
            ViewUtils.setFrameAnimation(logoView, ViewUtils.createFrameAnimation(getContext(),
                    JGTextManager.splitToStrings(JGTextManager.getInstance().translate("pano_icons"), "\\|"),
                    SettingsManager.getInstance().getInt("logoDuration", 10000)));
            this.itemId = navInfo.getItemId();
            this.mapGuide = this.host.guideFor(itemId);
            this.poiAdapter = new PoiAdapter(view.getContext());
            this.poiAdapter.setClickListener(this.poiSelectListener);

            // Without saved state, the navigation extras take its place, so a first open can
            // preselect a POI and a panorama.
            if (savedInstanceState == null) {
                savedInstanceState = navInfo.getExtras();
            }

            if (savedInstanceState != null) {
                this.selectedPoiId = savedInstanceState.getString("selected");
                // Keys that are missing read as 0.0, so any non-null bundle yields a location, at
                // 0.0/0.0 if neither key was stored.
                this.savedLocation = new LatLng(savedInstanceState.getDouble("location_x"), savedInstanceState.getDouble("location_y"));
            } else {
                this.selectedPoiId = null;
            }

            this.minicardView = (PoiMinicardView) view.findViewById(R.id.minicardView);

            // The card always shows distance and uses the Mercator representation, with navigation
            // group type 0.
            if (this.minicardView != null) {
                this.minicardView.setForcedShowDistance(true);
                this.minicardView.setListener(this.minicardListener);
                this.minicardView.setUsingMercatorRepresentation(true);
                this.minicardView.setNavigationGroupType(0);
            }

            this.listViewFrame = view.findViewById(R.id.listViewFrame);
            this.listView = view.findViewById(R.id.listView);

            if (this.listView != null) {
                this.listView.setAdapter(this.poiAdapter);
            }

            // Set title in card.
            if (navInfo.hasData()) {
                ViewUtils.setText((TextView) view.findViewById(R.id.bannerTitle), navInfo.getDataUrl());
            } else {
                RouteItem guideInfo = navInfo.getGuideInfo();
                final List<String> dateTime = getBannerTexts(guideInfo);

                this.setTokenText((TextView) view.findViewById(R.id.bannerTitle), dateTime);

                guideInfo.releaseBase();
            }

            this.subTitleView = view.findViewById(R.id.bannerSubTitle);
            this.loadingFrame = view.findViewById(R.id.loadingFrame);
            // The loading frame counts as shown from the start, so the first hideLoading call
            // fades it out.
            this.loadingShown = true;
            this.loadingView = view.findViewById(R.id.loadingView);
            final View btnShowList = view.findViewById(R.id.btnShowItemList);
            ViewUtils.setOnClickListener(btnShowList, this.actionClickListener);
            this.showListButton = (ImageButton) btnShowList;
            ViewUtils.setOnClickListener(view.findViewById(R.id.btnHideItemList), this.resetClickListener);
            this.nextButton = view.findViewById(R.id.btnNext);
            this.previousButton = view.findViewById(R.id.btnPrevious);
            this.progressLabel = view.findViewById(R.id.progressText);
            this.arView = view.findViewById(R.id.arView);
            // The label's text from the layout is kept as the format for the "index of count"
            // progress text.
            this.progressFormat = this.progressLabel != null ? (String) this.progressLabel.getText() : "";

            if (AppSettings.legacySdk) {
                ViewUtils.setVisibility(view.findViewById(R.id.refreshGL), View.VISIBLE);
            }

            // No panorama is shown yet; showPanorama compares against this value.
            this.panoIndex = -1;

            // Location, guide loading and panoramas are set up only when the layout contains an AR
            // view.
            if (this.arView != null) {
                LocationService.init(view.getContext());

                this.arView.setBitmapLoader(BitmapManager.getInstance());
                this.mapGuide.loadPanorama();
                // The data listener is attached before startLoad, so it is registered when loading
                // begins.
                this.mapGuide.addListener(this.mapEventListener);

                this.mapGuide.startLoad();

                this.arView.setListener(this.arListener);
                // Marker sizes scale with the pano_scale fraction resource; with a fraction of
                // 1.0, near markers get height 1.5 and width 40, and far markers get height 2.5
                // and width 20.
                final float scale = this.getResources().getFraction(R.fraction.pano_scale, 1, 1);
                this.arView.setHeightNearARItem(1.5f * scale);
                this.arView.setHeightFarARItem(2.5f * scale);
                this.arView.setWidthNearARItem(40.0f * scale);
                this.arView.setWidthFarARItem(20.0f * scale);
                this.arView.setSensorEnabled(true);

                this.panoramas = PoiRecord.loadPanoramas(navInfo.getName(), this.itemId);

                // With no panoramas, showPanorama is never called, panoIndex stays -1 and
                // refreshArItems does nothing.
                if (this.panoramas.size() > 0) {
                    if (this.nextButton != null) {
                        this.nextButton.setOnClickListener(this.zoomClickListener);
                    }
                    if (this.previousButton != null) {
                        this.previousButton.setOnClickListener(this.zoomClickListener);
                    }
                    // Restores the saved panorama index, defaulting to the first panorama.
                    this.showPanorama(savedInstanceState != null ? savedInstanceState.getInt("pano", 0) : 0,
                            savedInstanceState);
                }

                // Navigation buttons and the progress label are hidden when there are zero or one
                // panoramas.
                final int visibility = this.panoramas.size() <= 1 ? View.GONE : View.VISIBLE;
                ViewUtils.setVisibility(this.nextButton, visibility);
                ViewUtils.setVisibility(this.previousButton, visibility);
                ViewUtils.setVisibility(this.progressLabel, visibility);
            }

            final View btnAudio = view.findViewById(R.id.btnAudio);
            ViewUtils.setOnClickListener(btnAudio, this.toggleClickListener);
            this.audioButton = (ImageButton) btnAudio;
            // Applies the item's audio setting, which also updates the button and the host.
            this.setAudioEnabled(navInfo.isAudioOn());
        }

        return view;
    }

    /**
     * Returns a poi with an offset based on the config. If no config or no offset, returns the same poi.
     *
     * @param poi    Original poi.
     * @param config ARItemConfig.
     * @return Transformed poi, maybe the same instance as the parameter.
     */
    private Poi offsetPoi(Poi poi, final ARItemConfig config) {
        // Offsets of 0.001 or less on both axes count as none; for example, offsets 0.0005 and 0
        // return the same poi, while 0.002 and 0 return a new shifted Poi.
        if (config != null && (Math.abs(config.getOffsetX()) > 0.001 || Math.abs(config.getOffsetY()) > 0.001)) {
            return new Poi(poi, config.getOffsetX(), config.getOffsetY());
        }

        return poi;
    }

    /**
     * Show the current spherical panorama.
     */
    void showPanorama(int index, Bundle savedInstanceState) {
        // Asking for the panorama already shown does nothing, so repeated calls do not reload it.
        if (this.panoIndex != index) {
            // Set name and map to view.
            this.panoIndex = index;

            if (this.arView != null) {
                // The index must be valid for the panoramas list; both callers shown here pass a
                // saved or computed index.
                final Panorama panorama = this.panoramas.get(this.panoIndex);

                // Set the picture to the arView container.
                ViewUtils.setText(this.subTitleView, panorama.getDescription());
                ViewUtils.setSelected(this.subTitleView, true);
                this.arView.setPanorama(panorama.getFaceFiles());
                this.arView.setOffsetNorth(panorama.getOffsetN());
                this.arView.setFOV(panorama.getFov());
                this.arView.setZoomBounds(panorama.getFovMin(), panorama.getFovMax());
                this.arView.setLimits(panorama.getHAngleMin(), panorama.getHAngleMax());
                this.arView.setVerticalLimits(panorama.getVAngleMin(), panorama.getVAngleMax());
                // With saved state, zoom and view angles are restored, and the panorama's own
                // angles fill in for missing keys. Otherwise the view starts at the panorama's
                // default angles.
                if (savedInstanceState != null) {
                    this.arView.setZoom(savedInstanceState.getFloat("zoom", 1.0f), false);
                    this.arView.moveToAndFinish(savedInstanceState.getFloat("hAngle", panorama.getHAngle()),
                            savedInstanceState.getFloat("vAngle", panorama.getVAngle()));
                } else {
                    this.arView.moveToAndFinish(panorama.getHAngle(), panorama.getVAngle());
                }

                this.arView.setCameraPoint(panorama.getPosition());
                this.arView.setRangeVision(panorama.getDistance());
            }

            // With three panoramas at index 2, next is disabled, previous is enabled and the label
            // is formatted with 3 and 3.
            ViewUtils.setEnabled(this.nextButton, this.panoIndex < this.panoramas.size() - 1);
            ViewUtils.setEnabled(this.previousButton, this.panoIndex > 0);
            ViewUtils.setText(this.progressLabel, String.format(this.progressFormat, this.panoIndex + 1, this.panoramas.size
                    ()));
            // Markers are rebuilt for the new panorama, or left until both ready flags are set.
            this.refreshArItems();
        }
    }

    /**
     * Supplies the texts that replace the tokens in the banner title when the item has no data
     * URL.
     */
    protected abstract List<String> getBannerTexts(final RouteItem guideInfo);

    /**
     * Sets a text with the tokens defined in the textView replaced.
     *
     * @param textView The TextView to update.
     */
    private void setTokenText(final TextView textView, final List<String> texts) {
        if (textView != null) {
            // The view's current text is the template, so the tokens are replaced only once per
            // view.
            textView.setText(JGTextManager.replaceTokensList(textView.getText().toString(), texts));
        }
    }

    /**
     * Show mini card for the POi in marker.
     *
     * @param marker The current marker of the pano.
     */
    private void showMinicard(final ARItem marker) {
        // Unlike updateMinicard, this makes the card visible where it already is, without moving
        // it below the parent or sliding it in.
        this.activeMinicard = this.minicardView;

        if (this.activeMinicard != null) {
            ViewUtils.setVisibility(this.activeMinicard, View.VISIBLE);

            if (!this.minicardWidthFixed) {
                // A layout listener is added on each call while the width is not marked fixed.
                this.activeMinicard.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutListener(this));
            }

            final LatLng position = this.savedLocation;

            if (position != null) {
                this.activeMinicard.setPosition(position, false);
            }
            this.bindPoi(marker);
            // The pending animation and its end listener are cleared so an earlier hide cannot run
            // its end callback over the newly shown card.
            this.activeMinicard.animate().setListener(null);
            this.activeMinicard.animate().cancel();
        }
    }

    void openPoi(Poi poi) {
        // Only POIs whose detail sheet is shown open an item; a null POI is ignored.
        if (poi != null && poi.isFichaShown()) {
            this.openItem(poi.getFicha(), poi.getFichaFlags());
        }
    }

    /**
     * Open the item,
     *
     * @param id    If not null, the id of the item to open.
     * @param flags The flags to use.
     */
    private void openItem(String id, int flags) {
        if (this.navigationItem != null) {
            // Audio is stopped before the item opens.
            this.stopAudio();
            super.openItem(id, flags, this.navigationItem, this.navigationItem.getDataUrl(), this.navigationItem
                    .getDataPath());
        }
    }

    /**
     * Plays an audio file.
     *
     * @param theFile The audio file to play.
     * @return True if there isn't any problem playing the file.
     */
    boolean playAudio(final File theFile) {
        // Any current player is released first, so at most one player exists.
        this.stopAudio();

        if (theFile != null && theFile.exists()) {
            try {
                // The file descriptor is handed to the player before the stream is closed; the
                // finally block closes the stream whether or not the setup succeeds.
                final FileInputStream audioFile = new FileInputStream(theFile);
                try {
                    this.mediaPlayer = new MediaPlayer();
                    this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    this.mediaPlayer.setDataSource(audioFile.getFD());
                } finally {
                    // Open data source and start preparation.
                    audioFile.close();
                }
                // Marks that a player now holds a data source.
                this.audioIndex = 0;
                this.mediaPlayer.setOnPreparedListener(new PlayerPreparedListener(this));
                this.mediaPlayer.setOnCompletionListener(new PlayerCompletionListener(this));
                // Preparation runs asynchronously; the true result means it has started, not that
                // playback has begun.
                this.mediaPlayer.prepareAsync();
                return true;
            } catch (final IOException e) {
                if (this.mediaPlayer != null) {
                    this.mediaPlayer.release();
                    this.mediaPlayer = null;
                }
                return false;
            }
        }

        // A null or missing file leaves no player and returns false.
        return false;
    }

    /**
     * Enable or disable audio.
     *
     * @param enabled True if the audio is enabled.
     */
    void setAudioEnabled(boolean enabled) {
        this.audioEnabled = enabled;
        // The button's selected state mirrors the flag, and the host is told of the change.
        ViewUtils.setSelected(this.audioButton, enabled);
        final PanelController host = this.host;

        if (host != null) {
            host.setAudioEnabled(enabled, false);
        }

        if (!enabled) {
            this.stopAudio();
        }
    }

    /**
     * Update the current marker.
     *
     * @param value The new marker.
     * @return True if the marker changes its value.
     */
    boolean setCurrentMarker(ARItem value) {
        // Unregister listener.
        boolean changed;

        // Only markers with the text flag get the distance listener. Passing the current marker
        // again changes nothing and returns false, and passing null detaches the old one.
        if (this.selectedMarker != value) {
            if (this.selectedMarker != null && this.selectedMarker.hasTextFlag()) {
                this.selectedMarker.removeListener(this.itemListener);
            }

            if (value != null && value.hasTextFlag()) {
                value.addListener(this.itemListener);
            }

            this.selectedMarker = value;
            changed = true;
        } else {
            changed = false;
        }

        return changed;
    }

    /**
     * Update the minicard.
     *
     * @param marker The current marker of the pano.
     */
    void updateMinicard(final ARItem marker) {
        // A null marker is ignored. A marker without a detail sheet hides the card.
        if (marker != null) {
            if (marker.isFicha()) {
                // A card not yet placed is first positioned below the parent's bottom edge so that
                // it can slide in.
                if (this.activeMinicard == null) {
                    this.prepareMinicardView();
                }

                if (this.activeMinicard != null) {
                    final View parent = (View) this.activeMinicard.getParent();
                    this.bindPoi(marker);
                    this.activeMinicard.animate().setListener(null);
                    this.activeMinicard.animate().cancel();
                    // The target y aligns the card's bottom with the parent's; for a parent 1000
                    // px high and a card 300 px high, the card slides to y 700 over 400 ms,
                    // starting 500 ms late while the list is animating.
                    this.activeMinicard.animate().y(parent.getHeight() - this.activeMinicard.getHeight())
                            .setStartDelay(this.listAnimating ? 500L : 0L).
                            setDuration(400L).setInterpolator(ArScreen.interpolator).setListener(this.removeArListener)
                            .start();
                }
            } else {
                this.hideMinicard();
            }
        }
    }

    /**
     * Updates the navigation list shown in the minicard.
     *
     * @param add True to set the list in the minicard.
     */
    void updateNavigationList(final boolean add) {
        // The first call with add set and a card present sets the navigation list and clears
        // distanceVisible. Because bindPoi then passes that false value, later binds leave the
        // list as it is until add is passed as true again.
        if (add && this.activeMinicard != null) {
            // The title and category format are translated and set only on the first list update
            // per view.
            if (this.navigationTitlesPending) {
                this.activeMinicard.setNavigationListTitle(JGTextManager.getInstance().translate("view_05_poi_list_nav"));
                this.activeMinicard.setNavigationCatFormat(JGTextManager.getInstance().translate("view_05_poi_list_cat"));
                this.navigationTitlesPending = false;
            }

            this.activeMinicard.setNavigationList(this.poiAdapter.getIds());
            this.distanceVisible = false;
        } else {
            this.distanceVisible = add;
        }
    }

    /**
     * Bind minicard to the POI item.
     *
     * @param marker The current marker.
     */
    private void bindPoi(final ARItem marker) {
        // Select new marker.
        this.activeMinicard.setPoi((Poi) marker.getTag());
        // Markers without the text flag pass -1 as their distance.
        this.activeMinicard.setDistance(marker.hasTextFlag() ? marker.getDistance() : -1.0f);
        this.updateNavigationList(this.distanceVisible);
    }

    /**
     * Create a new fragment of the current screen.
     *
     * @return New ArScreen.
     */
    public static ArScreen newInstance() {
        // The concrete screen is GuideSearchTerms.
        return new GuideSearchTerms();
    }

    @Override
    protected void notifyVisibility(boolean visible) {
        super.notifyVisibility(visible);
    }

    @Override
    protected String getCategoryKey() {
        return "PanoFragment";
    }

    /**
     * @return True as this fragment is an overlay.
     */
    @Override
    public boolean isOverlay() {
        // Reports this screen as an overlay.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_jgview_05_pano, container, false);

        // All wiring happens in initView with this fragment's navigation item.
        return this.initView(view, this.getNavigationItem(), savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // Audio is stopped and the adapter detached before the adapter is reset and the view
        // paused, so nothing plays or binds against views that are being destroyed.
        this.stopAudio();

        if (this.listView != null) {
            this.listView.setAdapter(null);
        }
        this.poiAdapter.reset();

        if (this.arView != null) {
            this.arView.pause();
        }

        this.activeMinicard = null;
        this.itemListFrame = null;

        // The guide goes back to the host and the field is nulled, so it is released once and
        // refreshArItems stops working on it.
        if (this.mapGuide != null) {
            this.host.releaseGuideItem(this.mapGuide);
            this.mapGuide = null;
        }

        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys match those read back in initView and showPanorama.
        outState.putInt("pano", this.panoIndex);

        if (this.arView != null) {
            outState.putFloat("hAngle", this.arView.getHorizontalOrientation());
            outState.putFloat("vAngle", this.arView.getVerticalOrientation());
            // Stores the id of the selected marker's POI, cast from its tag, or an empty string
            // when nothing is selected.
            outState.putString("selected", this.selectedMarker != null ? ((Poi) this.selectedMarker.getTag()).getId() :
                    "");
            outState.putFloat("zoom", this.arView.getZoom());

            if (this.savedLocation != null) {
                // Longitude goes under location_x and latitude under location_y, matching the keys
                // initView reads.
                outState.putDouble("location_x", this.savedLocation.lng);
                outState.putDouble("location_y", this.savedLocation.lat);
            }
        }
    }

    @Override
    public void onStart() {
        // The logo fades in each time the screen starts.
        ViewUtils.startAnimation(this.logoView, this.getContext(), android.R.anim.fade_in, 500, 500);

        // Resuming here pairs with the onPause call in onStop, and so does the sensor.
        if (this.arView != null) {
            // Resuming and enabling the sensor here pairs with disabling and pausing in onStop.
            this.arView.onResume();
            this.arView.setSensorEnabled(true);
        }

        super.onStart();
    }

    @Override
    public void onStop() {
        ViewUtils.stopAnimation(this.logoView);
        this.stopAudio();

        if (this.arView != null) {
            // The sensor is disabled before the view pauses, and audio stops whenever the screen
            // is no longer visible.
            this.arView.setSensorEnabled(false);
            this.arView.onPause();
        }

        super.onStop();
    }

    /**
     * Hide the pois list.
     */
    final void hideItemList() {
        // The list slides to y equal to the parent height, just below its bottom edge, over 500
        // ms. Any running animation and its listener are cancelled first.
        if (this.itemListFrame != null && this.getView() != null) {
            this.itemListFrame.animate().setListener(null);
            this.itemListFrame.animate().cancel();
            this.itemListFrame.animate().y(((View) this.itemListFrame.getParent()).getHeight()).setDuration(500L)
                .setInterpolator(ArScreen.interpolator).setListener(this.hideViewListener).start();
        }
    }

    /**
     * Hide the loading screen.
     */
    final void hideLoading() {
        // The flag is cleared before the fade starts, so the per-frame calls from the view start
        // at most one fade per showLoading.
        if (this.loadingFrame != null && this.loadingShown) {
            this.loadingShown = false;
            this.loadingFrame.animate().alpha(0.0f).setDuration(500L).setListener(new HideAnimListener(this)).start();
        }
    }

    /**
     * Hide the card.
     */
    final void hideMinicard() {
        if (this.activeMinicard != null && this.getView() != null) {
            this.activeMinicard.animate().setListener(null);
            this.activeMinicard.animate().cancel();
            this.activeMinicard.animate().y(((View) this.activeMinicard.getParent()).getHeight()).setStartDelay(0L)
                .setDuration(400L).setInterpolator(ArScreen.interpolator).setListener
                    (this.clearViewListener).start();
        }
    }

    private void prepareListFrame() {
        // The list frame is the layout's listViewFrame. It is scrolled to the top, placed just
        // below the parent and made visible before showItemList slides it up.
        this.itemListFrame = this.listViewFrame;

        if (this.itemListFrame != null) {
            if (this.listView != null) {
                this.listView.setSelectionFromTop(0, 0);
            }
            final View parent = (View) this.itemListFrame.getParent();
            // Set the correct distance to be below the parent.
            this.itemListFrame.setY(parent.getHeight());
            this.itemListFrame.setVisibility(View.VISIBLE);

            // With density 2, a parent wider than twice the threshold gives the frame a width of
            // twice the max width.
            if (!this.listWidthFixed && parent.getWidth() > this.minicardThresholdWidth * (BitmapManager.getInstance()
                    .getDensity())) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.itemListFrame.getLayoutParams();
                params.width = (int) (this.minicardMaxWidth * (BitmapManager.getInstance().getDensity()));
                this.itemListFrame.setLayoutParams(params);
            }
        }
    }

    private void prepareMinicardView() {
        this.activeMinicard = this.minicardView;

        if (this.activeMinicard != null) {
            final View parent = (View) this.activeMinicard.getParent();

            this.activeMinicard.setCompassOrientation(this.compassBearing);
            final LatLng position = this.savedLocation;

            if (position != null) {
                this.activeMinicard.setPosition(position, false);
            }

            // Set the correct distance to be below the parent.
            this.activeMinicard.setY(parent.getHeight());
            this.activeMinicard.setVisibility(View.VISIBLE);

            if (!this.minicardWidthFixed && parent.getWidth() > this.minicardThresholdWidth * (BitmapManager
                    .getInstance().getDensity())) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.activeMinicard
                        .getLayoutParams();
                params.width = (int) (this.minicardMaxWidth * (BitmapManager.getInstance().getDensity()));
                this.activeMinicard.setLayoutParams(params);
            }
        }
    }

    /**
     * Show the pois list.
     */
    final void showItemList() {
        // Repeated calls while a slide is under way are ignored.
        if (!this.listAnimating) {
            this.listAnimating = true;

            if (this.itemListFrame == null) {
                this.prepareListFrame();
            }

            if (this.itemListFrame != null) {
                final View parent = (View) this.itemListFrame.getParent();
                this.itemListFrame.animate().setListener(null);
                this.itemListFrame.animate().cancel();
                // The list slides until its bottom meets the parent's bottom over 800 ms; the
                // listener runs when it ends.
                this.itemListFrame.animate().y(parent.getHeight() - this.itemListFrame.getHeight()).setDuration(800L)
                    .setInterpolator(ArScreen.interpolator).setListener(this.removeViewListener).start();
            }
        }
    }

    /**
     * Show the loading screen.
     */
    final void showLoading() {
        if (this.loadingFrame != null) {
            this.loadingShown = true;
            // The frame starts transparent and fades in over 500 ms, with no end listener.
            this.loadingFrame.setAlpha(0.0f);
            this.loadingFrame.setVisibility(View.VISIBLE);
            ViewUtils.setVisibility(this.loadingView, View.VISIBLE);
            this.loadingFrame.animate().alpha(1.0f).setDuration(500L).setListener(null).start();
        }
    }

    /**
     * Stops the current audio file.
     */
    final void stopAudio() {
        if (this.mediaPlayer != null) {
            // The player is stopped, reset and released under the fragment's lock, then cleared,
            // so later calls see no player.
            synchronized (this) {
                this.mediaPlayer.stop();
                this.mediaPlayer.reset();
                this.mediaPlayer.release();
                this.mediaPlayer = null;
                this.audioIndex = -1;
            }
        }
    }

    /**
     * Refresh the items in the pano.
     */
    final void refreshArItems() {
        // Markers are built only when the view and panorama are ready, an index is chosen and the
        // guide is still held.
        if (this.arReady && this.panoReady && this.panoIndex != -1 && this.mapGuide != null) {
            final Panorama panoShowing = this.panoramas.get(this.panoIndex);

            // Markers are built once per panorama and stored on it with setLinks, so returning to
            // a panorama reuses them.
            if (!panoShowing.hasLinks()) {
                final TextureAtlas atlas = this.mapGuide.getPanoramaLayer();

                final ArrayList<ARItem> items;

                // Type 1 panoramas take every guide POI that the panorama's containsPoi check does
                // not report.
                if (panoShowing.getType() == 1) {
                    items = new ArrayList<>();

                    for (Poi poi : this.mapGuide.getPois((Poi.PoiFilter) null)) {
                        if (!panoShowing.containsPoi(poi.getId())) {
                            final ARItemConfig config = panoShowing.getPoi(poi.getId());
                            // Each marker gets two atlas regions, from icon names 6 and 7, the
                            // panorama's config for that POI and the POI, shifted when the config
                            // has an offset.
                            final ARItem item = new ARItem(poi.getPosition(), poi.getAltitude(),
                                    atlas.getRegion(poi.getIconName(6)), atlas.getRegion(poi.getIconName(7)),
                                    config, this.offsetPoi(poi, config));
                            items.add(item);
                        }
                    }
                } else {
                    // Other types use the panorama's own POI id list in order; ids the guide does
                    // not know are skipped.
                    final List<String> thePois = panoShowing.getPois();
                    items = new ArrayList<>(thePois.size());

                    for (String poiId : thePois) {
                        final Poi poi = this.mapGuide.getPoi(poiId);

                        if (poi != null) {
                            final ARItemConfig config = panoShowing.getPoi(poi.getId());
                            final ARItem item = new ARItem(poi.getPosition(), poi.getAltitude(),
                                    atlas.getRegion(poi.getIconName(6)), atlas.getRegion(poi.getIconName(7)),
                                    config, this.offsetPoi(poi, config));
                            items.add(item);
                        }
                    }

                }
                panoShowing.setLinks(items);
            }

            // Get current selection poi.
            ARItem selected = null;

            // The restored POI id is matched against the tags of the panorama's markers.
            if (this.selectedPoiId != null) {
                for (final ARItem item : panoShowing.getLinks()) {
                    final Poi poi = (Poi) item.getTag();

                    if (poi != null && this.selectedPoiId.equals(poi.getId())) {
                        selected = item;
                        break;
                    }
                }
            }

            // Show the button and hide the list of POIs if there is no POIs to show.
            final int linksCount = panoShowing.getLinks().size();
            // The show-list button is hidden when the panorama has no markers; an open list frame
            // goes invisible but stays in place.
            final boolean nonEmptyList = linksCount > 0;
            ViewUtils.setVisibility(this.showListButton, nonEmptyList ? View.VISIBLE : View.GONE);
            if (this.listAnimating && this.itemListFrame != null) {
                ViewUtils.setVisibility(this.itemListFrame, nonEmptyList ? View.VISIBLE : View.INVISIBLE);
            }

            if (this.arView != null) {
                this.arView.setItems(panoShowing.getLinks());

                // On a match, the view focuses that marker and the minicard is shown for the
                // current selectedMarker.
                if (selected != null) {
                    this.hasArSelection = true;
                    this.arView.focusItem(selected);
                    this.showMinicard(this.selectedMarker);
                }
            }

            // The restored id is used once, so later refreshes do not pull the selection back.
            this.selectedPoiId = null;
        }
    }

}
