/*
 * Forwards a tap on the enter button to the owner's OnLinkClickListener, and only when both a
 * listener and a bound item exist.
 */
package com.meldetec.rutando.intro.JGView_Intro;

import android.view.View;

class EnterClickListener implements View.OnClickListener
{
    final BackgroundLinkView owner;

    EnterClickListener(BackgroundLinkView owner) { this.owner = owner; }

    @Override
    public void onClick(View view)
    {
        if (owner.listener != null && owner.item != null)
        {
            owner.listener.onLinkClick(owner.item);
        }
    }
}
