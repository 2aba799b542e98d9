package com.meldetec.library.extensions.geometry;

/**
 * Mercator Projection / EPSG:102113 or EPSG:102100
 */
public class Point {

    public double x;
    public double y;

    public Point(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public Point(Point point) {
        this.x = point.x;
        this.y = point.y;
    }

    /**
     * Gets the geographical point from a screen tile coordinate and a zoom level
     *
     * @param x    screen column (x)
     * @param y    screen row (y)
     * @param rank zoom level
     * @return new 2d point
     */
    public static Point fromTile(double x, double y, int rank) {
        double[] resolutions = Projection.RESOLUTIONS;
        // Tile units divided by the resolution give metres from the top-left corner. These are
        // shifted so the origin is the world centre and y grows north. rank must be between 0 and
        // 27. Example: rank 0 with (0.5, 0.5) gives (0, 0).
        return new Point(
                x / resolutions[rank] - 20037508.342789244,
                20037508.342789244 - y / resolutions[rank]);
    }

    /**
     * Function to create a mercator point from latlng
     *
     * @param lng double
     * @param lat double
     * @return new mercator point
     */

    public static Point fromLatLng(double lng, double lat) {
        // Forward Mercator. At lat 0, tan(PI/4) = 1 and its log is 0, so y = 20037508.34 - 0.5 ×
        // 40075016.69 = 0. Latitude ±90 makes y infinite.
        return new Point(
                lng * 111319.49079327358,
                20037508.342789244 - (0.5 - (Math.log(Math.tan(Projection.QUARTER_PI + (0.5 * lat * 0.017453292519943295))) / Projection.TWO_PI)) * 40075016.68557849
        );
    }

    /**
     * Gives current point coordinates in LatLng format (inverse of fromLatLng)
     *
     * @return new 2d point
     */
    public LatLng toLatLng() {
        return LatLng.fromMercator(x, y);
    }

    public void offset(double x, double y) {
        this.x += x;
        this.y += y;
    }

    public void setFromLatLng(LatLng latlng) {
        this.x = latlng.lng * 111319.49079327358;
        this.y = 20037508.342789244 - (0.5 - (Math.log(Math.tan(Projection.QUARTER_PI + (0.5 * latlng.lat * 0.017453292519943295))) / Projection.TWO_PI)) * 40075016.68557849;
    }

    public boolean almostEquals(Point other) {
        return Math.abs(this.x - other.x) < 0.0001 && Math.abs(this.y - other.y) < 0.0001;
    }

    /**
     * Always returns false.
     */
    public boolean isOnPolygon(Point[] polygon) {
        return false;
    }

    public double mercatorScale() {
        // Recovers the latitude at y and returns cos(lat): 1 at the equator and 0.5 at 60°.
        // Multiplying Mercator lengths by it approximates ground metres.
        double _eqlat = Projection.PI - Projection.TWO_PI * ((20037508.342789244 - this.y) / 40075016.68557849);
        return Math.abs(Math.cos(Math.atan(0.5 * (Math.exp(_eqlat) - Math.exp(-_eqlat)))));
    }

    public double distanceTo(Point other) {
        double dx = this.x - other.x;
        double dy = this.y - other.y;
        return Math.sqrt(dx * dx + dy * dy);
    }

    public double scaledDistanceTo(Point other) {
        // Approximate ground distance, scaled by the cosine of the mean latitude of both points.
        // It is suited to short spans.
        return distanceTo(other) * scaleFactorTo(other);
    }

    public void set(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double scaleFactorTo(Point other) {
        double sLat = Projection.PI - Projection.TWO_PI * ((20037508.342789244 - this.y) / 40075016.68557849);
        double dLat = Projection.PI - Projection.TWO_PI * ((20037508.342789244 - other.y) / 40075016.68557849);
        double lat0 = Math.atan(0.5 * (Math.exp(sLat) - Math.exp(-sLat)));
        double lat1 = Math.atan(0.5 * (Math.exp(dLat) - Math.exp(-dLat)));
        // abs keeps the factor non-negative.
        return Math.abs(Math.cos((lat0 + lat1) * 0.5));
    }

    /**
     * Skips the square root. Comparing squared distances gives the same order.
     */
    public double squaredDistanceTo(Point other) {
        double dx = this.x - other.x;
        double dy = this.y - other.y;
        return dx * dx + dy * dy;
    }

    @Override
    public boolean equals(Object other) {
        // Equal when each axis differs by less than 0.0001 units.
        return other instanceof Point && this.almostEquals((Point) other);
    }

    /**
     * Copies coordinates from another point
     *
     * @param point Point to be copied
     */
    public void copyFrom(Point point) {
        this.x = point.x;
        this.y = point.y;
    }
}
