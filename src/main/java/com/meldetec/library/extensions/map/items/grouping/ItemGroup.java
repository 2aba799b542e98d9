/*
 * Holds markers in insertion order. collectVisible runs updateMap on every marker, so each one
 * refreshes its state even when hidden, and it appends those reported visible to the caller's list
 * without clearing that list.
 */
package com.meldetec.library.extensions.map.items.grouping;

import com.meldetec.library.extensions.map.MapRenderer;

import java.util.ArrayList;

public class ItemGroup {
   private ArrayList<IntervalMarker> items;

   public ItemGroup(int i) {
      this.items = new ArrayList<IntervalMarker>();
   }

   public void add(IntervalMarker intervalmarker) {
      this.items.add(intervalmarker);
   }

   public void collectVisible(MapRenderer maprenderer, ArrayList<IntervalMarker> arraylist) {
      for (IntervalMarker intervalmarker : this.items)
         if(intervalmarker.updateMap(maprenderer)) {
            arraylist.add(intervalmarker);
         }

   }
}
