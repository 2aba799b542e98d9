/*
 * Builds a media item's text fields, coordinates and URL from an XML element, a map of values
 * shared by a group of items and a database row, or from the shared map alone. The five-argument
 * constructor resolves each field through readField or readAttr. When no URL results, it falls
 * back to a file resource whose id is read from the row, using the column names that subclasses
 * give through getUrlKey and getResourceKey.
 */
package com.meldetec.rutando.jg.media;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.XmlAttributes;
import com.meldetec.library.extensions.database.CursorReader;
import com.meldetec.library.extensions.geometry.LatLng;
import com.meldetec.rutando.jg.resource.CachedResource;
import com.meldetec.rutando.jg.resource.FileResource;

import java.io.File;
import java.util.HashMap;

public class Media {
	private String url;
	private String id;
	private String metadata;
	private String description;
	private String title;
	private String masInfo;
	private String author;
	private String pois;
	private LatLng gps;
	
	public Media (String id, XmlAttributes xml, HashMap<String, String> general, CursorReader item, int lang) {
		JGTextManager jtm = JGTextManager.getInstance();
		// With the true flag, an absent attribute falls back to the shared map under the plain
		// key, then to the row. With false, as for description, title and author, the map is
		// skipped.
		masInfo = readField("masinfo", jtm.appendLanguage("masinfo"), xml, item, general, true);
		metadata = readField("metadata", jtm.appendLanguage("metadata"), xml, item, general, true); 
		description = readField("descrip", jtm.appendLanguage("descrip"), xml, item, general, false);
		title = readField("titulo", jtm.appendLanguage("titulo"), xml, item, general, false);
		author = readField("autor", jtm.appendLanguage("autor"), xml, item, general, false);
		pois = readAttr("pois", xml, general);
		// Read with false, so only the gps attribute or the row's gps column can supply it; a null
		// result leaves gps null.
		String s = readField("gps", "gps", xml, item, general, false);
		gps = s != null? new LatLng(s) : null;
		url = readField("url", getUrlKey(), xml, item, general,true);
		// An empty URL counts as missing. The file's absolute path then becomes the URL, and if no
		// resource or file is found, url keeps its null or empty value.
		if (url == null || url.isEmpty()) {
			FileResource resource = (FileResource) CachedResource.getById(item.getLong(getResourceKey()), lang, 11, true);
			if (resource != null) {
				File f = FileResource.getFile(resource);
				if (f != null) {
					url = f.getAbsolutePath();
				}
				resource.releaseBase();
			}
		}
		this.id = id;
	}
	// provided by subclasses
	public String getResourceKey() {
		// throw null raises a NullPointerException, so the five-argument constructor only works
		// through a subclass that overrides both key methods, as Video does.
		throw null;
	}
	// provided by subclasses
	public String getUrlKey() {
		throw null;
	}
	public String getUrl() {
		return url;
	}
	/**
	 * The "@" default marks a missing attribute, which then falls back to the shared map; a
	 * missing map key gives null.
	 */
	private String readAttr(String nombre, XmlAttributes xml, HashMap<String, String> general) {
		String s = xml.getString(nombre, "@");
		if (s.equals("@")) {
			s = general.get(nombre);
		}
		return s;
	}
	/**
	 * Order for key k and attribute name a: attribute a; then map entry k, only when deflateTo_ is
	 * true and a is absent; then row column a if still null or "@". Example: deflateTo_ true, no
	 * attribute, no map entry gives "@", then null, then the row's column a.
	 */
	private String readField(String key, String xml, XmlAttributes xml2, CursorReader item, HashMap<String, String> panoramic, boolean deflateTo_) {
		String value = xml2.getString(xml, deflateTo_ ? "@" : null); 
		if (value != null && value.equals("@")) {
			value = panoramic.get(key);
		}
		if (value == null || value.equals("@")) {
			value = item.getString(xml);
		}
		return value;
	}
	/**
	 * Fills fields only from the map; gps stays null and no resource lookup is made.
	 */
	public Media(String id, HashMap<String, String> generalInfo) {
		url = generalInfo.get("url");
		description = generalInfo.get("descrip");
		title = generalInfo.get("titulo");
		author = generalInfo.get("autor");
		metadata = generalInfo.get("metadata");
		masInfo = generalInfo.get("masinfo");
		pois = generalInfo.get("pois");
		this.id = id;
	}
}
