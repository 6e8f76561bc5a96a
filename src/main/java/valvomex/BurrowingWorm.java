package valvomex;

import java.awt.Graphics;
import java.awt.Point;

/**
 * Shared tail machinery for a worm with 4 tail segments that can burrow
 * underground, travel toward the nearest player and emerge again. The hole
 * animation is drawn here in renderUnder.
 */
public abstract class BurrowingWorm extends Enemy {
    // hole animation: ticks per frame, number of frames
    private static final int HOLE_FRAME_TICKS = 2;
    /**
     * 8 frames at 2 ticks each: opening or closing the hole takes 16 ticks.
     */
    private static final int HOLE_FRAMES = 8;
    // 1 in DIVE_CHANCE chance to dive at a cell center
    private static final int DIVE_CHANCE = 60;

    protected enum DiveState { SURFACE, SUBMERGING, UNDERGROUND, EMERGING }
    private enum SubmergePhase { WAITING_FOR_TAILS, CLOSING }

    /**
     * Loops run to countTail, so it must not exceed tail.length.
     */
    public final int countTail = 4;
    protected final WormTail[] tail = new WormTail[countTail];

    private DiveState diveState = DiveState.SURFACE;
    private SubmergePhase submergePhase; // meaningful only in SUBMERGING
    private int holeFrame; // hole sprite frame (0..HOLE_FRAMES-1)
    private int holeTickCounter;
    private Point undergroundTarget; // cell the worm heads for underground

    protected BurrowingWorm(Level level, int lx, int ly) {
        super(level, lx, ly);
        setSprite(level.sprites().byId(22));
        setRandomPath();
    }

    // Host-specific tail factory.
    protected abstract WormTail createTail(Level level, int lx, int ly);

    // Creates the tail segments at the given cell. No-op in EditMode.
    protected final void initTails(Level level, int lx, int ly) {
        // Tail slots stay null; killTails, stackTailsAtHead and allTailsInHole skip null entries.
        if (level.EditMode) return;
        for (int i = 0; i < countTail; i++) {
            tail[i] = createTail(level, lx, ly);
            // Each segment is registered with the level as an enemy of its own.
            level.addEnemy(tail[i]);
        }
    }

    @Override
    public void move() {
        // States advance SURFACE, SUBMERGING, UNDERGROUND, EMERGING, then back to SURFACE.
        switch (diveState) {
            case SURFACE -> moveSurface();
            case SUBMERGING -> animateSubmerge();
            case UNDERGROUND -> moveUnderground();
            case EMERGING -> animateHole(true, DiveState.SURFACE);
        }
        // At a cell center tail[0] follows the head and tail[i] follows tail[i-1].
        if (isCellCenter()){
            // Runs in every dive state, underground included.
            updateTailTargets();
        }
    }

    // At a cell center with no path to any player, randomly start diving;
    // otherwise chase along the line and move as usual.
    private void moveSurface() {
        // Needs all of: cell centre, no Transit path and a 1-in-DIVE_CHANCE roll, so on average
        // one dive per 60 qualifying centres.
        if (isAlive() && isCellCenter() && !hasPathToAnyPlayer()
                && rnd.nextInt(DIVE_CHANCE) == 0) {
            startSubmerging();
            return;
        }
        // A dead worm neither dives nor moves.
        if (!isAlive()) return;
        chaseAlongLine(false);
        super.move();
    }

    // True when the Transit has a step count for this cell.
    private boolean hasPathToAnyPlayer() {
        Transit t = level.getTransit();
        if (t == null) return false;
        // -1 marks a cell with no step count; with no Transit the worm counts as cut off.
        return t.getSteps(getLX(), getLY()) != -1;
    }

    // Move underground toward the target cell, turning onto its row or column,
    // and emerge there if the cell is free. Leaving the map picks a random path.
    private void moveUnderground() {
        if (!isAlive()) return;
        animation();

        // Top-left pixel of the last cell: sizeX 20 gives 608.
        int maxX = (level.sizeX - 1) * 32;
        int maxY = (level.sizeY - 1) * 32;
        // Probes the next step first; off the map it picks a random direction and skips moving
        // this tick.
        int newX = posX + speedX / level.clock().speedDivider();
        int newY = posY + speedY / level.clock().speedDivider();
        if (newX < 0 || newY < 0 || newX > maxX || newY > maxY){
            setRandomPath();
            return;
        }
        calculateNewPosition();

        // A worm that went down with no player to head for looks again at each cell centre.
        if (isCellCenter() && undergroundTarget == null) {
            setPathToNearestPlayer();
        }
        if (isCellCenter() && undergroundTarget != null) {
            int dx, dy;
            // Turns only at a cell centre once the current axis lines up with the target, then
            // heads along the other axis; a zero difference leaves both speeds zero.
            if (speedX != 0 && getLX() == undergroundTarget.x) {
                dy = undergroundTarget.y - getLY();
                speedX = 0;
                speedY = dy > 0 ? speed : dy < 0 ? -speed : 0;
            } else if (speedY != 0 && getLY() == undergroundTarget.y) {
                dx = undergroundTarget.x - getLX();
                speedY = 0;
                speedX = dx > 0 ? speed : dx < 0 ? -speed : 0;
            }
            // Emerges only on the target cell and only if inTestL accepts it; a rejected target
            // cell makes it head for the nearest player again.
            if (getLX() == undergroundTarget.x && getLY() == undergroundTarget.y && level.inTestL(getLX(), getLY())){
                startEmerging();
            } else if (getLX() == undergroundTarget.x && getLY() == undergroundTarget.y) {
                setPathToNearestPlayer();
            }
        }
    }

    // Target the nearest player's cell; with no player, take a random path.
    private void setPathToNearestPlayer() {
        Player player = getNearestPlayer();
        if (player == null) {
            setRandomPath();
            return;
        }
        // Snapshot taken once on going underground; later player moves do not update it.
        undergroundTarget = new Point(player.getLX(), player.getLY());
        steerTowardTarget();
    }

    // Head along the larger axis toward the target; random path without a target
    // or when already on it.
    private void steerTowardTarget() {
        if (undergroundTarget == null) {
            setRandomPath();
            return;
        }
        int dx = undergroundTarget.x - getLX();
        int dy = undergroundTarget.y - getLY();
        if (dx == 0 && dy == 0) {
            setRandomPath();
            return;
        }
        // Ties go horizontal: dx=3, dy=-3 moves right.
        if (Math.abs(dx) >= Math.abs(dy)) {
            speedX = dx > 0 ? speed : -speed;
            speedY = 0;
        } else {
            speedX = 0;
            speedY = dy > 0 ? speed : -speed;
        }
    }

    // ---------- dive hole animation ----------

    private void startSubmerging() {
        diveState = DiveState.SUBMERGING;
        submergePhase = SubmergePhase.WAITING_FOR_TAILS;
        holeFrame = 0;
        holeTickCounter = 0;
        // The head stops so the tails can gather on its cell.
        speedX = 0;
        speedY = 0;
        undergroundTarget = null;
    }

    // Wait until every live tail is on the head's cell, then close the hole
    // and go underground.
    private void animateSubmerge() {
        // No timeout: waits until every live tail reaches the head's cell; dead or null tails are
        // not waited for.
        if (submergePhase == SubmergePhase.WAITING_FOR_TAILS) {
            if (allTailsInHole()) {
                submergePhase = SubmergePhase.CLOSING;
                // Closing plays the frames backwards from HOLE_FRAMES-1; once below 0 the worm is
                // underground.
                holeFrame = HOLE_FRAMES - 1;
                holeTickCounter = 0;
            }
            return;
        }
        holeTickCounter++;
        if (holeTickCounter < HOLE_FRAME_TICKS) {
            return;
        }
        holeTickCounter = 0;
        holeFrame--;
        if (holeFrame < 0) {
            diveState = DiveState.UNDERGROUND;
            setPathToNearestPlayer();
        }
    }

    private boolean allTailsInHole() {
        Point h = getPoint();
        for (WormTail t : tail) {
            if (t != null && t.isAlive() && !t.getPoint().equals(h)) {
                return false;
            }
        }
        return true;
    }

    private void startEmerging() {
        diveState = DiveState.EMERGING;
        holeFrame = 0;
        holeTickCounter = 0;
        speedX = 0;
        speedY = 0;
        stackTailsAtHead(); // segments follow out of the hole
    }

    private void stackTailsAtHead() {
        int lx = getLX(), ly = getLY();
        Point here = new Point(lx, ly);
        for (int i = 0; i < countTail; i++) {
            if (tail[i] != null) {
                // Each segment jumps to the head's cell with its target pinned there.
                tail[i].setPosition(lx, ly);
                tail[i].setTarget(here);
            }
        }
    }

    private void animateHole(boolean opening, DiveState whenDone) {
        holeTickCounter++;
        if (holeTickCounter < HOLE_FRAME_TICKS) {
            return;
        }
        holeTickCounter = 0;
        holeFrame += opening ? 1 : -1;
        // Opening ends when holeFrame reaches HOLE_FRAMES; that frame is never drawn because the
        // state changes in the same call.
        if (opening ? holeFrame >= HOLE_FRAMES : holeFrame < 0) {
            diveState = whenDone;
            setRandomPath();
        }
    }

    // tail[0] follows the head's cell, tail[i] follows tail[i-1]'s.
    private void updateTailTargets() {
        // Requires every tail slot to be filled.
        tail[0].setTarget(getLPoint());
        for (int i = 1; i < countTail; i++) {
            tail[i].setTarget(tail[i - 1].getLPoint());
        }
    }

    // Kill every still-alive tail segment.
    protected final void killTails() {
        for (int i = 0; i < countTail; i++) {
            if (tail[i] != null && tail[i].isAlive()){
                tail[i].die();
            }
        }
    }

    /** Host is on the surface. */
    public boolean isSurface() {
        return diveState == DiveState.SURFACE;
    }

    /** Target cell while underground, otherwise null. */
    public Point getUndergroundTarget() {
        return diveState == DiveState.UNDERGROUND ? undergroundTarget : null;
    }

    /** Tails are visible on the surface; while submerging only those not yet in
     * the hole; underground and emerging none. */
    public boolean isTailVisible(WormTail t) {
        return switch (diveState) {
            case SURFACE -> true;
            // While submerging, a segment on the head's cell counts as already in the hole.
            case SUBMERGING -> !t.getPoint().equals(getPoint());
            case UNDERGROUND, EMERGING -> false;
        };
    }

    // ---------- rendering ----------

    @Override
    public boolean isVisible() {
        // The head is hidden from the start of submerging until emerging has finished.
        return diveState == DiveState.SURFACE;
    }

    // Hole is drawn while emerging and while closing after submerging;
    // camera offset applied.
    @Override
    public void renderUnder(Graphics g, int sx, int sy) {
        if (shouldDrawHole()) {
            Sprite hole = Engine.getSprite("HOLE");
            // holeFrame stays within 0..HOLE_FRAMES-1 in both drawn states.
            hole.show(g, posX - sx, posY - sy, holeFrame);
        }
    }

    private boolean shouldDrawHole() {
        if (diveState == DiveState.EMERGING) return true;
        return diveState == DiveState.SUBMERGING
                && submergePhase == SubmergePhase.CLOSING;
    }
}
