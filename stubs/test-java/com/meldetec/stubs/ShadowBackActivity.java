package com.meldetec.stubs;

import android.app.Activity;
import android.app.FragmentManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/**
 * Stands in for the device's back on an Activity: Robolectric's ShadowActivity.onBackPressed only
 * calls finish(), while the device first pops the fragment back stack (when the fragment manager's
 * state isn't saved) and finishes only when nothing was popped. Everything else is ShadowActivity's.
 * Registered for all tests in src/test/resources/robolectric.properties.
 */
@Implements(Activity.class)
public class ShadowBackActivity extends ShadowActivity {

    @RealObject
    private Activity activity;

    @Implementation
    @Override
    protected void onBackPressed() {
        FragmentManager fragments = activity.getFragmentManager();
        if (!fragments.isStateSaved() && fragments.popBackStackImmediate()) return;
        activity.finish();
    }
}
