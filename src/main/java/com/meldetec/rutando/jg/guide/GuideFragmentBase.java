/*
 * Shows a horizontal list of content packages, a two-column grid of the selected package's guide
 * items plus group links, and a paged links gallery with indicator buttons. initWithItem drives
 * setup: it loads settings and fade animations, builds the package list only when the navigation
 * item has a guide entry (the guide grid follows only when there are packages), and builds the
 * gallery from the main link group. Package changes go through switchPackage, which fades the grid
 * out, swaps the data when the fade ends and fades back in. Packs are retained at level 2 while
 * shown and released in clearPackage and onDestroyView.
 */
package com.meldetec.rutando.jg.guide;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.ViewUtils;
import com.meldetec.library.extensions.gallery.GalleryListener;
import com.meldetec.library.extensions.gallery.JGGalleryView;
import com.meldetec.library.extensions.plist.SettingsManager;
import com.meldetec.rutando.intro.AdapterBinder;
import com.meldetec.rutando.intro.GalleryPageChangeListener;
import com.meldetec.rutando.intro.JGMainActivity.NavigationItem;
import com.meldetec.rutando.intro.JGView_00.BaseJGFragment;
import com.meldetec.rutando.intro.JGView_00.SpacingItemDecoration;
import com.meldetec.rutando.jg.download.DownloadObserver;
import com.meldetec.rutando.jg.download.ProjectManager;
import com.meldetec.rutando.jg.content.ContentPack;
import com.meldetec.rutando.jg.content.LinkItem;
import com.meldetec.rutando.jg.content.Program;
import com.meldetec.rutando.jg.content2.RouteItem;
import com.meldetec.rutando.visita_siguenza.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public abstract class GuideFragmentBase extends BaseJGFragment {
  RecyclerView packageList;
  protected RecyclerView guideList;
  LinearLayoutManager packageLayoutManager;
  ImageButton indicatorButtons[];
  JGGalleryView linksGallery;

  int guideCount;
  /**
   * Pack whose items fill the guide grid; retained at level 2 while current and released by
   * clearPackage.
   */
  protected ContentPack currentPackage;
  /**
   * Pack waiting for the fade-out to finish; SwapAnimationListener applies it when the fade ends.
   */
  private ContentPack pendingPackage;

  private Animation fadeInAnimation;
  private Animation fadeOutAnimation;

  private List<LinkItem> groupLinks;
  private Program link;

  int linkCount;
  /**
   * Position of the highlighted indicator button, or -1 while none is highlighted.
   */
  int selectedIndex;

  private RecyclerView.OnItemTouchListener packageScrollListener = new RecyclerTouchListener(this);
  protected GuideListCallback linkClickListener = new GuideActionHandler(this);
  private GalleryPageChangeListener linkSelectListener = new LinkSelectHandler(this);
  private AdapterBinder packageSelectListener = new PackageSelectHandler(this);

  LinearLayout indicatorLayout;
  private boolean hideWhenBlocked;
  private final ViewTreeObserver.OnGlobalLayoutListener guideLayoutListener = new ButtonSizeLayoutListener(this);
  protected DownloadObserver guideDataListener = new DownloadEventListener(this);
  private GalleryListener galleryPageListener = new GalleryPageListener(this);

  HashSet<Integer> blockedIds;
  private RecyclerView.OnScrollListener guideScrollListener = new PackageScrollListener(this);
  /**
   * Width in pixels of each indicator button.
   */
  int circleMaxSize;
  private final View.OnClickListener helpButtonClickListener = new SelectClickListener(this);

  protected View initWithItem(View v, NavigationItem item) {
    // Read before any setup because createIndicatorButton uses it while setupLinksGallery builds
    // the indicators.
    circleMaxSize = getResources().getDimensionPixelSize(R.dimen.view_link_circle_maxsize);
    if (item != null) {
      notifyHostItem(1);
      Bundle args = item.getExtras();


      // Guide project list
      hideWhenBlocked = SettingsManager.getInstance().getBoolean("hideGuidesWhenBlocked", false);
      blockedIds = new HashSet<>();

      fadeOutAnimation = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
      fadeOutAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
      fadeInAnimation = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
      fadeInAnimation.setInterpolator(new AccelerateDecelerateInterpolator());

      // Only the fade-out has a listener; its end triggers the data swap and then the fade-in.
      fadeOutAnimation.setAnimationListener(new SwapAnimationListener());

      link = item.getGuideEntry();
      if (link != null) {
        // Paired with release(2) in onDestroyView.
        link.retainLevel(2);
        // Without extras this passes -1, and a bundle lacking the key yields 0; setupPackageList
        // sends both to the first package.
        setupPackageList(v, args != null ? args.getInt("selectedPackage") : -1);
      }

      String mainLink = SettingsManager.getInstance()
          .getString("mainLink", "");
      mainLink = JGTextManager.getInstance().translate(mainLink);
      // The gallery is built whether or not the item had a guide entry.
      List<LinkItem> carouselData = ProjectManager.getInstance().getDataStore().getLinks(mainLink);
      if (carouselData != null) {
        setupLinksGallery(v, carouselData);
      }
    }
    return v;
  }

  private ArrayList<RouteItem> filterVisible(ArrayList<RouteItem> items) {
    // With hiding on, items in state 0 are left out of a new list, e.g. states [0, 2, 1] keep the
    // last two; with hiding off or a null input the same list object comes back unchanged.
    if (hideWhenBlocked && items != null) {
      ArrayList<RouteItem> result = new ArrayList<>(items.size());
      for (RouteItem item : items) {
        if (item.getState() != 0) {
          result.add(item);
        }
      }
      return result;
    } else {
      return items;
    }
  }

  private class SwapAnimationListener implements Animation.AnimationListener {
    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
      // Runs after the fade-out so the grid is invisible while its data changes; the touch
      // listener is removed again before the fade-in starts.
      setPackage(pendingPackage);
      setScrollListenerEnabled(true);
      guideList.startAnimation(fadeInAnimation);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
  }

  @Override
  public boolean isOverlay() {
    return true;
  }

  protected void setupGuideList(View v) {
    guideList = (RecyclerView) v.findViewById(R.id.guideList);
    if (guideList != null) {
      if (ProjectManager.isInitialized()) {
        ProjectManager.getInstance().addListener(guideDataListener);
      }

      // currentPackage may still be null here, giving a null item list and a guideCount of 0.
      ArrayList<RouteItem> items = currentPackage != null ? filterVisible(currentPackage.getItems()) : null;

      String mainLink = SettingsManager.getInstance()
          .getString("mainLinkGroup", "");
      mainLink = JGTextManager.getInstance().translate(mainLink);
      guideCount = items != null ? items.size() : 0;
      groupLinks = ProjectManager.getInstance().getDataStore().getLinks(mainLink);

      guideList.setHasFixedSize(true);
      // Two columns; SpanSizeProvider decides how many columns each cell spans.
      GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 2);
      layoutManager.setSpanSizeLookup(new SpanSizeProvider(this));
      guideList.setLayoutManager(layoutManager);
      // The spacing is built from the item count at setup time; setPackage later updates
      // guideCount but does not replace this decoration.
      guideList.addItemDecoration(new SpacingItemDecoration(getContext().getResources().getDimensionPixelSize(R.dimen.view_padding_6),
          getContext().getResources().getDimensionPixelSize(R.dimen.view_padding_6), guideCount, 2));


      GuideLinkAdapter adapter = new GuideLinkAdapter(items, groupLinks);
      adapter.setListener(linkClickListener);
      guideList.setAdapter(adapter);
    }
  }

  protected void setupLinksGallery(View v, List<LinkItem> carouselData) {
    linksGallery = (JGGalleryView) v.findViewById(R.id.linksGallery);
    if (linksGallery != null) {
      LinkGalleryAdapter adapter = new LinkGalleryAdapter(carouselData);
      adapter.setListener(linkSelectListener);

      linksGallery.setAdapter(adapter);
      linkCount = carouselData.size();
      selectedIndex = -1;

      indicatorLayout = (LinearLayout) v.findViewById(R.id.imageIndicator);
      if (indicatorLayout != null) {
        // The layout listener is attached only with two or more links; with zero or one the
        // indicator row is hidden, though its buttons are still created.
        if (linkCount > 1) {
          ViewTreeObserver treeObserver = indicatorLayout.getViewTreeObserver();
          treeObserver.addOnGlobalLayoutListener(guideLayoutListener);
        } else {
          indicatorLayout.setVisibility(View.GONE);
        }

        indicatorButtons = new ImageButton[linkCount];
        for (int i = 0; i < linkCount; i++) {
          indicatorButtons[i] = createIndicatorButton(i);
          indicatorLayout.addView(indicatorButtons[i]);
        }
        // Page changes reach galleryPageListener only when the indicator row exists, since
        // indicatorButtons is created only in this branch.
        linksGallery.setGalleryListener(galleryPageListener);
        if (linkCount > 0) {
          // Highlights the first indicator, moving selectedIndex from -1 to 0.
          selectIndicator(0);
        }
      }
    }
  }

  // Fades the guide list out; the new package is applied when the animation ends
  void switchPackage(final ContentPack resource) {
    // Asking for the current pack again does nothing, so repeated selection does not restart the
    // fade.
    if (currentPackage != resource) {
      if (guideList != null) {
        // The touch listener stays attached for the whole fade until SwapAnimationListener
        // re-enables scrolling.
        setScrollListenerEnabled(false);
        pendingPackage = resource;
        // Stops any animation still running on the grid before the fade-out starts.
        guideList.clearAnimation();
        guideList.startAnimation(fadeOutAnimation);
      } else {
        // With no grid there is nothing to animate, so the pack is applied at once.
        setPackage(resource);
      }
    }
  }

  // Disabling attaches the touch listener to both lists, enabling detaches it again
  void setScrollListenerEnabled(boolean active) {
    if (active) {
      if (packageList != null) {
        packageList.removeOnItemTouchListener(packageScrollListener);
      }
      if (guideList != null) {
        guideList.removeOnItemTouchListener(packageScrollListener);
      }
    } else {
      if (packageList != null) {
        packageList.addOnItemTouchListener(packageScrollListener);
      }
      if (guideList != null) {
        guideList.addOnItemTouchListener(packageScrollListener);
      }
    }
  }

  private void setupPackageList(View v, int selectedPackage) {
    packageList = (RecyclerView) v.findViewById(R.id.guidePackageList);
    if (packageList != null) {
      packageList.setHasFixedSize(true);
      packageLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
      packageList.setLayoutManager(packageLayoutManager);

      PackageAdapter elementAdapter = new PackageAdapter(filterPackages(link.getVisibleAreas()));
      // Only ids above 0 are looked up; otherwise, or when findPosition gives a negative position,
      // the first package is selected.
      int currentIndex = selectedPackage > 0 ? elementAdapter.findPosition(selectedPackage) : -1;
      elementAdapter.setSelectListener(packageSelectListener);
      elementAdapter.select(currentIndex >= 0 ? currentIndex : 0);
      packageList.setAdapter(elementAdapter);
      packageList.addOnScrollListener(guideScrollListener);

      // The guide grid is built only when at least one package is left after filtering.
      if (elementAdapter.getItemCount() > 0) {
        setupGuideList(v);
      }
    }
  }

  void clearPackage() {
    if (currentPackage != null) {
      // Balances the retainLevel(2) done in setPackage.
      currentPackage.release(2);
      currentPackage = null;
    }
  }

  private void setPackage(ContentPack resource) {
    // Retaining the new pack before clearPackage releases the old one keeps a pack that is both
    // old and new from being released in between.
    if (resource != null) resource.retainLevel(2);
    if (guideList != null && guideList.getAdapter() != null) {
      ArrayList<RouteItem> data = resource != null ? filterVisible(resource.getItems()) : null;

      guideCount = data != null ? data.size() : 0;

      GuideLinkAdapter linkAdapter = (GuideLinkAdapter) guideList.getAdapter();
      linkAdapter.setData(data, groupLinks);

      // GridLayoutManager extends LinearLayoutManager, so the cast holds for the grid from
      // setupGuideList; this returns the grid to its first row for the new data.
      if (guideList.getLayoutManager() != null) {
        ((LinearLayoutManager) guideList.getLayoutManager()).scrollToPositionWithOffset(0, 0);
      }
    }
    clearPackage();
    currentPackage = resource;
  }

  @Override
  public void onDestroyView() {
    // The links gallery is set up whether or not the item had a guide entry. Everything else below
    // is only set up when the item had a guide entry, so that teardown runs only then.
    // Each adapter is detached from its view before it is released.
    if (linksGallery != null) {
      LinkGalleryAdapter adapter = (LinkGalleryAdapter) linksGallery.getAdapter();
      linksGallery.setAdapter(null);
      if (adapter != null) {
        adapter.releaseAll();
      }
    }
    if (link != null) {
      if (packageList != null) {
        PackageAdapter elementAdapter = (PackageAdapter) (packageList.getAdapter());
        packageList.setAdapter(null);
        packageList.clearOnScrollListeners();
        if (elementAdapter != null) {
          elementAdapter.releaseAll();
        }
        if (guideList != null) {
          if (ProjectManager.isInitialized()) {
            ProjectManager.getInstance().removeListener(guideDataListener);
          }
          GuideLinkAdapter linkAdapter = (GuideLinkAdapter) (guideList.getAdapter());
          guideList.setAdapter(null);
          if (linkAdapter != null) {
            linkAdapter.releaseAll();
          }
        }
      }
      // Balances the retainLevel(2) done on the guide entry in initWithItem.
      link.release(2);
      link.releaseBase();
      link = null;
    }
    super.onDestroyView();
  }


  // Filter the resource ids that we don't want to be shown
  private ArrayList<ContentPack> filterPackages(ArrayList<ContentPack> packages) {
    String listIds = SettingsManager.getInstance()
        .getString("guidePackagesFilter", "");
    // An empty setting keeps the package list as it is, without copying.
    if (JGTextManager.isEmpty(listIds)) {
      return packages;
    }

    ArrayList<Integer> rawFilter = JGTextManager.splitToIntegers(listIds, ",");
    // A value of "3,7" removes packs whose resource is 3 or 7; if parsing returns null the set is
    // empty and every pack is kept in a new list.
    HashSet<Integer> filter = rawFilter != null ? new HashSet<>(rawFilter) : new HashSet<Integer>();
    ArrayList<ContentPack> result = new ArrayList<>(packages.size());
    for(ContentPack pack: packages) {
      if (!filter.contains(pack.getResource())) {
        result.add(pack);
      }
    }
    return result;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (currentPackage != null) {
      // Stored under the same key that initWithItem reads from the navigation item's extras.
      outState.putInt("selectedPackage", currentPackage.getResource());
    }
  }

  @Override
  public void onStart() {
    if (linksGallery != null) {
      // Paired with markDirty in onStop.
      linksGallery.refresh();
    }
    super.onStart();
  }

  @Override
  public void onStop() {
    if (linksGallery != null) {
      linksGallery.markDirty();
    }
    super.onStop();
  }

  final void selectIndicator(int index) {
    // Switching from 2 to 0 clears button 2 and sets button 0; the index must lie within
    // indicatorButtons, which exists only when the indicator row was found.
    if (selectedIndex != index) {
      if (selectedIndex != -1) {
        ViewUtils.setSelectedState(indicatorButtons[selectedIndex], false);
      }
      selectedIndex = index;
      ViewUtils.setSelectedState(indicatorButtons[selectedIndex], true);
    }
  }

  private ImageButton createIndicatorButton(int position) {
    ImageButton imageView = new ImageButton(getContext());
    imageView.setImageResource(R.drawable.view_help_button);
    // The tag holds the button's position, since every button shares one click listener.
    imageView.setTag(position);
    ViewUtils.setBackground(imageView, (Drawable) null);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(circleMaxSize, ViewGroup.LayoutParams.WRAP_CONTENT);
    params.gravity = Gravity.CENTER_VERTICAL;
    imageView.setLayoutParams(params);
    imageView.setOnClickListener(helpButtonClickListener);
    return imageView;
  }

}
