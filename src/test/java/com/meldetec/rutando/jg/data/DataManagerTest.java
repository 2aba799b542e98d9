package com.meldetec.rutando.jg.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.meldetec.rutando.jg.SampleContent;
import com.meldetec.rutando.jg.content.ContentPack;
import com.meldetec.rutando.jg.content.LinkItem;
import com.meldetec.rutando.jg.content.Program;
import com.meldetec.rutando.jg.content2.RouteItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DataManagerTest {

    /**
     * The catalogue loads offline (ConnectionCheckTask's update(true)): guides with their state,
     * the program with its areas and their guides, the header program, links by group, and the
     * store product that puts guide 901 on sale.
     */
    @Test
    public void loadsTheCatalogue() throws Exception {
        SampleContent.install();
        DataManager data = new DataManager();

        assertTrue(data.update(true));
        assertEquals(1, data.getTimestamp());
        assertEquals(2, data.getSendaCount());
        RouteItem free = data.getSenda(900);
        assertEquals("Casco histórico", free.getTitle());
        assertEquals(4, free.getState());          // installed at its data version
        RouteItem sold = data.getSenda(901);
        assertTrue(sold.hasPendingTypes());        // on sale through package pack901
        assertFalse(free.hasPendingTypes());
        assertEquals("Guías de pago", sold.getAreaText());

        assertEquals(1, data.getProgramCount());
        Program program = data.getProgramAt(0);
        program.retainLevel(2);
        List<ContentPack> areas = program.getVisibleAreas();
        assertEquals(2, areas.size());
        ContentPack premium = areas.get(1);
        assertEquals("De pago", premium.getTitle());
        premium.retainLevel(2);
        assertEquals(Integer.valueOf(901), premium.getItems().get(0).getId());
        assertNotNull(data.getHeaderProgram());

        List<LinkItem> home = data.getLinks("HOME");
        assertEquals(2, home.size());
        assertEquals("Web", home.get(0).getText());
        assertEquals("tel:949000000", home.get(1).getUrl().getOriginalUrl());
    }
}
