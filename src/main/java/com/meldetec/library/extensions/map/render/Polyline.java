/*
 * Ordered TrackPoints for one polyline. order sorts polylines, maps zoom levels to polylines in
 * RouteRenderer and is the insert order of groups in PathSplitter's quadtree.
 */
package com.meldetec.library.extensions.map.render;

import java.util.ArrayList;

public class Polyline implements Comparable<Polyline> {
	protected ArrayList<TrackPoint> points;
	protected int order;

	public Polyline(int order, int size) {
		points = new ArrayList<TrackPoint>(size);
		this.order = order;
	}

	public int compareTo(Polyline other) {
		return order - other.order;
	}

	public ArrayList<TrackPoint> getPoints() {
		return points;
	}

	public void addPoint(TrackPoint p) {
		points.add(p);
	}

	public int size() {
		return points.size();
	}

	public boolean hasPoints() {
		return points != null && points.size() > 0;
	}
}
