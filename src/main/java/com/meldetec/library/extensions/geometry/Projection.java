package com.meldetec.library.extensions.geometry;

public class Projection {
    public static double PI = 3.1415926535897932384626433832795;
    public static double TWO_PI = PI * 2;
    public static double HALF_PI = PI * 0.5;
    public static double QUARTER_PI = PI * 0.25;
    public static double INV_LN2 = 1 / Math.log(2);
    public static double[] RESOLUTIONS = computeResolutions();

    public Projection() {
    }

    public static double[] computeResolutions() {
        double[] res = new double[28];
        for (int i = 0; i < 28; i++) {
            // Tile units per metre at zoom i, for zoom 0 through 27. At zoom 0 the whole
            // 40075016.68557849 m world span is 1 unit, and each level doubles that.
            res[i] = Math.pow(2, i) / 40075016.68557849;
        }
        return res;
    }
}
