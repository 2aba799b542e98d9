/*
 * Manages a two-level resource keyed by the id_image column. Level 0 is the image reference read
 * from a row, and level 1 is the image data. Level 1 is loaded either at once from database 1 or
 * through an asynchronous LoadTask. retainWith and releaseWith take a bit mask, where bit 1 means
 * level 0 and bit 2 means level 1, and they use the holder's per-level counters through
 * retainCount and freeLevel to decide when real work is done. state and group are shared between
 * the retain, release and completion paths.
 */
package com.meldetec.rutando.jg.content2;

import android.util.Log;

import com.meldetec.library.extensions.database.CursorReader;
import com.meldetec.library.extensions.database.JGDatabase;
import com.meldetec.library.extensions.database.JGDatabaseManager;
import com.meldetec.rutando.jg.resource2.LoadTask;
import com.meldetec.rutando.jg.resource2.ResourceHolder;
import com.meldetec.rutando.jg.resource2.ResourceListener;
import com.meldetec.rutando.jg.resource.CachedResource;
import com.meldetec.rutando.jg.resource.ImageResource;

import java.util.ArrayDeque;

public class LevelLoader extends ResourceHolder<Integer> {
	private ImageResource image;
	/**
	 * Bits for loaded image data: onLoadFinished sets bit 1, loadPackages and loadFromDatabase
	 * assign it, and releaseImage resets it to 0.
	 */
	private int state = 0;
	private LoadTask group;
	private float zoom;
	
	public LevelLoader(CursorReader cr) {
		super(cr.getInt("id_image"));
		// Level 0 is filled at construction from the same cursor row, provided retainCount(0)
		// returns true.
		loadInto(cr, 1);
	}
	@Override
	public int getLevelCount() {
		return 2;
	}
	@Override
	public int getLevelMask() {
		return 3;
	}
	
	@Override
	public void retainWith(int mask, ResourceListener listener) {
		// Only bit 2 (level 1) is handled here; a mask of just 1 does nothing, because level 0 is
		// filled at construction.
		if ((mask & 2) != 0) {
			boolean packagesLoaded = false;
			// When retainCount(1) is true, a null listener loads synchronously from the default
			// database, and a non-null listener starts an asynchronous package load instead.
			if (retainCount(1)) {
				if (listener == null) loadFromDefaultDatabase();
				else packagesLoaded = loadPackages(listener);
				// An async load reports to the listener from onLoadFinished, so no notification is
				// sent here.
				if (packagesLoaded) return;
			}
			else if (group != null) {
				// A load is already in flight, so the listener is queued on its callbacks and
				// hears from onLoadFinished.
				if (listener != null) {
					group.getCallbacks().add(listener);
					return;
				}
				else Log.e("vGuide", LevelLoader.class.getSimpleName()+" - "+value+" - Try to load level while package load pending");
			}
			// Reached after a synchronous load, after a package load that queued nothing, or when
			// level 1 was already retained; the listener is notified immediately for level 1.
			if (!packagesLoaded) notifyUnloaded(listener, 1);
		}
	}

	@Override
	public void loadInto(CursorReader cr, int levels) {
		// Bit 1 selects level 0; the image reference is read only when retainCount(0) also returns
		// true.
		if ((levels & 1) != 0 && retainCount(0)) {
			readImage(cr);
		}
	}

	@Override
	public void loadInto(JGDatabase db, int level) {
	}

	@Override
	public synchronized void onLoadFinished(LoadTask group) {
		// A cancelled or replaced task no longer equals group, so only the current task marks
		// level 1 loaded and notifies its queued listeners.
		if (group == this.group) {
			state |= 1;
			for (ResourceListener l : group.getCallbacks()) l.onUnloaded(this, 1);
			this.group = null;
		}
	}

	/**
	 * @param listener A listener that is added to the group task to get the call back when
	 *                 it finishes.
	 */
	protected boolean loadPackages(ResourceListener listener) {
		boolean started = true;
		ArrayDeque<CachedResource> targets = new ArrayDeque<CachedResource>(1);
		// queueIfUnloaded sets state and adds the image to targets when it is queued for loading.
		state = queueIfUnloaded(image, targets, 1);
		if (targets.size() > 0) {
			group = new LoadTask(1, this, listener);
			group.executeAll(targets);
		}
		// True only when a task was started, which tells retainWith that the listener will be
		// notified later.
		return targets.size() > 0;
	}
	
	@Override
	public void releaseWith(int mask, ResourceListener listener) {
		mask = filterLevels(mask);
		if ((mask & 2) != 0) {
			// On a successful freeLevel(1), any pending task is cancelled and group is cleared
			// before the data is released, so a late onLoadFinished from that task no longer
			// matches.
			if (freeLevel(1)) {
				if (group != null) { 
					group.tryCancel();
					group = null;
				}
				releaseImage();
			} else if (group != null && listener != null) {
				group.getCallbacks().remove(listener); // Remove listener at least while the group is not finished.
			}
			notifyLoaded(listener, 1);
		}
		if ((mask & 1) != 0) {
			// Level 0 is unloaded only when freeLevel(0) returns true, but the listener is
			// notified either way.
			if (freeLevel(0)) {
				unloadImage();
			}
			notifyLoaded(listener, 0);
		}

	}
	protected void loadFromDatabase(JGDatabase db) {
		state = loadItem(image, db, 1);
	}
	protected void readImage(CursorReader cr) {
		zoom = cr.getFloat("zoom");
		image = (ImageResource) CachedResource.getByIndex(cr.getLong("image_res"), 0, 0, true);
	}

	protected void releaseImage() {
		// Passes the current state bits to releaseIfMasked, then clears state so a later retain
		// starts with nothing marked loaded.
		releaseIfMasked(image, 2, state, 1);
		state = 0;
	}
	protected void unloadImage() { releaseItem(image, 1); }
	protected void loadFromDefaultDatabase() {
        JGDatabaseManager dbm = JGDatabaseManager.getInstance();
        JGDatabase db = dbm.getDatabase(1);
        // If database 1 is missing or fails to open, nothing is loaded and state keeps its value;
        // retainWith still notifies the listener afterwards.
        if (db != null && db.open()) {
            loadFromDatabase(db);
            db.closeConnection();
        }
	}
}
