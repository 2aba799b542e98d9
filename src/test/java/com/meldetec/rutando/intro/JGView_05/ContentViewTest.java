/*
 * Builds a ContentView from an installed sample guide card and checks its body. The header HTML is
 * loaded into a WebView, the audio player is visible, and the slideshow's next button is enabled.
 */
package com.meldetec.rutando.intro.JGView_05;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.view.View;
import android.webkit.WebView;

import com.meldetec.rutando.jg.SampleContent;
import com.meldetec.rutando.jg.content2.MapGuide;
import com.meldetec.rutando.jg.media.PoiRecord;
import com.meldetec.rutando.visita_siguenza.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ContentViewTest {

    /** The card's body shows its HTML pages and its audio; its three images get the slideshow buttons. */
    @Test
    public void cardShowsItsPagesAndAudio() throws Exception {
        Context ctx = SampleContent.install();
        // Every media source reports a 60000 ms duration and no preparation delay, so the card's
        // audio can be prepared under the shadow player.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The card ficha1 of guide 900, read with that guide's language filter.
        PoiRecord card = new PoiRecord(ctx, 900, "ficha1", new MapGuide(900).getLanguageFilter());
        ContentView content = new ContentView(ctx);

        content.setCard(card, false);

        WebView header = content.findViewById(R.id.headerContent);
        // The header is checked through the HTML last passed to loadDataWithBaseURL.
        assertTrue(shadowOf(header).getLastLoadDataWithBaseURL().data.contains("<h1>Catedral</h1>"));
        assertEquals(View.VISIBLE, content.findViewById(R.id.audioPlayer).getVisibility());
        // With three images, next must be enabled at the start of the slideshow.
        assertTrue(content.findViewById(R.id.btnSlideshowNext).isEnabled());
    }
}
