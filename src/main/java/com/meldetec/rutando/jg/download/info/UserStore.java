/*
 * Keeps one User in memory and replaces it only when a different id is requested or set.
 */
package com.meldetec.rutando.jg.download.info;

import com.meldetec.library.extensions.database.CursorReader;
import com.meldetec.library.extensions.database.JGDatabase;

/**
 * Holds the currently loaded user.
 */
public class UserStore {

	private User user;

	public UserStore() {
		user=null;
	}

	public User getUser() {
		return user;
	}

	public boolean loadUser( JGDatabase database, long userId )
	{
        boolean result = false;

        // Asking for the id already loaded does nothing and returns false; a user being replaced
        // has its listener detached first.
        if(user == null || user.getId() != userId) {
			if (user != null) {
				if (user.getListener() != null)
					user.setListener(null);
			}

			if(database.open()) {
				CursorReader reader = database.query(
				    "SELECT *, " +
					"(SELECT group_concat(id_guia, ';') FROM favorites WHERE id_user = users.idUser) AS favGuides " +
					"FROM users WHERE idUser = " + userId);

				if (reader.moveToNext()) {
					user=new User(reader);
				} else {
					user=null;
				}
				reader.close();

				database.closeConnection();
			}
			// The result reports whether a user is held after the attempt.
			result = user != null;
		}

		return result;
	}

	public boolean setUser( User user )
	{
		boolean result = false;
		
		// The same id keeps the existing object and returns false.
		if(this.user == null || this.user.getId() != user.getId())
		{

			this.user=user;
			result=true;
		}

		return result;
	}
}
