/*
 * Applies each animated X to the card's front view and keeps the delete button at the same offset
 * from its right edge, using the same formula as the drag code.
 */
package com.meldetec.rutando.visita_siguenza.cards;

import android.animation.ValueAnimator;

import com.meldetec.library.extensions.ViewUtils;

class SlideAnimatorListener implements ValueAnimator.AnimatorUpdateListener {
    final GuideCardHolder card;

    SlideAnimatorListener(GuideCardHolder holder) {
        card = holder;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        float x = (Float) animation.getAnimatedValue();
        card.frontView.setX(x);
        ViewUtils.setX(card.deleteButton, card.frontView.getWidth() + x + card.deleteOffset);
    }
}
