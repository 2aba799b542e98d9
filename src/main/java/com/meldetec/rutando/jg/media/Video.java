/*
 * A Media subclass for videos, whose row comes from the pois_videos table and whose resource and
 * URL columns are video_res and video_url. parse reads a videos XML block and collects block-level
 * masinfo, description, title, pois, gps and metadata into a shared map. For each video element
 * with an id_video attribute, it queries the row and builds a Video through Media's XML-and-row
 * constructor.
 */
package com.meldetec.rutando.jg.media;

import android.util.Log;
import android.util.Xml;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.XmlAttributes;
import com.meldetec.library.extensions.database.CursorReader;
import com.meldetec.library.extensions.database.JGDatabase;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Video extends Media {
	private Video(String id, XmlAttributes xml,
			HashMap<String, String> generalInfo, CursorReader item, int lang) {
		super(id, xml, generalInfo, item, lang);
	}

	/**
	 * Builds from the shared map only, with no row or resource lookup.
	 */
	Video(String id, HashMap<String, String> generalInfo) {
		super(id, generalInfo);
	}
	/**
	 * Returns null for null or empty input. Otherwise it returns the videos built before any parse
	 * error, possibly none, and ids are used as given, not lowercased.
	 */
	static ArrayList<Video> parse(String videos, int lang, String metaData, JGDatabase db) {
		if (videos == null || videos.length() == 0) {
			return null;
		}
		XmlPullParser parser = Xml.newPullParser();
		ArrayList<Video> result = new ArrayList<Video>();
		try {
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(new StringReader(videos));
			XmlAttributes xml = new XmlAttributes(parser);
			if (xml.seekTag("videos", false)) {
				JGTextManager jtm = JGTextManager.getInstance();
				String[] vals = new String[1];
				HashMap<String, String> data = new HashMap<String, String>();
				// Empty strings are kept. An empty block attribute therefore wins for fields read
				// with the map fallback: masinfo="" makes readField return "" without reading the
				// row.
				putIfNotNull("masinfo", xml.getAttribute(jtm.appendLanguage("masinfo")), data);
				putIfNotNull("descrip", xml.getAttribute(jtm.appendLanguage("descrip")), data);
				putIfNotNull("titulo", xml.getAttribute(jtm.appendLanguage("titulo")), data);
				putIfNotNull("pois", xml.getAttribute("pois"), data);
				putIfNotNull("gps", xml.getAttribute("gps"), data);
				if (metaData != null) {
					putIfNotNull("metadata", metaData, data);
				}
				while (xml.seekTag("video", false)) {
					vals[0] = xml.getAttribute("id_video");
					if (vals[0] != null) {
						CursorReader item = db.queryWithArgs("SELECT * FROM pois_videos WHERE id = ?", vals);
						if (item.moveToNext()) {
							result.add(new Video(vals[0], xml, data, item, lang));
						}
						// Closed whether or not a row matched.
						item.close();
					}
					xml.skip();
				}
				xml.skip();
			}
		} catch (XmlPullParserException e) {
			Log.e("BDGuideCard", "error parsing videos " + e.getMessage());
		} catch (IOException e) {
			Log.e("BDGuideCard", "error parsing videos " + e.getMessage());
		}
		return result;
	}
	private static void putIfNotNull(String key, String value,HashMap<String, String> map) {
		if (value != null) {
			map.put(key, value);
		}
	}
	/**
	 * Row column holding the file resource id used when no URL is found.
	 */
	@Override
	public String getResourceKey() {
		return "video_res";
	}
	/**
	 * Used both as the element's attribute name and as the row column for the URL.
	 */
	@Override
	public String getUrlKey() {
		return "video_url";
	}
}
