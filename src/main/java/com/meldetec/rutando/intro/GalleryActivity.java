/*
 * Shows the images passed in the starting intent one at a time in a two-view ViewSwitcher, with
 * one indicator button per image. onCreate reads the images and a database from the intent and
 * shows the default or restored image. Swipes, indicator clicks and layout changes go through
 * helper listeners that reach back through package-private fields into showImage and
 * setSlideDirection. Decoded images sit in an LRU cache keyed by position, and a cache miss starts
 * a background load; only one load is tracked at a time. Registration with MemoryManager lets
 * memory pressure empty that cache.
 */
package com.meldetec.rutando.intro;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ViewSwitcher;

import com.meldetec.library.extensions.ViewUtils;
import com.meldetec.library.extensions.database.JGDatabase;
import com.meldetec.rutando.intro.JGGallery.ImageItem;
import com.meldetec.rutando.intro.JGGallery.ImageItemView;
import com.meldetec.rutando.intro.JGGallery.ImageLoadTask;
import com.meldetec.rutando.intro.JGUtilManager.BitmapManager;
import com.meldetec.rutando.intro.JGUtilManager.LogManager;
import com.meldetec.rutando.intro.JGUtilManager.MemoryManager;
import com.meldetec.rutando.visita_siguenza.R;

import java.util.ArrayList;

/**
 * Abstract, so a subclass is what gets started. ViewFactory builds the switcher's pages, and
 * MemoryReclaimer lets the memory manager trim the cache.
 */
public abstract class GalleryActivity extends Activity implements ViewSwitcher.ViewFactory, MemoryManager.MemoryReclaimer {
    private ViewSwitcher imageSwitcher;
    private GestureDetector gestureDetector;
    /**
     * Both listeners are created with the activity and shared by every indicator button; the
     * layout listener is removed in onDestroy.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ButtonResizeListener(GalleryActivity.this);
    private final View.OnClickListener clickListener = new IndicatorClickListener(GalleryActivity.this);
    /**
     * Package-private so the helper listeners can read them; currentIndex stays -1 until the first
     * image is shown.
     */
    int itemCount;
    int currentIndex;
    int maxCircleSize;
    // Imágenes recibidas en el intent
    private ArrayList<ImageItem> items;
    // Acceso a los datos de origen
    private JGDatabase database;
    // Rendimiento e integración
    BitmapManager.BitmapLruCache<Integer> imageCache;
    /**
     * The background load in progress, or null; it is cancelled on each image change and cleared
     * by its callback when it finishes.
     */
    ImageLoadTask loadTask;
    ImageButton[] indicatorButtons;
    LinearLayout indicatorLayout;
    /**
     * The direction the current animations were set for, so setSlideDirection reloads them only on
     * a change.
     */
    private boolean slideRight;

    /**
     * The tag holds the index that the click listener reads back. Width starts at maxCircleSize,
     * and ButtonResizeListener may shrink it.
     */
    private ImageButton createIndicatorButton(int index) {
        ImageButton imgButton = new ImageButton(getApplicationContext());
        imgButton.setImageResource(R.drawable.view_help_button);
        imgButton.setTag(index);
        ViewUtils.setBackground(imgButton, (Drawable) null);
        android.widget.LinearLayout.LayoutParams pms = new LinearLayout.LayoutParams(maxCircleSize, ViewGroup.LayoutParams.WRAP_CONTENT);
        pms.gravity = Gravity.CENTER_VERTICAL;
        imgButton.setLayoutParams(pms);
        imgButton.setOnClickListener(clickListener);
        return imgButton;
    }

    /** Ajuste de la animación del imageSwitcher si es necesario (animación a imagen siguiente o anterior) */
    void setSlideDirection(boolean toRight) {
        if (slideRight != toRight) {
            slideRight = toRight;
            imageSwitcher.setInAnimation(this, toRight ? R.anim.slide_in_right : R.anim.slide_in_left);
            imageSwitcher.setOutAnimation(this, toRight ? R.anim.slide_out_left : R.anim.slide_out_right);
        }
    }

    /** Cancelación de procesos de carga de imagen en curso. */
    private void cancelLoadTask() {
        // cancel(false) lets a running load finish. Dropping the field makes the callback's
        // identity check stop matching this task.
        if (loadTask != null) {
            loadTask.cancel(false);
            loadTask = null;
        }
    }

    /** Cambio por número de imagen si la imagen está presente  */
    final void showImage(int index) {
        // An out-of-range index, or a cache cleared by the back key, ends the call with nothing
        // changed.
        if ((index >= this.itemCount) || (index < 0))
            return;
        if (imageCache == null)
            return;
        // Cancelación si había una imagen siendo procesada
        boolean useSwitcher = (currentIndex != -1);
        BitmapManager.RecyclingDrawable old = null;
        // useSwitcher is false only on the first call, while currentIndex is -1; the switcher's
        // current view is then filled without animating.
        if (useSwitcher) {
            cancelLoadTask();
            ViewUtils.setActivated(indicatorButtons[currentIndex], false);
            // The outgoing drawable is kept so it can be marked recycled after the switch.
            old = ((ImageItemView) imageSwitcher.getCurrentView()).getImageDrawable();
        }
        // Actualización del control actual
        currentIndex = index;
        if (imageSwitcher != null) {
            // En la primera imagen se usa la vista actual, después la siguiente
            ImageItemView iiv = (ImageItemView) (!useSwitcher ? imageSwitcher.getCurrentView() : imageSwitcher.getNextView());
            ImageItem source = items.get(currentIndex);
            // Uso de la imagen en cache
            BitmapManager.RecyclingDrawable drawable = imageCache.get2(index);
            // A cache hit is shown at once. A miss starts a load whose callback caches the result
            // under this index and fills this same view. The database is passed only for items
            // that report isResource.
            if (drawable != null) {
                iiv.setImageDrawable(drawable);
            } else {
                loadTask = new ImageLoadTask(source.isResource() ? database : null, new ImageLoadCallback(this, index, iiv));
                loadTask.execute(source);
            }
            // Item info is set right away, even while the image is still loading.
            iiv.setImageInfo(source);
            if (useSwitcher) {
                imageSwitcher.showNext();
            }
        }
        // Marked only after the switcher has moved on to the new view.
        if (old != null) {
            old.setRecycled(true);
        }
        ViewUtils.setActivated(indicatorButtons[currentIndex], true);
    }

    /** Implementación del control de memoria: vacía la cache de imágenes y devuelve lo liberado. */
    @Override
    public long releaseMemory(long needed) {
        // Returns the cache size before trimAll minus the size after. The needed amount is not
        // used; the whole cache is trimmed.
        long prev = 0;
        if (imageCache != null) {
            prev = imageCache.getSize();
            imageCache.trimAll();
            prev = prev - imageCache.getSize();
        }
        return prev;
    }

    @Override
    public void recycle() {
        // Same full trim as releaseMemory, with the freed amount discarded.
        releaseMemory(0L);
    }

    /** Implementación de gestión del gesto por el usuario. */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector sees every touch but never consumes it; the result always comes from normal
        // dispatch.
        if (gestureDetector != null)
            gestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public View makeView() {
        // The ViewSwitcher calls this for each of its two children; -1 is MATCH_PARENT in both
        // directions.
        FrameLayout frameLayout = new ImageItemView(GalleryActivity.this);
        frameLayout.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        return frameLayout;
    }

    @Override
    public void onBackPressed() {
        // The cache is emptied and dropped, so later showImage calls return early.
        if (imageCache != null) {
            imageCache.evictAll();
        }
        imageCache = null;
        LogManager.log(6);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Resources res = getResources();
        maxCircleSize = res.getDimensionPixelSize(R.dimen.view_gallery_circle_maxsize);
        // Created only if absent; the register call below is undone by unregister in onDestroy.
        if (imageCache == null) {
            imageCache = new BitmapManager.BitmapLruCache<Integer>(MemoryManager.getInstance().computeCacheSize(0.25f, 50 * 1024 * 1024));
        }
        MemoryManager.getInstance().register(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cagallery);

        Intent intent = getIntent();
        // Without an intent nothing else is set up; the gesture detector stays null and no image
        // is shown.
        if (intent == null)
            return;
        // Both the source and images extras must be present; the database is opened from the
        // source's parcelable form.
        database = ((JGDatabase.JGDatabaseParcelable) intent.getParcelableExtra("com.meldetec.rutando.JGGalleryActivity.source")).openDatabase();
        Parcelable[] imgList = intent.getParcelableArrayExtra("com.meldetec.rutando.JGGalleryActivity.images");
        itemCount = imgList.length;
        // Datos de origen, imagenes de la lista y los control de indice de posición
        items = new ArrayList<ImageItem>(itemCount);
        indicatorButtons = new ImageButton[itemCount];
        indicatorLayout = (LinearLayout) findViewById(R.id.imageIndicator);
        if (indicatorLayout != null) {
            // The resize listener is attached only for more than one image, which also keeps its
            // division by itemCount nonzero; a single image hides the row.
            if (itemCount > 1) {
                indicatorLayout.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
            } else {
                indicatorLayout.setVisibility(View.GONE);
            }
        }
        for (int i = 0; i < itemCount; i++) {
            items.add((ImageItem) imgList[i]);
            indicatorButtons[i] = createIndicatorButton(i);
            if (indicatorLayout != null) {
                indicatorLayout.addView(indicatorButtons[i]);
            }
        }
        // -1 makes the first showImage fill the current view instead of switching.
        currentIndex = -1;
        //
        imageSwitcher = (ViewSwitcher) findViewById(R.id.imageSwitcher);
        if (imageSwitcher != null) {
            imageSwitcher.setFactory(this);
            // Reset to false so that setSlideDirection(true) sees a change and loads the
            // right-slide animations.
            slideRight = false;
            setSlideDirection(true);
        }
        // Imagen inicial (si bundle está inicializado hay una configuración anterior (giro))
        int imageToShow = savedInstanceState == null ? intent.getIntExtra("com.meldetec.rutando.JGGalleryActivity.default", 0) : savedInstanceState.getInt("image", intent.getIntExtra("com.meldetec.rutando.JGGalleryActivity.default", 0));
        // After a configuration change the saved image index wins; otherwise the intent default,
        // or 0, is used.
        showImage(imageToShow);
        // Gestos de arrastre en el lienzo central
        float density = (getApplicationContext()).getResources().getDisplayMetrics().density;
        // Thresholds scale with density: at density 2.0 a swipe needs 180 px of distance and 280
        // of velocity, with 350 as the duration limit. A single image gets no swipes.
        if (itemCount > 1) {
            gestureDetector = new GestureDetector(GalleryActivity.this, new GallerySwipeListener(GalleryActivity.this, (int) (90 * density), (int) (140 * density), 350));
        } else {
            gestureDetector = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    @Override
    protected void onDestroy() {
        // Undoes what onCreate set up: the pending load, the memory registration and the layout
        // listener.
        cancelLoadTask();
        MemoryManager.getInstance().unregister(this);
        ViewUtils.removeLayoutListener(indicatorLayout, layoutListener);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Logging sessions pair with onResume; both are skipped when no LogManager instance
        // exists.
        if (LogManager.getInstance()!= null) LogManager.getInstance().endSession();
    }

    @SuppressWarnings("unused")
    public void onPressBack(View view) {
        onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (LogManager.getInstance()!= null) LogManager.getInstance().beginSession();
    }

    /** Implementación del método de guardar los estados actuales de la aplicación. */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back under the same key in onCreate.
        outState.putInt("image", currentIndex);
    }


}
