package com.meldetec.library.extensions.geometry;

/**
 * Coordinates in WGS84 Datum / EPSG:4326
 * Helpers to create from / to Mercator
 */
public class LatLng {
    public double lng;
    public double lat;

    /**
     * Constructor
     *
     * @param longitude double
     * @param latitude  double
     */
    public LatLng(double longitude, double latitude) {
        this.lng = longitude;
        this.lat = latitude;
    }

    /**
     * Creates a 2d point from a single string with both coordinates separated by ;
     *
     * @param coordinate String with coordinates separated by ; "lng;lat"
     */
    public LatLng(String coordinate) {
        // A null string or one with fewer than two fields leaves both coordinates at 0. A
        // non-numeric field throws NumberFormatException.
        if (coordinate != null) {
            String[] fields = coordinate.split(";");
            if (fields.length >= 2) {
                this.lng = Double.parseDouble(fields[0]);
                this.lat = Double.parseDouble(fields[1]);
            }
        }
    }

    /**
     * Function to create a 2d point from a mercator point
     *
     * @param xMercator x
     * @param yMercator y
     * @return new 2d point
     */
    public static LatLng fromMercator(double xMercator, double yMercator) {
        // Maps y linearly to an angle in [-PI, PI] across the world span. atan(sinh(angle))
        // inverts the Mercator latitude. Example: y = 0 gives an angle of 0 and latitude 0. x is
        // divided by metres per degree, which is 40075016.68557849 / 360.
        double lngrad = Projection.PI - Projection.TWO_PI * ((20037508.342789244 - yMercator) / 40075016.68557849);
        return new LatLng(
                (xMercator / 111319.49079327358),
                // 180.0 / PI = 57.295779513082320876798154814105
                57.295779513082320876798154814105 * Math.atan(0.5 * (Math.exp(lngrad) - Math.exp(-lngrad)))
        );
    }

    /**
     * Returns distance in meters to other 2d point
     *
     * @param otherlng X coordinate for other 2d point
     * @param otherlat Y coordinate for other 2d point
     * @return double
     */
    public double distanceTo(double otherlng, double otherlat) {
        // Haversine terms. 0.017453292519943295 is PI / 180.
        double dlng = Math.sin((otherlng - this.lng) * 0.5 * 0.017453292519943295);
        double dlat = Math.sin((otherlat - this.lat) * 0.5 * 0.017453292519943295);
        double c = dlat * dlat
                + Math.cos(this.lat * 0.017453292519943295) * Math.cos(otherlat * 0.017453292519943295) * dlng * dlng;
        // atan2 yields half the central angle, so multiplying by the diameter 12756274 (2 ×
        // 6378137 m) gives the arc length in metres.
        return Math.atan2(Math.sqrt(c), Math.sqrt(1 - c)) * 12756274;
    }

    /**
     * Returns distance in meters to other 2d point
     *
     * @param otherPoint other 2d point
     * @return double
     */
    public double distanceTo(LatLng otherPoint) {
        return distanceTo(otherPoint.lng, otherPoint.lat);
    }

    /**
     * Returns point as mercator (inverse of fromMercator)
     *
     * @return new Mercator Point
     */

    public Point toMercator() {
        return Point.fromLatLng(lng, lat);
    }

    /**
     * Changes values by those from a mercator point
     * @param wPoint mercator point
     */
    public void setFromMercator(Point wPoint) {
        // Same conversion as fromMercator, written in place.
        double lngrad = Projection.PI - Projection.TWO_PI * ((20037508.342789244 - wPoint.y) / 40075016.68557849);
        lng = wPoint.x / 111319.49079327358;
        // 180.0 / PI = 57.295779513082320876798154814105
        lat = 57.295779513082320876798154814105 * Math.atan(0.5 * (Math.exp(lngrad) - Math.exp(-lngrad)));
    }

    /**
     * true if coordinates are near
     * @param lng longitude
     * @param lat latitude
     * @return true if both coordinates differ by less than 9.259259e-07 degrees
     */
    public boolean isNear(double lng, double lat) {
        // The tolerance applies to each axis separately, in degrees.
        return Math.abs(lng - this.lng) < 9.259259e-07 && Math.abs(lat - this.lat) < 9.259259e-07;
    }

    public void set(double lng, double lat) {
        this.lng = lng;
        this.lat = lat;
    }

    @Override public boolean equals(Object other) {
        // Equal when each coordinate differs by less than 1e-9 degrees.
        return other instanceof LatLng &&
                Math.abs(this.lng - ((LatLng)other).lng) < 0.000000001 &&
                Math.abs(this.lat - ((LatLng)other).lat) < 0.000000001;
    }

    @Override public int hashCode() {
        // equals compares with a tolerance, so no hash derived from the coordinates can keep
        // equal points in the same bucket. A constant hash stays consistent with equals.
        return 0;
    }
}
