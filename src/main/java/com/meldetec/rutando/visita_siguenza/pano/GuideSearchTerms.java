/*
 * Builds the banner texts for an AR screen from a route item: first the lines that
 * JGTextManager.appendNumberedLines adds for the "guide" prefix and the item's title, then four
 * more entries.
 */
package com.meldetec.rutando.visita_siguenza.pano;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.rutando.jg.content2.RouteItem;
import com.meldetec.rutando.jg.ar.ArScreen;

import java.util.ArrayList;
import java.util.List;

public class GuideSearchTerms extends ArScreen {
	@Override protected List<String> getBannerTexts(RouteItem routeItem) {
    	final String guideKey = routeItem.getTitle();
    	List<String> terms = new ArrayList<String>();
    	JGTextManager.appendNumberedLines("guide",guideKey,2,terms);
    	// The four entries after the numbered lines alternate a fixed label with a value taken
    	// from the route item.
    	terms.add("guide");
    	terms.add(routeItem.getTitle());
    	terms.add("guidePackage");
    	terms.add(routeItem.getAreaText());
    	return terms;
    }
}
