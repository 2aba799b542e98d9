/*
 * Loads routes, areas, programs, links and store packages from the main database (slot 1) into
 * in-memory collections and serves them to the app. update() drives the flow. refreshDatabase may
 * first apply the downloaded update database (slot 2) to the main one, then reads the main
 * timestamp. reload then drops the old data, fixes route statuses and runs every loader in order
 * on one open connection. The guides database (slot 0) is attached only while route statuses are
 * computed. A small state value tracks importing, downloading and updating. importSubDatabase only
 * accepts a file while that state is off or importing.
 */
package com.meldetec.rutando.jg.data;

import android.content.ContentValues;

import com.meldetec.library.extensions.CaseInsensitiveMap;
import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.database.CursorReader;
import com.meldetec.library.extensions.database.JGDatabase;
import com.meldetec.library.extensions.database.JGDatabaseManager;
import com.meldetec.rutando.intro.AppSettings;
import com.meldetec.rutando.intro.JGUtilManager.MemoryManager;
import com.meldetec.rutando.jg.download.info.PurchaseList;
import com.meldetec.rutando.jg.resource2.ResourceHolder;
import com.meldetec.rutando.jg.content.ContentPack;
import com.meldetec.rutando.jg.content.LinkItem;
import com.meldetec.rutando.jg.content.Program;
import com.meldetec.rutando.jg.content.StoreProduct;
import com.meldetec.rutando.jg.resource.CachedResource;
import com.meldetec.rutando.jg.content2.RouteItem;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Data Manager contains all the data about sub-routes, programs and
 * it keeps collections ready for quick access.
 */
public class DataManager {
    // Database slots used with JGDatabaseManager: 0 = guides, 1 = main, 2 = update
    private static final int STATE_OFF = 0; // Data manager is off
	private static final int STATE_IMPORTING = 1; // It is importing the preliminary db
	private static final int STATE_DOWNLOADING = 2; // It is downloading the final db
    private static final int STATE_UPDATING = 3; // It is applying the update
	/**
	 * Compared numerically in importSubDatabase, so the order of the constants matters. It is read
	 * and written inside synchronized methods.
	 */
	private int state = STATE_OFF;
	private boolean loaded = false; // If the data of all objects of this manager are loaded or not
    /**
     * When true, loadLanguages skips its query. reloadSubPrograms sets it after loading languages,
     * and reload clears it right after its own language load.
     */
    private boolean subProgramsLoaded = false;
	/**
	 * The main database's "timestamp" metadata value. It is 0 when that database is missing or
	 * cannot be opened.
	 */
	private int timestamp = 0;
		
	// Data
    // Program independent
	private ArrayList<ContentPack> areas;
	private ArrayList<RouteItem> sendas;
    private Program headerProgram;
    private Program footerProgram;
    private ArrayList<Program> programs = null;
    /**
     * Link lists keyed by group id, ignoring case. Each list keeps the "orden" order returned by
     * the query in loadLinks.
     */
    private CaseInsensitiveMap<List<LinkItem>> links = null;
    /**
     * Keyed by the lower-cased "paqueteId" column.
     */
    private CaseInsensitiveMap<StoreProduct> packages;
    private HashSet<String> selectedPackages = new HashSet<String>(); // This does not depend on program!


    // Program dependent
    private ContentPack adFavArea;

    public DataManager() {
        // Sizes the shared CachedResource cache from MemoryManager's computeCacheSize, given a
        // 0.30 fraction and a 64 MiB value.
        CachedResource.resizeCache(MemoryManager.getInstance().computeCacheSize(0.30F, 64 * 1024 * 1024));
    }
    
    /**
     * Writes every loaded package back through RouteItem.applyChange. With a null db it uses the
     * main database. It calls open() and closeConnection() on whichever database it uses,
     * including one handed in by the caller.
     */
    private void savePackages(JGDatabase db) {
    	if (packages != null) {
    		if (db == null)
				db = JGDatabaseManager.getInstance().getDatabase(1);
    		if (db != null && db.open()) {
    			for (StoreProduct pack: packages.values())
    				RouteItem.applyChange(pack, db);
    			db.closeConnection();
    		}
    	}
    }

    public List<LinkItem> getLinks(String group) {
        // Returns null before loadLinks has run, for a null group, or for a group with no links.
        return links != null && group != null ? links.get(group) : null;
    }

    private boolean isSelected(StoreProduct pack) {
        // Looks up the product id in the purchase selection. Right after clearData the set is
        // empty, so this is false for every package.
        return selectedPackages.contains(pack.getProductId());
    }

    /**
     * Recomputes Senda.status in layers, and later updates overwrite earlier ones. All routes
     * start at 0, those with a preview become 1, routes with a stored guide at least as new become
     * 4, and older guides give 5. For example, a route at dataVersion 2 with a preview and a
     * stored guide at version 3 ends at 4. With a guide at version 1 it ends at 5, or stays at 1
     * when keepOldGuides is set.
     */
    private void updateStatuses(JGDatabase db) {
        if (db.tableExistsInMain("Senda_Preview"))
            db.executeSql("UPDATE Senda SET hasPreview = EXISTS (SELECT 1 FROM Senda_Preview WHERE Senda_Preview.id_senda = Senda.id_senda)");
        else { // No preview table, reset the preview flag
            // Without a Senda_Preview table, hasPreview is written as 0 through updateRows with no
            // where clause.
            ContentValues values = new ContentValues(1);
            values.put("hasPreview", 0);
            db.updateRows("senda", values, null);
        }

        // Remove orphaned links
        db.executeSql("DELETE FROM Area_Senda WHERE NOT id_senda IN (SELECT id_senda FROM Senda)");
        // Same cleanup for program-to-area rows whose area no longer exists.
        db.executeSql("DELETE FROM Program_Area WHERE NOT id_area IN (SELECT id_area FROM Area)");

        // Reset statuses, marking the ones that have a preview
        db.executeSql("UPDATE Senda SET status = 0");
        // Runs after hasPreview was refreshed above, so status 1 follows the current preview
        // table.
        db.executeSql("UPDATE Senda SET status = 1 WHERE hasPreview = 1");

        // And check guides if any
        if (db.attach(JGDatabaseManager.getInstance().getDatabase(0), "db1")) {
            if (db.tableExistsIn("guias", "db1")) {
                // If we have guides attached check which ones are processed
                db.executeSql("UPDATE Senda SET status = 4 WHERE EXISTS (SELECT 1 FROM db1.guias WHERE db1.guias.id_guia = Senda.id_senda AND db1.guias.dataVersion >= Senda.dataVersion)");

                // Mark outdated guides
                if (!AppSettings.keepOldGuides)
                    db.executeSql("UPDATE Senda SET status = 5 WHERE EXISTS (SELECT 1 FROM db1.guias WHERE db1.guias.id_guia = Senda.id_senda AND db1.guias.dataVersion < Senda.dataVersion)");
            }
            // Detached before returning so later queries on this connection see only the main
            // schema.
            db.detach("db1");
        }
    }

	/**
	 * Returns whether the main timestamp could be read. update() reloads data only on true.
	 */
	private boolean refreshDatabase(boolean force) {
		boolean result = false;
		this.state = STATE_OFF;
		// Applies the update only when force is set and the update database exists. With force
		// false the expression evaluates to force, i.e. false.
		if (force ? JGDatabaseManager.getInstance().getDatabase(2).exists() : force) {
			applyUpdate();
		} else if (!JGDatabaseManager.getInstance().getDatabase(1).exists()) {
            this.timestamp = 0;
			return false;
		}
		
		result = readTimestamp();
		
		return result; 
	}
	
	private void loadSendas(JGDatabase db) {
        // Static flag shared with RouteItem, chosen by table presence. headerOrder comes from
        // HeaderSenda.orden when that table exists, and from the raw id_header otherwise.
        RouteItem.useHeaderOrder = db.tableExistsInMain("HeaderSenda");
        CursorReader sendasCursor = db.query(RouteItem.useHeaderOrder ? "SELECT Senda.*, " +
                "(SELECT group_concat(id_area, ';') from area_senda where id_senda = Senda.id_senda ) AS areas, " +
                "(SELECT orden from HeaderSenda where id_header = Senda.id_header ) AS headerOrder " +
                "FROM senda" :  "SELECT Senda.*, " +
                "(SELECT group_concat(id_area, ';') from area_senda where id_senda = Senda.id_senda ) AS areas, " +
                "Senda.id_header AS headerOrder " +
                "FROM senda");
        // An existing list is reused and only grown in capacity, and rows are appended to it.
        if (sendas == null)
			sendas = new ArrayList<RouteItem>(sendasCursor.getCount());
		else
			sendas.ensureCapacity(sendasCursor.getCount());
		while (sendasCursor.moveToNext()) {
			// getOrLoadFromCursor is handed the id and the cursor positioned on that route's row.
			// The "areas" column holds the route's area ids joined with ';'.
			sendas.add(RouteItem.getOrLoadFromCursor(sendasCursor.getInt("id_senda"), sendasCursor));
		}
		sendasCursor.close();
        // Called once every route from this query has been added.
        RouteItem.reloadAll();
    }

    private void loadLanguages(JGDatabase db) {
        // Skipped when reloadSubPrograms has already loaded the languages. Otherwise it collects
        // the codes of languages with onlyUI = 0 and passes them, after stripPrefixes, to the text
        // manager as fallback languages.
        if (!subProgramsLoaded) {
            CursorReader languages = db.query("SELECT code FROM Languages_v2 WHERE onlyUI = 0");
            ArrayList<String> codes = new ArrayList<String>(languages.getCount());
            while (languages.moveToNext()) {
                codes.add(languages.getStringAt(0));
            }
            languages.close();
            JGTextManager.getInstance().setFallbackLanguage(JGTextManager.getInstance().stripPrefixes(codes));
        }
    }

    private void loadLinks(JGDatabase db) {
        if (links == null) {
            links = new CaseInsensitiveMap<List<LinkItem>>();
        }
        // Without a links table the map stays empty, so getLinks returns null for every group.
        if (db.tableExistsInMain("links")) {
            CursorReader linksCursor = db.query("SELECT * FROM links ORDER BY groupId, orden");
            // Rows arrive sorted by groupId and orden. The first row of a group creates that
            // group's list, and later rows append in order.
            while (linksCursor.moveToNext()) {
                LinkItem item = new LinkItem(linksCursor.getInt("id_link"));
                item.load(linksCursor);
                List<LinkItem> list = links.get(item.getGroupId());
                if (list == null) {
                    list = new ArrayList<LinkItem>();
                    links.put(item.getGroupId(), list);
                }
                list.add(item);
            }
            linksCursor.close();
        }
    }

    private void loadAreas(JGDatabase db) {
        // The "guides" column lists the area's route ids joined with ';' in Area_Senda.orden
        // order. The inner subquery is what applies that ordering before group_concat.
        CursorReader areasCursor = db.query("SELECT *, " +
                "(SELECT group_concat(id_senda, ';') FROM (SELECT id_senda FROM Area_Senda WHERE Area_Senda.id_area = Area.id_area ORDER BY orden) ) AS guides " +
		        "FROM [Area]");
		if (areas == null)
			areas = new ArrayList<ContentPack>(areasCursor.getCount());
		else
			areas.ensureCapacity(areasCursor.getCount());
		while (areasCursor.moveToNext()) {
			areas.add(ContentPack.obtainFromCursor(areasCursor.getInt("id_area"), areasCursor));
		}
		areasCursor.close();

        // Only the first area whose codArea is "ad-fav", in any case, is used. When no row
        // matches, adFavArea keeps whatever value it had before.
        CursorReader adFavCursor = db.query("SELECT id_area FROM [Area] WHERE lower(codArea) = 'ad-fav'");
        if (adFavCursor.moveToNext()) {
            adFavArea = ContentPack.obtain(adFavCursor.getIntAt(0));
        }
        adFavCursor.close();
    }


	private void loadPackages(JGDatabase db) {
        // Packages data
        if (db.tableExistsInMain("paquetes")) {
            CursorReader packagesCursor = db.query("SELECT * FROM paquetes");
            if (packages == null)
                packages = new CaseInsensitiveMap<StoreProduct>(packagesCursor.getCount());
            while (packagesCursor.moveToNext()) {
                // Ids are lower-cased before use, so later lookups by product id must match that
                // form.
                StoreProduct pack = new StoreProduct(packagesCursor.getString("paqueteId").toLowerCase());
                pack.load(packagesCursor);
                // Ready is taken from the current selection. Until setPurchases runs, that
                // selection is the one left by clearData.
                pack.setReady(isSelected(pack));
                packages.put(pack.getProductId(), pack);
            }
            packagesCursor.close();

            // Saves the ready flags set above into the same database.
            savePackages(db);
		}
    }
	
	private void loadPrograms(JGDatabase db) {
		// Parent id 0 fills the program list. Parent ids -2 and -3 below give the header and
		// footer programs, and only the first row of each is used and enabled.
		CursorReader programsCursor = db.query(Program.buildChildrenQuery(0));
		if (programs == null)
			programs = new ArrayList<Program>(programsCursor.getCount());
		else
			programs.ensureCapacity(programsCursor.getCount());
		while (programsCursor.moveToNext())
			programs.add(Program.loadFromCursor(programsCursor.getInt("id_program"), programsCursor));
		programsCursor.close();

        CursorReader headerCursor = db.query(Program.buildChildrenQuery(-2));
        if (headerCursor.moveToNext()) {
            headerProgram = Program.loadFromCursor(headerCursor.getInt("id_program"), headerCursor);
            if (headerProgram != null) headerProgram.setEnabled(true);
        }
        headerCursor.close();
        CursorReader footerCursor = db.query(Program.buildChildrenQuery(-3));
        if (footerCursor.moveToNext()) {
            footerProgram = Program.loadFromCursor(footerCursor.getInt("id_program"), footerCursor);
            if (footerProgram != null) footerProgram.setEnabled(true);
        }
        footerCursor.close();
    }
	
	private void clearData() {
        // Caches are switched on before the held items are released.
        RouteItem.setCacheEnabled(true);
        ContentPack.setCacheEnabled(true);
        Program.setCacheEnabled(true);

        ResourceHolder.releaseAll(sendas);
		ResourceHolder.releaseAll(areas);

        if (links != null) {
            for (List<LinkItem> list : links.values()) {
                ResourceHolder.releaseAll(list);
                list.clear();
            }
            links.clear();
        }

        if (headerProgram != null) {
            headerProgram.releaseBase();
            headerProgram = null;
        }
        if (footerProgram != null) {
            footerProgram.releaseBase();
            footerProgram = null;
        }
        ResourceHolder.releaseAll(programs);

        if (packages != null) {
            ResourceHolder.releaseAll(packages);
            packages.clear();
            packages = null;
        }

        // Cleared with the rest, so packages loaded next start unselected until setPurchases is
        // called again.
        selectedPackages.clear();
    }
	
	private boolean readTimestamp() {
		JGDatabase database = JGDatabaseManager.getInstance().getDatabase(1);
		// Opens and closes its own connection to the main database, so it must run after any
		// update has been applied.
		if (database.open()) {
			timestamp = database.getMetadata().getInt("timestamp", 0);
			database.closeConnection();
		} else {
			timestamp = 0;
			return false;
		}
		return true;
	}
	
	/**
	 * Marks the state as updating while it runs. The preference "updateFullVersion" (default true)
	 * selects the mode. The full mode drops temporary tables and imports the whole update into the
	 * main database. The other mode syncs the main database from the update and then deletes the
	 * update database.
	 */
	private synchronized void applyUpdate() {
		this.state = STATE_UPDATING;
		
		JGDatabase update = JGDatabaseManager.getInstance().getDatabase(2);
		JGDatabase database = JGDatabaseManager.getInstance().getDatabase(1);
		
		if (AppSettings.getPreferences().getBoolean("updateFullVersion", true)) {
			if (database != null) {
				update.dropTemporaryTables();
				JGDatabase.importInto(update, database, true, null);
			}
		} else {
            database.syncFrom(update, true, null, null, false, false);
            update.deleteDatabase();
        }

		// The preference is removed afterwards, so the next update falls back to the full import
		// unless it is set again.
		AppSettings.getPreferences().edit().remove("updateFullVersion").apply();
		this.state = STATE_OFF;
	}
	
	private void reload() {
        // Old items are released before the database is reopened. If opening fails, the
        // collections stay cleared and loaded stays false.
        clearData();

		JGDatabase database = JGDatabaseManager.getInstance().getDatabase(1);
		if (database.open()) {
			// Statuses are rewritten before loadSendas so that routes read the current status
			// values.
			updateStatuses(database);
            loadLanguages(database);
            // Cleared after the language load, so a later reloadSubPrograms call reloads them.
            subProgramsLoaded = false;
            // Set before loadPrograms because the static Program.buildChildrenQuery runs there.
            Program.legacyQuery = database.tableExistsInMain("subProgram");
            loadSendas(database);
            loadAreas(database);
            loadPrograms(database);
            loadLinks(database);
            loadPackages(database);
            loaded = true;

            database.closeConnection();
        }
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////////////
	
	public synchronized void resetState() {
		this.state = STATE_OFF;
	}
	
	public void setPurchases(PurchaseList purchases) {
        // Rebuilds the selection from scratch. Every package is set ready or not by whether
        // purchases reports its id as active.
        selectedPackages.clear();
        if (packages != null && packages.size() > 0) {
    		for (StoreProduct pack: packages.values()) {
                pack.setReady(purchases.isActive(pack.getProductId()));
                if (pack.isReady()) selectedPackages.add(pack.getProductId());
            }
    	}
	}
	
	public synchronized boolean update(boolean fromDownload) {
		this.loaded = false;
		// loaded is reset first, so the result is false whenever the refresh or the reload fails.
		if (refreshDatabase(fromDownload))
			reload();
		return this.loaded;
	}

	public synchronized boolean importDatabase(File db1) {
		JGDatabase mainDb = JGDatabaseManager.getInstance().getDatabase(1);
		// Copies the given file into the main database. It does not check or change the state.
		return mainDb != null && JGDatabase.importFileInto(db1, mainDb, true, null);
	}
	
	public synchronized boolean importSubDatabase(File db2) {
		// Rejects the file while downloading or updating. A success moves the state to
		// downloading, so a second call fails until resetState or setStateReady runs.
		if (state > STATE_IMPORTING) return false;
			
		JGDatabase updateDb = JGDatabaseManager.getInstance().getDatabase(2);
        if (updateDb != null && updateDb.replaceFile(db2)) {
            state = STATE_DOWNLOADING;
            return true;
        }

        return false;
    }
	
	//////////////////////////////////////////////////////////////////////////////////////////////////
	
	public synchronized int getTimestamp() {
		return this.timestamp;
	}

	/** Retrieve the Route of passed Id from the internal collection */
	public RouteItem getSenda(int id) {		
		// Id 0 means no route.
		if (id == 0)
			return null;

        // The cached route is used first. Only on a miss is the main database opened to load it.
        RouteItem result = RouteItem.get(id);
        if (result == null) {
            JGDatabase database = JGDatabaseManager.getInstance().getDatabase(1);
            if (database.open()) {
                result = RouteItem.getOrLoad(id, database);
                database.closeConnection();
            }
        }
        return result;
	}

	/** Retrieve the Program of passed Id from the internal collection */
	public Program getProgram(int id) {
		if (id == 0) {
            // Id 0 resolves to the single program when exactly one program was loaded, and
            // otherwise gives null.
            return programs.size() == 1 ? getProgram(programs.get(0).getId()) : null;
        }
        Program r = Program.get(id);
        // On a cache miss the program is loaded from the main database. If the database cannot be
        // opened, null is returned.
        if (r == null) {
            JGDatabase database = JGDatabaseManager.getInstance().getDatabase(1);
            if (database.open()) {
                r = Program.load(id, database);
                database.closeConnection();
            }
        }
        return r;
	}


    public Program getHeaderProgram() {
        return headerProgram;
    }

    public Program getFooterProgram() {
        return footerProgram;
    }

    public int getAreaFlags(int areaId) {
        return CachedResource.evictFromCache(areaId);
    }

	/** Returns the number of routes in the internal collection */
	public int getSendaCount() {
		return sendas != null ? sendas.size() : 0;
	}
	
	/** Retrieve the RouteItem in the specified position within the internal collection */
	public RouteItem getSendaAt(int position) {
		if (sendas == null || position < 0 || position >= getSendaCount()) return null;
		RouteItem r = sendas.get(position);
        // The returned route has had retainBase called on it.
        if (r != null) r.retainBase();
        return r;
	}

    /** Returns the number of programs in the internal collection */
    public int getProgramCount() {
        return programs != null ? programs.size() : 0;
    }

    /** Retrieve the Program in the specified position within the internal collection */
    public Program getProgramAt(int position) {
        if (programs == null || position < 0 || position >= getProgramCount()) return null;
        Program r = programs.get(position);
        // The returned program has had retainBase called on it, as in getSendaAt.
        if (r != null) r.retainBase();
        return r;
    }

	/** Returns the State of the data manager */
	public synchronized int getState() {
		return this.state;
	}
	
	/** Forwards the value to the ad-fav area, if any */
	public void notifyState(int state) {
        if (adFavArea != null) adFavArea.removeLevel(state);
    }

	/** Forwards the area id to the ad-fav area, if any */
	public void notifyAreaChanged(int areaId) {
        if (adFavArea != null) adFavArea.addLevel(areaId, (JGDatabase) null);
    }

	/** Forwards the area ids to the ad-fav area, if any */
	public void notifyAreasChanged(int[] areas) {
        if (adFavArea != null) adFavArea.setLevelIds(areas, null);
	}
	
    /** Returns true if no timestamp could be read from the main database. */
    public synchronized boolean isUpToDate() {
        return timestamp == 0;
    }

    /** Reloads only the language list from the main database. */
    public synchronized boolean reloadSubPrograms() {
        subProgramsLoaded = false;
        JGDatabase database = JGDatabaseManager.getInstance().getDatabase(1);
        // Loads the languages and then sets the flag. A later reload then skips its own language
        // query once, before clearing the flag again.
        if (database.exists() && database.open()) {
            loadLanguages(database);
            subProgramsLoaded = true;
            database.closeConnection();
        }
        return subProgramsLoaded;
    }

    public int getVersion() {
        return CachedResource.getCacheSize();
    }

    public synchronized void setStateReady() {
        // Returns the state to importing, which still lets importSubDatabase accept a file.
        state = STATE_IMPORTING;
    }
}
