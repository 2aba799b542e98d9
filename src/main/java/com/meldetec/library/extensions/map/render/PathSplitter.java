/*
 * Cuts a polyline into pieces whose data-space bounds fit one texture, renders each piece as a
 * PathSprite and packs the sprites into PathGroups. split walks the points with one reused
 * Cursor2. advanceCursor extends the current piece until its box would exceed the size limit and
 * may stop partway through a segment. In that case an interpolated point both ends this piece and
 * starts the next. Finished groups are kept in a list and, when a TileGrid is given, also indexed
 * in a quadtree that collectVisible queries.
 */
package com.meldetec.library.extensions.map.render;

import com.meldetec.library.extensions.geometry.BoundingBox;
import com.meldetec.library.extensions.geometry.Envelope;
import com.meldetec.library.extensions.geometry.QuadTreeNode;
import com.meldetec.library.extensions.geometry.TileGrid;
import com.meldetec.library.extensions.geometry.TileKey;

import java.util.ArrayList;

public class PathSplitter {
	/**
	 * Progress carried between advanceCursor calls: the index of the last whole point consumed,
	 * whether the piece ended inside the following segment, the path length of that cut, and the
	 * piece's bounds.
	 */
	private class Cursor2 {
		private BoundingBox bounds;
		private int index;
		private boolean inSegment;
		private float position;

		public Cursor2() {
			bounds = new BoundingBox();
			index = 0;
			inSegment = false;
			position = 0.0f;
		}
	}

	private ArrayList<PathGroup> clusters;
	private QuadTreeNode<PathGroup> labels;

	/**
	 * A polyline without points leaves both fields null, and collectVisible then adds nothing.
	 */
	public PathSplitter(TextureCache cache, Polyline path, double mapQ, float pathWidth, TileGrid keyFactory) {
		if (!path.hasPoints()) {
			return;
		}

		clusters = new ArrayList<PathGroup>();
		labels = keyFactory != null ? new QuadTreeNode<PathGroup>(new TileKey(0, 0, keyFactory.getMaxZoom())) : null;
		split(cache, path, mapQ, pathWidth, keyFactory);
	}

	/**
	 * Fills and returns the cursor it was given. If the box never overflows, the rest of the line
	 * is taken. Otherwise the share of the overflowing segment that fits is found in proportion
	 * along the overflowing axis. With minX 0, maxSize 100, p0.x 80, p1.x 130 and 50 units of path
	 * length between them, 50*(0+100-80)/50 = 20 units fit.
	 */
	private Cursor2 advanceCursor(double lastX, double lastY, ArrayList<TrackPoint> points, boolean inSegment,
								  int index, double maxSize, float pathWidth, Cursor2 cursor) {
		TrackPoint p1 = null;
		boolean fixedPoint = false;
		int n = points.size() - 1;
		BoundingBox bounds = new BoundingBox(lastX, lastY, lastX, lastY);

		cursor.bounds.setBounds(lastX, lastY, lastX, lastY);
		for (int i = index; i < n; i++) {
			p1 = points.get(i + 1);
			bounds.include(p1.x, p1.y);
			if (bounds.width() <= maxSize && bounds.height() <= maxSize) {
				cursor.bounds.set(bounds);
				index = i + 1;
				continue;
			}

			fixedPoint = true;
			break;
		}

		// No point overflowed, so everything up to the last point forms the final piece.
		if (!fixedPoint) {
			// Last point is not fixed, take it all
			cursor.bounds.set(bounds);
			cursor.index = n;
			cursor.inSegment = false;
			cursor.position = points.get(n).pathLength;
			return cursor;
		}

		TrackPoint p0 = points.get(index);
		float segmentFit = p1.pathLength - p0.pathLength;
		float maxFit = segmentFit;

		if (bounds.width() > maxSize) {
			float maxFitW = (float) (p1.x > cursor.bounds.maxX ?
					segmentFit * (cursor.bounds.minX + maxSize - p0.x) / (p1.x - p0.x) :
					segmentFit * (cursor.bounds.maxX - maxSize - p0.x) / (p1.x - p0.x));

			if (maxFitW < maxFit) {
				maxFit = maxFitW;
			}
		}

		if (bounds.height() > maxSize) {
			float maxFitH = (float) (p1.y > cursor.bounds.maxY ?
					segmentFit * (cursor.bounds.minY + maxSize - p0.y) / (p1.y - p0.y) :
					segmentFit * (cursor.bounds.maxY - maxSize - p0.y) / (p1.y - p0.y));

			if (maxFitH < maxFit) {
				maxFit = maxFitH;
			}
		}

		// When less than a line width of the segment fits, the cut moves back before p0 instead.
		// It moves by one width if the gap before p0 exceeds two widths, else to the middle of
		// that gap. A gap of 4 with width 3 puts the cut 2 units before p0.
		if (maxFit < pathWidth) {
			index--; // Take point not included in last group
			TrackPoint prev = points.get(index);
			float gap = p0.pathLength - prev.pathLength;
			cursor.position = p0.pathLength - (gap > 2 * pathWidth ? pathWidth : 0.5f * gap);
		} else {
			cursor.position = p0.pathLength + maxFit;
		}

		cursor.index = index;
		cursor.inSegment = true;
		return cursor;
	}

	private void split(TextureCache cache, Polyline polyline, double mapQ, float pathWidth,
			TileGrid keyFactory) {
		ArrayList<TrackPoint> points = polyline.points;
		TrackPoint p0 = points.get(0);
		// The texture edge minus the line width, converted from pixels to data units by mapQ, so
		// the stroke still fits around each piece.
		double textureSize = cache.getMaxSize2() - pathWidth;
		textureSize *= mapQ; // scale to data units

		int n = points.size() - 1;
		double fixSize = textureSize;
		PathGroup group;
		float fixWidth = (float) (pathWidth * mapQ);
		Cursor2 cursor = new Cursor2();
		int zoom = keyFactory != null ? keyFactory.getMaxZoom() : 0;

		ArrayList<TrackPoint> segmentPoints = new ArrayList<TrackPoint>();
		group = new PathGroup(cache.nextId(), cache.getMaxSize2());
		// A one-point polyline has n equal to 0, so the loop never runs and no group is stored.
		while (cursor.index != n || cursor.inSegment) {
			int start = cursor.index;
			advanceCursor(p0.x, p0.y, points, cursor.inSegment,
					start, fixSize, fixWidth, cursor);
			int count = cursor.index - start;

			segmentPoints.clear();
			segmentPoints.ensureCapacity(count + 1 + (cursor.inSegment ? 1 : 0));
			segmentPoints.add(p0);
			if (count > 0) {
				segmentPoints.addAll(points.subList(start + 1, cursor.index + 1));
			}

			// The interpolated cut point closes this piece and becomes the first point of the next
			// one.
			if (cursor.inSegment) {
				p0 = TrackPoint.interpolate(points.get(cursor.index), points.get(cursor.index + 1),
						cursor.position);
				segmentPoints.add(p0);
			} else {
				p0 = points.get(cursor.index);
			}
			cursor.bounds.include(p0.x, p0.y);

			PathSprite path = PathSprite.create(segmentPoints, cursor.bounds, mapQ,
					cache.getMaxSize2(), pathWidth);
			// A rejected sprite starts a fresh group, which accepts any sprite as its first.
			if (!group.add(path)) {
				clusters.add(group);
				if (keyFactory != null) {
					labels.insert(group, keyFactory.toEnvelope(group.getExtent(), zoom), polyline.order);
				}
				group = new PathGroup(cache.nextId(), cache.getMaxSize2());
				group.add(path);
			}
		}
		if (group.size() > 0) {
			clusters.add(group);
			if (keyFactory != null) {
				labels.insert(group, keyFactory.toEnvelope(group.getExtent(), zoom), polyline.order);
			}
		}
	}

	/**
	 * Without a quadtree every group is returned, whatever the envelope.
	 */
	public void collectVisible(Envelope envelope, ArrayList<PathGroup> groups) {
		if (labels != null) {
			labels.query(envelope, groups);
		} else if (clusters != null) {
			groups.addAll(clusters);
		}
	}
}
