/*
 * Loads tile images from a database table keyed by tile key, sharing one connection through a
 * reference count. open increments the count and opens the database only when the count is zero.
 * close decrements the count and closes the connection when it reaches zero. Each query holds the
 * database lock and opens and closes around itself.
 */
package com.meldetec.library.extensions.map.source;

import android.util.Log;

import com.meldetec.library.extensions.database.CursorReader;
import com.meldetec.library.extensions.database.JGDatabase;
import com.meldetec.library.extensions.map.cache.CacheEntry;

public class DatabaseTileSource extends TileSource {

    private final JGDatabase database;
    /**
     * Counts the open calls not yet matched by close. This object's monitor guards it.
     */
    private int openCount;

    public DatabaseTileSource(JGDatabase database) {
        this.database = database;
        openCount = 0;
    }

    @Override
    public int getLoadPriority(CacheEntry entry) {
        return 1;
    }

    @Override
    public void close() {

        synchronized (this) {
            // An unmatched close is only logged, so the count never goes below zero.
            if (openCount == 0) {
                Log.e("MapSourceDB", "Try to close an closed connection");
            } else {
                openCount--;
                if (openCount == 0) {
                    database.closeConnection();
                }
            }
        }
    }

    @Override
    public boolean loadTile(CacheEntry entry, int threadId) {
        final byte[] data = queryTileImage(entry.getKey(), threadId);
        entry.setData(data);
        // The entry's data is set even when it is null. Success means a blob was found.
        return data != null;
    }

    public byte[] queryTileImage(long key, int threadId) {
        synchronized (database.getLock()) {
            byte[] data = null;
            if (!open()) {
                Log.e("MapSourceDB", "can getData because connection is closed");
                return null;
            }

            // Only thread ids below 2 run the query. Other ids get null, but the open and close
            // around them still happen.
            if (threadId < 2) {
                CursorReader cursor = database.query("SELECT image FROM tiles WHERE tileKey =" + key);
                if (cursor.moveToNext()) data = cursor.getBlob(0);
                cursor.close();
            }
            // Balances the open above, so a query leaves the count as it found it. The early
            // return skips this because open failed.
            close();
            return data;
        }
    }


    @Override
    public boolean open() {

        synchronized (this) {
            // An already open source is not reopened. A null database with a count of zero fails.
            if (openCount > 0 || (database != null && database.open())) {
                openCount++;
                return true;
            }
        }
        return false;
    }
}
