package valvomex.input;

import valvomex.Enemy;
import valvomex.Floor;
import valvomex.Item;
import valvomex.Level;
import valvomex.Player;
import valvomex.TypeFloor;

/**
 * Discretized tile-based state for the reinforcement-learning controller.
 * The encoding packs these components into one int, MSB to LSB:
 *
 *   walls (4^4 = 256) | goal dir (9) | enemy composite (25x9 = 225)
 *      | facing (5) | hasBowlball (2) | hasBomb (2) | shield (2) | exit (2)
 *
 *   = 256*9*225*5*2*2*2*2 = 41 472 000 states
 *
 * Facing is the code of {@link valvomex.Player#getLastDirection()}
 * (0 = none). The enemy composite folds the two nearest live enemies'
 * projected positions: the nearest contributes its compass direction x
 * 3-level distance, the second its direction only.
 */
public class StateEncoder {
    private static final int ENEMY_ADJ = 1;   // Manhattan distance <= 1
    private static final int ENEMY_NEAR = 4;

    private final Player player;
    private final Level level;

    public StateEncoder(Player player, Level level) {
        this.player = player;
        this.level = level;
    }

    public int encode() {
        int lx = player.getLX();
        int ly = player.getLY();

        // Each side takes two bits, in the order up, down, left, right; a wall only above gives
        // 2*64 = 128, within the range 0..255.
        int walls = 0;
        walls = walls * 4 + terrainCode(lx, ly - 1);   // up
        walls = walls * 4 + terrainCode(lx, ly + 1);   // down
        walls = walls * 4 + terrainCode(lx - 1, ly);   // left
        walls = walls * 4 + terrainCode(lx + 1, ly);   // right

        int goalDir = goalDirection(lx, ly);
        int enemy = enemyComposite(lx, ly);
        int facing = facingCode();
        int hasBall = player.items.contains(Item.BOWLBALL) ? 1 : 0;
        int hasBomb = player.items.contains(Item.BOMB) ? 1 : 0;
        int shield = (player.canTakeShield() && !player.isUndead()) ? 0 : 1;
        int exitOpen = level.opened() ? 1 : 0;

        int s = walls;
        // The largest state is 41 471 999, which fits in an int; adding a component means
        // rechecking that product.
        s = s * 9 + goalDir;
        s = s * 225 + enemy;
        s = s * 5 + facing;
        s = s * 2 + hasBall;
        s = s * 2 + hasBomb;
        s = s * 2 + shield;
        s = s * 2 + exitOpen;
        return s;
    }

    /** 0=walkable, 1=glass, 2=wall (STENA, WALL, STENA_FIRE), 3=anything else
     *  or outside the level */
    private int terrainCode(int x, int y) {
        // Bounds are checked before getFloor, so tiles at the edge never index outside the grid.
        if (x < 0 || x >= level.sizeX || y < 0 || y >= level.sizeY) return 3;
        Floor f = level.getFloor(x, y);
        if (isWalkable(f)) return 0;
        TypeFloor t = f.getType();
        if (t == TypeFloor.STENA_GLASS) return 1;
        if (t == TypeFloor.STENA || t == TypeFloor.WALL || t == TypeFloor.STENA_FIRE) return 2;
        return 3;
    }

    /** Passable floor, or a door whose key is among the level's common items. */
    private boolean isWalkable(Floor f) {
        if (f.test()) return true;
        Item key = switch (f.getType()) {
            case DOOR_RED -> Item.KEY_RED;
            case DOOR_GREEN -> Item.KEY_GREEN;
            case DOOR_BLUE -> Item.KEY_BLUE;
            case DOOR_YELLOW -> Item.KEY_YELLOW;
            default -> null;
        };
        return key != null && level.getCommonItems().contains(key);
    }

    /** Compass direction to the nearest uncollected diamond; if there is none
     *  and the level is opened, to the nearest exit tile. */
    private int goalDirection(int lx, int ly) {
        int gx = -1, gy = -1;
        int bestDist = Integer.MAX_VALUE;
        // The whole grid is scanned on every decision. With x as the outer loop, ties keep the
        // smallest x, then the smallest y.
        for (int x = 0; x < level.sizeX; x++) {
            for (int y = 0; y < level.sizeY; y++) {
                if (level.getFloor(x, y).getLastItem() == Item.DIAMANT) {
                    int d = Math.abs(x - lx) + Math.abs(y - ly);
                    if (d < bestDist) {
                        bestDist = d;
                        gx = x;
                        gy = y;
                    }
                }
            }
        }
        // bestDist is still MAX_VALUE here, because no diamond was found.
        if (gx < 0 && level.opened()) {
            for (int x = 0; x < level.sizeX; x++) {
                for (int y = 0; y < level.sizeY; y++) {
                    if (level.getFloor(x, y).getType() == TypeFloor.EXIT) {
                        int d = Math.abs(x - lx) + Math.abs(y - ly);
                        if (d < bestDist) {
                            bestDist = d;
                            gx = x;
                            gy = y;
                        }
                    }
                }
            }
        }
        // 0 covers both no diamond with the level closed and no exit tile found.
        if (gx < 0) return 0;
        return compass(gx - lx, gy - ly);
    }

    /** Enemy composite (0..224): one-tile-projected positions of the two
     *  nearest live enemies. code1 = 0 (no enemy) or
     *  1 + (compass 1..8 - 1)*3 + distBucket (0 = adjacent, 1 = near, 2 = far).
     *  code2 = 0 (second none or beyond ENEMY_NEAR) or its compass 1..8. */
    private int enemyComposite(int lx, int ly) {
        int nx = -1, ny = -1, nDist = Integer.MAX_VALUE;
        int sx = -1, sy = -1, sDist = Integer.MAX_VALUE;
        for (Enemy e : level.enemies) {
            if (!e.isAlive()) continue;
            // The position is projected one tile along the sign of the speed, so a moving enemy is
            // seen where it is heading.
            int px = e.getLX() + Integer.signum(e.getSpeedX());
            int py = e.getLY() + Integer.signum(e.getSpeedY());
            int d = Math.abs(px - lx) + Math.abs(py - ly);
            // A new nearest enemy demotes the old one to second; an enemy at equal distance goes
            // to second.
            if (d < nDist) {
                sDist = nDist;
                sx = nx;
                sy = ny;
                nDist = d;
                nx = px;
                ny = py;
            } else if (d < sDist) {
                sDist = d;
                sx = px;
                sy = py;
            }
        }

        int code1 = 0;
        if (nx >= 0) {
            int dir = compass(nx - lx, ny - ly);
            if (dir == 0) dir = 1;   // same tile counts as up
            int bucket = nDist <= ENEMY_ADJ ? 0 : nDist <= ENEMY_NEAR ? 1 : 2;
            // Example: the nearest enemy NE at distance 3 gives 1 + 3 + 1 = 5, a second enemy W
            // within 4 gives 7, and the composite is 5*9 + 7 = 52. The maximum is 24*9 + 8 = 224.
            code1 = 1 + (dir - 1) * 3 + bucket;
        }

        int code2 = 0;
        if (sx >= 0 && sDist <= ENEMY_NEAR) {
            int dir = compass(sx - lx, sy - ly);
            if (dir == 0) dir = 1;
            code2 = dir;
        }
        return code1 * 9 + code2;
    }

    private int facingCode() {
        // This uses its own order, not Direction's ordinal; any other direction, such as STOP,
        // maps to 0.
        return switch (player.getLastDirection()) {
            case DOWN -> 1;
            case UP -> 2;
            case LEFT -> 3;
            case RIGHT -> 4;
            default -> 0;
        };
    }

    /** 8-direction compass of a delta: 1 up (N), 2 up-right (NE), 3 right (E),
     *  4 down-right (SE), 5 down (S), 6 down-left (SW), 7 left (W),
     *  8 up-left (NW); 0 = same tile. */
    private int compass(int dx, int dy) {
        // Only signs count, so (3, -1) and (1, -1) both give 2. y grows downward, so a negative dy
        // means up.
        int sx = Integer.signum(dx);
        int sy = Integer.signum(dy);
        if (sx == 0 && sy == 0) return 0;
        if (sx == 0 && sy < 0) return 1;
        if (sx > 0 && sy < 0) return 2;
        if (sx > 0 && sy == 0) return 3;
        if (sx > 0 && sy > 0) return 4;
        if (sx == 0 && sy > 0) return 5;
        if (sx < 0 && sy > 0) return 6;
        if (sx < 0 && sy == 0) return 7;
        return 8;
    }
}
