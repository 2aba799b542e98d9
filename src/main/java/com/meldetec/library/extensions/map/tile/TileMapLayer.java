/*
 * Picks, on each draw, the map tiles to show for the current view and keeps a ready list of
 * drawable tiles ordered by ascending zoom. draw converts the projection to a tile rectangle at an
 * integer zoom and widens it into the loaded grid. The sorted layers then list tile keys for that
 * grid, and each key gets a cache entry. refreshTiles sorts the entries into ready tiles and
 * fetch/decode queues, visible tiles first. A shared serial executor decodes one tile at a time,
 * and each uploadTexture call adds the finished tile and starts the next. Row-major TileState
 * cells record visibility, whether a current or coarser ready tile covers the cell, and a bucket
 * of other-zoom tiles that covers it until then.
 */
package com.meldetec.library.extensions.map.tile;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.meldetec.library.extensions.SerialExecutor;
import com.meldetec.library.extensions.geometry.BoundingBox;
import com.meldetec.library.extensions.geometry.Coordinate;
import com.meldetec.library.extensions.geometry.MeshBuilder;
import com.meldetec.library.extensions.geometry.Point;
import com.meldetec.library.extensions.geometry.TileKey;
import com.meldetec.library.extensions.map.MapLayer;
import com.meldetec.library.extensions.map.MapRenderer;
import com.meldetec.library.extensions.map.source.TileSource;
import com.meldetec.library.extensions.map.items.MapItem;
import com.meldetec.library.extensions.map.cache.CacheEntry;
import com.meldetec.library.extensions.map.cache.EntryCache;
import com.meldetec.library.extensions.map.cache.EntryCache.LinkedEntry;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.ListIterator;

@SuppressWarnings("unused")
public class TileMapLayer extends Overlay {
    private byte[] scratchBuffer; // One byte per tile

    /**
     * viewBounds holds the tile cells the view touches, targetBounds the grid wanted for it, and
     * loadedBounds the grid that tileStates and scratchBuffer are currently indexed by.
     */
    private MeshBuilder viewBounds, loadedBounds, targetBounds;

    /**
     * One entry per loadedBounds cell, row-major, so cell (x, y) is at x - minX + (y - minY) *
     * columns; the list only grows.
     */
    private ArrayList<TileState> tileStates;
    /**
     * Buckets referenced by TileState.listIndex; a cleared bucket stays in place so other cells'
     * indices remain valid until the list is cleared.
     */
    private final ArrayList<ArrayList<CacheEntry>> tileBuckets;
    /**
     * pendingCount counts visible tiles still waiting for a fetch or decode; draw returns true
     * only when it reaches zero.
     */
    private int columns, rows, zoom, tileCount, cacheKey, pendingCount;
    /**
     * busy is true while a decode chain is running, so processPending does not start a second one.
     */
    private boolean pending, busy, needsRefresh, needsLayout, limitReached;
    private Bitmap placeholder;
    Bitmap reusableBitmap;
    private ArrayList<MapLayer> layers;
    TileSource lruHelper;
    private EntryCache tileCache;
    /**
     * Work queue consumed from its head by drainPendingTiles, filled by refreshTiles with visible
     * work ahead of invisible work.
     */
    private final ArrayDeque<CacheEntry> pendingTiles;
    /**
     * readyTiles is the list handed to drawTiles; currentTiles holds every cache entry the layers
     * asked for in the last reload.
     */
    private final ArrayList<CacheEntry> readyTiles, currentTiles;

    // Serial queue running the tile decode tasks
    private static SerialExecutor executor = new SerialExecutor("TileMapLayerQueue");

    /**
     * Copies the layers and sorts them with ZOrderComparator when there are two or more. setPaused
     * runs before tileCache is assigned, so it only resets cacheKey and sets needsLayout.
     */
    public TileMapLayer(TileSource provider, ArrayList<MapLayer> layers, Bitmap placeholder, EntryCache cache) {
        setPaused(false);
        needsLayout = true;
        this.placeholder = placeholder;
        lruHelper = provider;
        busy = false;
        // A negative zoom forces draw to compute the zoom on its first call, even on a view that
        // is not tiltable.
        zoom = -1;
        if (layers != null && layers.size() > 0) {
            this.layers = new ArrayList<MapLayer>(layers);
            if (this.layers.size() > 1)
                Collections.sort(this.layers, new ZOrderComparator(this));
        } else {
            this.layers = new ArrayList<MapLayer>(1);
        }
        tileCache = cache;
        viewBounds = new MeshBuilder();
        loadedBounds = new MeshBuilder();
        targetBounds = new MeshBuilder();


        pendingTiles = new ArrayDeque<CacheEntry>();
        tileBuckets = new ArrayList<ArrayList<CacheEntry>>();
        readyTiles = new ArrayList<CacheEntry>();
        scratchBuffer = new byte[64];
        tileStates = new ArrayList<TileState>();
        currentTiles = new ArrayList<CacheEntry>();
        pendingCount = 0;
    }

    /**
     * Pins the view cells that a ready tile fully covers, which empties their buckets. A tile at a
     * finer zoom than the current one covers less than a cell and pins nothing. Example: loaded
     * minX 10, minY 20, columns 4, and a same-zoom tile (12, 21) pins cell 2 + 1 * 4 = 6.
     */
    private void markCoveredTiles(TileKey key) {
        if (zoom == key.zoom) { // No upscaling
            if (viewBounds.contains(key))
                markTileLoaded(key.x - loadedBounds.minX + (key.y - loadedBounds.minY) * columns);
        } else if (zoom > key.zoom) { // Need mark all tiles of higher zoom covered
            // A tile ziDiff levels coarser spans 2^ziDiff cells per side: from zoom 3 at current
            // zoom 5 that is a 4 by 4 block, starting at the key that TileKey(key, zoom) returns.
            int ziDiff = zoom - key.zoom, tilesPerSide = 1 << ziDiff;
            TileKey parentKey = new TileKey(key, zoom);
            TileKey childKey = new TileKey(parentKey);

            for (int j = 0; j < tilesPerSide; j++) {
                childKey.y = parentKey.y + j;
                for (int i = 0; i < tilesPerSide; i++) {
                    childKey.x = parentKey.x + i;
                    if (viewBounds.contains(childKey))
                        markTileLoaded(childKey.x - loadedBounds.minX + (childKey.y - loadedBounds.minY) * columns);
                }
            }
        }
    }

    // Compute target boundaries: the view bounds, grown by one tile on each side where
    // the view edge lies in the outer half of its tile.
    private void computeTargetBounds(Coordinate topLeft, Coordinate bottomRight) {
        // Example: with viewBounds.minX 7 and topLeft.x 7.3 the fraction 0.3 is at most 0.5, so
        // the target starts at 6. With maxX 12 and bottomRight.x 12.6, the fraction 0.6 extends it
        // to 13.
        targetBounds.minX = viewBounds.minX + (topLeft.x - viewBounds.minX <= 0.5 ? -1 : 0);
        targetBounds.minY = viewBounds.minY + (topLeft.y - viewBounds.minY <= 0.5 ? -1 : 0);
        targetBounds.maxX = viewBounds.maxX + (bottomRight.x - viewBounds.maxX < 0.5 ? 0 : 1);
        targetBounds.maxY = viewBounds.maxY + (bottomRight.y - viewBounds.maxY < 0.5 ? 0 : 1);
        targetBounds.zoom = viewBounds.zoom;
    }

    /**
     * Uploads whatever reusableBitmap currently holds as the entry's texture, without decoding. A
     * texture id of 0 is stored when the entry has no data, is not decodable, there is no bitmap,
     * or the layer is dirty.
     */
    private void setSampleSize(LinkedEntry entry) {
        // Upload the current reusable bitmap as the entry's texture
        int textureId = 0;
        byte[] data = entry.getData();
        if (data != null && entry.isDecodable()) {
            if (reusableBitmap != null && !dirty)
                textureId = mapView.reloadTexture(reusableBitmap, tileCache.takeFreeId());
        }
        entry.setPinCount(textureId);
    }

    /**
     * Finishes one queued tile. Only entries below state 4 are handled. A visible one gets its
     * texture, joins the ready list and pins the cells it covers. The queue is then always drained
     * further, even for null, so the decode chain keeps going.
     */
    void uploadTexture(CacheEntry tile) {
        if (tile != null && tile.getState() < 4) {
            setSampleSize((LinkedEntry) tile);
            if (tile.isVisible()) {
                // Insert into the ready list, preserving zoom order
                int j = readyTiles.size();
                // Inserts before the first ready tile of greater zoom, so equal zooms stay in
                // arrival order: zooms [3, 5, 5, 7] plus a zoom 5 tile gives index 3.
                for (int i = 0; i < readyTiles.size(); i++) {
                    if (readyTiles.get(i).getZoom() > tile.getZoom()) {
                        j = i;
                        break;
                    }
                }
                // Only visible tiles were counted into pendingCount by refreshTiles, so only they
                // are subtracted here.
                --pendingCount;
                readyTiles.add(j, tile);
                markCoveredTiles(tile.getTileKey());
            }
        }
        drainPendingTiles();
    }


    /**
     * Puts back the previous ready tiles that are at another zoom and were not drawn again, so
     * they cover view cells whose own tiles are still loading. Each one is added to the buckets of
     * the cells it overlaps, and its refCount counts those cells. Tiles that reach no cell are
     * dropped.
     */
    private void reorderReadyTiles(ArrayList<CacheEntry> oldTiles) {
        if (oldTiles == null || oldTiles.size() == 0)
            return;

        // Stack of retained tiles to merge back into the ready list
        ArrayDeque<CacheEntry> unaligned = new ArrayDeque<CacheEntry>(oldTiles.size());
        ListIterator<CacheEntry> it = oldTiles.listIterator(oldTiles.size());
        while (it.hasPrevious()) {
            CacheEntry previous = it.previous();
            // refreshTiles clears the retained flag on tiles it drew again, so only the dropped
            // ones pass; the flag is cleared here for every one handled.
            if (!previous.isRetained())  // Only tiles of the previous ready list not shown again
                continue;
            previous.setRetained(false);
            // Only finished tiles of another zoom qualify; the count starts again from zero
            // because tryAddTile adds one per cell taken.
            if (previous.getState() == 4 && previous.getZoom() != zoom) {
                previous.setRefCount(0);
                boolean added = false;
                // A finer tile maps to the single cell that contains it, which must lie in the
                // view.
                if (zoom <= previous.getZoom()) {  // Project the tile to the current zoom
                    TileKey key = new TileKey(previous.getTileKey(), zoom);
                    if (viewBounds.contains(key))  // And must be visible
                        added = tryAddTile(previous, key.y - loadedBounds.minY, key.x - loadedBounds.minX);
                } else {                // Higher zoom: add all overlapping tiles
                    int left, right;
                    // A coarser tile spans divisor cells per side. Example: from zoom 3 at zoom 5
                    // that is a 4 by 4 block, clipped to viewBounds before the loop.
                    int divisor = 1 << (zoom - previous.getZoom());
                    TileKey key = new TileKey(previous.getTileKey(), zoom);
                    MeshBuilder bounds = new MeshBuilder(key.x, key.y, key.x + divisor - 1, key.y + divisor - 1, zoom);
                    if (!bounds.intersects(viewBounds))  // Check if it overlaps view bounds
                        continue;
                    bounds = bounds.intersection(viewBounds);
                    left = bounds.minX - loadedBounds.minX;
                    right = bounds.maxX - loadedBounds.minX;
                    for (int i = bounds.minY - loadedBounds.minY; i <= bounds.maxY - loadedBounds.minY; i++)
                        for (int j = left; j <= right; j++) {
                            if (tryAddTile(previous, i, j)) {
                                added = true;
                            }
                        }
                }
                // Iterating backwards while pushing to the front leaves the deque in the old
                // list's order.
                if (added)
                    unaligned.push(previous);
            }
        }

        // Merge the retained tiles into the ready list, keeping it ordered by zoom
        if (unaligned.size() > 0) {
            // Merges two zoom-ordered runs. Example: ready zooms [4, 6] and retained [3, 5] give
            // [3, 4, 5, 6]; retained tiles left over go at the end.
            ArrayList<CacheEntry> oldList = new ArrayList<CacheEntry>(readyTiles);
            readyTiles.ensureCapacity(oldList.size() + unaligned.size());
            readyTiles.clear();

            for (CacheEntry tile : oldList) {
                // Each retained tile of lower zoom than the next ready tile goes first.
                while (unaligned.size() > 0 && tile.getZoom() > unaligned.getFirst().getZoom())
                    readyTiles.add(unaligned.poll());
                readyTiles.add(tile);
            }

            if (unaligned.size() > 0)
                readyTiles.addAll(unaligned);
        }
    }

    /**
     * Adds a tile to the bucket of cell row j, column i. It returns false when the cell is pinned,
     * or when the bucket's last tile is coarser than the current zoom, because that tile already
     * covers the whole cell.
     */
    private boolean tryAddTile(CacheEntry tile, int j, int i) {
        TileState state = tileStates.get(j * columns + i);
        // A pinned cell is already covered by a ready tile and needs no other tile.
        if (!state.pinned) {
            ArrayList<CacheEntry> bucket;
            if (state.listIndex == -1) {
                state.listIndex = tileBuckets.size();
                bucket = new ArrayList<CacheEntry>(1);
                tileBuckets.add(bucket);
            } else {
                bucket = tileBuckets.get(state.listIndex);
                if (bucket.get(bucket.size() - 1).getZoom() < zoom)
                    return false;
            }
            // refCount counts the cells whose buckets hold this tile; unloadTile removes the tile
            // from readyTiles when it drops to zero.
            tile.setRefCount(tile.getRefCount() + 1);
            bucket.add(tile);
            return true;
        }
        return false;
    }

    /**
     * Pins a cell and releases the tiles in its bucket, since a ready tile now covers it.
     */
    private void markTileLoaded(int tileIndex) {
        TileState state = tileStates.get(tileIndex);
        state.pinned = true;
        // Remove from the list stacked up by readyTiles
        if (state.listIndex != -1)
            unloadTile(tileIndex);
    }

    /**
     * Decodes the entry's bytes on the calling thread, reusing the previous bitmap's memory, and
     * uploads the result with a texture id from tileCache. The stored id is 0 when nothing was
     * decoded or the layer is dirty.
     */
    private void decodeTileBitmap(LinkedEntry entry) {
        // Decode into the reusable bitmap and upload it as the entry's texture
        int textureId = 0;
        byte[] data = entry.getData();
        if (data != null && entry.isDecodable()) {
            // The decoded bitmap replaces reusableBitmap, so the next decode reuses its memory
            // through createDecodeOptions.
            reusableBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, createDecodeOptions());
            if (reusableBitmap != null && !dirty)
                textureId = mapView.reloadTexture(reusableBitmap, tileCache.takeFreeId());
        }
        entry.setPinCount(textureId);
    }

    /**
     * Returns whether the tile touches a visible cell. A same-zoom tile checks its own cell, and a
     * negative index gives false. A finer tile checks the cell it projects into. A coarser tile
     * checks each covered cell inside viewBounds and stops at the first visible one.
     */
    private boolean isTileLoaded(CacheEntry tile) {
        if (zoom == tile.getZoom()) // If no upscaling, simply test view region
            return (tile.getX() - loadedBounds.minX + (tile.getY() - loadedBounds.minY) * columns >= 0 && tileStates.get(tile.getX() - loadedBounds.minX + (tile.getY() - loadedBounds.minY) * columns).visible);
        else if (zoom < tile.getZoom()) { // Keeping lower zoom, project tile
            TileKey key = new TileKey(tile.getTileKey(), zoom);
            return tileStates.get(key.x - loadedBounds.minX + (key.y - loadedBounds.minY) * columns).visible;
        } else {    // Zoom in, check if any covered tile is visible
            int ziDiff = zoom - tile.getZoom(), tilesPerSide = 1 << ziDiff;
            TileKey parentKey = new TileKey(tile.getTileKey(), zoom);
            TileKey childKey = new TileKey(parentKey);

            for (int j = 0; j < tilesPerSide; j++) {
                childKey.y = parentKey.y + j;
                for (int i = 0; i < tilesPerSide; i++) {
                    childKey.x = parentKey.x + i;
                    if (viewBounds.contains(childKey))
                        if (tileStates.get(childKey.x - loadedBounds.minX + (childKey.y - loadedBounds.minY) * columns).visible)
                            return true;
                }
            }
        }
        return false;
    }

    /**
     * Empties one cell's bucket. Each tile in it loses one reference, and a tile with none left is
     * removed from readyTiles. Out-of-range indices and cells without a bucket are ignored.
     */
    private void unloadTile(int tileIndex) {
        if (tileIndex < 0 || tileIndex >= tileCount)
            return;

        TileState state = tileStates.get(tileIndex);
        int listIndex = state.listIndex;
        if (listIndex == -1)
            return;

        ArrayList<CacheEntry> list = tileBuckets.get(listIndex);
        for (CacheEntry tile : list) {
            tile.setRefCount(tile.getRefCount() - 1);
            if (tile.getRefCount() == 0)
                readyTiles.remove(tile);
        }

        // The bucket list stays in tileBuckets, emptied, so the indices held by other cells stay
        // correct.
        state.listIndex = -1;
        list.clear();
    }

    /**
     * Sets busy before queueing, so processPending will not start another chain; the executor is
     * static, so decodes from every instance of this layer run one at a time.
     */
    private void submitDecode(CacheEntry tile) {
        busy = true;
        executor.execute(new DecodeRunnable(this, tile));
    }

    /**
     * Asks the map view for a frame at most once per refresh, since pending is reset here and only
     * set again by refreshTiles.
     */
    private void notifyListener(boolean wasDecode) {
        // drainPendingTiles passes false while the next queued tile is visible, so the frame comes
        // once the visible work ahead of it has been handed off or the queue is empty.
        if (pending && wasDecode) {
            pending = false;
            synchronized (this) {
                // The visible tiles are in: ask for a frame to show them.
                if (mapView != null)
                    mapView.notifyListener();
            }
        }
    }

    private void onStart() {

    }

    // Decode options reusing the previous bitmap when there is one
    final BitmapFactory.Options createDecodeOptions() {
        // inMutable is set because BitmapFactory can only decode into an inBitmap that is mutable;
        // inSampleSize 1 keeps full resolution, and the first decode has no bitmap to reuse.
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inMutable = true;
        opts.inSampleSize = 1;
        if (reusableBitmap != null)
            opts.inBitmap = reusableBitmap;
        return opts;
    }

    /**
     * Sorts currentTiles into work by mode. Modes 0 and 1 start fetches for unfetched visible
     * tiles, modes up to 2 decode fetched visible tiles at once, and modes above 2 keep the old
     * ready list for reorderReadyTiles. Visible tiles that are still missing raise pendingCount
     * and are queued before tiles outside the view.
     */
    private void refreshTiles(int mode) {
        ArrayDeque<CacheEntry> toFetch = new ArrayDeque<CacheEntry>();
        ArrayList<CacheEntry> toDecode = new ArrayList<CacheEntry>();
        ArrayDeque<CacheEntry> toFetchHigh = new ArrayDeque<CacheEntry>();
        ArrayList<CacheEntry> toDecodeHigh = new ArrayList<CacheEntry>();
        int orderLimit;

        // orderLimit is 0 for mode 0 and 1 for every other mode; it is passed to the tile source's
        // loadTile.
        switch (mode) {
            case 0:
                orderLimit = 0;
                break;
            default:
                orderLimit = 1;
        }
        pendingCount = 0;

        // Keep the previous ready tiles so they can be reordered later
        int oldReadyCount = 0;
        ArrayList<CacheEntry> oldTiles = null;
        // The retained flag marks old ready tiles; any still set after the loop were not drawn
        // again.
        if (mode > 2) {
            oldTiles = new ArrayList<CacheEntry>(readyTiles);
        }
        if (oldTiles != null) {
            oldReadyCount = oldTiles.size();
            for (CacheEntry tile : oldTiles)
                tile.setRetained(true);
        }

        readyTiles.clear();
        boolean collected = false;
        // Walk the current tiles from last to first
        ListIterator<CacheEntry> it = currentTiles.listIterator(currentTiles.size());
        while (it.hasPrevious()) {
            CacheEntry tile = it.previous();
            tile.setVisible(isTileLoaded(tile));
            if (tile.getState() < 4) {
                // Tile visible
                if (tile.isVisible()) {
                    // The tile source is opened once, before the first load, and closed after the
                    // loop only if it was opened.
                    if (mode <= 1) {
                        if (tile.getState() < 2) {
                            if (!collected) {
                                lruHelper.open();
                                collected = true;
                            }
                            lruHelper.loadTile(tile, orderLimit);
                        }
                    }
                    // If is fetched, try to decode
                    boolean push = true;
                    // Decoding is attempted only from state 2 upward, and the state is checked
                    // again afterwards to see whether the tile became drawable.
                    if (tile.getState() >= 2) {
                        if (mode <= 2 && tile.getState() <= 4) {
                            decodeTileBitmap((LinkedEntry) tile);
                        }
                        // Decoded tiles are ready to draw
                        if (tile.getState() == 4) {
                            push = false;
                            readyTiles.add(tile);
                        }
                    }
                    // Mark fetch/decode commands as pending
                    if (push) {
                        // Priority 0 tiles go to the tail of their queue and the rest to the head,
                        // so prioritized tiles are handled first.
                        if (tile.getState() < 2) {
                            if (lruHelper.getLoadPriority(tile) == 0)
                                toFetchHigh.add(tile);
                            else
                                toFetchHigh.push(tile);
                        } else {
                            toDecodeHigh.add(tile);
                        }
                        ++pendingCount;
                    } else {
                        // Ready: mark the view tiles it covers
                        markCoveredTiles(tile.getTileKey());
                    }
                } else {
                    // If tile not on view, schedule download after visible pending
                    if (tile.getState() < 2) {
                        if (lruHelper.getLoadPriority(tile) == 0)
                            toFetch.add(tile);
                        else
                            toFetch.push(tile);
                    } else {
                        toDecode.add(tile);
                    }
                }
            } else {
                // Already loaded: draw it if visible
                if (tile.isVisible()) {
                    readyTiles.add(tile);
                    // Each old ready tile drawn again lowers oldReadyCount, so reordering runs
                    // only when some old tiles were dropped.
                    if (tile.isRetained()) { // No longer needs reordering
                        tile.setRetained(false);
                        --oldReadyCount;
                    }
                }
            }
        }
        if (collected)
            lruHelper.close();

        // Queue order: visible decodes, visible fetches, then decodes and fetches of tiles outside
        // the view.
        pendingTiles.addAll(toDecodeHigh);
        pendingTiles.addAll(toFetchHigh);
        pendingTiles.addAll(toDecode);
        pendingTiles.addAll(toFetch);

        // Consider view as fully loaded if there are tiles in cache ready
        needsRefresh = this.limitReached || isViewFullyLoaded();

        // Reordering runs only while a visible tile is still missing and some old ready tiles were
        // dropped.
        if (pendingCount > 0 && oldReadyCount > 0)
            // Only do reorder if a tile is pending load
            reorderReadyTiles(oldTiles);
        // pending allows notifyListener to request one frame once the visible work is through.
        if (pendingTiles.size() > 0) {
            pending = pendingCount > 0; // If a tile load pending wait
            processPending();
        }
    }

    /**
     * Tests if the entire view is currently on cache
     *
     * @return true if the tile cache can render the entire view, false otherwise
     */
    private boolean isViewFullyLoaded() {
        // Walks the view's cells inside the loaded grid. It reports false at the first visible
        // cell whose scratchBuffer byte still holds the -1 that updateVisibleTiles filled in. An
        // index outside the grid is read as cell 0.
        int left = viewBounds.minX - loadedBounds.minX;
        int top = viewBounds.minY - loadedBounds.minY;
        int right = viewBounds.getWidth(), bottom = viewBounds.getHeight();

        for (int y = 0; y < bottom; y++) {
            int i = (y + top) * columns;
            for (int x = 0; x < right; x++) {
                int k = i + x + left;
                if (k < 0 || k >= tileCount)
                    k = 0;
                if (tileStates.get(k).visible && scratchBuffer[k] == -1)
                    return false;
            }
        }
        return true;
    }


    // Updates which tiles belong to given bounds
    private int updateVisibleTiles() {
        // Rebuilds the loaded grid from the layers and acquires a cache entry per tile key. It
        // returns how many entries are new or below state 4, which draw passes to
        // onMemoryPressure.
        columns = loadedBounds.getWidth();
        rows = loadedBounds.getHeight();
        tileCount = loadedBounds.getTileCount();
        // The scratch buffer only grows, starting from 64 bytes.
        if (tileCount > scratchBuffer.length) {
            scratchBuffer = new byte[tileCount];
        }
        ensureTileStates(tileCount);
        Arrays.fill(scratchBuffer, 0, tileCount, (byte) -1);
        for (int i = 0; i < tileCount; i++) {
            tileStates.get(i).reset();
        }
        ArrayList<TileKey> allTiles = new ArrayList<TileKey>(tileCount);
        limitReached = false;
        int mark = 0;
        // Layers are visited in the order set by the constructor's sort. Those whose minimum level
        // is above the zoom, or that miss the loaded grid, are skipped. Collection stops once the
        // counts returned reach the cell count, and limitReached then lets refreshTiles treat the
        // view as loaded.
        for (MapLayer layer : layers) {
            if (zoom < layer.getMinLevel())
                continue;
            if (layer.intersects(loadedBounds)) {
                mark += layer.collectTiles(scratchBuffer, loadedBounds, allTiles);
                if (mark >= tileCount) {
                    limitReached = true;
                    break;
                }
            }
        }
        tileCache.tick();
        int needLoad = 0;
        // Entries from the previous reload are marked not visible before the list is rebuilt.
        for (CacheEntry currentTile : currentTiles)
            currentTile.setVisible(false);
        currentTiles.clear();
        for (TileKey tilekey : allTiles) {
            // A cache miss creates and stores a new entry; both new entries and cached ones below
            // state 4 count towards needLoad.
            LinkedEntry e = tileCache.acquire(tilekey.toCacheKey());
            if (e == null) {
                e = tileCache.createEntry(tilekey);
                tileCache.put(e);
                needLoad++;
            } else {
                if (e.getState() < 4)
                    needLoad++;
            }
            e.setInUse(true);
            currentTiles.add(e);
        }
        return needLoad;
    }

    /**
     * Appends new TileState objects until there are count of them; it never shrinks the list.
     */
    private void ensureTileStates(int count) {
        int delta = count - tileStates.size();
        if (delta > 0) {
            tileStates.ensureCapacity(count);
            for (int i = 0; i < delta; i++)
                tileStates.add(new TileState());
        }
    }

    /**
     * Clears buckets and pins but keeps visibility flags, for a relayout where only visibility
     * changed and updateVisibility has already set them.
     */
    private void resetTileStates() {
        // Clear all tile sets
        tileBuckets.clear();
        for (int i = 0; i < tileCount; i++)
            tileStates.get(i).resetLoadState();
    }


    /**
     * Per-cell state: listIndex points into tileBuckets or is -1, visible means the cell is inside
     * viewBounds, and pinned means a ready tile at the current or a coarser zoom covers it.
     */
    private class TileState {
        public int listIndex;
        public boolean visible, pinned;

        public TileState() {
            reset();
        }

        public void reset() {
            listIndex = -1;
            visible = false;
            pinned = false;
        }

        public void resetLoadState() {
            listIndex = -1;
            pinned = false;
        }
    }

    /**
     * Pops from the head, skipping tiles already in state 4, and hands the first tile that needs
     * work to the executor before returning. When the queue runs out, it sends the final notice
     * and clears busy.
     */
    private void drainPendingTiles() {
        while (pendingTiles.size() > 0) {
            CacheEntry tile = pendingTiles.pop();
            if (tile.getState() < 4) {
                notifyListener(!tile.isVisible());
                submitDecode(tile);
                return;
            }
        }
        notifyListener(true);
        busy = false;
    }

    /**
     * Starts a chain only when none is running; later tiles are reached through uploadTexture
     * calling drainPendingTiles.
     */
    private void processPending() {
        if (!busy && pendingTiles.size() > 0)
            drainPendingTiles();
    }

    private void clearPending() {
        pendingTiles.clear();
    }

    private boolean updateVisibility() {
        // Mark the loaded tiles that lie inside the view bounds as visible
        TileKey key = new TileKey(loadedBounds.minX, loadedBounds.minY, loadedBounds.zoom);
        boolean updated = false;
        // Walks the loaded grid row-major with the key at each cell's tile coordinates and sets
        // visible when the key lies inside viewBounds, bounds included. It returns true if any
        // flag changed.
        for (int j = 0; j < rows; j++) {
            key.x = loadedBounds.minX;
            int i = j * columns;
            for (int x = 0; x < columns; x++) {
                boolean visible = key.x >= viewBounds.minX && key.x <= viewBounds.maxX && key.y >= viewBounds.minY && key.y <= viewBounds.maxY;
                if (tileStates.get(i + x).visible != visible) {
                    tileStates.get(i + x).visible = visible;
                    updated = true;
                }
                key.x++;
            }
            key.y++;
        }
        return updated;
    }

    @Override
    public MapItem findItem(Point touch, MapRenderer renderer) {
        return null;
    }

    @Override
    public int getType() {
        return 0;
    }

    /**
     * Releases the textures held by this layer when pausing and forces a new layout
     * on the next draw.
     *
     * @param pause Whether to pause the layer
     */
    @Override
    public void setPaused(boolean pause) {
        // drainIds always empties the id list; the textures are deleted only when pausing, and in
        // both cases cacheKey is reset and the next draw does a full layout.
        if (tileCache != null) {
            ArrayList<Integer> garbage = tileCache.drainIds();
            if (pause && garbage.size() > 0)
                mapView.deleteTextures(garbage);
        }
        if (pause && cacheKey != 0)
            mapView.deleteTexture(cacheKey);
        cacheKey = 0;
        needsLayout = true;
    }


    /**
     * Updates the tiles for the current view and draws the ready ones
     *
     * @param flags Refresh mode used when scheduling tile fetches and decodes
     * @return true if no visible tile is pending. False otherwise
     */
    @Override
    public synchronized boolean draw(int flags) {
        // A layer whose ready flag is set, or one without a map view, draws nothing and reports no
        // pending tiles.
        if (ready || mapView == null)
            return true;

        if (dirty) {
            dirty = false;
        }
        if (cacheKey == 0 && placeholder != null)
            onStart();

        boolean hasLoaded = false;
        if (zoom < 0 || mapView.isTiltable()) {
            // The 0.2 offset rounds slightly fractional scales down: scale 3.1 gives ceil(2.9) =
            // 3, while scale 3.3 gives ceil(3.1) = 4.
            int newZoom = (int) Math.ceil(mapView.getScale() - 0.2);
            hasLoaded = zoom != newZoom;
            zoom = newZoom;
        }

        BoundingBox proj = mapView.getProjection();
        // Top-left uses minX with maxY and bottom-right uses maxX with minY, giving the view's
        // corners in tile coordinates at this zoom.
        Coordinate tl = Coordinate.project(proj.minX, proj.maxY, zoom), br = Coordinate.project(proj.maxX, proj.minY, zoom);

        viewBounds.setFromCoordinates(tl.x, tl.y, br.x, br.y, zoom);

        computeTargetBounds(tl, br);
        hasLoaded = hasLoaded || !loadedBounds.equals(targetBounds);

        int needLoad = 0;

        // updateVisibility runs only when the other two checks are false, and it updates the
        // visibility flags even as a test. When only visibility changed, the target equals the
        // loaded grid, so the copy keeps the same bounds.
        if (needsLayout || hasLoaded || updateVisibility()) {
            // If layer structure has changed the current data will not be valid
            loadedBounds.copyFrom(targetBounds);
            clearPending();

            // A zoom or bounds change reloads entries and visibility and drops all buckets.
            // Otherwise only buckets and pins are reset, so refreshTiles rebuilds coverage for the
            // current visibility.
            if (hasLoaded) {
                needLoad = updateVisibleTiles();
                updateVisibility();
                tileBuckets.clear();
            } else {
                resetTileStates();
            }
            refreshTiles(flags);
            needsLayout = false;
        }

        // Runs on every draw, whether or not a relayout happened; the memory pressure call uses
        // the count from this draw's reload and is made only after one.
        tileCache.tick();
        for (CacheEntry e : readyTiles)
            tileCache.discard((LinkedEntry) e);
        if (hasLoaded)
            tileCache.onMemoryPressure(needLoad);
        mapView.drawTiles(readyTiles);
        // True when no visible tile is waiting for a fetch or decode.
        return pendingCount == 0;
    }

}
