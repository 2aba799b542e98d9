/*
 * Holds one link row (text, group id, action URL and an image) at two retain levels: level 0 is
 * the row read from the links table, level 1 is the image data. retainWith raises the levels in
 * the order data then image, and releaseWith lowers them in reverse. The image level loads
 * synchronously from database 1 when no listener is passed; otherwise it starts a LoadTask whose
 * completion comes back through onLoadFinished. pendingLoad and pendingFlags are shared by retain,
 * release and that callback, so the image is released only when this item is the one that loaded
 * it.
 */
package com.meldetec.rutando.jg.content;

import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.database.CursorReader;
import com.meldetec.library.extensions.database.JGDatabase;
import com.meldetec.library.extensions.database.JGDatabaseManager;
import com.meldetec.rutando.intro.Global.JGUrl;
import com.meldetec.rutando.jg.resource2.LoadTask;
import com.meldetec.rutando.jg.resource2.ResourceHolder;
import com.meldetec.rutando.jg.resource2.ResourceListener;
import com.meldetec.rutando.jg.resource.CachedResource;
import com.meldetec.rutando.jg.resource.ImageResource;

import java.util.ArrayDeque;

public class LinkItem extends ResourceHolder<Integer> {

	private String text;
	private String groupId;
	private ImageResource image;
	private JGUrl url;
	
	/**
	 * The asynchronous image task in flight. It is non-null from startPendingLoads until
	 * onLoadFinished or a release that frees level 1, and later retains that pass a listener join
	 * its callbacks instead of starting a second task.
	 */
	private LoadTask pendingLoad;
	// Bit flags of the images loaded through this item.
	private int pendingFlags;
	
	public LinkItem(Integer key) {
		super(key);
	}

	/**
	 * Queues the image only if it is not loaded yet. Returns true when an asynchronous load
	 * started; in that case the listener is notified from onLoadFinished instead of immediately.
	 */
	private boolean startPendingLoads(ResourceListener cb) {
		// This local deque shadows the field and collects only the resources that queueIfUnloaded
		// chooses to load.
		ArrayDeque<CachedResource> pendingLoad = new ArrayDeque<CachedResource>();
		// Plain assignment replaces any earlier flags, because the image is the only resource this
		// item tracks.
		this.pendingFlags = queueIfUnloaded(image, pendingLoad, 1);
		
		if (pendingLoad.size() > 0) {
			this.pendingLoad = new LoadTask(1, this, cb);
			this.pendingLoad.executeAll(pendingLoad);	
		}
		
		return pendingLoad.size() > 0;
	}
	
	/**
	 * Reads link fields from backed {@code ResultSet}.
	 */
	private void readRow(CursorReader row) {
		final JGTextManager tm = JGTextManager.getInstance();
		
		text = row.getString(tm.appendFallbackLanguage("text"));
		
		long imgResId = row.getLong(tm.getFallbackResourceKey("image"));
		image = (ImageResource)CachedResource.getByIndex(imgResId, 0, 0, true);
		
		groupId = row.getString("groupId");
		String urlStr = row.getString("action");
		// An empty action string leaves the URL null rather than building one from nothing.
		url = (urlStr.length() > 0) ? new JGUrl(urlStr) : null;
	}
	
	private void queryLink(JGDatabase db) {
		
		CursorReader row = db.queryWithArgs(
			"SELECT * FROM links WHERE id_link = ?", new String[] { value.toString() });
		// If no row matches the id, the fields keep whatever values they already held.
		if (row.moveToNext()) {
			readRow(row);
		}
		row.close();
	}
	
	private void releasePending() {
		// Mask bit 1 of pendingFlags makes the release conditional on the image having been loaded
		// through this item.
		releaseIfMasked(image, 2, pendingFlags, 1);
		pendingFlags = 0;
	}

	private void clearFields() {
		groupId = null;
		text = null;
		releaseItem(image, 1);
	}

	private void loadFromDatabase() {
		JGDatabase db = JGDatabaseManager.getInstance().getDatabase(1);
		if (db != null && db.open()) {
			updateFromDatabase(db);
			db.closeConnection();
		}
	}

	private void loadLinkFromDatabase() {
		JGDatabase db = JGDatabaseManager.getInstance().getDatabase(1);
		if (db != null && db.open()) {
			queryLink(db);
			db.closeConnection();
		}
	}

	private void updateFromDatabase(JGDatabase db) {
		pendingFlags = loadItem(image, db, 1);
	}
	
	@Override
	public int getLevelCount() {
		return 2;
	}

	/**
	 * Loads the whole link data into memory.
	 */
	@Override
	public void retainWith(int flags, ResourceListener cb) {
		
		/* LEVEL_DATA */
		
		if ((flags & 1) != 0) {
			
			// The row is queried only when retainCount(0) reports true, so repeated retains do not
			// query the database again.
			if (retainCount(0)) {
				// No need to load image resources
				loadLinkFromDatabase();
			}
			
			notifyUnloaded(cb, 0);
		}
		
		/* LEVEL_IMAGE */
		
		if ((flags & 2) == 0) {
			return;
		}
		
		// Reaching the level-1 branch here needs a flag value with bit 2 set, for example 3 for
		// both levels.
		if (retainCount(1)) {
			
			if (cb == null) {
				
				loadFromDatabase();
				
			} else if (startPendingLoads(cb)) {
				
				// The listener is not notified here, because onLoadFinished will notify it once
				// the task completes.
				return;
			}
				
		} else if (pendingLoad != null) {
		
			if (cb != null) {
				
				// A listener that arrives while the task is still running is added to that task
				// and notified along with the others.
				pendingLoad.getCallbacks().add(cb);
				
				return;
				
			} else {
				Log.e("vTownGuide", LinkItem.class.getSimpleName() + " - " +
					value + " - Try to load level while image load pending");
			}
		}
			
		// This is reached when the image was already loaded, loaded synchronously, or no task was
		// started, so the listener is told right away.
		notifyUnloaded(cb, 1);
	}

	/**
	 * Loads the specified levels data into memory.
	 */
	@Override
	public void loadInto(JGDatabase db, int flags) {
		// A flag value of 3 queries the row first, so the image reference exists before
		// updateFromDatabase loads it.
		if ((flags & 1) != 0 && retainCount(0)) {
			queryLink(db);
		}			
		if ((flags & 2) != 0 && retainCount(1)) {
			updateFromDatabase(db);
		}
	}
	
	/**
	 * Loads link data into memory reading backed {@code ResultSet}.
	 */
	@Override
	public void loadInto(CursorReader backedRs, int itemFlags) {
		if ((itemFlags & 1) != 0) {
			if (retainCount(0)) {
				readRow (backedRs);
			}
		}
	}

	/**
	 * If {@code task} is the current load task, marks the
	 * {@link ImageResource} as loaded and notifies completion on each callback.
	 */
	@Override
	public synchronized void onLoadFinished(LoadTask task) {
		if (task == pendingLoad) {
			
			// Setting bit 1 records that the image was loaded by this item, so that releasePending
			// later frees it.
			pendingFlags |= 1;
			
			for (ResourceListener cb : task.getCallbacks()) {
				cb.onUnloaded(this, 1);
			}
			
			pendingLoad = null;
		}
	}
	
	@Override
	public int getLevelMask() {
		return 3;
	}

	@Override
	public void releaseWith(int flags, ResourceListener cb) {
		
		flags = filterLevels(flags);
		
		/* LEVEL_IMAGE */
		
		if ((flags & 2) != 0) {
			
			// The image level is freed before the data level, because clearFields releases the
			// same image reference.
			if (freeLevel(1)) { // Free level
				if (pendingLoad != null) {
					pendingLoad.tryCancel();
					pendingLoad = null;
				}
				releasePending();
				
			} else { // Unregister callback
				if (pendingLoad != null && cb != null) {
					pendingLoad.getCallbacks().remove(cb);
				}
			}
				
			notifyLoaded(cb, 1);
		}

		/* LEVEL_DATA */
		
		if ((flags & 1) != 0) {
			
			if (freeLevel(0)) {
				clearFields();	
			}
				
			notifyLoaded(cb, 0);
		}
	}

	public String getGroupId() {
		return groupId;
	}

	public BitmapDrawable getImage() {
		return (image != null) ? image.getBitmapDrawable() : null;
	}

	public String getText() {
		return text;
	}

	public JGUrl getUrl() {
		return url;
	}

}
