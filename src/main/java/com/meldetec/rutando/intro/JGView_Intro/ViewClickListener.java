/*
 * Handles taps on the whole BackgroundLinkView, passing its bound JGUrlLink to the current
 * listener; does nothing while either is null.
 */
package com.meldetec.rutando.intro.JGView_Intro;

import android.view.View;

class ViewClickListener implements View.OnClickListener
{
    final BackgroundLinkView owner;

    ViewClickListener(BackgroundLinkView owner) { this.owner = owner; }

    @Override
    public void onClick(View view)
    {
        if (owner.listener != null && owner.item != null)
        {
            owner.listener.onLinkClick(owner.item);
        }
    }
}
