package com.meldetec.library.extensions.augmented;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.PointF;
import android.os.Looper;

import com.meldetec.library.extensions.gl.GlMath;

import java.time.Duration;

/** Test helper: where a panorama view draws the marker of a tag, once turned to face it. */
public final class ArTestSupport {
    private ArTestSupport() {}

    /** Turns the view to the marker whose tag is given and returns its point on screen, or null. */
    public static PointF faceMarker(JGARView view, Object tag) {
        for (ARItem item : view.renderer.visibleItems) {
            if (!tag.equals(item.getTag())) continue;
            view.moveToAndFinish(item.angle, 0);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The marker is drawn lifted above its anchor; pitch 0 leaves the lift vertical.
            PointF p = GlMath.transformPoint(new float[] {item.screenPosition.x,
                    item.offsetZ + (item.maxScale - 0.5f) * item.baseScale, -item.screenPosition.y, 1},
                    view.renderer.getMatrix(0));
            return new PointF((p.x + 1) * 0.5f * view.getWidth(), (1 - p.y) * 0.5f * view.getHeight());
        }
        return null;
    }
}
