/*
 * Holds one user's account data: it is read from a database row in the constructor, refreshed from
 * a server response by loadFrom and written back by save. Its PurchaseList and SubscriptionList
 * start from the stored XML. loadFrom re-parses both, and each parse result becomes the flag
 * reported by hasPurchases or hasSubscriptions; these flags start true and are cleared by
 * invalidate. Favorite guide ids are kept in memory, parsed from a semicolon-separated string.
 */
package com.meldetec.rutando.jg.download.info;

import android.content.ContentValues;

import com.meldetec.library.extensions.database.CursorReader;
import com.meldetec.library.extensions.database.JGDatabase;
import com.meldetec.library.extensions.plist.SettingsManager;
import com.meldetec.rutando.jg.download.guide.HttpResponse;

import java.util.ArrayList;
import java.util.Date;

public class User {
	private long idUser;
	private UserListener listener;
	private String login;
	private String pass;
	private String guestPass;
	private String installCode;
	private Date lastLogin;
	private SubscriptionList subscriptions;
	private PurchaseList purchases;
	private boolean subscriptionsValid;
	private boolean purchasesValid;
	private ArrayList<Integer> favoriteGuides;
	private boolean loaded = false;

	User( CursorReader reader )
	{
        login           = reader.getString("login");
		lastLogin		= reader.getDate("lastLogin");
		pass            = reader.getString("pass");
		idUser          = reader.getLong("idUser");
		purchases    	= new PurchaseList(reader.getStringOrDefault("purchases", ""));
		subscriptions	= new SubscriptionList(reader.getStringOrDefault("suscription", ""),false);

    	subscriptionsValid = purchasesValid = true;

    	// The guest password is read from settings only when the login equals the configured guest
    	// login; otherwise it is empty.
    	if(login.equals(SettingsManager.getInstance().getString("invitadoLogin", "invitado")))
    	{
    		guestPass=SettingsManager.getInstance().getString("invitadoPass", "anonimo");
    	}
    	else
    	{
    		guestPass="";
    	}
		parseFavorites(reader.getString("favGuides"));
	}

	private void parseFavorites( String source )
	{
		if(source.length() > 0)
		{
			String[] favNumbers=source.split(";");
			 
			favoriteGuides=new ArrayList<Integer>(favNumbers.length);

			// A value such as "4;12" gives [4, 12]; a non-numeric part throws
			// NumberFormatException.
			for(String favNumber: favNumbers)
				favoriteGuides.add(Integer.parseInt(favNumber));
		}
		else
		{
			favoriteGuides=new ArrayList<Integer>();
		}
	}

	private void restoreLists( String purchases, String subscriptions )
	{
		// Both parses always run. Each flag is true only when that list's content changed; a null
		// string yields false and leaves that list as it was.
		setValidity(this.purchases.parse(purchases),this.subscriptions.parse(subscriptions,false));
	}
	
	private void setValidity( boolean purchases, boolean subscriptions )
	{
		this.purchasesValid = purchases;
		this.subscriptionsValid = subscriptions;
	}

	public String getPass()
	{
		return pass;
	}

	public void save( JGDatabase database )
	{
		if(database != null && database.open()) {
			String strId = String.valueOf(this.idUser);

			boolean exists;
			// An existing row is updated; otherwise a new row is inserted with idUser added, since
			// the update locates the row by that id.
			CursorReader cursor = database.query("SELECT * FROM users WHERE idUser = " + strId);
			exists = cursor.hasRows();

			cursor.close();


			ContentValues values = new ContentValues();
			values.put("login", login);
			values.put("pass", pass);
			values.put("suscription", subscriptions.getXml());
			values.put("purchases", purchases.getXml());
			// Milliseconds become fractional seconds, so 1500 ms is stored as 1.5.
			values.put("lastLogin", ((double)lastLogin.getTime()) * 0.001); // Stored in SQL in Dates: time from midnight, January 1, 1970 coordinated universal time

			if(exists)
			{
				database.updateRows("users",values,"idUser = " + strId);
			}
			else
			{
				values.put("idUser", idUser);
				database.insertRow("users",values);
			}

			database.closeConnection();
		}
	}
	
	public void loadFrom( HttpResponse response )
	{
		// Each field keeps its current value when the response lacks the key, while lastLogin is
		// always reset to now.
		this.idUser     = response.getLong("idUser", this.idUser);
		loaded = true;

		this.pass 		= response.getString("cod",pass);
		this.installCode = response.getString("install_code", installCode);
		this.lastLogin = new Date();

		restoreLists(response.getString("purchases", null),response.getString("suscripciones", null));
	}

	public void setListener(UserListener userListener) {
		this.listener = userListener;
	}

	public boolean addFavorite(int idGuide)
	{
		// Adds only ids not already present and reports whether it did.
		if(favoriteGuides.indexOf(idGuide) == -1)
		{
			favoriteGuides.add(idGuide);
			return true;
		}
		else
		{
			return false;
		}
	}

	public boolean removeFavorite(int idGuide)
	{
		int index = favoriteGuides.indexOf(idGuide);

		if(index != -1)
		{
			// remove(int) removes by position, which is why the value's index is looked up first.
			favoriteGuides.remove(index);
		}

		return index != -1;
	}

	public int[] getFavoriteGuides()
	{
		int size = favoriteGuides.size();
		int[] result = new int[size];

		if(size > 0)
		{
			for(int i = 0;i < size;i++)
			{
				result[i] = favoriteGuides.get(i);
			}
		}

		return result;
	}

	public long getId() {
		return idUser;
	}

	public String getInstallCode() {
		return this.installCode;
	}

	public UserListener getListener() {
		return this.listener;
	}

	public String getLogin() {
		return login;
	}
	
	public String getGuestPass()
	{
		return guestPass;
	}
	
	public PurchaseList getPurchases()
	{
		return purchases;
	}
	
	public SubscriptionList getSubscriptions()
	{
		return subscriptions;
	}

	public boolean hasPurchases()
	{
		return purchasesValid;
	}

	public boolean hasSubscriptions()
	{
		return subscriptionsValid;
	}

	public void invalidate()
	{
		subscriptionsValid = purchasesValid = false;
	}

	public boolean isLoaded()
	{
		return loaded;
	}
}
