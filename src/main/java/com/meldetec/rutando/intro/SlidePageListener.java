/*
 * Drives the shared IntroActivity from gallery scroll callbacks: each onScroll stores the current
 * item and its neighbours in the screen's download fields, then updates texts, icons, visibility
 * and transforms. The scroll offset is folded into one factor that drives the intro layer's alpha
 * and the loading view's motion; the setters compare by identity, so repeated events with the same
 * items leave texts untouched.
 */
package com.meldetec.rutando.intro;

import android.graphics.drawable.Drawable;
import android.view.View;
import com.meldetec.library.extensions.ViewUtils;
import com.meldetec.library.extensions.gallery.GalleryListenerAdapter;
import com.meldetec.rutando.jg.news.BackgroundNews;

class SlidePageListener extends GalleryListenerAdapter {

    final IntroActivity screen;

    SlidePageListener(IntroActivity screen) {
        this.screen = screen;
    }

    /**
     * Apply slide progression to the loading view.
     *
     * @param progress 0 to 1
     */
    private void applyProgress(float progress) {
        if (screen.loadingView != null) {
            // Screen flags pick one effect: paused zooms, else initialized slides horizontally,
            // else vertically; destroyed flips the slide direction.
            if (screen.paused) {
                // Slide: zoom
                float factor = 1f + (1f - progress);
                // Progress 1 gives scale 1 and progress 0 gives scale 2; the translations likewise
                // are zero at 1 and a full width or height at 0.
                screen.loadingView.setScaleX(factor);
                screen.loadingView.setScaleY(factor);

            } else if (screen.initialized)
                // Slide: left/right reveal
                screen.loadingView.setTranslationX(
                        (screen.destroyed
                                ? -screen.loadingView.getWidth()
                                : screen.loadingView.getWidth()) * (1 - progress)
                );

            else
                // Slide: top/bottom reveal
                screen.loadingView.setTranslationY(
                        (screen.destroyed
                                ? screen.loadingView.getHeight()
                                : -screen.loadingView.getHeight()) * (1 - progress)
                );
        }
    }

    private void setHintVisibility(View hintText, CharSequence text) {
        // Null or empty text makes the view INVISIBLE, which keeps its layout space.
        hintText.setVisibility(text != null && text.length() > 0 ? View.VISIBLE : View.INVISIBLE);
    }

    private void setLeftItem(BackgroundNews leftObject) {
        if (screen.updateDownload != leftObject) {
            // Unlink current download
            screen.forwardToUpdate(null);
            screen.updateDownload = leftObject;
            if (screen.updateDownload != null) {
                if (screen.subtitleText != null) {
                    screen.subtitleText.setText(screen.updateDownload.getText());
                }
                screen.applyLink(null);
                screen.forwardToUpdate(screen.downloadCallback);
            }
        }
    }

    private void setCenterItem(BackgroundNews currentObject) {
        if (screen.mainDownload != currentObject) {
            screen.mainDownload = currentObject;
            String currentText = null;
            if (screen.mainDownload != null) {
                currentText = screen.mainDownload.getCategory();
            }
            if (screen.titleText != null)
                screen.titleText.setText(currentText);
            if ((screen.loadingView != null))
                setHintVisibility(screen.loadingView, currentText);
            if (screen.introLayer != null)
                setHintVisibility(screen.introLayer,
                        screen.mainDownload != null ? screen.mainDownload.getText() : null);
            if (screen.mainDownload != null && screen.errorView != null) {
                Drawable icon = screen.mainDownload.getIcon(screen.getApplicationContext());
                // A missing icon falls back to placeholderDrawable; the loading view is shown only
                // when one of them exists.
                if (icon == null)
                    icon = screen.placeholderDrawable;
                ViewUtils.setDrawable(screen.errorView, icon);

                if (icon != null)
                    ViewUtils.setVisibility(screen.loadingView, View.VISIBLE);
            }
        }
    }

    private void setRightItem(BackgroundNews rightItem) {
        if (screen.backupDownload != rightItem) {
            screen.backupDownload = rightItem;
            if (screen.footerText != null && screen.backupDownload != null) {
                screen.footerText.setText(screen.backupDownload.getText());
            }
        }
    }

    @Override
    public void onScroll(float position, Object leftData, Object currentData, Object rightData) {
        // Position: 0 is center, -1 is dropping off the left, 1 is dropping off the right
        float absPosition = Math.abs(position);
        // Folds the distance into a factor that is 1 at rest and at either edge and 0 halfway:
        // position 0.25 gives (0.5-0.25)*2 = 0.5, position 0.75 gives (0.75-0.5)*2 = 0.5.
        float factor = absPosition;
        if (absPosition < 0.5) {
            factor = 0.5f - factor;
        } else
            factor -= 0.5f;
        factor *= 2;

        // Manage slots visibility
        screen.setNavButtons(rightData != null, leftData != null);

        // Update the current item
        setLeftItem((BackgroundNews) currentData);
        // Takes the neighbour in the direction of travel: a negative position picks leftData.
        BackgroundNews rightItem = (BackgroundNews) (position < 0 ? leftData : rightData);
        setRightItem(rightItem);

        // Travel between left and right items
        BackgroundNews center = absPosition <= 0.5
                ? screen.updateDownload
                : screen.backupDownload;
        // The shown item switches from current to neighbour at absPosition 0.5, exactly where
        // factor, and so the intro layer's alpha, is 0.
        setCenterItem(center);

        // Apply background transforms
        if (screen.introLayer != null)
            screen.introLayer.setAlpha(factor);

        // Transform the loading view
        applyProgress(factor);

        if (screen.footerText != null) {
            // Near rest the footer is hidden; otherwise its offset is the distance left to travel,
            // so position -0.3 gives -0.7 and 0.3 gives 0.7.
            if (absPosition < 0.01) {
                screen.footerText.setVisibility(View.INVISIBLE);
            } else {
                screen.footerText.setVisibility(View.VISIBLE);
                screen.slideView(
                        screen.footerText,
                        position < 0 ? -position - 1 : 1 - position);
            }
        }

        if (screen.subtitleText != null)
            screen.slideView(screen.subtitleText, -position);
    }
}
