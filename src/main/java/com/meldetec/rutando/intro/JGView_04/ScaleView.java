/*
 * Draws a map scale bar with two labelled ticks. setScale supplies the map's scaled resolution,
 * and onMeasure derives the pixel length of one of three segments from the bar's width.
 * updateScale turns these into a rounded distance, stretches the bar image to match, and places
 * separators and labels at one and at three rounded steps. Cached values skip work unless the step
 * changes by more than 0.1.
 */
package com.meldetec.rutando.intro.JGView_04;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.ViewUtils;
import com.meldetec.rutando.visita_siguenza.R;

public class ScaleView extends FrameLayout {
  private ImageView scaleImage;
  private TextView[] scaleLabels;
  private View[] separatorViews;
  /**
   * Stays 0 until the first measure, and updateScale does nothing while it is 0.
   */
  private int lastWidth;
  private int segmentCount = 3;
  private int pixelsPerStep;
  /**
   * shownValue is the rounded distance of one step shown on the labels. lastValue is the raw step
   * distance last processed.
   */
  private float shownValue;
  private float lastValue;
  private float scale;

  public ScaleView(Context context) {
    super(context);
    init(context);
  }

  public ScaleView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  public ScaleView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(context);
  }

  public void setScale(float value) {
    // Exact float comparison, so an identical value skips the update.
    if (scale != value) {
      scale = value;
      updateScale();
    }
  }

  private String formatLabel(float value) {
    JGTextManager tm = JGTextManager.getInstance();
    return tm != null ? tm.formatDistance(value) : "";
  }

  private void centerView(View item, float x) {
    if (item != null)
      item.setX(x - item.getWidth() * 0.5f);
  }

  private void positionView(View item, float x) {
    if (item != null)
      item.setX(x);
  }

  private void updateScale() {
    if (lastWidth > 0) {
      // Distance covered by one segment: for example, resolution 1.5 times 100 px gives 150.
      float value = scale * pixelsPerStep;

      if (Math.abs(value - lastValue) > 0.1) {
        lastValue = value;
        float rounded = roundToNiceStep(value);
        if (Math.abs(shownValue - rounded) > 0.1) {
          shownValue = rounded;
          ViewUtils.setText(scaleLabels[0], formatLabel(shownValue));
          ViewUtils.setText(scaleLabels[1], formatLabel(shownValue * 3));
        }

        // With the pivot at the left edge, the image shrinks or grows from the left. Rounding 150
        // to 100 scales it by 0.667.
        if (scaleImage != null)
          scaleImage.setScaleX(shownValue / value);

        // Pixel offsets of the ticks: with step 100 and scale 1.5, the first is at 66.7 px and the
        // second at 300/1.5 = 200 px.
        value = shownValue / scale;
        positionView(separatorViews[0], value);
        centerView(scaleLabels[0], value);

        value = shownValue * 3 / scale;
        positionView(separatorViews[1], value);
        centerView(scaleLabels[1], value);
      }
    }
  }

  /**
   * Rounds down to the 1, 2, 2.5, 5, 10 steps by recursing on tenths. For example, 150 becomes 10
   * times roundToNiceStep(15) = 100, and 37 becomes 25. Values below 1 give 0.5.
   */
  private static float roundToNiceStep(float value) {
    if (value >= 20)
      return 10 * roundToNiceStep(value * 0.1f);
    if (value < 1)
      return 0.5f;
    if (value < 2)
      return 1;
    if (value < 2.5)
      return 2;
    if (value < 5)
      return 2.5f;
    if (value < 10)
      return 5;
    return 10;
  }

  private void init(Context context) {
    lastWidth = 0;
    shownValue = 0;
    lastValue = 0;
    scale = 1;

    inflate(context, R.layout.jgview_04_scale_view, this);
    separatorViews = new View[2];
    separatorViews[0] = findViewById(R.id.separator_1);
    separatorViews[1] = findViewById(R.id.separator_2);
    scaleLabels = new TextView[2];
    scaleLabels[0] = (TextView) findViewById(R.id.scaleText_1);
    scaleLabels[1] = (TextView) findViewById(R.id.scaleText_2);
    scaleImage = (ImageView) findViewById(R.id.imgScale);
    // Pivot 0 keeps the bar's left edge fixed when setScaleX stretches it.
    if (scaleImage != null)
      scaleImage.setPivotX(0);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    if (getMeasuredWidth() != lastWidth) {
      lastWidth = getMeasuredWidth();
      // The width comes from the image's parent when the image exists. One pixel is removed and
      // the rest split into 3 segments, so a width of 301 gives 100 px.
      int width = scaleImage != null ? ((View)scaleImage.getParent()).getMeasuredWidth() : lastWidth;
      pixelsPerStep = (width - 1) / segmentCount;
      updateScale();
    }
  }
}
