/*
 * LRU cache of PathGroups keyed by group id that also hands out group ids and the texture size.
 * When a group leaves the cache its texture handle is queued, and deleteTextures frees all queued
 * handles through OpenGL ES in one call.
 */
package com.meldetec.library.extensions.map.render;

import android.opengl.GLES20;

import com.meldetec.library.extensions.cache.LruCache;

import java.util.ArrayList;

public class TextureCache extends LruCache<Integer, PathGroup> {
	protected int maxSize2;
	private int lastId;
	private ArrayList<Integer> pendingIds;

	public TextureCache() {
		this(15, 512);
	}

	public TextureCache(int maxLength, int maxSize) {
		super(maxLength);
		maxSize2 = maxSize;
		lastId = 0;
		pendingIds = new ArrayList<Integer>();
	}

	public void clear(boolean delete) {
		trimToSize(-1, true);
		if (delete) {
			deleteTextures();
		} else {
			pendingIds.clear();
		}
	}

	/**
	 * Resetting the state to 0 also makes the group redraw and upload again if it is used later.
	 */
	@Override
	protected void entryRemoved(boolean evicted, Integer key, PathGroup oldValue, PathGroup newValue) {
		if (oldValue != null && oldValue.getState() != 0) {
			pendingIds.add(oldValue.getState());
			oldValue.setState(0);
		}
	}

	public void deleteTextures() {
		if (pendingIds.size() > 0) {
			int[] ids = new int[pendingIds.size()];
			for (int i = 0; i < pendingIds.size(); i++) {
				ids[i] = pendingIds.get(i);
			}
			pendingIds.clear();
			// Like any GLES call, this must run on the thread holding the GL context.
			GLES20.glDeleteTextures(ids.length, ids, 0);
		}
	}

	public int nextId() {
		// Ids run from 1 to Integer.MAX_VALUE and then restart at 1, never yielding 0.
		lastId = lastId % Integer.MAX_VALUE + 1;

		return lastId;
	}

	public int getMaxSize2() {
		return maxSize2;
	}
}
