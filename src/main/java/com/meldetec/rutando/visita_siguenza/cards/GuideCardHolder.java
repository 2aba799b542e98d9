/*
 * Holds one route item's card in a list and keeps it in sync with that item. bind attaches a
 * DownloadStatusHandler and the optional thumbnail binder to the item, and recycle detaches both,
 * so the two calls pair up per item. Swiping left slides the front view over a back panel of
 * actions: SwipeTouchListener drives the drag, and toggleOpen and setOpen finish it through one
 * shared animator. Offline handling listens to ProjectManager only while a download is tracked.
 */
package com.meldetec.rutando.visita_siguenza.cards;

import android.animation.ValueAnimator;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.ViewUtils;
import com.meldetec.rutando.intro.Global.BaseViewHolder;
import com.meldetec.rutando.jg.download.DownloadObserver;
import com.meldetec.rutando.jg.download.ProjectManager;
import com.meldetec.rutando.jg.download.guide.GuideDownload;
import com.meldetec.rutando.jg.guide.GuideItemCallback;
import com.meldetec.rutando.jg.resource2.ResourceListenerAdapter;
import com.meldetec.rutando.jg.content2.PoiListener;
import com.meldetec.rutando.jg.content2.RouteItem;
import com.meldetec.rutando.visita_siguenza.R;

import java.util.ArrayList;

public class GuideCardHolder extends BaseViewHolder {
    /**
     * One animator is reused for every slide; SlideAnimatorListener applies each frame.
     */
    private ValueAnimator slideAnimator;

    RouteItem item;

    private TextView titleView;
    private ArrayList<TextView> titleViews;
    ImageView thumbView;
    View frontView;
    View backView;

    GuideItemCallback listener;
    boolean clickable;
    private boolean offline;
    boolean connected;
    View disabledView;

    View selectedView;
    ImageView statusImage;
    View progressView;
    SeekBar progressBar;
    ProgressBar loadingView;
    TextView titleProgress;

    private ImageView poiIcon;
    private ImageView panoIcon;
    private ImageView audioIcon;
    private TextView poiCountView;
    private TextView panoCountView;
    private TextView audioCountView;
    private ImageView swipeHint;

    String statusFormat;
    boolean isUpdate;

    /**
     * Numbers that ActionClickListener reports for taps; -1 means no action is set.
     */
    int leftAction;
    int rightAction;

    private ResourceListenerAdapter pendingUpdater;
    private final DownloadObserver offlineListener = new OfflineStateHandler(this);
    PoiListener downloadHandler = new DownloadStatusHandler(this);

    // Swipe
    private View.OnTouchListener swipeListener = new SwipeTouchListener(this);
    private View.OnClickListener clickListener = new ActionClickListener(this);

    /**
     * Horizontal distance that starts a swipe; the same vertical distance rules one out.
     */
    final float swipeSlop;
    /**
     * Negative, so the delete button sits a little left of the front view's right edge.
     */
    final float deleteOffset;
    /**
     * How far the front view slides: its X is 0 when closed and minus this value when open.
     */
    final float backViewWidth;

    VelocityTracker velocityTracker;
    int activePointerId;
    boolean swipeEnabled;
    boolean swipeStarted;
    boolean swipeMoved;
    boolean swipedOpen;
    boolean dragging;
    boolean deleteVisible;
    float downX;
    float downY;

    ImageButton deleteButton;

    boolean progressMaxSet;

    public GuideCardHolder(View v) {
        super(v);
        initAnimator();

        v.setOnClickListener(clickListener);

        swipeSlop = v.getContext().getResources().getDimension(R.dimen.view_padding_5);
        deleteOffset = -v.getContext().getResources().getDimension(R.dimen.view_padding_2);

        velocityTracker = null;
        swipeEnabled = false;
        swipedOpen = false;
        // Must be set before setActionsVisibility below, which reads it.
        deleteVisible = true;
        clickable = false;
        listener = null;
        progressMaxSet = false;

        titleView = (TextView) v.findViewById(R.id.titleLabel);
        // Layouts without a single title label spread the title over numbered text views.
        if (titleView == null)
            titleViews = ViewUtils.findTextViews(v, "titleLines_%d");

        thumbView = (ImageView) v.findViewById(R.id.thumbImage);
        frontView = v.findViewById(R.id.frontView);
        backView = v.findViewById(R.id.backView);
        disabledView = v.findViewById(R.id.disabledView);
        selectedView = v.findViewById(R.id.selectedView);
        deleteButton = (ImageButton) v.findViewById(R.id.btnDelete);
        statusImage = (ImageView) v.findViewById(R.id.statusImage);
        progressView = v.findViewById(R.id.progressView);
        progressBar = (SeekBar) v.findViewById(R.id.progressBar);
        loadingView = (ProgressBar) v.findViewById(R.id.loadingView);
        titleProgress = (TextView) v.findViewById(R.id.titleProgress);

        poiIcon = (ImageView) v.findViewById(R.id.icnPOI);
        panoIcon = (ImageView) v.findViewById(R.id.icnPano);
        audioIcon = (ImageView) v.findViewById(R.id.icnAudio);

        poiCountView = (TextView) v.findViewById(R.id.poiCount);
        panoCountView = (TextView) v.findViewById(R.id.panoCount);
        audioCountView = (TextView) v.findViewById(R.id.audioCount);

        swipeHint = (ImageView) v.findViewById(R.id.icnSwipe);

        backViewWidth = v.getContext().getResources().getDimension(R.dimen.view_02_guide_back_view_width);
        leftAction = -1;
        rightAction = -1;

        setActionsVisibility(View.INVISIBLE);

        if (progressBar != null)
            progressBar.setOnTouchListener(new ProgressTouchConsumer(this));

        if (deleteButton != null)
            deleteButton.setOnClickListener(clickListener);

        // Only layouts with a thumbnail get a binder, which is passed to retainWith and
        // releaseWith for each bound item.
        if (thumbView != null)
            pendingUpdater = new ThumbnailBinder(this);
    }

    final void cancelSlide() {
        if (slideAnimator.isRunning()) {
            slideAnimator.cancel();
        }
    }

    private void initAnimator() {
        slideAnimator = new ValueAnimator();
        slideAnimator.addUpdateListener(new SlideAnimatorListener(this));
    }

    /**
     * Each call drops the old tracker and starts an empty one, so only movements added afterwards
     * count.
     */
    final void startVelocityTracking() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
        }
        velocityTracker = VelocityTracker.obtain();
    }

    final void stopVelocityTracking() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    final void closeIfOpen() {
        if (swipedOpen)
            toggleOpen(false);
    }

    /**
     * Taps are allowed only when clickable and the card is closed; the selection highlight follows
     * that only while closed.
     */
    final void updateClickable() {
        itemView.setClickable(clickable && !swipedOpen);
        if (!swipedOpen) {
            ViewUtils.setVisibility(selectedView, itemView.isClickable() ? View.VISIBLE : View.GONE);
            itemView.setPressed(false);
        }
    }

    private void updateSwipeHint() {
        ViewUtils.setVisibility(swipeHint, swipeEnabled && backView.getVisibility() != View.VISIBLE ? View.VISIBLE : View.GONE);
    }

    private void addProgressListener() {
        item.retainWith(2, pendingUpdater);
    }

    private void setCountBadge(ImageView icon, TextView count, int total) {
        ViewUtils.setEnabled(icon, total > 0);
        ViewUtils.setVisibility(count, (total > 0) ? View.VISIBLE : View.GONE);
        if(total > 0)
            ViewUtils.setText(count, String.valueOf(total));
    }

    /**
     * Records the open state and tap rule; with continueAnimation false it stops there and leaves
     * the movement to the caller. Otherwise it animates over 100 ms from the current X, or jumps
     * straight to 0 or minus backViewWidth.
     */
    private void applyOpenState(boolean open, boolean animate, boolean continueAnimation) {
        swipedOpen = open;
        updateClickable();
        if (continueAnimation) {
            if (animate) {
                cancelSlide();
                slideAnimator.setFloatValues(frontView.getX(), swipedOpen ? -backViewWidth : 0);
                slideAnimator.setDuration(100).start();
            } else {
                cancelSlide();
                if (swipedOpen) {
                    frontView.setX(-backViewWidth);
                } else {
                    frontView.setX(0);
                }
            }
        }
    }

    /**
     * True tells callers to stop. That happens after writing the offline text and hiding both
     * progress views when a tracked download has no connection, or when info is null.
     */
    boolean handleOffline(GuideDownload info) {
        if (offline && !connected) {
            ViewUtils.setText(titleProgress, JGTextManager.getInstance().translate("download_offline"));
            ViewUtils.setVisibility(progressBar, View.GONE);
            ViewUtils.setVisibility(loadingView, View.GONE);
            return true;
        }
        return info == null;
    }

    /**
     * Calls onRangeChanged directly so the card shows the item's current state before any event
     * arrives; the bar maximum is reset first so it picks up this item's size.
     */
    private void applyItem(RouteItem item) {
        progressMaxSet = false;
        this.item.addListener(downloadHandler);
        downloadHandler.onRangeChanged(this.item, this.item.getState(), 0);
        if (titleViews != null)
            ViewUtils.setTextLines(titleViews, item.getText());
        else
            ViewUtils.setText(titleView, item.getText());
        addProgressListener();
    }

    void setSwipeEnabled(boolean isEnabled) {
        swipeEnabled = isEnabled;
        // Removing the touch listener when swiping is disabled lets taps reach the click listener
        // directly.
        itemView.setOnTouchListener(swipeEnabled ? swipeListener : null);
        updateSwipeHint();
    }

    void setActionsVisibility(int new_visibility) {
        ViewUtils.setVisibility(backView, new_visibility);
        ViewUtils.setVisibility(deleteButton, deleteVisible ? new_visibility : View.INVISIBLE);
        updateSwipeHint();
        if (new_visibility == View.VISIBLE) {
            ViewUtils.setX(deleteButton, frontView.getWidth() + frontView.getX() + deleteOffset);
        }
    }

    private void bindCounts(RouteItem item){
        setCountBadge(poiIcon, poiCountView, item.getPoisCount());
        setCountBadge(audioIcon, audioCountView, item.getAudioCount());
        setCountBadge(panoIcon, panoCountView, item.getPanoCount());
    }
    void setOfflineMode(boolean isOffline) {
        // Only a change registers or removes the ProjectManager listener, so repeated calls never
        // add it twice. Connectivity is read once at registration; OfflineStateHandler updates it
        // afterwards.
        if (isOffline != offline) {
            offline = isOffline;
            if (offline) {
                ProjectManager.getInstance().addListener(offlineListener);
                connected = ProjectManager.getInstance().isWifiConnected();
            } else {
                ProjectManager.getInstance().removeListener(offlineListener);
            }
        }
    }

    /**
     * Sets the state without moving the view, then animates from the current X so a released drag
     * continues from the finger's position, and tells the listener whether the card is now open.
     */
    final void toggleOpen(boolean shouldBeOpen) {
        applyOpenState(shouldBeOpen, false, false);
        slideAnimator.setFloatValues(frontView.getX(), swipedOpen ? -backViewWidth : 0);
        slideAnimator.setDuration(100).start();
        if (listener != null) {
            listener.onGuideChecked(this, swipedOpen);
        }
    }

    @Override
    public void recycle() {
        // Detaching both listeners keeps an old item's events from reaching the reused card.
        if (item != null) {
            item.removeListener(downloadHandler);
            item.releaseWith(2, pendingUpdater);
            item = null;
        }
    }
    public void bind(RouteItem card) {
        // Binding the same item again does nothing; a null item only clears the card.
        if (card != item) {
            recycle();
            item = card;
            if (item != null){
                applyItem(item);
                bindCounts(item);
            }
        }
    }
    public void setListener(GuideItemCallback newListener) {
        listener = newListener;
    }
    /**
     * Unlike toggleOpen, this never notifies the listener, and with animate false it jumps without
     * animating.
     */
    public void setOpen(boolean isOpen, boolean animate) {
        applyOpenState(isOpen, animate, true);
    }

}
