/*
 * Parses subscription XML into a list of unexpired entries. Each entry carries a priority, a
 * locked flag, an action, a validity window and an SQL query string built from its programa, area
 * and guia attributes. parse sorts the entries with SubscriptionComparator and replaces the stored
 * list only when sameEntries reports a difference, returning whether it did.
 */
package com.meldetec.rutando.jg.download.info;

import android.util.Log;
import android.util.Xml;

import com.meldetec.library.extensions.XmlAttributes;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SubscriptionList {

	public static class SubscriptionEntry
	{
		private int action;
		private String filter;
		private long start;
		private long end;
		int priority;
		boolean locked;

		private SubscriptionEntry( XmlAttributes atr, boolean drop )
		{
			// With drop, the window runs from 0 to the same end that a missing hasta gives, so the
			// entry never expires; otherwise attribute seconds are scaled to milliseconds.
			start  		= drop ? 0        : Math.round(atr.getDouble("desde",0) * 1000);
			end  		= drop ? 253375970400000L : Math.round(atr.getDouble("hasta", 253375970400L) * 1000);
			priority	= atr.getInt("prioridad",0);
			locked		= atr.getBoolean("locked",false);
			action		= atr.getInt("action",0);

			String programFilter = buildFilter(atr.getString("programa", ""), "id_program");
			String areaFilter    = buildFilter(atr.getString("area", ""), "id_area");
			String guideFilter   = buildFilter(atr.getString("guia", ""), "id_senda");
			String result;

			if(guideFilter == null && programFilter == null && areaFilter == null)
			{
				result = null; // Empty filter, full list
			}
			else
			{
				// With guia 1, area 2 and programa 3 the filter becomes SELECT DISTINCT id_senda
				// FROM Area_Senda WHERE id_senda IN (1) AND id_area IN (2) AND id_area IN (SELECT
				// DISTINCT id_area FROM Program_Area WHERE id_program IN (3)).
				StringBuilder filterEntry = new StringBuilder("SELECT DISTINCT id_senda FROM Area_Senda WHERE ");

				if(guideFilter != null)
				{
					filterEntry.append(guideFilter);

					if(areaFilter != null || programFilter != null)
					{
						filterEntry.append(" AND ");
					}
				}

				if(areaFilter != null)
				{
					filterEntry.append(areaFilter);

					if(programFilter != null)
					{
						filterEntry.append(" AND ");
					}
				}

				if(programFilter != null)
				{
					filterEntry.append("id_area IN (SELECT DISTINCT id_area FROM Program_Area WHERE ");
					filterEntry.append(programFilter);
					filterEntry.append(")");
				}

				result = filterEntry.toString();
			}

			filter  	 = result;
		}
		
		/**
		 * Returns null for an empty value or a lone "*", meaning this attribute adds no condition.
		 * Without "*", ids split on | or , are parsed and rejoined, so "3|4, 07" with name id_area
		 * gives "id_area IN (3,4,7)". A non-numeric id throws NumberFormatException, which parse
		 * does not catch.
		 */
		private String buildFilter( String filter, String name ) {
			String result = null;

			if(filter.length() > 0 && filter.equals("*") == false) {
				if (filter.contains("*") == false) {
					StringBuilder list = new StringBuilder();

					for(String id: filter.split("[|,]")) {
						if (list.length() > 0) {
							list.append(",");
						}

						list.append(String.valueOf(Integer.parseInt(id.trim())));
					}

					result = String.format("%s IN (%s)",name,list.toString());
				}
				else
				{
					// With "*", the parts split on | that lack "*" are negated into exclusions:
					// "*|-5|-7" gives "id_area != 5 AND id_area != 7".
					StringBuilder list = new StringBuilder();
					String[] idList    = filter.split("\\|");
					boolean	  first	   = true;

					for(String id: idList) {
						if (id.contains("*") == false) {
							int negativeId = -Integer.parseInt(id);

							if (first) {
								first = false;
							}
							else
							{
								list.append(" AND ");
							}

							list.append(name);
							list.append(" != ");
							list.append(String.valueOf(negativeId));
						}
					}

					result = list.toString();
				}
			}

			return result;
		}

		private boolean sameFilter( String toCompare )
		{
			boolean result;

			if(filter == null)
			{
				result = toCompare == null;
			}
			else
			{
				result = toCompare != null && filter.equals(toCompare);
			}

			return result;
		}

		public boolean hasNoFilter() {
			return filter == null;
		}

		boolean isExpired( long time )
		{
			return (end-time) < 0;
		}

		public String getFilter()
		{
			return filter;
		}

		/**
		 * Bounds are strict: exactly at end the entry is inactive, yet isExpired is still false,
		 * so it stays in the list.
		 */
		public boolean isActive( long actualTime )
		{
			return (actualTime-start) > 0 && (end-actualTime) > 0;
		}

		public boolean isLocked() {
			return locked;
		}

		/**
		 * priority and locked are left out here; sameEntries limits each search to one
		 * priority/locked group instead.
		 */
		boolean sameAs(SubscriptionEntry other)
		{
			return (sameFilter(other.filter) && action==other.action && start == other.start && end == other.end);
		}
	}


	private String xml;
	private ArrayList<SubscriptionEntry> entries = new ArrayList<SubscriptionEntry>();

	/**
	 * Creates a subscription list.
	 *
	 * @param subscriptionList XML with the subscription entries
	 * @param drop if true, the entry dates are ignored and entries never expire
	 */
	public SubscriptionList( String subscriptionList, boolean drop )
	{
		xml 	= null;

		parse(subscriptionList,drop);
	}

	/**
	 * Expects both lists sorted by SubscriptionComparator. For each current entry it scans
	 * compareList from the index where that entry's priority/locked group starts in entries. The
	 * scan stops at the first compared entry outside that group, and any entry without a sameAs
	 * match makes the result false. Two empty lists count as unchanged.
	 */
	private boolean sameEntries( ArrayList<SubscriptionEntry> compareList )
	{
		boolean result = compareList.size() == entries.size();

		if(result && entries.size() > 0) {
			SubscriptionEntry head = entries.get(0);
			int start = 0;

			for(int i = 0; i < entries.size();i++)
			{
				SubscriptionEntry current = entries.get(i);

				if(current.priority != head.priority || current.locked != head.locked)
				{
					head = entries.get(i);
					start = i;
				}

				boolean found = false;

				for(int j = start;j < compareList.size();j++)
				{
					SubscriptionEntry compared = compareList.get(j);

					if(current.sameAs(compared))
					{
						found = true;
						break;
					}

					if(current.priority != compared.priority || current.locked != compared.locked)
					{
						break;
					}
				}

				if(found == false)
				{
					result = false;
					break;
				}
			}
		}

		return result;
	}

	String getXml()
	{
		return xml==null ? "" : xml;
	}

	boolean parse(String subscriptionList, boolean drop)
	{
		// Null returns false and keeps both the stored XML and the entries.
		boolean result = subscriptionList != null;

		if(result) {
			ArrayList<SubscriptionEntry> list = new ArrayList<SubscriptionEntry>();
			this.xml = subscriptionList;

			if(this.xml.length() > 0) {
				XmlPullParser parser = Xml.newPullParser();
				final long actualTime = new Date().getTime();

				try {
					parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
					XmlAttributes atr = new XmlAttributes(parser);

					parser.setInput(new StringReader(this.xml));

					int i = parser.nextTag();

					if (i == XmlPullParser.START_TAG) {
						do {
							i = parser.next();

							if (parser.getEventType() == parser.START_TAG) {
								SubscriptionEntry subscription = new SubscriptionEntry(atr, drop);

								if (subscription.isExpired(actualTime) == false) {
									list.add(subscription);
								}

								atr.skip();
							}
						} while (i != XmlPullParser.END_TAG);
					}
				} catch (XmlPullParserException e) {
					// Errors are only logged; entries read before the error are still sorted and
					// compared.
					Log.e("JGUserSubscription", "error parsing document: " + e.getMessage());
				} catch (IOException e) {
					Log.e("JGUserSubscription", "error parsing document:" + e.getMessage());
				}

				Collections.sort(list, new SubscriptionComparator(this));
			}

			// An empty string skips parsing and sorting, giving an empty list that replaces any
			// non-empty one.
			result = !sameEntries(list);

			if (result) {
				entries = list;
			}
		}

		return result;
	}

    /**
     * Leaves entries as an empty list and xml null, so getXml returns an empty string.
     */
    private SubscriptionList()
    {
		this.xml = null;
    }

	/**
	 * Returns the live list; a later changing parse swaps in a new list, so a reference returned
	 * earlier keeps the old entries.
	 */
	public ArrayList<SubscriptionEntry> getEntries()
	{
		return entries;
	}
}
