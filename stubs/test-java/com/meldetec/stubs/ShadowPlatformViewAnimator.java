package com.meldetec.stubs;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Stands in for Robolectric's ShadowViewAnimator, which keeps the shown child in a field of its
 * own while ViewSwitcher.getNextView() reads the platform's mWhichChild. This shadow overrides
 * nothing, so the platform's ViewAnimator code (setDisplayedChild, showNext, getCurrentView...)
 * runs as on a device. Registered for all tests in src/test/resources/robolectric.properties.
 */
@Implements(ViewAnimator.class)
public class ShadowPlatformViewAnimator extends ShadowViewGroup {
}
