/*
 * Decides, from the BFS distance field and each enemy's cell, speed sign and footprint, whether
 * enemies count as threats and which step moves away from them. An enemy's next anchor is guessed
 * as one cell along the sign of its speed, or its current cell when that step is not walkable, and
 * its footprint offsets are laid over either anchor. isThreat, inThreatLane and fireDrivesFlee
 * filter the level's live enemies in anyThreat and fleeDirection, while fireThreatensCell answers
 * a per-cell question for fires only. Nothing is cached between calls, so each answer reflects the
 * level and player at call time.
 */
package valvomex.input;

import java.util.ArrayList;
import java.util.List;

import valvomex.Direction;
import valvomex.Enemy;
import valvomex.Fire;
import valvomex.Level;
import valvomex.Player;
import valvomex.TypeEnemy;

/**
 * Threat heuristics backed by the precomputed BFS field: which cells an
 * enemy endangers, which enemies justify fleeing, and which direction
 * escapes the nearest threat. Stateless over the live level and player.
 */
final class ThreatModel {

    private static final int DEFAULT_DANGER_DISTANCE = 3;
    private static final int CONTACT_DISTANCE = 1;
    private static final int FIRE_WAIT_DISTANCE = 3;

    private final Player player;
    private final Level level;
    private final AiPathfinder pathfinder;

    ThreatModel(Player player, Level level, AiPathfinder pathfinder) {
        this.player = player;
        this.level = level;
        this.pathfinder = pathfinder;
    }

    /**
     * Radius in BFS steps beyond which an enemy that is not in contact is ignored by isThreat:
     * FLAME reaches 5, WORM and TAIL only 2, and null or any other type 3.
     */
    int dangerDistanceFor(TypeEnemy t) {
        if (t == null) return DEFAULT_DANGER_DISTANCE;
        return switch (t) {
            case FLAME -> 5;
            case WORM, TAIL -> 2;
            default -> DEFAULT_DANGER_DISTANCE;
        };
    }

    boolean isWeaponVulnerable(Enemy e) {
        return e.isKillable();
    }

    /**
     * True when the shield cannot be taken or the player is undead; fireThreatensCell then reports
     * no fire danger at all.
     */
    boolean playerProtected() {
        return !player.canTakeShield() || player.isUndead();
    }

    /**
     * Uses only the sign of each speed component, so speed 4 and speed 1 both predict one cell,
     * and two nonzero components predict a diagonal step. An enemy at (5,3) with speedX -2
     * predicts (4,3) unless isWalkable rejects that cell, in which case it stays at (5,3).
     */
    int[] predictEnemyCell(Enemy e) {
        int ex = e.getLX();
        int ey = e.getLY();
        int dx = Integer.signum(e.getSpeedX());
        int dy = Integer.signum(e.getSpeedY());
        if (dx == 0 && dy == 0) return new int[]{ex, ey};
        int px = ex + dx;
        int py = ey + dy;
        if (!pathfinder.isWalkable(px, py, ex, ey)) return new int[]{ex, ey};
        return new int[]{px, py};
    }

    List<int[]> predictEnemyCells(Enemy e) {
        int[] anchor = predictEnemyCell(e);
        return footprintAt(anchor[0], anchor[1], e);
    }

    List<int[]> currentEnemyCells(Enemy e) {
        return footprintAt(e.getLX(), e.getLY(), e);
    }

    /**
     * Each offset is shifted by the anchor without bounds checks, so callers that index the grid
     * must skip off-level cells.
     */
    private List<int[]> footprintAt(int ax, int ay, Enemy e) {
        List<int[]> cells = new ArrayList<>();
        for (int[] off : e.footprintOffsets()) {
            cells.add(new int[]{ax + off[0], ay + off[1]});
        }
        return cells;
    }

    /**
     * A vertical fire threatens only its predicted column, and a horizontal one only its predicted
     * row or the row above it; every other enemy type passes the lane test on every cell.
     */
    boolean inThreatLane(Enemy e, int lx, int ly) {
        if (e instanceof Fire fire) {
            int[] anchor = predictEnemyCell(e);
            int ex = anchor[0];
            int ey = anchor[1];
            if (fire.vertical) return ex == lx;
            return ly == ey || ly == ey - 1;
        }
        return true;
    }

    /**
     * Within contact distance 1 an enemy is always a threat, and beyond its danger radius never
     * is. In between it is a threat only if its predicted footprint is strictly nearer than its
     * current one, so a worm at distance 2 stepping to 1 counts, while one stepping away does not.
     */
    boolean isThreat(Enemy e, AiPathfinder.BfsResult bfs) {
        int cur = minDistOver(currentEnemyCells(e), bfs);
        if (cur <= CONTACT_DISTANCE) return true;
        if (cur > dangerDistanceFor(e.getType())) return false;
        int pred = minDistOver(predictEnemyCells(e), bfs);
        return pred < cur;
    }

    /**
     * Returns Integer.MAX_VALUE for an empty list or all off-grid cells, which isThreat then
     * rejects as beyond any danger radius.
     */
    int minDistOver(List<int[]> cells, AiPathfinder.BfsResult bfs) {
        int best = Integer.MAX_VALUE;
        for (int[] c : cells) {
            int cx = c[0];
            int cy = c[1];
            if (cx < 0 || cx >= level.sizeX || cy < 0 || cy >= level.sizeY) continue;
            best = Math.min(best, bfs.dist()[cx][cy]);
        }
        return best;
    }

    /**
     * Same filter chain as fleeDirection but returns at the first enemy that passes it; a fire
     * must also pass fireDrivesFlee for the given route.
     */
    boolean anyThreat(int lx, int ly, AiPathfinder.BfsResult bfs, List<int[]> route) {
        for (Enemy e : level.enemies) {
            if (!e.isAlive() || !inThreatLane(e, lx, ly) || !isThreat(e, bfs)) continue;
            if (e instanceof Fire fire && !fireDrivesFlee(fire, route, bfs)) continue;
            return true;
        }
        return false;
    }

    Direction fleeDirection(int lx, int ly, AiPathfinder.BfsResult bfs, List<int[]> route) {
        int closestDist = Integer.MAX_VALUE;
        int enemyX = -1;
        int enemyY = -1;
        Enemy closest = null;
        for (Enemy e : level.enemies) {
            if (!e.isAlive() || !inThreatLane(e, lx, ly) || !isThreat(e, bfs)) continue;
            if (e instanceof Fire fire && !fireDrivesFlee(fire, route, bfs)) continue;
            // Keeps the single nearest in-bounds footprint cell over all qualifying enemies; on
            // ties the first one found wins.
            for (int[] cell : currentEnemyCells(e)) {
                int cx = cell[0];
                int cy = cell[1];
                if (cx < 0 || cx >= level.sizeX || cy < 0 || cy >= level.sizeY) continue;
                int dist = bfs.dist()[cx][cy];
                if (dist < closestDist) {
                    closestDist = dist;
                    enemyX = cx;
                    enemyY = cy;
                    closest = e;
                }
            }
        }
        // No qualifying enemy had an in-bounds cell.
        if (enemyX < 0) return null;
        if (closest instanceof Fire fire) {
            Direction esc = fireEscape(fire, lx, ly);
            if (esc != null) return esc;
        }
        // Candidates are the moves away from the nearest cell on each axis, then a sideways step.
        // Player (4,4) and enemy cell (2,4) give dx 2 and dy 0, so the list is RIGHT, then DOWN.
        int dx = lx - enemyX;
        int dy = ly - enemyY;
        List<Direction> candidates = new ArrayList<>();
        if (dx > 0) candidates.add(Direction.RIGHT);
        else if (dx < 0) candidates.add(Direction.LEFT);
        if (dy > 0) candidates.add(Direction.DOWN);
        else if (dy < 0) candidates.add(Direction.UP);
        if (Math.abs(dx) >= Math.abs(dy)) {
            candidates.add(dy >= 0 ? Direction.DOWN : Direction.UP);
        } else {
            candidates.add(dx >= 0 ? Direction.RIGHT : Direction.LEFT);
        }
        // The first walkable candidate wins; null if none is walkable.
        for (Direction dir : candidates) {
            int nx = lx + AiPathfinder.dirX(dir);
            int ny = ly + AiPathfinder.dirY(dir);
            if (pathfinder.isWalkable(nx, ny, lx, ly)) return dir;
        }
        return null;
    }

    /**
     * Tries the two sides across the fire's travel axis in order, LEFT before RIGHT or UP before
     * DOWN, and accepts a walkable step that leaves the fire's lane.
     */
    Direction fireEscape(Fire fire, int lx, int ly) {
        Direction[] perp = fire.vertical
                ? new Direction[]{Direction.LEFT, Direction.RIGHT}
                : new Direction[]{Direction.UP, Direction.DOWN};
        for (Direction dir : perp) {
            int nx = lx + AiPathfinder.dirX(dir);
            int ny = ly + AiPathfinder.dirY(dir);
            if (pathfinder.isWalkable(nx, ny, lx, ly) && !inThreatLane(fire, nx, ny)) {
                return dir;
            }
        }
        return null;
    }

    /**
     * A fire forces a flee when there is no route, when it is within contact distance, or when any
     * route cell lies in its lane; otherwise the route can be kept.
     */
    boolean fireDrivesFlee(Fire fire, List<int[]> route, AiPathfinder.BfsResult bfs) {
        if (route.isEmpty()) return true;
        if (minDistOver(currentEnemyCells(fire), bfs) <= CONTACT_DISTANCE) return true;
        for (int[] cell : route) {
            if (inThreatLane(fire, cell[0], cell[1])) return true;
        }
        return false;
    }

    boolean fireThreatensCell(int x, int y) {
        if (playerProtected()) return false;
        for (Enemy e : level.enemies) {
            if (!e.isAlive() || !(e instanceof Fire fire)) continue;
            if (!inThreatLane(fire, x, y)) continue;
            // Distance is measured only along the fire's travel axis, taking the nearer of its
            // current and predicted footprints; 0 means the cell overlaps one of them.
            int axisDist = Math.min(minAxisDist(currentEnemyCells(fire), x, y, fire.vertical),
                    minAxisDist(predictEnemyCells(fire), x, y, fire.vertical));
            if (axisDist == 0) return true;
            if (axisDist > FIRE_WAIT_DISTANCE) continue;
            int ax = fire.getLX();
            int ay = fire.getLY();
            // Closing means the speed sign points from the fire's anchor toward the cell. A
            // horizontal fire at x=3 with positive speedX closes on a cell at x=5, which is within
            // the wait distance of 3.
            boolean closing = fire.vertical
                    ? Integer.signum(fire.getSpeedY()) == Integer.signum(y - ay)
                    : Integer.signum(fire.getSpeedX()) == Integer.signum(x - ax);
            int[] pred = predictEnemyCell(fire);
            // A moving fire whose predicted cell equals its current one is blocked ahead, so the
            // cell counts as dangerous whichever way the fire is heading.
            boolean aboutToBounce = pred[0] == ax && pred[1] == ay
                    && (fire.getSpeedX() != 0 || fire.getSpeedY() != 0);
            if (closing || aboutToBounce) return true;
        }
        return false;
    }

    /**
     * Absolute Y difference for a vertical fire, X otherwise; Integer.MAX_VALUE for an empty list.
     */
    private int minAxisDist(List<int[]> cells, int x, int y, boolean vertical) {
        int best = Integer.MAX_VALUE;
        for (int[] cell : cells) {
            best = Math.min(best, vertical ? Math.abs(cell[1] - y) : Math.abs(cell[0] - x));
        }
        return best;
    }
}
