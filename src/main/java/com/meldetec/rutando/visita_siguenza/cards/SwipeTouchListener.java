/*
 * Turns horizontal drags on a card into a slide between closed and open. DOWN records the start
 * point. MOVE decides once whether the gesture is a swipe, then follows the finger. UP uses
 * position plus velocity to settle the card open or closed through toggleOpen. Every event also
 * reaches the view, so taps still work.
 */
package com.meldetec.rutando.visita_siguenza.cards;

import android.view.MotionEvent;
import android.view.View;

import com.meldetec.library.extensions.ViewUtils;

class SwipeTouchListener implements View.OnTouchListener {
    final GuideCardHolder card;

    SwipeTouchListener(GuideCardHolder holder) {
        card = holder;
    }

    /**
     * Keeps the front view between minus backViewWidth and 0, measuring the drag from the open
     * position when open. With a width of 200, an open card dragged 50 gives -150; a closed card
     * dragged -300 gives -200.
     */
    void slideTo(float dragX) {
        float newX;
        if (card.swipedOpen) {
            newX = Math.max(Math.min(dragX - card.backViewWidth, 0), -card.backViewWidth);
        } else {
            newX = Math.min(Math.max(dragX, -card.backViewWidth), 0);
        }
        ViewUtils.setX(card.deleteButton, card.frontView.getWidth() + newX + card.deleteOffset);
        card.frontView.setX(newX);
    }

    void handleTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                card.cancelSlide();
                card.activePointerId = event.getPointerId(0);
                card.swipeMoved = false;
                card.dragging = false;
                card.swipeStarted = true;
                card.downY = event.getRawY();
                card.downX = event.getRawX();
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                if (card.velocityTracker != null)
                    card.velocityTracker.clear();
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if (card.swipeStarted) {
                    // Checked until the finger leaves the slop; a vertical move past it ends the
                    // check without a swipe, leaving the gesture to the parent.
                    card.swipeMoved = Math.abs(card.downX - event.getRawX()) > card.swipeSlop;
                    card.swipeStarted = !card.swipeMoved && Math.abs(card.downY - event.getRawY()) < card.swipeSlop;
                }

                if (card.swipeMoved) {
                    if (!card.dragging) {
                        if (card.listener != null)
                            card.listener.onGuideDeselected(card);
                        card.setActionsVisibility(View.VISIBLE);
                        card.dragging = true;
                        // Keeps the scrolling parent from taking over the gesture mid-drag.
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        ViewUtils.setVisibility(card.selectedView, View.INVISIBLE);
                    }

                    card.startVelocityTracking();
                    slideTo(event.getRawX() - card.downX);
                }
                break;
            }

            case MotionEvent.ACTION_UP:
                if (card.swipeMoved) {
                    card.velocityTracker.computeCurrentVelocity(1000);
                    float xVelocity = card.velocityTracker.getXVelocity(card.activePointerId);
                    // Adds velocity in pixels per second to the distance, signed so a leftward
                    // move counts when closed and a rightward one when open. Closed, width 200,
                    // moved -80 at -40/s gives 120, which is over half, so the card opens; under
                    // half, it animates back to its current state.
                    float movedX = card.swipedOpen ? event.getRawX() - card.downX + xVelocity : -(event.getRawX() - card.downX + xVelocity);
                    boolean halfWay = movedX > card.backViewWidth * 0.5f;

                    card.stopVelocityTracking();
                    card.toggleOpen(halfWay != card.swipedOpen);
                }

                if (card.dragging) {
                    card.setActionsVisibility(card.swipedOpen ? View.VISIBLE : View.INVISIBLE);
                    card.dragging = false;
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                }
                card.swipeStarted = card.swipeMoved = false;
                break;
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        handleTouch(view, event);
        if (card.velocityTracker != null) {
            card.velocityTracker.addMovement(event);
        }
        // Forwarding keeps pressed state and click handling working; returning true keeps the rest
        // of the gesture coming here.
        view.onTouchEvent(event);
        return true;
    }
}
