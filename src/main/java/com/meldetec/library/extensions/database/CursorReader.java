/*
 * Wraps an Android Cursor with typed getters that look columns up by name or by index and turn
 * missing columns and SQL NULLs into default values. Name lookups go through getColumnIndex, which
 * builds a lowercase name-to-index map on first use, so every by-name getter ignores case. Index
 * getters check the index against the column count taken at construction before they touch the
 * cursor. Rows are walked with moveToNext, and close() closes the cursor and drops the reference.
 */
package com.meldetec.library.extensions.database;

import android.database.Cursor;

import java.util.Date;
import java.util.HashMap;

public class CursorReader {
	/**
	 * Date(0) is the instant a stored value of 0 seconds maps to in getDate.
	 */
	public final static Date EPOCH_START = new Date(0);
    public final static Date MAX_DATE = new Date(253370764800000l);
	private Cursor cursor;
	private JGDatabase database;
	private int columnCount;
	/**
	 * Maps each lowercased column name to its index; it stays null until the first name lookup
	 * builds it.
	 */
	private HashMap<String, Integer> columnIndexes;
	
	private void buildColumnIndex() {
        // A capacity equal to the column count with load factor 1 means filling the map never
        // triggers a rehash. If two columns have the same name ignoring case, the later index
        // overwrites the earlier one.
        columnIndexes = new HashMap<>(columnCount,1);
        for(int ii=0; ii<columnCount; ii++)
        	columnIndexes.put(cursor.getColumnName(ii).toLowerCase(), ii);
	}
	
	// To know the index of a column given the name
	public int getColumnIndex(String column) {
		// The map is built once and never refreshed.
		if(columnIndexes==null) buildColumnIndex();
		// Example: a column named "Name" is found by "name" or "NAME", and an unknown name yields
		// -1.
		Integer res =columnIndexes.get(column.toLowerCase());
		if(res!=null) return res;
		else return -1;
	}
	public CursorReader(Cursor cursor, JGDatabase database) {
		this.database = database;
		this.cursor = cursor;
		// With a null cursor the count is 0, so the name map stays empty and every index check
		// fails. The getters then return their defaults without touching the cursor.
		columnCount = (cursor!=null)?cursor.getColumnCount():0;
		columnIndexes = null;
	}
	public boolean moveToNext() { return cursor!=null && cursor.moveToNext(); }
    public boolean hasRows() { return cursor!=null && cursor.getCount()>0;  }
    public int getCount() { return (cursor!=null)?cursor.getCount():0; }
	public void close() {
        if(cursor!=null && !cursor.isClosed()) {
            cursor.close();
            // Clearing the reference makes moveToNext, hasRows and getCount report no rows
            // afterwards; columnCount keeps its old value.
            cursor = null;
        }
    }
    public boolean hasColumn(String column) {
        return getColumnIndex(column)!=-1;
    }
    public Date getDate(String column) {
		int ii = getColumnIndex(column);
		if(ii<0) return null;
		// The column holds seconds, possibly with a fraction, and multiplying by 1000 gives
		// milliseconds, so 1.5 becomes Date(1500). The long cast truncates anything below a
		// millisecond. A missing column or NULL gives null.
		return cursor.isNull(ii)?null:new Date((long)(cursor.getDouble(ii)*1000d));
	}
	public Date getDate(int index, Date defaultVal) {
        // Short-circuit order matters: the range checks run first, so isNull never sees an
        // out-of-range index, and defaultVal is returned instead.
        return (index>=columnCount || index<=-1 || cursor.isNull(index))?defaultVal:new Date((long)(cursor.getDouble(index)*1000d));
	}
	public String getString(String column) {
		int ii = getColumnIndex(column);
		// A missing column and a NULL both come back as "", so the caller can't tell them from a
		// stored empty string. hasColumn or getStringOrDefault can separate those cases.
		if(ii<0 || cursor.isNull(ii)) return "";
		String res = cursor.getString(ii);
		return (res.length()==0)?"":res;
	}
	public String getStringOrDefault(String column, String strDefault) {
		int ii = getColumnIndex(column);
		if(ii<0 || cursor.isNull(ii)) return strDefault;
		String res = cursor.getString(ii);
		// A stored empty string returns "" rather than strDefault; only a missing column or NULL
		// gives the default.
		return (res.length()==0)?"":res;
	}
	public double getDouble(String column) {
		int ii = getColumnIndex(column);
		if(ii<0) return 0;
		return cursor.isNull(ii)?0:cursor.getDouble(ii);
	}
	public double getDoubleOrDefault(String column, double defVal) {
		int ii = getColumnIndex(column);
		if(ii<0) return defVal;
		return cursor.isNull(ii)?defVal:cursor.getDouble(ii);
	}
	public double getDoubleAt(int column) {
		// For every index getter, an index outside 0..columnCount-1 or a NULL value reads as 0.
		return (column>=columnCount || column<=-1 || cursor.isNull(column))?0:cursor.getDouble(column);
	}
	public float getFloat(String column) {
		int ii = getColumnIndex(column);
		if(ii<0) return 0;
		return cursor.isNull(ii)?0:cursor.getFloat(ii);
	}
	public float getFloatOrDefault(String column, float defVal) {
		int ii = getColumnIndex(column);
		if(ii<0) return defVal;
		return cursor.isNull(ii)?defVal:cursor.getFloat(ii);
	}
	public float getFloatAt(int column) {
		return (column>=columnCount || column<=-1 || cursor.isNull(column))?0:cursor.getFloat(column);
	}
	public long getLong(String column) {
		int ii = getColumnIndex(column);
		if(ii<0) return 0;
		return cursor.isNull(ii)?0:cursor.getLong(ii);
	}
	public long getLongAt(int column) {
		return (column>=columnCount || column<=-1 || cursor.isNull(column))?0:cursor.getLong(column);
	}
	public int getInt(String column) {
		int ii = getColumnIndex(column);
		if(ii<0) return 0;
		return cursor.isNull(ii)?0:cursor.getInt(ii);
	}
	public int getIntOrDefault(String column, int defVal) {
		int ii = getColumnIndex(column);
		if(ii<0) return defVal;
		return cursor.isNull(ii)?defVal:cursor.getInt(ii);
	}
	public int getIntAt(int column) {
		return (column>=columnCount || column<=-1 || cursor.isNull(column))?0:cursor.getInt(column);
	}
	public boolean getBooleanOrDefault(String column, boolean defVal) {
		int ii = getColumnIndex(column);
		if(ii<0) return defVal;
		// Any nonzero integer reads as true, so both 2 and -1 give true.
		return cursor.isNull(ii)?defVal:cursor.getInt(ii)!=0;
	}
	public boolean getBoolean(String column) {
		int ii = getColumnIndex(column);
		return !(ii<0 || cursor.isNull(ii)) && cursor.getInt(ii) != 0;
	}
	public boolean getBooleanAt(int column) {
		return !(column>=columnCount || column<=-1 || cursor.isNull(column)) && cursor.getInt(column)!=0;
	}
	public byte[] getBlob(int column) {
		// Unlike the other getters, a missing or NULL blob gives null rather than an empty value.
		return (column>=columnCount || column<=-1 || cursor.isNull(column))?null:cursor.getBlob(column);
	}
	public String getStringAt(int column) {
		return (column>=columnCount || column<=-1 || cursor.isNull(column))?"":cursor.getString(column);
	}
	public boolean isEmptyAt(int column) {
		// Returns true for an out-of-range index, a NULL, or a value whose string form is empty;
		// the string is read only after the other checks pass.
		return (column>=columnCount || column<=-1 || cursor.isNull(column))||cursor.getString(column).length()==0;
	}
	public JGDatabase getDatabase() {
		return database;
	}
}
