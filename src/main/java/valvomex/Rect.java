/*
 * Stores a pixel rectangle in public, mutable fields, given either directly or as the span between
 * two opposite corners.
 */
package valvomex;

import java.awt.Point;

/**
 * Axis-aligned rectangle in pixels, used for collisions.
 */
public class Rect {
    public int x;
    public int y;
    public int width;
    public int height;

    public Rect(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /** The rectangle between two corners, in any order. */
    public Rect(Point p1, Point p2) {
        // Corners are normalised: p1 = (10, 5) and p2 = (4, 9) give x = 4, y = 5, width = 6 and
        // height = 4.
        this(Math.min(p1.x, p2.x), Math.min(p1.y, p2.y), Math.abs(p2.x - p1.x), Math.abs(p2.y - p1.y));
    }
}
