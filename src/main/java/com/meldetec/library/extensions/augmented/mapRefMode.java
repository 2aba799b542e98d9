package com.meldetec.library.extensions.augmented;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import com.meldetec.library.extensions.gl.GlMath;

import java.nio.FloatBuffer;

/**
 * Draws the six panorama images as a cube around the camera. Faces: 0 front (north), 1 right,
 * 2 back, 3 left, 4 top, 5 bottom. Every method runs on the GL thread.
 */
class mapRefMode {
    // Half side of the cube, between the near plane (0.1) and the far plane
    private static final float S = 1f;

    // Four corners per face, each seen from inside: top right, top left, bottom right, bottom
    // left. With the renderer's texture coordinates and indices this winds counter-clockwise.
    private static final float[] CUBE = {
            S, S, -S, -S, S, -S, S, -S, -S, -S, -S, -S,     // front (-z)
            S, S, S, S, S, -S, S, -S, S, S, -S, -S,         // right (+x)
            -S, S, S, S, S, S, -S, -S, S, S, -S, S,         // back (+z)
            -S, S, -S, -S, S, S, -S, -S, -S, -S, -S, S,     // left (-x)
            S, S, S, -S, S, S, S, S, -S, -S, S, -S,         // top (+y), lower edge at the front
            S, -S, -S, -S, -S, -S, S, -S, S, -S, -S, S      // bottom (-y), upper edge at the front
    };

    private final int[] textureIds = new int[6];
    private final float[] mvp = new float[16];
    private final FloatBuffer vertices = GlMath.toFloatBuffer(CUBE);
    private int vbo;

    /**
     * Uploads the image of one face right away, so the caller may reuse the bitmap. A null image
     * empties the face.
     */
    void setImage(Bitmap bitmap, int face) {
        if (face < 0 || face >= textureIds.length) {
            return;
        }
        if (bitmap == null) {
            if (textureIds[face] != 0) {
                GLES20.glDeleteTextures(1, textureIds, face);
                textureIds[face] = 0;
            }
            return;
        }
        if (textureIds[face] == 0) {
            GLES20.glGenTextures(1, textureIds, face);
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[face]);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    /**
     * Draws the faces that have an image. The cube is turned by the camera's north offset.
     */
    void draw(ViewTransform camera, ArRenderer renderer) {
        if (vbo == 0) {
            int[] ids = new int[1];
            GLES20.glGenBuffers(1, ids, 0);
            vbo = ids[0];
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo);
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, CUBE.length * 4, vertices, GLES20.GL_STATIC_DRAW);
        }
        renderer.useProgram(0);
        System.arraycopy(renderer.getMatrix(0), 0, mvp, 0, 16);
        // A positive offset turns the images clockwise seen from above
        Matrix.rotateM(mvp, 0, -camera.getNorthOffset(), 0, 1, 0);
        renderer.setMvpMatrix(mvp);
        GLES20.glEnableVertexAttribArray(0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo);
        for (int face = 0; face < textureIds.length; face++) {
            if (textureIds[face] != 0) {
                renderer.bindTexture(textureIds[face]);
                GLES20.glVertexAttribPointer(0, 3, GLES20.GL_FLOAT, false, 12, face * 48);
                GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, 0);
            }
        }
    }

    /**
     * A new GL context holds none of the old ids.
     */
    void onSurfaceCreated() {
        for (int i = 0; i < textureIds.length; i++) {
            textureIds[i] = 0;
        }
        vbo = 0;
    }
}
