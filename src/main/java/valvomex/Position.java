/*
 * Holds an immutable pair of grid cell coordinates, read back through getX and getY.
 */
package valvomex;

/**
 * A cell position on the level grid.
 */
public class Position {
    private final int x;
    private final int y;

    public Position(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }
}
