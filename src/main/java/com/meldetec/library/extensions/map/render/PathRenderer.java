package com.meldetec.library.extensions.map.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import com.meldetec.library.extensions.map.MapRenderer;

/**
 * Draws paths to a reusable bitmap through {@link #drawPath(Path, float, float)}.
 * <p/>
 * When all the paths desired have been drawn the {@link #uploadTo(int, MapRenderer)}
 * method registers the bitmap into the Renderer and returns
 * the created texture identifier.
 * After uploading bitmap can be reused to draw a new
 * collection of paths.
 *
 */
public class PathRenderer
{
    /** Drawing canvas */
    private Canvas canvas;

    /** Drawing bitmap, only created once for reuse */
    private Bitmap bitmap;

    /** Drawing bounds of {@link #bitmap} */
    private Rect bounds;

    /** Stroke paint */
    private Paint strokePaint;

    /** Paint used for drawing shadow */
    private Paint outlinePaint;

    /** Paint used for erasing areas of the bitmap */
    private Paint clearPaint;

    /** Shadow active, default false */
    private boolean shadowEnabled;

    /**
     * Creates a {@link PathRenderer} with the given
     * width and height.
     *
     * @param size Width and height of the path rendering.
     */
	public PathRenderer(int size)
    {
        // Creates the complete bitmap
        bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        // Covers the whole bitmap, so clear() erases every pixel.
        bounds = new Rect(0, 0, size, size);
        canvas = new Canvas(bitmap);

        // Stroke paint
        strokePaint = new Paint();
        // Paths are only outlined, never filled. BUTT caps end each stroke exactly at its
        // endpoints instead of extending it by half the stroke width.
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.BUTT);
        strokePaint.setAntiAlias(true);

        // Outline paint
        outlinePaint = new Paint();
        // Drawn under the stroke when shadow is enabled.
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeCap(Paint.Cap.BUTT);

        // Clear paint
        shadowEnabled = false;
        clearPaint = new Paint();
        clearPaint.setStyle(Paint.Style.FILL);
        clearPaint.setColor(Color.TRANSPARENT);
        // CLEAR mode zeroes the covered pixels whatever the paint color. A plain transparent paint
        // would blend and leave the existing pixels unchanged.
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        // Clear at first time
        clear();
    }

    /**
     * Uploads the rasterized rendering and provides
     * the texture identifier that can be used at renderer
     * for drawing.
     * <p/>
     * When this method is invoked
     * it is safe to reuse this {@link PathRenderer} to
     * draw a new collection of paths.
     *
     * @return The identifier of the texture storing the rendering.
     */
    public int uploadTo(int textureIndex, MapRenderer renderer)
    {
        // The bitmap keeps its contents after upload. Call clear() or clearRect() before drawing a
        // new set, or the old paths stay in it.
        return renderer.reloadTexture(bitmap, textureIndex);
    }

    /**
     * Clears all existing paths and prepares
     * this {@link PathRenderer} to be reused.
     */
    public void clear()
    {
        // Only pixels are erased; stroke width, color and the shadow flag keep their values.
        canvas.drawRect(bounds, clearPaint);
    }

    /**
     * Sets the stroke width.
     *
     * @param strokeWidth Stroking thickness
     */
    public void setStrokeWidth(float strokeWidth)
    {
        strokePaint.setStrokeWidth(strokeWidth);
        // One pixel wider on each side so the outline shows around the stroke.
        outlinePaint.setStrokeWidth(strokeWidth + 2);
    }

    /**
     * Sets the path color.
     */
    public void setColor(int color)
    {
        strokePaint.setColor(color);
    }

    /**
     * Draws a path in the desired position.
     * <p/>
     * If shadow is enabled the path is drawn first
     * with the outline paint.
     *
     */
    public void drawPath(Path path, float worldX, float worldY)
    {
        // save/restore keeps the translation to this path only. Without restore, each call would
        // add its offset to the previous ones.
        canvas.save();
        canvas.translate(worldX, worldY);
        // The outline goes first so the stroke is painted on top of it.
        if(shadowEnabled) canvas.drawPath(path, outlinePaint);
        canvas.drawPath(path, strokePaint);
        canvas.restore();
    }

    /**
     * Erase a rectangle. Used for clearing areas of {@link #bitmap}
     * that will be used and should be cleared of previous paths.
     */
    public void clearRect(Rect area)
    {
        // Area is in bitmap pixels; no translation from drawPath applies here.
        canvas.drawRect(area, clearPaint);
    }

    /**
     * Enables the shadow drawing.
     * <p/>
     * By default is disabled.
     *
     */
    public void setShadowEnabled(boolean enabled)
    {
        shadowEnabled = enabled;
    }

    /**
     * Returns stroke width that is currently being used by stroke paint.
     *
     * @return Stroke width.
     */
    public float getStrokeWidth()
    {
        return strokePaint.getStrokeWidth();
    }
}
