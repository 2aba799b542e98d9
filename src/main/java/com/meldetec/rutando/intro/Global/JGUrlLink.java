package com.meldetec.rutando.intro.Global;

import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.meldetec.rutando.intro.JGUtilManager.BitmapManager;

/**
 * A URL with a title and, when flag 0x1000 is set, a fixed position.
 */
public class JGUrlLink extends JGUrl {
    
    private String linkTitle;
    private String layoutSpec;
    private int flags;
    private RelativeLayout.LayoutParams layoutParams;

    public JGUrlLink(String url, String title, String layoutSpec, int flags) {
        super(url);
        this.linkTitle = title;
        this.layoutSpec = layoutSpec;
        this.flags = flags;
        if (isPositioned()) {
            // layoutSpec is "x,y,w,h" in dip. Fewer than four parts gives wrap-content size, and
            // non-numeric parts throw. A negative x or y anchors to the right or bottom edge, with
            // its absolute value as the margin. Example: "10,-20,100,40" places the link 10 dip
            // from the left and 20 from the bottom, 100 wide and 40 tall. Vertical values use the
            // scaled conversion.
            String[] coord = this.layoutSpec.split(",");
            if (coord.length < 4) layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            else {
                float x = Float.parseFloat(coord[0]);
                float y = Float.parseFloat(coord[1]);
                float w = Float.parseFloat(coord[2]);
                float h = Float.parseFloat(coord[3]);
                layoutParams = new RelativeLayout.LayoutParams(BitmapManager.getInstance().dipToPx(w), BitmapManager.getInstance().dipToPxScaled(h));
                if (y < 0) { layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM); layoutParams.bottomMargin = BitmapManager.getInstance().dipToPxScaled(-y); }
                else { layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP); layoutParams.topMargin = BitmapManager.getInstance().dipToPxScaled(y); }
                if (x < 0) { layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT); layoutParams.rightMargin = BitmapManager.getInstance().dipToPx(-x); }
                else { layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT); layoutParams.leftMargin = BitmapManager.getInstance().dipToPx(x); }
            }
            // Cleared once parsed, so positioned links report an empty layout spec.
            this.layoutSpec = "";
        }
    }

    /**
     * Does nothing for links that are not positioned. The parent must be a ConstraintLayout. Only
     * a positive margin creates a connection, so a coordinate of 0 leaves that axis unconnected.
     */
    public void applyConstraints(View v) {
        if (layoutParams != null) {
            int id = v.getId();
            ConstraintSet cs = new ConstraintSet();
            if (layoutParams.leftMargin > 0) cs.connect(id, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT, layoutParams.leftMargin);
            else if (layoutParams.rightMargin > 0) cs.connect(id, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, layoutParams.rightMargin);
            if (layoutParams.bottomMargin > 0) cs.connect(id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, layoutParams.bottomMargin);
            else if (layoutParams.topMargin > 0) cs.connect(id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, layoutParams.topMargin);
            cs.constrainWidth(id, layoutParams.width);
            cs.constrainHeight(id, layoutParams.height);
            cs.applyTo((ConstraintLayout) v.getParent());
        }
    }
    
    public String getLayoutSpec() {
        return layoutSpec;
    }

    public String getLinkTitle() {
        return linkTitle;
    }

    public int getFlags() {
        return flags;
    }

    public boolean isPositioned() {
        return (flags & 0x1000) != 0;
    }

}
