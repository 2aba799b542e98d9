/*
 * Builds a drawable route from one row. A path resource supplies the track points, a level
 * resource turns them into polylines, and both feed a RouteRenderer that gets its color and stops
 * from the row. A place resource then provides waypoints, which resolvePoints later links to Poi
 * objects by name. Each resource is released with release(3) once its data has been read out.
 */
package com.meldetec.rutando.jg.content2;

import com.meldetec.library.extensions.database.CursorReader;
import com.meldetec.library.extensions.map.render.Polyline;
import com.meldetec.library.extensions.map.render.RouteRenderer;
import com.meldetec.library.extensions.map.render.TrackPoint;
import com.meldetec.rutando.jg.resource.CachedResource;
import com.meldetec.rutando.jg.resource.LevelResource;
import com.meldetec.rutando.jg.resource.PathResource;
import com.meldetec.rutando.jg.resource.PlaceResource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import lombok.Getter;

public class Track {
	@Getter
	private int id;
	private ArrayList<Waypoint> points = null;
	@Getter
	private RouteRenderer map = null;
	private float zoom, originX, originY;

	Track(CursorReader cr, int order) {
		ArrayList<TrackPoint> points = loadRoute(cr, order);
		// Without points or levels the constructor returns early and leaves map and points null.
		if (points == null || points.size() == 0) return;
		ArrayList<Polyline> levels = loadLevels(points, cr, order);
		if (levels == null || levels.size() == 0) return;
		map = new RouteRenderer(points, levels);
		map.setColor(cr.getInt("color"));
		String stops = cr.getString("escalas");
		// The escalas text is passed on only when it is non-empty.
		if (stops.length() > 0) map.setStops(stops);
		// Waypoints are read only after the renderer exists, and the place resource is released
		// once its list has been taken.
		PlaceResource pr = (PlaceResource) CachedResource.getById(cr.getLong("infos_res"), order, 9, true);
		if (pr != null) {
			pr.loadInto(cr.getDatabase(), 2);
			this.points = pr.getPlaces();
			pr.release(3);
		}
	}

	private ArrayList<TrackPoint> loadRoute(CursorReader cr, int order) {
		PathResource pr = (PathResource) CachedResource.getById(cr.getLong("recorrido_res"), order, 8, true);
		ArrayList<TrackPoint> points = null;
		if (pr != null) {
			// Uses the cached copy when loadFromCache succeeds, and reads from the row's database
			// only otherwise.
			if (!pr.loadFromCache()) pr.loadInto(cr.getDatabase(), 2);
			points = pr.getPoints();
			// The path resource's version values are kept as zoom and origin.
			zoom = pr.getVersion();
			originX = pr.getMinVersion();
			originY = pr.getMaxVersion();
			pr.release(3);
		}
		return points;
	}

	private ArrayList<Polyline> loadLevels(ArrayList<TrackPoint> points, CursorReader cr, int order) {
		ArrayList<Polyline> levels = null;
		LevelResource lr = (LevelResource) CachedResource.getById(cr.getLong("niveles_res"), order, 10, true);
		if (lr != null) {
			// The points are handed to the level resource before either load path runs.
			lr.setPoints(points);
			if (lr.loadFromCache()) {
				levels = lr.getLevels();
			} else {
				lr.loadInto(cr.getDatabase(), 2);
				levels = lr.getLevels();
			}
			lr.release(3);
		}
		return levels;
	}

	void resolvePoints(HashMap<String, Poi> imap) {
		// Requires points to be non-null; it stays null when the constructor returned early or no
		// place resource was found.
		Iterator<Waypoint> it = points.iterator();
		while (it.hasNext()) {
			Waypoint p = it.next();
			p.setTarget(imap.get(p.getName()));
			// Waypoints whose name matches no key in imap are dropped, and matched ones take the
			// Poi's id as their name.
			if (p.getTarget() == null) it.remove();
		}
	}

	public boolean hasPoints() { return points != null && points.size() > 0; }
}
