package com.meldetec.rutando.visita_siguenza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SKIntroLayoutTest {

    /**
     * The launcher's layout holds every view IntroActivity and SKIntroActivity look up, as the
     * types they cast to. The app's own custom views are stood in for by frames and checked by the
     * class name the layout asks for.
     */
    @Test
    public void introLayoutHasTheViewsTheScreenLooksUp() {
        Context context = RuntimeEnvironment.getApplication();
        final Map<Integer, String> customViews = new HashMap<>();
        LayoutInflater inflater = LayoutInflater.from(context).cloneInContext(context);
        inflater.setFactory2(new LayoutInflater.Factory2() {
            @Override
            public View onCreateView(View parent, String name, Context c, AttributeSet attrs) {
                if (!name.startsWith("com.meldetec.")) return null;
                View stand = new FrameLayout(c, attrs);
                customViews.put(stand.getId(), name);
                return stand;
            }

            @Override
            public View onCreateView(String name, Context c, AttributeSet attrs) {
                return onCreateView(null, name, c, attrs);
            }
        });
        View root = inflater.inflate(R.layout.activity_skintro, null);

        assertEquals("com.meldetec.library.extensions.gallery.JGGalleryView", customViews.get(R.id.backgroundGallery));
        assertEquals("com.meldetec.rutando.intro.JGView_Intro.BackgroundLinkView", customViews.get(R.id.backgroundLinkView));
        // BackgroundLinkView casts its parent and layout params to ConstraintLayout types.
        assertTrue(root.findViewById(R.id.backgroundLinkView).getParent() instanceof ConstraintLayout);

        for (int id : new int[]{R.id.btnAudio, R.id.btnNext, R.id.btnPrevious})
            assertTrue(root.findViewById(id) instanceof ImageButton);
        for (int id : new int[]{R.id.backgroundTitle, R.id.backgroundTransitionTitle, R.id.labelEnter, R.id.progressText})
            assertTrue(root.findViewById(id) instanceof TextView);
        assertTrue(root.findViewById(R.id.progressBar) instanceof SeekBar);
        assertTrue(root.findViewById(R.id.cancelButton) instanceof Button);
        for (int id : new int[]{R.id.centerBand, R.id.backgroundFootFrame, R.id.viewEnter})
            assertNotNull(root.findViewById(id));
        // The foot image's background is the placeholder for news without an icon.
        assertNotNull(root.findViewById(R.id.backgroundFootImage).getBackground());
        // The state frames start hidden and are faded in by setState.
        assertEquals(View.GONE, root.findViewById(R.id.serverUnavailableFrame).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.downloadingFrame).getVisibility());
    }
}
