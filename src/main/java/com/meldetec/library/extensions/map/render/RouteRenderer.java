/*
 * Draws a route across zoom levels. The constructor computes the route's extent and a TileGrid
 * over it. buildLayers then creates one PathSplitter per zoom step, each from the polyline matched
 * to that zoom, with data units per pixel halving per step. draw picks the layer for the zoom,
 * refreshes candidate groups only when needed, keeps those on screen, caches new ones and has the
 * map renderer draw them. Line width follows zoom stops from setStops, interpolated exponentially
 * between neighbouring stops.
 */
package com.meldetec.library.extensions.map.render;

import com.meldetec.library.extensions.geometry.BoundingBox;
import com.meldetec.library.extensions.geometry.Envelope;
import com.meldetec.library.extensions.geometry.Projection;
import com.meldetec.library.extensions.geometry.TileGrid;
import com.meldetec.library.extensions.map.MapRenderer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;

public class RouteRenderer {
	private static class ZoomStop implements Comparable<ZoomStop> {
		private float zoom;
		private float x;
		private float y;
		private float size;

		public ZoomStop() {
			zoom = 0.0f;
			x = 6.0f;
			y = 6.0f;
			size = 10.0f;
		}

		public ZoomStop(String str) {
			parse(str);
		}

		/**
		 * Format is x|zoom|size|y, with only x required: "4|12" gives x 4 at zoom 12, with size
		 * and y also 4.
		 */
		public void parse(String str) {
			String[] values = str.split("\\|");

			x = Float.parseFloat(values[0]);
			zoom = values.length > 1 ? Float.parseFloat(values[1]) : 0.0f;
			size = values.length > 2 ? Float.parseFloat(values[2]) : x;
			y = values.length > 3 ? Float.parseFloat(values[3]) : x;
		}

		public int compareTo(ZoomStop another) {
			if (zoom < another.zoom) {
				return -1;
			}
			if (zoom > another.zoom) {
				return 1;
			}
			return 0;
		}

		public void copyFrom(ZoomStop src) {
			x = src.x;
			y = src.y;
			size = src.size;
			zoom = src.zoom;
		}
	}

	private ArrayList<PathSplitter> layers;
	private ArrayDeque<PathGroup> selected;
	private ArrayList<PathGroup> candidates;
	private BoundingBox extent;
	private BoundingBox visibleExtent;
	private TileGrid spatialIndex;
	private ArrayList<TrackPoint> points;
	private ArrayList<Polyline> polylines;
	private int baseOrder;
	private int minZoom;
	private float maxWidth;
	private ArrayList<ZoomStop> stops;
	private int fillColor;
	private int outlineColor;
	private int colorState;
	private ZoomStop currentStop;
	private double deltaSize;
	private double deltaY;
	private double deltaX;
	private double interpFactor;
	private int levelIndex;
	private boolean disabled = false;

	public RouteRenderer(ArrayList<TrackPoint> points, ArrayList<Polyline> polylines) {
		extent = new BoundingBox();
		visibleExtent = new BoundingBox();
		selected = new ArrayDeque<PathGroup>();
		candidates = new ArrayList<PathGroup>();
		stops = null;
		currentStop = new ZoomStop();
		this.points = points != null && points.size() > 0 ? points : null;
		this.polylines = polylines;
		// buildLayers indexes the polyline list relative to this first order.
		baseOrder = polylines != null && polylines.size() > 0 ? polylines.get(0).order : 0;
		computeExtent();
		computeMaxWidth();
	}

	private void computeInterpolation(ZoomStop left, ZoomStop right) {
		// Weights between stops grow as 2 to the zoom difference, so this is the full span's
		// weight: stops at zoom 10 and 12 give 2^2-1 = 3.
		interpFactor = Math.pow(2.0, right.zoom - left.zoom) - 1.0;
		deltaX = right.x - left.x;
		deltaY = right.y - left.y;
		deltaSize = right.size - left.size;
	}

	private PathSplitter pickLayer(int zoomLevel) {
		PathSplitter layer;

		// Zooms below the first layer use it, and zooms past the last layer reuse the last one.
		if (zoomLevel < minZoom) {
			layer = layers.get(0);
		} else if (zoomLevel - minZoom < layers.size()) {
			layer = layers.get(zoomLevel - minZoom);
		} else {
			layer = layers.get(layers.size() - 1);
		}

		return layer;
	}

	private void computeExtent() {
		if (points != null && points.size() > 0) {
			extent.minX = points.get(0).getX();
			extent.minY = points.get(0).getY();
			extent.maxX = extent.minX;
			extent.maxY = extent.minY;
			for (TrackPoint p : points) {
				extent.include(p.x, p.y);
			}
		}
		spatialIndex = new TileGrid(extent);
	}

	private void computeMaxWidth() {
		if (stops == null) {
			maxWidth = currentStop.size;
		} else {
			maxWidth = 0.0f;
			for (ZoomStop stop : stops) {
				if (stop.size > maxWidth) {
					maxWidth = stop.size;
				}
			}
		}
		// Doubled; times the pixel ratio, this is the width each PathSplitter reserves around its
		// pieces.
		maxWidth *= 2;
	}

	private void updateStopIndex(double zoomLevel) {
		// Steps levelIndex from its previous value until stops at levelIndex and levelIndex+1
		// bracket zoomLevel. After a move it recomputes the deltas, unless it ended on the last
		// stop.
		if (levelIndex > 0 && stops.get(levelIndex).zoom >= zoomLevel) {
			do {
				levelIndex--;
			} while (levelIndex > 0 && stops.get(levelIndex).zoom > zoomLevel);
		} else if (levelIndex < stops.size() - 1 && stops.get(levelIndex + 1).zoom < zoomLevel) {
			do {
				levelIndex++;
			} while (levelIndex < stops.size() - 1 && stops.get(levelIndex + 1).zoom < zoomLevel);

			if (levelIndex >= stops.size() - 1) {
				return;
			}
		} else {
			return;
		}
		computeInterpolation(stops.get(levelIndex), stops.get(levelIndex + 1));
	}

	public float getWidth() {
		return currentStop.x;
	}

	public float getWidthAt(double zoomLevel) {
		interpolate(zoomLevel);
		return getWidth();
	}

	public void buildLayers(TextureCache cache, float minZoom, float maxZoom, float pixelRatio) {
		if (polylines == null) {
			throw new NullPointerException("levels == null");
		}

		minZoom = (float) Math.max(Math.floor(minZoom), baseOrder);
		// One layer per whole zoom from minZoom up to maxZoom widened by the pixel ratio. minZoom
		// 10, maxZoom 15 and ratio 1 give 6 layers.
		int layerCount = (int) Math.ceil(maxZoom + Projection.INV_LN2 * Math.log(pixelRatio)) -
				(int) minZoom + 1;

		this.minZoom = (int) minZoom;
		layers = new ArrayList<PathSplitter>(layerCount);
		// Once the polylines run out, the last one is reused for all further layers.
		int index = Math.min((int) minZoom - baseOrder, polylines.size() - 1);
		for (int i = 0; i < layerCount; i++) {
			Polyline level = polylines.get(index);
			// Web Mercator meters per pixel at this zoom for 256-pixel tiles, times the pixel
			// ratio: zoom 10 at ratio 1 gives about 152.9.
			double mapQ = 156543.03392804097 * pixelRatio / Math.pow(2, minZoom + i);
			PathSplitter pathSplitter = new PathSplitter(cache, level, mapQ, maxWidth * pixelRatio, spatialIndex);
			layers.add(pathSplitter);
			if (index < polylines.size() - 1) {
				index++;
			}
		}
	}

	public void draw(MapRenderer mapRenderer, TextureCache cache, PathRenderer pathRenderer, int maxZoom,
			boolean exactLayer) {
		if (disabled || !extent.intersects(mapRenderer.getProjection())) {
			return;
		}

		BoundingBox screen = mapRenderer.getProjection();
		// Candidates are queried again only for exactLayer, or when the screen leaves the cached
		// visible extent; otherwise the previous candidates are reused.
		if (exactLayer || !visibleExtent.containsBox(screen)) {
			Envelope geoScreen = spatialIndex.toEnvelope(screen, maxZoom);
			geoScreen.setOffset(0.0, 0.0);
			spatialIndex.toBounds(geoScreen, visibleExtent);
			candidates.clear();
			pickLayer(maxZoom).collectVisible(geoScreen, candidates);
		}

		int i = 0;
		int shouldCache = 0;
		selected.clear();
		for (PathGroup group : candidates) {
			if (!group.intersects(screen)) {
				continue;
			}

			// Cached groups are appended and uncached ones pushed to the front, so the first
			// shouldCache groups iterated are exactly the uncached ones.
			if (cache.get2(group.getGroupId()) != null) {
				selected.add(group);
			} else {
				selected.push(group);
				shouldCache++;
			}
		}

		if (selected.size() > 0) {
			float scale = (float) (mapRenderer.toMeters((double) maxZoom) / mapRenderer.getMetersPerPixel());
			pathRenderer.setColor(outlineColor);
			pathRenderer.setStrokeWidth(getWidthAt(mapRenderer.getMapQ()) / scale);
			pathRenderer.setShadowEnabled(false);
			for (PathGroup pathGroup : selected) {
				if (i < shouldCache) {
					// Putting may evict other groups, whose texture handles TextureCache then
					// queues for deletion.
					cache.put(pathGroup.getGroupId(), pathGroup);
				}
				pathGroup.update(pathRenderer, mapRenderer);
				mapRenderer.drawTileLayer(pathGroup, scale);
				i++;
			}
		}
	}

	public void setStops(String styleValue) {
		if (styleValue == null || styleValue.length() <= 0) {
			stops = null;
		} else {
			String[] values = styleValue.split(";");
			// A single entry only replaces the fixed stop. Two or more are parsed, sorted by zoom
			// and interpolated from the first pair, so the list needs at least two.
			if (values.length == 1) {
				currentStop.parse(values[0]);
			} else {
				if (stops == null) {
					stops = new ArrayList<ZoomStop>(values.length);
				} else {
					stops.clear();
					stops.ensureCapacity(values.length);
				}
				for (String str : values) {
					stops.add(new ZoomStop(str));
				}

				Collections.sort(stops);
				levelIndex = 0;
				computeInterpolation(stops.get(0), stops.get(1));
			}
		}
		computeMaxWidth();
	}

	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}

	public void interpolate(double zoomLevel) {
		if (stops != null) {
			updateStopIndex(zoomLevel);
			if (levelIndex == stops.size() - 1 ||
					(levelIndex == 0 && stops.get(0).zoom >= zoomLevel)) {
				currentStop.copyFrom(stops.get(levelIndex));
			} else {
				// Between stops at zoom 10 (x 2) and zoom 12 (x 6), zoom 11 yields 2 + 4*(2^1-1)/3
				// ≈ 3.33, below a linear blend's 4.
				currentStop.x = stops.get(levelIndex).x + (float) (deltaX *
						((Math.pow(2, zoomLevel - stops.get(levelIndex).zoom) - 1) / interpFactor));
				currentStop.y = stops.get(levelIndex).y + (float) (deltaY *
						((Math.pow(2, zoomLevel - stops.get(levelIndex).zoom) - 1) / interpFactor));
				currentStop.size = stops.get(levelIndex).size + (float) (deltaSize *
						((Math.pow(2, zoomLevel - stops.get(levelIndex).zoom) - 1) / interpFactor));
			}
		}
	}

	public void setColor(int glColor) {
		// Fill keeps the RGB fully opaque, while the outline uses alpha 0xC0.
		glColor = 0x00FFFFFF & glColor;
		fillColor = 0xFF000000 | glColor;
		colorState = -1;
		outlineColor = 0xC0000000 | glColor;
	}
}
