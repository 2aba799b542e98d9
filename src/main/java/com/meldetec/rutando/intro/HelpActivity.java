/*
 * Abstract help pager locked to portrait. It shows one image per help_items entry in an
 * ImageSwitcher, with a row of indicator buttons below. onCreate resolves each entry to a drawable
 * id, builds its indicator and opens the page named by an intent extra. showPage swaps the image,
 * moves the selection and, when memory runs out, retries later through a runnable kept in
 * pendingRunnable so it can be cancelled. Swipes reach a GestureDetector, and indicator taps reach
 * one shared click listener. Logging sessions follow onResume and onPause.
 */
package com.meldetec.rutando.intro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ViewSwitcher;

import com.meldetec.library.extensions.ViewUtils;
import com.meldetec.rutando.intro.JGUtilManager.BitmapManager;
import com.meldetec.rutando.intro.JGUtilManager.LogManager;
import com.meldetec.rutando.intro.JGUtilManager.MemoryManager;
import com.meldetec.rutando.visita_siguenza.R;

@SuppressLint("Registered")
public abstract class HelpActivity extends Activity implements ViewSwitcher.ViewFactory {
    /**
     * Width is 30 density units rounded up, e.g. density 1.5 gives 45 pixels; it is computed once
     * when the class loads.
     */
    final static int buttonWidth = (int)Math.ceil(BitmapManager.getInstance().getDensity() * 30);

    protected boolean forward;
    int currentIndex;
    int itemCount;
    ImageButton[] indicatorButtons;
    protected ImageSwitcher imageSwitcher;
    LinearLayout indicatorLayout;
    private GestureDetector gestureDetector;
    Runnable pendingRunnable;
    int[] imageIds;
    final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new PagerLayoutListener(this);
    private final View.OnClickListener buttonClickListener = new PagerClickListener(this);

    /**
     * Decodes a fresh bitmap on every call with no caching, so each page change allocates a new
     * image; this is where OutOfMemoryError can arise.
     */
    final Drawable loadDrawable(int id, Resources resources) {
        return new BitmapDrawable(resources, BitmapFactory.decodeResource(resources, id));
    }

    private ImageButton createIndicatorButton(int id) {
        Context context = this.getApplicationContext();
        ImageButton button = new ImageButton(context);
        button.setImageResource(R.drawable.view_help_button);
        // The tag carries the page index, and the background is cleared so only the indicator
        // image shows.
        button.setTag(id);
        ViewUtils.setBackground(button, (Drawable) null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(buttonWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_VERTICAL;
        button.setLayoutParams(params);
        button.setOnClickListener(buttonClickListener);
        return button;
    }

    final void showPage(int index) {
        // Out-of-range indexes are ignored, so an intent extra past the last page leaves no page
        // shown and currentIndex at -1; with no help items nothing is ever shown.
        if (index >= itemCount || index < 0) return;
        // currentIndex is -1 only before the first page, when there is no earlier indicator to
        // deselect.
        boolean firstPage = (currentIndex == -1);
        if (!firstPage) ViewUtils.setSelected(indicatorButtons[currentIndex], false);
        currentIndex = index;
        if (imageSwitcher != null) {
            // A loader still waiting from an earlier failed page is cancelled so it cannot
            // overwrite the page being shown now.
            if (pendingRunnable != null) {
                imageSwitcher.removeCallbacks(pendingRunnable);
                pendingRunnable = null;
            }
            // On low memory, free cached bitmaps and retry; if that still fails, try again later
            try {
                imageSwitcher.setImageDrawable(loadDrawable(imageIds[index], imageSwitcher.getResources()));
            } catch (OutOfMemoryError outOfMemoryError) {
                MemoryManager.getInstance().recycleAll();
                try {
                    imageSwitcher.setImageDrawable(loadDrawable(imageIds[index], imageSwitcher.getResources()));
                } catch (OutOfMemoryError outOfMemoryError2) {
                    // After two failures the switcher is cleared and PageImageLoader is posted to
                    // retry this index after 250 ms.
                    imageSwitcher.setImageDrawable(null);
                    pendingRunnable = new PageImageLoader(this, index);
                    imageSwitcher.postDelayed(pendingRunnable, 250);
                }
            }
        }
        ViewUtils.setSelected(indicatorButtons[currentIndex], true);
    }

    protected void setAnimationDirection(boolean forward) {
        // Animations are reassigned only when the direction changes; forward slides the new image
        // in from the right.
        if (this.forward != forward) {
            this.forward = forward;
            imageSwitcher.setInAnimation(this, forward ? R.anim.slide_in_right : R.anim.slide_in_left);
            imageSwitcher.setOutAnimation(this, forward ? R.anim.slide_out_left : R.anim.slide_out_right);
        }
    }


    @Override
    public View makeView() {
        ImageView imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setLayoutParams(new ImageSwitcher.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return imageView;
    }

    //############################### Override activity methods#########################
    @Override
    public void onBackPressed() {
        LogManager.log(6);
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = this.getApplicationContext();
        int i;
        String[] paths = this.getResources().getStringArray(R.array.help_items);
        String packageName = context.getPackageName();
        imageIds = new int[paths.length];
        pendingRunnable = null;
        setContentView(R.layout.activity_skhelp);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        indicatorLayout = (LinearLayout) this.findViewById(R.id.helpIndicator);
        itemCount = paths.length;
        if (itemCount > 0) {
            indicatorButtons = new ImageButton[itemCount];
            for (i = 0; i < paths.length; i++) {
                // Each entry is a drawable name looked up in this package; getIdentifier returns 0
                // for a name with no matching drawable.
                imageIds[i] = context.getResources().getIdentifier(paths[i], "drawable", packageName);
                indicatorButtons[i] = createIndicatorButton(i);
                if (indicatorLayout != null) indicatorLayout.addView(indicatorButtons[i]);
            }
        }
        if (indicatorLayout != null) indicatorLayout.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        currentIndex = -1;
        imageSwitcher = (ImageSwitcher) this.findViewById(R.id.imageSwitcher);
        if (imageSwitcher != null) {
            imageSwitcher.setFactory(this);
            // forward is forced to false first so the call below sees a change and installs the
            // forward slide animations.
            forward = false;
            setAnimationDirection(true);
        }
        // The starting page comes from an intent extra and defaults to the first page.
        showPage(getIntent().getIntExtra("com.meldetec.rutando.JGHelpActivity.default", 0));
        // The detector is created only after the first page is shown, and onTouchEvent depends on
        // it being set.
        gestureDetector = new GestureDetector( this, new PagerSwipeListener(this));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from being shown.
        return false;
    }

    @Override
    protected void onDestroy() {
        // Removes any pending retry loader so it does not run after the activity is destroyed.
        if (pendingRunnable != null) if (imageSwitcher != null) imageSwitcher.removeCallbacks(pendingRunnable);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // LogManager may have no instance, and session logging is skipped then.
        if (LogManager.getInstance() != null) {
            LogManager.getInstance().endSession();
        }
    }

    /**
     * Click-handler form of back that goes through onBackPressed, so it logs event 6 as well.
     */
    public void onPressBack(View button) {
        onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (LogManager.getInstance() != null) {
            LogManager.getInstance().beginSession();
        }
    }



    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }


}
