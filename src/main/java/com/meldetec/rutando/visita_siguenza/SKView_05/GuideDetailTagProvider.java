/*
 * Builds the banner tag list of a route for the CardFragment2 screen. It starts with whatever
 * JGTextManager.appendNumberedLines adds for the title under "guide" with argument 2. Then come
 * the literal "guide", the title, the literal "guidePackage" and the area text.
 */
package com.meldetec.rutando.visita_siguenza.SKView_05;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.rutando.intro.JGView_05.CardFragment2;
import com.meldetec.rutando.jg.content2.RouteItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Provee los tags de la guia
 */

public class GuideDetailTagProvider extends CardFragment2 {

    @Override
    protected List<String> getBannerTags(RouteItem route) {

        String text = route.getTitle();
        List<String> tags = new ArrayList<String> ();


        // Runs before the fixed entries, so anything it appends comes first in the list.
        JGTextManager.appendNumberedLines("guide", text, 2, tags);

        tags.add("guide");
        tags.add(route.getTitle());
        tags.add("guidePackage");
        tags.add(route.getAreaText());
        return tags;

    }

}
