/*
 * Joins two MapItems as a line and keeps the geometry the renderer needs. Setting an endpoint
 * registers the link with that item, so the item's moves arrive in onItemMoved. onItemMoved
 * converts the position into a LatLng offset, recalculates length and angle, sets dirty and
 * notifies every LinkListener. render draws a line into a square bitmap and keeps the texture id.
 * refreshIn calls updateVisibility, which projects and clips both ends and stores the center and
 * on-screen distance, then passes the link to drawMarker when it is in view.
 */
package com.meldetec.library.extensions.map.items;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.meldetec.library.extensions.BitmapFilter;
import com.meldetec.library.extensions.geometry.LatLng;
import com.meldetec.library.extensions.geometry.Projection;
import com.meldetec.library.extensions.map.MapRenderer;

import java.util.ArrayList;

public class MapLink {
   /**
    * Set by recalculate and cleared by updateVisibility once the screen geometry is rebuilt.
    */
   private boolean dirty;
   private ArrayList<LinkListener> observers;
   private MapItem start;
   private MapItem end;
   private float length;
   private float angle;
   private int color;
   private int shadowColor;
   private float strokeWidth;
   private int bitmapId;
   private boolean visible;
   private boolean inView;
   private float centerX;
   private float centerY;
   private float distance;
   private float bitmapSize;
   private float lineSize;
   private LatLng endOffset = new LatLng(0.0D, 0.0D);
   private LatLng startOffset = new LatLng(0.0D, 0.0D);

   public MapLink(int color, int shadowColor, float strokeWidth) {
      this.dirty = false;
      this.observers = new ArrayList<LinkListener>();
      this.color = color;
      this.shadowColor = shadowColor;
      this.strokeWidth = strokeWidth;
      this.bitmapId = 0;
      this.start = null;
      this.end = null;
      this.visible = true;
      this.inView = false;
   }

   private void registerWith(MapItem mapitem) {
      if(mapitem != null) {
         mapitem.addLink(this);
      }

   }

   private void unregisterFrom(MapItem mapitem) {
      if(mapitem != null) {
         mapitem.removeLink(this);
      }

   }

   private void recalculate() {
      // Length is -1 while an endpoint is missing. The first loss of an endpoint still resets
      // length and angle and notifies listeners, but an already detached link that recalculates
      // again sends no further notifications.
      boolean flag = this.length > -1.0F;
      float distance = -1.0F;
      float angle;
      if(this.start != null && this.end != null) {
         // Length comes from the LatLng offsets, while the angle below uses the raw item
         // positions.
         distance = (float)this.startOffset.distanceTo(this.endOffset);
         // The x difference is start minus end while the y difference is end minus start, and the
         // atan2 result is then shifted by Projection.HALF_PI.
         angle = (float)(Math.atan2(this.end.getPosition().y - this.start.getPosition().y, this.start.getPosition().x - this.end.getPosition().x) - Projection.HALF_PI);
         flag = true;
      } else {
         angle = 0.0F;
      }
      if(flag) {
        this.length = distance;
        this.angle = angle;
        this.dirty = true;
        for (LinkListener linklistener : this.observers)
           linklistener.onLinkChanged(this);

      }
   }

   public float getLength() {
      return this.length;
   }

   public void render(BitmapFilter bitmapfilter, MapRenderer maprenderer) {
      float f = maprenderer.getDensity();
      // The side is the smallest power of two not below density × (2 + 2 × strokeWidth) pixels.
      // Example: density 1.5 and strokeWidth 2 give 9; log2 of 9 is about 3.17, which rounds up to
      // 4, so the bitmap is 16 pixels and bitmapSize is about 10.67.
      int i = (int)Math.ceil(Math.log((double)(f * (2.0F + 2.0F * this.strokeWidth))) * Projection.INV_LN2);
      int j = 1 << i;
      this.bitmapSize = (float)j / f;
      Paint paint = new Paint();
      Bitmap bitmap = bitmapfilter != null?bitmapfilter.createBitmap(j, j):Bitmap.createBitmap(j, j, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(bitmap);
      // A bitmap supplied by the filter is wiped with CLEAR first; a freshly created ARGB_8888
      // bitmap already starts transparent.
      if(bitmapfilter != null) {
         paint.setColor(0);
         paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
         canvas.drawRect(0.0F, 0.0F, (float)j, (float)j, paint);
      }

      paint.setColor(this.color);
      paint.setStrokeWidth(this.strokeWidth);
      paint.setStyle(Paint.Style.STROKE);
      paint.setAntiAlias(true);
      paint.setXfermode(null);
      paint.setShadowLayer(1.5F, 0.0F, 2.0F, this.shadowColor);
      // After scaling by density the canvas spans bitmapSize units, so the line crosses the full
      // width at mid-height.
      canvas.scale(f, f);
      canvas.drawLine(0.0F, 0.5F * this.bitmapSize, this.bitmapSize, 0.5F * this.bitmapSize, paint);
      this.bitmapId = maprenderer.loadTexture(bitmap);
      if(bitmapfilter != null) {
         bitmapfilter.recycle(bitmap);
      }

   }

   public void setEnd(MapItem mapitem) {
      // Detaches from the old end before attaching to the new one. onItemMoved then refreshes the
      // offset and recalculates; a null end leaves the link with length -1.
      if(this.end != mapitem) {
         this.unregisterFrom(this.end);
         this.end = mapitem;
         this.registerWith(this.end);
         this.onItemMoved(this.end);
      }

   }

   public void refreshIn(MapRenderer maprenderer) {
      if(this.updateVisibility(maprenderer)) {
         maprenderer.drawMarker(this);
      }

   }

   public void setVisible(boolean flag) {
      this.visible = flag;
   }

   public float getCenterX() {
      return this.centerX;
   }

   public void setStart(MapItem mapitem) {
      if(this.start != mapitem) {
         this.unregisterFrom(this.start);
         this.start = mapitem;
         this.registerWith(this.start);
         this.onItemMoved(this.start);
      }

   }

   public boolean updateVisibility(MapRenderer maprenderer) {
      // `setVisible(false)` suppresses the link here, as does a missing end.
      if(this.start != null && this.end != null && this.visible) {
         float f = 2.0F / maprenderer.getDensity();
         // A link whose length divided by the map zoom is under 2/density is hidden without
         // projecting. Example: density 2 gives a threshold of 1. dirty stays set here, so the
         // geometry is rebuilt once the link is long enough again.
         if((double)this.length / maprenderer.getMapZoomDouble() < (double)f) {
            this.inView = false;
         } else {
            // When nothing changed and the map did not move, the previous inView, center and
            // distance are reused.
            if(this.dirty || maprenderer.isMoved()) {
               this.inView = false;
               PointF pointf = maprenderer.toScreenPoint(this.start.getPosition());
               PointF pointf2 = maprenderer.toScreenPoint(this.end.getPosition());
               if(maprenderer.clipLine(pointf, pointf2, 2.0F * this.strokeWidth)) {
                  float f1 = pointf2.x - pointf.x;
                  float f2 = pointf2.y - pointf.y;
                  float f3 = (float)Math.sqrt((double)(f1 * f1 + f2 * f2));
                  if(f3 >= f) {
                     this.inView = true;
                     this.centerX = 0.5F * (pointf.x + pointf2.x);
                     this.centerY = 0.5F * (pointf.y + pointf2.y);
                     this.distance = f3;
                     this.lineSize = this.bitmapSize;
                  }
               }

               // Cleared even when the link ended up out of view, so an unchanged link is not
               // projected again until dirty is set or the renderer reports movement.
               this.dirty = false;
            }

            return this.inView;
         }
      } else {
         this.inView = false;
      }

      return this.inView;
   }

   public float getCenterY() {
      return this.centerY;
   }

   public void onItemMoved(MapItem mapitem) {
      if(mapitem != null) {
         LatLng latlng = null;
         // An item that is neither endpoint is ignored entirely, and if one item is both start and
         // end only startOffset is refreshed. A null item skips the offset update but still
         // recalculates.
         if(mapitem == this.start) {
            latlng = this.startOffset;
         } else {
            if(mapitem != this.end)
                 return;
               latlng = this.endOffset;
         }

          latlng.setFromMercator(mapitem.getPosition());
      }
      this.recalculate();
   }

   public float getLineSize() {
      return this.lineSize;
   }

   public float getDistance() {
      return this.distance;
   }

   public float getAngle() {
      return this.angle;
   }

   public int getBitmapId() {
      return this.bitmapId;
   }

   public boolean hasBitmap() {
      return this.bitmapId != 0;
   }

   public void clearBitmap() {
      // Only forgets the id, without involving the renderer, so hasBitmap then reports false.
      this.bitmapId = 0;
   }
}
