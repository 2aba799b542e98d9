/*
 * Places an icon-sized box on the map whose position or screen offset follows the map zoom. When
 * the zoom value changes, updateMap checks that it lies in [width, height), the inherited fields
 * used here as a range, and steps through the parsed entries. It then projects the position, moves
 * the rotated box to the screen and tests it against the view. In keyframe mode the map position
 * itself is interpolated between lng/lat entries; in frame mode the given position is kept and a
 * screen offset along one axis, chosen by the anchor corner code, is interpolated. Between entries
 * at zooms z0 and z1, both modes use the fraction (2^(z − z0) − 1) / (2^(z1 − z0) − 1).
 */
package com.meldetec.library.extensions.map.items.grouping;

import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;

import com.meldetec.library.extensions.geometry.Point;
import com.meldetec.library.extensions.texture.Texture;
import com.meldetec.library.extensions.map.MapRenderer;
import com.meldetec.library.extensions.map.items.MapItem;

public class IntervalMarker extends MapItem {
   /**
    * Holds Keyframe objects when multiLevel is set and Frame objects otherwise; frameIndex points
    * at the lower entry of the pair being interpolated.
    */
   private Object[] frames = null;
   private int frameIndex;
   private boolean multiLevel;
   /**
    * Holds 2^(zoom difference) − 1 for the current pair and is the divisor of the interpolation
    * fraction; deltaX and deltaY hold the value differences of the same pair.
    */
   private double zoomScale;
   private double deltaX;
   private double deltaY;
   private PointF offset;
   private boolean hasOffset;
   /**
    * Corner code: bit 0 picks the right edge for the anchor x, and bit 1 the top edge for the
    * anchor y. Codes above 3 move the offset along y instead of x.
    */
   private int anchorIndex;
   private Texture icon;
   private PointF anchor;
   private boolean centerOnAnchor;
   /**
    * The unrotated icon box relative to the anchor point; baseBounds is its rotated axis-aligned
    * hull, and screenBounds is that hull moved to the screen position.
    */
   private RectF bounds;
   private RectF baseBounds;
   private RectF screenBounds;
   private PointF screenPosition;
   private PointF centerPoint;
   private float bearingOffset;
   private boolean inRange;
   private double zoom;
   private float appliedRotation;
   private boolean fixedAngle;

   public IntervalMarker(Point point, float i, float j) {
      super(point, i, j);
      this.anchor = new PointF(0.5F, 0.5F);
      this.centerOnAnchor = true;
      this.bounds = new RectF();
      this.baseBounds = new RectF();
      this.screenBounds = new RectF();
      this.screenPosition = new PointF();
      this.centerPoint = new PointF();
      this.bearingOffset = 0.0F;
      this.inRange = false;
      // Starts at -1 so that the first updateMap with any other zoom runs the range and frame
      // logic.
      this.zoom = -1.0D;
      // A sentinel meaning no map rotation has been applied yet; when the angle is not fixed, the
      // next updateMap applies it.
      this.appliedRotation = -100.0F;
      // With redraw set, locking the marker makes updateMap hide it.
      this.redraw = true;
      this.fixedAngle = true;
      this.hasOffset = false;
   }

   // several keyframes separated by ';', a single entry is a fixed position
   public IntervalMarker(String s, float i, float j) {
      this(new Point(0.0D, 0.0D), i, j);
      if(s != null && s.length() > 0) {
         String[] as = s.split(";");
         // Two or more entries switch to keyframe mode, starting with the pair formed by the first
         // two; a single entry with fewer than two fields leaves the position at the origin.
         if(as.length != 1) {
            this.multiLevel = true;
            this.frames = new IntervalMarker.Keyframe[as.length];
            this.frameIndex = 0;
            for(int i1 = 0; i1 < this.frames.length; ++i1) {
               this.frames[i1] = new IntervalMarker.Keyframe(as[i1]);
            }

            this.setupKeyframes((IntervalMarker.Keyframe)this.frames[this.frameIndex + 1], (IntervalMarker.Keyframe)this.frames[this.frameIndex]);
         } else {
            as = as[0].split("\\|");
            if(as.length > 1) {
               this.position.set(Double.parseDouble(as[0]), Double.parseDouble(as[1]));
            }
         }
      } else {
         // Null or empty input only logs, and the marker stays at the origin.
         Log.e("PoiObject", "error loading intervals");
      }

   }

   public IntervalMarker(String s, Point point, float i, float j) {
      this(point, i, j);
      // Frame mode keeps the caller's position and always allocates an offset, so hasOffset is set
      // even with one frame.
      if(s != null && s.length() > 0) {
         String[] as = s.split(";");
         this.offset = new PointF(0.0F, 0.0F);
         this.hasOffset = true;
         this.multiLevel = false;
         this.frameIndex = 0;
         this.frames = new IntervalMarker.Frame[as.length];

         for (int i1 = 0; i1 < this.frames.length; i1++) {
            this.frames[i1] = new IntervalMarker.Frame(as[i1]);
         }
         if (this.frames.length > 1)
            this.setupFrames( (IntervalMarker.Frame) this.frames[this.frameIndex + 1], (IntervalMarker.Frame) this.frames[this.frameIndex]);
         else {
            // A single frame only fixes the anchor corner, since there is nothing to interpolate.
            this.setAnchor(((IntervalMarker.Frame) this.frames[this.frameIndex]).corner);
         }
         // The first frame's value seeds the offset along the axis of the anchor code just set.
         this.applyOffset(this.anchorIndex, ((IntervalMarker.Frame) this.frames[this.frameIndex]).value);
      }

   }

   private void applyOffset(int i, float f) {
      final PointF pointX=this.offset;
      // Example: code 0 gives (f, 0), 1 gives (−f, 0), 4 gives (0, −f) and 5 gives (0, f).
      final float v1 = i > 3?0.0F:((i & 1) != 0?-f:f), v2=i < 4?0.0F:((i & 1) != 0?f:-f);
      pointX.set(v1,v2);
   }

   private void setAnchorCorner(PointF pointf, int i) {
      // Anchor fractions per code: 0 → (0, 1), 1 → (1, 1), 2 → (0, 0), 3 → (1, 0); higher codes
      // reuse the low two bits.
      pointf.x = (i & 1) != 0?1.0F:0.0F;
      pointf.y = (i & 2) != 0?0.0F:1.0F;
   }

   private void setupKeyframes(IntervalMarker.Keyframe intervalmarker_keyframe, IntervalMarker.Keyframe intervalmarker_keyframe1) {
      // Takes the next keyframe first and the current one second, so every difference is next
      // minus current.
      this.zoomScale = Math.pow(2.0D, (double)(intervalmarker_keyframe.zoom - intervalmarker_keyframe1.zoom)) - 1.0D;
      this.deltaX =  intervalmarker_keyframe.lng -  intervalmarker_keyframe1.lng;
      this.deltaY =  intervalmarker_keyframe.lat -  intervalmarker_keyframe1.lat;
   }

   private void setupFrames(IntervalMarker.Frame intervalmarker_frame, IntervalMarker.Frame intervalmarker_frame1) {
      // Here `zoomScale` is the ratio minus one, as for keyframes. Example: zooms 10 and 12 give 3.
      this.zoomScale = Math.pow(2.0D, (double)( intervalmarker_frame.zoom - intervalmarker_frame1.zoom)) - 1.0D;
      // Frame mode interpolates only deltaX, and deltaY keeps its earlier value. The anchor
      // follows the lower frame of the pair.
      this.deltaX =  intervalmarker_frame.value -  intervalmarker_frame1.value;
      this.setAnchor(intervalmarker_frame1.corner);
   }

   private void updateBounds(float f) {
      // Zero rotation copies the box unchanged. Otherwise the signs of the sine and cosine fields
      // decide which corners of bounds give each extreme of the hull. Example: cosine 0 and sine 1
      // with bounds (−10, −10, 10, 0) give left 0, right 10, top −10, bottom 10.
      if(f == 0.0F) {
         this.baseBounds.set(this.bounds);
      } else if(this.sine < 0.0F) {
         if(this.cosine < 0.0F) {
            this.baseBounds.left =  this.bounds.right * this.cosine - this.bounds.top * this.sine;
            this.baseBounds.right =  this.bounds.left * this.cosine - this.bounds.bottom * this.sine;
            this.baseBounds.top =  this.bounds.right * this.sine + this.bounds.bottom * this.cosine;
            this.baseBounds.bottom =  this.bounds.left * this.sine + this.bounds.top * this.cosine;
         } else {
            this.baseBounds.left =  this.bounds.left * this.cosine - this.bounds.top * this.sine;
            this.baseBounds.right =  this.bounds.right * this.cosine - this.bounds.bottom * this.sine;
            this.baseBounds.top =  this.bounds.right * this.sine + this.bounds.top * this.cosine;
            this.baseBounds.bottom =  this.bounds.left * this.sine + this.bounds.bottom * this.cosine;
         }
      } else if(this.cosine < 0.0F) {
         this.baseBounds.left =  this.bounds.right * this.cosine - this.bounds.bottom * this.sine;
         this.baseBounds.right =  this.bounds.left * this.cosine - this.bounds.top * this.sine;
         this.baseBounds.top =  this.bounds.left * this.sine + this.bounds.bottom * this.cosine;
         this.baseBounds.bottom =  this.bounds.right * this.sine + this.bounds.top * this.cosine;
      } else {
         this.baseBounds.left =  this.bounds.left * this.cosine - this.bounds.bottom * this.sine;
         this.baseBounds.right =  this.bounds.right * this.cosine - this.bounds.top * this.sine;
         this.baseBounds.top =  this.bounds.left * this.sine + this.bounds.top * this.cosine;
         this.baseBounds.bottom =  this.bounds.right * this.sine + this.bounds.bottom * this.cosine;
      }

   }

   private void advanceFrame() {
      boolean flag = true;
      // Steps down while the current frame's zoom is at or above the map zoom, or up while the
      // next frame's zoom is still below it. With zooms ascending along the list, this leaves the
      // map zoom above the current frame and at or below the next, except at either end.
      if(this.frameIndex > 0 && ((IntervalMarker.Frame) this.frames[this.frameIndex]).zoom >= this.zoom) {
         do {
            --this.frameIndex;
         } while(this.frameIndex > 0 && ((IntervalMarker.Frame) this.frames[this.frameIndex]).zoom >= this.zoom);
      } else if(this.frameIndex < this.frames.length - 1 && ((IntervalMarker.Frame) this.frames[this.frameIndex + 1]).zoom < this.zoom) {
         do {
            ++this.frameIndex;
         } while(this.frameIndex < this.frames.length - 1 && ((IntervalMarker.Frame) this.frames[this.frameIndex + 1]).zoom < this.zoom);
      }

      IntervalMarker.Frame intervalmarker_frame;
      if(this.frameIndex < this.frames.length - 1) {
         intervalmarker_frame = (IntervalMarker.Frame) this.frames[this.frameIndex];
         this.setupFrames((IntervalMarker.Frame) this.frames[this.frameIndex + 1], intervalmarker_frame);
         // Interpolation is skipped at the last frame and when the map zoom is at or below the
         // first frame; the frame value is then used as is.
         flag = this.frameIndex == 0 && intervalmarker_frame.zoom >= this.zoom;
      } else {
         intervalmarker_frame = (IntervalMarker.Frame) this.frames[this.frames.length - 1];
         this.setAnchor(intervalmarker_frame.corner);
      }

      if(flag) {
         this.applyOffset(this.anchorIndex, intervalmarker_frame.value);
      } else {
         // Example: value 0 at zoom 10 and value 12 at zoom 12, with map zoom 11, give deltaX 12,
         // zoomScale 3 and fraction (2 − 1)/3, so the offset is 4.
         this.applyOffset(this.anchorIndex, (float)((double) intervalmarker_frame.value + this.deltaX * (Math.pow(2.0D, this.zoom - (double) intervalmarker_frame.zoom) - 1.0D) / this.zoomScale));
      }

   }

   private void advanceKeyframe() {
      // Unlike advanceFrame, this sets up a pair only when the index moves; the first pair comes
      // from the constructor.
      IntervalMarker.Keyframe intervalmarker_keyframe = (IntervalMarker.Keyframe) this.frames[this.frameIndex];
      boolean flag = false;
      if(this.frameIndex > 0 && intervalmarker_keyframe.zoom >= this.zoom) {
         do {
            --this.frameIndex;
         } while(this.frameIndex > 0 && ((IntervalMarker.Keyframe) this.frames[this.frameIndex]).zoom >= this.zoom);

         intervalmarker_keyframe = (IntervalMarker.Keyframe) this.frames[this.frameIndex];
         IntervalMarker.Keyframe intervalmarker_keyframe1 = (IntervalMarker.Keyframe) this.frames[this.frameIndex + 1];
         this.setupKeyframes(intervalmarker_keyframe1, intervalmarker_keyframe);
      } else if(this.frameIndex < this.frames.length - 1 && ((IntervalMarker.Keyframe) this.frames[this.frameIndex + 1]).zoom < this.zoom) {
         do {
            ++this.frameIndex;
         } while(this.frameIndex < this.frames.length - 1 && ((IntervalMarker.Keyframe) this.frames[this.frameIndex + 1]).zoom < this.zoom);

         intervalmarker_keyframe = (IntervalMarker.Keyframe) this.frames[this.frameIndex];
         if(this.frameIndex < this.frames.length - 1) {
            IntervalMarker.Keyframe intervalmarker_keyframe2 = (IntervalMarker.Keyframe) this.frames[this.frameIndex + 1];
            this.setupKeyframes(intervalmarker_keyframe2, intervalmarker_keyframe);
         }
      }

      // The position is pinned to a keyframe at the last one or at or below the first, and
      // interpolated otherwise.
      flag = this.frameIndex == this.frames.length - 1 || this.frameIndex == 0 && intervalmarker_keyframe.zoom >= this.zoom;
      if(flag) {
         this.position.set( intervalmarker_keyframe.lng,  intervalmarker_keyframe.lat);
      } else {
         // Example: lng 5 at zoom 10 and next lng 8 at zoom 12, with map zoom 11, give d0 = 1/3,
         // so lng becomes 6.
         double d0 = (Math.pow(2.0D, this.zoom -  intervalmarker_keyframe.zoom) - 1.0D) / this.zoomScale;
         this.position.set( intervalmarker_keyframe.lng + this.deltaX * d0,  intervalmarker_keyframe.lat + this.deltaY * d0);
      }

   }

   private void refresh() {
      // A fixed angle needs only the hull recomputed; otherwise the sentinel makes the next
      // updateMap reapply the map rotation and rebuild the hull.
      if(this.fixedAngle) {
         this.updateBounds(this.rotation);
      } else {
         this.appliedRotation = -100.0F;
      }

   }

   private void computeBaseBounds() {
      // Keeps the current size and shifts the box so the anchor lands on the origin. Example:
      // anchor (1, 0) and a 20 × 10 box give left −20, top 0, right 0, bottom 10.
      float w = this.bounds.width();
      float h = this.bounds.height();
      if(this.anchor != null) {
         this.bounds.left = -this.anchor.x * w;
         this.bounds.top = -this.anchor.y * h;
      } else {
         this.bounds.left = -0.5F * w;
         this.bounds.top = -0.5F * h;
      }
      this.bounds.right = this.bounds.left + w;
      this.bounds.bottom = this.bounds.top + h;

   }

   public void setSize(float i, float j) {
      this.bounds.left = -this.anchor.x * i;
      this.bounds.top = -this.anchor.y * j;
      this.bounds.right = this.bounds.left + i;
      this.bounds.bottom = this.bounds.top + j;
      // Example: the default anchor (0.5, 0.5) and size 20 × 10 give bounds −10, −5, 10, 5.
      this.refresh();
   }

   public void setAnchor(int i) {
      this.anchorIndex = i;
      // The anchor fractions must be set before computeBaseBounds reads them, and refresh runs
      // last to rebuild the hull from the moved box.
      this.setAnchorCorner(this.anchor, i);
      this.computeBaseBounds();
      this.refresh();
   }

   public void setIcon(Texture texture) {
      this.icon = texture;
      // A null icon keeps the previous bounds.
      if(this.icon != null) {
         this.setSize(this.icon.getWidth(), this.icon.getHeight());
      }

   }

   public boolean containsPoint(PointF pointf) {
      // The screen hull serves as a quick reject. With rotation, the point is turned back by the
      // marker angle around screenPosition and tested against the unrotated box.
      if(this.screenBounds.contains(pointf.x, pointf.y)) {
         if(this.hasRotation()) {
            return this.bounds.contains((pointf.x - this.screenPosition.x) * this.cosine + (pointf.y - this.screenPosition.y) * this.sine, (pointf.y - this.screenPosition.y) * this.cosine - (pointf.x - this.screenPosition.x) * this.sine);
         } else {
            return true;
         }
      } else {
         return false;
      }
   }

   public boolean updateMap(MapRenderer maprenderer) {
      // Selected markers, and locked ones while redraw is set, are hidden without any projection.
      if(!this.selected && (!this.locked || !this.redraw)) {
         if(this.zoom != maprenderer.getMapQ()) {
            this.zoom = (double)maprenderer.getMapQ();
            // width is the inclusive lower and height the exclusive upper zoom limit. Example:
            // width 5 and height 15 show the marker at zoom 5 but not at 15.
            this.inRange = this.zoom >= this.width && this.zoom < this.height;
            // Entries advance only on a zoom change while in range; a single Frame has nothing to
            // step through.
            if(this.frames != null && this.inRange) {
               if(this.multiLevel) {
                  this.advanceKeyframe();
               } else if(this.frames.length > 1) {
                  this.advanceFrame();
               }
            }
         }

         if(!this.inRange) {
            this.visible = false;
            return false;
         } else {
            if(!this.fixedAngle) {
               // Calls super.setRotation so bearingOffset is not overwritten; the override would
               // otherwise fold the sum back into the offset on every change.
               float f = maprenderer.getMapScale() + this.bearingOffset;
               if(f != this.appliedRotation) {
                  this.appliedRotation = f;
                  super.setRotation(f);
                  this.updateBounds(f);
               }
            }

            maprenderer.toScreen(this.position, this.screenPosition);
            // The offset moves only the screen box; screenPosition itself stays at the projected
            // point.
            this.screenBounds.set(this.baseBounds);
            if(this.hasOffset) {
               this.screenBounds.offset(this.screenPosition.x + this.offset.x, this.screenPosition.y + this.offset.y);
            } else {
               this.screenBounds.offset(this.screenPosition.x, this.screenPosition.y);
            }

            // getScreenX and getScreenY report this point: either the anchor on screen or the
            // center of the shifted box.
            if(this.centerOnAnchor) {
               this.centerPoint.set(this.screenPosition);
            } else {
               this.centerPoint.set(this.screenBounds.centerX(), this.screenBounds.centerY());
            }

            this.visible = maprenderer.intersectsView(this.screenBounds);
            return this.visible;
         }
      } else {
         this.visible = false;
         return false;
      }
   }

   @Override
   public void setRotation(float f) {
      super.setRotation(f);
      // The manual rotation is kept as the offset that updateMap adds to the map rotation when the
      // angle is not fixed.
      this.bearingOffset = f;
      this.refresh();
   }

   public float getScreenX() {
      return this.centerPoint.x;
   }

   public float getScreenY() {
      return this.centerPoint.y;
   }

   /**
    * Size of the icon box, since the inherited getHeight and getWidth hold the zoom range here.
    */
   public float getHeight2() {
      return this.bounds.height();
   }

   public float getWidth2() {
      return this.bounds.width();
   }

   public Texture getIcon() {
      return this.icon;
   }

   /**
    * Parsed value, corner code and zoom of a frame-mode entry; the fields stay zero when fewer
    * than three fields are given.
    */
   private static class Frame {
      public float zoom;
      public float value;
      public int corner;

      // entry format: "value|corner|zoom", the zoom last as in Keyframe
      public Frame(String s) {
         String[] as = s.split("\\|");
         if(as.length > 2) {
            this.value = Float.parseFloat(as[0]);
            this.corner = Integer.parseInt(as[1]);
            this.zoom = Float.parseFloat(as[2]);
         }
      }
   }

   /**
    * Parsed position and zoom of a keyframe-mode entry; the fields stay zero when fewer than three
    * fields are given.
    */
   private static class Keyframe {
      public float zoom;
      public double lng;
      public double lat;

      // entry format: "lng|lat|zoom"
      public Keyframe(String s) {
         String[] as = s.split("\\|");
         if(as.length > 2) {
            this.lng = Double.parseDouble(as[0]);
            this.lat = Double.parseDouble(as[1]);
            this.zoom = Float.parseFloat(as[2]);
         }

      }
   }
}
