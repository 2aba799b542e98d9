/*
 * Callback receiving the JGUrlLink whose view or enter button was tapped.
 */
package com.meldetec.rutando.intro.JGView_Intro;

import com.meldetec.rutando.intro.Global.JGUrlLink;

public interface OnLinkClickListener {
    void onLinkClick(JGUrlLink link);
}
