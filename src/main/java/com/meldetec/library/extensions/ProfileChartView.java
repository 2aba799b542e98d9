/*
 * Draws an elevation profile into an offscreen bitmap that becomes the view's background. Either
 * readProfile overload builds a Profile, from inline "|"-separated triples or from pt elements
 * that index a TrackPoint list, and setPath hands it over and marks the view dirty. onDraw calls
 * rebuildBuffer when dirty or resized, and drawProfile then strokes and optionally fills the curve
 * and draws elevation grid lines and distance ticks. Text appears only while
 * JGTextManager.getInstance() returns an instance.
 */
package com.meldetec.library.extensions;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import com.meldetec.library.extensions.map.render.TrackPoint;

public class ProfileChartView extends View {
    /**
     * Last stroked curve in pixel coordinates; drawProfile resets it to null when the profile has
     * fewer than two points.
     */
    private Path curve;
    private Paint markerPaint;
    private Paint curvePaint;
    private Paint fillPaint;
    private Paint gridPaint;
    /**
     * Height of the distance ticks and vertical offset added to every label; at its default of 0
     * no distance ticks are drawn.
     */
    private float plotHeight;
    /**
     * When true drawProfile also paints the area under the curve with fillPaint.
     */
    private boolean filled;
    /**
     * Set by setPath and cleared by rebuildBuffer; forces the next onDraw to redraw even when the
     * size is unchanged.
     */
    private boolean dirty;
    private Drawable background;
    /**
     * Offscreen bitmap holding the whole chart, reused across redraws as long as its size matches
     * the view.
     */
    private BitmapDrawable buffer;
    private Profile profile;
    private AxisLabel elevationLabel;
    private AxisLabel distanceLabel;

    /**
     * Parallel arrays with one entry per point: altitude, distance along the track (mapped to x)
     * and the step position used to place distance ticks. minAltitude and maxAltitude bound the y
     * axis, and increment is the requested spacing of elevation lines. totalDistance is the
     * distance spanned by the width and scale the step-position span used to size distance steps.
     */
    public static class Profile {
        private float[] altitudes;
        private float[] distances;
        private float[] stepPositions;
        private float minAltitude;
        private float maxAltitude;
        private float increment;
        private float totalDistance;
        private float scale;
        private float verticalScale;

        Profile() {
        }

        /**
         * Estimates bytes held: 56 for the fixed fields plus 12 per point for its three floats, so
         * 100 points gives 56 + 1200 = 1256.
         */
        public int memorySize() {
            int result = 14 * 4;
            if (altitudes != null) {
                result += altitudes.length * 12;
            }
            return result;
        }
    }

    /**
     * Text paint and optional background for one axis; while labelBackground is null, drawLabelBox
     * paints nothing behind the text.
     */
    private class AxisLabel {
        private Paint labelPaint;
        private Drawable labelBackground;
        private float labelX;
        private float labelY;

        // labelX is the offset of the text from its axis, labelY the least room between labels.
        AxisLabel(float textSize, float offset, float spacing) {
            labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            labelPaint.setColor(0xFF404040);
            labelPaint.setTextSize(textSize);
            labelX = offset;
            labelY = spacing;
        }
    }

    public ProfileChartView(Context context) {
        this(context, null);
    }

    /**
     * Plain defaults: a 2 dp curve over a translucent fill, a 1 dp grid and 12 sp labels set 4 dp
     * from their axis and at least 40 dp (elevation) or 60 dp (distance) apart.
     */
    public ProfileChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // dp scales lengths with screen density; sp also follows the user's font size setting, so
        // only text sizes use it.
        float dp = context.getResources().getDisplayMetrics().density;
        float sp = context.getResources().getDisplayMetrics().scaledDensity;
        curvePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        curvePaint.setStyle(Paint.Style.STROKE);
        curvePaint.setStrokeWidth(2 * dp);
        curvePaint.setColor(0xFF2E5E8C);
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(0x552E5E8C);
        gridPaint = new Paint();
        gridPaint.setStrokeWidth(dp);
        gridPaint.setColor(0xFFC0C0C0);
        markerPaint = new Paint(gridPaint);
        filled = true;
        elevationLabel = new AxisLabel(12 * sp, 4 * dp, 40 * dp);
        distanceLabel = new AxisLabel(12 * sp, 4 * dp, 60 * dp);
    }

    /**
     * Rounds a minimum step up to 1, 2 or 5 times a power of ten, or the next power of ten: 0
     * gives 1, 3 gives 5, 7 gives 10, 37 gives niceStep(3) * 10 = 50 and 150 gives niceStep(1) *
     * 100 = 200.
     */
    private int niceStep(int minimum) {
        if (minimum >= 10) {
            return niceStep(minimum / 10) * 10;
        }
        if (minimum >= 6) {
            return 10;
        } else if (minimum >= 2) {
            return 5;
        } else {
            return minimum + 1;
        }
    }

    /**
     * Reads a profile whose points are inline text: the first start tag is passed over, the next
     * tag must be a perfil element, and the text right after it holds altitude|distance|step
     * triples. dib_zmax defaults to inc_z, and dh and d default to -1. "120|0|0|135|50|50" gives
     * two points, and tokens past the last full triple are ignored. Returns null when there is no
     * start tag, perfil is missing, no text follows or parsing fails; a malformed number throws
     * NumberFormatException.
     */
    public static ProfileChartView.Profile readProfile(XmlPullParser xml) {
        try {
            Profile tmp = new Profile();
            if (xml.nextTag() != XmlPullParser.START_TAG) {
                return null;
            }
            xml.nextTag();
            xml.require(XmlPullParser.START_TAG, null, "perfil");
            XmlAttributes attr = new XmlAttributes(xml);
            tmp.increment = attr.getFloat("inc_z", 10);
            tmp.minAltitude = attr.getFloat("dib_zmin", 0);
            tmp.maxAltitude = attr.getFloat("dib_zmax", tmp.increment);
            tmp.totalDistance = attr.getFloat("dh", -1);
            tmp.scale = attr.getFloat("d", -1);
            tmp.verticalScale = attr.getFloat("v", 1);
            int index = 0;
            if (xml.next() == XmlPullParser.TEXT) {
                String coord[] = xml.getText().split("\\|");
                tmp.altitudes = new float[coord.length / 3];
                tmp.distances = new float[coord.length / 3];
                tmp.stepPositions = new float[coord.length / 3];
                for (int i = 0; i < tmp.altitudes.length; ++i) {
                    tmp.altitudes[i] = Float.parseFloat(coord[index++]);
                    tmp.distances[i] = Float.parseFloat(coord[index++]);
                    tmp.stepPositions[i] = Float.parseFloat(coord[index++]);
                }
                return tmp;
            }
        } catch (IOException exception) {
        } catch (XmlPullParserException exception) {
        }
        return null;
    }

    /**
     * Reads the next start tag's attributes and its direct pt children, whose i attribute indexes
     * points. nver only presizes the list, clamped to 0..points.size(), and any index outside
     * points makes the call return null. With at least one pt, the arrays come from the
     * TrackPoints and totalDistance and scale become the last point's path length and segment
     * length. With none the arrays stay null, so no curve or distance ticks are drawn.
     */
    public static ProfileChartView.Profile readProfile(XmlPullParser xml, ArrayList<TrackPoint> points) {
        try {
            if (xml.nextTag() != XmlPullParser.START_TAG) {
                return null;
            }
            XmlAttributes attr = new XmlAttributes(xml);
            Profile tmp = new Profile();
            tmp.increment = attr.getFloat("inc_z", 10);
            tmp.minAltitude = attr.getFloat("dib_zmin", 0);
            tmp.maxAltitude = attr.getFloat("dib_zmax", tmp.increment);
            tmp.totalDistance = attr.getFloat("dh", -1);
            tmp.scale = attr.getFloat("d", -1);
            tmp.verticalScale = attr.getFloat("v", 1);
            int capacity = Math.max(0, Math.min(attr.getInt("nver", 16), points.size()));
            ArrayList<TrackPoint> profilePoints = new ArrayList<>(capacity);
            while (attr.seekTag("pt", false)) {
                int pointIndex = attr.getInt("i", 0);
                if (pointIndex < 0 || pointIndex >= points.size()) {
                    throw new XmlPullParserException("Point index out of range: " + pointIndex, xml, null);
                }
                TrackPoint pPt = points.get(pointIndex);
                profilePoints.add(pPt);
                // Consumes the rest of this pt so the next seekTag resumes at sibling depth.
                attr.skip();
            }
            if (profilePoints.size() > 0) {
                tmp.altitudes = new float[profilePoints.size()];
                tmp.distances = new float[profilePoints.size()];
                tmp.stepPositions = new float[profilePoints.size()];
                int index = 0;
                for (TrackPoint pt : profilePoints) {
                    tmp.altitudes[index] = pt.getAltitude();
                    tmp.distances[index] = pt.getPathLength();
                    tmp.stepPositions[index] = pt.getSegmentLength();
                    ++index;
                }
                tmp.totalDistance = tmp.distances[tmp.distances.length - 1];
                tmp.scale = tmp.stepPositions[tmp.stepPositions.length - 1];
            }
            return tmp;
        } catch (IOException exception) {
        } catch (XmlPullParserException exception) {
        }
        return null;
    }

    /**
     * Keeps the old bitmap only when its size equals the view's current bounds, otherwise
     * allocates a new ARGB_8888 one, then redraws everything into it and passes it to
     * ViewUtils.setBackgroundBitmap.
     */
    private void rebuildBuffer() {
        Bitmap bmp = null;

        int w = getRight() - getLeft();
        int h = getBottom() - getTop();
        if (buffer != null) {
            bmp = buffer.getBitmap();
            if (h != bmp.getHeight() || w != bmp.getWidth()) {
                bmp = null;
            }
        }
        if (bmp == null) {
            bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            buffer = new BitmapDrawable(getContext().getResources(), bmp);
        }
        // The reused bitmap still holds the previous frame, so it is cleared and the background
        // painted before the profile.
        bmp.eraseColor(0);
        Canvas cv = new Canvas(bmp);
        if (background != null) {
            background.setBounds(0, 0, w, h);
            background.draw(cv);
        }
        if (profile != null) {
            drawProfile(cv, w, h);
        }
        dirty = false;
        ViewUtils.setBackgroundBitmap(this, buffer);
    }

    /**
     * Treats y as the baseline, so the box spans from y minus the text height to y, with 1 px
     * added on each side.
     */
    private void drawLabelBox(Canvas cv, float x, float y, Rect textBounds, Drawable backgroundDrawable) {
        // Set fill background
        if (backgroundDrawable != null) {
            backgroundDrawable.setBounds((int) (x - 1), (int) (y - textBounds.height() - 1), (int) (x + textBounds.width() + 1), (int) (y + 1));
            backgroundDrawable.draw(cv);
        }
    }

    /**
     * factor converts distances to x pixels. The step is the step-position span covering about
     * distanceLabel.labelY pixels, rounded by niceStep: scale 5000, labelY 180 px and width 1080
     * give ceil(833.3) = 834, rounded to 1000. Steps of 100 or more are labelled in Km, their
     * values scaled by 0.001.
     */
    private void drawDistanceTicks(Canvas cv, int width, float factor) {
        String string;

        // Vertical ticks are drawn only when there is a plot height
        boolean withTicks = plotHeight > 0.0f;

        int step = niceStep((int) Math.ceil(profile.scale * distanceLabel.labelY / width));
        boolean kilometers = step >= 100;
        float targetDistance = step;

        int lastIndex = profile.altitudes.length;
        Rect rect = new Rect();

        JGTextManager manager = JGTextManager.getInstance();
        boolean withText = manager != null;
        // Draw the distance at the origin
        if (withText) {
            if (kilometers) {
                string = "0 Km";
            } else {
                string = "0 m";
            }
            distanceLabel.labelPaint.getTextBounds(string, 0, string.length(), rect);
            // The origin label shares the elevation labels' left offset and sits below plotHeight
            // by the label offset.
            float tx = elevationLabel.labelX - rect.left;
            float ty = distanceLabel.labelX + plotHeight - rect.top;
            drawLabelBox(cv, tx, ty, rect, distanceLabel.labelBackground);
            cv.drawText(string, tx, ty, distanceLabel.labelPaint);
        }
        // Calculate the vertical ticks and the distance labels
        for (int i = 0; i < lastIndex; ++i) {
            // Each point whose step position reaches the current target emits at most one tick,
            // then the target moves on by one step. The x position is interpolated back from this
            // point: with step positions 900 and 1100, target 1000 gives weight 0.5, so distances
            // 2000 and 2400 yield 2200.
            if (profile.stepPositions[i] >= targetDistance) {
                float dif = profile.stepPositions[i] - targetDistance;
                float weight = dif / (profile.stepPositions[i] - profile.stepPositions[i - 1]);
                float dist = profile.distances[i] - (profile.distances[i] - profile.distances[i - 1]) * weight;
                dist *= factor;
                if (withTicks) {
                    cv.drawLine(dist, 0, dist, plotHeight, markerPaint);
                }
                if (withText) {
                    float value = targetDistance;
                    if (kilometers)
                        value *= 0.001f;
                    // Display text
                    string = manager.formatDecimal(value);
                    distanceLabel.labelPaint.getTextBounds(string, 0, string.length(), rect);
                    // Centres the label horizontally on the tick.
                    float tx = dist - rect.width() * 0.5f;
                    float ty = plotHeight + distanceLabel.labelX - rect.top;
                    drawLabelBox(cv, tx, ty, rect, distanceLabel.labelBackground);
                    cv.drawText(string, tx, ty, distanceLabel.labelPaint);
                }
                targetDistance += step;
            }
        }
    }

    /**
     * linkX is pixels per unit of distance and linkY pixels per unit of altitude. y is measured
     * down from maxAltitude, so with min 100, max 300 and height 400, linkY is 2 and altitude 250
     * lands at y = 100. A curve needs at least two points.
     */
    private void drawProfile(Canvas cv, int width, int height) {
        float linkX = width / profile.totalDistance;
        float linkY = height / (profile.maxAltitude - profile.minAltitude);
        boolean hasProfile = profile.altitudes != null && profile.altitudes.length > 1;

        // Draw the path itself
        if (hasProfile) {
            int lastIndex = profile.altitudes.length;
            // Initialize the path
            curve = new Path();
            curve.moveTo(profile.distances[0] * linkX, (profile.maxAltitude - profile.altitudes[0]) * linkY);
            // Create another path for the shadow (closed)
            if (filled) {
                Path fill = new Path();
                fill.moveTo(profile.distances[0] * linkX, (profile.maxAltitude - profile.altitudes[0]) * linkY);
                // Build the path itself
                for (int i = 1; i < lastIndex; ++i) {
                    float x = profile.distances[i] * linkX;
                    float y = (profile.maxAltitude - profile.altitudes[i]) * linkY;
                    curve.lineTo(x, y);
                    fill.lineTo(x, y);
                }
                // Close the shadow path to the bottom
                fill.lineTo(width, height);
                fill.lineTo(0, height);
                fill.close();
                // Draw the shadow
                cv.drawPath(fill, fillPaint);
            } else {
                // Build the path itself
                for (int i = 1; i < lastIndex; ++i) {
                    float x = profile.distances[i] * linkX;
                    float y = (profile.maxAltitude - profile.altitudes[i]) * linkY;
                    curve.lineTo(x, y);
                }
            }
            // Draw the stroke
            cv.drawPath(curve, curvePaint);
        } else {
            curve = null;
        }
        // Elevation lines are drawn even without a curve, as long as there is a grid stroke or
        // label text to show.
        if (gridPaint.getStrokeWidth() > 0 || elevationLabel.labelPaint.getTextSize() > 0) {
            drawElevationTicks(cv, width, height, linkY);
        }
        // Now draw vertical ticks and distance labels
        if (hasProfile && distanceLabel.labelPaint.getTextSize() > 0) {
            drawDistanceTicks(cv, width, linkX);
        }
    }

    /**
     * The band count is the smaller of range / increment and height / labelY, both truncated, and
     * the band size is range / steps truncated to an int. Lines go at min + step for steps - 1
     * bands: range 200, increment 10, height 400 and labelY 120 give min(20, 3) = 3 bands of 66,
     * so lines at min + 66 and min + 132. With 0 or 1 bands nothing is drawn.
     */
    private void drawElevationTicks(Canvas cv, int width, int height, float linkY) {
        JGTextManager manager = JGTextManager.getInstance();
        // Calculate the vertical ticks and the elevation labels
        int steps;
        float range = profile.maxAltitude - profile.minAltitude;
        float targetAltitude;
        boolean goodStrokeWidth = gridPaint.getStrokeWidth() > 0;
        boolean goodTextSize = elevationLabel.labelPaint.getTextSize() > 0 && manager != null;

        // Draw as many steps as possible for the altitude increment requested by
        // the user
        steps = Math.min((int) (range / profile.increment), (int) (height / elevationLabel.labelY));
        int step = (int) (range / steps);
        targetAltitude = profile.minAltitude + step;
        Rect rect = new Rect();

        // Build the elevation ticks, the first tick doesn't start at origin
        for (int i = 1; i < steps; ++i) {
            float y = (profile.maxAltitude - targetAltitude) * linkY; // from the
            // top
            // Display vertical ticks
            if (goodStrokeWidth) {
                cv.drawLine(0, y, width, y, gridPaint);
            }
            if (goodTextSize) {
                String string = manager.formatElevation(targetAltitude);

                elevationLabel.labelPaint.getTextBounds(string, 0, string.length(), rect);
                float tx = elevationLabel.labelX - rect.left;
                // rect.top is negative, so subtracting it puts the label's top edge on the line,
                // with the text just below it.
                float ty = y - rect.top + plotHeight;
                drawLabelBox(cv, tx, ty, rect, elevationLabel.labelBackground);
                cv.drawText(string, tx, ty, elevationLabel.labelPaint);
            }
            targetAltitude += step;
        }
    }

    public Profile getPath() {
        return profile;
    }

    @Override
    protected void onDraw(Canvas c) {
        // Rebuilding only when dirty or resized lets ordinary redraws reuse the bitmap;
        // super.onDraw runs with the buffer already in place.
        if (dirty || buffer == null || buffer.getBitmap().getWidth() != getWidth()
                || buffer.getBitmap().getHeight() != getHeight())
            rebuildBuffer();
        super.onDraw(c);
    }

    /**
     * Accepts null, which leaves only the background in the next rebuild; dirty forces that
     * rebuild even if the size is unchanged.
     */
    public void setPath(Profile profile) {
        this.profile = profile;
        dirty = true;
        invalidate();
    }
}
