/*
 * Holds the app's database handles in one process-wide instance created by init, which must run
 * before getInstance returns anything but null. Types 0 to 6 are fixed handles built once in the
 * constructor and fetched with getDatabase. Types 7 and 8 are opened per id through openDatabase
 * and shared under a per-type reference count until releaseDatabase drops the last reference.
 * createDatabase and ensureFolder place types below 5 under the internal data directory and types
 * 5 to 8 under the external files directory, refusing the latter unless external storage is
 * mounted.
 */
package com.meldetec.library.extensions.database;

import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;

import java.io.File;

public class JGDatabaseManager {
	private static JGDatabaseManager instance;
	// list of general databases (types 0 to 6)
	private final JGDatabase[] databases;
	// databases open with an assigned id. Used for guides (type 7) and maps (type 8).
	private final SparseArray<JGDatabase>[] openDatabases;
	/**
	 * Reference counts per id, indexed like openDatabases (slot 0 for type 7, slot 1 for type 8).
	 * The lock on openDatabases guards both arrays together.
	 */
	private final SparseIntArray[] refCounts;
	private final String dataDir;
	private final File externalDir;
	
	private final File internalDataDir;
	
	public static JGDatabaseManager getInstance() { return instance; }
	public static void init(Context c) {
		// Later calls do nothing, so only the first Context is ever used.
		if(instance==null) 
			instance=new JGDatabaseManager(c);
	}
	@SuppressWarnings("unchecked")
	public JGDatabaseManager(Context ctx) {
		// get references to internal databases
		dataDir = ctx.getApplicationInfo().dataDir;
		externalDir = ctx.getExternalFilesDir(null);
		internalDataDir = new File(dataDir);
		databases = new JGDatabase[7];
		openDatabases = new SparseArray[2];
		for(int ii=0; ii<openDatabases.length; ii++) openDatabases[ii]=new SparseArray<JGDatabase>();
		refCounts= new SparseIntArray[2];
		for(int ii=0; ii<refCounts.length; ii++) refCounts[ii] = new SparseIntArray();
		// Indexes 0, 1 and 4 use the Context-taking constructor. The others take a path, a base
		// directory and a flag, and the ones on the external directory pass true.
		databases[0] = new JGDatabase(ctx, "/data/datosAplicacion.db", false, "datosAplicacion.db", false);
		databases[1] = new JGDatabase(ctx, "/data/datosProyectos.db", false, "datosProyectos.db", false);
	    databases[2] = new JGDatabase("/data/updateDatosProyectos.db", internalDataDir, false);
		databases[3] = new JGDatabase("/data/datosLog.db", internalDataDir, false);
		databases[4] = new JGDatabase(ctx, "/data/datosActualidad.db", false, "initDatosActualidad.db", true);
		databases[5] = new JGDatabase("/data/datosActualidad.db", externalDir, true);
	    databases[6] = new JGDatabase("/data/updateDatosActualidad.db", externalDir, true);

	}
	/**
	 * Types 7 and 8 are only looked up here, never opened, so an id without a prior openDatabase
	 * gives null. Every other type goes to getDatabase, which logs and returns null outside 0 to
	 * 6.
	 */
	public JGDatabase getPooledDatabase(int type, int id) {
		if(type<7 || type>=9) {
			return getDatabase(type); // for internal bases just use regular method
		} else {
			// Shifts type 7 to slot 0 and type 8 to slot 1 of the per-type arrays.
			type-=7;
			synchronized (openDatabases) {
				if (openDatabases[type].indexOfKey(id) >= 0) {
					return openDatabases[type].get(id);
				} else {
					return null;
				}
			}
		}
	}

	/**
	 * Each call adds one reference and needs a matching releaseDatabase. The first call for an id
	 * creates the database from filename in the external directory. Later calls return that same
	 * instance and ignore filename.
	 */
	public JGDatabase openDatabase(int type, int id, String filename) {
		if(type<7 || type>=9) {
			Log.e(JGDatabaseManager.class.getSimpleName(), "Try to add new database to collection with invalid type: "+type);
			return null;
		} else {
			// A null filename is derived before type is shifted, because buildDatabasePath tests
			// for the unshifted value 8.
			if(filename==null) filename=buildDatabasePath(type, id);
			type-=7;
			synchronized (openDatabases) {
				int refCount = refCounts[type].get(id, 0);
				refCounts[type].append(id, refCount + 1);
				if (refCount > 0) {
					return openDatabases[type].get(id);
				} else {
					JGDatabase db = new JGDatabase(filename, externalDir, true);
					openDatabases[type].append(id, db);
					return db;
				}
			}
		}
	}

    public String getResourcePath(int type, String filename) {
        // Type 8 goes under /map/; every other type goes under /guide/.
        return (type==8)?"/map/"+filename:"/guide/"+filename;
    }
    public boolean isStorageAvailable(int type) {
		// Types below 5 are internal and are always reported as available.
		return type< 5 || Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	public JGDatabase getDatabase(int key) {
		if(key<7 && key>=0) {
			return databases[key];
		} else {
			Log.e(JGDatabaseManager.class.getSimpleName(), "Try to get a database with invalid type: "+key);
			return null;
		}
	}
	public JGDatabase createDatabase(int type, String filename) {
		// Types 0 to 4 skip the mount check. Types 5 to 8 get null while external storage is not
		// mounted, and any type outside 0 to 8 gets null.
		if(type>=0 && type<9) {
			if(type<5) return new JGDatabase(filename, internalDataDir, false);
			if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				Log.e("JGDatabaseManager", "error media is not mounted ");
				return null;
			}
			return new JGDatabase(filename, externalDir, true);
		} else return null;
	}
	public String buildDatabasePath(int type, int id) {
		// Example: type 8 with id 0 gives /map/datosCarto.db, and type 8 with id 3 gives
		// /map/datosCarto3.db. Any other type with id 3 gives /guide/3, with no extension.
		return (type==8)?"/map/datosCarto"+(id==0?"":String.valueOf(id))+".db":"/guide/"+id;
	}

	/**
	 * size is compared with getFreeSpace, which counts bytes. The method returns the folder, or
	 * logs the reason and returns null.
	 */
	public File ensureFolder(int type, int size) {
		if(type>=0 && type<9) {
			String errorMessage;
			File dataDir;
			// This local dataDir shadows the field, hence this.dataDir. Types 5 and 6 both resolve
			// to /data on external storage.
			if(type< 5) dataDir=new File(this.dataDir+"/data");
			else  {
                switch (type) {
                    case 8:
                        dataDir = new File(externalDir, "/map"); break;
                    case 7:
                        dataDir = new File(externalDir, "/guide");  break;
                    case 5:
                        dataDir = new File(externalDir, "/data");  break;
                    default:
                        dataDir = new File(externalDir, "/data");  break;
                }
				if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
					errorMessage = "error media is not mounted " + dataDir.getAbsolutePath();
					Log.e("JGDatabaseManager", errorMessage);
					return null;
				}
			}
			// mkdirs also creates missing parents. The folder is returned only if it exists and
			// has at least size bytes free; for example, size 0 passes whenever the folder exists.
			if(dataDir.exists() || dataDir.mkdirs()) {
				if(dataDir.getFreeSpace()>=size) {
					return dataDir;
				} else errorMessage = "insufficient space for project data download: "+size+" required, "+dataDir.getFreeSpace()+" available";
			} else errorMessage="error creating project data folder "+dataDir.getAbsolutePath();
			Log.e("JGDatabaseManager", errorMessage);
			return null;
		} else return null;
	}

	/**
	 * Releasing an id that has no references does nothing. When the count was 1, both the pooled
	 * database and its count entry are removed, so the next openDatabase builds a fresh instance.
	 * Nothing is called on the dropped database here.
	 */
	public void releaseDatabase(int type, int id) {
		if(type<7 || type>=9) {
			Log.e(JGDatabaseManager.class.getSimpleName(), "Try to delete database to collection with invalid type: "+type);
		} else {
			type-=7;
			synchronized (openDatabases) {
				int refCount = refCounts[type].get(id, 0);
				if(refCount>0) {
					refCounts[type].append(id, refCount-1);
					if(refCount<2) {
						openDatabases[type].delete(id);
						refCounts[type].delete(id);
					}
				}
			}
		}
	}
}
