package valvomex;

import java.awt.Graphics;

/**
 * Draws the ice overlay on wall corners. Ice is not a {@link Floor} type but an
 * overlay flag of a floor: each iced cell gets a base ice tile (one of three
 * variants, chosen deterministically from the cell coordinates), and the skin's
 * wall cutout is drawn on top, quadrant by quadrant.
 *
 * <p>The base tile is taken from a sprite that repeats every {@link #BASE_CELLS}
 * cells per axis, so the source region depends on the absolute cell coordinate.
 */
public final class IceOverlay {
    /** {@code ICE_BASE_4}, {@code ICE_BASE_5}, {@code ICE_BASE_6} */
    static final int[] BASE_SHEETS = {4, 5, 6};
    public static final int VARIANTS = BASE_SHEETS.length;
    /** Repeat period of the base ice sprite, in cells. */
    static final int BASE_CELLS = 4;
    private static final String BASE_PREFIX = "ICE_BASE_";

    private IceOverlay() {
    }

    /** True if the skin can apply ice overlays. */
    public static boolean supports(Engine.Skin skin) {
        // True for every non-null skin, because the switch below returns a name for each constant.
        return cutoutSpriteName(skin) != null;
    }

    /** Base sheet number for the cell, one of {@link #BASE_SHEETS}. */
    public static int variantFor(int x, int y) {
        // The hash may overflow to a negative int, and floorMod still yields an index of 0..2. The
        // same cell always gets the same variant.
        return BASE_SHEETS[Math.floorMod(x * 73856093 ^ y * 19349663, VARIANTS)];
    }

    public static String baseSpriteName(int variant) {
        return BASE_PREFIX + variant;
    }

    /** Skin-specific resource name for the ice wall cutout, or {@code null} for a {@code null} skin. */
    public static String cutoutSpriteName(Engine.Skin skin) {
        if (skin == null) {
            return null;
        }
        return switch (skin) {
            case sDefault -> "ICE_CUT_DEFAULT";
            case sSand -> "ICE_CUT_SAND";
            case sRock -> "ICE_CUT_ROCK";
            case sWood -> "ICE_CUT_WOOD";
        };
    }

    /**
     * Pixel offset into the base sprite for the given cell, repeating every
     * {@link #BASE_CELLS} cells.
     */
    static int baseOffset(int cell, int cellSize) {
        // floorMod keeps negative cells in the 0..3 period. With cellSize 32: cell 5 gives 32, and
        // cell -1 gives 96.
        return Math.floorMod(cell, BASE_CELLS) * cellSize;
    }

    /** True if any of the four tiles adjacent to the corner "(tx,ty)" has an ice overlay. */
    static boolean touchesIce(Level level, int tx, int ty) {
        // These are the four cells meeting at the corner: tx-1..tx by ty-1..ty. A null floor
        // counts as no ice.
        for (int cellX = tx - 1; cellX <= tx; cellX++) {
            for (int cellY = ty - 1; cellY <= ty; cellY++) {
                Floor floor = level.getFloor(cellX, cellY);
                if (floor != null && floor.hasIceOverlay()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Tiles that get base ice under the cutout: iced floors and also wall and
     * glass wall tiles, so the wall quadrants have no gaps.
     */
    private static boolean isIced(Floor floor) {
        if (floor == null) {
            return false;
        }
        // Wall and glass wall cells also get base ice, so the cutout quadrants over them have no
        // gaps.
        return floor.hasIceOverlay() || floor.getType() == TypeFloor.WALL || floor.getType() == TypeFloor.STENA_GLASS;
    }

    /**
     * Draws the ice overlay of corner {@code (tx,ty)} at screen position {@code (x,y)}.
     * Nothing is drawn unless one of the four adjacent tiles has ice. For every
     * iced quadrant the matching quarter of the base ice tile is drawn first,
     * then the matching quadrant of the skin's cutout.
     */
    public static void drawCorner(Graphics g, Level level, int tx, int ty, int x, int y) {
        // A null skin has no cutout, so nothing is drawn.
        String cutoutName = cutoutSpriteName(level.getSkin());
        if (cutoutName == null) {
            return;
        }
        if (!touchesIce(level, tx, ty)) {
            return;
        }

        Sprite cutout = level.sprites().byName(cutoutName);
        int tileCode = level.getTileCode(tx, ty, TypeFloor.WALL);
        for (int halfX = 0; halfX <= 1; halfX++) {
            for (int halfY = 0; halfY <= 1; halfY++) {
                int cellX = tx - 1 + halfX;
                int cellY = ty - 1 + halfY;
                if (!isIced(level.getFloor(cellX, cellY))) {
                    continue; // no ice in this quadrant
                }
                // The cutout's own size is used as the cell size of the base sprite.
                int halfWidth = cutout.width / 2;
                int halfHeight = cutout.height / 2;
                // (1 - halfX) takes the far half of the cell. The left quadrant belongs to the
                // cell left of the corner, so that cell's right half is shown. Example: cellX 5,
                // width 32 gives 32 + 16 = 48.
                int sourceX = baseOffset(cellX, cutout.width) + (1 - halfX) * halfWidth;
                int sourceY = baseOffset(cellY, cutout.height) + (1 - halfY) * halfHeight;
                Sprite base = level.sprites().byName(baseSpriteName(variantFor(cellX, cellY)));
                base.showRegion(g, x + halfX * halfWidth, y + halfY * halfHeight,
                        sourceX, sourceY, halfWidth, halfHeight);
                // The cutout quadrant is drawn with the corner's wall tile code.
                cutout.showTileQuadrant(g, x, y, tileCode, halfX, halfY);
            }
        }


    }
}
