/*
 * Builds a GpsListFragment from three options and calls onCreateView directly, with no activity or
 * fragment manager. It then clicks the adapter's rows. A filter refuses the option with id 2, so
 * clicking its row leaves getExtras null, while clicking the last row returns that option's id.
 * The ids are out of list order, so the result must come from the option's id and not from the row
 * position.
 */
package com.meldetec.rutando.visita_siguenza.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.rutando.visita_siguenza.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GpsListFragmentTest {

    /** The GPS panel returns the picked option's id; an option its filter refuses gives no result. */
    @Test
    public void pickingAnOptionReturnsItsIdUnlessTheFilterRefusesIt() {
        Application app = RuntimeEnvironment.getApplication();
        JGTextManager.init(app, R.string.class);
        // Row 0 has id 0, row 1 has id 2 and row 2 has id 1.
        Option off = new Option(0, "Off", "No position");
        Option real = new Option(2, "GPS", "Device position");
        Option simulated = new Option(1, "Simulated", "Long-press the map");
        // The selected option's row should show its frameView as selected.
        off.setSelected(true);
        GpsListFragment panel = GpsListFragment.newInstance(Arrays.asList(off, real, simulated));
        // Refuses id 2, which is row 1.
        panel.setFilter(option -> option.getOptionId() != 2);

        View root = panel.onCreateView(LayoutInflater.from(app), null, null);
        ListView list = root.findViewById(R.id.listView);
        View offRow = list.getAdapter().getView(0, null, list);
        assertEquals("Off", ((TextView) offRow.findViewById(R.id.titleLabel)).getText().toString());
        assertTrue(offRow.findViewById(R.id.frameView).isSelected());

        list.getAdapter().getView(1, null, list).performClick();
        // A null extras bundle means the panel gives no result.
        assertNull(panel.getExtras());

        list.getAdapter().getView(2, null, list).performClick();
        // Row 2 holds id 1, so the bundle carries 1, not the position 2.
        assertEquals(1, panel.getExtras().getInt("optionId"));
    }
}
