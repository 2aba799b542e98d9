/*
 * Holds one store package, keyed by its string id, at three retain levels. Level 0 holds the text,
 * product id and subscription list, plus references to two images, all read from the paquetes
 * table; level 1 is the small image and level 2 the large image. retainWith raises levels 0, 1 and
 * 2 in that order, and releaseWith lowers them in the order 2, 1, 0. Each image level either loads
 * synchronously from database 1 or runs its own LoadTask, which reports back through
 * onLoadFinished. pendingFlags is shared by both image levels: bit 1 is the small image and bit 2
 * the large one.
 */
package com.meldetec.rutando.jg.content;

import android.util.Log;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.database.CursorReader;
import com.meldetec.library.extensions.database.JGDatabase;
import com.meldetec.library.extensions.database.JGDatabaseManager;
import com.meldetec.rutando.jg.resource2.LoadTask;
import com.meldetec.rutando.jg.resource2.ResourceHolder;
import com.meldetec.rutando.jg.resource2.ResourceListener;
import com.meldetec.rutando.jg.resource.CachedResource;
import com.meldetec.rutando.jg.resource.ImageResource;
import com.meldetec.rutando.jg.download.info.SubscriptionList;

import java.util.ArrayDeque;

public class StoreProduct extends ResourceHolder<String>{
	
	private int pendingFlags;
	/**
	 * Large-image task (level 2). It is kept apart from smallImageLoad so that each level can
	 * join, cancel or finish its own load.
	 */
	private LoadTask imageLoad;
	private LoadTask smallImageLoad;

	//Datos retenidos
	private ImageResource image;
	private ImageResource smallImage;

	private String title;
	private String shortText;
	private String largeText;
	private String productId;
	private SubscriptionList subscriptions;

	/**
	 * readRow resets this to false, and it is otherwise changed only through setReady.
	 */
	private boolean ready2;
	
	public StoreProduct(String ruta) {
		super(ruta);
	}

	private boolean startImageLoads(ResourceListener cback) {
		ArrayDeque<CachedResource> pendingLoad = new ArrayDeque<CachedResource>();
		
		// Using |= keeps bit 1 from the small-image level; a plain assignment would drop that
		// record and stop releaseSmallImage from freeing the small image.
		this.pendingFlags |= queueIfUnloaded(image, pendingLoad, 2);

		if (pendingLoad.size() > 0) {
			this.imageLoad = new LoadTask(1, this, cback);
			this.imageLoad.executeAll(pendingLoad);
		}
		
		return pendingLoad.size() > 0;
	}
	
	@Override
	public int getLevelCount() {
		return 3;
	}
	
	/**
	 * Loads product data and images.
	 */
	@Override
	public void retainWith(int flags, ResourceListener cb) {

		/* LEVEL_DATA */
		
		if ((flags & 1) != 0) {
			
			if (retainCount(0)) {

				loadRow();
			}
			
			notifyUnloaded(cb, 0);
		}
		
		/* LEVEL_SMALL */
		boolean smallPending = false;
		
		if ((flags & 2) != 0) {
			
			if (retainCount(1)) {
			
				if (cb == null) {
				
					loadSmallImageData();
					
				} else if (startSmallImageLoads(cb)) {
					
					// smallPending only suppresses the immediate notification at the end of this
					// block; unlike the large-image branch it does not return, so level 2 is still
					// handled in the same call.
					smallPending = true;
				}
					
			} else if (smallImageLoad != null) {
			
				if (cb != null) {
					
					smallImageLoad.getCallbacks().add(cb);
					
					smallPending = true;
					
				} else {
					Log.e("vTownGuide", StoreProduct.class.getSimpleName() + " - " + value + " - Try to load level while image load pending");
				}
			}
				
			if (!smallPending) {
				notifyUnloaded(cb, 1);
			}
		}
		
		/* LEVEL_IMAGE */
		
		if ((flags & 4) == 0) {
			return;
		}
		
		if (retainCount(2)) {
			
			if (cb == null) {
			
				loadData();
				
			} else if (startImageLoads(cb)) {
				// Returning here skips the level-2 notification, which onLoadFinished sends when
				// imageLoad completes.
				return;
			}
			
		} else if (imageLoad != null) {
		
			if (cb != null) {
				
				imageLoad.getCallbacks().add(cb);
				return;
				
			} else {
				Log.e("vTownGuide", StoreProduct.class.getSimpleName() + " - " + value + " - Try to load level while image load pending");
			}
		}
			
		// This is reached when the large image needed no asynchronous load, or when there is no
		// listener.
		notifyUnloaded(cb, 2);
	}
	
	/**
	 * Loads the specified levels data into memory.
	 */
	@Override
	public void loadInto(JGDatabase db, int flags) {
		if ((flags & 1) != 0 && retainCount(0)) {
			queryProduct(db);
		}
		if ((flags & 2) != 0 && retainCount(1)) {
			updateSmallImage(db);
		}
		if ((flags & 4) != 0 && retainCount(2)) {
			updateFromDatabase(db);
		}
	}
	
	@Override
	public void loadInto(CursorReader backedRs, int itemFlags) {
		if ((itemFlags & 1) != 0) {
			if (retainCount(0)) {
				readRow (backedRs);
			}
		}
	}

	private void readRow(CursorReader rs) {
		JGTextManager tm = JGTextManager.getInstance();

		// Reading a fresh row always clears the ready state, so it has to be set again through
		// setReady.
		ready2 = false;
		
		this.title = rs.getString(tm.appendFallbackLanguage("title"));
		this.shortText = rs.getString(tm.appendFallbackLanguage("shortText"));
		this.largeText = rs.getString(tm.appendFallbackLanguage("largeText"));
		this.productId = rs.getString("productId");
		// The default avoids a missing value; an empty string gives a null subscription list
		// instead of an empty one.
		String temp = rs.getStringOrDefault("suscriptions", "");
		this.subscriptions = (temp.length() > 0) ? new SubscriptionList(rs.getString("suscriptions"), true): null;

		/* Resource loading */

		this.smallImage = (ImageResource)CachedResource.getByIndex(rs.getLong("smallImage_res"), 0, 0, true);
		this.image = (ImageResource)CachedResource.getByIndex(rs.getLong("image_res"), 0, 0, true);
	}

	private void queryProduct(JGDatabase db) {

		String[] args = {
			value
		};

		CursorReader rs = db.queryWithArgs("SELECT * FROM paquetes WHERE paqueteId = ?", args );
	
		if (rs.moveToNext()) {
			readRow(rs);
		}

		rs.close();
	}

	private boolean startSmallImageLoads(ResourceListener cback) {
		ArrayDeque<CachedResource> pendingLoad = new ArrayDeque<CachedResource>();
		
		this.pendingFlags |= queueIfUnloaded(smallImage, pendingLoad, 1);

		if (pendingLoad.size() > 0) {
			this.smallImageLoad = new LoadTask(1, this, cback);
			this.smallImageLoad.executeAll(pendingLoad);
		}
		
		// The result is true only when the small image was actually queued, which is what tells
		// retainWith to wait for the callback.
		return pendingLoad.size() > 0;
	}
	
	private void updateSmallImage(JGDatabase db) {
		pendingFlags |= loadItem(smallImage, db, 1);
	}

	private void updateFromDatabase(JGDatabase db) {
		pendingFlags |= loadItem(image, db, 2);
	}

	@Override
	public synchronized void onLoadFinished(LoadTask task) {
		// The two tasks are told apart by identity. A task that releaseWith already set to null
		// matches neither branch if it still reports completion.
		if (task == imageLoad) {
			
			pendingFlags |= 2;
			
			for (ResourceListener cb : task.getCallbacks()) {
				cb.onUnloaded(this, 2);
			}
			
			imageLoad = null;
			
		} else if (task == smallImageLoad) {
			pendingFlags |= 1;
			
			for (ResourceListener cb : task.getCallbacks()) {
				cb.onUnloaded(this, 1);
			}

			smallImageLoad = null;
		}
	}
	
	public void setReady(boolean ready) {
		this.ready2 = ready;
	}
	
	@Override
	public int getLevelMask() {
		return 7;
	}

	@Override
	public void releaseWith(int flags, ResourceListener cb) {
		// The levels run in the reverse order of retainWith: the large image, then the small
		// image, then the data.
		flags = filterLevels(flags);
		
		if ((flags & 4) != 0) {
			
			if (freeLevel(2)) { // Free level
				
				if (imageLoad != null) {
					imageLoad.tryCancel();
					imageLoad = null;
				}

				releaseLargeImage();
				
			} else { // Unregister callback
				
				if (imageLoad != null && cb != null) {
					imageLoad.getCallbacks().remove(cb);
				}
			}
			
			notifyLoaded(cb, 2);
		}
		
		if ((flags & 2) != 0) {
			
			if (freeLevel(1)) { // Free level
				
				if (smallImageLoad != null) {
					smallImageLoad.tryCancel();
					smallImageLoad = null;
				}

				releaseSmallImage();
				
			} else { // Unregister callback
				
				if (smallImageLoad != null && cb != null) {
					smallImageLoad.getCallbacks().remove(cb);
				}
			}
			
			notifyLoaded(cb, 1);
		}

		if ((flags & 1) != 0) {
			if (freeLevel(0)) {				
				clearFields();
			}
			
			notifyLoaded(cb, 0);
		}
	}
	
	private void releaseLargeImage() {
		releaseIfMasked(image, 2, pendingFlags, 2);
		// Only bit 2 is cleared, so the small image's bit 1 survives for releaseSmallImage.
		pendingFlags &= ~2;
	}

	private void clearFields() {
		this.title = null;
		this.shortText = null;
		this.largeText = null;
		this.productId = null;
		this.subscriptions = null;

		// These releases pass 1 rather than the masked form, dropping the references that readRow
		// obtained after levels 2 and 1 have released their loaded data.
		releaseItem(image, 1);
		releaseItem(smallImage, 1);
	}

	private void releaseSmallImage() {
		releaseIfMasked(smallImage, 2, pendingFlags, 1);
		pendingFlags &= ~1;
	}
	
	private void loadData() {
		JGDatabase db = JGDatabaseManager.getInstance().getDatabase(1);
		if (db != null && db.open()) {
			updateFromDatabase(db);
			db.closeConnection();
		}
	}
	
	private void loadRow() {
		JGDatabase db = JGDatabaseManager.getInstance().getDatabase(1);
		if (db != null && db.open()) {
			queryProduct(db);
			db.closeConnection();
		}
	}
	
	private void loadSmallImageData() {
		JGDatabase db = JGDatabaseManager.getInstance().getDatabase(1);
		if (db != null && db.open()) {
			updateSmallImage(db);
			db.closeConnection();
		}
	}

	public String getProductId() {
		return productId;
	}

	public boolean isReady() {
		return ready2;
	}

	public SubscriptionList getSubscriptions() {
		return subscriptions;
	}
}
