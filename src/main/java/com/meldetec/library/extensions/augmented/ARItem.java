package com.meldetec.library.extensions.augmented;

import android.graphics.PointF;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.geometry.Point;
import com.meldetec.library.extensions.texture.Texture;

import java.util.ArrayList;

/**
 * Orders by descending distance, so sorting puts far items first. An item at 50 comes before one
 * at 10.
 */
public class ARItem implements Comparable<ARItem> {
	
	/**
	 * Supplies an empty onHighlightChanged; onDistanceChanged must still be implemented.
	 */
	public static abstract class ARItemListenerAdapter implements ARItemListener {
	    @Override
	    public void onHighlightChanged(ARItem item, boolean highlighted) {}
	}

	public interface ARItemListener {

		void onHighlightChanged(ARItem item, boolean highlighted);
		void onDistanceChanged(ARItem item, float distance);

	}

	protected static final int STATE_LEVEL = 0;

	/**
	 * Texture for the near item view
	 */
	protected Texture imageNear;

	/**
	 * Texture for the far item view
	 */
	protected Texture imageFar;

	/**
	 * Distance text shown for the item
	 */
	protected String text;

	/**
	 * World position, including the configured offset
	 */
	protected Point position;

	protected PointF screenPosition;

	/**
	 * Angle of the screen position
	 * @see #setScreenPosition(float, float)
	 */
	protected float angle;

	/**
	 * Distance between point and camera
	 */
	private float distance;

	protected float baseScale;

	protected float maxScale;

	protected float scale;

	protected boolean shown;

	protected float minDistance;

	protected float maxDistance;

	/**
	 * Offset on the Z axis, from the item configuration
	 */
	protected float offsetZ;

	/**
	 * Size of the item
	 */
	protected float sizeFactor;

	protected float factorZ;
	protected float factorX;

	protected boolean totem;

	protected boolean ficha;

	/**
	 * Whether the distance text is shown for this item or not
	 */
	protected boolean hasText;

	protected boolean use3d;

	protected boolean enabled;

	protected boolean selected;

	protected int state;

	/**
	 * User data linked to the item
	 */
	private Object data;

	private float lastRoundedDistance;
	private boolean visible;
	private boolean interactive;
	protected boolean locked;
	private boolean drawn;
	private boolean highlighted;

	private ArrayList<ARItemListener> listeners;

	// Distance over the view radius (0..1), set while the item is in range
	protected float relativeDistance;
	// Whether the last selection pass found the item within the view radius
	protected boolean inRange;
	protected boolean outOfRange;
	private boolean deferred;

	/**
	 * Updates the distance text.
	 * @return true if the item needs to be redrawn.
	 */
	public boolean updateText() {
		// Compared in whole units, so sub-unit changes do not rebuild the text.
		float distancito = Math.round(distance);
		if (distancito != lastRoundedDistance) {
			lastRoundedDistance = distancito;
			// Below 1000 the text is rebuilt on every rounded change. Above that it changes only
			// when the formatted string differs.
			if (text == null || lastRoundedDistance < 1000) {
				text = JGTextManager.getInstance().formatDistance(lastRoundedDistance);
				return true;
			}
			String super2 = JGTextManager.getInstance().formatDistance(lastRoundedDistance);
			if (!super2.equals(text)) {
				text = super2;
				return true;
			}
			return false;
		}
		// An unchanged distance still reports a redraw while the state is STATE_LEVEL.
		return state == STATE_LEVEL;
	}

	/**
	 * Generates a new model item for the map.
	 * @param position Location of the item.
	 * @param size Size of the item
	 * @param texturesNear Image for the near item view
	 * @param texturePoint Image for the far item view
	 * @param config Logical configuration of the item
	 * @param tag User data to link to the new item
	 */
	public ARItem(Point position, float size, Texture texturesNear, Texture texturePoint, ARItemConfig config, Object tag) {
		imageNear = texturesNear;
		imageFar = texturePoint;
		sizeFactor = size;
		listeners = null;
		if (config != null) {
			factorX = config.getFactorX();
			factorZ = config.getFactorZ();
			offsetZ = config.getOffsetZ();
			totem = config.isTotem();
			ficha = config.isFicha();
			hasText = config.hasText();
			use3d = config.isUse3d();
			// Config offsets are baked into the stored position; without a config the position is
			// copied.
			this.position = new Point(position.x + config.getOffsetX(), position.y + config.getOffsetY());
		} else {
			this.position = new Point(position);
			factorX = 1;
			factorZ = 1;
			offsetZ = 0;
			totem = true;
			ficha = true;
			hasText = true;
			use3d = false;
		}
		baseScale = 1;
		maxScale = 4;
		// -1 so the first updateText always formats.
		lastRoundedDistance = -1;
		visible = true;
		data = tag;
		enabled = true;
		selected = false;
		locked = false;
		interactive = false;
		minDistance = 0;
		maxDistance = 1e9f;
		state = STATE_LEVEL;
		screenPosition = new PointF();
	}

	/**
	 * Adds a new ARItemListener to this map item.
	 * @param listener Listener to be added
	 */
	public void addListener(ARItemListener listener) {
		if (listeners == null) {
			listeners = new ArrayList<ARItemListener>(1);
		}
		listeners.add(listener);
	}

	/**
	 * Removes listeners from this ARItem, if present.
	 * @param listener Listener to be removed from the list
	 */
	public void removeListener(ARItemListener listener) {
		if (listeners != null) {
			listeners.remove(listener);
		}
	}

	@Override
	public int compareTo(ARItem another) {
		if (distance < another.distance) {
			return 1;
		} else if (distance > another.distance) {
			return -1;
		} else {
			return 0;
		}
	}

	/**
	 * Sets the logical distance of the item.
	 * @param distance Distance in meters between this item and the camera.
	 */
	public void setDistance(float distance) {
		// Exact float comparison. Listeners are told only on a change, and only for items with
		// text.
		if (distance != this.distance) {
			this.distance = distance;
			if (hasText && listeners != null) {
				for (ARItemListener listener : listeners) {
					listener.onDistanceChanged(this, distance);
				}
			}
		}
	}

	/**
	 * Sets the screen position and the angle derived from it.
	 * @param x
	 * @param y
	 */
	public void setScreenPosition(float x, float y) {
		screenPosition.set(x, y);
		// The arguments are swapped from the usual atan2 order, so the angle is measured from +y
		// toward +x. (1,0) gives π/2 and (0,1) gives 0.
		angle = (float) Math.atan2(x, y);
	}

	public void setLocked(boolean lockedItem) {
		locked = lockedItem;
	}

	public boolean isFicha() {
		return ficha;
	}

	public boolean hasTextFlag() {
		return hasText;
	}

	public void setHighlighted(boolean resaltado) {
		// Notifies only on a change, regardless of hasText.
		if (highlighted != resaltado) {
			highlighted = resaltado;
			if (listeners != null) {
				for (ARItemListener listener : listeners) {
					listener.onHighlightChanged(this, resaltado);
				}
			}
		}
	}

	/**
	 * A selected item is also shown highlighted.
	 */
	public void setSelected(boolean selected) {
		this.selected = selected;
		setHighlighted(selected);
	}

	public void setInView(boolean inView) {
		visible = inView;
	}

	public boolean hasDistanceRange() {
		return minDistance > 0 || maxDistance < 1e9f;
	}

	/**
	 * 3-D items keep their size in the scene, so they shrink with distance.
	 */
	public boolean isFixedSize() {
		return use3d;
	}

	public boolean isUnplaced() {
		return position == null;
	}

	public boolean isStatic() {
		return locked;
	}

	public void setDeferred(boolean deferred) {
		this.deferred = deferred;
	}

	public boolean isDrawn() {
		return drawn;
	}

	public boolean isInteractive() {
		return interactive;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isHighlighted() {
		return highlighted;
	}

	public boolean isOnScreen() {
		return visible;
	}

	public boolean isLocked() {
		return locked;
	}

	public float getDistance() {
		return distance;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setDrawn(boolean drawn) {
		this.drawn = drawn;
	}

	public Point getPosition() {
		return position;
	}

	public Object getTag() {
		return data;
	}
}
