package com.meldetec.library.extensions.texture;

import android.opengl.GLES20;

/**
 * A named region of a {@link TextureAtlas}. Its size is the region's pixel size divided by the
 * scale the image was drawn for.
 */
public class Texture {
    String id;
    float offsetX, offsetY;
    int rotate;
    float scale;

    /** Pixel region in the atlas image. */
    int x, y, width, height;
    /** Insets of the region from each side, in pixels. */
    private int insetLeft, insetTop, insetRight, insetBottom;

    TextureAtlas atlas;

    public Texture(String id, float offsetX, float offsetY, int rotate, float scale) {
        this.id = id;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.rotate = rotate;
        this.scale = scale > 0 ? scale : 1f;
    }

    public String getId() {
        return id;
    }

    public float getWidth() {
        return width / scale;
    }

    public float getHeight() {
        return height / scale;
    }

    /**
     * Moves each side of the region inwards by the given pixels; a negative value moves it out.
     */
    public void setOffset(int left, int top, int right, int bottom) {
        insetLeft = left;
        insetTop = top;
        insetRight = right;
        insetBottom = bottom;
    }

    /** Atlas texture, uploaded into the current GL context if it is not there yet. */
    public int getTextureId() {
        return atlas != null ? atlas.getTextureId() : 0;
    }

    public float getU() {
        return atlas != null ? (x + insetLeft) / (float) atlas.imageWidth : 0f;
    }

    public float getV() {
        return atlas != null ? (y + insetTop) / (float) atlas.imageHeight : 0f;
    }

    public float getUSize() {
        return atlas != null ? (width - insetLeft - insetRight) / (float) atlas.imageWidth : 0f;
    }

    public float getVSize() {
        return atlas != null ? (height - insetTop - insetBottom) / (float) atlas.imageHeight : 0f;
    }

    /** Sets the atlas offset and size uniforms (texture coordinates = offset + coord * size). */
    public void bindUniforms(int offsetLocation, int sizeLocation) {
        GLES20.glUniform2f(offsetLocation, getU(), getV());
        GLES20.glUniform2f(sizeLocation, getUSize(), getVSize());
    }
}
