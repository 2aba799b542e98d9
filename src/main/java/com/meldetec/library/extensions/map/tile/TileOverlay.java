/*
 * Draws labels for the tile column under the current map position. Interval markers are indexed
 * into one ItemGroup for each integer column between minQ and maxQ. The first draw after creation
 * or a pause registers as listener and starts loading the texture atlas, and onLoaded clears the
 * pending state and notifies the renderer. Each draw collects one column's visible markers into
 * items, which findItem also uses for hit testing.
 */
package com.meldetec.library.extensions.map.tile;

import android.graphics.PointF;

import com.meldetec.library.extensions.geometry.Point;
import com.meldetec.library.extensions.texture.TextureAtlas;
import com.meldetec.library.extensions.map.MapRenderer;
import com.meldetec.library.extensions.map.items.MapItem;
import com.meldetec.library.extensions.map.items.grouping.IntervalMarker;
import com.meldetec.library.extensions.map.items.grouping.ItemGroup;

import java.util.ArrayList;
import java.util.ListIterator;

/**
 * Overlay that draws labels grouped by tile column.
 */

public class TileOverlay extends Overlay implements TextureAtlas.LoadListener {

    private TextureAtlas tileLoader;

    private int minTileX, maxTileX, tileCount;
    private ItemGroup[] columns;
    private ArrayList<IntervalMarker> items;
    private boolean pending, registered;
    private float alpha;

    public TileOverlay(TextureAtlas tileLoader, double minQ, double maxQ, int tileCount, float alpha) {
        registered = false;

        this.tileLoader = tileLoader;
        minTileX = (int) Math.floor(minQ);
        maxTileX = (int) Math.floor(maxQ);
        // The count is inclusive: minQ 2.3 and maxQ 5.9 give columns 2 through 5, so tileCount is
        // 4.
        this.tileCount = maxTileX - minTileX + 1;

        columns = new ItemGroup[this.tileCount];
        items = new ArrayList<>();

        pending = false;
        this.alpha = alpha;


        for (int i = 0; i < this.tileCount; i++) {
            columns[i] = new ItemGroup(minTileX + i);
        }
    }

    @Override
    public int getType() {
        return 2;
    }

    @Override
    public MapItem findItem(Point point, MapRenderer renderer) {

        if (!isVisible() || items.size() == 0) {
            return null;
        }

        final PointF p = renderer.toScreenPoint(point);
        // The point is converted to screen coordinates, and the search runs from the end, so the
        // last matching marker in items is returned.
        final ListIterator<IntervalMarker> iterator = items.listIterator(items.size());
        while (iterator.hasPrevious()) {
            IntervalMarker item = iterator.previous();
            if (item.containsPoint(p)) {
                return item;
            }
        }
        return null;
    }

    @Override
    public void onLoaded(TextureAtlas src) {
        // The listener is removed after one load, so only a later draw registers it again.
        src.setListener(null);
        pending = false;
        if (mapView != null) {
            mapView.notifyListener();
        }
    }

    public void addItem(IntervalMarker item) {
        // getWidth is the start and getHeight the end of the marker's column range, offset by
        // minTileX and clamped to 0..tileCount. With minTileX 2 and tileCount 4, values 3.5 and
        // 5.2 fill columns 1 through 3.
        int minTile = Math.max((int) Math.floor(item.getWidth()) - minTileX, 0);
        int maxTile = Math.min((int) Math.ceil(item.getHeight()) - minTileX, tileCount);

        for (int i = minTile; i < maxTile; i++) {
            columns[i].add(item);
        }
    }

    @Override
    public void setPaused(boolean paused) {
        // Clearing registered makes the next draw register and load the atlas again.
        registered = false;
        tileLoader.setView(null);
    }

    @Override
    public synchronized boolean draw(final int statusBarHeight) {
        if (isReady() || mapView == null) return true;

        if (dirty) dirty = false;

        if (!registered) {
            pending = true;
            tileLoader.setListener(this);
            tileLoader.load(mapView.getGlView());
            registered = true;
        }

        // A Q below the range uses the first column and one above it uses the last. With minTileX
        // 2 and 4 columns, Q 7.1 gives 5, which is clamped to 3.
        int column = (int) Math.floor(mapView.getMapQ()) - minTileX;

        if (column < 0) column = 0;
        else if (column >= columns.length) column = columns.length - 1;

        // items is rebuilt on each draw, so findItem sees only the last drawn column's visible
        // markers.
        items.clear();
        columns[column].collectVisible(mapView, items);

        // Labels are drawn with the alpha from the constructor, and only when some marker is
        // visible.
        if (items.size() > 0) {
            mapView.drawLabels(items, alpha);
        }

        return true;
    }
}
