/*
 * Describes one search result row: id, text, ficha card, screen type and an image. Gaps are filled
 * from the poi named by id_poi, and the screen type is derived last. getImage brackets the
 * drawable read with loadImage and unloadImage, and dispose drops the image for good.
 */
package com.meldetec.rutando.jg.content2;

import android.graphics.drawable.BitmapDrawable;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.database.CursorReader;
import com.meldetec.rutando.jg.media.PoiRecord;
import com.meldetec.rutando.jg.resource.CachedResource;
import com.meldetec.rutando.jg.resource.ImageResource;

import java.util.HashMap;

public class SearchEntry {
    private int id;
    private String text;
    private String card;
    private int type;
    private ImageResource imageResource;

    SearchEntry(CursorReader crs, HashMap<String, Poi> poiMap, int imageZoom) {
        id = crs.getInt("id");
        text = crs.getString(JGTextManager.getInstance().appendLanguage("texto"));
        card = crs.getString("ficha");
        // -1 marks a type not yet known; only the poi fallback or properScreenType below replaces
        // it.
        type = -1;
        imageResource = (ImageResource) CachedResource.getById(crs.getLong("image_res"), imageZoom, 0, true);
        // Missing text, card or image are taken from the linked poi
        if (imageResource == null || text.isEmpty() || card.isEmpty()) {
            String poiRef = crs.getString("id_poi");
            Poi attachedPoi = poiMap.get(poiRef);
            if (attachedPoi != null) {
                if (text.isEmpty())
                    text = attachedPoi.getDescription();
                if (card.isEmpty()) {
                    // Card and type come from the same poi so they match: a URL ficha gives 255,
                    // while any other keeps that poi's fichaFlags, -1 unless setFichaFlags changed
                    // it.
                    card = attachedPoi.getFicha();
                    type = attachedPoi.getFichaFlags();
                }
                if (imageResource == null)
                    imageResource = (ImageResource) CachedResource.getById(attachedPoi.getIconId(4), imageZoom, 0, true);
            }
        }
        // Runs whenever no poi supplied a type other than -1, for example when the row had its own
        // card.
        if (type == -1)
            type = PoiRecord.properScreenType(card, crs.getDatabase());
    }

    private void unloadImage() {
        if (imageResource != null)
            imageResource.release(2);
    }

    private void loadImage() {
        if (imageResource != null && !imageResource.loadFromCache())
            imageResource.retainLevel(2);
    }

    /**
     * After dispose, getImage returns null.
     */
    public void dispose() {
        if (imageResource != null) {
            imageResource.releaseBase();
            imageResource = null;
        }
    }

    public String getCard() {
        return card;
    }

    public int getType() {
        return type;
    }

    public BitmapDrawable getImage() {
        loadImage();
        BitmapDrawable result = null;
        if (imageResource != null)
            result = imageResource.getBitmapDrawable();
        unloadImage();
        return result;
    }

    public int getId() {
        return id;
    }

    public String getText() {
        return text;
    }
}
