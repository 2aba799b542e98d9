/*
 * Draws AR markers with OpenGL ES 2.0 as billboards facing the camera. Each marker is built from a
 * quad in a shared vertex buffer, optional totem quads in a second buffer, and an optional text
 * label painted into a bitmap and uploaded as a texture. updateUnits rebuilds the geometry and
 * text size when the unit size changes. createBuffers must run with a GL context before anything
 * is uploaded. drawMarkers uploads pending geometry, sets the heading and tilt that hitTest
 * reuses, and draws the markers in list order.
 */
package com.meldetec.library.extensions.augmented;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.opengl.GLES20;

import com.meldetec.library.extensions.BitmapFilter;
import com.meldetec.library.extensions.gl.GlMath;
import com.meldetec.library.extensions.texture.Texture;
import com.meldetec.library.extensions.texture.TextureAtlas;
import com.meldetec.library.extensions.geometry.Projection;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.util.List;

public class MarkerRenderer {
    /**
     * buffersReady becomes true once createBuffers has made the GL buffers. buffersDirty is set by
     * updateUnits when new vertex data waits for upload, and is cleared in drawMarkers.
     */
    private boolean buffersDirty, buffersReady;
    /**
     * Held per renderer. The last updateUnits call on this instance replaces it.
     */
    private FloatBuffer vertexData;
    /**
     * markerOffset is the height of the second totem quad, set by updateScale. textAspect (2/3)
     * shrinks it when it is used as a lift in drawMarker.
     */
    private float markerOffset, textAspect;
    private float viewScale, cosHeading, sinHeading, cosTilt, sinTilt;
    private float labelScaleX, labelScaleY, labelOffsetX, labelOffsetY;
    private float[] modelMatrix = new float[16];
    private float[] labelMatrix = new float[16];
    private float[] projectionMatrix = new float[16];
    private float[] hitMatrix = new float[16];
    /**
     * Eight xyz vertices for labelVbo. Vertices 0-3 form the first totem quad (bytes 0-47) and
     * vertices 4-7 form the second (from byte 48). updateScale writes their x values and
     * uploadVertices writes their y values.
     */
    private float[] vertexCoords = new float[] {
            0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0,
    };
    private FloatBuffer vertexBuffer = GlMath.toFloatBuffer(vertexCoords);
    /**
     * Indexed by the RES_ constants and filled by loadTextures; a null slot makes updateScale fall
     * back to 0.5 widths.
     */
    private Texture[] textures = new Texture[6];
    private Paint clearPaint;
    private Rect bitmapRect, textBounds;
    private RectF markerRect;
    private Paint textPaint;
    private Bitmap labelBitmap;
    private Canvas labelCanvas;
    /**
     * These are the last values passed to updateUnits and stay 0 until the first call.
     */
    private float unitSize, unitAspect;
    private BitmapFilter cache;
    /**
     * GL buffer ids from createBuffers. markerVbo holds the 18-vertex geometry from updateUnits;
     * labelVbo holds vertexCoords.
     */
    private int markerVbo, labelVbo;
    /**
     * Text size follows baseTextSize * unitSize / 50. With density 2, baseTextSize is 24, and a
     * unit size of 100 gives 48.
     */
    private float density, baseTextSize;
    // Markers are drawn only while the opacity is above 0
    private float opacity = 1.0f;

    public MarkerRenderer(float density) {
        for (int i = 0; i < textures.length; ++i) {
            textures[i] = null;
        }

        clearPaint = new Paint();
        clearPaint.setStyle(Paint.Style.FILL);
        clearPaint.setColor(Color.TRANSPARENT);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        bitmapRect = new Rect(0, 0, 0, 0);
        textBounds = new Rect();
        markerRect = new RectF();

        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextAlign(Paint.Align.CENTER);
        buffersReady = false;
        unitSize = 0;
        unitAspect = 0;
        labelBitmap = null;
        this.density = density;
        this.baseTextSize = density * 12f;
        textAspect = 2f / 3f;
        buffersDirty = false;
    }

    private void drawMarker(ARItem m, ArRenderer renderer) {
        // The transform places the marker at its screen position, turns it to the current heading
        // and tilt, lifts it by h * baseScale and scales it. For example, maxScale 1.5 and
        // baseScale 2 give h 1 and a lift of 2. hitTest repeats this transform.
        float h = m.maxScale - 0.5f;

        GlMath.loadIdentity(labelMatrix);
        GlMath.translate(labelMatrix, m.screenPosition.x, m.offsetZ - viewScale, -m.screenPosition.y);
        GlMath.rotateYCosSin(labelMatrix, cosHeading, sinHeading);
        GlMath.rotateXCosSin(labelMatrix, cosTilt, sinTilt);
        GlMath.translate(labelMatrix, 0, h * m.baseScale, 0);
        GlMath.scale(labelMatrix, m.baseScale, m.baseScale, 1);

        GlMath.multiply(renderer.getMatrix(0), labelMatrix, modelMatrix);
        renderer.setMvpMatrix(modelMatrix);

        // Draw totem element
        if (m.totem) {
            // Totem vertices are re-uploaded for each marker because their y values depend on that
            // marker's h. markerVbo is bound again afterwards so the marker and label draws read
            // the main buffer.
            uploadVertices(h - markerOffset * textAspect);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, labelVbo);

            if (renderer.applyAtlas(textures[m.isHighlighted() ? RES_HIGHL_BASEINFO : RES_BASEINFO])) {
                GLES20.glVertexAttribPointer(0, 3, GLES20.GL_FLOAT, false, 12, 0);
                GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, 0);
            }
            if (renderer.applyAtlas(textures[m.isHighlighted() ? RES_HIGHL_TALLO : RES_TALLO])) {
                GLES20.glVertexAttribPointer(0, 3, GLES20.GL_FLOAT, false, 12, 48);
                GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, 0);
            }
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, markerVbo);
        }

        // Draw Main Marker
        if (renderer.applyAtlas(m.isHighlighted() ? m.imageFar : m.imageNear)) {
            // Byte offset 0 selects vertices 0-3 of markerVbo, a unit-wide quad whose height is
            // innerAspect.
            GLES20.glVertexAttribPointer(0, 3, GLES20.GL_FLOAT, false, 12, 0);
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, 0);
        }

        // Draw Label
        if (m.hasText) {
            // When updateText reports new text, the label bitmap is repainted and uploaded into
            // m.state. Otherwise the texture already held in m.state is bound.
            if (m.updateText()) {
                drawLabel(m, renderer);
            } else {
                renderer.bindTexture(m.state);
            }

            // The label scale limits sampling to the part of the power-of-two bitmap that holds
            // text.
            renderer.setUniformOffsetSize(0, 0, labelScaleX, labelScaleY);
            // Byte offset 168 is vertex 14 (168 / 12), the label quad made of vertices 14-17.
            GLES20.glVertexAttribPointer(0, 3, GLES20.GL_FLOAT, false, 12, 168);
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, 0);
        }
    }

    private void drawLabel(ARItem m, ArRenderer renderer) {
        if (labelCanvas != null) {
            // The whole bitmap is cleared with CLEAR mode so no text from an earlier label
            // remains.
            labelCanvas.drawRect(bitmapRect, clearPaint);

            textPaint.getTextBounds(m.text, 0, m.text.length(), textBounds);
            // Text is centred horizontally at labelOffsetX. Half the text-bound height is added to
            // the baseline so the glyphs sit near labelOffsetY.
            labelCanvas.drawText(m.text, labelOffsetX, labelOffsetY + textBounds.height() * .5f, textPaint);

            // The returned texture id is kept in m.state for reuse in later frames and for
            // deletion in resetLabel.
            m.state = renderer.uploadTextureTo(labelBitmap, m.state);
        }
    }

    private void updateTextSize(float unitSize) {
        // A unit size of zero or less leaves the text unchanged.
        if (unitSize > 0) {
            float nTS = baseTextSize * (unitSize / 50f);
            // Changes of 0.1 or less are ignored, so the bitmap is only rebuilt when the size
            // really changes.
            if (Math.abs(textPaint.getTextSize() - nTS) > 0.1) {
                textPaint.setTextSize(nTS);
                releaseBitmap();
                createLabelBitmap();
            }
        }
    }

    private void releaseBitmap() {
        // The canvas is dropped first so drawLabel paints nothing until createLabelBitmap supplies
        // a new bitmap.
        labelCanvas = null;
        if (labelBitmap != null) {
            if (cache != null) {
                // With a cache the bitmap goes back to it; without one only the reference is
                // dropped.
                cache.recycle(labelBitmap);
            }
            labelBitmap = null;
        }
    }

    private void uploadVertices(float yOffset) {
        // Vertices 0-1 keep y 0 and vertices 2-5 move to -yOffset, so the first quad spans 0 to
        // -yOffset. Vertices 6-7 go to -yOffset - markerOffset, so the second quad hangs
        // markerOffset below it.
        vertexCoords[7] = - yOffset;
        vertexCoords[10] = - yOffset;
        vertexCoords[13] = - yOffset;
        vertexCoords[16] = - yOffset;
        vertexCoords[19] = - yOffset - markerOffset;
        vertexCoords[22] = - yOffset - markerOffset;
        ((Buffer) vertexBuffer.put(vertexCoords)).position(0);
        // - Upload to buffer -
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, labelVbo);
        // vertexBuffer was rewound to 0, so glBufferData reads all 24 floats (96 bytes).
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertexBuffer.capacity() * 4, vertexBuffer,
                GLES20.GL_DYNAMIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    private void createLabelBitmap() {
        // With density 2, text size 48 and baseTextSize 24, baseSize is 4. That gives a 200 x 96
        // text area in a 256 x 128 bitmap, so labelScaleX is 0.78125 and labelScaleY is 0.75.
        float baseSize = density * textPaint.getTextSize() / baseTextSize;
        float rwidth = 50f * baseSize, rheight = 24f * baseSize;
        // Bitmap sides rounded up to powers of two
        bitmapRect.set(0, 0,
                1 << (int) Math.ceil(Math.log(rwidth) * Projection.INV_LN2),
                1 << (int) Math.ceil(Math.log(rheight) * Projection.INV_LN2));
        labelScaleX = rwidth / bitmapRect.width();
        labelScaleY = rheight / bitmapRect.height();
        labelOffsetX = rwidth * 0.5f;
        labelOffsetY = rheight * 0.5f;

        if (cache != null) {
            labelBitmap = cache.createBitmap(bitmapRect.width(), bitmapRect.height());
        } else {
            labelBitmap = Bitmap.createBitmap(bitmapRect.width(), bitmapRect.height(), Bitmap.Config.ARGB_8888);
        }
        labelCanvas = new Canvas(labelBitmap);
    }

    private void uploadBuffers() {
        // Nothing is uploaded before createBuffers or the first updateUnits. Both createBuffers
        // and drawMarkers call this, so either order ends with the data uploaded.
        if (buffersReady && vertexData != null) {
            GLES20.glEnableVertexAttribArray(0);

            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, markerVbo);
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertexData.capacity() * 4,
                    vertexData, GLES20.GL_STATIC_DRAW);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        }
    }

    public float getBaseTextSize() {
        return baseTextSize;
    }

    public void setViewScale(float viewScale) {
        this.viewScale = viewScale;
    }

    protected void updateUnits(float unitSize, float unitAspect) {

        float innerAspect;

        // Geometry is rebuilt only when size or aspect differ from the last call.
        if (this.unitAspect != unitAspect || this.unitSize != unitSize) {
            this.unitAspect = unitAspect;
            this.unitSize = unitSize;
            // innerAspect is unitAspect / unitSize; for example 60 / 100 gives 0.6. markerRect,
            // the hit area, is then ±0.55 in x and ±0.33 in y (0.5 * 0.6 * 1.1), 10% wider and
            // taller than the quad.
            innerAspect = this.unitAspect / this.unitSize;
            markerRect.set(-0.55f, -0.5f * innerAspect * 1.1f, 0.55f, 0.5f * innerAspect * 1.1f);
            float arrow_side = innerAspect * 0.26f;
            float pin_h = (float) 44 / this.unitSize;
            float pin_w = (float) 128 / this.unitSize;

            // - Text Resize -
            updateTextSize(unitSize);

            float[] vertices = new float[]{
                    .5f, innerAspect * .5f, 0, // 0
                    -.5f, innerAspect * .5f, 0, // 1
                    .5f, innerAspect * -.5f, 0, // 2
                    -.5f, innerAspect * -.5f, 0, // 3
                    .5f, pin_h, 0, // 4
                    -.5f, pin_h, 0, // 5
                    .5f, 0, 0, // 6
                    -.5f, 0, 0, // 7
                    .5f, -pin_h, 0, // 8
                    -.5f, -pin_h, 0, // 9
                    0, -.5f, 0, // 10
                    -.5f, -.5f, 0, // 11
                    0, -.5f - pin_w, 0, // 12
                    -.5f, -.5f - pin_w, 0, // 13
                    // Label
                    .5f, innerAspect * .5f, 0, // 14
                    -.5f, innerAspect * .5f, 0, // 15
                    .5f, arrow_side, 0, // 16
                    -.5f, arrow_side, 0}; // 17
            vertexData = GlMath.toFloatBuffer(vertices);
            // The flag is set under the instance lock, matching the locked upload in drawMarkers,
            // which may run on another thread.
            synchronized (this) {
                buffersDirty = true;
            }
        }
    }

    public void setLabelTypeface(Typeface typeface) {
        textPaint.setTypeface(typeface);
        textPaint.setSubpixelText(true);
        textPaint.setAntiAlias(true);
    }

    public void resetLabel(ARItem target, ArRenderer renderer) {
        // state 0 means the item has no label texture, so only a real id is deleted and then
        // reset.
        if (target.state != 0) {
            renderer.deleteTexture(target.state);
            target.state = 0;
        }
    }

    public void setCache(BitmapFilter cache) {
        this.cache = cache;
    }

    /**
     * Indices into textures.
     */
    private static final int
            RES_TALLO = 0,
            RES_BASEINFO = 1,
            RES_ARROW = 2,
            RES_NADA = 3,
            RES_HIGHL_TALLO = 4,
            RES_HIGHL_BASEINFO = 5;

    public void loadTextures(TextureAtlas atlas) {
        textures[RES_TALLO] = atlas.getRegion("ra_final");
        textures[RES_BASEINFO] = atlas.getRegion("ra_base_textos");
        textures[RES_NADA] = atlas.getRegion("ra_flecha_abj");
        textures[RES_ARROW] = atlas.getRegion("ra_flecha_arr");
        textures[RES_HIGHL_TALLO] = atlas.getRegion("ra_final_selec");
        textures[RES_HIGHL_BASEINFO] = atlas.getRegion("ra_base_textos_selec");
        // Run Update scale with new units
        updateScale(unitSize);
    }

    public void setOpacity(float opacity) {
        this.opacity = opacity;
    }

    public void drawMarkers(List<ARItem> sortedViewMarkers, ArRenderer renderer) {
        // An opacity of 0 or below skips the whole frame, including any pending buffer upload.
        if (opacity <= 0) {
            return;
        }
        if (buffersDirty) {
            synchronized (this) {
                uploadBuffers();
                buffersDirty = false;
            }
        }

        // Heading uses the negated yaw and tilt uses the pitch. They are computed once per frame
        // and stay in fields that hitTest also reads.
        double hA = - renderer.getYaw();
        cosHeading = (float) Math.cos(hA);
        sinHeading = (float) Math.sin(hA);

        hA = renderer.getPitch();
        cosTilt = (float) Math.cos(hA);
        sinTilt = (float) Math.sin(hA);

        // - Draw Markers -
        renderer.useProgram(1);
        GLES20.glEnableVertexAttribArray(0);
        // Attribute 0 reads xyz floats with a 12-byte stride. Blending is on only while markers
        // draw, and later entries in the list draw over earlier ones.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, markerVbo); // master buffer
        GLES20.glVertexAttribPointer(0, 3, GLES20.GL_FLOAT, false, 12, 0);

        GLES20.glEnable(GLES20.GL_BLEND);
        // Draw each marker
        for (ARItem m : sortedViewMarkers) {
            drawMarker(m, renderer);
        }
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    /**
     * Hit test this marker on the screen coordinates provided. The renderer's
     * model matrix is multiplied by the marker's own matrix to transform the
     * marker's local system to the screen.
     *
     * @param marker the marker to test
     * @param x screen x coordinate
     * @param y screen y coordinate
     * @param renderer the renderer providing the model matrix
     * @return true if the marker covers the given point
     */
    public boolean hitTest(ARItem marker, float x, float y, ArRenderer renderer) {

        // This builds the same transform as drawMarker from the heading and tilt of the last
        // drawMarkers call. Two opposite corners of markerRect are then projected, and the point
        // is tested against the box they span.
        float h = marker.maxScale - 0.5f;

        GlMath.loadIdentity(hitMatrix);
        GlMath.translate(hitMatrix, marker.screenPosition.x, marker.offsetZ - viewScale, -marker.screenPosition.y);
        GlMath.rotateYCosSin(hitMatrix, cosHeading, sinHeading);
        GlMath.rotateXCosSin(hitMatrix, cosTilt, sinTilt);
        GlMath.translate(hitMatrix, 0, h * marker.baseScale, 0);
        GlMath.scale(hitMatrix, marker.baseScale, marker.baseScale, 1);

        GlMath.multiply(renderer.getMatrix(0), hitMatrix, projectionMatrix);

        float[] hp = new float[] {
                markerRect.right, markerRect.bottom, 0, 1
        };
        // Bottom Right, Top Left

        PointF p22 = GlMath.transformPoint(hp, projectionMatrix);

        hp[0] = markerRect.left;
        hp[1] = markerRect.top;

        PointF p11 = GlMath.transformPoint(hp, projectionMatrix);

        // The projected corners may come out in either horizontal order, so each branch checks x
        // against its own ordering.
        if (p11.x < p22.x) {
            return (p11.x <= x && p22.x >= x) && (
                            ((p11.y < p22.y) && (p11.y <= y && p22.y >= y))
                            || ((p11.y >= y && p22.y <= y))
                        );
        } else {
            return (p11.x >= x && p22.x <= x) && (
                    ((p11.y < p22.y) && (p11.y <= y && p22.y >= y))
                            || ((p11.y >= y && p22.y <= y))
            );
        }
    }

    public Typeface getTypeface() {
        return textPaint.getTypeface();
    }

    public void setBaseTextSize(float baseTextSize) {
        // Text size and label bitmap are rebuilt at once from the current unitSize.
        this.baseTextSize = baseTextSize;
        updateTextSize(unitSize);
    }

    public void createBuffers() {
        // This must run on the thread that owns the GL context. Any vertex data from an earlier
        // updateUnits is uploaded right away.
        buffersReady = true;
        int[] buffers = new int[2];
        GLES20.glGenBuffers(2, buffers, 0);
        markerVbo = buffers[0];
        labelVbo = buffers[1];
        uploadBuffers();
    }

    protected void updateScale(float unitSize) {

        float tw, th;
        if (textures[RES_TALLO] != null) {
            // markerOffset is the width of the RES_TALLO region divided by unitSize. Without that
            // region it is 1.
            markerOffset = textures[RES_TALLO].getWidth() / unitSize;
            // th is the half-width of the second totem quad: region height / (2 * unitSize). For
            // example, 64 / 200 gives 0.32.
            th = textures[RES_TALLO].getHeight() / (unitSize * 2);
            tw = 0.5f;
        } else {
            markerOffset = 1.0f;
            tw = 0.5f;
            th = 0.5f;
        }
        if (textures[RES_BASEINFO] != null) {
            // tw is the half-width of the first totem quad, taken from the RES_BASEINFO region
            // height in the same way, or 0.5 without it.
            tw = textures[RES_BASEINFO].getHeight() / (unitSize * 2);
        } else {
            tw = 0.5f;
        }

        // Only the x values change here. They reach the GPU on the next uploadVertices call, when
        // a totem marker is drawn.
        vertexCoords[0] = tw;
        vertexCoords[3] = -tw;
        vertexCoords[6] = tw;
        vertexCoords[9] = -tw;

        vertexCoords[12] = th;
        vertexCoords[15] = -th;
        vertexCoords[18] = th;
        vertexCoords[21] = -th;

        ((Buffer) vertexBuffer.put(vertexCoords)).position(0);
    }

    public void release() {
        releaseBitmap();
    }

    @Override
    protected void finalize() throws Throwable {
        release();
        super.finalize();
    }
}
