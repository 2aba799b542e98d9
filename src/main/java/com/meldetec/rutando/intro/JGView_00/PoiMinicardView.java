/*
 * Compact card for one point of interest, showing its title, images, info text, reference count,
 * coordinates, and distance and compass bearing from the device. setPoi fills the views and needs
 * a non-null poi. The device location and heading arrive through setPosition and
 * setCompassOrientation, called either by a caller or by a sensor listener registered via
 * setGeoDevice. Distance appears only after a position has arrived and when the poi or
 * forcedShowDistance allows it. An optional list of poi ids drives the previous and next buttons,
 * a progress label and a title.
 */
package com.meldetec.rutando.intro.JGView_00;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.ViewUtils;
import com.meldetec.library.extensions.geometry.LatLng;
import com.meldetec.library.extensions.geometry.Point;
import com.meldetec.rutando.intro.JGUtilManager.GestureController;
import com.meldetec.rutando.intro.JGUtilManager.GestureListener;
import com.meldetec.rutando.jg.content2.Poi;
import com.meldetec.rutando.visita_siguenza.R;

import java.util.List;
import java.util.Locale;

public class PoiMinicardView extends RelativeLayout {
    private boolean forcedShowDistance;
    /**
     * Recomputed from canShowDistance. updateDistance does nothing while this is false.
     */
    boolean visible;
    private LatLng poiPosition = null;
    Poi poi;
    private LatLng devicePosition;
    /**
     * Flags passed to the gesture controller when the sensor listener is registered or updated.
     * Starts at 0.
     */
    private int geoMode;

    private GestureController geoDevice;
    private GestureListener geoListener;

    private TextView titleLabel;
    private TextView referencesLabel;
    private ScrollView scrollInfo;
    private TextView infoLabel;
    private ImageView infoImage;
    private ImageView actionImage;
    private ImageView minicardImage;
    private ImageView poiImage;
    TextView distanceLabel;
    private TextView geoLabel;
    ImageView orientationIcon;

    private TextView navigationProgressLabel;
    private TextView navigationTitleLabel;
    private View navigationView;

    /**
     * The poi position is kept in two forms: setPoi copies it in as mercator and derives the
     * lat/lng copy from that.
     */
    private Point poiPositionMercator;
    private Point deviceMercator;
    /**
     * Both values are in radians; rotateCompass converts their combination to degrees.
     */
    private float compassOrientation, bearing;
    private boolean usingMercator;

    private String referencesFormat, gpsFormat, distanceFormat, navigationProgressFormat;
    private String navigationCatFormat, navigationListTitle;
    private int navigationGroupType;

    /**
     * Ordered poi ids used for previous and next navigation. navigationIndex is the current poi's
     * place in this list, or -1.
     */
    List<String> navigationList;
    int navigationIndex;
    private boolean clearNavigationListOnFail;
    PoiMinicardListener listener;

    /**
     * setPosition sets positionReceived only while no geo device is attached, and removing the
     * device clears it. canShowDistance requires it.
     */
    boolean positionReceived, showCompass, hasOrientation, orientationEnabled, geoIdle;

    public PoiMinicardView(Context context) {
        super(context);
        init(context);
    }

    public PoiMinicardView(Context context, AttributeSet attrs){
        super(context, attrs);
        init(context);
    }

    public PoiMinicardView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        init(context);
    }

    private void setDistanceText(float meters){
        if(distanceLabel != null) {
            // A negative value blanks the label. Otherwise the formatted distance fills
            // distanceFormat, which defaults to "%s".
            distanceLabel.setText((meters < 0) ? "" : String.format(distanceFormat, JGTextManager.getInstance().formatDistance(meters)));
        }
    }

    private final OnClickListener cardClickListener = new CardClickListener(this);

    private final OnClickListener nextClickListener = new NextCardListener(this);

    private final OnClickListener previousClickListener = new PreviousCardListener(this);

    /**
     * -1, or an index past the end, resets the index to -1 and refreshes the progress views. A
     * valid index is stored and its id is passed to the listener, but the shown poi is not changed
     * here.
     */
    void selectNavigationItem(int navigationIndex){
        if(navigationIndex == -1 || navigationIndex >= navigationList.size()){
            this.navigationIndex = -1;
            updateNavigationProgress();
        }
        else {
            this.navigationIndex = navigationIndex;
            if (listener != null) {
                listener.onPoiIdSelect(this, navigationList.get(this.navigationIndex));
            }
        }
    }

    private void init(Context context){
        inflate(context, R.layout.jgview_00_poi_minicard, this);

        ImageButton btnClose = (ImageButton) findViewById(R.id.btnClose);
        if(btnClose != null) {
            btnClose.setOnClickListener(new DetailClickListener(this));
        }

        forcedShowDistance = false;
        visible = false;

        geoDevice = null;
        geoListener = null;

        // These start at 0,0 so the point objects exist before any poi or position arrives. setPoi
        // and updateBearing then overwrite them in place.
        poiPosition = new LatLng(0, 0);
        poiPositionMercator = poiPosition.toMercator();
        deviceMercator = new Point(0, 0);

        titleLabel = (TextView) findViewById(R.id.descripTitle);
        if(!isInEditMode())
            ViewUtils.applyTypeface(titleLabel);
        minicardImage = (ImageView) findViewById(R.id.imgMinicard);
        infoImage = (ImageView) findViewById(R.id.imgInfo);
        actionImage = (ImageView) findViewById(R.id.imgAction);
        geoLabel = (TextView) findViewById(R.id.geoLabel);
        referencesLabel = (TextView) findViewById(R.id.referencesLabel);
        infoLabel = (TextView) findViewById(R.id.infoLabel);
        distanceLabel = (TextView) findViewById(R.id.distanceLabel);
        poiImage = (ImageView) findViewById(R.id.icnPoi);
        orientationIcon = (ImageView) findViewById(R.id.icnOrientation);
        navigationProgressLabel = (TextView) findViewById(R.id.navigationProgress);
        navigationTitleLabel = (TextView) findViewById(R.id.navigationTitle);
        navigationView = findViewById(R.id.navigationView);
        geoMode = 0;
        orientationEnabled = true;
        geoIdle = true;
        usingMercator = false;

        // Translated formats are used when the text manager exists. Any format that is still
        // missing falls back to "%s" below.
        if(JGTextManager.getInstance() != null) {
            referencesFormat = JGTextManager.getInstance().translate("view_00_minicard_references");
            gpsFormat = JGTextManager.getInstance().translate("global_gps_format_poi");
            distanceFormat = JGTextManager.getInstance().translate("global_distance_poi");
        }

        // The progress label's own layout text acts as its format. "%d / %d" is used only when the
        // label is absent.
        navigationProgressFormat = (navigationProgressLabel == null) ? null : navigationProgressLabel.getText().toString();
        if(navigationProgressFormat == null)
            navigationProgressFormat = "%d / %d";
        if(gpsFormat == null)
            gpsFormat = "%s";
        if(distanceFormat == null)
            distanceFormat = "%s";
        if(referencesFormat == null)
            referencesFormat = "%s";

        scrollInfo = (ScrollView) findViewById(R.id.scrollInfo);

        navigationIndex = -1;
        clearNavigationListOnFail = false;
        navigationGroupType = 0;
        // This runs after the index and flags are set, so the navigation views start hidden with
        // index -1.
        setNavigationList(null);

        ViewUtils.setOnClickListener(findViewById(R.id.btnNavNext), nextClickListener);
        ViewUtils.setOnClickListener(findViewById(R.id.btnNavPrevious), previousClickListener);
    }

    /**
     * Passing true also recomputes the distance text; the bearing and compass are refreshed either
     * way. Both happen only while visible and a device position is known.
     */
    void updateDistance(boolean updateBearing){
        if(visible && devicePosition != null){
            if(updateBearing) {
                setDistanceText((float) poiPosition.distanceTo(devicePosition));
            }
            updateBearing();
        }
    }

    final boolean canShowDistance() {
        // Distance is allowed when it is forced or the poi enables GPS, and in both cases only
        // after a position has been received.
        if((forcedShowDistance || (poi != null && poi.isGpsShown())) && positionReceived)
            return true;
        else
            return false;
    }

    private void updateNavigation(){
        if(getNavigationList() != null && navigationList.size() > 0) {
            // The index is the current poi id's position in the list. With
            // clearNavigationListOnFail set, a poi that is not in the list drops the whole list.
            navigationIndex = (poi == null) ? -1 : navigationList.indexOf(poi.getId());
            if(navigationIndex == -1 && isClearNavigationListOnFail()){
                navigationList = null;
            }
        }
        else{
            navigationIndex = -1;
        }
        updateNavigationProgress();
    }

    private String navigationTitleText(){
        // Uses the list title alone when there is no poi or no group style for the group type.
        // Otherwise it fills the category format with the title and the style's text.
        return (poi == null || poi.getGroupStyle(navigationGroupType) == null) ?
                getNavigationListTitle() :
                String.format(getNavigationCatFormat(), getNavigationListTitle(), poi.getGroupStyle(navigationGroupType).getText());
    }

    private void updateNavigationProgress(){
        // The index test comes first, so a null list is never read. Example: index 2 in a 5-item
        // list shows "3 / 5" with the default format.
        int visibility = (navigationIndex == -1 || navigationList.size() <= 1) ? View.INVISIBLE : View.VISIBLE;
        ViewUtils.setVisibility(navigationView, visibility);
        if(visibility == View.VISIBLE) {
            ViewUtils.setText(navigationProgressLabel, String.format(Locale.ENGLISH, navigationProgressFormat, navigationIndex + 1, navigationList.size()));
            updateNavigationTitle();
        }
    }

    private void refreshPoiInfo(){
        // visible has to be recomputed first, because showCompass depends on it.
        visible = canShowDistance();
        showCompass = (orientationEnabled || hasOrientation) && visible;

        ViewUtils.setVisibility(distanceLabel, visible ? View.VISIBLE : View.INVISIBLE);
        ViewUtils.setVisibility(orientationIcon, showCompass ? View.VISIBLE : View.INVISIBLE);

        // Needs poi to be set. The mercator copy is taken first because the lat/lng used for
        // distance, bearing and the coordinate label is derived from it.
        poiPositionMercator.copyFrom(poi.getPosition());
        poiPosition.setFromMercator(poiPositionMercator);
        // Distance is refreshed when it may be shown or when AR coordinates are visible, but
        // updateDistance still checks visible itself. In every other case the label is blanked.
        if(visible || poi.isGpsArVisible()){
            updateDistance(true);
        }
        else {
            setDistanceText(-1f);
        }

        if(poi.isGpsArVisible()){
            if(geoLabel != null) {
                // The coordinates are passed longitude first.
                geoLabel.setText(String.format(gpsFormat, JGTextManager.getInstance().formatCoordinates(poiPosition.lng, poiPosition.lat)));
                geoLabel.setVisibility(View.VISIBLE);
            }
        }
        else {
            ViewUtils.setVisibility(geoLabel, View.GONE);
        }
    }

    private void updateReferences(){
        // The reference count is shown only for pois whose card is visible; the label is removed
        // from the layout otherwise.
        if(poi.isFichaVisible()) {
            if(referencesLabel != null) {
                referencesLabel.setText(String.format(referencesFormat, poi.getTotalCount()));
                referencesLabel.setVisibility(View.VISIBLE);
            }
        }
        else {
            ViewUtils.setVisibility(referencesLabel, View.GONE);
        }
    }

    private void updateNavigationTitle() {
        // The title is hidden when the list title is empty. With no category format, the bare list
        // title is shown.
        ViewUtils.setVisibility(navigationTitleLabel, JGTextManager.isEmpty(navigationListTitle) ? View.INVISIBLE : View.VISIBLE);
        if(!JGTextManager.isEmpty(navigationListTitle)) {
            ViewUtils.setText(navigationTitleLabel,
                    JGTextManager.isEmpty(navigationCatFormat) ? getNavigationListTitle() : navigationTitleText());
        }
    }

    private void rotateCompass(){
        if(showCompass && orientationIcon != null) {
            // Adds the heading to the bearing, negates the sum and converts it to degrees. For
            // example, heading 0 with bearing π/2 rotates the icon by -90.
            orientationIcon.setRotation((float) ((-compassOrientation - bearing) * (180.0 / Math.PI)));
        }
    }

    private void updateBearing(){
        if(devicePosition != null) {
            // In mercator mode the angle is taken from projected coordinates. Otherwise the raw
            // latitude and longitude differences serve as y and x.
            if (usingMercator) {
                deviceMercator.setFromLatLng(devicePosition);
                bearing = (float) Math.atan2(
                        poiPositionMercator.y - deviceMercator.y,
                        poiPositionMercator.x - deviceMercator.x);
            } else {
                bearing = (float) Math.atan2(poiPosition.lat - devicePosition.lat, poiPosition.lng - devicePosition.lng);
            }
            rotateCompass();
        }
    }


    public void setPosition(LatLng gpsPosition, boolean updateBearing){
        devicePosition = gpsPosition;
        // Only the first position received while no geo device is attached flips positionReceived
        // and re-evaluates visibility. Later positions just update the distance.
        if(geoIdle && !positionReceived) {
            positionReceived = true;
            visible = canShowDistance();
            ViewUtils.setVisibility(distanceLabel, visible ? View.VISIBLE : View.INVISIBLE);
        }
        updateDistance(updateBearing);
    }

    public boolean isClearNavigationListOnFail(){
        return clearNavigationListOnFail;
    }

    public PoiMinicardListener getListener() {
        return listener;
    }

    public String getNavigationCatFormat() {
        return navigationCatFormat;
    }

    public int getNavigationGroupType() {
        return navigationGroupType;
    }

    public List<String> getNavigationList() {
        return navigationList;
    }

    public String getNavigationListTitle() {
        return navigationListTitle;
    }

    public Poi getPoi(){
        return poi;
    }

    public void setClearNavigationListOnFail(boolean clearNavigationListOnFail) {
        this.clearNavigationListOnFail = clearNavigationListOnFail;
    }

    public void setCompassOrientation(float compassOrientation){
        this.compassOrientation = compassOrientation;
        // While orientation is enabled, the first heading reveals the compass icon.
        if(orientationEnabled && !showCompass){
            ViewUtils.setVisibility(orientationIcon, View.VISIBLE);
            showCompass = true;
        }
        rotateCompass();
    }

    public void setDistance(float meters){
        setDistanceText(meters);
        // An explicit distance from the caller; a negative value hides the label as well as
        // blanking it.
        ViewUtils.setVisibility(distanceLabel, (meters < 0) ? View.INVISIBLE : View.VISIBLE);
    }

    public void setForcedShowDistance(boolean forcedShowDistance) {
        this.forcedShowDistance = forcedShowDistance;
    }

    /**
     * Unregisters from the previous controller before switching. A new controller disables geoIdle
     * and manual orientation, then registers the shared sensor listener with the current geoMode.
     * Null resets to idle, forgets the position, hides the compass and clears the distance.
     */
    public void setGeoDevice(GestureController geoDevice) {
        if(this.geoDevice != null){
            this.geoDevice.removeListener(geoListener);
        }
        this.geoDevice = geoDevice;
        if(this.geoDevice != null) {
            geoIdle = false;
            orientationEnabled = false;
            if (geoListener == null)
                geoListener = new MinicardSensorListener(this);
            this.geoDevice.addListener(geoListener, geoMode);
        }
        else {
            geoIdle = true;
            orientationEnabled = true;
            positionReceived = false;
            visible = canShowDistance();
            hasOrientation = false;
            showCompass = false;
            ViewUtils.setVisibility(distanceLabel, (visible) ? View.VISIBLE : View.INVISIBLE);
            ViewUtils.setVisibility(orientationIcon, (!showCompass) ? View.INVISIBLE : View.VISIBLE);
            setDistanceText(-1);
        }
    }

    public void setGeoMode(int geoMode) {
        // Only a real change is pushed to an attached controller.
        if(this.geoMode != geoMode){
            this.geoMode = geoMode;
            if(geoDevice != null && geoListener != null){
                geoDevice.setListenerFlags(geoListener, this.geoMode);
            }
        }
    }

    public void setListener(PoiMinicardListener listener) {
        this.listener = listener;
    }

    public void setNavigationCatFormat(String navigationCatFormat) {
        this.navigationCatFormat = navigationCatFormat;
        updateNavigationTitle();
    }

    public void setNavigationGroupType(int navigationGroupType) {
        if(this.navigationGroupType != navigationGroupType){
            this.navigationGroupType = navigationGroupType;
            updateNavigationTitle();
        }
    }

    public void setNavigationList(List<String> navigationList) {
        // Setting the list recomputes the index from the current poi.
        this.navigationList = navigationList;
        updateNavigation();
    }

    public void setNavigationListTitle(String navigationListTitle) {
        this.navigationListTitle = navigationListTitle;
        updateNavigationTitle();
    }

    public void setPoi(Poi poi) {
        // poi must be non-null, because each step below reads it.
        this.poi = poi;
        if(titleLabel != null) {
            titleLabel.setText(poi.getDescription());
        }
        if(minicardImage != null) {
            // The poi is retained while its card image is read and released right afterwards.
            poi.retain();
            minicardImage.setImageDrawable(poi.getImageFicha());
            poi.releaseImage();
        }
        if(poiImage != null) {
            poiImage.setImageBitmap(poi.getIconDrawable(4).getBitmap());
        }
        refreshPoiInfo();
        updateReferences();

        if(infoLabel != null)
            infoLabel.setText(poi.getInfo());

        if(scrollInfo != null)
            scrollInfo.smoothScrollTo(0, 0);

        // Only pois with a card shown get the action and info icons and a click handler. For other
        // pois the handler is cleared.
        ViewUtils.setVisibility(actionImage, poi.isFichaShown() ? View.VISIBLE : View.GONE);
        ViewUtils.setVisibility(infoImage, poi.isFichaShown() ? View.VISIBLE : View.GONE);
        setOnClickListener(poi.isFichaShown() ? cardClickListener : null);
        // This runs last so the navigation index matches the new poi.
        updateNavigation();
    }

    public void setUsingMercatorRepresentation(boolean usingMercatorRepresentation) {
        this.usingMercator = usingMercatorRepresentation;
    }
}
