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
import com.meldetec.rutando.jg.content2.RouteItem;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * Package of routes read from the database and cached by id. Level 0 (flag 1) holds texts, images
 * and levelIds. Level 1 (flag 2) holds the RouteItem list. Level 2 (flag 4) loads the icon and
 * button images.
 */
public class ContentPack extends ResourceHolder<Integer> {
	
	// Retained images
	private ImageResource iconImage, buttonImage;
	
	// Retained data
	private int []levelIds;
	private String title, text, textShort; 
	
	// Hide the package once it expires
	private boolean hideIfExpired;
	
	// Retained data
	private ArrayList<RouteItem> items;
	
	// Pending resources load
	private LoadTask pendingLoad;
	// Bit flags of the images loaded through this package.
	private int pendingFlags;
	
	/**
	 * Shared by all lookups; every access synchronizes on it.
	 */
	private static final Registry<Integer, ContentPack> cache
		= new Registry<Integer, ContentPack>(40);

	public ContentPack(Integer key) {
		super (key);
	}

	/**
	 * A null lookup result passes through unchanged, so callers can return it directly.
	 */
	private static ContentPack resetLoadState(ContentPack cp) {
		if (cp != null)
			cp.retain(0);
		return cp;
	}

	/**
	 * Returns the {@code ContentPack} with the specified identifier
	 * if it is already in cache, {@code null} otherwise.
	 * @return the package or {@code null} if not found.
	 */
	public static ContentPack obtain(Integer key) {
		synchronized (cache) {
			ContentPack cp = cache.get(key);
			resetLoadState(cp);
			return cp;
		}
	}

	/**
	 * Returns the {@code ContentPack} with the specified identifier
	 * generating a new one reading from specified database
	 * if it is not already in cache.
	 * @return the package.
	 */
	public static ContentPack obtainFromDatabase(Integer key, JGDatabase openedDb) {
		// Lookup, load and put happen under one lock, so threads asking for the same key get the
		// same instance. openedDb is required only when the key is not cached yet.
		synchronized (cache) {
			ContentPack cp = cache.get(key);
			resetLoadState(cp);
			if (cp == null) {
				if (openedDb == null)
					throw new NullPointerException("openedDb == null");

				cp = new ContentPack(key);
				cp.load(openedDb);
				cache.put(key, cp);
			}
			
			return cp;
		}
	}

	/**
	 * Returns the {@code ContentPack} with the specified identifier
	 * generating a new one reading from specified {@code ResultSet}
	 * if it is not already in cache.
	 * @return the package.
	 */
	public static ContentPack obtainFromCursor(Integer key, CursorReader backedRs) {
		synchronized (cache) {
			ContentPack cp = cache.get(key);
			resetLoadState(cp);

			if (cp == null) {
				if (backedRs == null)
					throw new NullPointerException("backedRs == null");

				cp = new ContentPack(key);
				cp.load(backedRs);
				cache.put(key, cp);
			}
		
			return cp;
		}
	}
	
	private void unloadItems(int from, int count) {
	
		if (items != null) {
			// subList is a view. Clearing it removes these items from items and shifts later ones
			// down, which keeps indexes aligned with levelIds.
			List<RouteItem> unloadList = items.subList(from, from + count);
			for (RouteItem i : unloadList) {
				i.releaseBase();
			}
			
			unloadList.clear();
		}
	}
	
	private void loadItems(int from, int count, JGDatabase openedDb) {
		// Items are appended, so from must equal the current item count for items[i] to match
		// levelIds[i].
		final int to = from + count;
		
		//cargamos los guides del paquete
		if (this.items != null) {
			this.items.ensureCapacity(to);
		} else {
			this.items = new ArrayList<RouteItem>(to);
		}
				
		if (openedDb == null) {
			openedDb = JGDatabaseManager.getInstance().getDatabase(1);
		}
		// The connection is closed here even when the caller passed it in. If no database can be
		// opened, no items are added.
		if (openedDb != null && openedDb.open()) {
			for (int i = from; i < to; i++) {
				items.add(RouteItem.getOrLoad(levelIds[i], openedDb));
			}
			
			openedDb.closeConnection();
		}
	}
	
	private void parseLevelIds(String guides) {
		// "3;7;12" gives {3, 7, 12}. An empty string gives null, which hasLevels reports as no
		// levels. A non-numeric entry makes Integer.valueOf throw NumberFormatException.
		if (guides.length() > 0) {
			String[] running = guides.split(";");
			levelIds = new int[running.length];
			for(int x=0;x < running.length;x++) {
				levelIds[x] = Integer.valueOf(running[x]);
			}
		} else {
			levelIds = null;
		}
	}

	public static synchronized void setCacheEnabled(boolean enable) {
		cache.removeEntries(enable);
	}

	private boolean startPendingLoads(ResourceListener cb) {
		ArrayDeque<CachedResource> pendingLoad = new ArrayDeque<CachedResource>();
		// Bit 1 marks the icon and bit 2 the button.
		this.pendingFlags =
			queueIfUnloaded(iconImage, pendingLoad, 1) |
			queueIfUnloaded(buttonImage, pendingLoad, 2);
			
		if (pendingLoad.size() > 0) {
			this.pendingLoad = new LoadTask(1, this, cb);
			this.pendingLoad.executeAll(pendingLoad);	
		}
		
		return pendingLoad.size() > 0;
	}

	/**
	 * Loads package items taking values from data already on memory. 
	 */
	private void loadItemsFromDatabase(JGDatabase db) {
		if (this.levelIds != null && this.levelIds.length > 0) {
			loadItems(0, this.levelIds.length, db);
		}
	}

	/**
	 * Reads pack fields from backed {@code ResultSet}.
	 */
	private void readRow(CursorReader backedRs) {
		final JGTextManager tm = JGTextManager.getInstance();
		
		// Cargamos los datos de paquete
		text = backedRs.getString(tm.appendFallbackLanguage("text"));
		textShort = backedRs.getString(tm.appendFallbackLanguage("textShort"));
		title = backedRs.getString(tm.appendFallbackLanguage("title"));
		
		this.hideIfExpired = backedRs.getBoolean("esconderSiCaduca");
		
		// Imágenes del paquete
		long imgId = backedRs.getLong(tm.getFallbackResourceKey("icn"));
		iconImage = (ImageResource)CachedResource.getByIndex(imgId, 0, 0, true);
		
		imgId = backedRs.getLong(tm.getFallbackResourceKey("btn"));
		buttonImage = (ImageResource)CachedResource.getByIndex(imgId, 0, 0, true);

		parseLevelIds(backedRs.getString("guides"));
	}
	
	/**
	 * Loads into memory pending data from database.
	 */
	private void applyPendingFromDatabase(JGDatabase db) {
		pendingFlags =
			loadItem(iconImage, db, 1) |
			loadItem(buttonImage, db, 2);
	}
	
	private void queryPack(JGDatabase db) {

		// Cargamos la información del paquete
		CursorReader row = db.queryWithArgs("SELECT *, " +
			"(SELECT group_concat(id_senda, ';') FROM (SELECT id_senda FROM Area_Senda WHERE Area_Senda.id_area = Area.id_area ORDER BY orden) ) AS guides " +
			"FROM [Area] WHERE id_area = ?", new String[] { value.toString() });

		try {
			if (row.moveToNext()) {
				readRow(row);
			}
		} finally {
			row.close();
		}
	}
	
	/**
	 * Indica si está o no cargada la información de un paquete con el ID indicado
	 * @param id id del paquete
	 * @return si esta cargado o no
	 */
	public static boolean isCached(int id)
	{
		synchronized (cache) {
			// The int id is boxed to Integer for the lookup.
			return cache.get(id) != null;
		}
	}
	
	/**
	 * Indica si dentro del paquete aparece la ruta con el ID indicado
	 * @param id id de la ruta
	 * @return -1 no aparece, 0-x posición que ocupa en el paquete
	 */
	private int indexOfLevel(int id) {
		// Returns the first occurrence only. With duplicate ids, removeLevel removes just that
		// one.
		if (levelIds  != null) {
			for (int count = 0; count < levelIds.length; count++) {
				if (levelIds[count] == id) {
					return count;
				}
			}
		}
		return -1;
	}
	
	private void clearItems() {
		// Counts items through levelIds, so this must run before levelIds is replaced or nulled.
		if (levelIds != null && levelIds.length > 0) {
			unloadItems(0, levelIds.length);
		}
		
		items = null;
	}
	
	private void flushPending() {
		releaseIfMasked(iconImage, 2, pendingFlags, 1);
		releaseIfMasked(buttonImage, 2, pendingFlags, 2);
		pendingFlags = 0;
	}
	
	private void releaseImages() {
		releaseItem(iconImage, 1);
		releaseItem(buttonImage, 1);
		levelIds = null;
	}
	
	private void loadFromDatabase() {
		JGDatabase db = JGDatabaseManager.getInstance().getDatabase(1);
		if (db != null && db.open()) {
			loadItemsFromDatabase(db);
			db.closeConnection();
		}
	}
	
	private void loadPendingFromDatabase() {
		JGDatabase db = JGDatabaseManager.getInstance().getDatabase(1);
		if (db != null && db.open()) {
			applyPendingFromDatabase(db);
			db.closeConnection();
		}
	}
	
	private void loadPack() {
		JGDatabase db = JGDatabaseManager.getInstance().getDatabase(1);
		if (db != null && db.open()) {
			queryPack(db);
			db.closeConnection();
		}
	}

	@Override
	public int getLevelCount() {
		return 3;
	}
	
	/**
	 * Loads the whole package into memory.
	 */
	@Override
	public synchronized void retainWith(int flags, ResourceListener cb) {
		
		/* LEVEL_DATA */
		
		if ((flags & 1) != 0) {
			
			if (retainCount(0)) {
				// No need to load image resources
				loadPack();
			}
			
			notifyUnloaded(cb, 0);
		}
		
		/* LEVEL_ROUTES */
		
		if ((flags & 2) != 0) {
			
			if (retainCount(1)) {
				loadFromDatabase();
			}
				
			notifyUnloaded(cb, 1);
		}
		
		/* LEVEL_PENDING */
		
		if ((flags & 4) == 0) {
			return;
		}
		
		if (retainCount(2)) {
			
			if (cb == null) {
				
				loadPendingFromDatabase();
				
			} else if (startPendingLoads(cb)) {
				
				return;
			}
				
		} else if (pendingLoad != null) {
		
			if (cb != null) {
				
				// Joins the running load and is notified on completion rather than below.
				pendingLoad.getCallbacks().add(cb);
				
				return;
				
			} else {
				Log.e("vTownGuide", this.getClass().getSimpleName() + " - " +
					value + " - Try to load level while package load pending");
			}
		}
			
		notifyUnloaded(cb, 2);
	}

	/**
	 * Loads the specified levels data into memory.
	 */
	@Override
	public synchronized void loadInto(JGDatabase db, int flags) {
		if (db == null) {
			throw new NullPointerException("db == null");
		}
		
		if ((flags & 1) != 0 && retainCount(0)) {
			queryPack(db);
		}			
		if ((flags & 2) != 0 && retainCount(1)) {
			loadItemsFromDatabase(db);
		}
		if ((flags & 4) != 0 && retainCount(2)) {
			applyPendingFromDatabase(db);
		}
	}
	
	/**
	 * Loads package data into memory reading backed {@code ResultSet}.
	 */
	@Override
	public synchronized void loadInto(CursorReader backedRs, int itemFlags) {
		if (backedRs == null) {
			throw new NullPointerException("rs == null");
		}
		
		if ((itemFlags & 1) != 0) {
			if (retainCount(0)) {
				readRow (backedRs);
			}
		}
		if ((itemFlags & 2) != 0) {
			if (retainCount(1)) {
				// The row carries only pack fields; items and images are read through the cursor's
				// database.
				loadItemsFromDatabase(backedRs.getDatabase());
			}
		}
		if ((itemFlags & 4) != 0) {
			if (retainCount(2)) {
				applyPendingFromDatabase(backedRs.getDatabase());
			}
		}
	}

	/**
	 * If {@code task} is the current load task, marks the {@link ImageResource}s
	 * as loaded and notifies completion on each callback.
	 */
	@Override
	public synchronized void onLoadFinished(LoadTask task) {
		if (task == pendingLoad) {
			
			// Flags 1 | 2: both the icon and the button.
			pendingFlags |= 3;
			for (ResourceListener cb : task.getCallbacks()) {
				cb.onUnloaded(this, 2);
			}
			
			pendingLoad = null;
		}
	}
	
	/**
	 * Adds a new level to the package and, if the routes level
	 * is already retained, loads its item.
	 * @param levelId the level to add.
	 */
	public synchronized void addLevel(int levelId, JGDatabase openedDb) {
		if (levelIds != null) {
			// For example, {4, 9} plus 15 becomes {4, 9, 15}, and only index 2 is loaded below.
			final int [] newIds = new int[levelIds.length + 1];
			System.arraycopy(levelIds, 0, newIds, 0, levelIds.length);
			newIds[levelIds.length] = levelId;
			levelIds = newIds;
			
		} else {
			levelIds = new int[1];
			levelIds[0] = levelId;
		}
		
		if (isLevelRetained(1)) {
			loadItems(levelIds.length -1, 1, openedDb);
		}
	}
	
	/**
	 * Sets the level list for this package.
	 * If the routes level is retained applies changes
	 * immediately, otherwise changes are applied when this
	 * level will be retained. 
	 * @param levels the level list.
	 */
	public synchronized void setLevelIds(int []levels, JGDatabase openedDb) {
		// Items are cleared while levelIds still holds the old list, because clearItems counts by
		// it.
		if (isLevelRetained(1)) {
			clearItems();
		}
		// An empty array is stored as null, so hasLevels stays false for it.
		levelIds = ((levels == null) || (levels.length > 0)) ? levels : null;
		if (isLevelRetained(1)) {
			loadItemsFromDatabase(openedDb);
		}
	}

	@Override
	public int getLevelMask() {
		// Flags 1 | 2 | 4: all three levels.
		return 7;
	}

	/**
	 * Frees the specified levels.
	 * If for one level count goes to 0, clears memory for that level.
	 */
	@Override	
	public synchronized void releaseWith(int flags, ResourceListener cb) {
		
		flags = filterLevels(flags);
		
		/* LEVEL_PENDING */
		
		if ((flags & 4) != 0) {
			
			if (freeLevel(2)) { // Free level
				
				// Cancelled and cleared so that a late completion cannot mark the images loaded
				// after release.
				if (pendingLoad != null) {
					pendingLoad.tryCancel();
					pendingLoad = null;
				}

				flushPending();
				
			} else { // Unregister callback
				
				if (pendingLoad != null && cb != null) {
					pendingLoad.getCallbacks().remove(cb);
				}
			}
				
			notifyLoaded(cb, 2);
		}
	
		/* LEVEL_ROUTES */
		
		if ((flags & 2) != 0) {

			// The routes level is released before the data level. releaseImages nulls levelIds,
			// after which clearItems would find no items to release.
			if (freeLevel(1)) {
	
				clearItems();
			}
				
			notifyLoaded(cb, 1);
		}
		
		/* LEVEL_DATA */
		
		if ((flags & 1) != 0) {

			if (freeLevel(0)) {
	
				releaseImages();
			}
			
			notifyLoaded(cb, 0);
		}
	}

	public ArrayList<RouteItem> getItems() {
		return items;
	}

	public String getText() {
		return text;
	}

	public String getTitle() {
		return title;
	}

	public synchronized void removeLevel(int levelId) {
		final int levelIndex = indexOfLevel(levelId);
		if (levelIndex >= 0) {
		
			if (levelIds.length > 1) {
				// For example, removing 9 (index 1) from {4, 9, 15} copies {4}, then {15} into
				// index 1, giving {4, 15}.
				final int [] newIds = new int[levelIds.length - 1];
				
				if (levelIndex > 0) {
					System.arraycopy(levelIds, 0, newIds, 0, levelIndex);
				}
				if (levelIndex < levelIds.length -1) {
					System.arraycopy(levelIds, levelIndex + 1, newIds, levelIndex, levelIds.length - levelIndex - 1);
				}
				levelIds = newIds;
				
			} else {
				levelIds = null;
			}
			
			if (isLevelRetained(1)) {
				// Drops the item at the same index, keeping items aligned with levelIds.
				unloadItems(levelIndex, 1);
			}
		}
	}
	
	public boolean hasLevels() {
		return levelIds != null;
	}

}
