package com.meldetec.library.extensions.map.sprite;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.opengl.GLES20;

import com.meldetec.library.extensions.BitmapFilter;
import com.meldetec.library.extensions.ViewUtils;
import com.meldetec.library.extensions.geometry.Projection;
import com.meldetec.library.extensions.map.MapRenderer;

/**
 * A sprite sheet is a simple rasterized collections of bitmaps that can be used
 * to easily render consecutive bitmaps in 2D environments.
 * <p/>
 * Sprite sheets are used at maps scenes for rendering
 * consistent sets of markers, images, or icons.
 * <p/>
 * Grid of the texture is organized as follows:
 * 0,0 1,0 2,0 3,0 4,0 5,0 ...
 * 0,1 1,1 2,1 3,1 4,1 5,1 ...
 * 0,2 1,2 2,2
 * ...
 *
 */
public class SpriteSheet
{
    /** In case of animation, what animation frame should be shown */
    private int frameIndex;

    /** Number of frames in this animation */
    protected int frameCount;

    /** Horizontal offset in UV space of the texture being used */
    private float uOffset;

    /** Vertical offset in UV space of the texture being used */
    private float vOffset;

    /** Horizontal UV scale (portion of the texture used) of the texture (<=1) */
    private float uvScaleX;

    /** Vertical UV scale (portion of the texture used) of the texture (<=1) */
    private float uvScaleY;

    /** Width of bitmap in pixels */
    private float bitmapWidth;

    /** Height of bitmap in pixels */
    private float bitmapHeight;

    /** Width of each tile consumed by this sheet, in density-independent pixels */
    private float frameWidthDp;

    /** Height of each tile consumed by this sheet, in density-independent points */
    private float frameHeightDp;

    /** Width of each cell which is adjusted to padding */
    private float cellWidth;

    /** Height of each cell which is adjusted to padding */
    private float cellHeight;

    /** Number of columns of the grid */
    private int columns;

    /** Number of rows of the grid */
    private int rows;

    /** Bounds of each one of the frames */
    protected RectF bounds;

    /** Context used to load the frame resources */
    private Context context;

    /** Tick counter */
    private int ticks;

    /** Texture identifier to be bounded */
    protected int textureId;

    /** Resource identifiers of the frames */
    private int[] frameIds;

    /**
     * @param context Application context.
     * @param frameIds Identifiers of the frames to be joined as sprite sheet.
     */
    public SpriteSheet(Context context, int[] frameIds)
    {
        this.context = context;
        this.frameIds = frameIds;
        frameIndex = 0;
        // A null array yields zero frames, so build() returns at once and the sheet never loads.
        frameCount = frameIds != null ? frameIds.length : 0;
        uOffset = 0;
        vOffset = 0;
        ticks = 0;
    }

    /**
     * Invalidates current texture so set uniforms does not
     * result in rendering for this texture.
     */
    public void releaseTexture()
    {
        // With the identifier at 0, isLoaded() is false, and markers using this sheet stop drawing
        // until build() runs again.
        textureId = 0;
    }

    /**
     * Sets the offset and scale uniform values.
     *
     * @param uOffset Location of the offset uniform
     * @param vOffset Location of the scale uniform
     */
    public void setUniforms(int uOffset, int vOffset)
    {
        // The parameters are uniform locations and shadow the UV fields: the first receives the
        // offset, the second the scale.
        GLES20.glUniform2f(uOffset, this.uOffset, this.vOffset);
        GLES20.glUniform2f(vOffset, uvScaleX, uvScaleY);
    }

    /**
     * Builds an array of textures using the resources provided into the sprite sheet.
     *
     * @param maxPixels Maximum of horizontal or vertical pixels to occupy a sprite sheet.
     */
    public void build(BitmapFilter filter, int maxPixels, MapRenderer renderer)
    {
        // No frames or no context provided
        if(frameCount <= 0 || context == null) return;

        // Load the first bitmap to get the dimensions
        Drawable drawable = ViewUtils.getDrawable(context, frameIds[0]);
        if(drawable == null) return;
        // Every frame is drawn at the first frame's intrinsic size.
        int bitmapSize = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();

        // Retrieve display metrics for getting the resource relation
        final float scale = context.getResources().getDisplayMetrics().density;
        // For example, 96 px at density 2.0 gives 48 dp.
        frameWidthDp = bitmapSize / scale;
        frameHeightDp = height / scale;

        // Add a one pixel margin to avoid border issues
        cellWidth = bitmapSize + 2;
        // Each cell is the frame plus a 2 px empty gap, so linear filtering at a frame edge does
        // not pick up its neighbour. For example, maxPixels 1024 and 62 px frames give 64 px cells
        // and 16 columns.
        columns = (int)Math.floor(maxPixels / cellWidth);

        // Not enough for a new line, put the images in one only line
        if(frameCount < columns)
        {
            // A single row needs no vertical gap.
            columns = frameCount;
            rows = 1;
            cellHeight = height;
        }

        // As many lines are required as needed given the columns size
        else
        {
            // For example, 20 frames over 16 columns take 2 rows. When frameCount equals columns,
            // this branch still gives one row, but with the taller cell.
            rows = (int)Math.ceil(frameCount / (float)columns);
            cellHeight = height + 2;
        }

        // Initialize the bounds of the images given that width and height are known
        float halfDiagonal = 0.5f * (float)Math.sqrt(bitmapSize * bitmapSize + height * height);
        // Half the diagonal bounds the frame at any rotation. A 30 by 40 frame gets a 50 px square
        // centred on the origin.
        bounds = new RectF(-halfDiagonal, -halfDiagonal, halfDiagonal, halfDiagonal);

        // Finally create the texture
        int texelWidth = 1 << (int)Math.ceil(Projection.INV_LN2 * Math.log(cellWidth * columns));
        int texelHeight = 1 << (int)Math.ceil(Projection.INV_LN2 * Math.log(cellHeight * rows));
        bitmapHeight = texelHeight;
        bitmapWidth = texelWidth;

        // Obtain the bitmap from the filter if supplied
        // otherwise initialize normally
        Bitmap texture;
        if(filter != null) texture = filter.createBitmap(texelWidth, texelHeight);
        else texture = Bitmap.createBitmap(texelWidth, texelHeight, Bitmap.Config.ARGB_8888);

        // Clear canvas
        Canvas canvas = new Canvas(texture);
        Paint clearPaint = new Paint();
        clearPaint.setColor(Color.TRANSPARENT);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        // A bitmap from the filter can hold earlier pixels. CLEAR zeroes them so that unused cells
        // and gaps stay transparent.
        canvas.drawRect(0, 0, bitmapWidth, bitmapHeight, clearPaint);

        // Prepare drawing of each icon
        int x = 0;
        int y = 0;
        int column = 0;
        for (int id : frameIds)
        {
            // Draw each image
            Drawable icon = ViewUtils.getDrawable(context, id);
            if(icon != null)
            {
                // A missing drawable leaves its cell empty but still takes its slot, so frame
                // indexes stay aligned with frameIds.
                icon.setBounds(x, y, x + bitmapSize, y + height);
                icon.draw(canvas);
            }

            // Move to next point
            x += cellWidth;
            ++column;

            // Need to move to new row
            if(column >= columns)
            {
                x = 0;
                column = 0;
                y += cellHeight;
            }
        }

        // Compute the ratio between tile size and the complete size
        uvScaleX = (float)bitmapSize / bitmapWidth;
        // The scale covers one frame, not one cell, so the gap is never sampled. 62 px in a 1024
        // px texture gives about 0.06.
        uvScaleY = (float)height / bitmapHeight;

        // Load in OpenGL
        textureId = renderer.loadTexture(texture);

        // Give the bitmap back to the filter once uploaded
        if(filter != null) filter.recycle(texture);
    }

    /**
     * @return Height of a frame in density-independent pixels.
     */
    public float getFrameHeight()
    {
        return frameHeightDp;
    }

    /**
     * @return Width of a frame in density-independent pixels.
     */
    public float getFrameWidth()
    {
        return frameWidthDp;
    }

    /**
     * Retrieve the texture ID associated with this
     * list of resources.
     *
     * @return The texture ID or 0 if texture is not yet loaded.
     */
    public int getTextureId()
    {
        return textureId;
    }

    /**
     * Retrieves whether this sprite is ready for rendering.
     *
     * @return True if this sprite is ready to be drawn.
     */
    public boolean isLoaded()
    {
        return textureId != 0;
    }

    /**
     * Increases tick counter and every third tick moves to the next frame.
     */
    public void advance()
    {
        // No animation needed.
        if(frameCount <= 1) return;

        // Increase timer
        ticks = (ticks + 1) % 3;

        // ticks cycles 0, 1, 2, so the frame moves on every third call and wraps to 0 after the
        // last frame.
        if(ticks == 0)
        {
            // Choose frame index
            frameIndex = (frameIndex + 1) % frameCount;

            // Compute offset for clipping
            float column;
            // In a single row, vOffset stays 0.
            if(rows == 1)
            {
                column = cellWidth * frameIndex;
            }
            else
            {
                // For example, 16 columns and frame 18 give row 1, column 2. The offset then
                // starts 128 px across and one cell height down.
                int row = frameIndex / columns;
                vOffset = (row * cellHeight) / bitmapHeight;
                column = cellWidth * (frameIndex - row * columns);
            }

            // Clip properly for texturing
            uOffset = column / bitmapWidth;
        }
    }
}
