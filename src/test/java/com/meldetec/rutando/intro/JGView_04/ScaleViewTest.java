package com.meldetec.rutando.intro.JGView_04;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.View;

import com.meldetec.rutando.visita_siguenza.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ScaleViewTest {

    /** The map's scale bar rounds the length of its segments to a plain value and moves the marks to match. */
    @Test
    public void barSegmentsRoundToAPlainLength() {
        ScaleView scaleView = new ScaleView(RuntimeEnvironment.getApplication());
        scaleView.measure(View.MeasureSpec.makeMeasureSpec(301, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));

        // 3 m per pixel: a 100 px segment is 300 m, shown as 250 m.
        scaleView.setScale(3f);

        assertEquals(250f / 300f, scaleView.findViewById(R.id.imgScale).getScaleX(), 1e-4);
        assertEquals(250f / 3f, scaleView.findViewById(R.id.separator_1).getX(), 1e-3);
        assertEquals(250f, scaleView.findViewById(R.id.separator_2).getX(), 1e-3);
    }
}
