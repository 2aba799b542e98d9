/*
 * Describes a cube panorama: its text, viewing angle limits in radians, position, reference
 * bounds, six face image resources and the points of interest shown on it. parse walks a
 * panoramicas XML block and builds a map of block-level text shared by all panoramas. For each
 * pano element with an id, it queries the pano row with its level-0 pano_levels row and hands
 * parser, map and row to the constructor. The constructor prefers XML attributes over row columns
 * for most fields, then reads nested poi elements into per-panorama configs. containsPoi builds
 * its lookup set on first call, and links stay null until setLinks is called.
 */
package com.meldetec.rutando.jg.media;

import android.util.Log;
import android.util.Xml;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.KeySet;
import com.meldetec.library.extensions.XmlAttributes;
import com.meldetec.library.extensions.augmented.ARItem;
import com.meldetec.library.extensions.augmented.ARItemConfig;
import com.meldetec.library.extensions.database.CursorReader;
import com.meldetec.library.extensions.database.JGDatabase;
import com.meldetec.library.extensions.geometry.BoundingBox;
import com.meldetec.library.extensions.geometry.Point;
import com.meldetec.rutando.jg.resource.CachedResource;
import com.meldetec.rutando.jg.resource.FileResource;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Panorama {
	private String id;
	private String title;
	private String description;
	/**distancia de captura a la que fue tomado el panorama*/
	private float distance;
	private BoundingBox bounds;
	private Point position;
	private float hAngle;
	private float hAngleMin;
	private float hAngleMax;
	private float vAngle;
	private float vAngleMin;
	private float vAngleMax;
	private float fov;
	private float fovMin;
	private float fovMax;
	/**offset con respecto al norte*/
	private float offsetN;
	/** Archivos con las imagenes de las caras*/
	private FileResource[] faces;
	private int type;
	private List<String> poiList;
	private KeySet<String> poiSet;
	private HashMap<String, ARItemConfig> pois;
	private List<ARItem> links;

	/**
	 * Expects the parser on a pano element and item on its row; the nested poi elements are read
	 * from the same parser at the end.
	 */
	private Panorama(String id, XmlAttributes xml, HashMap<String, String> panoramic, CursorReader item, int lang) {
		JGTextManager jtm = JGTextManager.getInstance();
		links = null;
		//campos que pueden aparecer en el marcador o en el xml, en ese orden
		this.id = id;
		// The shared map comes first, so a block-level description overrides every panorama's own
		// attribute and column.
		description = panoramic.get("descrip");
		if (description == null) {
			String key = jtm.appendLanguage("descrip");
			description = xml.hasAttribute(key) ? xml.getAttribute(key) : item.getString(jtm.appendLanguage("descrip"));
		}
		// Title has no per-element attribute: the shared map value, else the row's
		// language-specific column.
		title = panoramic.get("titulo");
		if (title == null) {
			title = item.getString(jtm.appendLanguage("titulo"));
		}
		type = xml.hasAttribute("tipopoi") ? xml.getInt("tipopoi",0) : item.getInt("tipo");
		poiSet = null;
		// An absent or empty pois attribute yields a one-element list holding the empty string,
		// never null; entries are lowercased for containsPoi.
		poiList = Arrays.asList(xml.getString("pois", "").toLowerCase().split(","));
		distance = xml.hasAttribute("distance") ? xml.getFloat("distance",0) : item.getFloat("distance");
		//los flotantes en el XML se pasan en grados y hay que pasarlos a radianes
		fov = xml.hasAttribute("fov") ? xml.getFloat("fov",0) * 0.017453292f : item.getFloat("fov");
		fovMin = xml.hasAttribute("fovmin") ? xml.getFloat("fovmin",0) * 0.017453292f : item.getFloat("fovMin");
		// Only a negative value triggers the default; zero is kept.
		if (fovMin < 0) {
			fovMin = 0.5235988f;//30 in rad
		}
		fovMax = xml.hasAttribute("fovmax") ? xml.getFloat("fovmax",0) * 0.017453292f : item.getFloat("fovMax");
		if (fovMax < 0) {
			fovMax = 2.0943952f;//120 in rad
		}
		//los flotantes en el XML se pasan en grados y hay que pasarlos a rad
		hAngle = xml.hasAttribute("hangle") ? xml.getFloat("hangle",0) * 0.017453292f : item.getFloat("hAngle");
		hAngleMin = xml.hasAttribute("hanglemin") ? xml.getFloat("hanglemin",0) * 0.017453292f : item.getFloat("hAngleMin");
		hAngleMax = xml.hasAttribute("hanglemax") ? xml.getFloat("hanglemax",0) * 0.017453292f : item.getFloat("hAngleMax");
		//los flotantes en el XML se pasan en grados y hay que pasarlos a rad
		vAngle = xml.hasAttribute("vangle") ? xml.getFloat("vangle",0) * 0.017453292f : item.getFloat("vAngle");
		vAngleMin = xml.hasAttribute("vanglemin") ? xml.getFloat("vanglemin",0) * 0.017453292f : item.getFloat("vAngleMin");
		vAngleMax = xml.hasAttribute("vanglemax") ? xml.getFloat("vanglemax",0) * 0.017453292f : item.getFloat("vAngleMax");
		//seguimos en grados
		offsetN = xml.hasAttribute("offsetn") ? xml.getFloat("offsetn",0) : item.getFloat("offsetN");
		//los campos de la base de datos
		position = new Point(item.getDouble("x"), item.getDouble("y"));
		bounds = new BoundingBox(item.getDouble("xMinRef"), item.getDouble("yMinRef"), item.getDouble("xMaxRef"), item.getDouble("yMaxRef"));
		// Slots: 0 front, 1 right, 2 back, 3 left, 4 top, 5 bottom. getFaceFile indexes this array
		// directly, so the slot order is what callers rely on.
		faces = new FileResource[6];
		faces[0] = (FileResource)CachedResource.getById(item.getLong("front_res"), lang, 11, true);
		faces[1] = (FileResource)CachedResource.getById(item.getLong("right_res"), lang, 11, true);
		faces[3] = (FileResource)CachedResource.getById(item.getLong("left_res"), lang, 11, true);
		faces[2] = (FileResource)CachedResource.getById(item.getLong("back_res"), lang, 11, true);
		faces[4] = (FileResource)CachedResource.getById(item.getLong("top_res"), lang, 11, true);
		faces[5] = (FileResource)CachedResource.getById(item.getLong("bottom_res"), lang, 11, true);
		pois = new HashMap<String, ARItemConfig>();
		// Each nested poi becomes an ARItemConfig keyed by its lowercased id, and a later
		// duplicate id replaces the earlier one.
		try {
			while (xml.seekTag("poi", false)) {
				pois.put(xml.getString("id","").toLowerCase(), new ARItemConfig(xml));
				xml.skip();
			}
		} catch (XmlPullParserException e) {
			Log.e("BDGuideCardPano", "Error parsing pano data: " + id + " message:" + e.getMessage());
		} catch (IOException e) {
			Log.e("BDGuideCardPano", "Error parsing pano data: " + id + " message:" + e.getMessage());
		}
	}
	public List<ARItem> getLinks() {
		return links;
	}
	public void setLinks(List<ARItem> links) {
		this.links = links;
	}
	public boolean hasLinks() {
		return links != null;
	}
	/**
	 * The set is built from poiList on the first call and reused. The query is lowercased to match
	 * the stored entries.
	 */
	public boolean containsPoi(String poi) {
		if (poiSet == null && poiList != null) {
			poiSet = new KeySet<String>(poiList.size());
			for (String p : poiList) {
				poiSet.add(p);
			}
		}
		return poiSet.containsKey(poi.toLowerCase());
	}
	/**
	 * Keys are stored lowercased and the argument is used as given, so a mixed-case id finds
	 * nothing.
	 */
	public ARItemConfig getPoi(String poi) {
		return pois.get(poi);
	}
	/**
	 * Returns null for null or empty input, otherwise a list, possibly empty. A pano without an id
	 * or without a matching level-0 row is skipped. On a parse or IO error, the error is logged
	 * and the panoramas built so far are returned.
	 */
	static ArrayList<Panorama> parse(String panos, int lang, String metaData, JGDatabase db) {
		if (panos == null || panos.length() == 0) {
			return null;
		}
		XmlPullParser parser = Xml.newPullParser();
		ArrayList<Panorama> result = new ArrayList<Panorama>();
		try {
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(new StringReader(panos));
			XmlAttributes xml = new XmlAttributes(parser);
			if (xml.seekTag("panoramicas", false)) {
				JGTextManager jtm = JGTextManager.getInstance();
				// A one-element query argument array, reused for every pano.
				String [] res = new String[1];
				HashMap<String,String> data = new HashMap<String,String>();
				putIfNotEmpty("descrip", xml.getAttribute(jtm.appendLanguage("descrip")), data);
				// The block title comes from the attribute built from "title" and is stored under
				// "titulo", the key the constructor reads.
				putIfNotEmpty("titulo", xml.getAttribute(jtm.appendLanguage("title")), data);
				if (metaData != null) {
					putIfNotEmpty("metadata", metaData, data);
				}
				while (xml.seekTag("pano", false)) {
					res[0] = xml.getAttribute("id");
					if (res[0] != null) {
						// Lowercased before the query; this form becomes the panorama's id.
						res[0] = res[0].toLowerCase();
						CursorReader item = db.queryWithArgs("SELECT pano.*, pano_levels.front_res, pano_levels.right_res, pano_levels.left_res, pano_levels.back_res, pano_levels.top_res, pano_levels.bottom_res "+
								"FROM pano INNER JOIN pano_levels ON pano.id_pano = pano_levels.id_pano AND pano_levels.level = 0 where pano.id_pano = ?", res);
						if (item.moveToNext()) {
							result.add(new Panorama(res[0], xml, data, item, lang));
						}
						// Closed whether or not a row matched, after the constructor has read what
						// it needs.
						item.close();
					}
					xml.skip();
				}
				xml.skip();
			}
		} catch (XmlPullParserException e) {
			Log.e("BDGuideCard", "error parsing images " + e.getMessage());
		} catch (IOException e) {
			Log.e("BDGuideCard", "error parsing images " + e.getMessage());
		}
		return result;
	}
	/**
	 * Null and empty values are dropped, so the constructor falls back to the element's attributes
	 * or the row.
	 */
	private static void putIfNotEmpty(String key, String value, HashMap<String, String> map) {
		if (value != null && value.length() > 0) {
			map.put(key, value);
		}
	}
	/**
	 * direction is a slot index from 0 to 5 as laid out in the constructor; anything else throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public File getFaceFile(int direction) {
		return FileResource.getFile(faces[direction]);
	}
	public Point getPosition() {
		return position;
	}
	public float getHAngle() {
		return hAngle;
	}	
	public float getVAngle() {
		return vAngle;
	}
	public float getFov() {
		return fov;
	}
	public float getOffsetN() {
		return offsetN;
	}
	/**
	 * One file per face, in slot order.
	 */
	public File[] getFaceFiles() {
		File [] files = new File[faces.length];
		for (int i=0; i<faces.length ; i++) {
			files[i] = getFaceFile(i);
		}
		return files;
	}
	public float getVAngleMax() {
		return vAngleMax;
	}
	public float getVAngleMin() {
		return vAngleMin;
	}
	public float getHAngleMax() {
		return hAngleMax;
	}
	public float getHAngleMin() {
		return hAngleMin;
	}
	public float getFovMin() {
		return fovMin;
	}
	public float getFovMax() {
		return fovMax;
	}
	public List<String> getPois() {
		return poiList;
	}
	public int getType() {
		return type;
	}
	public String getDescription() {
		return description;
	}
	public float getDistance() {
		return distance;
	}
}
