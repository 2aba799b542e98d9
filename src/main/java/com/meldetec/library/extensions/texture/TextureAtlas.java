package com.meldetec.library.extensions.texture;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;

import com.meldetec.library.extensions.BitmapFilter;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;

/**
 * Named icon regions packed into one image. The regions are read from the atlas file written by
 * {@link AtlasWriter}; the image is uploaded as one GL texture when a view first needs it.
 */
public class TextureAtlas {

    public interface LoadListener {
        void onLoaded(TextureAtlas atlas);
    }

    private final File file;
    private final HashMap<String, Texture> regions = new HashMap<>();
    int imageWidth, imageHeight;

    private BitmapFilter bitmapFilter;
    private LoadListener listener;
    private GLSurfaceView view;
    private int textureId;
    private boolean loading;

    public TextureAtlas(File file) {
        this.file = file;
    }

    static File imageFileOf(File file) {
        return new File(file.getPath() + ".png");
    }

    /**
     * @return false when the atlas file or its image is missing or unreadable, so it must be
     * written again.
     */
    public synchronized boolean readRegions() {
        regions.clear();
        if (file == null || !file.isFile() || !imageFileOf(file).isFile()) {
            return false;
        }
        DataInputStream in = null;
        try {
            in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
            if (in.readInt() != AtlasWriter.MAGIC) {
                return false;
            }
            imageWidth = in.readInt();
            imageHeight = in.readInt();
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                Texture region = new Texture(in.readUTF(), in.readFloat(), in.readFloat(), in.readInt(), in.readFloat());
                region.x = in.readInt();
                region.y = in.readInt();
                region.width = in.readInt();
                region.height = in.readInt();
                region.atlas = this;
                regions.put(region.id, region);
            }
            return true;
        } catch (IOException e) {
            regions.clear();
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public void setBitmapFilter(BitmapFilter filter) {
        this.bitmapFilter = filter;
    }

    /** @return the region, or null when the atlas has none with this id. */
    public synchronized Texture getRegion(String id) {
        return regions.get(id);
    }

    public synchronized void setListener(LoadListener listener) {
        this.listener = listener;
    }

    /**
     * Attaches the atlas to a GL view. A texture of another view's context is forgotten (not
     * deleted), so the next use uploads the image again; null detaches it.
     */
    public synchronized void setView(GLSurfaceView view) {
        if (this.view != view) {
            this.view = view;
            textureId = 0;
            loading = false;
        }
    }

    /**
     * Uploads the image on the view's GL thread and then tells the listener. When the texture is
     * already there the listener is told at once.
     */
    public void load(final GLSurfaceView glView) {
        LoadListener done = null;
        synchronized (this) {
            setView(glView);
            if (textureId != 0) {
                done = listener;
            } else if (!loading && glView != null) {
                loading = true;
                glView.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        LoadListener target;
                        synchronized (TextureAtlas.this) {
                            if (view != glView || !loading) return;
                            if (textureId == 0) upload();
                            loading = false;
                            target = listener;
                        }
                        if (target != null) target.onLoaded(TextureAtlas.this);
                    }
                });
            }
        }
        if (done != null) done.onLoaded(this);
    }

    /** The atlas texture in the current GL context; uploads it on first use. */
    public synchronized int getTextureId() {
        if (textureId == 0) {
            upload();
        }
        return textureId;
    }

    private void upload() {
        File imageFile = imageFileOf(file);
        Bitmap bitmap = bitmapFilter != null ? bitmapFilter.decodeFile(imageFile, null)
                : BitmapFactory.decodeFile(imageFile.getPath());
        if (bitmap == null) return;

        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        textureId = ids[0];

        if (bitmapFilter != null) bitmapFilter.recycle(bitmap);
        else bitmap.recycle();
    }

    /**
     * Frees the texture on the GL thread of the attached view and drops the regions.
     */
    public synchronized void release() {
        final int id = textureId;
        if (id != 0 && view != null) {
            view.queueEvent(new Runnable() {
                @Override
                public void run() {
                    GLES20.glDeleteTextures(1, new int[]{id}, 0);
                }
            });
        }
        textureId = 0;
        view = null;
        listener = null;
        regions.clear();
    }
}
