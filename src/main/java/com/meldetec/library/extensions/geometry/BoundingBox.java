package com.meldetec.library.extensions.geometry;

/**
 * Axis-aligned bounding rectangle
 */
public class BoundingBox {
    /**
     * Nothing enforces min <= max except include, union and setFromPoints, which only widen.
     */
    public double minX;
    public double minY;
    public double maxX;
    public double maxY;

    public BoundingBox() {
        // A zero-size box at the origin. include on it keeps the origin inside.
        this.minX = this.minY = this.maxX = this.maxY = 0d;
    }

    public BoundingBox(double x0, double y0, double x1, double y1) {
        this.minX = x0;
        this.minY = y0;
        this.maxX = x1;
        this.maxY = y1;
    }

    public BoundingBox(BoundingBox copy) {
        this.minX = copy.minX;
        this.minY = copy.minY;
        this.maxX = copy.maxX;
        this.maxY = copy.maxY;
    }

    /**
     * Returns the geometric centre of the box
     *
     * @return Point
     */
    public Point center() {
        double x = (this.maxX + this.minX) * 0.5;
        double y = (this.maxY + this.minY) * 0.5;
        return new Point(x, y);
    }

    /**
     * Returns a new box with every side moved inwards by the given amount
     *
     * @param l amount to move each side
     * @return new box
     */
    public BoundingBox inflate(double l) {
        // Positive l shrinks the box and negative l grows it. l larger than half the width leaves
        // minX > maxX.
        return new BoundingBox(this.minX + l, this.minY + l, this.maxX - l, this.maxY - l);
    }

    /**
     * Extends the bounds of the rectangle so that it includes the given point
     *
     * @param x x coordinate
     * @param y y coordinate
     */
    public void include(double x, double y) {
        // The else-if holds while minX <= maxX, because a value below minX cannot also exceed
        // maxX.
        if (x < this.minX) {
            this.minX = x;
        } else if (x > this.maxX) {
            this.maxX = x;
        }
        if (y < this.minY) {
            this.minY = y;
        } else if (y > this.maxY) {
            this.maxY = y;
        }
    }

    /**
     * Sets the bounds of the rectangle
     *
     * @param left left pixel
     * @param top top pixel
     * @param right  right pixel
     * @param bottom bottom pixel
     */
    public void setBounds(double left, double top, double right, double bottom) {
        this.minX = left;
        // minY receives top here, while topLeft treats maxY as the top.
        this.minY = top;
        this.maxX = right;
        this.maxY = bottom;
    }

    public void setAround(Point center, double size) {
        // size is half the side: size 10 gives a 20 × 20 box.
        this.minX = center.x - size;
        this.minY = center.y - size;
        this.maxX = center.x + size;
        this.maxY = center.y + size;
    }

    public void setFromPoints(Point[] points) {
        // A null or empty array leaves the box unchanged. Seeding with the first point keeps the
        // old bounds out of the result.
        if (points != null && points.length > 0) {
            this.minX = points[0].x;
            this.minY = points[0].y;
            this.maxX = this.minX;
            this.maxY = this.minY;
            for (int i = 1; i < points.length; i++) {
                include(points[i].x, points[i].y);
            }
        }
    }

    /**
     * Contains point
     *
     * @param pt point
     * @return true if contains
     */
    public boolean contains(Point pt) {
        // Closed test: points on an edge count as inside.
        return !(pt.x < this.minX || pt.x > this.maxX ||
                pt.y < this.minY || pt.y > this.maxY);

    }

    public boolean containsBox(BoundingBox other) {
        return !(other.minX < this.minX || other.maxX > this.maxX || other.maxY > this.maxY || other.minY < this.minY);

    }

    public double height() {
        return this.maxY - this.minY;
    }

    public BoundingBox scaleBy(double factor) {
        // Each side moves outwards by factor × the full extent. Width 10 with factor 0.5 becomes
        // 20.
        double wF = (this.maxX - this.minX) * factor;
        double hF = (this.maxY - this.minY) * factor;
        return new BoundingBox(this.minX - wF, this.minY - hF,
                this.maxX + wF, this.maxY + hF);
    }

    public boolean almostEquals(BoundingBox other) {
        return Math.abs(other.minX - this.minX) < 0.0001 && Math.abs(other.maxX - this.maxX) < 0.0001 &&
                Math.abs(other.minY - this.minY) < 0.0001 && Math.abs(other.maxY - this.maxY) < 0.0001;
    }

    public Point topLeft() {
        // Here y grows upwards, so the top is maxY.
        return new Point(this.minX, this.maxY);
    }

    // TODO check touch without intersect
    public boolean intersects(BoundingBox bBox) {
        // Strict comparisons: boxes that only share an edge do not intersect.
        return bBox.maxX > this.minX && bBox.minX < this.maxX &&
                bBox.minY < this.maxY && bBox.maxY > this.minY;
    }

    public double width() {
        return this.maxX - this.minX;
    }

    public void set(BoundingBox other) {
        this.minX = other.minX;
        this.minY = other.minY;
        this.maxX = other.maxX;
        this.maxY = other.maxY;
    }

    /**
     * Only widens the box, never narrows it.
     */
    public void union(BoundingBox other) {

        if (this.minX > other.minX) {
            this.minX = other.minX;
        }
        if (this.maxX < other.maxX) {
            this.maxX = other.maxX;
        }
        if (this.minY > other.minY) {
            this.minY = other.minY;
        }
        if (this.maxY < other.maxY) {
            this.maxY = other.maxY;
        }
    }

    @Override public boolean equals(Object other) {
        // Equal when each side differs by less than 0.0001.
        return other instanceof BoundingBox && almostEquals((BoundingBox)other);
    }

    @Override public int hashCode() {
        // equals allows a tolerance, so no hash of the coordinates can agree with it; every box
        // shares one hash.
        return 0;
    }
}
