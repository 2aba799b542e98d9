/*
 * Adjusts the guide screen for this app. It uses a right-side slide animation for
 * "MapRefFragment", hides the links and vive buttons completely rather than leaving space for
 * them, and supplies four navigation keys. updateContent tells the map which edges are covered by
 * the scale view and the minicard.
 */
package com.meldetec.rutando.visita_siguenza.fragment;

import android.util.Pair;
import android.view.View;

import com.meldetec.library.extensions.ViewUtils;
import com.meldetec.rutando.intro.JGUtilManager.BitmapManager;
import com.meldetec.rutando.intro.JGView_04.GuideFragment;
import com.meldetec.rutando.visita_siguenza.R;

import java.util.ArrayList;
import java.util.List;

public class MapFragment extends GuideFragment {

    @Override
    protected Pair<Integer,Integer> getFragmentAnimations(String tag) {
        switch (tag) {
            case "MapRefFragment":
                return new Pair<>(R.animator.fragment_slide_in_right, R.animator.fragment_slide_out_right);
            default:
                return super.getFragmentAnimations(tag);
        }
    }

    @Override
    protected void setLinksVisible(boolean visible) {
        ViewUtils.setVisibility(buttonLinks, visible ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void setViveVisible(boolean visible) {
        ViewUtils.setVisibility(buttonVive, visible ? View.VISIBLE : View.GONE);
    }

    @Override
    protected List<String> getNavigationKeys() {
        // The four entries alternate fixed labels with values from routeState: "guide", the route
        // title, "guidePackage", the area text.
        List<String> array = new ArrayList<>(4);
        array.add("guide");
        array.add(routeState.getTitle());
        array.add("guidePackage");
        array.add(routeState.getAreaText());
        return array;
    }

    @Override
    protected void updateContent(){
        View v = getView();
        // The method does nothing until the fragment has a view and a map; it must be called again
        // once both exist.
        if(v == null || mapView == null) return;
        float density = BitmapManager.getInstance().getDensity();
        // 40 density-independent pixels converted to pixels; at density 2.0 this is 80 px, used
        // for the side margins and added to the top and bottom insets.
        int safeArea = (int) (40 * density);

        View view = v.findViewById(R.id.scaleView);
        int topSafe = 0;
        // Without a scale view, the top inset stays 0; with its top at 20 px and density 2.0, it
        // becomes 100.
        if(view != null) topSafe = view.getTop() + safeArea;

        view = null;
        // The minicard is taken into account only once ready is set; before that, the bottom inset
        // stays 0.
        if(ready)
            view = v.findViewById(R.id.minicardView);
        int bottomSafe = 0;
        if(view != null) {
            // bottom inset: part of the map covered by the minicard
            int minicardBottom = ((View)mapView.getParent()).getTop() + mapView.getBottom();
            // Example: map parent top 0, map bottom 1000, root height 1000, minicard height 200,
            // safeArea 80 gives 1000 - (1000 - 200 - 80) = 280.
            bottomSafe = minicardBottom - (v.getHeight() - view.getHeight() - safeArea);
        }
        mapView.setVisibleMargins(safeArea,topSafe,safeArea,bottomSafe);
    }


}
