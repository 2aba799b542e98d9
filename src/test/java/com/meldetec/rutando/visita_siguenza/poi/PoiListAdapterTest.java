/*
 * Loads guide 900 from the installed sample content and builds a PoiListAdapter over its POIs.
 * AsyncTask work runs inline, so one idle of the main looper finishes the load. One test types
 * accented search text. The other picks a combo item and passes its value to setQuery, as
 * ComboChangeListener does. The adapter filters on its own thread and publishes on the main
 * looper, so awaitVisible polls for the expected count and returns the visible POI ids as a string
 * such as "[p1, p4]".
 */
package com.meldetec.rutando.visita_siguenza.poi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.Spinner;

import com.meldetec.rutando.intro.JGView_00.JGComboView;
import com.meldetec.rutando.jg.SampleContent;
import com.meldetec.rutando.jg.content2.MapGuide;
import com.meldetec.rutando.jg.content2.Poi;
import com.meldetec.rutando.visita_siguenza.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PoiListAdapterTest {

    /**
     * Set by loadPois; comboSelectionFiltersByGroup reads its TIPO combo, so loadPois must run
     * first.
     */
    private MapGuide guide;

    /** The POI list panel keeps the POIs whose text holds every typed word, accents aside. */
    @Test
    public void searchTextKeepsTheMatchingPois() throws Exception {
        PoiListAdapter adapter = new PoiListAdapter(loadPois(), 0, RuntimeEnvironment.getApplication());

        // The accented "Castíllo" still matches p2 because accents are ignored.
        adapter.getFilter().filter("Castíllo");

        assertEquals("[p2]", awaitVisible(adapter, 1));
    }

    /** Picking a combo item filters the list by that item's group, as ComboChangeListener passes it on. */
    @Test
    public void comboSelectionFiltersByGroup() throws Exception {
        List<Poi> pois = loadPois();
        PoiListAdapter adapter = new PoiListAdapter(pois, 0, RuntimeEnvironment.getApplication());
        JGComboView combo = new JGComboView(RuntimeEnvironment.getApplication());
        final List<String> reported = new ArrayList<>();
        // Records each value reported and hands it to the adapter, the way ComboChangeListener
        // passes it on.
        combo.setListener((view, value) -> {
            reported.add(value);
            adapter.setQuery(value);
        });
        combo.setItem(guide.getCombo("TIPO"));
        Spinner spinner = combo.findViewById(R.id.itemList);
        int position = 0;
        // Finds the spinner position whose item id is 1; the combo must hold such an item.
        while (spinner.getAdapter().getItemId(position) != 1) {
            position++;
        }

        // Calls the listener directly so the selection is reported at once, without a layout pass.
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, position, 1);

        // The item with id 1 reports the value "tipo1".
        assertEquals("[tipo1]", reported.toString());
        assertEquals("[p1, p4]", awaitVisible(adapter, 2));
    }

    private List<Poi> loadPois() throws Exception {
        SampleContent.install();
        // Background work now runs at once on the calling thread, so the idle below completes
        // startLoad.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        guide = new MapGuide(900);
        guide.startLoad();
        shadowOf(Looper.getMainLooper()).idle();
        return guide.getPois(new Poi.UnexcludedFilter(true));
    }

    /** The filter runs on its own thread and publishes on the main one. */
    private static String awaitVisible(PoiListAdapter adapter, int count) throws InterruptedException {
        // Up to 100 rounds of 20 ms, about 2 s. It does not fail on timeout, so a wrong count
        // shows up in the caller's assertion with the ids actually visible.
        for (int i = 0; i < 100 && adapter.getVisiblePois().size() != count; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return Poi.toIds(adapter.getVisiblePois()).toString();
    }
}
