/*
 * Parses purchase XML into a map of unexpired purchases keyed by id, and keeps a list of those
 * that were active when the map last changed. parse builds a fresh map and compares it with the
 * current one through sameEntries and matchesEntry. Only when they differ does it swap the new map
 * in and call collectActive, which stores each purchase's active flag. isActive, getActive,
 * isEmpty and matchesList all read that stored state, so they reflect the time of the last
 * changing parse, not the moment of the call.
 */
package com.meldetec.rutando.jg.download.info;

import android.util.Log;
import android.util.Xml;

import com.meldetec.library.extensions.CaseInsensitiveMap;
import com.meldetec.library.extensions.XmlAttributes;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PurchaseList {

	public static class Purchase
	{
		private String id;
		private long start;
		private long end;

		private boolean active;
		private long timestamp;

		private Purchase( XmlAttributes atr )
		{
			// Attribute times are seconds held as doubles and are scaled to milliseconds to match
			// Date.getTime(), so desde=12.5 gives start 12500.
			start  		= Math.round(atr.getDouble("desde",0) * 1000);
			end  		= Math.round(atr.getDouble("hasta", 253375970400L) * 1000);
			id          = atr.getString("id", "");
			active		= false;
			timestamp	= Math.round(atr.getDouble("timestamp",0) * 1000);
		}

		public String getId() {
			return id;
		}

		public boolean isExpired( long time )
		{
			return (end-time) < 0;
		}

		public long getTimestamp() {
			return timestamp;
		}

		/**
		 * Active means strictly between start and end, so a purchase exactly at either bound is
		 * inactive; the result is kept for isActive and sameAs.
		 */
		public boolean updateActive( long actualTime )
		{
			active	= (actualTime-start) > 0 && (end-actualTime) > 0;
			return active;
		}

		/**
		 * Ids are not compared here, because matchesEntry already pairs purchases by an id lookup.
		 */
		boolean sameAs( Purchase other )
		{
			return (active==other.active && start == other.start && end == other.end);
		}
	}

	private String xml;
	private final ArrayList<Purchase> activePurchases = new ArrayList<Purchase>();
	private CaseInsensitiveMap<Purchase> purchaseMap = new CaseInsensitiveMap<Purchase>();

	PurchaseList( String xml )
	{
		parse(xml);
	}

	private void collectActive( long time )
	{
		activePurchases.clear();
		activePurchases.ensureCapacity(purchaseMap.size());

		for(Purchase purchase : purchaseMap.values())
		{
			if(purchase.updateActive(time))
			{
				activePurchases.add(purchase);
			}
		}
	}

	/**
	 * Returns false for null or for a different size; otherwise it is true only when every entry
	 * of set finds a purchase with the same id in the current map with equal start, end and active
	 * flag.
	 */
	private boolean sameEntries( CaseInsensitiveMap<Purchase> set )
	{
		boolean result = set != null;

		if(result)
		{
			result = set.size() == purchaseMap.size();

			if(result)
			{
				for(Purchase check : set.values())
				{
					result &= matchesEntry(check);

					if(result == false)
					{
						break;
					}
				}
			}
		}

		return result;
	}

	private boolean matchesEntry( Purchase check )
	{
		Purchase compare = purchaseMap.get(check.id);

		return compare != null && compare.sameAs(check);
	}

	public ArrayList<Purchase> getActive()
	{
		return new ArrayList<Purchase>(activePurchases);
	}

	public boolean isActive(String purchaseId)
	{
		Purchase purchase = purchaseMap.get(purchaseId);

		return purchase != null && purchase.active;
	}

	/**
	 * Size is checked against the active list, but each element is looked up by id in the full
	 * map.
	 */
	public boolean matchesList( ArrayList<Purchase> list )
	{
		boolean result = list != null;

		if(result) {
			result = list.size() == activePurchases.size();

			if (result) {
				for (Purchase check : list) {
					result &= matchesEntry(check);

					if (result == false) {
						break;
					}
				}
			}
		}

		return result;
	}

	String getXml()
	{
		return xml==null ? "" : xml;
	}

	/**
	 * Parses the purchase XML and returns true when the stored list changed.
	 */
	boolean parse( String purchaseList )
	{
		// A null argument returns false and leaves all state unchanged, including the stored XML.
		boolean result = purchaseList != null;

		if(result) {
			CaseInsensitiveMap<Purchase> newList	= new CaseInsensitiveMap<Purchase>();
			XmlPullParser parser 	= Xml.newPullParser();
			final long actualTime	= new Date().getTime();

			// The XML is stored even when the parsed entries turn out to be unchanged.
			this.xml 	= purchaseList;

			if (this.xml.length() > 0) {
				try {
					parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
					XmlAttributes atr = new XmlAttributes(parser);

					parser.setInput(new StringReader(this.xml));

					int i = parser.nextTag();

					if (i == XmlPullParser.START_TAG) {
						do {
							// The loop stops at the first END_TAG that next() returns; events
							// consumed inside atr.skip() never reach this check.
							i = parser.next();

							if (parser.getEventType() == parser.START_TAG) {
								Purchase purchase = new Purchase(atr);

								if (purchase.isExpired(actualTime) == false) {
									newList.put(purchase.id, purchase);
								}

								atr.skip();
							}
						} while (i != XmlPullParser.END_TAG);
					}
				} catch (XmlPullParserException e) {
					// Parse errors are only logged; purchases read before the error stay in
					// newList and still take part in the comparison below.
					Log.e("JGUserPurchaseList", "error parsing document: " + e.getMessage());
				} catch (IOException e) {
					Log.e("JGUserPurchaseList", "error parsing document:" + e.getMessage());
				}
			}

			// An empty string gives an empty newList, which clears a non-empty map; when nothing
			// changed, the old map and its active flags are kept.
			result = !sameEntries(newList);

			if (result) {
				purchaseMap = newList;
				collectActive(actualTime);
			}
		}
		return result;
	}

	public boolean isEmpty() {
		return activePurchases.size() == 0;
	}
}
