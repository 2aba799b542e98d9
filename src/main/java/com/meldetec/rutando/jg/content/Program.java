/*
 * Caches program records from the database and loads each one in three levels that callers retain
 * and release separately: level 0 (mask 1) reads the Program row, level 1 (mask 2) turns its
 * stored id lists into subprogram and area objects, and level 2 (mask 4) loads four image
 * resources. The static get, load and loadFromCursor share one cache keyed by id and guarded by
 * locking on it. retainWith walks levels upward from 0, so ids and image handles exist before
 * relations and images load, and releaseWith walks downward. Images load either at once from a
 * database or through a LoadTask whose listeners are answered in onLoadFinished.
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

import java.util.ArrayDeque;
import java.util.ArrayList;

public class Program extends ResourceHolder<Integer> {

	/**
	 * Chooses the schema variant in buildSelectQuery and buildChildrenQuery: true reads children
	 * from the SubProgram table, false reads them from Program.id_parent.
	 */
	public static boolean legacyQuery = false;

	/**
	 * Shared by get, load, loadFromCursor and isCached, each of which synchronizes on this object
	 * before touching it.
	 */
	private static final Registry<Integer,Program> cache = new Registry<>(20);

	// Bit mask of the image resources that this program has loaded (1, 4, 2 and 8)
	private int flags= 0;


	//VARIABLES DE DATOS PROPIOS DEL PROGRAMA
	private int classCode;
	/**
	 * Both class codes come from parseClassCode, so they hold 0 to 2, 100 to 102, or -1 for an
	 * unknown name.
	 */
	private int classHeadCode;
	private int color;
	private int textColor;
	private String text;
	private String shortText;
	private String name;
	private boolean enabled;
	private boolean inLinks;

	//DEPENDENCIAS
	private int[] areaIds;
	/**
	 * Parsed from the ';' lists in the record; null when the list is empty, so loadAreas and
	 * loadSubprograms then skip building relations.
	 */
	private int[] subprogramIds;
	private ImageResource iconRes;
	private ImageResource backRes;
	private ImageResource backOnRes;
	private ImageResource backOnAltRes;

	// RELATIONS
	private ArrayList<ContentPack> areas;
	/**
	 * Subset of areas, in the same order, holding only areas whose hasLevels() is true.
	 */
	private ArrayList<ContentPack> visibleAreas;
	private ArrayList<Program> subprograms;

	/**
	 * Non-null only while an asynchronous image load started by loadDependencies is running;
	 * cleared by onLoadFinished or by releaseWith when level 2 is freed.
	 */
	private LoadTask pendingLoad;

	public Program(Integer id) {
		super(id);
	}

	/**
	 * Matching ignores case, so "PRG_Letter" gives 1; head classes are offset by 100, and any
	 * other name gives -1.
	 */
	private static int parseClassCode(String className){
		int rv;
		switch(className.toLowerCase()){
			case "prg_main":
				rv = 0;
				break;
			case "prg_letter":
				rv = 1;
				break;
			case "prg_turistico":
				rv = 2;
				break;
			case "head_main":
				rv = 100;
				break;
			case "head_letter":
				rv = 101;
				break;
			case "head_turistico":
				rv = 102;
				break;
			default:
				rv = -1;
				break;
		}
		return rv;
	}

	/**
	 * Despite its name this passes 0 to retain on a non-null program and hands the same reference
	 * back.
	 */
	private static Program release(Program program){
		if(program != null){
			program.retain(0);
		}
		return program;
	}

	//Obtains a program that has already been loaded
	public static Program get(Integer id){
		synchronized (cache) {
			Program program = cache.get(id);
			return release(program);
		}
	}

	//Loads the program using the provided database if it isn't already cached
	public static Program load(Integer id, JGDatabase db) {
		synchronized (cache){
			Program program = cache.get(id);
			release(program);
			if(program == null){
				// A null db is only rejected when the program must be built, so a cached program
				// can be fetched with a null db.
				if(db==null) throw new NullPointerException("openedDb == null");
				program = new Program(id);
				// The program is put in the cache only after load(db) returns, all under the cache
				// lock, so other threads never see a half-loaded entry.
				program.load(db);
				cache.put(id, program);
			}
			return program;
		}
	}

	public static Program loadFromCursor(Integer id, CursorReader rs) {
		synchronized (cache){
			Program program = cache.get(id);
			release(program);
			if(program == null){
				if(rs==null) throw new NullPointerException("backedRs == null");
				program = new Program(id);
				program.load(rs);
				cache.put(id, program);
			}
			return program;
		}
	}


	public static synchronized void setCacheEnabled(boolean enabled){
		cache.removeEntries(enabled);
	}

	protected boolean loadDependencies(final ResourceListener listener){
		final ArrayDeque<CachedResource> pending = new ArrayDeque<>();
		// The first call assigns rather than ORs, so bits left from an earlier load are dropped;
		// each call returns the bit of an image that it queued.
		flags = queueIfUnloaded(iconRes,pending, 1);
		flags |= queueIfUnloaded(backRes,pending, 4);
		flags |= queueIfUnloaded(backOnRes,pending, 2);
		flags |= queueIfUnloaded(backOnAltRes,pending, 8);
		if(pending.size()>0) {
			// Once the task is running, level 2 is reported through onLoadFinished, and the true
			// result tells retainWith not to notify now.
			pendingLoad = new LoadTask(1,this, listener);
			pendingLoad.executeAll(pending);
			return true;
		}
		return false;
	}

	private void loadAreas(JGDatabase db){
		if(areaIds != null) {
			//noinspection ConstantConditions
			areas = new ArrayList<>(areaIds.length);
			visibleAreas = new ArrayList<>(areaIds.length);
			ContentPack area;
			for (int id : areaIds) {
				// Areas are added in areaIds order, which the queries sort by orden.
				area = ContentPack.obtainFromDatabase(id,db);
				areas.add(area);
				if(area.hasLevels()) visibleAreas.add(area);
			}
		}
	}

	public ArrayList<ContentPack> getVisibleAreas(){
		return visibleAreas;
	}

	private void loadSubprograms(JGDatabase db){
		if(subprogramIds != null) {
			//noinspection ConstantConditions
			subprograms = new ArrayList<>(subprogramIds.length);
			Program subprogram;
			for (int id : subprogramIds) {
				// Goes through the shared cache, so a subprogram already cached is reused, and one
				// that has its own subprograms is loaded in turn here.
				subprogram = Program.load(id,db);
				subprograms.add(subprogram);
			}
		}
	}

	public static String buildSelectQuery(int id_program){
		// Both variants return the full row plus two ';'-joined id columns, subprograms and areas,
		// each ordered by orden; the id is a plain int, so concatenating it cannot break the SQL.
		return legacyQuery ? (
			"SELECT *, " +
				"(SELECT group_concat(id_subprogram, ';') FROM (SELECT id_subprogram FROM SubProgram WHERE SubProgram.id_program = Program.id_program ORDER BY orden) ) AS subprograms, " +
				"(SELECT group_concat(id_area, ';') from (SELECT id_area FROM Program_Area where Program_Area.id_program = Program.id_program ORDER BY orden) )  AS areas " +
				"FROM [Program] WHERE id_program = "+id_program
		) : (
			"SELECT *, " +
				"(SELECT group_concat(id_program, ';') FROM (SELECT id_program FROM Program AS prg WHERE prg.id_parent = Program.id_program ORDER BY orden) ) AS subprograms, " +
				"(SELECT group_concat(id_area, ';') from (SELECT id_area FROM Program_Area where Program_Area.id_program = Program.id_program ORDER BY orden) )  AS areas " +
				"FROM [Program] WHERE id_program = "+id_program
		);
	}

	public static String buildChildrenQuery(int id_program) {
		// The legacy form joins SubProgram to also return inLinks and orden for each child; the
		// other form selects rows whose id_parent matches.
		return legacyQuery ? String.format(
				"SELECT program.*, " +
						"(SELECT group_concat(id_subprogram, ';') FROM (SELECT id_subprogram FROM SubProgram WHERE SubProgram.id_program = Program.id_program ORDER BY orden) ) AS subprograms, " +
						"(SELECT group_concat(id_area, ';') from (SELECT id_area FROM Program_Area where Program_Area.id_program = Program.id_program ORDER BY orden) )  AS areas, " +
						"subProgram.inLinks, subProgram.orden " +
						"FROM program " +
						"INNER JOIN subprogram ON program.id_program = subprogram.id_subprogram " +
						"WHERE subProgram.id_program = %d " +
						"ORDER BY subProgram.orden", id_program) : String.format(
				"SELECT *, " +
						"(SELECT group_concat(id_program, ';') FROM (SELECT id_program FROM Program AS prg WHERE prg.id_parent = Program.id_program ORDER BY orden) ) AS subprograms, " +
						"(SELECT group_concat(id_area, ';') from (SELECT id_area FROM Program_Area where Program_Area.id_program = Program.id_program ORDER BY orden) )  AS areas " +
						"FROM [Program] WHERE id_parent = %d ORDER BY orden", id_program);
	}

	private void parseAreas(String listString){
		if(listString.length() > 0) {
			// For "3;7;12" this yields {3, 7, 12}; any piece that is not a number makes
			// Integer.valueOf throw NumberFormatException.
			String ss[] = listString.split(";");
			final int l = ss.length;
			areaIds = new int[l];
			for (int n = 0; n < l; n++) {
				areaIds[n] = Integer.valueOf(ss[n]);
			}
		} else {
			areaIds = null;
		}
	}
	private void parseSubprograms(String listString){
		if(listString.length() > 0) {
			String ss[] = listString.split(";");
			final int l = ss.length;
			subprogramIds = new int[l];
			for (int n = 0; n < l; n++) {
				subprogramIds[n] = Integer.valueOf(ss[n]);
			}
		} else {
			subprogramIds = null;
		}
	}

	public static boolean isCached(int id){
		synchronized (cache) {
			return cache.get(id) != null;
		}
	}



	protected void releaseResources(){

		// Only images whose bit was set by loadResources, loadDependencies or onLoadFinished are
		// released, then the mask is reset so a later release does nothing twice.
		releaseIfMasked(iconRes,2, flags,1);
		releaseIfMasked(backRes,2,flags,4);
		releaseIfMasked(backOnRes,2,flags,2);
		releaseIfMasked(backOnAltRes,2,flags,8);
		flags = 0;
	}

	protected void unloadRelations(){
		// Each subprogram and area is released at level mask 1, the lists are dropped, and
		// loadRelations must run again to rebuild them.
		if(subprograms!=null)releaseEach(subprograms.iterator(), 1);
		if(areas!=null)releaseEach(areas.iterator(), 1);
		areas = null;
		subprograms = null;
		visibleAreas = null;
	}

	protected void clearResources(){
		releaseItem(iconRes,1);
		releaseItem(backRes,1);
		releaseItem(backOnRes,1);
		releaseItem(backOnAltRes,1);
		subprogramIds = null;
		areaIds = null;
	}

	// Resource implementation ------------------------------------------------------------------


	@Override
	public int getLevelCount() {
		// Three levels, 0 record, 1 relations and 2 images, whose mask bits 1, 2 and 4 add up to
		// the 7 returned by getLevelMask.
		return 3;
	}

	@Override
	public int getLevelMask() {
		return 7;
	}

	@Override
	public synchronized void releaseWith(int levelMask, ResourceListener listener) {
		levelMask = filterLevels(levelMask);
		if((levelMask & 4)!=0) {
			// When level 2 is really freed, a running image task is cancelled first so its
			// onLoadFinished no longer matches pendingLoad.
			if(freeLevel(2)){
				if(pendingLoad != null) {
					pendingLoad.tryCancel();
					pendingLoad = null;
				}
				releaseResources();
			}else if(pendingLoad != null && listener != null)pendingLoad.getCallbacks().remove(listener);
			notifyLoaded(listener,2);
		}
		if((levelMask & 2)!=0) {
			if(freeLevel(1))unloadRelations();
			notifyLoaded(listener,1);
		}
		if((levelMask & 1)!=0) {
			if(freeLevel(0))clearResources();
			notifyLoaded(listener,0);
		}

	}

	protected void loadRecordFromDefault(){
		// If database 1 is missing or will not open, nothing is loaded and no error is raised.
		JGDatabase db = JGDatabaseManager.getInstance().getDatabase(1);
		if(db!=null && db.open()) {
			loadRecord(db);
			db.closeConnection();
		}
	}
	protected void loadRelationsFromDefault(){
		JGDatabase db = JGDatabaseManager.getInstance().getDatabase(1);
		if(db!=null && db.open()) {
			loadRelations(db);
			db.closeConnection();
		}
	}
	protected void loadResourcesFromDefault(){
		JGDatabase db = JGDatabaseManager.getInstance().getDatabase(1);
		if(db!=null && db.open()) {
			loadResources(db);
			db.closeConnection();
		}
	}
	@Override
	public synchronized void retainWith(int levelMask, ResourceListener listener) {
		if((levelMask & 1)!=0) {
			// Levels are taken in upward order because readFromCursor supplies the id lists and
			// image handles that the two higher levels use.
			if(retainCount(0))loadRecordFromDefault();
			notifyUnloaded(listener,0);
		}
		if((levelMask & 2)!=0) {
			if(retainCount(1))loadRelationsFromDefault();
			notifyUnloaded(listener,1);
		}
		if((levelMask & 4)!=0) {
			if(retainCount(2)) {
				Log.d("BDProgram","loading program "+value);
				// Without a listener the images load at once on this thread and level 2 is
				// reported below.
				if(listener==null) loadResourcesFromDefault();
				else {
					// When images are queued, level 2 is reported later from onLoadFinished, so
					// this returns before notifyUnloaded.
					if (loadDependencies(listener)) return;
				}
			}
			else if(pendingLoad != null) {
				if (listener != null) {
					// A second caller during a running load joins its callbacks and is answered in
					// onLoadFinished instead of now.
					pendingLoad.getCallbacks().add(listener);
					return;
				}
				// With no listener to attach, this logs and falls through to report level 2 before
				// the images have finished.
				Log.e("vSiguenza",getClass().getSimpleName()+" - "+value+" - Try to load level while program load pending");
			}
			notifyUnloaded(listener,2);
		}
	}

	@Override
	public synchronized void loadInto(JGDatabase db, int levels) {
		if(db==null) throw new NullPointerException("db == null");
		// Unlike retainWith, every selected level loads at once from the given database, including
		// the images.
		if((levels & 1)!=0) if(retainCount(0))loadRecord(db);
		if((levels & 2)!=0) if(retainCount(1))loadRelations(db);
		if((levels & 4)!=0) if(retainCount(2))loadResources(db);

	}
	@Override
	public synchronized void loadInto(CursorReader rs, int levels){
		if(rs==null) throw new NullPointerException("rs == null");
		// Level 0 reads the row the cursor already points at, and higher levels use the database
		// the cursor came from.
		if((levels & 1)!=0) if(retainCount(0))readFromCursor(rs);
		if((levels & 2)!=0) if(retainCount(1))loadRelations(rs.getDatabase());
		if((levels & 4)!=0) if(retainCount(2))loadResources(rs.getDatabase());
	}
	public void setEnabled(boolean enable){
		this.enabled = enable;
	}
	protected void loadRecord(JGDatabase db){
		CursorReader rs = db.query(buildSelectQuery(value));
		// If no row matches, the fields keep their earlier values; the cursor is closed in both
		// cases.
		if(rs.moveToNext()){
			readFromCursor(rs);
		}
		rs.close();
	}

	protected void readFromCursor(CursorReader rs) {
		JGTextManager textManager = JGTextManager.getInstance();
		text = rs.getString(textManager.appendFallbackLanguage("text"));
		String shortTxt = rs.getString(textManager.appendFallbackLanguage("textShort"));
		if(shortTxt.length()>0){
			// The bar is escaped because split takes a regex; "Museo|Mus" sets name "Museo" and
			// short text "Mus", while "Museo" or "Museo|" set both to "Museo".
			String parts[] = shortTxt.split("\\|");
			if(parts.length>1) {
				name = parts[0];
				shortTxt = parts[1];
			} else shortTxt = name = parts[0];
		}else shortTxt = name = "";
		this.shortText = shortTxt;

		classCode = Program.parseClassCode(rs.getString("class"));
		classHeadCode = Program.parseClassCode(rs.getString("classHead"));

		color = rs.getInt("color");
		textColor = rs.getInt("textColor");
		// When the value cannot be read, inLinks falls back to true.
		inLinks = rs.getBooleanOrDefault("inLinks",true);

		iconRes = (ImageResource) CachedResource.getByIndex(rs.getLong("icon_res"),0,0,true);
		backRes = (ImageResource) CachedResource.getByIndex(rs.getLong("back_res"),0,0,true);
		backOnRes = (ImageResource) CachedResource.getByIndex(rs.getLong("backOn_res"),0,0,true);
		backOnAltRes = (ImageResource) CachedResource.getByIndex(rs.getLong("backOnAlt_res"),0,0,true);

		parseAreas(rs.getString("areas"));
		parseSubprograms(rs.getString("subprograms"));
	}
	protected void loadRelations(JGDatabase db){
		loadSubprograms(db);
		loadAreas(db);
	}
	protected void loadResources(JGDatabase db){
		// Each loadItem returns the bit of the image it loaded, so loading only the icon and
		// backOn gives flags 1 | 2 = 3.
		int f = loadItem(iconRes,db,1);
		f |= loadItem(backRes,db,4);
		f |= loadItem(backOnRes,db,2);
		flags = f | loadItem(backOnAltRes,db,8);
	}



	@Override
	public synchronized void onLoadFinished(LoadTask task) {
		// A task that was cancelled or replaced no longer matches pendingLoad and is ignored.
		if(task == pendingLoad) {
			// Marks all four images, so a later releaseResources releases each of them.
			flags |= 0xf;
			for(ResourceListener listener : task.getCallbacks()){
				listener.onUnloaded(this,2);
			}
			pendingLoad = null;
		}
	}
}
