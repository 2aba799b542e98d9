/*
 * Writes one log row: run opens the shared database under its lock, inserts into the log table and
 * closes again, and a failed open drops the row.
 */
package com.meldetec.rutando.intro.JGUtilManager;

import android.content.ContentValues;

class LogInsertTask implements Runnable
{
	final LogManager logManager;
	final ContentValues values;
	
	LogInsertTask(LogManager manager, ContentValues values)
	{
		logManager 		= manager;
		this.values 	= values;
	}
	
	@Override
	public void run()
	{
		synchronized (logManager.database)
		{
			if (logManager.database.open())
			{
				logManager.database.insertRow("log", values);
				logManager.database.closeConnection();
			}
		}
	}
}
