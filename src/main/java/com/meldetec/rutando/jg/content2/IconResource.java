/*
 * Holds one icon image, looked up by text reference in the iconos table, with two retain levels
 * selected by mask bits. Bit 1 drives level 0, which reads the row and picks the cached
 * ImageResource at this holder's size. Bit 2 drives level 1, which calls retainLevel(2) on that
 * image unless loadFromCache reports true. The retain, load and release methods are synchronized,
 * so level counts and the image field change together.
 */
package com.meldetec.rutando.jg.content2;

import android.graphics.drawable.BitmapDrawable;

import com.meldetec.library.extensions.database.CursorReader;
import com.meldetec.library.extensions.database.JGDatabase;
import com.meldetec.library.extensions.database.JGDatabaseManager;
import com.meldetec.rutando.jg.resource2.ResourceHolder;
import com.meldetec.rutando.jg.resource2.ResourceListener;
import com.meldetec.rutando.jg.resource.CachedResource;
import com.meldetec.rutando.jg.resource.ImageResource;

public class IconResource extends ResourceHolder<String> {

    private ImageResource resource;
    private int size;

    public IconResource(String textreference, int size) {
        super(textreference);
        this.size = size;
    }

    /**
     * Reads only the first matching row. With no row, resource keeps its previous value, which is
     * null on a fresh holder. The cursor is closed in both cases.
     */
    private void loadFromDatabase(JGDatabase db) {
        CursorReader crs = db.queryWithArgs("SELECT * FROM iconos WHERE id = ?", new String[]{value});
        if (crs.moveToNext())
            loadFromCursor(crs);
        crs.close();
    }

    private void loadFromCursor(CursorReader crs) {
        // image_res holds the cached resource id; the cast expects getById to return an
        // ImageResource for it.
        resource = (ImageResource) CachedResource.getById(crs.getLong("image_res"), this.size, 0, true);
    }

    private void retainIcon() {
        releaseItem(resource, 2);
    }

    private void releaseIcon() {
        releaseItem(resource, 1);
    }

    private void cancelPendingLoad() {
        if (resource != null && !resource.loadFromCache())
            resource.retainLevel(2);
    }

    /**
     * Uses pooled database 7 for this size. If none is pooled or it fails to open, nothing is
     * read.
     */
    private void fetchFromDatabase() {
        JGDatabase guideDb = JGDatabaseManager.getInstance().getPooledDatabase(7, this.size);
        if (guideDb != null && guideDb.open()) {
            loadFromDatabase(guideDb);
            guideDb.closeConnection();
        }
    }

    @Override
    public int getLevelCount() {
        return 2;
    }

    @Override
    public synchronized void retainWith(int mask, ResourceListener l) {
        if ((mask & 1) != 0) {
            if (retainCount(0))
                fetchFromDatabase();
            notifyUnloaded(l, 0);
        }

        if ((mask & 2) != 0) {
            if (retainCount(1))
                cancelPendingLoad();
            notifyUnloaded(l, 1);
        }

    }

    @Override
    public synchronized void loadInto(JGDatabase db, int mask) {
        // The null check runs before the mask is looked at, so a null db throws even for mask 0.
        if (db == null)
            throw new NullPointerException("db == null");
        if ((mask & 1) != 0 && retainCount(0))
            loadFromDatabase(db);
        if ((mask & 2) != 0 && retainCount(1))
            cancelPendingLoad();
    }

    @Override
    public synchronized void loadInto(CursorReader rs, int mask) {
        if (rs == null)
            throw new NullPointerException("rs == null");
        if ((mask & 1) != 0 && retainCount(0)) {
            loadFromCursor(rs);
        }
        if ((mask & 2) != 0 && retainCount(1))
            cancelPendingLoad();
    }

    @Override
    public int getLevelMask() {
        return 3;
    }

    @Override
    public synchronized void releaseWith(int mask, ResourceListener l) {
        // Levels go down in reverse of retainWith's order: bit 2 (level 1) first, then bit 1
        // (level 0), after filterLevels narrows the mask.
        int rm = filterLevels(mask);
        if ((rm & 2) != 0) {
            if (freeLevel(1))
                retainIcon();
            notifyLoaded(l, 1);
        }
        if ((rm & 1) != 0) {
            if (freeLevel(0))
                releaseIcon();
            notifyLoaded(l, 0);
        }
    }

    /**
     * Null while no image resource is held, for example before level 0 has found a row.
     */
    public BitmapDrawable getDrawable() {
        return (resource != null) ? resource.getBitmapDrawable() : null;
    }

    protected long getResourceId() {
        // 0 when no image is held.
        return (resource != null) ? resource.getResource().getId() : 0;
    }
}
