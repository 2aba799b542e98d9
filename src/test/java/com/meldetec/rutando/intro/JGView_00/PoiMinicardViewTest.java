/*
 * Checks that PoiMinicardView's next and previous buttons report neighbouring POI ids from the
 * navigation list through onPoiIdSelect. No POI is shown, and stepping wraps at both ends.
 */
package com.meldetec.rutando.intro.JGView_00;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.widget.TextView;

import com.meldetec.rutando.jg.content2.Poi;
import com.meldetec.rutando.visita_siguenza.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PoiMinicardViewTest {

    /** The minicard's next/previous buttons ask for the neighbouring POI ids, wrapping at the ends. */
    @Test
    public void navigationButtonsStepThroughTheListAndWrap() {
        PoiMinicardView card = new PoiMinicardView(RuntimeEnvironment.getApplication());
        final List<String> selected = new ArrayList<>();
        card.setListener(new PoiMinicardListener() {
            @Override
            public void onCardClick(PoiMinicardView view) {
            }

            @Override
            public void onPoiSelect(PoiMinicardView view, Poi poi) {
            }

            @Override
            public void onPoiIdSelect(PoiMinicardView view, String poiId) {
                // Records each id in the order the buttons produce them.
                selected.add(poiId);
            }
        });
        // The host sets the list's title and format before the first POI.
        card.setNavigationListTitle("Monumentos");
        card.setNavigationCatFormat("%s - %s");
        assertEquals("Monumentos", ((TextView) card.findViewById(R.id.navigationTitle)).getText().toString());
        // Only ids are given, so the buttons can only report ids, not POI objects.
        card.setNavigationList(Arrays.asList("a", "b", "c"));

        // Without a current POI the index counts as the first entry.
        card.findViewById(R.id.btnNavNext).performClick();
        card.findViewById(R.id.btnNavNext).performClick();
        card.findViewById(R.id.btnNavNext).performClick();
        card.findViewById(R.id.btnNavPrevious).performClick();

        // Starting from index 0 (a), next gives b, next gives c, next wraps to a, and previous
        // wraps back to c.
        assertEquals(Arrays.asList("b", "c", "a", "c"), selected);
    }
}
