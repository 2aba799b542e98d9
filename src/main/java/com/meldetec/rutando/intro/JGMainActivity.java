/*
 * Hosts a portrait activity that keeps its own stack of NavigationItem entries in step with the
 * fragment back stack: each page opened through the PanelController methods pushes an item and
 * runs one fragment transaction, and each back press pops both. Items of guide-bearing types
 * retain a MapGuide in a shared, reference-counted cache and push its translations. Popping a page
 * or saving state releases those guides, and resume or restore retains them again by replaying the
 * stack. While a transaction animates, navigation is locked and download messages are suspended
 * until resetNavigation has been called once for each fragment moved. Links that fail validation
 * but carry a guide flag show a pending page and are stored for reopening after unlock, and
 * NavigationItem parcels itself with a type-dependent layout so the stack survives recreation.
 */
package com.meldetec.rutando.intro;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.View;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.ParamMap;
import com.meldetec.library.extensions.database.JGDatabase;
import com.meldetec.library.extensions.plist.SettingsManager;
import com.meldetec.rutando.intro.Global.ContentIds;
import com.meldetec.rutando.intro.Global.JGUrl;
import com.meldetec.rutando.intro.Global.RetainedValue;
import com.meldetec.rutando.intro.JGGallery.ImageItem;
import com.meldetec.rutando.intro.JGUtilManager.JGMessageManager;
import com.meldetec.rutando.intro.JGUtilManager.LogManager;
import com.meldetec.rutando.intro.JGUtilManager.MemoryManager;
import com.meldetec.rutando.intro.JGView_00.BaseJGFragment;
import com.meldetec.rutando.intro.JGView_04.GuideFragment;
import com.meldetec.rutando.intro.JGView_05.CardFragment;
import com.meldetec.rutando.intro.JGView_05.CardFragment2;
import com.meldetec.rutando.jg.ar.ArScreen;
import com.meldetec.rutando.jg.content.Program;
import com.meldetec.rutando.jg.content2.MapGuide;
import com.meldetec.rutando.jg.content2.RouteItem;
import com.meldetec.rutando.jg.download.ProjectManager;
import com.meldetec.rutando.jg.guide.ProjectGuideFragment;
import com.meldetec.rutando.jg.guide2.GuidePendingFragment;
import com.meldetec.rutando.visita_siguenza.R;
import com.meldetec.rutando.visita_siguenza.SKGalleryActivity;
import com.meldetec.rutando.visita_siguenza.SKHelpActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class JGMainActivity extends Activity implements PanelController {

    /**
     * Mirrors the pages shown, oldest first; after each push or pop the last entry is currentItem,
     * except after the final pop, when currentItem keeps the removed item.
     */
    private ArrayList<NavigationItem> navigationStack;
    private OrientationEventListener orientationListener;
    /**
     * Whether the rotation listener should be running; onResume enables the listener only when
     * this is true.
     */
    boolean orientationEnabled;
    /**
     * True only when the activity started without a valid link, or saved state said so; without it
     * no rotation listener is created.
     */
    private boolean orientationRequired;
    /**
     * Set while a fragment transaction animates; openUrl, openFragment, openCard, showGuideEntry
     * and popPage refuse to act while it is true.
     */
    private boolean navLocked;
    boolean created;
    /**
     * Set by onSaveInstanceState, which releases every guide; onResume then replays the stack to
     * retain them again and clears the flag.
     */
    private boolean stateSaved;
    private NavigationItem currentItem;
    /**
     * Reference-counted guides keyed by the itemId of the items that need them; each guideFor must
     * be matched by exactly one releaseGuide.
     */
    SparseArray<RetainedValue<MapGuide>> guideCache;
    /**
     * Number of pano items (type 7) on the stack; restoreStack recounts it, but onCreate then
     * overwrites it with the saved value.
     */
    private int panoCount;
    /**
     * Remaining resetNavigation calls to absorb before the lock lifts; set to steps - 1 when
     * locking.
     */
    private int pendingSteps;

    /**
     * Page index handed to the help activity; starts at 1 and is saved with the state.
     */
    private int helpPage;

    /**
     * Link held while the pending page is shown; kept in saved state so it survives recreation.
     */
    JGUrl pendingAction;
    /**
     * pendingAction is reopened on unlock only when this is true; openUrl clears it when it stores
     * a new link, and no method of this class sets it to true.
     */
    boolean hasPendingAction;
    /** Builds the download alerts and answers them; shared by every page of this activity */
    private JGMessageManager.MessageCallback messageListener = new DownloadMessageCallback(this);

    /**
     * Makes the item current and appends it. Guide-bearing types (5, 6, 7, 9) retain their guide
     * by itemId here, so every such push must later be balanced by releaseGuide in popPage or
     * releaseGuides.
     */
    private void pushItem(NavigationItem defItem) {
        if (defItem.getType() == 7) {
            panoCount ++;
        }
        currentItem = defItem;
        navigationStack.add(currentItem);
        if (currentItem.needsGuide()) {
            guideFor(currentItem.itemId);
        }
    }

    /**
     * Runs while popping, before the fragment back stack is popped, so both fragments still exist.
     * When the page being left is a tagged overlay (type 8), the leaving fragment's extras go to
     * the revealed page's fragment along with the old fragment name. The download-pending page is
     * excluded, and nothing happens if either fragment is missing.
     */
    private void transferFragmentState(NavigationItem oldItem, NavigationItem newItem) {
        if (oldItem.isDynamicTag()) {
            BaseJGFragment bf1 = findFragment(oldItem);
            if (bf1 != null && !oldItem.getTag().equals("GuidePendingFragment")) {
                BaseJGFragment bf2 = findFragment(newItem);
                if (bf2 != null) {
                    bf2.onBundleEvent(bf1.getExtras(), oldItem.getFragmentName());
                }
            }
        }
    }

    /**
     * Rebuilds the stack by pushing each old item again, which recounts pano pages and retains
     * each item's guide again. currentItem ends as the last item; a null list leaves an empty
     * stack and currentItem unchanged.
     */
    private void restoreStack(ArrayList<NavigationItem> oldStack) {
        navigationStack = new ArrayList<>();
        panoCount = 0;
        if (oldStack != null) {
            for(NavigationItem ni : oldStack) {
                pushItem(ni);
            }
        }
    }

    /**
     * Locking with steps N stores N - 1 pending steps, and each later unlock call with steps 1
     * uses one up before the real unlock. Example: a transaction that moved 3 fragments sets
     * pendingSteps to 2, so the first two resetNavigation calls bring it to 0 and the third
     * unlocks. Locking while already locked, or unlocking with nothing locked or pending, does
     * nothing. The lock state is mirrored into the download message manager's suspension.
     */
    private void updateNavigationState(boolean lock, int steps) {
        if (!lock && pendingSteps > 0) {
            pendingSteps -= steps;
        } else if (navLocked != lock) {
            navLocked = lock;
            if (ProjectManager.getInstance() != null) {
                ProjectManager.getInstance().getMessageManager().setSuspended(navLocked);
            }
            if (!navLocked) {
                // On unlock a stored link is dropped, or reopened first when hasPendingAction is
                // set, but only once the pending page is no longer on top; openUrl runs after
                // navLocked is cleared, since it refuses while locked.
                if (pendingAction != null && !"GuidePendingFragment".equals(currentItem.getTag())) {
                    if (hasPendingAction) {
                        openUrl(pendingAction, null);
                        hasPendingAction = false;
                    }
                    pendingAction = null;
                }
            } else if (currentItem != null) {
                // currentItem is null only before the first push; in that case the lock is taken
                // without pending steps.
                pendingSteps = steps - 1;
            }
        }
    }
    /**
     * Replaces the container content with the new fragment and adds a back-stack entry, so a back
     * press reverses it. One fragment leaves, so the lock waits for one resetNavigation call.
     * Returns false, without locking, when no fragment pair was built.
     */
    private boolean replaceFragment(Pair<String, BaseJGFragment> newFragment, int enter, int exit, int back_enter, int back_exit) {
        if (newFragment != null) {
            FragmentTransaction ft = getFragmentManager().beginTransaction().setCustomAnimations(enter, exit, back_enter, back_exit)
                    .replace(R.id.main_container, newFragment.second, newFragment.first).addToBackStack(null);
            ft.commit();
            // currentItem is already the pushed item here, so the count is stored on the page that
            // popPage will later undo.
            if (currentItem != null) {
                currentItem.hiddenCount = 1;
                updateNavigationState(true, currentItem.hiddenCount);
            }
            return true;
        }
        return false;
    }

    /**
     * Adds the new fragment over the others rather than replacing them, then hides (keeping alive)
     * or removes each fragment in oldFragments, all in one back-stack entry so a back press
     * restores them. hiddenCount counts the new fragment plus each old one: with two old fragments
     * it is 3, and the lock then needs three resetNavigation calls.
     */
    private boolean addFragmentHidingOthers(Pair<String, BaseJGFragment> newFragment, int enter, int exit, int back_enter, int back_exit, List<Fragment> oldFragments, boolean hide) {
        if (newFragment != null) {
            FragmentTransaction ft =  getFragmentManager().beginTransaction().setCustomAnimations(enter, exit, back_enter, back_exit)
                     .add(R.id.main_container, newFragment.second, newFragment.first);
            int l = 1;
            if (oldFragments != null && oldFragments.size() > 0) {
                for (Fragment f : oldFragments) {
                    if (hide) {
                        ft.hide(f);
                    } else {
                        ft.remove(f);
                    }
                    ++l;
                }
            }
            ft.addToBackStack(null).commit();
            if (currentItem != null) {
                currentItem.hiddenCount = l;
                updateNavigationState(true, currentItem.hiddenCount);
            }
            return true;
        }
        return false;
    }

    /**
     * Second copies are registered under the fragment name plus "_2", and secondary items look up
     * that tag. Returns null for a null item or when no such fragment exists.
     */
    private BaseJGFragment findFragment(NavigationItem n) {
        if (n != null) {
           return (BaseJGFragment)getFragmentManager().findFragmentByTag(
                   n.secondary ? n.getFragmentName() + "_2" : n.getFragmentName());
        }
        return null;
    }

    /**
     * Acts only on a change; when the listener is null (rotation not required or no sensor), only
     * the flag changes.
     */
    private void setOrientationEnabled(boolean enabled) {
        if (enabled != orientationEnabled) {
            orientationEnabled = enabled;
            if (orientationListener != null) {
                if (orientationEnabled) {
                    orientationListener.enable();
                }
                else {
                    orientationListener.disable();
                }
            }
        }
    }

    /**
     * Pops only when the current page is the home page (type 1).
     */
    final void goBackIfHome() {
        if (currentItem.getType() == 1) {
            onBackPressed();
        }
    }

    /**
     * Resolves the tag and fragment for currentItem and, as a side effect, turns rotation on only
     * for the home page and only when rotation is required. When an added fragment already holds
     * the plain tag, the item switches to the "_2" tag and is marked secondary, reusing a fragment
     * under that tag if one exists. Returns null for types with no fragment name, such as 2, 3 and
     * 4, and the callers then skip the transaction.
     */
    private Pair<String, BaseJGFragment> currentFragmentPair() {
        setOrientationEnabled(orientationRequired && currentItem.getType() == 1);
        BaseJGFragment fragment = null;
        String tag = currentItem.getFragmentName();
        if (tag == null) {
            return null;
        } else {
            fragment = (BaseJGFragment) getFragmentManager().findFragmentByTag(tag);
            if (fragment != null && fragment.isAdded()) {
                tag = tag + "_2";
                fragment = (BaseJGFragment)getFragmentManager().findFragmentByTag(tag);
                currentItem.setSecondary(true);
            }
            if (fragment == null){
                fragment = createFragmentForType(currentItem.type);
            }
        }

        return new Pair<>(tag, fragment);
    }

    /**
     * Maps a page type to a new fragment; types 2, 3, 4, 8 and unknown types yield null.
     */
    private BaseJGFragment createFragmentForType(int type){
        BaseJGFragment fragment;
        switch (type) {
            case 1:
                fragment = ProjectGuideFragment.newInstance();
                break;
            case 2:
            case 3:
            case 4:
                fragment = null;
                break;
            case 5:
                fragment = GuideFragment.newInstance();
                break;
            case 6:
                fragment = CardFragment2.newInstance();
                break;
            case 7:
                fragment = ArScreen.newInstance();
                break;
            case 9:
                fragment = CardFragment.newInstance();
                break;
            default:
                fragment = null;
                break;
        }

        return fragment;
    }

    /**
     * Collects the fragments below the newly pushed page. Starting one below the top, it takes
     * every consecutive tagged overlay (type 8) and then the first non-overlay item under them;
     * the flag reports whether that last item is a card type. Example: the stack [home, guide,
     * overlay, card] gives the overlay's and the guide's fragments and false, since the guide is
     * type 5. Returns null when the stack holds one item.
     */
    private Pair<List<Fragment>, Boolean> collectBackStack(){
        List<Fragment> backList = null;
        NavigationItem toHide = peekItem(0);
        boolean avoidPager = false;
        int p = 0;
        if (toHide != null) {
            backList = new ArrayList<>();
            while (toHide != null && toHide.isDynamicTag()) {
                backList.add(findFragment(toHide));
                p++;
                toHide = peekItem(p);
            }
            if (toHide != null) {
                backList.add(findFragment(toHide));
            }
            avoidPager = toHide != null && toHide.isCardType();
        }
        return backList != null ? new Pair<List<Fragment>, Boolean>(backList, avoidPager) : null;
    }

    /**
     * Level 0 is the item just under the top. Example: with 4 items, level 0 reads index 2 and
     * level 2 reads index 0; levels of size - 1 or more give null.
     */
    private NavigationItem peekItem(int level) {
        return navigationStack.size() > level + 1 ? navigationStack.get(navigationStack.size() - level - 2) : null;
    }

    /**
     * A null name falls back to the current item's subtitle, or to an empty string when there is
     * no current item; the callers in this class pass an empty string, which is returned as is.
     */
    private String withDefaultName(String namePanel) {
        if (currentItem == null) {
            return namePanel != null ? namePanel : "";
        }
        return namePanel != null ? namePanel : currentItem.subtitle;
    }

    /**
     * A null hint falls back to the current item's title; with no current item the hint is
     * returned unchanged, possibly null.
     */
    private String withDefaultHint(String hint) {
        if (currentItem == null) {
            return hint;
        }
        return hint != null ? hint : currentItem.title;
    }

    /**
     * Pops one level of translations on every call, then drops one retain. When release reports no
     * holders left, the guide is closed and removed from the cache. An unknown id only logs an
     * error and leaves the translations untouched.
     */
    private void releaseGuide(int guideId) {
        RetainedValue<MapGuide> guideData = guideCache.get(guideId);
        if (guideData != null) {
            JGTextManager.getInstance().popTranslations();
            if (!guideData.release()) {
                guideData.get().close();
                guideCache.remove(guideId);
            }
        } else {
            Log.e("JGMainActivity", String.format(Locale.ENGLISH, "try to release a unretained guideMap %d", guideId));
        }
    }

    private boolean isNavLocked() {
        return navLocked;
    }

    /**
     * Shows a card-like page on top of the pages below it. If the page beneath is itself a card,
     * the old fragments are removed and slide out upward. Otherwise they are only hidden and stay
     * in place while the new fragment slides up. Returns false when there is nothing below the new
     * page.
     */
    private boolean showStackPage(){
        Pair<List<Fragment>, Boolean> p = collectBackStack();
        if (p != null){
            if (p.second) {
                return addFragmentHidingOthers(currentFragmentPair(), R.animator.fragment_slide_in_up,
                        R.animator.fragment_slide_out_up, R.animator.fragment_slide_in_down, R.animator.fragment_slide_out_down,
                        p.first, false);
            } else {
                return addFragmentHidingOthers(currentFragmentPair(), R.animator.fragment_slide_in_up,
                        R.animator.fragment_slide_none, R.animator.fragment_instant_slide_none, R.animator.fragment_slide_out_down, p.first, true);
            }
        }
        return false;
    }

    /**
     * Releases each item's guide without touching the stack, so the stack must be replayed with
     * restoreStack before the guides are used again.
     */
    private void releaseGuides() {
        for (NavigationItem n : navigationStack) {
            if (n.needsGuide()) {
                releaseGuide(n.itemId);
            }
        }
    }

    /**
     * Only overlay fragments save their state, into the current item's Bundle (created on demand),
     * before a new page is pushed over them.
     */
    private void saveCurrentState() {
        BaseJGFragment f = findFragment(currentItem);
        if (f != null && f.isOverlay()) {
            f.onSaveInstanceState(currentItem.getState());
        }
    }

    @Override
    public BaseJGFragment findPageByTag(String tag) {
        return (BaseJGFragment)getFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Counts one completed step toward unlocking; see updateNavigationState. The force flag is not
     * read.
     */
    @Override
    public void resetNavigation(boolean force) {
        updateNavigationState(false, 1);
    }

    /**
     * Handles only type 1: it opens the system location settings and returns whether that activity
     * could be started.
     */
    @Override
    public boolean openLocationSettings(int type) {

        //try to open location dialog settings
        if (type != 1) {
            return false;
        }
        Intent dialogIntent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
        try {
            startActivity(dialogIntent);
            return true;
        }
        catch (Exception ex){
            Log.e("Main Activity", "start Action " + ex.getMessage());
            return false;
        }
    }

    @Override
    public boolean openUrl(JGUrl url, ContentIds requiredIds) {

        if (isNavLocked()) {
            return false;
        }
        if (url == null) {
            return  false;
        }
        if (url.checkValidity(requiredIds, true)) {
            switch (url.getType()) {
                case 0:
                case 1:
                    openUrl(url.getOriginalUrl());
                    break;
                case 2:
                    dialPhone(url.getHostAndPath());
                    break;
                default:
                    NavigationItem ni = NavigationItem.fromUrl(url);
                    if (ni != null) {
                        // Saves the leaving page before the push, since the push changes
                        // currentItem.
                        saveCurrentState();
                        pushItem(ni);
                        switch (ni.getType()) {
                            case 6:
                            case 7:
                            case 9:
                                return showStackPage();
                            default:
                                return replaceFragment(currentFragmentPair(), R.animator.fragment_slide_in_left,
                                        R.animator.fragment_slide_out_right,
                                        R.animator.fragment_slide_in_right,
                                        R.animator.fragment_slide_out_left);
                        }
                    }
                    break;
            }
            return  true;
        } else if (url.hasGuideFlag()) { //start here pending to download
            ParamMap extras = url.getParams();
            GuidePendingFragment ngp;
            // The pending page is a tagged item whose guideId, sectionId and itemId hold the
            // program, package and guide params; being type 8, only its tag survives parceling.
            hasPendingAction = false;
            saveCurrentState();
            ngp = GuidePendingFragment.newInstance();
            pushItem(NavigationItem.newTagItem(
                    extras.getIntOrZero("program"),
                    extras.getIntOrZero("package"),
                    extras.getIntOrZero("guide"), "GuidePendingFragment"));
            // Kept so updateNavigationState can reopen it once the pending page is gone.
            pendingAction = url;
            return addFragmentHidingOthers(new Pair<String, BaseJGFragment>("GuidePendingFragment", ngp), R.animator.fragment_slide_in_up,
                    0,
                    0,
                    R.animator.fragment_slide_out_down, null, false);
        }
        return false;
    }

    @Override
    public boolean openFragment(BaseJGFragment fragment, String tag, int in, int out) {
        if (!isNavLocked() && fragment != null) {
            saveCurrentState();
            pushItem(NavigationItem.newNamedItem(tag));
            return addFragmentHidingOthers(new Pair<>(tag, fragment), in, 0, 0, out, null, false);
        }
        return false;
    }

    @Override
    public NavigationItem findItemByName(String name) {
        for(int i = navigationStack.size() - 1 ; i >= 0; i--) {
            if (name.equals(navigationStack.get(i).getFragmentName())) {
                return navigationStack.get(i);
            }
        }
        return null;
    }

    @Override
    public void setHelpPage(int page) {
        helpPage = page;
    }

    @Override
    public boolean hasMultiplePages() {
        return panoCount > 1;
    }

    @Override
    public void popPage() {
        if (isNavLocked()) {
            return;
        }
        switch (currentItem.type){
            case 7:
                panoCount --;
                break;
        }
        if (navigationStack.size() > 0) {
            navigationStack.remove(navigationStack.size() - 1);
        }
        if (navigationStack.size() > 0) {
            NavigationItem lastItem = currentItem;
            updateNavigationState(true, lastItem.hiddenCount);
            if (lastItem.needsGuide()) {
                releaseGuide(lastItem.itemId);
            }
            currentItem = navigationStack.get(navigationStack.size() - 1);
            NavigationItem.audioEnabled = currentItem.audioOn;
            NavigationItem.locationMode = currentItem.locationModeSnapshot;
            transferFragmentState(lastItem, currentItem);
        }
        // Rotation is wanted only when the home page is the sole remaining page; it takes effect
        // only if a listener exists, which requires orientationRequired.
        setOrientationEnabled((currentItem.getType() == 1 && navigationStack.size() == 1));
        LogManager.log(6);
        super.onBackPressed();
    }

    @Override
    public MapGuide guideFor(int guideId) {
        RetainedValue<MapGuide> existingData = guideCache.get(guideId);
        if (existingData == null) {
            existingData = new RetainedValue<MapGuide>(new MapGuide(guideId));
            guideCache.put(guideId, existingData);
        } else {
            existingData.retain();
        }
        JGTextManager.getInstance().pushTranslations(existingData.get().getResources());
        return existingData.get();
    }

    @Override
    public void openMyLocationDirections(double lng, double lat, String context) {

        String started = String.format(Locale.ENGLISH,"%f,%f", lat, lng);
        String navigationUrl;
        if (context != null) {
            navigationUrl = String.format("http://maps.google.com/maps?saddr=My+Location&daddr=%s(%s)", started, TextUtils.htmlEncode(context));
        } else {
            navigationUrl = String.format("http://maps.google.com/maps?saddr=My+Location&daddr=%s", started);
        }
        openUrl(navigationUrl);
    }

    @Override
    public void openDirections(double slng, double slat, double elng, double elat, String context) {

        String r = String.format(Locale.ENGLISH,"%f,%f", slat, slng);
        String destination = String.format(Locale.ENGLISH,"%f,%f", elat, elng);
        String navigationUrl;
        if (context != null) {
            navigationUrl = String.format("http://maps.google.com/maps?saddr=%s&daddr=%s(%s)", r, destination, TextUtils.htmlEncode(context));
        } else {
            navigationUrl = String.format("http://maps.google.com/maps?saddr=%s&daddr=%s", r, destination);
        }
        openUrl(navigationUrl);
    }

    @Override
    public void setLocationMode(int mode, boolean persist) {
        if (NavigationItem.locationMode != mode) {
            NavigationItem.locationMode = mode;
            if (persist) {
                for (NavigationItem item : navigationStack) {
                    item.locationModeSnapshot = mode;
                }
                AppSettings.getPreferences().edit().putInt("locationMode", mode).apply();
            } else if (currentItem != null) {
                currentItem.locationModeSnapshot = mode;
            }
        }
    }

    @Override
    public void setAudioEnabled(boolean enabled, boolean persist) {
        if (NavigationItem.audioEnabled != enabled) {
            NavigationItem.audioEnabled = enabled;
            if (persist) {
                for (NavigationItem item : navigationStack) {
                    item.audioOn = enabled;
                }
                AppSettings.getPreferences().edit().putBoolean("audioEnabled", enabled).apply();
            } else if (currentItem != null) {
                currentItem.audioOn = enabled;
            }
        }
    }

    @Override
    public void showGuideEntry(RouteItem item, int ownerId, int guideId, String title) {
        if (isNavLocked()) {
            return;
        }
        switch (item.getOpenType()) {
            case 0:
                saveCurrentState();
                // newGuideItem stores ownerId as sectionId and the route item id as itemId, so
                // pushItem retains the guide under item.getId().
                pushItem(NavigationItem.newGuideItem(guideId, ownerId, withDefaultName(""), item.getId(), withDefaultHint(title)));
                replaceFragment(currentFragmentPair(), R.animator.fragment_slide_in_left,
                        R.animator.fragment_slide_out_right,
                        R.animator.fragment_slide_in_right,
                        R.animator.fragment_slide_out_left);
                break;
            case 1:
                openCard(item.getCard(), item.getCardType(), item.getId(), ownerId, guideId, title, null, null);
                break;
        }
    }

    @Override
    public void releaseGuideItem(MapGuide theGuide) {
        releaseGuide(theGuide.getGuideId());
    }

    @Override
    public void openCard(String content, int cardType, int elem, int ownerId, int guideId, String title, String data, String data2) {

        if (isNavLocked()) {
            return;
        }
        switch (cardType) {
            case 255:
            case -1:
                return;
            default:
                saveCurrentState();
                pushItem(NavigationItem.newCardItem(guideId, ownerId, withDefaultName(""), elem, withDefaultHint(title), content, cardType, data, data2));
                showStackPage();
                break;
        }
    }

    /**
     * ACTION_DIAL opens the dialler with the number filled in and places no call; a failure is
     * only logged.
     */
    public void dialPhone(String phone) {
        try {
            Intent phoneIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
            phoneIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(phoneIntent);
        } catch (Exception e) {
            Log.e("vSiguenza", "Can't open dial for " + phone);
        }
    }

    /**
     * Opens the link in whatever app handles ACTION_VIEW; any failure, such as no app to handle
     * it, returns false.
     */
    public boolean openUrl(String url) {
        try {
            Intent vinfo = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(vinfo);
            return true;
        } catch (Exception e) { return false; }
    }

    @Override
    public void onBackPressed() {
        popPage();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        stateSaved = false;
        created = false;
        if (guideCache == null) {
            guideCache = new SparseArray<>();
        }
        setContentView(R.layout.activity_skmain);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        if (ProjectManager.isInitialized()) {
            ProjectManager.getInstance().setOfflineMode(true);
        }
        if (savedInstanceState != null) {
            orientationRequired = savedInstanceState.getBoolean("orientationRequired", true);
            restoreStack(savedInstanceState.<NavigationItem>getParcelableArrayList("navigationStack"));
            helpPage = savedInstanceState.getInt("help", 1);
            // Overwrites the count that restoreStack just rebuilt.
            panoCount = savedInstanceState.getInt("openPano", 0);
            NavigationItem.audioEnabled = currentItem.audioOn;
            NavigationItem.locationMode = currentItem.locationModeSnapshot;
            pendingAction = savedInstanceState.getParcelable("pendingAction");
        } else { //first run
             /* read last state */
            NavigationItem.audioEnabled = AppSettings.getPreferences().getBoolean("audioEnabled", true);
            NavigationItem.locationMode = AppSettings.getPreferences().getInt("locationMode", 0);
            JGUrl navRequest = null;
            panoCount = 0;
            helpPage = 1;
            Bundle bn = getIntent().getParcelableExtra("bundle");
             /* start option load */
            if (bn != null) {
                // The class loader is set so the JGUrl parcelable inside the bundle can be
                // unpacked.
                bn.setClassLoader(JGUrl.class.getClassLoader());
                navRequest = bn.getParcelable("com.meldetec.rutando.JGMainActivity.showItem");
            } else if (JGUrl.isViewIntent(getIntent()) && getIntent().getData() != null) {
                navRequest = JGUrl.fromPathAfter(getIntent().getData(), getResources().getString(R.string.pathToken));
            }
            // isValidFor(null) checks the link without any required content ids.
            boolean validStartOption = navRequest != null && navRequest.isValidFor(null);
            NavigationItem defItem = validStartOption ? NavigationItem.fromUrl(navRequest)
                : NavigationItem.newHomeItem();
            orientationRequired = !validStartOption;
            if (defItem != null) {
                navigationStack = new ArrayList<>();
                pushItem(defItem);
                Pair<String, BaseJGFragment> pbf = currentFragmentPair();
                if (pbf != null) {
                    // The first page is added without a back-stack entry, so a back press on it
                    // has nothing to pop.
                    getFragmentManager().beginTransaction().add(R.id.main_container, pbf.second, pbf.first).commit();
                }
                // A flagged link is opened again 100 ms later through a Handler on the current
                // thread, outside onCreate, so it reaches openUrl after the unlock at the end of
                // this method.
                if (navRequest != null && navRequest.hasGuideFlag()) {
                    new Handler().postDelayed(
                            new OpenUrlTask(this, navRequest),
                            100);
                }
            }
        }
        // The listener is kept only if the device can report orientation; otherwise rotation stays
        // off.
        if (orientationRequired) {
            orientationListener = new RotationListener(this,this, SensorManager.SENSOR_DELAY_NORMAL);
            if (!orientationListener.canDetectOrientation()) {
                orientationListener = null;
            }
        } else {
            orientationListener = null;
        }
        // Sets the flag directly instead of through setOrientationEnabled, so the listener is not
        // enabled here; onResume enables it.
        orientationEnabled = (orientationRequired && currentItem != null && currentItem.getType() == 1);
        if (ProjectManager.getInstance() != null) {
            ProjectManager.getInstance().getMessageManager().setActivity(this);
            ProjectManager.getInstance().getMessageManager().setCallback(messageListener);
            ProjectManager.getInstance().restoreState(savedInstanceState);
        }
        // Starts locked with no pending steps, so the unlock call that follows always takes
        // effect: it resumes download messages and handles a restored pendingAction.
        pendingSteps = 0;
        navLocked = true;
        updateNavigationState(false, 1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (AppSettings.cleanupTask != null) {
            AppSettings.cleanupTask.run();
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        if (ProjectManager.getInstance() != null) {
            ProjectManager.getInstance().getMessageManager().setCallback(null);
            ProjectManager.getInstance().getMessageManager().setActivity(null);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (LogManager.getInstance() != null) {
            LogManager.getInstance().endSession();
        }
        if (orientationListener != null && orientationRequired) {
            orientationListener.disable();
        }
        if (ProjectManager.getInstance() != null) {
            ProjectManager.getInstance().getMessageManager().setReady(false);
        }
        if (ProjectManager.getInstance() != null) {
            ProjectManager.getInstance().getMessageManager().setCallback(null);
            ProjectManager.getInstance().getMessageManager().setActivity(null);
        }
    }

    /**
     * Click handler that behaves like the back key.
     */
    public void onPressBack(View v) {
        popPage();
    }

    /**
     * Stops rotation sensing, logs event 5 with the help page, and starts the help activity with
     * that page as its default.
     */
    public void onPressHelp(View v) {
        if (orientationListener != null) {
            orientationListener.disable();
        }
        LogManager.logWithData(5, String.valueOf(helpPage));
        Intent i = new Intent(this, SKHelpActivity.class).putExtra("com.meldetec.rutando.JGHelpActivity.default", helpPage);
        startActivity(i);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (LogManager.getInstance() != null) {
            LogManager.getInstance().beginSession();
        }
        if (orientationListener != null && orientationEnabled) {
            orientationListener.enable();
        }
        if (ProjectManager.getInstance() != null) {
            ProjectManager.getInstance().getMessageManager().setActivity(this);
            ProjectManager.getInstance().getMessageManager().setCallback(messageListener);
        }
        if (ProjectManager.getInstance() != null) {
            ProjectManager.getInstance().getMessageManager().setReady(true);
        }
        if (stateSaved) {
            restoreStack(navigationStack);
            stateSaved = false;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList("navigationStack", navigationStack);
        outState.putInt("help", helpPage);
        outState.putInt("openPano", panoCount);
        outState.putBoolean("orientationRequired", orientationRequired);
        outState.putParcelable("pendingAction", pendingAction);
        ProjectManager.getInstance().saveState(outState);
        releaseGuides();
        stateSaved = true;
    }

    @Override
    public void onTrimMemory(int level) {
        MemoryManager.getInstance().recycleAll();
        super.onTrimMemory(level);
    }

    @Override
    public void openGallery(ImageItem[] images, JGDatabase gdb, int index) {
        if (images == null || images.length == 0)
            return;
        if (orientationListener != null) {
            orientationListener.disable();
        }
        Parcelable[] parcelableArray = new Parcelable[images.length];
        System.arraycopy(images, 0, parcelableArray, 0, images.length);
        startActivity(
                new Intent(JGMainActivity.this, SKGalleryActivity.class)
                        .putExtra("com.meldetec.rutando.JGGalleryActivity.images", parcelableArray)
                        .putExtra("com.meldetec.rutando.JGGalleryActivity.source", new JGDatabase.JGDatabaseParcelable(gdb))
                        .putExtra("com.meldetec.rutando.JGGalleryActivity.default", index));
    }

    /**
     * One page on the navigation stack: its type selects the fragment, and its ids, texts,
     * optional extras map and saved Bundle describe what the page shows. The factories create type
     * 1 (newHomeItem), 2 (newSimpleItem), 5 (newGuideItem), 6 and 9 (newCardItem), 7 (newPanoItem)
     * and 8 (newTagItem).
     */
    public static class NavigationItem implements Parcelable {

        /**
         * Current global location mode and audio flag; each new item copies them, and popPage sets
         * them back from the item it reveals.
         */
        static int locationMode;
        static boolean audioEnabled;

        private int type;
        private int guideId; //this can be negative
        private String title;
        private int sectionId;
        private String subtitle;
        private int itemId;
        /**
         * Empty unless set; for type 8 it is also the fragment name.
         */
        private String fragmentTag;

        /**
         * For card items this holds the card content passed to newCardItem.
         */
        private String name;

        /**
         * Set when the page's fragment uses the "_2" tag because the plain tag was already in use.
         */
        private boolean secondary;
        private boolean audioOn; //snapshot
        private int locationModeSnapshot;
        /**
         * Optional string map; getParam removes what it reads, and an emptied map is set to null.
         */
        private ParamMap extras;
        /**
         * Saved fragment state; getState creates it on demand and getExtras hands it over,
         * possibly null.
         */
        private Bundle state;
        /**
         * Number of fragments moved by the transaction that showed this page; popPage locks
         * navigation for that many steps.
         */
        private int hiddenCount;

        private String dataUrl;
        private String dataPath;

        /**
         * Nulls for title, subtitle, tag and name become empty strings, while url and path stay as
         * given. The audio and location settings are copied from the current globals.
         */
        NavigationItem(int type, int guideId, int sectionId, int itemId, String title, String subtitle, String name, String tag, String url, String path) {
            this.type = type;
            this.guideId = guideId;
            this.sectionId = sectionId;
            this.itemId = itemId;
            this.title = title == null ? "" : title;
            this.subtitle = subtitle == null ? "" : subtitle;
            this.fragmentTag = tag == null ? "" : tag;
            this.name = name != null ? name : "";
            this.state = null;
            this.secondary = false;
            this.dataUrl = url;
            this.dataPath = path;
            this.audioOn = audioEnabled;
            this.locationModeSnapshot = locationMode;
            this.extras = null;
            this.hiddenCount = 0;
        }

        /**
         * Reads the layout that writeToParcel writes, in the same order; fields not written for
         * the item's type keep Java defaults (0, null or false). The extras array is presized to
         * the stored count, since Parcel.readStringArray requires a matching length.
         */
        NavigationItem(Parcel in) {
            this.type = in.readInt();
            this.hiddenCount = in.readInt();
            if (this.type == 8) {
                this.fragmentTag = (String)in.readValue(String.class.getClassLoader());
            } else if (this.type > 1) {
                this.guideId = in.readInt();
                this.title = (String) in.readValue(String.class.getClassLoader());
                if (this.type > 2) {
                    this.sectionId = in.readInt();
                    this.subtitle = in.readString();
                    if (this.type > 3) {
                        this.itemId = in.readInt();
                        if (this.type > 5) {
                            this.name = (String) in.readValue(String.class.getClassLoader());
                            this.fragmentTag = (String) in.readValue(String.class.getClassLoader());
                            this.dataUrl = (String) in.readValue(String.class.getClassLoader());
                            this.dataPath = (String) in.readValue(String.class.getClassLoader());
                        }
                    }
                }
            }
            this.secondary = in.readByte() != 0;
            this.audioOn = in.readByte() != 0;
            this.locationModeSnapshot = in.readInt();
            int extra = in.readInt();
            if (extra > 0) {
                String[] data = new String[extra];
                in.readStringArray(data);
                extras = ParamMap.fromPairs(data);
            }
            this.state = (Bundle)in.readValue(Bundle.class.getClassLoader());

        }

        /**
         * The three ids land in the constructor as guideId, sectionId and itemId, in that order.
         */
        static NavigationItem newTagItem(int dataId, int itemId, int subItemId, String tag) {
            return new NavigationItem(8, dataId, itemId, subItemId, null, null, null, tag, null, null);
        }

        static NavigationItem newGuideItem(int dataId, int itemId, String titlePanel, int subItemId, String subTitle) {
            return new NavigationItem(5, dataId, itemId, subItemId, subTitle, titlePanel, null, null, null, null);
        }

        /**
         * Card type 1 gives a pano item (type 7), 2 gives type 9 and anything else type 6; fragTag
         * is stored as the item's name, not its tag.
         */
        static NavigationItem newCardItem(int dataId, int itemId, String titlePanel, int subItemId, String subTitle, String fragTag, int type, String url, String path) {
            switch (type) {
                case 1:
                    return newPanoItem(dataId, itemId, titlePanel, subItemId, subTitle, fragTag, url, path);
                case 2:
                    return new NavigationItem(9, dataId, itemId, subItemId, subTitle, titlePanel, fragTag, null, url, path);
                default:
                    return new NavigationItem(6, dataId, itemId, subItemId, subTitle, titlePanel, fragTag, null, url, path);
            }
        }

        static NavigationItem newPanoItem(int dataId, int itemId, String titlePanel, int subItemId, String subTitle, String fragTag, String url, String path) {
            return new NavigationItem(7, dataId, itemId, subItemId, subTitle, titlePanel, fragTag, null, url, path);
        }

        /**
         * The given id becomes guideId and the subtitle becomes the title.
         */
        static NavigationItem newSimpleItem(int itemId, String subTitle) {
            return new NavigationItem(2, itemId, 0, 0, subTitle, null, null, null, null, null);
        }

        /**
         * Turns a link into a page item. Types 0 to 2, which openUrl opens externally or dials,
         * give null. Type 3 gives a program page (type 2), or the home page carrying that program
         * when program view is off. Type 5 gives a guide or card page depending on the route's
         * open type, and type 6 a card page unless the card type is 255 or -1. Type 8 gives a
         * guide page with a poi extra, and any other type, or a null link, gives the home page.
         */
        static NavigationItem fromUrl(JGUrl ur) {
            NavigationItem item = null;
            if (ur != null) {
                int type = ur.getType();
                ParamMap pm = ur.getParams();
                switch (type) {
                    case 0:
                    case 1:
                    case 2:
                        break;
                    case 3:
                        if (SettingsManager.getInstance().getBoolean("hasProgramView", false)) {
                            item = newSimpleItem(pm.getIntOrZero("program"), null);
                        } else {
                            item = newHomeItem();
                            item.setGuideId(pm.getIntOrZero("program"));
                        }
                        break;
                    case 5:
                        // Fills openType, type and card from the stored route, so the checks below
                        // see the stored values instead of those in the link.
                        applyGuideState(pm);

                        if (pm.getInt("openType", 0) == 0) {
                            item =  newGuideItem(
                                    pm.getIntOrZero("program"),
                                    pm.getIntOrZero("package"),
                                    "",
                                    pm.getIntOrZero("guide"), "");
                            break;
                        }
                        // otherwise opened as a card
                    case 6:
                        // Example: a route with openType 1 and card type 2 falls through to here
                        // and becomes a type 9 item.
                        int ct = pm.getInt("type", 0);
                        switch (ct) {
                            case 255:
                            case -1:
                                return null;
                        }
                        item = newCardItem( pm.getIntOrZero("program"),
                                pm.getIntOrZero("package"),
                                "",
                                pm.getIntOrZero("guide"), "",
                                pm.getString("card", ""), ct, "", "");

                        break;
                    case 8:
                        item = newGuideItem(pm.getIntOrZero("program"), pm.getIntOrZero("package"), "", pm.getIntOrZero("guide"), "");
                        item.putExtra2("poi", pm.getString("poi", ""));
                        break;
                    default:
                        item = newHomeItem();
                        break;
                }
            } else {
                item = newHomeItem();
            }
            return item;
        }

        static NavigationItem newNamedItem(String tag){
            return newTagItem( 0, 0, 0, tag);
        }

        /**
         * Writes the route's open type, card type and card into the params, then releases the
         * route object; a missing route leaves the params unchanged.
         */
        static void applyGuideState(ParamMap pm) {
            RouteItem re =  ProjectManager.getInstance().getDataStore().getSenda(pm.getIntOrZero("guide"));
            if (re != null) {
                pm.put("openType", String.valueOf(re.getOpenType()));
                pm.put("type", String.valueOf(re.getCardType()));
                pm.put("card", re.getCard());
                re.releaseBase();
            }
        }

        static NavigationItem newHomeItem() {
            return new NavigationItem(1, 0, 0, 0, null, null, null, null, null, null);
        }

        Bundle getState() {
            if (this.state == null) {
                this.state = new Bundle();
            }
            return state;
        }
        NavigationItem setGuideId(int dataId) {
            this.guideId = dataId;
            return this;
        }
        /**
         * Removing the last key drops the map, which makes isConsumed true.
         */
        public String getParam(String key, String defaultValue) {
            if (this.extras == null) {
                return defaultValue;
            }
            String v = extras.remove(key);
            if (extras.size() == 0) {
                extras = null;
            }
            return v == null ? defaultValue : v;
        }

        void setSecondary(boolean secondary) {
            this.secondary = secondary;
        }

        /**
         * Drops the map once its last key is removed, which keeps isConsumed true for emptied
         * items.
         */
        NavigationItem removeExtra(String key) {
            if (extras != null) {
                extras.remove(key);
                if (extras.size() == 0) {
                    extras = null;
                }
            }
            return this;
        }

        /**
         * An empty value removes the key instead of storing it.
         */
        NavigationItem putExtra2(String key, String value) {
            if (!JGTextManager.isEmpty(value)) {
                if (extras == null) {
                    extras = new ParamMap();
                }
                extras.put(key, value);
                return this;
            }
            return removeExtra(key);
        }
        public String getName() {
            return name;
        }
        public String getDataPath() {
            return dataPath;
        }
        public void setDataPath(String dataPath) {
            this.dataPath = dataPath;
        }
        public String getDataUrl() {
            return dataUrl;
        }
        public void setDataUrl(String dataUrl) {
            this.dataUrl = dataUrl;
        }
        /**
         * Platform factory that rebuilds items from a Parcel.
         */
        public static final Parcelable.Creator<NavigationItem> CREATOR = new NavigationItemCreator();
        @Override
        public int describeContents() {

            return 0;
        }

        /**
         * Types 0, 2, 3, 4 and unknown types have no fragment name, and currentFragmentPair then
         * returns null for them.
         */
        String getFragmentName() {
            switch (type) {
                case 0:
                    return null;
                case 1:
                    return "ProjectFragment";
                case 5:
                    return "GuideFragment";
                case 6:
                    return "CardFragment";
                case 7:
                    return "PanoFragment";
                case 8:
                    return this.fragmentTag;
                case 9:
                    return "Card2Fragment";
            }
            return null;
        }

        /**
         * Looks the route up by itemId, not by guideId.
         */
        public RouteItem getGuideInfo() {
            return ProjectManager.getInstance().getDataStore().getSenda(itemId);
        }


        public int getItemId() {
            return itemId;
        }

        public String getTag(){
            return fragmentTag;
        }

        public int getLocationMode(){
            return locationModeSnapshot;
        }

        public int getSectionId() {
            return sectionId;
        }

        /**
         * -2 and -3 select the main and secondary program, which are retained before return. Other
         * negative ids yield null.
         */
        public Program getGuideEntry() {
            Program program = null;
            if(guideId < 0) {
                if (guideId == -2) {
                    program = ProjectManager.getInstance().getDataStore().getHeaderProgram();
                } else if (guideId == -3) {
                    program = ProjectManager.getInstance().getDataStore().getFooterProgram();
                }
                if (program != null) {
                    program.retainBase();
                }
                return program;
            } else {
                // Zero and positive ids are looked up directly, without an extra retain.
                return ProjectManager.getInstance().getDataStore().getProgram(guideId);
            }
        }

        public int getGuideId() {
            return guideId;
        }

        public String getTitle() {
            return title == null ? "" : title;
        }

        public Bundle getExtras() {
            return state;
        }

        int getType() {
            return type;
        }

        public boolean hasData() {
            return (!JGTextManager.isEmpty(dataPath) || !JGTextManager.isEmpty(dataUrl));
        }

        public boolean isAudioOn() {
            return  audioOn;
        }

        /**
         * Types 6, 7, 9 and any type above 9.
         */
        boolean isCardType(){
            return type >= 6 && type != 8;
        }

        boolean isDynamicTag(){
            return type == 8;
        }

        /**
         * An item without extras counts as processed, so setConsumed never writes into a null
         * map.
         */
        public boolean isConsumed(){
            return extras == null || extras.getBoolean("processed");
        }

        public void setConsumed(){
            if (isConsumed()){
                return;
            }
            extras.put("processed", "1");
        }

        /**
         * Types whose pages retain a guide in pushItem and release it when popped.
         */
        boolean needsGuide() {
            return type == 5 || type == 9 || type == 6 || type == 7;
        }

        /**
         * The layout depends on type: type 8 writes only its tag, home (type 1) writes none of the
         * optional fields, and each threshold above 1, 2, 3 and 5 adds more. Example: a type 5
         * item writes guideId, title, sectionId, subtitle and itemId but no name, tag, url or
         * path, so those come back null. Then come the two flags, the location snapshot, the
         * extras as twice their entry count followed by the pairs, and the Bundle.
         */
        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeInt(type);
            out.writeInt(hiddenCount);
            if (type == 8) { //writing data overlay with tag
                out.writeValue(fragmentTag);
            } else if (type > 1) {
                out.writeInt(guideId);
                out.writeValue(title);
                if (type > 2) {
                    out.writeInt(sectionId);
                    out.writeString(subtitle);
                    if (type > 3) {
                        out.writeInt(itemId);
                        if (type > 5) { //custom name and fragment tag
                            out.writeValue(name);
                            out.writeValue(fragmentTag);
                            out.writeValue(dataUrl);
                            out.writeValue(dataPath);
                        }
                    }
                }
            }
            out.writeByte((byte)(secondary ? 1 : 0));
            out.writeByte((byte)(audioOn ? 1 : 0));
            out.writeInt(locationModeSnapshot);
            if (extras != null && extras.size() > 0) {
                out.writeInt(extras.size() * 2);
                out.writeStringArray(extras.toPairs());
            } else {
                out.writeInt(0);
            }
            out.writeValue(state);


        }
    }



}
