/*
 * Pairs a section name with its list of level items, keeping the given list reference itself.
 */
package com.meldetec.rutando.jg.content2;

import java.util.List;

public class Section {
	private List<LevelItem> items;
	private String name;
	
	Section(String name, List<LevelItem> items) {
		this.name=name;
		this.items=items;
	}
	public String getName() { return name; }
	public List<LevelItem> getItems() { return items; }
}
