/*
 * Connects a fragment's transition animator back to the fragment. When the animator ends, it
 * reports the visibility flag it was built with. When the animator is cancelled, it calls the
 * fragment's cancel hook instead.
 */
package com.meldetec.rutando.intro.JGView_00;

import android.animation.Animator;

class AnimationListener implements android.animation.Animator.AnimatorListener {

    final BaseJGFragment fragment;
    final boolean hidden;

    AnimationListener(BaseJGFragment fragment, boolean hidden){
        this.fragment = fragment;
        this.hidden = hidden;
    }

    @Override
    public void onAnimationStart(Animator animation) {

    }

    @Override
    public void onAnimationEnd(Animator animation) {
        fragment.notifyVisibility(hidden);
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        fragment.onAnimationCanceled();
    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }
}
