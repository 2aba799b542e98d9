/*
 * Reads a waypoint from the XML attributes p, lowercased as its name, and d, its distance with a
 * default of 0. setTarget links it to a Poi and, when that Poi is non-null, replaces the name with
 * the Poi's id.
 */
package com.meldetec.rutando.jg.content2;

import com.meldetec.library.extensions.XmlAttributes;

import lombok.Getter;

public class Waypoint {
	private String name;
	private float distance;
	@Getter
	private Poi target;

	public Waypoint(XmlAttributes attributes) {
		name = attributes.getString("p", "").toLowerCase();
		distance = attributes.getFloat("d", 0);
	}

	public String getName() { return name; }

	public void setTarget(Poi target) {
		this.target = target;
		if (this.target != null) name = this.target.getId();
	}
}
