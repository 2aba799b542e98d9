package com.meldetec.stubs;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowGLSurfaceView;

/**
 * Stands in for the GL thread of a GLSurfaceView: it keeps the renderer and, on the main looper,
 * runs the queued events and, when a render is requested, the surface callbacks and one frame
 * (16 ms later, like a display refresh). GLES calls draw nothing under Robolectric.
 * Use with {@code @Config(shadows = ShadowRenderingGLSurfaceView.class)}.
 */
@Implements(GLSurfaceView.class)
public class ShadowRenderingGLSurfaceView extends ShadowGLSurfaceView {
    private static final long FRAME_MS = 16;

    @RealObject
    private GLSurfaceView view;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private GLSurfaceView.Renderer renderer;
    private int renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
    private boolean surfaceCreated, framePending;
    private int surfaceWidth, surfaceHeight;

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            framePending = false;
            int w = view.getWidth(), h = view.getHeight();
            if (renderer == null || stale()) return;
            if (w <= 0 || h <= 0) {
                // No surface yet: wait for the view to be laid out, as the GL thread would.
                requestRender();
                return;
            }
            if (!surfaceCreated) {
                surfaceCreated = true;
                renderer.onSurfaceCreated(null, null);
            }
            if (w != surfaceWidth || h != surfaceHeight) {
                surfaceWidth = w;
                surfaceHeight = h;
                renderer.onSurfaceChanged(null, w, h);
            }
            renderer.onDrawFrame(null);
            if (renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY) requestRender();
        }
    };

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        this.renderer = renderer;
    }

    @Implementation
    protected void setRenderMode(int renderMode) {
        this.renderMode = renderMode;
    }

    @Implementation
    protected int getRenderMode() {
        return renderMode;
    }

    @Implementation
    protected void requestRender() {
        if (!framePending) {
            framePending = true;
            handler.postDelayed(frame, FRAME_MS);
        }
    }

    @Implementation
    protected void queueEvent(final Runnable event) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!stale()) event.run();
            }
        });
    }

    /** A view of an earlier test (its application is gone), woken by a thread that outlived that test. */
    private boolean stale() {
        return view.getContext().getApplicationContext() != RuntimeEnvironment.getApplication();
    }
}
