/*
 * Holds one pois_metadata row: its id plus an optional head HTML resource and a body HTML
 * resource, both fetched through CachedResource. The first construction also loads a shared HTML
 * template from a raw app resource into a static HtmlResource field. A failed read is only logged
 * and leaves that field null, so the next construction tries again.
 */
package com.meldetec.rutando.jg.media;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.database.CursorReader;
import com.meldetec.rutando.jg.resource.CachedResource;
import com.meldetec.rutando.jg.resource.HtmlResource;
import com.meldetec.rutando.visita_siguenza.R;

import java.io.InputStream;

public class PoiMetadata {

    private String id;
    private HtmlResource head;
    private HtmlResource html;

    PoiMetadata(Context ctx, CursorReader reader, int sourceId) {
        if (HtmlResource.templateValue == null)
            try {
                Resources res = ctx.getResources();
                InputStream is = res.openRawResource(R.raw.plantilla);
                HtmlResource.templateValue = JGTextManager.readStream(is);
                is.close();
            } catch (Exception e) {
                Log.e("BDGuideCardMetadata", "error reading template " + e.getMessage());
            }
        id = reader.getString("id");
        // head is null when the row sets emptyHead, and a missing emptyHead value counts as false.
        head = reader.getBooleanOrDefault("emptyHead", false) ? null :
                (HtmlResource) CachedResource.getById(reader.getLong("head_res"), sourceId, 5, true);
        html = (HtmlResource) CachedResource.getById(reader.getLong("html_res"), sourceId, 5, true);
    }

    private String renderText(HtmlResource res) {
        if( res == null)
            return null;
        // The text is read under a level-2 hold that is released right after, so the caller gets
        // only the string and keeps no hold.
        res.retainLevel(2);
        String text = res.getHtml();
        res.release(2);
        return text;
    }

    public String getHtml() {
        return renderText( html);
    }


    public String getHead() {
        return renderText(head);
    }

    public String getMetadataId() {
        return id;
    }
}
