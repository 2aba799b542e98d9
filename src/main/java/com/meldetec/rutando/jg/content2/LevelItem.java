/*
 * Holds one level entry read from a database row: its id, localized description, search keys,
 * parent id and a cached image resource. It implements the resource2 Listener so a pending
 * LoadTask can report back. When the tracked task finishes, that task's callbacks are told the
 * item was unloaded at level 0, and the item marks itself released.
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

public class LevelItem implements Listener {
	@Getter
	private int id;
	private String description;
	@Getter
	private String keys;
	private String parentId;
	private ImageResource image;
	private LoadTask group;
	private boolean released;

	LevelItem(CursorReader cr, int orden) {
		JGTextManager tm = JGTextManager.getInstance();
		id = cr.getInt("id");
		description = cr.getString(tm.appendLanguage("descrip"));
		// Item 0 gets empty search keys, and its description is not folded in.
		if (id == 0) keys = "";
		else {
			keys = cr.getString(tm.appendLanguage("keys"));
			// Search keys are the item keys followed by the description
			keys = JGTextManager.stripAccents((JGTextManager.isEmpty(keys) ? "" : keys) + " " + description);
		}
		parentId = cr.getString("parent_id");
		image = (ImageResource) CachedResource.getById(cr.getLong("image_res"), orden, 0, true);
	}

	@Override
	public synchronized void onLoadFinished(LoadTask group) {
		// Only the task this item is waiting on counts; a finished task that is not the current
		// one is ignored.
		if (group == this.group) {
			for (ResourceListener l : group.getCallbacks()) l.onUnloaded(this, 0);
			this.group = null;
			released = true;
		}
	}
	public synchronized void releaseImage() {
		// Does nothing when no image resource was set from image_res.
		if (image != null) {
			image.releaseBase();
		}
	}

	@Override
	public String toString() { return description; }
}
