package com.meldetec.library.extensions.augmented;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;

import com.meldetec.library.extensions.BitmapFilter;
import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.Styleable;
import com.meldetec.library.extensions.animation.FloatAnimator;
import com.meldetec.library.extensions.geometry.LatLng;
import com.meldetec.library.extensions.geometry.Point;
import com.meldetec.library.extensions.geometry.Projection;
import com.meldetec.library.extensions.texture.TextureAtlas;
import com.meldetec.library.extensions.sensors.LocationService;
import com.meldetec.library.extensions.sensors.SensorListener;

import java.io.File;
import java.util.List;

/**
 * Augmented reality view component.<p>
 * 
 * Renders a scene of items that can be oriented with gestures or with the device sensors.
 */
public class JGARView extends GLSurfaceView implements SensorListener {

	/**
	 * A one-entry array, so obtainStyledAttributes puts the text size at index 0.
	 */
	private static final int TEXT_SIZE_ATTRS[] = new int[] { android.R.attr.textSize };

	/**
	 * Kept just inside a quarter turn, so the pitch never reaches exactly straight up or down.
	 */
	private static final float maxPitch = ((float) Projection.HALF_PI) - 0.0001f;
	/**
	 * Slightly under a full turn. setLimits treats any span at or above this as unlimited, so
	 * -π..π counts as unlimited despite float rounding.
	 */
	private static final float fullTurn = 2f * ((float) Projection.PI) - 0.0001f;
	private static final float halfTurn = (float) Projection.PI;

	/**
	 * Listeners for view changes
	 * @see #setListener(ARViewListener)
	 */
	private ARViewListener listener;

	/**
	 * Minimum allowed zoom
	 * @see #setZoomRange(float, float)
	 * @see #setZoomBounds(float, float)
	 */
	private float minZoom;

	/**
	 * Maximum allowed zoom
	 * @see #setZoomRange(float, float)
	 * @see #setZoomBounds(float, float)
	 */
	private float maxZoom;

	/**
	 * Horizontal offset applied to the sensor orientation.
	 */
	private float offsetX;

	/**
	 * Vertical offset applied to the sensor orientation.
	 */
	private float verticalOffset;

	/**
	 * Minimum vertical view limit.
	 * @see #setVerticalLimits(float, float)
	 */
	private float minVerticalLimit;

	/**
	 * Maximum vertical view limit.
	 * @see #setVerticalLimits(float, float)
	 */
	private float maxVerticalLimit;

	/**
	 * Start angle for horizontal limit
	 * @see #setLimits(float, float)
	 */
	private float rangeStart;

	/**
	 * End angle for horizontal limit
	 * @see #setLimits(float, float)
	 */
	private float rangeEnd;

	/**
	 * Optional angle constraint
	 * @see #setLimits(float, float)
	 */
	private boolean limited;

	/**
	 * Whether the horizontal range limit is wrapped (start > end)
	 * @see #setLimits(float, float)
	 */
	private boolean wrapped;

	/**
	 * Control value for view rotation
	 * @see #rotateBy(float, float)
	 */
	float cosRotation;

	/**
	 * Control value for view rotation
	 * @see #rotateBy(float, float)
	 */
	float sinRotation;

	/**
	 * Rotation angle
	 */
	private float rotation;

	/**
	 * Graphic layer for the scene
	 */
	ArRenderer renderer;

	/**
	 * If true, the next touch release does not end the current animation.
	 */
	boolean ignoreUp;

	/**
	 * Interpolator for horizontal view animation
	 */
	private FloatAnimator horizontalAnimator;

	/**
	 * Interpolator for vertical view animation
	 */
	private FloatAnimator verticalAnimator;

	/**
	 * Interpolator for view zoom animation
	 */
	private FloatAnimator zoomAnimator;

	private ScaleGestureDetector scaleDetector;
	private GestureDetector gestureDetector;
	private boolean ready;

	/**
	 * Detects a zoom gesture
	 */
	private final ScaleGestureDetector.OnScaleGestureListener scaleListener = new ScaleGestureDetector.OnScaleGestureListener() {
		// Dividing by the scale factor means spreading the fingers lowers the zoom value. With
		// factor 1.25 at zoom 1.0 the result is 0.8, before clamping to the zoom range.
		public boolean onScale(ScaleGestureDetector detector) {
			setZoom(renderer.getZoom() / detector.getScaleFactor(), false);
			requestRedraw();
			return true;
		}
		// Busy blocks sensor-driven moves for the whole pinch.
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			setBusy();
			return true;
		}
		public void onScaleEnd(ScaleGestureDetector detector) {
			endInteraction();
		}
	};

	private boolean animating;
	private boolean paused;
	private boolean panPending;
	private boolean zoomPending;

	private boolean sensorEnabled;
	private boolean busy;
	private boolean gyroActive;

	/**
	 * Latest orientation angles reported by the sensors.
	 */
	private float touchX, touchY;

	/**
	 * View position for the last updated frame.
	 */
	private float lastX, lastY;

	/**
	 * If true, the sensor offsets are recalculated on the next sensor update.
	 * @see #markDirty()
	 */
	private boolean dirty;
	private boolean snapping;
	private int snapFrames;
	private float snapX;
	private float snapY;
	private boolean trackingMode;

	/**
	 * Handles drag, fling and tap gestures on the view.
	 */
	private final GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {

		public boolean onDown(MotionEvent e) {
			setBusy();
			return false;
		}
		// Flings with a combined speed of 500 or less do nothing here and are left to scrolling.
		// Both axes travel the same amount and only the signs follow the velocity. With scaleX 1,
		// a speed of 2048 gives 2 rad over one second.
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			if (Math.abs(velocityX) + Math.abs(velocityY) > 500) {
				float velDiff = Math.abs(velocityX) + Math.abs(velocityY);
				long time = AnimationUtils.currentAnimationTimeMillis();
				float cameraRad = renderer.getScaleX() * velDiff / 1024f;
				// Yaw is snapped into the horizontal limits now; pitch is clamped later in moveTo.
				float endYaw = snapToRange(renderer.getYaw() + (velocityX > 0 ? cameraRad : -cameraRad));
				float endPitch = renderer.getPitch() + (velocityY > 0 ? cameraRad : -cameraRad);
				horizontalAnimator.start(renderer.getYaw(), endYaw, time, 1000);
				verticalAnimator.start(renderer.getPitch(), endPitch, time, 1000);
				startAnimations(true, false);
				// A fling is detected while the ACTION_UP itself is handled. This flag stops that
				// same event from clearing busy in onTouchEvent.
				ignoreUp = true;
				return true;
			} else {
				return false;
			}
		}
		public void onLongPress(MotionEvent e) {}
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			rotateBy(distanceX, distanceY);
			startAnimations(true, false);
			requestRedraw();
			// Covers only the current event; onTouchEvent resets the flag after every event.
			ignoreUp = true;
			return true;
		}
		public void onShowPress(MotionEvent e) {}
		public boolean onSingleTapUp(final MotionEvent e) {
			// Taps are dropped until both scene and surface are ready. The tap is handled on the
			// GL thread.
			if (renderer.ready && renderer.linksReady) {
				queueEvent(new Runnable() {
					public void run() {
						renderer.onTap(e.getX(), e.getY());
					}
				});
			}				
			return false;
		}
	};

	public JGARView(Context context) {
		super(context);
		init(context, null);
	}

	public JGARView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		// Creating graphic view
		paused = false;
		// The renderer must exist before loadAttributes, which passes typeface and font size to
		// it.
		renderer = new ArRenderer(context, this);
		loadAttributes(context, attrs);
		renderer.setYaw(rotation);
		// Drags are turned by the view rotation, which setRotation may have set from the layout.
		cosRotation = (float) Math.cos(rotation);
		sinRotation = (float) Math.sin(rotation);
		animating = false;
		// Creating gesture handlers
		if (context != null) {
			scaleDetector = new ScaleGestureDetector(context, scaleListener);
			gestureDetector = new GestureDetector(context, gestureListener);
		}
		ready = true;
		// Creating graphic renderer
		setEGLContextClientVersion(2);
		setEGLConfigChooser(8, 8, 8, 8, 16, 0);
		setPreserveEGLContextOnPause(true);
		// GLSurfaceView needs the EGL setup calls above before setRenderer.
		setRenderer(renderer); // After this point, renderer will be called
		setRenderMode(RENDERMODE_WHEN_DIRTY);
		// Drawing above other surface views of the window
		if (!isInEditMode()) {
			setZOrderMediaOverlay(true);
		}
		// setLimits(-π, π) is treated as unlimited; see fullTurn.
		setLimits(-halfTurn, halfTurn);
		setVerticalLimits(-maxPitch, maxPitch);
		setZoomRange(0.5f, 2.0f);
		setZoom(1.0f, false);
		setFOV((float) Projection.DEFAULT_FOV);
		// One interpolator is shared by all three animators.
		DecelerateInterpolator d = new DecelerateInterpolator();
		horizontalAnimator = new FloatAnimator(d);
		verticalAnimator = new FloatAnimator(d);
		zoomAnimator = new FloatAnimator(d);

		gyroActive = false;
		busy = false;
		sensorEnabled = false;
		dirty = true;
		offsetX = 0;
		verticalOffset = 0;
		snapping = false;
		snapFrames = 0;
		setMode(0);
	}

	private void loadAttributes(Context context, AttributeSet attrs) {
		// Load attributes
		if (attrs != null) {
			// Only the first customFont attribute is read.
			TypedArray a = context.obtainStyledAttributes(attrs, Styleable.customFont);
			if (a.getIndexCount() > 0 && JGTextManager.getInstance() != null) {
				Typeface tf = JGTextManager.getInstance().getTypeface(a.getString(a.getIndex(0)));
				if (tf != null) {
					setTypeface(tf);
				}
			}
			a.recycle();
			a = context.obtainStyledAttributes(attrs, TEXT_SIZE_ATTRS);
			if (a.getIndexCount() > 0) {
				setFontSize(a.getDimension(0, 12));
			}
			a.recycle();
		}
	}

	/**
	 * Process drag gestures into a camera rotation.
	 * @param dx Horizontal move value.
	 * @param dy Vertical move value.
	 */
	final void rotateBy(float dx, float dy) {
		long time = AnimationUtils.currentAnimationTimeMillis();
		// Drag distances are scaled by 0.25 and turned by the view rotation, so drags follow the
		// screen axes. With a 40 px drag and scaleX 0.01: 40·0.25·0.01 = 0.1, and atan gives about
		// 0.0997 rad.
		float dzoomx = dx * 500.0f * 0.0005f;
		float dzoomy = dy * 500.0f * 0.0005f;
		// Yaw moves against the drag and pitch moves with it. Only yaw is snapped here; pitch is
		// clamped when applied in moveTo.
		float rotatedX = snapToRange(renderer.getYaw() - (float) Math.atan((cosRotation * dzoomx + sinRotation * dzoomy) * renderer.getScaleX()));
		float pitch = renderer.getPitch();
		float rotatedY = (float) Math.atan((dzoomy * cosRotation - dzoomx * sinRotation) * renderer.getScaleY()) + pitch;
		// Processing clamped values
		horizontalAnimator.start(renderer.getYaw(), rotatedX, time, 500);
		verticalAnimator.start(renderer.getPitch(), rotatedY, time, 500);
	}

	public void update() {
		if (animating) {
			updateAnimation(AnimationUtils.currentAnimationTimeMillis());
		}
	}

	private float clampVertical(float endAngle) {
		if (endAngle < minVerticalLimit) {
			return minVerticalLimit;
		} else if (endAngle > maxVerticalLimit) {
			return maxVerticalLimit;
		} else {
			return endAngle;
		}
	}

	/**
	 * Expects an angle in -π..π. Unwrapped ranges clamp normally. In a wrapped range the allowed
	 * angles are ≥ start or ≤ end. An angle outside goes to the nearer bound by wrapped distance.
	 * For start 2.5, end -2.5, angle 1.0: 2.78 to end and 1.5 to start, so the result is 2.5.
	 */
	private float snapToRange(float endAngle) {
		if (!limited) {
			return endAngle;
		} else {
			if (wrapped) {
				if (endAngle <= rangeEnd || endAngle >= rangeStart) {
					return endAngle;
				} else if (Math.abs(wrapAngle(endAngle - rangeEnd)) < Math.abs(wrapAngle(endAngle - rangeStart))) {
					return rangeEnd;
				} else {
					return rangeStart;
				}
			} else {
				if (endAngle < rangeStart) {
					return rangeStart;
				} else if (endAngle > rangeEnd) {
					return rangeEnd;
				} else {
					return endAngle;
				}
			}
		}
	}

	private void startAnimations(boolean pan, boolean
			zoom) {
		// Clears both pending flags first, so only the requested kinds run afterwards.
		stopAnimations();
		zoomPending = zoom;
		panPending = pan;
		// Also sets the animating flag that update() checks before stepping.
		if (isAnimating()) {
			setBusy();
			refreshIfNeeded(false);
		}
	}

	private void stopAnimations() {
		zoomPending = panPending = false;
		// Called for its side effect of clearing the animating flag.
		isAnimating();
	}

	private void markDirty() {
		dirty = true;
	}

	private void updateAnimation(long time) {
		// If only one animator ends, the other should finish as well
		if (panPending) {
			moveTo(horizontalAnimator.getValue(time), verticalAnimator.getValue(time), false);
			panPending = !horizontalAnimator.isFinished(time);
		}
		if (zoomPending) {
			setZoom(zoomAnimator.getValue(time), false);
			zoomPending = !zoomAnimator.isFinished(time);
		}
		animating = isAnimating();
		// Once nothing is pending, busy is cleared.
		if (!animating) {
			endInteraction();
		}
	}

	private void updateOffsets() {
		// Adjusting renderer angle to minimize view movement
		if (dirty) {
			// In tracking mode the offsets are chosen so sensor angle plus offset equals the
			// current view, and the view does not jump. With yaw 1.0 and sensor 0.4, offsetX is
			// 0.6.
			if (trackingMode) {
				offsetX = angleDelta(renderer.getYaw(), touchX);
				verticalOffset = angleDelta(renderer.getPitch(), touchY);
			} else {
				offsetX = verticalOffset = 0;
			}
			dirty = false;
		}
	}

	private boolean isAnimating() {
		// Also refreshes the animating field.
		animating = panPending || zoomPending;
		return animating;
	}

	final void setBusy() {
		busy = true;
	}

	private void animateToAngle(float endAngle, float endZoomAngle) {
		// The target yaw is wrapped and snapped and the pitch is clamped before any distance is
		// measured.
		endAngle = snapToRange(wrapAngle(endAngle));
		endZoomAngle = clampVertical(endZoomAngle);
		float r1 = renderer.getYaw();
		float d = Math.abs(r1 - endAngle);
		if (Math.abs(d) > Projection.PI) {
			// Taking the shortest path
			endAngle += r1 > endAngle ? Projection.TWO_PI : -Projection.TWO_PI;
		} else if (Math.abs(d) < 0.0001 && Math.abs(endZoomAngle - renderer.getPitch()) < 0.0001) {
			// Both axes are already there, so no animation starts.
			stopAnimations();
			return;
		}
		long time = AnimationUtils.currentAnimationTimeMillis();
		horizontalAnimator.start(r1, endAngle, time, 800);
		verticalAnimator.start(renderer.getPitch(), endZoomAngle, time, 800);
		startAnimations(true, false);
	}

	/**
	 * Run from TapRunnable on the UI side.
	 */
	protected void notifyReady() {
		if (listener != null) {
			listener.onViewUpdated(this);
		}
	}

	private void endInteraction() {
		// Clearing busy lets sensor updates resume. In tracking mode the offsets are marked dirty,
		// so the next reading re-anchors to the current view.
		busy = false;
		if (sensorEnabled && trackingMode) {
			markDirty();
		}
	}

	/**
	 * Java's % keeps the sign of the dividend, so the result is folded once into -π..π. 7.0
	 * becomes about 0.717, and -4.0 becomes about 2.283.
	 */
	private static float wrapAngle(float angle) {
		float wrapped = angle % (float) Projection.TWO_PI;
		if (wrapped < -Projection.PI) {
			wrapped += (float) Projection.TWO_PI;
		} else if (wrapped > Projection.PI) {
			wrapped -= (float) Projection.TWO_PI;
		}
		return wrapped;
	}

	/**
	 * Corrects by one turn only, so both inputs should lie within -π..π. For a1 3.0 and a2 -3.0,
	 * 6.0 becomes about -0.283.
	 */
	private float angleDelta(float a1, float a2) {
		float d = a1 - a2;
		if (d > (float) Projection.PI || d < -(float) Projection.PI) {
			d += (float) (a1 > a2 ? -Projection.TWO_PI : Projection.TWO_PI);
		}
		return d;
	}
	/**
	 * Applies zoom to the current view. If the values are out of range, they'll become clamped.
	 * @param zoomLevel Zoom on camera vision range.
	 */
	private boolean applyZoom(float zoomLevel) {
		if (zoomLevel < minZoom) {
			return renderer.setZoom(minZoom);
		} else if (zoomLevel > maxZoom) {
			return renderer.setZoom(maxZoom);
		} else {
			return renderer.setZoom(zoomLevel);
		}
	}

	/**
	 * Sets the minimum/maximum zoom of the view.
	 * @param minAngle Minimum zoom.
	 * @param maxAngle Maximum zoom.
	 */
	private void setZoomRange(float minAngle, float maxAngle) {
		minZoom = minAngle;
		maxZoom = maxAngle;
		// Re-applies the current zoom so it is clamped into the new range.
		setZoom(renderer.getZoom(), false); // Notifying listener and checking clamp
	}

	private void moveTo(float x, float y, boolean notify) {

		// Wrapping horizontal range to -PI .. PI
		x = wrapAngle(x);
		x = snapToRange(x);

		// Clamping vertical range
		y = wrapAngle(y);
		y = clampVertical(y);

		if (renderer.moveView(x, y)) {
			// Fires on every actual move, including animation steps and sensor updates.
			if (listener != null) {
				listener.onViewTapped(this, renderer.getYaw(), renderer.getPitch());
			}
			if (notify) {
				requestRedraw();
			}
		}

	}
	/**
	 * Moves the view to the specified angles and stops any animation.
	 * @param x Horizontal camera angle.
	 * @param y Vertical camera angle.
	 * @see #setLimits(float, float)
	 */
	public void moveToAndFinish(float x, float y) {
		stopAnimations();
		moveTo(x, y, true);
		// Clears busy; pending animations were cleared above.
		endInteraction();
	}

	/**
	 * Sets a motion restriction for horizontal view.
	 * @param start Start horizontal angle (clockwise).
	 * @param end End horizontal angle. If it's smaller than start, the range will wrap.
	 */
	public void setLimits(float start, float end) {
		// Wrapping is decided from the raw inputs, before they are normalized. start > end also
		// gives a negative span, so the range is always limited then.
		wrapped = start > end;
		rangeStart = wrapAngle(start);
		rangeEnd = wrapAngle(end);
		limited = end - start < fullTurn;
	}

	/**
	 * Sets a motion restriction for vertical view angle.
	 * @param min Min vertical angle.
	 * @param max Max vertical angle.
	 */
	public void setVerticalLimits(float min, float max) {
		// Bounds are always kept within ±maxPitch.
		minVerticalLimit = Math.max(min, -maxPitch);
		maxVerticalLimit = Math.min(max, maxPitch);
	}

	/**
	 * Sets zoom bounds on camera vision.
	 * @param minVision Smallest vision range.
	 * @param maxVision Biggest vision range.
	 */
	public void setZoomBounds(float minVision, float maxVision) {
		// Zoom is fov divided by vision, so the widest vision gives the minimum zoom. With fov 1.2
		// and vision 0.6..2.4, the zoom range is 0.5..2.0. It uses the current fov only.
		setZoomRange(renderer.getFov() / maxVision, renderer.getFov() / minVision);
	}

	/**
	 * Sets a new zoom level on the view
	 * @param levelActual Zoom value.
	 * @param notify If the view should be redrawn.
	 */
	public void setZoom(float levelActual, boolean notify) {
		if (applyZoom(levelActual)) {
			if (listener != null) {
				listener.onViewPanned(this, renderer.getViewAngle(), renderer.getViewAngleY());
			}
			if (notify) {
				requestRedraw();
			}
		}
	}

	public void setPanorama(File[] files) {
		// Fewer than six files only logs. Overlay and items are cleared before the images load.
		if (files.length >= 6) {
			stopAnimations();
			renderer.applyOverlay(null);
			renderer.setItems(null);
			renderer.setImageFiles(files);
			endInteraction();
		} else {
			Log.e("JGArView", "insufficient panorama sides");
		}
	}

	/**
	 * Selects an item without moving the view.
	 * @param item ARItem to select.
	 */
	public void focusItem(ARItem item) {
		selectItem(item, false, false);
	}

	public void focusItemAnimated(ARItem item, boolean animated) {
		// Used as the vertical target. With offsetZ 10, aspect 1 and distance 100, this is
		// atan(0.1) ≈ 0.0997 rad.
		float yaw = (float) Math.atan((double) item.offsetZ * renderer.getAspect() / item.getDistance());
		if (animated) {
			animateToAngle(item.angle, yaw);
		} else {
			moveToAndFinish(item.angle, yaw);
		}
	}

	/**
	 * Selects an item and optionally moves the view to it.
	 * @param item ARItem to select.
	 */
	public void selectItem(ARItem item, boolean navigate, boolean animated) {
		renderer.identity(item);
		// Navigation happens only when the overlay changed and the mode is 0.
		if (renderer.applyOverlay(item)) {
			requestRedraw();
			if (navigate && renderer.getMode() == 0) {
				focusItemAnimated(item, animated);
			}
		}
	}

	/**
	 * Returns the listener for view events
	 * @return Current renderer listener.
	 */
	public ARViewListener getListener() {
		return listener;
	}

	public int getMode() {
		return renderer.getMode();
	}

	@Override
	public float getRotation() {
		return rotation;
	}

	public float getVerticalOrientation() {
		return renderer.getPitch();
	}

	public float getHorizontalOrientation() {
		return renderer.getYaw();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Detecting pinch and drag gestures
		boolean scaleHandled = scaleDetector.onTouchEvent(event);
		boolean gestureHandled = gestureDetector.onTouchEvent(event);
		boolean handled = gestureHandled || scaleHandled;
		// A release ends busy unless a scroll or fling claimed this event.
		if (!ignoreUp && event.getAction() == MotionEvent.ACTION_UP) {
			endInteraction();
		}
		ignoreUp = false;
		return handled || super.onTouchEvent(event);
	}

	/**
	 * Sets the view to pause mode. In this mode, the view stops requesting new frames.
	 */
	public void pause() {
		// While paused, refreshIfNeeded stops requesting frames.
		paused = true;
		renderer.clearOverlay();
	}

	@Override
	public void onOrientationModeChanged(LocationService ls, int state) {
		boolean isGyro = state == 2;
		// Offsets are invalidated only when the gyro state actually changes.
		if (isGyro != gyroActive) {
			gyroActive = isGyro;
			markDirty();
		}
	}

	public void setSensorEnabled(boolean enabled) {
		// Registers only on a change, so repeated calls add no duplicate listener.
		if (sensorEnabled != enabled) {
			sensorEnabled = enabled;
			if (sensorEnabled) {
				LocationService.getInstance().addSensorListener(this, 1, getContext());
			} else {
				LocationService.getInstance().removeSensorListener(this, 1);
			}
		}
	}

	@Override
	public void onOrientationUpdate(LocationService ls, float x, float y, float z) {
		// Readings are ignored during gestures and animations, or while the gyro is off.
		if (gyroActive && !busy) {
			final float snapThreshold = 0.034906585f;
			final float minSpeed = 0.0008726646f;
			touchX = x;
			touchY = -y;
			boolean recalculated = dirty;
			// Recalculating offsets if they were invalidated
			updateOffsets();
			float normalX = touchX + offsetX;
			float normalY = touchY + verticalOffset;
			// While still, a reading must move more than about 0.035 rad. While snapping, about
			// 0.00087 rad is enough.
			float speed = snapping ? minSpeed : snapThreshold;
			if (recalculated || Math.abs(normalX - lastX) > speed || Math.abs(normalY - lastY) > speed) {
				// Small deviations keep the view still for a few updates, absorbing them into the offsets
				if (recalculated) {
					snapping = false;
				} else if (snapping && Math.abs(normalX - snapX) < snapThreshold && Math.abs(normalY - snapY) < snapThreshold) {
					if (--snapFrames <= 0) {
						snapping = false;
					}
				} else {
					// The first jump after stillness is absorbed into the offsets, so the view
					// stays where it was. A 0.1 rad jump shifts the offset by -0.1.
					if (!snapping) {
						normalX = lastX;
						offsetX = normalX - touchX;
						normalY = lastY;
						verticalOffset = normalY - touchY;
					}
					snapping = true;
					// Following moves that stay within the threshold of the snap point count down
					// these 10 updates. Leaving that window restarts the count without
					// re-absorbing.
					snapFrames = 10;
					snapX = normalX;
					snapY = normalY;
				}
				lastY = normalY;
				lastX = normalX;
				moveTo(normalX, normalY, true);
			}
		}

	}

	public void requestRedraw() {
		refreshIfNeeded(false);
	}

	private void refreshIfNeeded(boolean hard) {
		if (hard) {
			stopAnimations();
		}
		// Redraws are dropped before init sets ready and while paused.
		if (ready && !paused) {
			requestRender();
		}
	}

	public void setListener(ARViewListener listener) {
		this.listener = listener;
	}

	public void setMode(int mode) {
		renderer.setMode(mode);
		// Mode 0 enables tracking and mode 1 turns sensors on. No mode turns them off here.
		trackingMode = mode == 0;
		if (mode == 1) {
			setSensorEnabled(true);
		}
	}
	/**
	 * Sets the items of the view.
	 * @param newItems Items to show.
	 */
	public void setItems(List<ARItem> newItems) {
		renderer.setItems(newItems);
		requestRedraw();
	}

	public void setCameraPoint(LatLng lookAt) {
		setCameraPoint(lookAt.toMercator());
	}

	public void setCameraPoint(Point lookAt) {
		renderer.setLookAt(lookAt);
		if (listener != null) {
			listener.onViewCameraChanged(this, lookAt);
		}
	}

	public void setAltitude(float altitude) {
		renderer.setRoll(altitude);
	}

	public void setOffsetNorth(float offsetNorth) {
		renderer.setCameraZoom(offsetNorth);
	}

	public void setWidthFarARItem(float w) {
		renderer.setFarScale(w);
	}

	public void setWidthNearARItem(float w) {
		renderer.setNearScale(w);
	}


	public void setHeightFarARItem(float h) {
		renderer.setMaxSize(h);
	}

	public void setHeightNearARItem(float h) {
		renderer.setMinSize(h);
	}

	/**
	 * Sets a new vision range for the view.
	 * @param newRange Range of vision for the view
	 * @see #setLimits(float, float)
	 * @see #setZoomBounds(float, float)
	 * @see #setZoomRange(float, float)
	 */
	public void setRangeVision(float newRange) {
		renderer.setViewDistance(newRange);
	}

	/**
	 * Sets the base field of view and resets the zoom.
	 * @param newZoom New field of view
	 */
	public void setFOV(float newZoom) {
		renderer.setFov(newZoom);
		setZoom(1.0f, false);
		if (listener != null) {
			listener.onViewPanned(this, renderer.getViewAngle(), renderer.getViewAngleY());
		}
	}

	public void setFontSize(float nuevoFontSize) {
		if (renderer != null) {
			renderer.setTextSize(nuevoFontSize);
		}
	}

	public float getFontSize() {
		return renderer.getTextSize();
	}

	public Typeface getTypeface() {
		return renderer.getTypeface();
	}

	/**
	 * Sets a new custom font for the scene.
	 * @param tf Font to apply.
	 */
	public void setTypeface(Typeface tf) {
		if (renderer != null) {
			renderer.setTypeface(tf);
		}
	}

	@Override
	public void setRotation(float rot) {
		// Takes degrees; the factor is π/180. The View's own rotation is forced to 0, so the turn
		// lives in the scene. It also resets the yaw.
		rotation = (float) (rot * 0.017453292519943295);
		cosRotation = (float) Math.cos(rotation);
		sinRotation = (float) Math.sin(rotation);
		super.setRotation(0);
		// renderer is null until init creates it.
		if (renderer != null) {
			renderer.setYaw(rotation);
		}
	}

	/**
	 * Sets the image list for the scene.
	 * @param nuevaCompuestaGL Image list to apply to the view.
	 */
	public void setImageListGL(TextureAtlas nuevaCompuestaGL) {
		renderer.setRenderTarget(nuevaCompuestaGL);
	}

	public TextureAtlas getImageListGL() {
		return renderer.getRenderTarget();
	}

	public float getWidthFarARItem() {
		return renderer.getFarScale();
	}

	public float getZoom() {
		return renderer.getZoom();
	}

	public float getHeightFarARItem() {
		return renderer.getMaxSize();
	}

	public float getWidthNearARItem() {
		return renderer.getNearScale();
	}

	public float getHeightNearARItem() {
		return renderer.getMinSize();
	}

	public void setBitmapLoader(BitmapFilter filter) {
		renderer.setScene(filter);
	}

	public BitmapFilter getBitmapLoader() {
		return renderer.getScene();
	}

    @Override
    public void onLocationUpdate(LocationService ls, double lat, double lon, double dist) {
        // No location data
    }

    @Override
    public void onLocationModeChanged(LocationService ls, int accuracy) {
        // Not concerned with accuracy
    }

	public void onRendererEvent(ViewTransform c) {
		// Called through RotationRunnable. Requests another frame while animating, so update()
		// keeps stepping.
		if (animating) {
			refreshIfNeeded(false);
		}
		if (paused) {
			pause();
		}
	}
}
