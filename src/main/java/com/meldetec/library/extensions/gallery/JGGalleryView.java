package com.meldetec.library.extensions.gallery;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ScrollView;

import com.meldetec.library.extensions.Styleable;

import java.util.ArrayList;
import java.util.Stack;

/**
 * The Class that represents a gallery
 */
@SuppressWarnings("UnusedDeclaration")
public class JGGalleryView extends AdapterView<GalleryAdapter> {
  /**
   * Shared by every slot view: each child fills the whole gallery, so one instance serves them
   * all.
   */
  private static ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
  private final Runnable slideShowTask = new SlideShowRunnable(this);
  Slot nextSlot;
  Slot previousSlot;
  boolean slotsPending;
  private ValueAnimator animator;

  private Slot currentSlot;
  private AdapterObserver observer;

  private Handler handler;
  private VelocityTracker velocityTracker;
  private GalleryAdapter adapter;
  private GalleryListener listener;

  @SuppressWarnings("CanBeFinal")
  private ArrayList<Stack<View>> recycledViews;
  /**
   * Drag or animation offset as a fraction of the width. Positive means the previous item is
   * coming in and negative means the next one is; animations run it between -1 and 1.
   */
  float slideOffset;
  private View.OnTouchListener touchListener;
  private ScrollTouchListener parentScrollListener;

  private int leftOffset;
  private float velocity;
  private int width;
  private int height;
  private float touchSlop;
  private float touchDownX;
  private float touchDownY;
  /**
   * 0 idle, 1 down, 2 dragging past the slop, 3 multitouch.
   */
  private int touchState;
  /**
   * Keeps the intercept and touch paths from handling the same down or up twice; it is only ever 0
   * or 1.
   */
  private int touchDepth;

  private boolean sizeChanged;
  private boolean circular;
  private float changeThreshold;

  private long slideShowInterval;
  private boolean cancelSlideShowOnTouch;
  private boolean autoStartSlideShow;

  /**
   * The gallery is active.
   */
  private boolean active;
  private boolean paused;
  private boolean needsRefresh;

  /**
   * Instantiates a new gallery.
   * @param context the context
   */
  public JGGalleryView(Context context) {
    super(context);
    init(context, null);
  }

  /**
   * Instantiates a new gallery.
   * @param context the context
   * @param attrs   the attributes
   */
  public JGGalleryView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context, attrs);
  }

  /**
   * Instantiates a new gallery.
   * @param context  the context
   * @param attrs    the attributes
   * @param defStyle the def style
   */
  public JGGalleryView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(context, attrs);
  }

  /**
   * Read all the attributes from XML, set default values and initializes
   * the animator.
   * @param context the context
   * @param attrs   the attributes
   */
  private void init(Context context, AttributeSet attrs) {
    handler = new Handler(context.getMainLooper());
    sizeChanged = false;
    touchDepth = 0;
    touchListener = null;
    slideOffset = 0;
    width = 1;
    height = 1;
    recycledViews = null;
    previousSlot = new Slot();
    nextSlot = new Slot();
    currentSlot = new Slot();
    slotsPending = false;
    touchState = 0; // idle
    active = false;
    needsRefresh = false;
    circular = false;
    changeThreshold = 0.1f;
    cancelSlideShowOnTouch = true;
    slideShowInterval = 5000;
    autoStartSlideShow = true;
    // Ten density-independent pixels, e.g. density 2.0 gives a 20 px slop before a move counts as
    // a horizontal swipe.
    touchSlop = 10 * context.getResources().getDisplayMetrics().density; // pixels aprox

    setupAnimator();

    if (!isInEditMode() && (attrs != null)) {
      TypedArray a = context.obtainStyledAttributes(attrs, Styleable.galleryAttr);

      final int N = a.getIndexCount();
      for (int i = 0; i < N; ++i) {
        int attr = a.getIndex(i);

        if (attr == Styleable.galleryAttr_circular) {
          circular = a.getBoolean(attr, circular);
        } else if (attr == Styleable.galleryAttr_changeThreshold) {
          changeThreshold = a.getFloat(attr, changeThreshold);
        } else if (attr == Styleable.galleryAttr_cancelSlideShowOnTouch) {
          cancelSlideShowOnTouch = a.getBoolean(attr, cancelSlideShowOnTouch);
        } else if (attr == Styleable.galleryAttr_slideShowInterval) {
          // The XML value is in seconds, e.g. 2.5 becomes 2500 ms.
          slideShowInterval = (long) (a.getFloat(attr, slideShowInterval) * 1000);
        } else if (attr == Styleable.galleryAttr_autoStartSlideShow) {
          autoStartSlideShow = a.getBoolean(attr, autoStartSlideShow);
        }
      }
      a.recycle();
    }
    // An interval of zero or less (in ms) turns auto start off, so the slideshow is never posted
    // with no delay.
    if (slideShowInterval < 0.01) {
      autoStartSlideShow = false;
    }
  }

  /**
   * Empties all the recycled view stacks.
   */
  private void clearRecycledViews() {
    if (recycledViews != null) {
      for (Stack<View> s : recycledViews) {
        s.clear();
      }
    }
  }

  /**
   * Initializes the animator.
   */
  private void setupAnimator() {
    animator = new ValueAnimator();
    animator.addUpdateListener(new AnimationUpdateListener(this));
    animator.addListener(new AnimationEndListener(this));
  }

  /**
   * Stops a running animation.
   */
  final void cancelAnimation() {
    if (animator.isRunning()) {
      animator.cancel();
    }
  }

  /**
   * Cancels the slideshow
   */
  private void cancelSlideShow() {
    handler.removeCallbacks(slideShowTask);
  }

  /**
   * Schedules a transition to the next item in the slideshow if the gallery is active.
   */
  final void scheduleSlideShow() {
    if (isSlideShowReady()) {
      cancelSlideShow();
      handler.postDelayed(slideShowTask, slideShowInterval);
    }
  }

  /**
   * Wraps by one step only, so callers must pass at most one position outside [0, count). Without
   * circular mode, out-of-range positions become -1, meaning no item.
   */
  private int normalizePosition(int position) {
    if (position < 0) {
      return (circular) ? (adapter.getCount() - 1) : -1;
    } else if (position >= adapter.getCount()) {
      return (circular && (adapter.getCount() > 0)) ? 0 : -1;
    }
    return position;
  }

  /**
   * Animates the gallery to the left slot.
   * @param duration the animation duration
   */
  public void slideToPrevious(long duration) {
    if (hasPrevious()) {
      cancelAnimation();
      cancelSlideShow();
      // Offset 1 is a full slide to the right; the end listener sees more than 0.5 and finishes
      // with finishSlide(false).
      animator.setFloatValues(slideOffset, 1);
      animator.setDuration(duration).start();
    }
  }

  /**
   * Animates the gallery to the right slot.
   * @param duration the animation duration
   */
  void slideToNext(long duration) {
    if (hasNext()) {
      cancelSlideShow();
      cancelAnimation();
      animator.setFloatValues(slideOffset, -1);
      animator.setDuration(duration).start();
    }
  }

  /**
   * Handles the start of a touch: stops any animation, cancels or pauses the slideshow
   * and starts tracking the velocity.
   * @param event the event
   */
  private void onTouchDown(MotionEvent event) {
    // Both onInterceptTouchEvent and the touch path can report the same down; only the first one
    // starts tracking.
    if (touchDepth > 0) {
      return;
    }
    touchDepth++;
    cancelAnimation();
    if (cancelSlideShowOnTouch && active) {
      deactivate();
    } else {
      pauseSlideShow();
    }

    touchDownX = event.getRawX();
    touchDownY = event.getRawY();
    // The velocity tracker is reset only when starting from idle, so a gesture already in progress
    // keeps its samples.
    if (touchState == 0) { // idle
      velocity = 0f;

      if (velocityTracker == null) {
        velocityTracker = VelocityTracker.obtain();
      } else {
        velocityTracker.clear();
      }
      velocityTracker.addMovement(event);
    }
    if (touchListener != null) {
      touchListener.onTouch(this, event);
    }
    touchState = 1; // down
  }

  /**
   * Resets all the touch states and resumes the slideshow.
   */
  private void onTouchUp() {
    if (touchDepth < 1) {
      return;
    }
    resumeSlideShow();

    touchDepth = 0;
    // A tracker exists only after a non-idle touch, so it is released only then.
    if (touchState != 0) {
      velocityTracker.recycle();
      velocityTracker = null;
    }
    touchState = 0; // idle
  }

  /**
   * Compares the horizontal drag distance against the threshold
   * to determine if the intention is to scroll the view.
   * @param event the event
   */
  private void detectSwipe(MotionEvent event) {
    if (Math.abs(touchDownX - event.getRawX()) > touchSlop) {
      touchState = 2; // dragging
    }
  }

  /**
   * Normalizes the position and depending on it scrolls immediately if the
   * position is not the current position or animates the scrolling.
   * @param position position to reach.
   * @param duration animation duration
   * @param animate  animation state
   */
  private void scrollToPosition(int position, long duration, boolean animate) {
    if (position == -1) {
      return;
    }
    // Gives -1 for a missing or invalidated adapter or a disabled item, and the call then does
    // nothing.
    position = resolvePosition(position);
    if (position == -1) {
      return;
    }
    cancelAnimation();
    deactivate();

    if (position == currentSlot.position) {
      if (animate) {
        animator.setFloatValues(slideOffset, 0);
        animator.setDuration(duration).start();
      } else {
        slideOffset = 0f;
        dispatchScroll(slideOffset);
        requestLayout();
      }
    } else if (position == previousSlot.position) {
      if (animate) {
        slideToPrevious(duration);
      } else {
        finishSlide(false);
      }
    } else {
      // A jump to a position that is not adjacent loads it into the next slot. slotsPending tells
      // finishSlide to swap only current and next and then rebuild both neighbours.
      if (position != nextSlot.position) {
        slotsPending = true;
        fillSlot(nextSlot, position);
      }
      if (animate) {
        slideToNext(duration);
      } else {
        finishSlide(true);
      }
    }
  }

  /**
   * Removes a view from the layout if it is attached.
   */
  private void detachView(View v) {
    if ((v != null) && (v.getParent() != null)) {
      removeViewInLayout(v);
    }
  }

  /**
   * Attach a view to the layout and draw it.
   */
  private void attachAndLayout(View v, int left, int top) {
    if (v == null) {
      return;
    }
    if (v.getParent() == null) {
      // Inserted at index 0 so the neighbour is drawn under the current view.
      addViewInLayout(v, 0, layoutParams, true);
    } else if (!sizeChanged) {
      return;
    }
    // A view that is already attached is laid out again only after a size change.
    v.layout(left, top, width + left, height + top);
  }

  /**
   * Clears the specified slot handing its view back to the adapter.
   * @param slot the slot to be cleared
   */
  private void recycleSlot(Slot slot) {
    if (slot.view != null) {
      adapter.recycleView(slot.view, slot.viewType);
      slot.view = null;
      slot.item = null;
      slot.viewType = -1;
    }
  }

  /**
   * This function will make sure that the specified slot has the correct view for the specified position.
   * If that view type is already in the slot, it calls the adapter with the slot's view to fill it; if the
   * view type is different it will obtain one from the recycled stack for that type or just obtain a new one.
   * @param slot     Slot to fill
   * @param position Position to fill with
   */
  private void fillSlot(Slot slot, int position) {
    // -1 marks an empty slot. Any other type is used as an index into recycledViews, so
    // getItemViewType must lie in [0, getViewTypeCount()).
    int type = (position < 0) ? -1 : adapter.getItemViewType(position); // -1 means empty slot
    if (type == slot.viewType) {
      if (type != -1) {
        slot.view = adapter.getView(position, slot.view, this);
        slot.item = adapter.getItem(position);
      }
    } else {
      if (slot.viewType != -1) {
        if (adapter != null) {
          adapter.recycleView(slot.view, slot.viewType);
          // The old view goes to the stack for its own type so that a later slot of that type can
          // reuse it as convertView.
          recycledViews.get(slot.viewType).push(slot.view);
        }
        slot.view = null;
        slot.item = null;
      }

      if (type != -1) {
        Stack<View> recycledStack = recycledViews.get(type);
        View convertView = (!recycledStack.isEmpty()) ? recycledStack.pop() : null;
        slot.view = adapter.getView(position, convertView, this);
        slot.item = adapter.getItem(position);
      }
      slot.viewType = type;
    }
    slot.position = position;
  }

  /**
   * Calls measure for the specified slot view.
   */
  private void measureSlot(Slot slot, int widthMeasureSpec, int heightMeasureSpec) {
    if (slot.view != null) {
      slot.view.measure(widthMeasureSpec, heightMeasureSpec);
    }
  }

  /**
   * When animation is done, if there are slots pending, it swaps the current and next slots
   * and refills both neighbours. If there're no slots pending it moves in the specified
   * direction and resets changes.
   * @param next true if we were moving to the next.
   */
  void finishSlide(boolean next) {
    if (slotsPending) {
      // Only current and next are swapped; the old current view drops into next, and both
      // neighbours are then refilled around the jumped-to item.
      Slot temp = currentSlot;
      currentSlot = nextSlot;
      nextSlot = temp;
      fillSlot(previousSlot, findNeighborPosition(currentSlot.position, false));
      fillSlot(nextSlot, findNeighborPosition(currentSlot.position, true));
      slotsPending = false;
    } else {
      Slot temp;
      // The three slots rotate so that existing views are kept, and only the newly exposed
      // neighbour asks the adapter for a view.
      if (next) {
        temp = previousSlot;
        previousSlot = currentSlot;
        currentSlot = nextSlot;
        nextSlot = temp;
        fillSlot(nextSlot, findNeighborPosition(currentSlot.position, true));
      } else {
        temp = nextSlot;
        nextSlot = currentSlot;
        currentSlot = previousSlot;
        previousSlot = temp;
        fillSlot(previousSlot, findNeighborPosition(currentSlot.position, false));
      }
    }
    slideOffset = 0;
    dispatchScroll(slideOffset);
    requestLayout();
    notifyItemSelected();
  }

  /**
   * Get a valid slot position
   * @param position Processed slot position
   * @return Resolved position or -1 if not possible
   */
  private int resolvePosition(int position) {
    if (observer.invalidated || (adapter == null)) {
      return -1;
    }
    position = normalizePosition(position);

    return (!adapter.areAllItemsEnabled() && !adapter.isEnabled(position)) ? -1 : position;
  }

  /**
   * Start at the specified position searching for the first enabled position in the given direction
   * @param position Position to query
   * @param next     Indicates next position (if true), previous otherwise
   * @return Selected position or -1 if none found
   */
  private int findNeighborPosition(int position, boolean next) {
    if (observer.invalidated || (adapter == null)) {
      return -1;
    }
    // Fast path with no enabled check. Otherwise the loop skips disabled items and stops at the
    // first enabled one or at -1.
    if (adapter.areAllItemsEnabled()) {
      position = (next) ? (position + 1) : (position - 1);
      return normalizePosition(position);
    }
    do {
      position = (next) ? (position + 1) : (position - 1);
      position = normalizePosition(position);
    } while ((position >= 0) && !adapter.isEnabled(position));

    return position;
  }

  /**
   * Notifies the listener that the selected page has changed
   */
  private void notifyItemSelected() {
    if ((listener != null) && (currentSlot != null)) {
      listener.onItemSelected(currentSlot.position, currentSlot.item);
    }
  }

  /**
   * Notifies the listener that the state changed (0 inactive, 1 paused, 2 active)
   */
  private void notifyStatusChanged() {
    if (listener != null) {
      // 0 inactive, 1 active but paused, 2 running.
      listener.onStatusChanged(
          active ? paused ? 1 : 2
                 : 0
      );
    }
  }

  /**
   * Notifies the listener that the scroll position changed
   */
  void dispatchScroll(float offset) {
    if (listener != null) {
      // The sign is flipped, so listeners get a positive offset while moving toward the next item.
      listener.onScroll(-offset, previousSlot.item, currentSlot.item, nextSlot.item);
    }
  }

  /**
   * Check if the slideshow is ready to continue.
   * @return true if ready or fals otherwise.
   */
  private boolean isSlideShowReady() {
    return active && !paused;
  }

  /**
   * Shows the specified item.
   * @param position Position to show.
   * @param animate  Animation state.
   */
  public void showItem(int position, boolean animate) {
    scrollToPosition(position, 900, animate);
  }

  /**
   * Returns true if there item to the right of the currently selected one.
   * @return Result of the check
   */
  public boolean hasNext() {
    return nextSlot.position >= 0;
  }

  /**
   * Returns true if there item to the left of the currently selected one.
   * @return Result of the check
   */
  public boolean hasPrevious() {
    return previousSlot.position >= 0;
  }

  /**
   * Returns true if the gallery is active or false otherwise.
   * @return Active state
   */
  public boolean isActive() {
    return active;
  }

  /**
   * Navigates to the next page.
   */
  public void showNext() {
    slideToNext(400);
  }

  /**
   * Navigates to the previous page.
   */
  public void showPrevious() {
    slideToPrevious(400);
  }

  /**
   * Pauses the slideshow and cancels any scheduled transition.
   */
  public void pauseSlideShow() {
    paused = true;
    cancelSlideShow();
  }

  /**
   * Refreshes the views of the next and previous slots calling the adapter.
   */
  public void refresh() {
    if (!needsRefresh) { //If not needed, we do nothing.
      return;
    }

    resumeSlideShow();

    if (adapter != null) {
      adapter.prepareRefresh();

      if (nextSlot.view != null) {
        nextSlot.view = adapter.getView(nextSlot.position, nextSlot.view, this);
      }

      if (previousSlot.view != null) {
        previousSlot.view = adapter.getView(previousSlot.position, previousSlot.view, this);
      }
    }

    needsRefresh = false;
  }

  /**
   * Prepares the gallery so the next time {@link #refresh()} is called it actually refreshes the views
   * of the next and previous slots. Each of those views is handed back to the adapter before.
   */
  public void markDirty() {
    if (!needsRefresh) {
      cancelAnimation();
      pauseSlideShow();

      if (adapter != null) {
        slideOffset = 0;
        dispatchScroll(slideOffset);
        requestLayout();

        if (nextSlot.view != null) {
          adapter.recycleView(nextSlot.view, nextSlot.viewType);
        }

        if (previousSlot.view != null) {
          adapter.recycleView(previousSlot.view, previousSlot.viewType);
        }

        adapter.getPreloadCount();
      }
      needsRefresh = true;
    }
  }

  /**
   * Makes the gallery active and start the slideshow (if any)
   */
  public void activate() {
    if (!active) {
      // Activation fails without an adapter or on an empty adapter, so an empty gallery never
      // schedules slides.
      active = (adapter != null) && (adapter.getCount() > 0);
      resumeSlideShow();
      notifyStatusChanged();
    }
  }

  /**
   * Resumes the slideshow and schedules the first transition.
   */
  public void resumeSlideShow() {
    paused = false;
    scheduleSlideShow();
  }

  /**
   * Inactivates the gallery and stops the slideshow.
   */
  public void deactivate() {
    if (active) {
      active = false;
      notifyStatusChanged();
    }
    // Runs even when already inactive, so any scheduled transition is always removed.
    pauseSlideShow();
  }

  /**
   * Gets the adapter.
   * @return the adapter
   */
  @Override
  public GalleryAdapter getAdapter() {
    return adapter;
  }

  /**
   * Gets the change threshold.
   * @return the change threshold
   */
  public float getChangeThreshold() {
    return changeThreshold;
  }

  /**
   * Gets the gallery listener.
   * @return the listener
   */
  public GalleryListener getGalleryListener() {
    return listener;
  }

  /**
   * Currently does nothing.
   * @return Always null
   */
  @Override
  public View getSelectedView() {
    return null;
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent event) {
    int action = event.getAction() & MotionEvent.ACTION_MASK;

    switch (action) {
      case MotionEvent.ACTION_DOWN:
        onTouchDown(event);
        break;
      case MotionEvent.ACTION_MOVE:
        if (touchState == 1) { // down
          cancelAnimation();
          detectSwipe(event);
        }
        if (touchState == 2) { // dragging
          // Returning true once a horizontal drag is detected takes the rest of the gesture from
          // the children; later events go to onTouchEvent.
          return true;
        }
        if (touchState == 3) { // multitouch
          return false;
        }
        velocityTracker.addMovement(event);
        break;
      case MotionEvent.ACTION_UP:
        onTouchUp();
        // A release with a non-zero pixel offset is a drag and not a click, so the view snaps back
        // to a slot.
        if ((touchDepth == 0) && (Math.round(slideOffset * width) != 0)) { //Not actually clicked
          snapToSlot(slideOffset);
        }
        break;
    }
    if (parentScrollListener != null) {
      parentScrollListener.handleTouch(this, event);
    }
    return false;
  }

  /**
   * Calls layout for all the views. We don't use OnLayoutChangedListener as it would be called
   * independently each time a view changes.
   */
  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    super.onLayout(changed, l, t, r, b);

    if ((adapter == null) || observer.invalidated) {
      return;
    }

    float delta = slideOffset * width;
    // Makes l relative to this view's own left edge, recorded in onMeasure.
    l -= leftOffset;

    if (currentSlot.view != null) {
      if (currentSlot.view.getParent() == null) {
        currentSlot.view.layout(l, 0, l + width, height);
        addViewInLayout(currentSlot.view, getChildCount() - 1, layoutParams, false);
      } else if (sizeChanged) {
        currentSlot.view.layout(l, 0, l + width, height);
      }
      // The current view follows the finger one to one.
      currentSlot.view.setX(l + delta);
    }

    if (delta > 0) {
      detachView(nextSlot.view);
      attachAndLayout(previousSlot.view, l, 0);
      if (previousSlot.view != null) {
        // Neighbours move at half speed. E.g. width 400 and offset 0.5 give delta 200: current at
        // l+200 and previous at l-100. At offset 1 the previous view lands exactly at l.
        previousSlot.view.setX(l + ((delta - width) * 0.5f));
      }
    } else if (delta < 0) {
      detachView(previousSlot.view);
      attachAndLayout(nextSlot.view, l, 0);
      if (nextSlot.view != null) {
        nextSlot.view.setX(l + ((width + delta) * 0.5f));
      }
    } else {
      detachView(previousSlot.view);
      detachView(nextSlot.view);
    }
    sizeChanged = false;
  }

  /**
   * Calls measure for every present view.
   */
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    // Taken here so that onLayout can convert parent coordinates into child coordinates.
    leftOffset = getLeft();

    measureSlot(currentSlot, widthMeasureSpec, heightMeasureSpec);
    measureSlot(nextSlot, widthMeasureSpec, heightMeasureSpec);
    measureSlot(previousSlot, widthMeasureSpec, heightMeasureSpec);
  }

  /**
   * Changes the size of the reference and sets the flag.
   * @param width     new width
   * @param height    new height
   * @param oldWidth  previous width
   * @param oldHeight previous height
   */
  @Override
  protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
    super.onSizeChanged(width, height, oldWidth, oldHeight);
    this.width = width;
    this.height = height;
    sizeChanged = true;
  }

  /**
   * Manages the swipe events.
   * @param event the event
   */
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Touches are ignored while a slide animates, so a drag cannot fight the animator over
    // slideOffset.
    if ((getChildCount() == 0) || animator.isRunning()) {
      return false;
    }
    int action = event.getAction() & MotionEvent.ACTION_MASK;

    switch (action) {
      case MotionEvent.ACTION_DOWN:
        break;
      case MotionEvent.ACTION_MOVE:
        if (touchState == 1) { // down
          cancelAnimation();
          detectSwipe(event);
        }
        if (touchState == 2) { // dragging
          // E.g. a 200 px drag on a 400 px view gives 0.5.
          slideOffset = (event.getRawX() - touchDownX) / width;

          // No dragging past an end: there is no slot to reveal.
          if (((previousSlot.position < 0) && (slideOffset > 0)) || ((nextSlot.position < 0) && (slideOffset < 0))) {
            slideOffset = 0;
          }

          dispatchScroll(slideOffset);

          velocityTracker.addMovement(event);
          // Velocity is in pixels per second.
          velocityTracker.computeCurrentVelocity(1000);
          velocity = velocityTracker.getXVelocity();
          requestLayout();
        }
        break;
      case MotionEvent.ACTION_UP:
        onTouchUp();
        if (touchState == 0) { // Touch released, snap using the last velocity
          cancelAnimation();
          // Projects 0.2 s of the fling. E.g. width 1000, offset -0.05 and velocity -1000 px/s
          // give -0.25. That is past the default 0.1 threshold, so the view slides to the next
          // item.
          snapToSlot(slideOffset + ((0.2f * velocity) / width));
        }
        break;
      case MotionEvent.ACTION_CANCEL:
        onTouchUp();
        // A cancelled gesture drops the offset at once with no snap animation.
        slideOffset = 0;
        dispatchScroll(slideOffset);
        requestLayout();
        break;
    }
    return true;
  }

  /**
   * Snaps to the nearest/closet slot from the value given.
   * @param target the target value
   */
  private void snapToSlot(float target) {

    if (((previousSlot.position < 0) && (target > 0)) || ((nextSlot.position < 0) && (target < 0))) {
      target = 0;
    }

    // Within the threshold the view returns to the current item; past it, the view commits to the
    // neighbour on that side.
    if (Math.abs(target) <= changeThreshold) {
      animator.setFloatValues(slideOffset, 0);
    } else {
      if (target > 0) {
        animator.setFloatValues(slideOffset, 1);
      } else {
        animator.setFloatValues(slideOffset, -1);
      }
    }
    animator.setDuration(300).start();
  }

  /**
   * This method releases the previous adapter's slots and initializes all slots from the new adapter.
   * @param adapter new gallery adapter
   */
  @Override
  public void setAdapter(GalleryAdapter adapter) {
    removeAllViewsInLayout();

    if ((this.adapter != null) && (observer != null)) {
      // The slot views go back to the old adapter before it is unregistered, since they belong to
      // it.
      recycleSlot(nextSlot);

      recycleSlot(previousSlot);

      recycleSlot(currentSlot);

      slideOffset = 0;

      clearRecycledViews();

      this.adapter.unregisterDataSetObserver(observer);
    }

    this.adapter = adapter;

    if (this.adapter != null) {
      ensureRecycleStacks();

      observer = new AdapterObserver();
      adapter.registerDataSetObserver(observer);
      // Called by hand so that the slots fill from the new adapter at once, without waiting for a
      // data change.
      observer.onChanged();

      if (autoStartSlideShow) {
        activate();
      }
    } else {
      if (recycledViews != null) {
        recycledViews.clear();
      }
      requestLayout();
    }
  }

  /**
   * Ensures that the same amount of stacks are present as view types we have.
   */
  private void ensureRecycleStacks() {
    // One stack per view type, indexed by type. Extra stacks from an earlier adapter with more
    // types are dropped.
    int types = adapter.getViewTypeCount();
    int start = 0;
    if (recycledViews == null) {
      recycledViews = new ArrayList<Stack<View>>(types);
    } else {
      start = recycledViews.size();
      recycledViews.ensureCapacity(adapter.getViewTypeCount());
    }

    if (start < types) { //Sets the new view types as stacks
      while (start < types) {
        recycledViews.add(new Stack<View>());
        start++;
      }
    } else if (start > types) { //Delete no longer used stacks
      while (start > types) {
        recycledViews.remove(start - 1);
        start--;
      }
    }
  }

  /**
   * Sets the slideshow cancellation.
   * @param cancelSlideShowOnTouch true if it should cancel the slideshow, false otherwise
   */
  public void setCancelSlideShowOnTouch(boolean cancelSlideShowOnTouch) {
    this.cancelSlideShowOnTouch = cancelSlideShowOnTouch;
  }

  /**
   * Sets the change threshold.
   * @param changeThreshold the new change threshold
   */
  public void setChangeThreshold(float changeThreshold) {
    this.changeThreshold = changeThreshold;
  }

  /**
   * Sets if the adapter is circular.
   * @param circular new adapter state
   */
  public void setCircular(boolean circular) {
    this.circular = circular;
  }

  /**
   * Sets a new gallery listener
   * @param listener new listener
   */
  public void setGalleryListener(GalleryListener listener) {
    this.listener = listener;
  }

  /**
   * Sets the touch listener, which is also notified when a touch starts.
   * @param listener the listener
   */
  @Override
  public void setOnTouchListener(View.OnTouchListener listener) {
    super.setOnTouchListener(listener);
    touchListener = listener;
  }

  /**
   * Sets the parent scroll view to watch as an ScrollView.
   * @param parent parent scroll view or null to cancel the effect
   */
  public void setParentScroll(ScrollView parent) {
    // Also registered as the touch listener, so it sees events that reach this view directly.
    parentScrollListener = (parent != null) ? new ScrollTouchListener(parent) : null;
    setOnTouchListener(parentScrollListener);
  }

  /**
   * Currently does nothing interesting.
   * @param position ignored
   */
  @Override
  public void setSelection(int position) {
  }

  /**
   * A slot is a place where a item is positioned in three possible positions: current, next, previous.
   */
  static class Slot {
    /**
     * viewType and position of -1 both mean an empty slot.
     */
    private int viewType = -1; // empty slot
    int position = -1;
    private View view = null;
    private Object item = null;
  }

  class AdapterObserver extends DataSetObserver {

    /**
     * While set, slot lookups return -1 and onLayout skips the slots.
     */
    boolean invalidated;

    AdapterObserver() {
      invalidated = false;
    }

    @Override
    public void onChanged() {
      super.onChanged();
      invalidated = false;
      // Starting from -1 picks the first enabled item.
      fillSlot(currentSlot, findNeighborPosition(-1, true));

      if (adapter.getCount() > 1) {
        fillSlot(previousSlot, findNeighborPosition(currentSlot.position, false));
        fillSlot(nextSlot, findNeighborPosition(currentSlot.position, true));
      } else {
        fillSlot(previousSlot, -1);
        fillSlot(nextSlot, -1);
      }

      slideOffset = 0;
      dispatchScroll(slideOffset);
      requestLayout();
      notifyItemSelected();
    }

    @Override
    public void onInvalidated() {
      super.onInvalidated();
      invalidated = true;
    }
  }

  /**
   * A class that allows to scroll the ScrollView parent in order to move the image inside the gallery
   * up or down
   */
  private class ScrollTouchListener implements View.OnTouchListener {

    private final ScrollView scrollView;
    private boolean tracking;
    private boolean scrolling;
    private float startY;
    private float startX;
    private int scrollY;

    ScrollTouchListener(ScrollView parent) {
      scrollView = parent;
      tracking = false;
      scrolling = false;
      startY = 0;
      startX = 0;
    }

    private void scrollToTouch(MotionEvent event) {
      if (scrolling) {
        // Scrolls by the distance moved since the vertical threshold was crossed.
        scrollView.scrollTo(0, scrollY + (int) (startY - event.getRawY()));
      }
    }

    void handleTouch(View v, MotionEvent event) {
      switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
          if (scrollView != null) {
            tracking = true;
            startY = event.getRawY();
            startX = event.getRawX();
            scrollY = scrollView.getScrollY();
          }
          // Stops the parent from stealing the gesture until this listener decides to scroll it.
          v.getParent().requestDisallowInterceptTouchEvent(true);
          break;
        case MotionEvent.ACTION_MOVE:
          if (tracking) {
            float deltaY = Math.abs(startY - event.getRawY());
            // The first vertical move beyond the slop switches to scrolling, and tracking then
            // stops.
            scrolling = deltaY > touchSlop;
            tracking = !scrolling;

            if (scrolling) {
              // Resets the start so that the scroll does not jump by the slop distance.
              startY = event.getRawY();
            }
          }
          scrollToTouch(event);
          break;
        case MotionEvent.ACTION_UP:
          scrollToTouch(event);
          tracking = false;
          scrolling = false;
          v.getParent().requestDisallowInterceptTouchEvent(false);
          break;
        default:
          break;
      }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
      handleTouch(v, event);
      // Forwards to the gallery's own swipe handling and then consumes the event.
      v.onTouchEvent(event);
      return true;
    }
  }

}
