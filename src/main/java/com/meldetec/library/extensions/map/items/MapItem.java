/*
 * Models a map object with a position, a width and height, a rotation with cached cosine and sine,
 * and selection, lock and change flags. An item keeps a lazily created list of MapLink objects,
 * and setPosition calls onItemMoved on each of them so the links recompute their geometry. Link
 * lists are taken from and returned to a static pool shared by every item. setSelected and
 * setLocked act only when the value differs, and dispatchEvent reaches the listener only while
 * listening is set and a listener exists.
 */
package com.meldetec.library.extensions.map.items;

import com.meldetec.library.extensions.geometry.Point;
import com.meldetec.library.extensions.map.MapCameraTracker;

import java.util.ArrayDeque;
import java.util.ArrayList;

public class MapItem {
   // pool of emptied link lists kept for reuse
   private static ArrayDeque<ArrayList<MapLink>> recycledLinks = new ArrayDeque<ArrayList<MapLink>>();

   protected boolean visible;
   protected boolean redraw;
   protected boolean selected;
   protected boolean changed;
   protected boolean locked;
   protected double width;
   protected double height;
   protected boolean listening;

   private ArrayList<MapLink> links;
   protected float rotation;
   /**
    * Kept in step with rotation by updateRotation; they are 1 and 0 when there is no rotation, so
    * callers can apply them without checking.
    */
   protected float cosine;
   protected float sine;
   protected Point position;
   private Object tag;
   protected ItemListener listener;

   private static void recycle(ArrayList<MapLink> arraylist) {
      arraylist.clear();
      recycledLinks.push(arraylist);
   }

   private static ArrayList<MapLink> obtainList() {
      return recycledLinks.size() > 0? recycledLinks.pop(): new ArrayList<MapLink>();
   }

   public MapItem() {
      this(new Point(0.0D, 0.0D), 0.0F, 28.0F);
   }

   public MapItem(float i, float j) {
      this(new Point(0.0D, 0.0D), i, j);
   }

   public MapItem(Point point, float i, float j) {
      this.position = point;
      this.tag = null;
      // Seeds a value other than 0 so the following setRotation(0) counts as a change and sets
      // cosine to 1. If the field were left at 0, the call would return early and cosine and sine
      // would both stay 0.
      this.rotation = -1.0F;
      this.setRotation(0.0F);
      this.links = null;
      this.redraw = false;
      this.width = (double)i;
      this.height = (double)j;
      this.selected = false;
      this.locked = false;
      this.listening = false;
      this.changed = false;
   }

   public Point getPosition() {
      return this.position;
   }

   public void setPosition(Point point) {
      // Stores the given Point itself, and tells each attached link about the move before the item
      // is marked changed.
      this.position = point;
      if(this.links != null) {
        for (MapLink link : this.links)
           link.onItemMoved(this);
      }
      this.changed = true;
   }

   public void addLink(MapLink maplink) {
      if(this.links == null) {
         // The list exists only while a link is attached; adding the same link twice stores it
         // twice.
         this.links = MapItem.obtainList();
      }

      this.links.add(maplink);
   }

   public void setListener(ItemListener itemlistener) {
      this.listener = itemlistener;
   }

   public void dispatchEvent(MapCameraTracker maptracker) {
      if(this.listening && this.listener != null) {
         this.listener.onPlaceChanged(this, maptracker);
      }

   }

   public void setTag(Object object) {
      this.tag = object;
   }

   public void setSelected(boolean flag) {
      if(this.selected != flag) {
         this.selected = flag;
         this.changed = true;
      }

   }

   protected boolean updateRotation(float rotation) {
      if(this.rotation != rotation) {
         this.rotation = rotation;
         if(this.hasRotation()) {
            this.cosine = (float)Math.cos((double)this.rotation);
            this.sine = (float)Math.sin((double)this.rotation);
         } else {
            this.cosine = 1.0F;
            this.sine = 0.0F;
         }

         return true;
      } else {
         return false;
      }
   }

   public float getCosine() {
      return this.cosine;
   }

   public void setRotation(float rotation) {
      this.updateRotation(rotation);
   }

   public void removeLink(MapLink maplink) {
      // The list goes back to the pool only when a removal actually happened and left it empty;
      // links is then null, so the next addLink takes a list again.
      if(this.links.remove(maplink) && this.links.size() == 0) {
         MapItem.recycle(this.links);
         this.links = null;
      }

   }

   public void setLocked(boolean flag) {
      if(this.locked != flag) {
         this.locked = flag;
         // A lock change marks the item changed only when redraw is set, and it never clears a
         // changed flag that is already set.
         this.changed = this.changed || this.redraw;
      }

   }

   public Object getTag() {
      return this.tag;
   }

   public double getHeight() {
      return this.height;
   }

   public double getWidth() {
      return this.width;
   }

   public float getRotation() {
      return this.rotation;
   }

   public float getSine() {
      return this.sine;
   }

   public boolean isVisible() {
      return this.visible;
   }

   public boolean isSelected() {
      return this.selected;
   }

   public boolean hasRotation() {
      return this.rotation != 0.0F;
   }

   public boolean isLocked() {
      return this.locked;
   }

}
