/*
 * Records numbered events with a timestamp and optional data or error text in a local log table,
 * and tracks total app running time. The static log methods do nothing until init. Each one builds
 * a ContentValues row and hands it to a serial executor, where LogInsertTask inserts it under the
 * same database lock that deleteEntriesUpTo and getEntriesAsXml take. getEntriesAsXml returns the
 * highest id it read, which deleteEntriesUpTo accepts to remove those rows. beginSession and
 * endSession count nested sessions and add each span to runningTime, which is saved in shared
 * preferences.
 */
package com.meldetec.rutando.intro.JGUtilManager;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.util.Pair;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.SerialExecutor;
import com.meldetec.library.extensions.database.CursorReader;
import com.meldetec.library.extensions.database.JGDatabase;
import com.meldetec.library.extensions.database.JGDatabaseManager;
import com.meldetec.rutando.intro.AppSettings;

import java.util.Date;
import java.util.Locale;

public class LogManager
{
	private Date sessionStart;
	private static LogManager instance = null;
	private long runningTime;
	/**
	 * Null when opening the database or creating the table failed; each entry builder and
	 * deleteEntriesUpTo then do nothing.
	 */
	final JGDatabase database;
	private int activeSessions;
	/**
	 * Runs the queued LogInsertTask jobs away from the caller.
	 */
	private SerialExecutor logHelper = new SerialExecutor("logManager");

	public static void log(int log)
	{
		if (instance != null)
			instance.buildTypeEntry(log);
	}
	
	public static void logWithData(int log, String data)
	{
		if (instance != null)
			instance.buildDataEntry(log, data);
	}
	
	public static void logWithError(int log, String data, String error)
	{
		if (instance != null)
			instance.buildErrorEntry(log, data, error);
	}

	private void queueEntry(ContentValues values)
	{
		logHelper.execute(new LogInsertTask(this, values));
	}
	
	/**
	 * Adds the time since sessionStart to runningTime and saves the total under "runningTime".
	 * With markAgain the next span starts now; otherwise sessionStart is cleared, so another call
	 * adds nothing.
	 */
	private void updateRunningTime(boolean markAgain)
	{
		if (sessionStart != null)
		{
			Date endTime		= new Date();
			SharedPreferences.Editor preferences;

			runningTime += endTime.getTime() - sessionStart.getTime();
			sessionStart = markAgain ? endTime : null;

			if(AppSettings.getPreferences() != null)
			{
				preferences = AppSettings.getPreferences().edit();
				preferences.putLong("runningTime", runningTime);
				preferences.apply();
			}
		}
	}

	private void buildTypeEntry(int type)
	{
		if (database != null)
		{
			ContentValues values = new ContentValues(2);
			values.put("type", type);
			// Stored as seconds with a fraction: 12,345 ms becomes 12.345.
			values.put("date", new Date().getTime() * 0.001);
			queueEntry(values);
		}
	}
	
	private void buildDataEntry(int type, String data)
	{
		if (database != null)
		{
			ContentValues values = new ContentValues(3);
			values.put("type", type);
			values.put("date", new Date().getTime() * 0.001);
			// Null text is stored as an empty string.
			values.put("data", data != null ? data : "");
			queueEntry(values);
		}
	}
	
	private void buildErrorEntry(int type, String data, String error)
	{
		if (database != null)
		{
			ContentValues values = new ContentValues(4);
			values.put("type", type);
			values.put("date", new Date().getTime() * 0.001);
			values.put("data", data != null ? data : "");
			values.put("error", error != null ? error : "");
			queueEntry(values);
		}
	}
	
	public static LogManager getInstance()
	{
		return instance;
	}
	
	public static void init()
	{
		if (instance == null)
			instance = new LogManager();
	}
	
	public LogManager()
	{
		// Opens once to find or create the log table, then closes; each later operation opens and
		// closes its own connection.
		JGDatabase db = JGDatabaseManager.getInstance().getDatabase(3);
		boolean success = db.open();
		
		if (success)
		{
			success = db.tableExistsInMain("log");
			
			if (!success)
				success = db.executeSql("CREATE TABLE log (id INTEGER PRIMARY KEY  AUTOINCREMENT NOT NULL , type INTEGER NOT NULL , data TEXT, date REAL, error TEXT)");
			
			db.closeConnection();
		}
		
		database		= !success ? null : db;
		activeSessions	= 0;
		// Running time continues from the value saved earlier; AppSettings preferences must
		// already be available here.
		runningTime		= AppSettings.getPreferences().getLong("runningTime", 0);

		// The first span starts at construction, before any beginSession.
		markSessionStart();
	}
	
	private void markSessionStart()
	{
		sessionStart = new Date();
	}

	/**
	 * Only the first of nested sessions restarts the clock; later calls just count.
	 */
	public synchronized void beginSession()
	{
		if(activeSessions == 0)
			markSessionStart();

		activeSessions++;
	}

	public void deleteEntriesUpTo(long id)
	{
		if (database != null)
		{
			synchronized (database)
			{
				if (database.open())
				{
					database.executeSqlWithArgs("DELETE FROM log WHERE id <= ?", new Long[] { id });
					database.closeConnection();
				}
			}
		}
	}

	/**
	 * The span is added only when the count returns to 0.
	 */
	public synchronized void endSession()
	{
		activeSessions--;

		if(activeSessions == 0)
			updateRunningTime(false);
	}
	
	/**
	 * Reads every row in id order and builds escaped XML text with one log element per row,
	 * writing d and e only for non-empty data and error. Returns -1 and null when there are no
	 * rows or the database does not open.
	 */
	public Pair<Long, String> getEntriesAsXml()
	{
		StringBuilder data		= null;
		long lastId				= -1;

		synchronized (database)
		{
			if (database.open())
			{
				CursorReader cursor = database.query("SELECT id, type, data, date, error FROM log ORDER BY id");
				
				if (cursor.hasRows())
				{
					data = new StringBuilder("&lt;data&gt;");
					
					while (cursor.moveToNext())
					{
						lastId = cursor.getLongAt(0);
						// Locale.ENGLISH keeps a dot as the decimal separator in tm, which %f
						// prints with six decimals.
						data.append(String.format(Locale.ENGLISH, "&lt;log id=&quot;%d&quot; t=&quot;%d&quot; tm=&quot;%f&quot; ", lastId, cursor.getIntAt(1), cursor.getDoubleAt(3)));
						
						// Values are escaped twice, as the document itself is written in escaped form.
						if (!cursor.isEmptyAt(2))
							data.append(String.format("d=&quot;%s&quot; ", JGTextManager.escapeHtml(JGTextManager.escapeHtml(cursor.getStringAt(2)))));
						
						if (!cursor.isEmptyAt(4))
							data.append(String.format("e=&quot;%s&quot; ", JGTextManager.escapeHtml(JGTextManager.escapeHtml(cursor.getStringAt(4)))));
						
						data.append("/&gt;");
					}
					
					data.append("&lt;/data&gt;");
				}
				
				cursor.close();
				database.closeConnection();
			}
		}

		return new Pair<>(lastId, data != null ? data.toString() : null);
	}

	public long getRunningTime()
	{
		return runningTime;
	}
}
