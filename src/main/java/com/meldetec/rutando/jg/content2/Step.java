/*
 * Represents a span of list positions read from a row. start is the row id and range is the number
 * of positions covered. The localized description templates have $[position] and $[count]
 * placeholders, which are filled from the current position and count. savePosition stores a pair
 * and applies it; setPosition can change the shown values, and restorePosition returns to the
 * saved pair. When its tracked LoadTask finishes, it clears the task, notifies that task's level-0
 * callbacks and marks itself released.
 */
package com.meldetec.rutando.jg.content2;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.database.CursorReader;
import com.meldetec.rutando.jg.resource2.Listener;
import com.meldetec.rutando.jg.resource2.LoadTask;
import com.meldetec.rutando.jg.resource2.ResourceListener;
import com.meldetec.rutando.jg.resource.CachedResource;
import com.meldetec.rutando.jg.resource.ImageResource;

import lombok.Getter;

public class Step implements Listener {
	private String descriptionTemplate;
	private String keys;
	private String shortDescription;
	@Getter
	private int start;
	@Getter
	private int range;
	@Getter
	private int order;
	private int savedPosition;
	private int savedCount;
	private int position;
	private int count;
	private ImageResource image;
	private LoadTask group;
	private boolean released;

	Step(CursorReader cr, int orden) {
		JGTextManager tm = JGTextManager.getInstance();
		descriptionTemplate = cr.getString(tm.appendLanguage("descrip"));
		keys = cr.getString(tm.appendLanguage("keys"));
		// Empty keys fall back to the full description template, placeholders included.
		if (keys.isEmpty()) keys = descriptionTemplate;
		shortDescription = cr.getStringOrDefault(tm.appendLanguage("descrip_short"), descriptionTemplate);
		start = cr.getInt("id");
		range = cr.getInt("range");
		order = cr.getIntOrDefault("orden", -1);
		// A missing or negative orden column makes order equal to the start id.
		if (order < 0) order = start;
		position = order;
		count = 0;

		image = (ImageResource) CachedResource.getById(cr.getLong("image_res"), orden, 0, true);
	}

	public synchronized void releaseImage() {
		if (image != null) {
			image.releaseBase();
		}
	}
	
	public void savePosition(int pos, int total) {
		// Applies the saved pair at once, replacing any values set through setPosition.
		savedPosition = pos;
		savedCount = total;
		restorePosition();
	}

	@Override
	public synchronized void onLoadFinished(LoadTask group) {
		if (group == this.group) {
			for (ResourceListener l : group.getCallbacks()) l.onUnloaded(this, 0);
			this.group = null;
			released = true;
		}
	}

	public boolean contains(int listOrder) {
		// The span is half-open: start 10 with range 3 covers 10, 11 and 12 but not 13.
		return listOrder >= start && (listOrder - start) < range;
	}
	public String getText() {
		// Placeholders are replaced literally, so "Stop $[position] of $[count]" with position 2
		// and count 5 reads "Stop 2 of 5".
		return descriptionTemplate.replace("$[position]", Integer.toString(position))
				.replace("$[count]", Integer.toString(count));
	}
	/**
	 * Sets range so that getEnd returns orden; an orden at or below start leaves contains false
	 * for every value.
	 */
	public void setEnd(int orden) { range = orden - start; }
	public void setPosition(int position, int count) {
		this.position = position;
		this.count = count;
	}

	public int getEnd() { return start + range; }
	public String getPositionText() {
		// Only $[position] is filled here, so a $[count] placeholder in the short text stays as
		// written.
		return shortDescription.replace("$[position]", Integer.toString(position));
	}

	public void restorePosition() {
		position = savedPosition;
		count = savedCount;
	}
}
