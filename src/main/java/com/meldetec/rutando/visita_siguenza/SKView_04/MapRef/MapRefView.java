/*
 * Custom layout that shows a reference map image scaled to fit, places POI markers over it, and
 * draws a draggable rectangle for the current camera area. Map positions in meters become image
 * pixels through scaleX and scaleY, which come from the map extent. Image pixels then become view
 * pixels through displayMatrix, which fitToSize rebuilds on each measure pass. setSelectedMapRef
 * must supply the image and the extent before the markers or the rectangle can be placed, and
 * until then updatePois and updateBoundsView return early. When a drag ends, the dropped center is
 * mapped back through the inverse matrix and toGeo and passed to the listener.
 */
package com.meldetec.rutando.visita_siguenza.SKView_04.MapRef;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.meldetec.library.extensions.geometry.BoundingBox;
import com.meldetec.library.extensions.geometry.Point;
import com.meldetec.library.extensions.map.MapCamera;
import com.meldetec.library.extensions.map.MapCameraTracker;
import com.meldetec.rutando.jg.content2.Poi;
import com.meldetec.rutando.jg.content2.RouteEntry;
import com.meldetec.rutando.visita_siguenza.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Vista simple de un mapa de referencia con sus POIs y el rectangulo de la camara
 */

public class MapRefView extends RelativeLayout {

    public interface OnCoordinateListener {
        public abstract void onCoordinate(Point p);
    }

    private OnCoordinateListener listener;

    // Dimensiones del drawable
    private float imageWidth;
    private float imageHeight;

    /**
     * World bounds of the selected map. It stays null until a map with both a drawable and bounds
     * is selected, and the placement methods check it before converting.
     */
    private BoundingBox mapExtent;

    private ImageView backgroundView;
    /**
     * One marker per entry of pois, in the same order, because updatePois pairs the two lists by
     * index.
     */
    private ArrayList<ImageView> poiViews;
    private List<Poi> pois;
    private RelativeLayout poisLayout;

    private RouteEntry selectedMapRef;

    /**
     * Its isMoved, isZoomChanged and isRotationChanged flags decide which parts of the rectangle
     * updateBoundsView recomputes.
     */
    private MapCameraTracker mapState;
    private double scaleX, scaleY; // Factor de conversion mapa entre dimension y metros
    /**
     * Smallest touch size for the rectangle, in pixels; updateHitRect grows a smaller rectangle
     * until it is at least this large.
     */
    private float minBoundsSize;

    /**
     * Camera rectangle in image pixels, before displayMatrix is applied; it is recomputed only
     * when the camera moves.
     */
    private RectF baseRect;
    /**
     * The same rectangle in view pixels. Drag offsets are added to its left and top, and the
     * rectangle itself is never changed by a drag.
     */
    private RectF transformedRect;
    /**
     * Touch area for starting a drag: transformedRect, enlarged when it is too small.
     */
    private RectF hitRect;
    private View boundsView;
    /**
     * Image-to-view transform; inverseMatrix is its lazily computed inverse and is set back to
     * null whenever fitToSize rebuilds it.
     */
    private Matrix displayMatrix;
    private Matrix inverseMatrix;

    /**
     * Screen coordinates where the drag started; every later event is measured as an offset from
     * them.
     */
    private float touchDownX, touchDownY;
    private boolean dragging;

    public MapRefView(Context context) {
        super(context);
        initView(context);
    }


    public MapRefView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public MapRefView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }


    /**
     * Converts meters to image pixels on the x axis. For example, with minX 1000 and scaleX 0.5, x
     * 1200 gives 100.
     */
    private float toViewX (double meters) {
        return (float) ((meters - mapExtent.minX) * scaleX);
    }


    /**
     * The y axis is flipped, because image rows grow downward while map y grows upward. For
     * example, with maxY 5000 and scaleY 0.5, y 4800 gives 100 and maxY itself gives 0.
     */
    private float toViewY (double meters) {
        return (float) ((mapExtent.maxY - meters) * scaleY);
    }

    /**
     * Inverse of toViewX and toViewY: it turns image pixels back into meters, with the same y
     * flip.
     */
    private Point toGeo (float pixelX, float pixelY) {
        return new Point(mapExtent.minX + pixelX / scaleX, mapExtent.maxY - pixelY / scaleY);
    }

    /**
     * Recomputes the base rectangle only when the camera moved, the size only when zoom changed,
     * and the rotation only when rotation changed. The translation is refreshed on every call.
     */
    private void updateBoundsView()
    {
        if (boundsView == null) return;
        MapCamera camera = mapState.getCamera();
        if (camera == null || mapExtent == null) return;


        if (mapState.isMoved())
        {
            Point pt = camera.getCenter();
            double hw = camera.getWorldWidth() * 0.5;
            double hh = camera.getWorldHeight() * 0.5;
            // The top edge uses the larger y because toViewY flips the axis, which keeps left
            // below right and top below bottom.
            baseRect.set(toViewX(pt.x - hw), toViewY(pt.y + hh), toViewX(pt.x + hw), toViewY(pt.y - hh)) ;
        }

        // Mapped on every call, including when the camera did not move, because fitToSize may have
        // replaced displayMatrix.
        displayMatrix.mapRect(transformedRect, baseRect);
        updateHitRect();
        if (mapState.isZoomChanged())
        {
            ViewGroup.LayoutParams p = boundsView.getLayoutParams();
            p.width = (int) transformedRect.width();
            p.height = (int) transformedRect.height();
            boundsView.setLayoutParams(p);

        }

        boundsView.setTranslationX(transformedRect.left);
        boundsView.setTranslationY(transformedRect.top);

        // The rectangle stays axis-aligned in baseRect; the view rotates about its own pivot
        // instead.
        if (mapState.isRotationChanged()) {
            // La camara da la rotacion en radianes y setRotation espera grados
            boundsView.setRotation ( (float) (camera.getRotation() * (180.0 / Math.PI))) ;
        }

    }


    /**
     * Scales the image to fit inside w by h while keeping its aspect ratio and centering it, then
     * repositions the rectangle and the markers. Sizes of zero or less, seen before layout, are
     * ignored.
     */
    private void fitToSize(int w, int h)
    {
        if ((w <= 0) || (h <= 0)) return;
        if (backgroundView == null) return;

        // Invalidamos inverseMatrix , volvere a calcularla la primera vez que se use
        inverseMatrix = null;

        displayMatrix.reset();
        // For example, a 1000 by 500 image in a 400 by 400 view gets scale 0.4, becomes 400 by
        // 200, and is shifted down by 100.
        displayMatrix.setRectToRect(new RectF(0,0, imageWidth, imageHeight), new RectF(0,0, w, h), Matrix.ScaleToFit.CENTER);
        backgroundView.setImageMatrix(displayMatrix);
        updateBoundsView();
        updatePois();


    }


    private void initView(Context context) {
        inflate(context, R.layout.jgview_04_maprefview, this);
        this.selectedMapRef = null;
        displayMatrix = new Matrix();
        inverseMatrix = null;

        mapState = new MapCameraTracker();

        scaleX = 1.0;
        scaleY = 1.0;

        dragging = false;
        mapExtent = null;

        baseRect = new RectF();
        transformedRect = new RectF();
        hitRect = new RectF();

        backgroundView = (ImageView) findViewById(R.id.backgroundMap);
        boundsView = findViewById(R.id.boundsRect);
        poisLayout = (RelativeLayout) findViewById(R.id.poisLayout);

        // 48 density-independent pixels converted to pixels; a density of 2.0 gives 96.
        minBoundsSize = context.getResources().getDisplayMetrics().density * 48;
        poiViews = new ArrayList<ImageView> ();

    }


    private void onTouchDown(android.view.MotionEvent event)
    {
        // A second down event during a drag is ignored, so the original start point is kept.
        if (dragging) return;
        if (boundsView == null) return;

        // A touch outside the hit area starts nothing, but onTouchEvent still consumes it.
        if (hitRect.contains (event.getX(), event.getY())) {
            dragging = true;
            touchDownX = event.getRawX();
            touchDownY = event.getRawY();
            boundsView.setPressed(true);
        }

    }


    /**
     * A side shorter than minBoundsSize gives a negative inset, and a negative inset grows both
     * sides. A width of 20 with a minimum of 48 gives an inset of -28 and a final width of 76.
     */
    private void updateHitRect() {
        hitRect.set(transformedRect);
        float dx = (hitRect.width() < minBoundsSize) ? hitRect.width() - minBoundsSize : 0;
        float dy = (hitRect.height() < minBoundsSize) ? hitRect.height() - minBoundsSize : 0;
        hitRect.inset(dx, dy);
    }


    /**
     * Moves only the rectangle view by the finger's offset from the down point; no coordinate is
     * reported until the finger is lifted.
     */
    private void onTouchMove (android.view.MotionEvent event)
    {
        if (!dragging) return;
        if (boundsView != null)
        {
            boundsView.setTranslationX(transformedRect.left + event.getRawX() - touchDownX);
            boundsView.setTranslationY(transformedRect.top + event.getRawY() - touchDownY);
        }
    }


    /**
     * Places each marker at its POI position, converted from meters to image pixels and then
     * through displayMatrix to view pixels. It relies on poiViews having been built from the
     * current pois.
     */
    private void updatePois () {
        if (poiViews.size() <= 0 || mapExtent == null) return;
        float bufferRGB[] = new float[2];
        bufferRGB[0] = 0;
        bufferRGB[1] = 0;

        for (int i = 0; i < poiViews.size(); i++) {
            Poi poi = pois.get(i);
            ImageView view = poiViews.get(i);
            bufferRGB[0] = toViewX(poi.getPosition().x);
            bufferRGB[1] = toViewY(poi.getPosition().y);
            // mapPoints transforms the pair in place, so the same buffer is reused for every POI.
            displayMatrix.mapPoints(bufferRGB);
            // Ahora bufferRGB tiene las coordenadas del poi ya transformadas
            view.setTranslationX((int) bufferRGB[0]);
            view.setTranslationY((int) bufferRGB[1]);



        }
    }

    /**
     * Leaves the rectangle where it was dropped, converts the dropped center back to meters, and
     * reports it. The view stays there until updateBoundsView runs again.
     */
    private void onTouchUp (android.view.MotionEvent event)
    {

        if (!dragging) return;
        dragging = false; // Ajustamos la posición final del boundsView
        boundsView.setTranslationX(transformedRect.left + event.getRawX() - touchDownX);
        boundsView.setTranslationY(transformedRect.top + event.getRawY() - touchDownY);
        boundsView.setPressed(false);

        if (listener != null)
        {
            // Computed on first use after each fitToSize and reused by later drags.
            if (inverseMatrix == null)
            {
                inverseMatrix = new Matrix();
                displayMatrix.invert(inverseMatrix);
            }

            float bufferRGB[] = new float[2];
            // Center of the original rectangle plus the drag offset, in view pixels.
            bufferRGB[0] = transformedRect.centerX() + event.getRawX() - touchDownX;
            bufferRGB[1] = transformedRect.centerY() + event.getRawY() - touchDownY;
            inverseMatrix.mapPoints(bufferRGB);

            // Ahora bufferRGB tiene las coordenadas invertidas
            Point geo = toGeo(bufferRGB[0], bufferRGB[1]);
            listener.onCoordinate(geo);
        }
    }

    public OnCoordinateListener getListener() {
        return listener;
    }

    /**
     * Runs fitToSize on every measure pass, so a size change rebuilds the matrix and repositions
     * everything.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();
        fitToSize(w, h);
    };


    @Override
    public boolean onTouchEvent (android.view.MotionEvent event)
    {
        // Masking strips the pointer-index bits, so the switch compares only the action code.
        switch (event.getAction() & android.view.MotionEvent.ACTION_MASK)
        {
            case android.view.MotionEvent.ACTION_DOWN:
                onTouchDown (event);
                break;

            case android.view.MotionEvent.ACTION_MOVE:
                onTouchMove(event);
                break;

            case android.view.MotionEvent.ACTION_UP:
                onTouchUp(event);
                break;

            // On cancel, the rectangle goes back to its last computed position and the listener is
            // not notified.
            case android.view.MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    boundsView.setTranslationX(transformedRect.left);
                    boundsView.setTranslationY(transformedRect.top);
                    boundsView.setPressed(false);
                }
                break;

        }
        // Returns true for every event so that this view keeps receiving the rest of the gesture
        // after ACTION_DOWN.
        return true;
    }

    /**
     * The tracker is updated first; the rectangle is redrawn only when it reports movement or a
     * rotation change.
     */
    public void setDrawableArea (MapCamera camera) {

        mapState.updateCamera(camera);
        if (mapState.isMoved() || mapState.isRotationChanged()) {
            updateBoundsView();
        }

    }

    public void setListener (OnCoordinateListener listener) {
        this.listener = listener;
    }


    /**
     * Rebuilds all markers from scratch; a null list only clears them. The list is stored even if
     * the marker layout is missing.
     */
    public void setPOIS(List<Poi> pois) {
        this.pois = pois;
        if (poisLayout==null) return;

        poiViews.clear();
        poisLayout.removeAllViews();
        if (this.pois==null) return;
        poiViews.ensureCapacity(this.pois.size());

        Context context = getContext();
        for (Poi poi: this.pois) {
            ImageView imgV = new ImageView(context);

            BitmapDrawable drawable = poi.getIconDrawable(1);
            imgV.setImageDrawable(drawable);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            if (drawable != null) {
                // Negative margins of half the icon size put the icon's center, rather than its
                // top-left corner, on the translated point.
                params.leftMargin = - drawable.getIntrinsicWidth() / 2;
                params.topMargin =  - drawable.getIntrinsicHeight() / 2;
            }
            poisLayout.addView(imgV , params);
            poiViews.add(imgV);
        }
        updatePois();
    }

    /**
     * Returns early for the same reference. Otherwise it shows the map drawable, derives
     * meters-to-pixels scales from the drawable's size and bounds, and refits.
     */
    public void setSelectedMapRef(RouteEntry mapRef) {
        if (mapRef ==selectedMapRef) return;

        selectedMapRef = mapRef;

        // Ahora checkeamos si tiene Bitmap y si es asi lo ponemos como background
        BitmapDrawable drawable = (selectedMapRef != null ? selectedMapRef.getMapDrawable() : null);

        if (backgroundView != null)
            backgroundView.setImageDrawable(drawable);

        // Ahora actualizamos la extension del mapa y su escala segun el mapRef
        if (drawable != null) {
            imageWidth = drawable.getIntrinsicWidth();
            imageHeight = drawable.getIntrinsicHeight();

            mapExtent = selectedMapRef.getBounds();
            if (mapExtent != null) {
                // For example, an image 2000 pixels wide covering 4000 meters gives scaleX 0.5
                // pixels per meter.
                scaleX = imageWidth / mapExtent.width();
                scaleY = imageHeight / mapExtent.height();
            }
        }

        // INVISIBLE hides the rectangle without giving up its layout space.
        boundsView.setVisibility( (selectedMapRef != null) ? View.VISIBLE : View.INVISIBLE);

        // Before the first layout the size is 0, so fitToSize returns and the next onMeasure
        // performs the fit.
        fitToSize(getWidth(), getHeight());


    }

}
