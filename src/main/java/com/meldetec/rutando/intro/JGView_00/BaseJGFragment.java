/*
 * Base fragment that binds to a hosting PanelController on attach. It forwards navigation, URL and
 * help-page requests to that host and does nothing while no host is attached. Subclasses supply a
 * category key, which resolves the navigation item used for opening cards and for the lazily built
 * navigation callback sent with URLs. The hidden flag follows onHiddenChanged, is saved with the
 * instance state and is reapplied in onCreate. Transition animators report their end through
 * notifyVisibility, so the host can reset its navigation.
 */
package com.meldetec.rutando.intro.JGView_00;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.meldetec.rutando.intro.Global.ContentIds;
import com.meldetec.rutando.intro.Global.JGUrl;
import com.meldetec.rutando.intro.JGMainActivity;
import com.meldetec.rutando.intro.JGUtilManager.LogManager;
import com.meldetec.rutando.intro.PanelController;

import java.lang.reflect.Field;

public abstract class BaseJGFragment extends Fragment {

    public PanelController host;
    private ContentIds navigationCallback;
    protected boolean hidden;

    // Reflective handle to the child fragment manager, cleared on detach
    private static final java.lang.reflect.Field childFragmentManagerField;
    static {
        // If the field lookup fails, the handle stays null and onDetach skips the reset, so the
        // only cost is a log entry.
        Field f = null;
        try {
            f = Fragment.class.getDeclaredField("mChildFragmentManager");
            f.setAccessible(true);
        } catch (NoSuchFieldException e) {
            Log.e("vSiguenza", "Error getting mChildFragmentManager field", e);
        }
        childFragmentManagerField = f;
    }

    public void notifyHostItem(int itemId){
        if(host != null)
            host.setHelpPage(itemId);
    }

    public  void onAttachHost(Context context){
        // This throws instead of leaving host null, so once it returns normally the fragment has a
        // host until onDetach clears it.
        host = (context instanceof PanelController) ? (PanelController) context : null;
        if(host == null)
            throw new ClassCastException(context.toString() + " must implement " + this.getClass().getName());
    }

    public Bundle getExtras(){
        return null;
    }

    protected abstract String getCategoryKey();

    ContentIds getNavigationCallback() {
        // The callback is built once and cached. onCreate resets it to null, so a recreated
        // fragment resolves its navigation item again.
        if(navigationCallback == null)
            navigationCallback = new NavigationValues(this);

        return navigationCallback;
    }

    public void onBundleEvent(Bundle bundle, String event){

    }

    /**
     * The item's ids are read only in the non-URL branch, so section 255 is the only case that
     * never touches the item.
     */
    protected void openItem(String id, int section, JGMainActivity.NavigationItem item, String swipeNo, String swipePrev){
        if (host != null) {
            // Section 255 opens the id as a URL
            if (section == 255)
                openUrl(new JGUrl(id));
            else
                host.openCard(id, section, item.getItemId(),  item.getSectionId(), item.getGuideId(), item.getTitle(), swipeNo, swipePrev);
        }
    }

    protected JGMainActivity.NavigationItem getNavigationItem(){
        return (host != null) ? host.findItemByName(getCategoryKey()) : null;
    }

    protected void notifyVisibility(boolean hidden){
        if(host != null)
            host.resetNavigation(hidden);
    }

    public boolean openUrl(JGUrl url){
        boolean cancelLaunch = false;
        // The URL is logged first, then the host decides whether to cancel the launch. A null URL
        // or a missing host returns false without asking anyone.
        if(url != null) {
            LogManager.logWithData(79, url.getOriginalUrl());
            if(host != null)
                cancelLaunch = host.openUrl(url, getNavigationCallback());
        }
        return cancelLaunch;
    }

    public boolean isOverlay(){
        return false;
    }

    protected void onAnimationCanceled(){
        Log.e("vSiguenza", "animation Canceled" + getClass().getSimpleName());
    }

    @Override
    public Context getContext() {
        // Below API level 23 this returns the activity, because the platform's Fragment.getContext
        // was added in that level.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
                super.getContext() : getActivity();
    }

    /**
     * On older platforms only this overload is called, so the host check is repeated here as well
     * as in the Context variant.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        onAttachHost(activity);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        onAttachHost(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hidden = false;
        navigationCallback = null;
        // A fragment saved while hidden is hidden again on restore. Without this transaction it
        // would reappear even though the flag says hidden.
        if(savedInstanceState != null && savedInstanceState.getBoolean("hiddenFragment", false)){
            hidden = true;
            getFragmentManager().beginTransaction().hide(this).commit();
        }
    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        // With no animation resource, visibility is reported at once because no listener will
        // report it later. An inflated animator reports it when it ends.
        if(nextAnim != 0) {
            Animator animator = AnimatorInflater.loadAnimator(getActivity(), nextAnim);
            if (animator != null) {
                animator.addListener(new AnimationListener(this, enter));
                return animator;
            }
        }
        else
            notifyVisibility(enter);

        return super.onCreateAnimator(transit, enter, nextAnim);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        host = null;
        // Sets the platform's private child manager field to null by reflection. Any failure is
        // logged and the detach still completes.
        if(childFragmentManagerField != null) {
            try {
                childFragmentManagerField.set(this, null);
            } catch (Exception e) {
                Log.e("vSiguenza", "Error setting mChildFragmentManager field", e);
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        this.hidden = hidden;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads this back under the same key.
        outState.putBoolean("hiddenFragment", hidden);
    }
}
