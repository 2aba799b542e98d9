/*
 * A route vertex with map coordinates, altitude, cumulative path length, segment length, pitch and
 * heading angle. It is read from XML attributes or made by interpolating two vertices at a given
 * path length.
 */
package com.meldetec.library.extensions.map.render;

import com.meldetec.library.extensions.XmlAttributes;

public class TrackPoint {
	protected double x;
	protected double y;
	protected float altitude;
	protected float pathLength;
	protected float segmentLength;

	protected float pitch;
	protected float angle;

	public TrackPoint() {}

	public TrackPoint(XmlAttributes atts) {
		x = atts.getDouble("x", 0.0);
		y = atts.getDouble("y", 0.0);
		altitude = atts.getFloat("z", 0.0f);
		// Missing length attributes default to -1.
		pathLength = atts.getFloat("dh", -1.0f);
		segmentLength = atts.getFloat("d", -1.0f);
		pitch = atts.getFloat("p", 0.0f);
		// degrees to radians
		angle = (float) (atts.getDouble("a", 0.0) * 0.017453292519943295);
	}

	public static TrackPoint interpolate(TrackPoint p1, TrackPoint p2,
										 float hDistance) {
		return interpolate(p1, p2, hDistance, new TrackPoint());
	}

	public static TrackPoint interpolate(TrackPoint p1, TrackPoint p2,
										 float hDistance, TrackPoint outPoint) {
		// A null output point is replaced by a new one, so callers may pass null.
		if (outPoint == null) {
			outPoint = new TrackPoint();
		}

		// Fraction from p1 to p2 by path length: p1 at 100, p2 at 200 and hDistance 150 give 0.5,
		// blending x, y, altitude and segment length halfway. Distances outside p1..p2
		// extrapolate.
		float deltaD = (hDistance - p1.pathLength) /
				(p2.pathLength - p1.pathLength);
		outPoint.x = p1.x + (p2.x - p1.x) * deltaD;
		outPoint.y = p1.y + (p2.y - p1.y) * deltaD;
		outPoint.altitude = p1.altitude + (p2.altitude - p1.altitude)
				* deltaD;
		outPoint.pathLength = hDistance;
		outPoint.segmentLength = p1.segmentLength
				+ (p2.segmentLength - p1.segmentLength) * deltaD;

		// Pitch and angle are taken from point 2
		outPoint.pitch = p2.pitch;
		outPoint.angle = p2.angle;

		return outPoint;
	}

	public float getPathLength() {
		return pathLength;
	}

	public float getSegmentLength() {
		return segmentLength;
	}

	public float getAltitude() {
		return altitude;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}
}
