/*
 * Background task that loads a batch of CachedResource items at level 2 from one database chosen
 * by the task's level, then tells its Listener when done. A cancelled run skips onPostExecute and
 * instead releases level 2 on every item it had already loaded. The callbacks deque is only stored
 * and handed out here.
 */
package com.meldetec.rutando.jg.resource2;

import android.os.AsyncTask;

import com.meldetec.library.extensions.database.JGDatabase;
import com.meldetec.library.extensions.database.JGDatabaseManager;
import com.meldetec.rutando.jg.resource.CachedResource;

import java.util.ArrayDeque;
import java.util.Collection;

public class LoadTask extends AsyncTask<CachedResource,Void, ArrayDeque<CachedResource>>
{

    private final int level;
    private final Listener listener;
    private final ArrayDeque<ResourceListener> callbacks;
    private boolean finished;

    public LoadTask(int level, Listener finishListener, ResourceListener firstCallback)
    {
        this.level = level;
        listener = finishListener;
        callbacks = new ArrayDeque<>(1);
        if(firstCallback != null)
        {
            callbacks.add(firstCallback);
        }
        finished = false;
    }

    @Override
    protected ArrayDeque<CachedResource> doInBackground(CachedResource... resources)
    {
        ArrayDeque<CachedResource> loaded = new ArrayDeque<>();
        if(resources == null || resources.length <= 0) return loaded;

        JGDatabase db;
        // Level 7 uses a pooled database picked by the first resource's database index, and every
        // resource in the batch is loaded from that one database.
        if(this.level == 7)
        {
            db = JGDatabaseManager.getInstance().getPooledDatabase(this.level, resources[0].getResource().getDatabaseIndex());
        }
        else
        {
            db = JGDatabaseManager.getInstance().getDatabase(this.level);
        }

        // A missing or unopenable database yields an empty result, so nothing is released on
        // cancel.
        if (db == null || !db.open())
        {
            return loaded;
        }

        for(CachedResource item : resources)
        {
            item.loadInto(db, 2);
            loaded.add(item);

            // Checked after adding, so the item just loaded is in the result and gets released if
            // the task was cancelled.
            if(isCancelled())
            {
                break;
            }
        }

        db.closeConnection();
        return loaded;
    }

    @Override
    protected void onCancelled(ArrayDeque<CachedResource> loaded)
    {
        if(loaded != null)
        {
          for (CachedResource item : loaded)
          {
              item.release(2);
          }
        }
    }

    /**
     * AsyncTask allows execute only once per task, so this too can run only once.
     */
    public void executeAll(Collection<CachedResource> collection)
    {
        CachedResource[] items = new CachedResource[collection.size()];
        collection.toArray(items);
        super.execute(items);
    }

    /**
     * Returns true even if already cancelled; cancel(false) does not interrupt, so the loop stops
     * at its next isCancelled check.
     */
    public boolean tryCancel()
    {
        if(finished)
        {
            return false;
        }
        else
        {
            if(!isCancelled())
            {
                cancel(false);
            }
            return true;
        }
    }

    public ArrayDeque<ResourceListener> getCallbacks() { return callbacks; }

    @Override
    protected void onPostExecute(ArrayDeque<CachedResource> loadResult)
    {
        finished = true;
        if(this.listener != null)
        {
            this.listener.onLoadFinished(this);
        }
    }
}
