/*
 * Describes one map area read from XML: its bounds, its zoom range and an optional rotated
 * rectangle, which it uses to assign tile levels and to keep a camera inside the area. parse
 * builds the list of areas. Each constructor reads the area's attributes, widens the box by a
 * radius-based margin, rotates that box if corners were given, and builds one tile envelope per
 * zoom level. linkSubAreas then connects areas whose maxLevel is higher and whose bounds overlap;
 * getZoomFor and getMaxZoom read the result. collectTiles fills a shared byte grid, and adjustView
 * rescales or recenters a MapCamera against the expanded bounds.
 */
package com.meldetec.library.extensions.map;

import android.util.Log;
import android.util.Xml;

import com.meldetec.library.extensions.XmlAttributes;
import com.meldetec.library.extensions.geometry.BoundingBox;
import com.meldetec.library.extensions.geometry.Envelope;
import com.meldetec.library.extensions.geometry.MeshBuilder;
import com.meldetec.library.extensions.geometry.Point;
import com.meldetec.library.extensions.geometry.TileKey;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MapLayer implements Comparable<MapLayer> {
    /**
     * Divided by 2^(zoom+8) in computeExpandedBounds and buildTiles, so a pixel radius becomes a
     * map distance at a given zoom.
     */
    private final static double EARTHPERIMETER = 4.007501668557849e7;
    private final BoundingBox box;
    /**
     * Holds box plus the radius margin. For a rotated area it is then replaced with bounds taken
     * from the rotated corners. Every containment, intersection and camera test uses this box, not
     * box.
     */
    final private BoundingBox expandedBox;
    /**
     * Already multiplied by scaleFactor, so margins follow the display scale.
     */
    final private float radius;
    final private double minZoom;
    final private int minLevel;
    final private int maxLevel;
    /**
     * Not final: linkSubAreas raises it to the highest maxLevel among the sub-areas it links.
     */
    private double maxZoom;
    final private boolean clip;
    
    /**
     * Set on an area that a containing area has absorbed; its own linkSubAreas call then skips the
     * linking loop.
     */
    private boolean linked = false;
    
    // Geometry
    private Point[] corners = null; // Null means area is aligned with axes
    /**
     * Rotation that turns the corners' top edge horizontal; identity for axis-aligned areas.
     */
    private double cosAngle, sinAngle;

    final private ArrayList<MeshBuilder> tiles;
    /**
     * Stays null until linkSubAreas finds an overlapping area with a higher maxLevel. Once sorted,
     * the highest maxLevel comes first.
     */
    private ArrayList<MapLayer> subAreas; //list of subareas
    
    private MapLayer(XmlAttributes att, float scaleFactor) throws IOException, XmlPullParserException {
        this.box = new BoundingBox(
                att.getDouble("xmin", 0.0),
                att.getDouble("ymin", 0.0),
                att.getDouble("xmax", 0.0),
                att.getDouble("ymax", 0.0));
        expandedBox = new BoundingBox(box);

        this.radius = scaleFactor*att.getFloat("radio", 0.0f);
        this.minZoom = att.getDouble("zmin", 0.0);
        // The range is widened to whole levels: zmin 3.5 and zmax 10.2 give levels 3 to 11, which
        // is 9 tile entries.
        this.minLevel = (int)Math.floor(minZoom);
        this.maxZoom = att.getDouble("zmax", 28.0);
        this.maxLevel = (int)Math.ceil(maxZoom);
        this.clip = att.getBoolean("clip", false);
        // There is one entry per level, so index = level - minLevel. collectTiles and intersects
        // rely on this.
        tiles = new ArrayList<>(maxLevel - minLevel + 1);

        // Rotated rectangle corners
        if (att.seekTag("rect", true)) {
            corners = new Point[4];
            // Upper bound
            corners[0] = new Point(
                    att.getDouble("xtl", 0.0),
                    att.getDouble("ytl", 0.0));
            corners[1] = new Point(
                    att.getDouble("xtr", 0.0),
                    att.getDouble("ytr", 0.0));

            // Lower bound
            corners[2] = new Point(
                    att.getDouble("xbr", 0.0),
                    att.getDouble("ybr", 0.0));
            corners[3] = new Point(
                    att.getDouble("xbl", 0.0),
                    att.getDouble("ybl", 0.0));
            att.skip();
            // skip leaves the parser on </rect>; this runs on to </area>, so the next area is read.
            att.seekTag("rect", false);
        }
        
        // Order matters: computeExpandedBounds writes all four sides of expandedBox, so running it
        // after computeRotation would erase the rotated bounds.
        computeExpandedBounds();
        computeRotation();
        buildTiles();
    }

    /**
     * Applies the rotation to each corner, (x cos − y sin, x sin + y cos), and sets result from
     * the four rotated points. It overwrites result's previous extent.
     */
    private BoundingBox rotateBounds(BoundingBox result) {
        // Calculate rotation components
        Point[] rotated = new Point[4];
        for (int i = 0; i < 4; i++) {
            rotated[i] = new Point(
                    corners[i].x*cosAngle - corners[i].y*sinAngle,
                    corners[i].x*sinAngle + corners[i].y*cosAngle);
        }
        result.setFromPoints(rotated);
        return result;
    }

    /**
     * Returns null when the XML fails to parse or read, with the error logged, and also when no
     * area element is found. Callers must handle null rather than an empty list.
     */
    public static ArrayList<MapLayer> parse(String kml, float scaleFactor) {
        try {
            XmlPullParser xmlPullParser = Xml.newPullParser();
            xmlPullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            xmlPullParser.setInput(new StringReader(kml));
            return parseAreas(xmlPullParser, scaleFactor);
        } catch (XmlPullParserException e) {
            Log.e("MapView Area", "error parsing areas "+e.getMessage());
        } catch (IOException e) {
            Log.e("MapView Area", "error parsing areas "+e.getMessage());
        }
        return null;
    }

    private static ArrayList<MapLayer> parseAreas(XmlPullParser xmlPullParser, float scaleFactor)
                throws IOException, XmlPullParserException {
        XmlAttributes att = new XmlAttributes(xmlPullParser);
        ArrayList<MapLayer> areas = new ArrayList<>();

        // Moves to the root start tag. The loop then reads its children until the first END_TAG at
        // that depth, which is the root's own end, because each child is consumed in full by the
        // constructor or by skip.
        int event = xmlPullParser.nextTag();
        while(xmlPullParser.next() != XmlPullParser.END_TAG) {
            event = xmlPullParser.getEventType();
            if (event != XmlPullParser.START_TAG)
                continue;

            String name = xmlPullParser.getName();
            // Every child other than area is skipped whole, so unknown elements never stop the
            // loop.
            if (name.equals("area"))
                areas.add(new MapLayer(att, scaleFactor));
            else
                att.skip();
        }
        return areas.size()<=0?null:areas;
    }
    
    private void computeExpandedBounds() {
        //Expand the bounding box taking into account the radio
        final double margin = 1.0 * radius * EARTHPERIMETER / Math.pow(2.0, minZoom+8);
        expandedBox.minX = box.minX - margin;
        expandedBox.maxX = box.maxX + margin;
        expandedBox.minY = box.minY - margin;
        expandedBox.maxY = box.maxY + margin;
    }
    
    private void buildTiles() {
        tiles.clear();
        for (int z = minLevel; z<=maxLevel; z++)
            tiles.add(new MeshBuilder(
                Envelope.create(box.inflate(-radius*EARTHPERIMETER/Math.pow(2.0, z+8-1)), z)
                ));
    }
        
    private void computeRotation() {
        if (isAxisAligned()) {
            cosAngle = 1.0;
            sinAngle = 0.0;
        } else {
            // Calculate rotation components
            double angle = -Math.atan2(
                    corners[1].y - corners[0].y,
                    corners[1].x - corners[0].x);
            cosAngle = Math.cos(angle);
            sinAngle = Math.sin(angle);

            // Rotate our bounds to test with MapView rectangle
            rotateBounds(expandedBox);
        }
    }
    
    private boolean isAxisAligned() {
        return corners == null;
    }

    @Override
    public int compareTo(MapLayer o) {
        // Descending by maxLevel: with 12 and 15 this returns 3, so the level-15 layer sorts
        // first. getZoomFor relies on this order.
        return o.maxLevel - maxLevel;
    }
    
    /**
     * The area array is a row-major grid over tile's extent, of width tile.getWidth(), where -1 marks
     * an unassigned cell. The first layer to reach a cell writes its level there. Rotated layers
     * assign nothing and return 0. tile.zoom must be at least minLevel, or the tiles index is
     * negative.
     */
    public int collectTiles(byte[] area, MeshBuilder tile, ArrayList<TileKey> modifiedTiles) {
        int assigned = 0;
        // Levels above maxLevel are handled at maxLevel, where one coarse tile covers a block of
        // finer grid cells.
        final int z = Math.min(tile.zoom, maxLevel);
        final MeshBuilder levelTile = tiles.get(z-minLevel);
        
        if (isAxisAligned()) {
            if (z == tile.zoom) {
                // Equal levels tile
                MeshBuilder i = MeshBuilder.intersect(tile, levelTile);
                final int rows = i.getHeight();
                final int cols = i.getWidth();

                if (cols>0 && rows>0) {
                    // r0 is the column offset and i0 the row offset of the intersection inside
                    // tile. Example: tile at (10,20) with width 4 and intersection starting at
                    // (11,21) puts cell (0,0) at index 4·1+0+1 = 5.
                    final int  r0 = i.minX - tile.minX, i0 = i.minY - tile.minY;
                    final int w = tile.getWidth();

                    for (int row=0; row<rows; row++) {
                        int rowIdx = w*(row+i0);
                        for (int col=0; col<cols; col++)
                            if (area[rowIdx+col+r0]==(byte)-1) {
                                // At equal levels each newly assigned cell is recorded as its own
                                // key.
                                modifiedTiles.add(new TileKey(i.minX+col, i.minY+row, z));
                                area[rowIdx+col+r0] = (byte) z;
                                assigned++;
                            }
                    }
                }
            } else {
                // Different levels tiles = use quadtree
                final int tileDif = 1<<(tile.zoom-z);
                int flags;
                final MeshBuilder i = MeshBuilder.intersect(new MeshBuilder(tile, z), levelTile);
                final int w = tile.getWidth();

                if (i.getWidth()>0 && i.getHeight()>0) {
                    TileKey quad = new TileKey(i.minX, i.minY, i.zoom);

                    // loop through all descendants until level assigned
                    for (quad.y = i.minY; quad.y<=i.maxY; ++quad.y)
                        for (quad.x = i.minX; quad.x<=i.maxX; ++quad.x) {
                            // row intersection
                            TileKey q = new TileKey(quad, tile.zoom);
                            final int qy = q.y;
                            final int qx = q.x;
                            final int r0 = qx - tile.minX;
                            final int i0 = qy - tile.minY;

                            // cola/colb and rowa/rowb clip the block to tile's extent. With
                            // tileDif 4, tile.minX 10 and qx 8, cola is 2, so only columns 10 and
                            // 11 are visited; qx 20 with maxX 20 gives colb 1.
                            final int cola = (qx>=tile.minX) ? 0 : tile.minX - qx;
                            final int colb = (qx<=tile.maxX+1-tileDif) ? tileDif : tile.maxX - qx + 1;
                            final int rowa = (qy>=tile.minY) ? 0 : tile.minY - qy;
                            final int rowb = (qy<=tile.maxY+1-tileDif) ? tileDif : tile.maxY - qy + 1;

                            flags = 0;
                            for (int row=rowa; row<rowb; row++) {
                                final int rowIdx = w*(row+i0);
                                for (int col=cola; col<colb; col++) {
                                    final int idx = rowIdx+col+r0;
                                    if (area[idx]==(byte)-1) {
                                        flags++;
                                        assigned++;
                                        area[idx] = (byte) z;
                                    }
                                }
                            }

                            // record the tile whose descendants were assigned
                            if (flags>0) {
                                // Here the coarse level-z tile is recorded once when any of its
                                // cells were assigned. A new key is built because quad keeps
                                // changing as the loop advances.
                                modifiedTiles.add(new TileKey(quad));
                            }
                        }
                }
            }
        }
        return assigned;
    }

    public BoundingBox getBounds() {
        return expandedBox;
    }
        
    void adjustView(final MapCamera view,
             final boolean zoom , final boolean twoPointsZoom) {
        if (isAxisAligned()) {
            if (zoom) {
                if (!twoPointsZoom) {
                    final Point c = view.getCenter();
                    double w2 = view.getBoundsWidth();
                    double h2 = view.getBoundsHeight();
                    BoundingBox mview = view.getBounds();
                    // Each side the view overflows caps the width or height at twice the distance
                    // from the fixed center to that edge. Example: c.x 100 and minX 60 limit w2 to
                    // 80.
                    if (mview.minX<expandedBox.minX) {
                        final double w_l = 2.0*(c.x - expandedBox.minX);
                        w2 = w2<=w_l ? w2 : w_l;
                    }
                    if (mview.maxX>expandedBox.maxX) {
                        final double w_h = 2.0*(expandedBox.maxX - c.x);
                        w2 = w2<=w_h ? w2 : w_h;
                    }
                    if (mview.minY<expandedBox.minY) {
                        final double h_l = 2.0*(c.y - expandedBox.minY);
                        h2 = h2<=h_l ? h2 : h_l;
                    }
                    if (mview.maxY>expandedBox.maxY) {
                        final double h_h = 2.0*(expandedBox.maxY - c.y);
                        h2 = h2<=h_h ? h2 : h_h;
                    }
                    // Negative spans, when the center lies outside the box, clamp to a scale of 0.
                    // The smaller ratio is used so both axes fit.
                    final double s2 = Math.max(w2, 0.0) / view.getBoundsWidth();
                    final double s2b = Math.max(h2, 0.0) / view.getBoundsHeight();
                    view.setScale(s2<s2b ? s2 : s2b);
                }
            } else {
                // See if requires scale adjust
                if (!twoPointsZoom && (view.getBoundsWidth()>expandedBox.width() ||
                                        view.getBoundsHeight() >expandedBox.height())) {
                    // Ratios below 1 shrink the view to the box's size on the axis that overflows.
                    // If the view then fits, no shift is needed.
                    final double s1 = view.getBoundsWidth()>expandedBox.width() ? expandedBox.width()/view.getBoundsWidth() : 1.0;
                    final double s2 = view.getBoundsHeight() >expandedBox.height() ? expandedBox.height()/view.getBoundsHeight() : 1.0;
                    view.setScale(s1<s2?s1:s2);
                    if (expandedBox.containsBox(view.getBounds()))
                        return;
                }

                // Shift the view back into the area
                final double factor = twoPointsZoom ? 0.5 : 1.0;

                // Overflow on the min side wins. The max side is checked only when the min side
                // fits.
                final double dx = expandedBox.minX>view.getBounds().minX ? expandedBox.minX - view.getBounds().minX :
                                    expandedBox.maxX<view.getBounds().maxX ? expandedBox.maxX - view.getBounds().maxX : 0;
                final double dy = expandedBox.minY>view.getBounds().minY ? expandedBox.minY - view.getBounds().minY :
                                    expandedBox.maxY<view.getBounds().maxY ? expandedBox.maxY - view.getBounds().maxY : 0;
                view.setCenter(dx*factor, dy*factor);
            }
        } else {
            // Rotated area: work on the view bounds computed by the camera

            // Test min scale
            BoundingBox boxAt0 = new BoundingBox();
            view.computeBounds(boxAt0);
            if (boxAt0.width()>expandedBox.width() || boxAt0.height()>expandedBox.height()) {
                final double s1 = boxAt0.width()>expandedBox.width() ? expandedBox.width()/boxAt0.width() : 1.0;
                final double s2 = boxAt0.height() >expandedBox.height() ? expandedBox.height()/boxAt0.height() : 1.0;
                view.setScale(s1<s2?s1:s2);
                if (expandedBox.containsBox(view.getBounds()))
                    return;
            }

            // Center view back into bounds
            double cx = boxAt0.center().x, cy = boxAt0.center().y;
            final double dx = expandedBox.minX>view.getBounds().minX ? expandedBox.minX - view.getBounds().minX :
                                expandedBox.maxX<view.getBounds().maxX ? expandedBox.maxX - view.getBounds().maxX : 0;
            final double dy = expandedBox.minY>view.getBounds().minY ? expandedBox.minY - view.getBounds().minY :
                                expandedBox.maxY<view.getBounds().maxY ? expandedBox.maxY - view.getBounds().maxY : 0;
            cx = cx + 0.5*dx;
            cy = cy + 0.5*dy;
            view.setCenterPoint(new Point(cx*cosAngle+cy*sinAngle, cy*cosAngle-cx*sinAngle));
        }
    }
    
    void linkSubAreas(ArrayList<MapLayer> areas) {
        if (!linked)
            for (MapLayer area : areas) {
                // The maxLevel test excludes this area itself. The sub-area must also overlap the
                // expanded bounds.
                if (area.maxLevel>maxLevel && this.expandedBox.intersects(area.getBounds())) {
                    //record super area
                    if (maxZoom< area.maxLevel)
                        maxZoom = area.maxLevel;
                    if (subAreas == null)
                        subAreas = new ArrayList<>();
                    subAreas.add(area);

                    //optimize link between subarea
                    if (!area.linked && this.containsArea(area)) {
                        area.subAreas = null;
                        area.linked = true;
                    }
                }
            }
        
        //sort subareas by zoom level (reverse order)
        if (subAreas!=null)
            Collections.sort(subAreas);
    }
    
    public boolean containsPoint(Point p) {
        // The box test is a fast reject; rotated areas also need the point inside the corner
        // polygon.
        return expandedBox.contains(p) && (isAxisAligned() || p.isOnPolygon(corners));
    }
    
    public boolean intersects(MeshBuilder tile) {
        // Zooms outside the range are clamped to the first or last level's envelope, so any zoom
        // can be tested.
        final MeshBuilder z =  tile.zoom < minLevel ? tiles.get(0) :
                    tile.zoom > maxLevel ? tiles.get(maxLevel-minLevel) :
                    tiles.get(tile.zoom-minLevel);
        return tile.intersects(z);
    }
    
    public boolean containsView(MapCamera view) {
        return expandedBox.containsBox(view.getBounds());
    }
    
    double getZoomFor(MapCamera view) {
        if (hasSubAreas()) {
            for (MapLayer sub : subAreas) {
                // The first intersecting sub-area decides, which in sorted order is the one with
                // the highest maxLevel. Without a match the area's own maxLevel applies.
                if (sub.getBounds().intersects(view.getBounds()))
                    return sub.maxLevel;
            }
        }
        return maxLevel;
    }
    
    public Point getCenter() {
        return expandedBox.center();
    }
    
    public boolean containsArea(MapLayer other) {
        return expandedBox.containsBox(other.expandedBox);
    }

    public double getMinY() {
        // Returns the expanded box's height, not a coordinate.
        return expandedBox.height();
    }

    public double getMaxX() {
        // Returns the expanded box's width, not a coordinate.
        return expandedBox.width();
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    double getMaxZoom() {
        return maxZoom;
    }

    public int getMinLevel() {
        return minLevel;
    }

    boolean hasSubAreas() {
        return subAreas != null;
    }

    boolean isLinked() {
        return linked;
    }

    public boolean isClip() {
        return clip;
    }
}
