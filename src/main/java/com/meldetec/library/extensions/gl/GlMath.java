package com.meldetec.library.extensions.gl;

import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * Matrix, buffer and shader helpers for the GL renderers. Matrices are 4x4 column-major float
 * arrays, as in android.opengl.Matrix; the transforming helpers post-multiply (m = m * T).
 */
public final class GlMath {

    private GlMath() {
    }

    /**
     * Direct buffer in native order holding the given values, positioned at 0.
     */
    public static FloatBuffer toFloatBuffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    public static ShortBuffer toShortBuffer(short[] values) {
        ShortBuffer buffer = ByteBuffer.allocateDirect(values.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    public static void lookAt(float eyeX, float eyeY, float eyeZ, float centerX, float centerY, float centerZ,
                              float upX, float upY, float upZ, float[] out) {
        Matrix.setLookAtM(out, 0, eyeX, eyeY, eyeZ, centerX, centerY, centerZ, upX, upY, upZ);
    }

    /**
     * Rotates m around the axis (x, y, z) by the angle whose cosine and sine are given.
     */
    public static void rotateAxis(float[] m, float cos, float sin, float x, float y, float z) {
        if (x == 0 && y == 0 && z == 0) {
            return;
        }
        Matrix.rotateM(m, 0, (float) Math.toDegrees(Math.atan2(sin, cos)), x, y, z);
    }

    /**
     * out = a * b
     */
    public static void multiply(float[] a, float[] b, float[] out) {
        Matrix.multiplyMM(out, 0, a, 0, b, 0);
    }

    /**
     * Sets the clear colour from an ARGB value, e.g. -1 is opaque white.
     */
    public static void clearColor(int argb) {
        GLES20.glClearColor(((argb >> 16) & 0xFF) / 255f, ((argb >> 8) & 0xFF) / 255f, (argb & 0xFF) / 255f,
                ((argb >>> 24) & 0xFF) / 255f);
    }

    public static void setOrtho(float left, float right, float bottom, float top, float near, float far, float[] out) {
        Matrix.orthoM(out, 0, left, right, bottom, top, near, far);
    }

    public static void setFrustum(float left, float right, float bottom, float top, float near, float far, float[] out) {
        Matrix.frustumM(out, 0, left, right, bottom, top, near, far);
    }

    /**
     * Returns the shader id, or 0 (GL_FALSE) when it does not compile.
     */
    public static int compileShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        if (shader == 0) {
            return 0;
        }
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            Log.e("GlMath", "Shader compile error: " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    public static void linkProgram(int program) {
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] == 0) {
            Log.e("GlMath", "Program link error: " + GLES20.glGetProgramInfoLog(program));
        }
    }

    public static void loadIdentity(float[] m) {
        Matrix.setIdentityM(m, 0);
    }

    public static void translate(float[] m, float x, float y, float z) {
        Matrix.translateM(m, 0, x, y, z);
    }

    public static void scale(float[] m, float x, float y, float z) {
        Matrix.scaleM(m, 0, x, y, z);
    }

    /**
     * m = m * Ry, with Ry the rotation around the y axis by the angle of (cos, sin).
     */
    public static void rotateYCosSin(float[] m, float cos, float sin) {
        float[] r = new float[16];
        Matrix.setIdentityM(r, 0);
        r[0] = cos;
        r[2] = -sin;
        r[8] = sin;
        r[10] = cos;
        postMultiply(m, r);
    }

    /**
     * m = m * Rx, with Rx the rotation around the x axis by the angle of (cos, sin).
     */
    public static void rotateXCosSin(float[] m, float cos, float sin) {
        float[] r = new float[16];
        Matrix.setIdentityM(r, 0);
        r[5] = cos;
        r[6] = sin;
        r[9] = -sin;
        r[10] = cos;
        postMultiply(m, r);
    }

    /**
     * Transforms the homogeneous point by m and returns x and y divided by w.
     */
    public static PointF transformPoint(float[] point, float[] m) {
        float[] result = new float[4];
        Matrix.multiplyMV(result, 0, m, 0, point, 0);
        float w = result[3] != 0 ? result[3] : 1;
        return new PointF(result[0] / w, result[1] / w);
    }

    private static void postMultiply(float[] m, float[] r) {
        float[] result = new float[16];
        Matrix.multiplyMM(result, 0, m, 0, r, 0);
        System.arraycopy(result, 0, m, 0, 16);
    }
}
