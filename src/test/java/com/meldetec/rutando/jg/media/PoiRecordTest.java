/*
 * Checks, under Robolectric with a plain Application, that a POI card record built from the
 * installed sample content gives back its stored title, position, image, video, HTML and audio
 * file, and that the card's panoramas load with their POI links and face files. The record is
 * built with the language filter of an open MapGuide for the same guide number, so the guide is
 * opened first and closed last.
 */
package com.meldetec.rutando.jg.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.meldetec.rutando.jg.SampleContent;
import com.meldetec.rutando.jg.content2.MapGuide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PoiRecordTest {

    /**
     * The card of POI p1, opened from its guide as CardFragment2 does: texts, position, image,
     * video, HTML with the template, audio, panorama.
     */
    @Test
    public void readsThePoiCard() throws Exception {
        Context ctx = SampleContent.install();
        // Opened only to supply the language filter for the record's texts; its number must match
        // the 900 given to the record.
        MapGuide guide = new MapGuide(900);
        PoiRecord card = new PoiRecord(ctx, 900, "FICHA1", guide.getLanguageFilter());

        assertEquals("Catedral de Santa María", card.getTitle());
        assertEquals(41.0686, card.getLocation().lat, 1e-6);
        assertEquals("Fachada", card.getImages().get(0).getTitle());
        assertEquals("Archivo", card.getImages().get(0).getAuthor());
        assertEquals("http://localhost:8765/rutando/videos/catedral.mp4", card.getVideos().get(0).getUrl());
        assertEquals("<h1>Catedral</h1>", card.getMetadata().getHead().trim());
        String html = card.getMetadata().getHtml();
        // The body must carry both a template rule and the card's own text; passing html as the
        // message prints the whole page if it fails.
        assertTrue(html, html.contains("max-width") && html.contains("Templo románico"));
        assertTrue(card.audioFile().isFile());

        // The static loader is given the card id in lower case and the guide number, not the
        // record.
        ArrayList<Panorama> panos = PoiRecord.loadPanoramas("ficha1", 900);
        assertEquals(1, panos.size());
        assertTrue(panos.get(0).containsPoi("P2"));
        assertTrue(panos.get(0).getFaceFile(0).isFile());
        guide.close();
    }
}
