/*
 * Holds one piece of a route as an Android Path in pixels, relative to the center of its
 * data-space box, plus the pixel rectangle it occupies inside its group's texture. create computes
 * both. The owning PathGroup then moves the rectangle with offset. render redraws into it only
 * when invalidated or when the rounded stroke width has changed.
 */
package com.meldetec.library.extensions.map.render;

import android.graphics.Path;
import android.graphics.Rect;

import com.meldetec.library.extensions.geometry.BoundingBox;
import com.meldetec.library.extensions.geometry.Point;

import java.util.ArrayList;
import java.util.Iterator;

public class PathSprite {
	private BoundingBox viewport;
	private Point origin;
	private Rect bounds;
	private Path path;
	private boolean dirty;
	private int lastRound;
	private boolean visible;
	private int orientation; // 0=Vert 1=Hor

	private PathSprite(BoundingBox projection) {
		viewport = new BoundingBox(projection);
		origin = projection.center();
		dirty = true;
		lastRound = -1;
		visible = false;
		// Wider-than-tall pieces get 0 and are stacked top to bottom by PathGroup; others get 1
		// and are stacked left to right.
		orientation = viewport.width() > viewport.height() ? 0 : 1;
	}

	public static PathSprite create(ArrayList<TrackPoint> trackPoints, BoundingBox projection,
			double mapQ, int maxSize, float lineWidth) {
		PathSprite pathSprite = new PathSprite(projection);

		double invMapQ = 1 / mapQ;
		// Box size in pixels plus the line width: a box 2000 units tall at mapQ 10 with width 8
		// needs 208 rows.
		int maxRows = (int) Math.ceil(projection.height() * invMapQ + lineWidth);
		int maxCols = (int) Math.ceil(projection.width() * invMapQ + lineWidth);

		if (pathSprite.orientation == 0) {
			maxCols = Math.min(maxSize, maxCols);
			// Four extra pixels go only along the stacking axis, and both sides are clamped to the
			// texture size.
			maxRows = Math.min(maxSize, maxRows + 4);
			pathSprite.bounds = new Rect(0, 0, maxCols, maxRows);
		} else {
			maxCols = Math.min(maxSize, maxCols + 4);
			maxRows = Math.min(maxSize, maxRows);
			pathSprite.bounds = new Rect(0, 0, maxCols, maxRows);
		}

		pathSprite.path = new Path();
		if (trackPoints.size() > 1) {
			Iterator<TrackPoint> it = trackPoints.listIterator();
			TrackPoint point = it.next();
			// Y is negated because data y grows upward while canvas y grows downward.
			pathSprite.path.moveTo((float) ((point.x - pathSprite.origin.x) * invMapQ),
					(float) ((pathSprite.origin.y - point.y) * invMapQ));
			while (it.hasNext()) {
				point = it.next();
				pathSprite.path.lineTo((float) ((point.x - pathSprite.origin.x) * invMapQ),
						(float) ((pathSprite.origin.y - point.y) * invMapQ));
			}
		}

		return pathSprite;
	}

	public BoundingBox getViewport() {
		return viewport;
	}

	public void offset(int dx, int dy) {
		bounds.offsetTo(dx, dy);
	}

	public boolean updateVisibility(BoundingBox worldRect) {
		visible = viewport.intersects(worldRect);

		return visible;
	}

	public boolean render(PathRenderer renderer) {
		int round = Math.round(renderer.getStrokeWidth());
		// Rounding the stroke width skips redraws for sub-pixel width changes.
		if (dirty || lastRound != round) {
			lastRound = round;
			renderer.clearRect(bounds);
			renderer.drawPath(path, bounds.exactCenterX(), bounds.exactCenterY());
			dirty = false;
			return true;
		}
		return false;
	}

	public Point getOrigin() {
		return origin;
	}

	public int getOrientation() {
		return orientation;
	}

	public Rect getBounds() {
		return bounds;
	}

	public int getLength() {
		return orientation == 0 ? bounds.height() : bounds.width();
	}

	public boolean isVisible() {
		return visible;
	}

	public void invalidate() {
		dirty = true;
	}
}
