package com.meldetec.library.extensions.map.sprite;

import android.graphics.PointF;
import android.graphics.RectF;

import com.meldetec.library.extensions.geometry.Point;
import com.meldetec.library.extensions.map.MapRenderer;
import com.meldetec.library.extensions.map.items.MapItem;

/**
 * Map marker drawn from a SpriteSheet. It animates one tick per position update and is culled
 * against the view using the sheet's rotation-independent bounds.
 */
public class AnimatedMarker extends MapItem
{
    /** Set of sprites to render */
    private SpriteSheet sheet;

    /** Offset of marker position to world position */
    private PointF offset;

    /** Offset-corrected bounds buffer */
    private RectF offsetBounds;

    /**
     * Creates a marker.
     *
     * @param listening Is this marker listening?
     */
    public AnimatedMarker(boolean listening)
    {
        super(0, 28);
        offsetBounds = new RectF();
        initState(listening);
    }

    /**
     * Initialize the state.
     *
     * @param listening Is this marker listening?
     */
    private void initState(boolean listening)
    {
        // State
        changed = false;
        this.listening = listening;
        sheet = null;
        offset = new PointF();
    }

    @Override
    public void setPosition(Point position)
    {
        super.setPosition(position);
        // A sheet must be assigned before any position update. Each update advances the animation
        // one tick, so frames change every third update.
        sheet.advance();
    }

    /**
     * Assign a sprite sheet for rendering
     *
     * @param sheet Sprite sheet to render
     */
    public void setSheet(SpriteSheet sheet)
    {
        this.sheet = sheet;
    }

    public void draw(MapRenderer renderer)
    {
        // Sheet state is pushed to the renderer only when the marker passes the visibility test.
        if(drawIfVisible(renderer))
        {
            // Push state into the renderer
            renderer.applyState(sheet);

            // Render this instance
            renderer.addOverlay(this);
        }
    }

    public boolean drawIfVisible(MapRenderer renderer)
    {
        // Nothing to draw without a loaded sheet, or while selected or locked for redraw
        if(sheet == null || selected || (locked && redraw) || sheet.isLoaded() == false)
        {
            // Cleared so that visibility from an earlier pass is not reported again.
            visible = false;
            // Bounds are recomputed on the next drawable pass.
            changed = true;
            return false;
        }

        // If changed update the bounds and check if the marker is inside the view
        if(changed || renderer.isMoved())
        {
            // A moved view can move the marker on screen without a position change, so in that
            // case the bounds are recomputed on every pass.
            renderer.toScreen(position, offset);
            offsetBounds.set(sheet.bounds);
            // The sheet bounds are centred on the origin, so offsetting them by the screen point
            // centres them on the marker.
            offsetBounds.offset(offset.x, offset.y);
            visible = renderer.intersectsView(offsetBounds);
            changed = false;
        }

        // Otherwise the result cached by the last recompute is returned.
        return visible;
    }

    /**
     * @return The sprite sheet associated with this marker.
     */
    public SpriteSheet obtainList()
    {
        return sheet;
    }

    public float getOffsetX()
    {
        return offset.x;
    }

    public float getOffsetY()
    {
        return offset.y;
    }
}
