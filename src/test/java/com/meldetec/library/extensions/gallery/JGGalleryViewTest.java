/*
 * Drives JGGalleryView with a small text adapter and a recording listener, advancing Robolectric's
 * main looper so slide animations and the autoplay timer run. Both galleries are built from one
 * attribute set giving a 2-second slide interval and circular wrap. The listener keeps every
 * selected item and the last status reported, so the test reads the gallery only through its
 * callbacks.
 */
package com.meldetec.library.extensions.gallery;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meldetec.library.extensions.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JGGalleryViewTest {

    /**
     * One TextView per title, reused when convertView is given, so the items the listener records
     * are the title strings themselves.
     */
    static class Slides extends GalleryAdapter {
        final String[] titles;

        Slides(String... titles) {
            this.titles = titles;
        }

        @Override public int getCount() { return titles.length; }
        @Override public Object getItem(int position) { return titles[position]; }
        @Override public long getItemId(int position) { return position; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view = convertView != null ? (TextView) convertView : new TextView(parent.getContext());
            view.setText(titles[position]);
            return view;
        }
    }

    /**
     * Keeps the selected items in call order; state starts at -1 so that a reported 0 differs from
     * no report at all.
     */
    static class Recorder implements GalleryListener {
        final List<Object> selected = new ArrayList<>();
        int state = -1;

        @Override public void onItemSelected(int position, Object item) { selected.add(item); }
        @Override public void onScroll(float offset, Object left, Object center, Object right) { }
        @Override public void onStatusChanged(int state) { this.state = state; }
    }

    private static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Slides from the layout attributes: next/previous on demand, a circular wrap and the autoplay. */
    @Test
    public void slidesOnDemandAndByItself() {
        Application app = RuntimeEnvironment.getApplication();
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.slideShowInterval, "2")
                .addAttribute(R.attr.circular, "true")
                .build();
        // An empty circular gallery asks its adapter for no item.
        new JGGalleryView(app, attrs).setAdapter(new Slides());
        JGGalleryView gallery = new JGGalleryView(app, attrs);
        Recorder listener = new Recorder();
        gallery.setGalleryListener(listener);
        gallery.setAdapter(new Slides("a", "b", "c"));
        // Setting the adapter already reports status 2 before any slide is asked for.
        assertEquals(2, listener.state);

        gallery.showNext();
        advance(500);
        gallery.showPrevious();
        advance(500);
        gallery.showPrevious();
        advance(500);
        // The first entry comes from setAdapter selecting position 0. Next gives b, previous goes
        // back to a, and a second previous wraps from index 0 to the last title, c. Each 500 ms
        // idle lets one slide finish before the next call.
        assertEquals("[a, b, a, c]", listener.selected.toString());

        // The next slide starts by itself 2 s after the last one ended.
        advance(1500);
        // Only 2000 ms have passed since the wrap to c started, so autoplay has not moved yet.
        assertEquals(4, listener.selected.size());
        advance(2000);
        // Autoplay runs forward from c and wraps to a as the fifth selection.
        assertEquals("a", listener.selected.get(4));

        // Deactivating reports status 0 and stops autoplay, so 5 s more add no selection.
        gallery.deactivate();
        assertEquals(0, listener.state);
        advance(5000);
        assertEquals(5, listener.selected.size());
    }
}
