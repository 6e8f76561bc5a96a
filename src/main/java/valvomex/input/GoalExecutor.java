package valvomex.input;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import valvomex.Direction;
import valvomex.Enemy;
import valvomex.Fire;
import valvomex.Floor;
import valvomex.Item;
import valvomex.Level;
import valvomex.Player;
import valvomex.TypeEnemy;
import valvomex.TypeFloor;

/**
 * Micro-execution layer used by {@link GoalPolicyControl}.
 *
 * <p>Implements the BFS navigation, flee-from-enemy logic, weapon usage,
 * and pursuit-step planning that implement the side effects of each {@link GoalType}.
 * The Q-policy layer ({@link GoalPolicyControl}) decides <em>what</em> to do; this
 * class decides <em>how</em> to do it.
 */
public class GoalExecutor {

    // ── Public status ─────────────────────────────────────────────────────────

    public enum Status { RUNNING, DONE, FAILED }

    // ── Fire danger radii ─────────────────────────────────────────────────────

    /** Max tile range for bowlball checks along the current direction. */
    private static final int FIRE_RANGE = 5;
    /** Manhattan radius for bomb drop checks. */
    private static final int BOMB_RANGE = 2;

    // ── Item categories used by GO_COIN ──────────────────────────────────────

    /** Items that can be thrown at enemies – only sought while fewer than 3 are held. */
    private static final Item[] THROWABLES = {Item.BOWLBALL, Item.DIABALL, Item.BOMB};
    /** Items always considered beneficial when placed on the map. */
    private static final Item[] ALWAYS_BONUSES = {Item.MONEY, Item.RUNNER, Item.HOUR_GLASS, Item.SEPULKA};
    /**
     * GO_COIN skips a throwable once this many copies are held. Each kind is counted on its own,
     * so holding 3 bowlballs still lets bombs be sought.
     */
    private static final int THROWABLE_CAP = 3;

    // ── Shared state ──────────────────────────────────────────────────────────

    private final Player         player;
    private final Level          level;
    /** Max dx/dy from partner for a cell to be routable. */
    private final int            partnerBoundX;
    private final int            partnerBoundY;

    // ── Sub-components ────────────────────────────────────────────────────────
    private final AiPathfinder pathfinder;
    /**
     * Shares the pathfinder with this class, so threat checks and navigation read the same cached
     * waves.
     */
    private final ThreatModel  threat;
    private final Map<GoalType, GoalSpec> catalog;

    // ── Execution state ───────────────────────────────────────────────────────

    private GoalType           currentGoal     = null;
    private Direction          currentDirection = Direction.STOP;
    /**
     * Moves still to take, consumed head-first by takeStep. They are traced only when this list is
     * empty, so the list must be cleared whenever the target changes.
     */
    private final List<Direction> cachedPath   = new ArrayList<>();
    /**
     * Set by begin() and navigateToward(). It also bounds the threat scan in remainingRouteCells,
     * so it matters even while fleeing.
     */
    private int[]              currentTarget   = null;

    public GoalExecutor(Player player, Level level) {
        // Default partner bounds: 39 cells horizontally, 29 vertically.
        this(player, level, 39, 29);
    }

    /**
     * @param partnerBoundX  max |x - partner_x| in cells for a routable tile (default 39)
     * @param partnerBoundY  max |y - partner_y| in cells (default 29)
     */
    public GoalExecutor(Player player, Level level, int partnerBoundX, int partnerBoundY) {
        this.player        = player;
        this.level         = level;
        this.partnerBoundX = partnerBoundX;
        this.partnerBoundY = partnerBoundY;
        // pathfinder must exist before ThreatModel, which is handed it.
        this.pathfinder    = new AiPathfinder(level);
        this.threat        = new ThreatModel(player, level, pathfinder);
        // Must come after player is assigned: player::canTakeShield binds its receiver when the
        // catalog is built, and a null player would throw here.
        this.catalog       = buildCatalog();
    }

    // ── Per-goal spec ─────────────────────────────────────────────────────────

    /**
     * Everything about one {@link GoalType} in one place: its bias weight, the
     * conditions gating it, and how its target tile is found.
     *
     * <p>{@code FLEE_ENEMY} and {@code WANDER} have a {@code null} target: their
     * moves come from fleeing / random walk, not from a tile target.
     *
     * @param weight  relative priority for {@link #bestWeightedGoal()}; 0 = not scored
     * @param gate    conditions under which the goal may be pursued at all
     * @param target  BFS target query for goals that walk to a tile; {@code null} for
     *                {@code FLEE_ENEMY} and {@code WANDER}
     */
    private record GoalSpec(double weight, BooleanSupplier gate,
                            Function<AiPathfinder.BfsResult, int[]> target) {}

    /** A floor-cell test. Result only used for routable (BFS-reachable) cells. */
    @FunctionalInterface
    private interface CellPredicate { boolean test(int x, int y); }

    /**
     * Builds the goal table once: {@code weight}, {@code gate}, and {@code target}
     * for each goal in one entry.
     */
    private Map<GoalType, GoalSpec> buildCatalog() {
        // Every GoalType that is looked up needs an entry. Otherwise catalog.get returns null and
        // weightFor / isApplicable / targetFor throw NullPointerException.
        Map<GoalType, GoalSpec> c = new EnumMap<>(GoalType.class);

        // Reward goals: weight 3 → 3 → 2.5 → 2 → 1.5 → 1 → 1.
        c.put(GoalType.GRAB_SHIELD,  new GoalSpec(3.0, player::canTakeShield,
                bfs -> nearestReachableItem(bfs, Item.SHIELD)));
        c.put(GoalType.GO_DIAMOND,   new GoalSpec(3.0, () -> true,
                bfs -> nearestReachableItem(bfs, Item.DIAMANT)));
        c.put(GoalType.GO_KEY,       new GoalSpec(2.5, () -> true, this::nearestReachableKey));
        c.put(GoalType.GO_EXIT,      new GoalSpec(2.0, () -> true, this::nearestReachableExit));
        c.put(GoalType.GO_MAGNET,    new GoalSpec(1.5, () -> !player.hasMagnet(),
                bfs -> nearestReachableItem(bfs, Item.MAGNET)));
        c.put(GoalType.GO_COIN,      new GoalSpec(1.0, () -> true, this::nearestReachableBonus));
        c.put(GoalType.HUNT_ENEMY,   new GoalSpec(1.0, this::hasWeapon, this::nearestReachableEnemyApproach));

        // Reactive / idle states: never scored. FLEE_ENEMY takes over the move
        // decision in step(); WANDER walks randomly. Their null target means
        // "no BFS target exists".
        c.put(GoalType.FLEE_ENEMY, new GoalSpec(0.0, this::enemyInDanger, null));
        // Gate always true and no target, so isApplicable(WANDER) is always true.
        c.put(GoalType.WANDER,     new GoalSpec(0.0, () -> true, null));

        return c;
    }

    // ── Scored goals ──────────────────────────────────────────────────────────

    /** The goals considered by {@link #bestWeightedGoal()}, in scan order. */
    private static final GoalType[] SCORABLE = {
            GoalType.GRAB_SHIELD, GoalType.GO_DIAMOND, GoalType.GO_KEY,
            GoalType.GO_EXIT, GoalType.GO_MAGNET, GoalType.GO_COIN, GoalType.HUNT_ENEMY
    };

    /** The scored weight of {@code g} (0 — never scored — for FLEE_ENEMY / WANDER). */
    double weightFor(GoalType g) {
        return catalog.get(g).weight();
    }

    // ── Applicability ─────────────────────────────────────────────────────────

    /**
     * Returns {@code true} if {@code goal} could be pursued right now: the spec's
     * {@code gate} holds and, if it has a {@code target}, that target is found on
     * a fresh BFS — so a gated-but-unreachable goal (e.g. {@code GO_COIN} with
     * no bonus on the floor) reports inapplicable.
     */
    public boolean isApplicable(GoalType goal) {
        GoalSpec spec = catalog.get(goal);
        if (!spec.gate().getAsBoolean()) return false;
        // A goal with no target query counts as applicable on its gate alone.
        return spec.target() == null || spec.target().apply(freshBfs()) != null;
    }

    /** The spec's target for {@code goal} on {@code bfs}, or {@code null}. */
    private int[] targetFor(GoalType goal, AiPathfinder.BfsResult bfs) {
        GoalSpec spec = catalog.get(goal);
        return spec.target() == null ? null : spec.target().apply(bfs);
    }

    /**
     * Boolean applicability mask indexed by {@link GoalType#ordinal()}.
     * {@code mask[g.ordinal()] == isApplicable(g)}, except {@code WANDER} is always
     * {@code true}.
     */
    public boolean[] applicableMask() {
        GoalType[] goals = GoalType.values();
        boolean[] mask = new boolean[goals.length];
        for (int i = 0; i < goals.length; i++) mask[i] = isApplicable(goals[i]);
        // Guarantees the policy always has at least one valid action to pick.
        mask[GoalType.WANDER.ordinal()] = true;   // WANDER can always be picked
        return mask;
    }

    /**
     * Heuristic goal choice: the applicable goal maximising
     * {@code weight / max(dist, 1)}, {@code null} if nothing scores.
     */
    public GoalType bestWeightedGoal() {
        AiPathfinder.BfsResult bfs = freshBfs();
        GoalType best = null;
        // Starting at 0 with a strict > means a goal must score above zero, and the earliest
        // scan-order goal wins ties.
        double bestScore = 0;
        for (GoalType g : SCORABLE) {
            if (!isApplicable(g)) continue;
            int[] cell = targetFor(g, bfs);
            if (cell == null) continue;
            int d = bfs.dist()[cell[0]][cell[1]];
            // Standing on the target (d = 0) scores like d = 1. Example: diamond 6 cells away
            // gives 3.0/6 = 0.5, a coin 1 cell away gives 1.0/1 = 1.0, so GO_COIN wins.
            double score = weightFor(g) / Math.max(d, 1);
            if (score > bestScore) { bestScore = score; best = g; }
        }
        return best;
    }

    /** Nearest routable cell whose top (last) item is {@code item}, or {@code null}. */
    int[] nearestReachableItem(AiPathfinder.BfsResult bfs, Item item) {
        // Only the top item of a floor counts; an item lying under another is not found.
        return nearestReachableMatching(bfs, (x, y) -> level.getFloor(x, y).getLastItem() == item);
    }

    /**
     * Nearest routable cell satisfying {@code matches}, or {@code null} if none.
     * The partner-proximity gate lives here once: while a partner is alive, only
     * cells within {@code partnerBoundX}/{@code partnerBoundY} of it count. No
     * partner, or a dead one, is no constraint.
     */
    private int[] nearestReachableMatching(AiPathfinder.BfsResult bfs, CellPredicate matches) {
        Player partner = findPartner();
        // -1 is never compared, because every use below is guarded by partner != null.
        int plx = partner != null ? partner.getLX() : -1;
        int ply = partner != null ? partner.getLY() : -1;

        int[] best = null;
        int bestDist = Integer.MAX_VALUE;
        for (int x = 0; x < level.sizeX; x++) {
            for (int y = 0; y < level.sizeY; y++) {
                if (!bfs.isReachable(x, y)) continue;
                // Example: with partnerBoundX 39 and the partner at x = 10, only cells with x from
                // 0 to 49 qualify.
                if (partner != null && partner.isAlive()
                        && (Math.abs(x - plx) > partnerBoundX || Math.abs(y - ply) > partnerBoundY)) continue;
                if (!matches.test(x, y)) continue;
                int d = bfs.dist()[x][y];
                // Strict < keeps the first cell found at a given distance: lowest x, then lowest
                // y.
                if (d < bestDist) { bestDist = d; best = new int[]{ x, y }; }
            }
        }
        return best;
    }

    /**
     * Nearest routable cell holding a wanted bonus item: any
     * {@link #ALWAYS_BONUSES} item, or a {@link #THROWABLES} item when under
     * {@link #THROWABLE_CAP} in hand. Throwable counts are re-read from
     * {@code player.items} each call.
     */
    int[] nearestReachableBonus(AiPathfinder.BfsResult bfs) {
        int[] best = null;
        int bestDist = Integer.MAX_VALUE;
        // Always-bonuses are scanned first. With strict <, they win distance ties against
        // throwables.
        for (Item item : ALWAYS_BONUSES) {
            int[] b = nearestReachableItem(bfs, item);
            if (b != null && bfs.dist()[b[0]][b[1]] < bestDist) {
                best = b; bestDist = bfs.dist()[b[0]][b[1]];
            }
        }
        for (Item item : THROWABLES) {
            // countItem counts duplicates in player.items, so the cap applies per item kind.
            if (countItem(item) >= THROWABLE_CAP) continue;
            int[] b = nearestReachableItem(bfs, item);
            if (b != null && bfs.dist()[b[0]][b[1]] < bestDist) {
                best = b; bestDist = bfs.dist()[b[0]][b[1]];
            }
        }
        return best;
    }

    /**
     * Nearest routable key cell among all four colours, or {@code null} if none is
     * reachable.
     */
    int[] nearestReachableKey(AiPathfinder.BfsResult bfs) {
        int[] best = null;
        int bestDist = Integer.MAX_VALUE;
        // Strict < means an earlier colour in this array wins distance ties.
        for (Item key : new Item[]{ Item.KEY_RED, Item.KEY_GREEN, Item.KEY_BLUE, Item.KEY_YELLOW }) {
            int[] t = nearestReachableItem(bfs, key);
            if (t != null && bfs.dist()[t[0]][t[1]] < bestDist) {
                bestDist = bfs.dist()[t[0]][t[1]]; best = t;
            }
        }
        return best;
    }

    /** Nearest routable EXIT-floor cell, or {@code null} while the level is still closed. */
    int[] nearestReachableExit(AiPathfinder.BfsResult bfs) {
        // While the level is closed, GO_EXIT has no target and so is never applicable.
        if (!level.opened()) return null;
        return nearestReachableMatching(bfs, (x, y) -> level.getFloor(x, y).getType() == TypeFloor.EXIT);
    }

    /**
     * Nearest routable cell next to one of the predicted cells (see
     * {@link ThreatModel#predictEnemyCells}) of a living, weapon-vulnerable enemy.
     */
    int[] nearestReachableEnemyApproach(AiPathfinder.BfsResult bfs) {
        int[] best = null;
        int bestDist = Integer.MAX_VALUE;
        // Unlike the item searches, this path applies no partner-proximity bound.
        for (Enemy e : level.enemies) {
            if (!e.isAlive() || !threat.isWeaponVulnerable(e)) continue;
            for (int[] cell : threat.predictEnemyCells(e)) {
                for (Direction d : AiPathfinder.MOVE_DIRS) {
                    int ax = cell[0] + AiPathfinder.dirX(d);
                    int ay = cell[1] + AiPathfinder.dirY(d);
                    // A predicted cell on the grid edge can have neighbours outside it; those are
                    // skipped before indexing the wave.
                    if (ax < 0 || ax >= level.sizeX || ay < 0 || ay >= level.sizeY) continue;
                    if (!bfs.isReachable(ax, ay)) continue;
                    int dist = bfs.dist()[ax][ay];
                    if (dist < bestDist) { bestDist = dist; best = new int[]{ ax, ay }; }
                }
            }
        }
        return best;
    }

    /** The first other player in the level, or {@code null} if there is none. */
    private Player findPartner() {
        // The list is fetched anew each call. With more than one other player, only the first is
        // treated as the partner.
        for (Player p : level.playersSupplier.get()) {
            if (p != player) return p;
        }
        return null;
    }

    // ── Threat detection ──────────────────────────────────────────────────────

    /**
     * Returns {@code true} when the player should abandon its current goal and flee.
     */
    public boolean enemyInDanger() {
        // Protected players never flee.
        if (threat.playerProtected()) return false;

        int lx = player.getLX();
        int ly = player.getLY();
        AiPathfinder.BfsResult bfs = pathfinder.cachedWave(lx, ly);
        // Passing the remaining route makes threats on the planned path count, not only threats
        // near the player.
        return threat.anyThreat(lx, ly, bfs, remainingRouteCells());
    }

    /**
     * Re-traces the planned route ({@link #currentTarget}) using the player's
     * current cell: the threat scan covers the REMAINING trip only, not cells
     * already walked. Empty list when there is no target or no path.
     */
    private List<int[]> remainingRouteCells() {
        // For HUNT_ENEMY this is the approach cell chosen in begin(), not the one step()
        // recomputes each tick.
        if (currentTarget == null) return List.of();
        int lx = player.getLX();
        int ly = player.getLY();
        AiPathfinder.BfsResult bfs = pathfinder.cachedWave(lx, ly);  // reuse cached wave
        if (!bfs.isReachable(currentTarget[0], currentTarget[1])) return List.of();
        List<Direction> path = pathfinder.trace(bfs, lx, ly, currentTarget[0], currentTarget[1]);
        if (path == null) return List.of();
        List<int[]> cells = new ArrayList<>();
        // The player's own cell is not included; each entry is the cell reached after one move.
        int cx = lx, cy = ly;
        for (Direction d : path) {
            cx += AiPathfinder.dirX(d);
            cy += AiPathfinder.dirY(d);
            cells.add(new int[]{ cx, cy });
        }
        return cells;
    }

    // ── Navigation ────────────────────────────────────────────────────────────

    /**
     * Throws a bowlball when a vulnerable enemy is predicted on the line ahead in
     * the current movement direction (not while idle), otherwise drops a bomb when
     * one is predicted within {@link #BOMB_RANGE}. Safe to call every grid-aligned tick.
     */
    private void tryFireAtEnemies(int lx, int ly) {
        // currentDirection is the last direction set through setDirection. While it is STOP, no
        // bowlball is thrown.
        if (player.items.contains(Item.BOWLBALL) && currentDirection != Direction.STOP) {
            int dx = AiPathfinder.dirX(currentDirection);
            int dy = AiPathfinder.dirY(currentDirection);
            // Example: moving RIGHT from (4,7) checks (5,7) through (9,7). Scanning stops at the
            // first unwalkable cell, so enemies behind a wall are ignored.
            for (int step = 1; step <= FIRE_RANGE; step++) {
                int cx = lx + dx * step;
                int cy = ly + dy * step;
                if (!pathfinder.isWalkable(cx, cy, lx, ly)) break;  // wall stops the bowlball
                for (Enemy e : level.enemies) {
                    if (!e.isAlive() || !threat.isWeaponVulnerable(e)) continue;
                    for (int[] cell : threat.predictEnemyCells(e)) {
                        if (cell[0] == cx && cell[1] == cy) {
                            // Returning here keeps a bowlball throw and a bomb drop from both
                            // happening in one tick.
                            player.setThrow();
                            return;
                        }
                    }
                }
            }
        }
        if (player.items.contains(Item.BOMB)) {
            for (Enemy e : level.enemies) {
                if (!e.isAlive() || !threat.isWeaponVulnerable(e)) continue;
                for (int[] cell : threat.predictEnemyCells(e)) {
                    // Example: with BOMB_RANGE 2, (lx+2, ly) and (lx+1, ly+1) trigger a drop, but
                    // (lx+2, ly+1) does not. Walls are not considered for bombs.
                    int dist = Math.abs(lx - cell[0]) + Math.abs(ly - cell[1]);  // Manhattan distance
                    if (dist <= BOMB_RANGE) {
                        player.dropBombRequest();
                        return;
                    }
                }
            }
        }
    }

    /**
     * Computes the initial navigation target for {@code goal} (or WANDER) and
     * resets internal path state. Call once when a new goal is assigned.
     */
    public void begin(GoalType goal) {
        this.currentGoal   = goal;
        // A path traced for the previous goal must not be followed toward the new one.
        this.cachedPath.clear();
        // null for FLEE_ENEMY and WANDER. It is also null for a targeted goal with nothing
        // reachable, which makes step() report FAILED.
        this.currentTarget = targetFor(goal, freshBfs());
    }

    /**
     * Executes one step toward the current goal. Must be called on every game tick
     * (it does nothing until the player is aligned to the 32-pixel grid).
     *
     * @return {@link Status#RUNNING} while in progress,
     *         {@link Status#DONE}    when the goal is complete,
     *         {@link Status#FAILED}  when path-following cannot proceed.
     */
    public Status step() {
        if (!player.isAlive()){
            return Status.FAILED;
        }
        // Between grid cells the player keeps moving in its posted direction; decisions only
        // happen on aligned ticks.
        if (player.x % 32 != 0 || player.y % 32 != 0) return Status.RUNNING;

        final int lx = player.getLX();
        final int ly = player.getLY();

        // Fire at enemies in the travel direction (cheap, reactive — runs before
        // path-following)
        tryFireAtEnemies(lx, ly);

        // begin() must have been called first; a null currentGoal throws NullPointerException
        // here.
        switch (currentGoal) {

            case FLEE_ENEMY: {
                // Protected → stop fleeing
                Direction dir = threat.playerProtected() ? null
                        : threat.fleeDirection(lx, ly, pathfinder.cachedWave(lx, ly), remainingRouteCells());
                // DONE also when the player is protected, so the controller re-decides.
                if (dir == null) return Status.DONE;   // nothing to flee from or no escape route
                setDirection(dir);
                return Status.RUNNING;
            }

            case WANDER:
                // A fresh random walkable direction every aligned tick. WANDER never returns DONE
                // or FAILED.
                setDirection(findWanderDirection(lx, ly));
                return Status.RUNNING;

            case HUNT_ENEMY: {
                // Weapon lost mid-chase → leave combat.
                if (!hasWeapon()) {
                    return Status.DONE;
                }

                AiPathfinder.BfsResult bfs = pathfinder.cachedWave(lx, ly);
                // The approach cell is recomputed every tick, but follow() only re-traces once the
                // cached path is used up or dropped. Until then the older path is walked.
                int[] t = nearestReachableEnemyApproach(bfs);
                if (t == null) return Status.DONE;                 // no reachable approach cell
                if (lx == t[0] && ly == t[1]) return Status.RUNNING; // already next to it — fire happens above
                return follow(bfs, lx, ly, t);
            }

            default:
                break;
        }

        // Targeted goal
        if (currentTarget == null) return Status.FAILED;

        // Check completion (tile arrival)
        if (lx == currentTarget[0] && ly == currentTarget[1]) {
            return Status.DONE;
        }

        // Sanity: target tile must still have an item or an open exit floor
        if (!isTargetStillValid(currentTarget)) {
            return Status.FAILED;
        }

        // Re-plan when the cached path is empty
        if (cachedPath.isEmpty()) {
            AiPathfinder.BfsResult bfs = pathfinder.cachedWave(lx, ly);
            if (!bfs.isReachable(currentTarget[0], currentTarget[1])) {
                return Status.FAILED;   // no path exists
            }
            List<Direction> path = pathfinder.trace(bfs, lx, ly, currentTarget[0], currentTarget[1]);
            // An empty path cannot mean "already there"; arrival was handled above.
            if (path == null || path.isEmpty()) return Status.FAILED;
            cachedPath.addAll(path);
        }

        return takeStep(lx, ly);
    }

    /**
     * Walks one cell toward {@code target}, tracing a new path on {@code bfs}
     * only when the cache is empty.
     */
    private Status follow(AiPathfinder.BfsResult bfs, int lx, int ly, int[] target) {
        if (cachedPath.isEmpty()) {
            List<Direction> path = pathfinder.trace(bfs, lx, ly, target[0], target[1]);
            if (path == null || path.isEmpty()) return Status.FAILED;
            cachedPath.addAll(path);
        }
        return takeStep(lx, ly);
    }

    /**
     * Advances one cell along {@code cachedPath} from the aligned cell
     * {@code (lx,ly)}. Holds position instead of walking into a fire's threatened
     * cell and drops a stale path that now leads into a wall. Shared by
     * {@link #step()} and {@link #navigateToward}.
     *
     * @return always {@link Status#RUNNING}
     */
    private Status takeStep(int lx, int ly) {
        // Callers guarantee cachedPath is non-empty here.
        Direction next = cachedPath.get(0);
        int nx = lx + AiPathfinder.dirX(next);
        int ny = ly + AiPathfinder.dirY(next);
        // Don't walk into a fire-threatened cell — hold position and try again next step.
        if (threat.fireThreatensCell(nx, ny)) {
            // The head move is kept, so the same step is retried once the fire no longer threatens
            // that cell.
            setDirection(Direction.STOP);
            return Status.RUNNING;
        }
        // The head is removed before the walkability test. A blocked move therefore costs this
        // tick, and the cleared list forces a re-trace on the next aligned tick.
        cachedPath.remove(0);
        if (pathfinder.isWalkable(nx, ny, lx, ly)) {
            setDirection(next);
        } else {
            // Path is stale — it leads into a wall; re-plan on the next step.
            cachedPath.clear();
        }
        return Status.RUNNING;
    }

    /**
     * While holding a SEPULKA: the reachable cell of another player that is dead
     * and has lost the game, to walk to.
     *
     * @return the corpse cell to navigate to, or {@code null}.
     */
    public int[] deadPartnerTarget() {
        if (!player.items.contains(Item.SEPULKA)) return null;
        AiPathfinder.BfsResult bfs = freshBfs();
        for (Player p : level.playersSupplier.get()) {
            if (p == player) continue;
            // Only players that are dead and have lost the game qualify.
            if (p.isAlive() || !p.lose_game) continue;
            int px = p.getLX(), py = p.getLY();
            // The player's cell is range-checked before indexing the wave.
            if (px < 0 || px >= level.sizeX || py < 0 || py >= level.sizeY) continue;
            if (!bfs.isReachable(px, py)) continue;
            // Returns the first qualifying player in list order, not the nearest.
            return new int[]{ px, py };
        }
        return null;
    }

    /**
     * Walks one BFS step toward an explicit {@code cell} — the analogue of the
     * targeted-goal arm in {@link #step()}: the cached path is dropped when the
     * target differs from {@link #currentTarget}, a path is traced when the cache
     * is empty, and each step is guarded by the same fire-hold / walkability
     * checks.
     *
     * @return {@link Status#DONE} on arrival, {@link Status#RUNNING} while walking,
     *         {@link Status#FAILED} when the cell is unreachable or no path is found
     */
    public Status navigateToward(int[] cell) {
        if (!player.isAlive()) return Status.FAILED;
        if (player.x % 32 != 0 || player.y % 32 != 0) return Status.RUNNING;

        final int lx = player.getLX();
        final int ly = player.getLY();

        // Targets are compared by coordinates, so a new array with the same cell keeps the cached
        // path. The caller's array is stored, not a copy.
        if (currentTarget == null || currentTarget[0] != cell[0] || currentTarget[1] != cell[1]) {
            cachedPath.clear();
            currentTarget = cell;
        }

        // Arrival is checked before reachability, so DONE is reported even if the wave marks the
        // cell otherwise.
        if (lx == cell[0] && ly == cell[1]) return Status.DONE;

        AiPathfinder.BfsResult bfs = pathfinder.cachedWave(lx, ly);
        if (!bfs.isReachable(cell[0], cell[1])) return Status.FAILED;

        if (cachedPath.isEmpty()) {
            List<Direction> path = pathfinder.trace(bfs, lx, ly, cell[0], cell[1]);
            if (path == null || path.isEmpty()) return Status.FAILED;
            cachedPath.addAll(path);
        }
        return takeStep(lx, ly);
    }

    // ── Internal helpers ──────────────────────────────────────────────────────

    private Direction findWanderDirection(int lx, int ly) {
        // The copy matters: Collections.shuffle on an Arrays.asList view would reorder
        // AiPathfinder.MOVE_DIRS itself.
        List<Direction> shuffled = new ArrayList<>(Arrays.asList(AiPathfinder.MOVE_DIRS));
        Collections.shuffle(shuffled);
        for (Direction dir : shuffled) {
            int nx = lx + AiPathfinder.dirX(dir);
            int ny = ly + AiPathfinder.dirY(dir);
            if (pathfinder.isWalkable(nx, ny, lx, ly)) return dir;
        }
        // STOP when all four neighbours are unwalkable.
        return Direction.STOP;
    }

    private void setDirection(Direction dir) {
        // Skipping an unchanged direction avoids stopping and re-posting the same move every
        // aligned tick.
        if (dir == currentDirection) return;
        player.stopPlayer();
        if (dir != Direction.STOP) player.postDirection(dir);
        currentDirection = dir;
    }

    private boolean hasWeapon() {
        // DIABALL does not count as a weapon, so holding only diaballs makes HUNT_ENEMY
        // inapplicable.
        return player.items.contains(Item.BOWLBALL) || player.items.contains(Item.BOMB);
    }

    private int countItem(Item item) {
        int count = 0;
        for (Item i : player.items) {
            if (i == item) count++;
        }
        return count;
    }

    private boolean isTargetStillValid(int[] target) {
        int tx = target[0], ty = target[1];
        if (tx < 0 || tx >= level.sizeX || ty < 0 || ty >= level.sizeY) return false;
        Floor floor = level.getFloor(tx, ty);
        if (floor.getLastItem() != Item.NOITEM) return true;   // an item is still present
        // An emptied EXIT cell stays valid only while the level is open.
        return floor.getType() == TypeFloor.EXIT && level.opened();
    }

    /** BFS wave from the player's current cell, via the pathfinder's cache. */
    private AiPathfinder.BfsResult freshBfs() {
        return pathfinder.cachedWave(player.getLX(), player.getLY());
    }

    /**
     * BFS wave from {@code (startX, startY)}, exposed so tests and debug overlays
     * can reuse it.
     */
    AiPathfinder.BfsResult bfsWave(int startX, int startY) {
        // Goes through wave(), not cachedWave() as freshBfs does.
        return pathfinder.wave(startX, startY);
    }

    /**
     * Traces the path from {@code (startX, startY)} to {@code (goalX, goalY)} on
     * the given BFS wave.
     */
    List<Direction> traceFullPath(AiPathfinder.BfsResult bfs,
                                  int startX, int startY, int goalX, int goalY) {
        return pathfinder.trace(bfs, startX, startY, goalX, goalY);
    }

    int dangerDistanceFor(TypeEnemy t) {
        return threat.dangerDistanceFor(t);
    }

    boolean isWeaponVulnerable(Enemy e) {
        return threat.isWeaponVulnerable(e);
    }

    Direction fireEscape(Fire fire, int lx, int ly) {
        return threat.fireEscape(fire, lx, ly);
    }

    boolean fireThreatensCell(int x, int y) {
        return threat.fireThreatensCell(x, y);
    }

    // ── Debug / visualization accessors ──────────────────────────────────────
    // These expose BFS state for overlay rendering. Keep them read-only.

    /**
     * Returns BFS distance to {@code (lx, ly)} from the last wave, or {@code -1}
     * if no wave has been computed, the cell is out of bounds or unreachable.
     */
    public int getDebugDistance(int lx, int ly) {
        AiPathfinder.BfsResult last = pathfinder.lastWave();
        if (last == null) return -1;
        if (lx < 0 || ly < 0 || lx >= level.sizeX || ly >= level.sizeY) return -1;
        int d = last.dist()[lx][ly];
        // Integer.MAX_VALUE in the wave marks an unreachable cell.
        return d == Integer.MAX_VALUE ? -1 : d;
    }

    /**
     * Returns the arrow ({@code "↑"}, {@code "↓"}, {@code "←"}, {@code "→"}) for
     * the direction stored for cell {@code (lx, ly)} in the last wave, or
     * {@code null} if no wave has been computed or no direction is stored.
     */
    public String getDebugArrow(int lx, int ly) {
        AiPathfinder.BfsResult last = pathfinder.lastWave();
        if (last == null) return null;
        if (lx < 0 || ly < 0 || lx >= level.sizeX || ly >= level.sizeY) return null;
        Direction dir = last.from()[lx][ly];
        if (dir == null || dir == Direction.STOP) return null;
        return switch (dir) {
            case UP    -> "\u2191";
            case DOWN  -> "\u2193";
            case LEFT  -> "\u2190";
            case RIGHT -> "\u2192";
            default    -> null;
        };
    }

    /**
     * Returns the {@code [x, y]} tile currently targeted, or {@code null} if none.
     */
    public int[] getDebugTarget() {
        // This is the stored array itself; callers must not modify it.
        return currentTarget;
    }
}
