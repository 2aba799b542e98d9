/*
 * Packs route pieces (PathSprite) into one texture strip. add places each sprite after the
 * previous ones along a single axis until the summed length would pass the capacity, and grows the
 * group's extent to cover every sprite's viewport. intersects refreshes visibility against the
 * world rectangle. update redraws dirty sprites and, if any changed, uploads through the renderer
 * and keeps the returned handle as the state.
 */
package com.meldetec.library.extensions.map.render;

import com.meldetec.library.extensions.geometry.BoundingBox;
import com.meldetec.library.extensions.map.MapRenderer;

import java.util.ArrayList;

public class PathGroup {
	private BoundingBox extent;
	private ArrayList<PathSprite> paths;
	private int length;
	private int groupId;
	private int state;
	private int orientation; // 0=Vert 1=Hor
	private int capacity;
	private boolean visible;
	private boolean single;

	public PathGroup(int id, int size) {
		groupId = id;
		extent = new BoundingBox();
		capacity = size;
		paths = new ArrayList<PathSprite>();
		visible = false;
		length = 0;
		single = false;
		state = 0;
	}

	public BoundingBox getExtent() {
		return extent;
	}

	/**
	 * Any change, including the reset to 0 that TextureCache makes on eviction, marks every sprite
	 * dirty so the next update redraws and uploads them all.
	 */
	public void setState(int state) {
		if (this.state != state) {
			this.state = state;
			for (PathSprite sprite : paths) {
				sprite.invalidate();
			}
		}
	}

	public void update(PathRenderer renderer, MapRenderer mapRenderer) {
		boolean updated = false;
		for (PathSprite pathSprite : paths) {
			// Non-short-circuit OR, so every sprite still gets its render call after one has
			// reported a change.
			updated |= pathSprite.render(renderer);
		}

		if (updated) {
			setState(renderer.uploadTo(state, mapRenderer));
		}
	}

	public boolean intersects(BoundingBox worldRect) {
		if (single) {
			visible = paths.get(0).updateVisibility(worldRect);
		} else {
			visible = false;
			for (PathSprite pathSprite : paths) {
				visible |= pathSprite.updateVisibility(worldRect);
			}
		}

		return visible;
	}

	/**
	 * The first sprite is always accepted and fixes the group's orientation. Later ones need the
	 * same orientation and must fit: with capacity 512 and 300 used, a 250-long sprite is
	 * rejected, while a 200-long one lands at offset 300.
	 */
	public boolean add(PathSprite pathSprite) {
		int lineLength = pathSprite.getLength();
		if (paths.size() == 0) {
			extent.set(pathSprite.getViewport());
			orientation = pathSprite.getOrientation();
			single = true;
		} else if (pathSprite.getOrientation() != orientation ||
				capacity < length + lineLength) {
			return false;
		} else {
			extent.union(pathSprite.getViewport());
			single = false;
		}

		if (orientation == 0) {
			pathSprite.offset(0, length);
		} else {
			pathSprite.offset(length, 0);
		}

		length += lineLength;
		paths.add(pathSprite);
		return true;
	}

	public int size() {
		return paths.size();
	}

	public int getGroupId() {
		return groupId;
	}

	public ArrayList<PathSprite> getPaths() {
		return paths;
	}

	public int getCapacity() {
		return capacity;
	}

	public int getState() {
		return state;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}

		return o instanceof PathGroup && groupId == ((PathGroup) o).groupId;
	}

	@Override
	public int hashCode() {
		return groupId;
	}
}
