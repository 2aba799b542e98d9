/*
 * A map marker view that shows a POI icon and places itself through the MapAnimation calls so that
 * its horizontal centre and a point 93.24% of its height down sit on the given map position. When
 * addTo runs before the view has a size, it stays invisible, and the first measure with a width
 * applies the anchor offset, sets the bounds and runs the action passed to addTo. Clicks reach the
 * stored listener through InfoViewClickListener on the icon button, because setOnClickListener
 * here only stores the listener.
 */
package com.meldetec.rutando.visita_siguenza.poi;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.meldetec.library.extensions.ViewUtils;
import com.meldetec.library.extensions.geometry.Point;
import com.meldetec.library.extensions.map.items.MapAnimation;
import com.meldetec.rutando.intro.AppSettings;
import com.meldetec.rutando.jg.content2.Poi;
import com.meldetec.rutando.visita_siguenza.R;

public class PoiInfoView extends RelativeLayout implements MapAnimation {

    private ImageView icon;
    View.OnClickListener clickListener;
    /**
     * A single RectF that getBoundsAt moves and returns, so each call changes the rectangle that
     * earlier callers hold.
     */
    private RectF bounds;
    private Poi item;
    /**
     * Runs at most once, as soon as a size is known, either in addTo or in onMeasure.
     */
    private Runnable pendingAction;
    private boolean animated;

    public PoiInfoView(Context context) {
        super(context);
        init(context);
    }

    private void runPendingAction()
    {
        if (pendingAction != null) {
            pendingAction.run();
            // Cleared after running so that later measures do not repeat the action.
            pendingAction = null;
        }
    }
    private void setBounds(int w, int h) {
        bounds.set(0, 0, w, h);
    }

    private void init(Context context) {
        //set custom layout
        RelativeLayout.inflate(context, R.layout.jgview_04_poi_infoview, this);

        pendingAction = null;
        bounds = new RectF();
        icon = (ImageView)findViewById(R.id.imgIcon);
        ViewUtils.setOnClickListener(findViewById(R.id.btnIcon), new InfoViewClickListener(this));
    }

    // MapAnimation interface
    @Override
    public void positionAt(PointF pos) {
        // For example, a 40×74 view at (100, 200) goes to x = 80 and y = 200 − 69 = 131.
        setX(pos.x - getWidth() * 0.5F);
        setY(pos.y - getHeight() * 0.9324324F);
        AppSettings.relayout(this);
    }

    @Override
    public void removeFrom(ViewGroup group) {
        group.removeView(this);
    }

    @Override
    public void addTo(ViewGroup group, int zOrder, Runnable action) {
        // Stored before adding, because onMeasure may be the one to run it.
        pendingAction = action;
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        group.addView(this, zOrder, lp);
        // A zero width means the view has never been laid out, so it stays invisible until
        // onMeasure can apply the offset.
        if (getWidth() == 0) {
            setVisibility(View.INVISIBLE);
        }
        else {
            setBounds(getWidth(), getHeight());
            runPendingAction();
        }
    }

    @Override
    public RectF getBoundsAt(PointF pos) {
        // Uses the last known size; before that the rectangle is 0×0 at the given point.
        bounds.offsetTo(pos.x - bounds.width() * 0.5F, pos.y - bounds.height() * 0.9324324F);
        return bounds;
    }

    @Override
    public Point getGeoCenter() {
        if (item == null) {
            return null;
        }
        return item.getPosition();
    }

    public Poi getItem() {
        return item;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // INVISIBLE marks a placement still waiting for its size, and making the view visible here
        // keeps later measures from shifting it again.
        if ((getVisibility() == View.INVISIBLE) && (getMeasuredWidth() > 0)) {
            // Applies the anchor offset that positionAt computed with a width and height of zero.
            setX(getX() - getMeasuredWidth() * 0.5F);
            setY(getY() - getMeasuredHeight() * 0.9324324F);
            setVisibility(View.VISIBLE);

            setBounds(getMeasuredWidth(), getMeasuredHeight());
            runPendingAction();
        }
    }


    @Override
    public void setAnimated(boolean animated) {
        this.animated = animated;
    }

    /**
     * Takes icon variant 0; when the item or its drawable is null, the previous image stays.
     */
    public void setItem(Poi item) {
        this.item = item;
        BitmapDrawable bd = null;
        if ((icon != null) && (this.item != null)) {
            bd = this.item.getIconDrawable(0);
        }
        if (bd != null) {
            icon.setImageBitmap(bd.getBitmap());
        }
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        clickListener = listener;
    }
}
