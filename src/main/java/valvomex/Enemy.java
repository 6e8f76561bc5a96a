/*
 * Base enemy whose position is kept in pixels on a grid of 32-pixel cells. Each tick advances by
 * speed divided by the level clock's speedDivider, snapping to a cell edge when a step crosses
 * one. Subclasses choose a movement style: random straight paths, chasing along a row, column or
 * diagonal, diagonal bouncing, or the level's transit map. Death spawns effects and coins, frees
 * the cell held in bx/by and plays a sound. The level, sprite, speed and position fields are
 * shared with subclasses.
 */
package valvomex;

import java.awt.Graphics;
import java.awt.Point;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class Enemy implements Actor {
    /**
     * Sprite id, overwritten by setSprite.
     */
    int id;
    /**
     * Sprite id handed to the death effects.
     */
    int id_dead = 21;
    /**
     * Speed magnitude used whenever a new path is chosen; speedX and speedY hold the signed
     * components.
     */
    int speed = 4;
    int speedX;
    int speedY;
    int posX;
    int posY;
    /**
     * Cell reserved in the level's busy map, or -1 when none; die clears it.
     */
    int bx = -1, by = -1;
    /**
     * Animation counter advanced through sprite.nextTick.
     */
    int tick = 0;
    int frameCount = 1;
    boolean dead = false;
    Random rnd = new Random();
    Level level;
    /**
     * Stays null for plain enemies, and charFor then returns null.
     */
    TypeEnemy typeEnemy = null;

    /**
     * Leaves level null, so subclasses using this constructor must set level before move runs.
     */
    public Enemy() {
    }

    public TypeEnemy getType() {
        return typeEnemy;
    }

    private Sprite sprite;

    public Enemy(Level level, int lx, int ly) {
        // Cell to pixel: cell (3,2) becomes (96,64).
        this.posX = lx * 32;
        this.posY = ly * 32;
        this.level = level;
    }

    public Sprite getSprite() {
        return sprite;
    }

    /**
     * Keeps id and frameCount in step with the sprite.
     */
    protected void setSprite(Sprite s) {
        this.sprite = s;
        this.id = s.getId();
        this.frameCount = s.getCountFrames();
    }

    public void setPosition(int lx, int ly) {
        this.posX = lx * 32;
        this.posY = ly * 32;
    }

    @Override
    public void move() {
        if (!isAlive()) {
            return;
        }
        animation();
        // Integer division: speed 4 with divider 2 gives 2 px per tick, and a divider above the
        // speed gives 0. When the target is blocked, only a new path is chosen and no move happens
        // this tick.
        int newX = posX + speedX / level.clock().speedDivider();
        int newY = posY + speedY / level.clock().speedDivider();

        if (level.inTest(newX, newY)) {
            calculateNewPosition();
        } else {
            setRandomPath();
        }
    }

    protected void animation() {
        if (sprite == null) return;
        tick = sprite.nextTick(tick);
    }

    protected Player getNearestPlayer() {
        // Only living, non-undead players count. The reduce keeps the closer player by Manhattan
        // distance, and on a tie it keeps the later one; with no candidates the result is null.
        return level.playersSupplier
                .get()
                .stream()
                .filter(Player::isAlive)
                .filter(p -> !p.isUndead())
                .reduce((p1, p2) -> getDistanceToPlayer(p1) < getDistanceToPlayer(p2) ? p1 : p2)
                .orElse(null);
    }

    private int getDistanceToPlayer(Player p1) {
        return Math.abs(p1.getX() - getX()) + Math.abs(p1.getY() - getY());
    }

    @Override
    public int getIdSprite() {
        return id;
    }

    @Override
    public void die() {
        // Marks the enemy dead first, then spawns the effect and a coin, frees any reserved cell
        // and plays the sound.
        dead = true;
        spawnDeathEffect();
        level.setActor(new Moneta(Engine.round(posX), Engine.round(posY), level));
        if (bx >= 0 && by >= 0) {
            level.clearBusy(bx, by);
        }
        level.audio().play("kick");
    }

    /**
     * Covers the 3x3 block of cells around the enemy's cell: every cell gets a death effect, but
     * only cells passing inTestL get a coin. Then 12 glass shards scatter at offsets of
     * nextInt(96)-32, that is -32..63 px from the center cell's corner, spanning from the cell on
     * one side to the cell on the other.
     */
    protected void dieAsBoss() {
        dead = true;
        int cx = getLX(), cy = getLY();
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                int lx = cx + dx, ly = cy + dy;
                int px = lx * 32, py = ly * 32;
                level.setActor(new DeadEffect(px, py, speedX, speedY, id_dead));
                if (level.inTestL(lx, ly)) {
                    level.setActor(new Moneta(px, py, level));
                }
            }
        }
        int centerPx = cx * 32;
        int centerPy = cy * 32;
        for (int i = 0; i < 12; i++) {
            int ox = centerPx + rnd.nextInt(96) - 32;
            int oy = centerPy + rnd.nextInt(96) - 32;
            level.setActor(new GlassEffect(ox, oy, 21));
        }
        if (bx >= 0 && by >= 0) {
            level.clearBusy(bx, by);
        }
        level.audio().play("kick");
    }

    @Override
    public boolean isAlive() {
        return !dead;
    }

    public boolean isVisible() {
        return true;
    }

    public void renderUnder(Graphics g, int screenX, int screenY) {
    }

    @Override
    public Rect getRectangle() {
        // One full cell at the pixel position.
        return new Rect(posX, posY, 32, 32);
    }

    /**
     * Lists the cells covered by the rectangle, relative to the enemy's own cell. floorDiv rounds
     * down even for negative coordinates. Example: the default rectangle at posX 40 spans x
     * 40..71, giving offsets 0 and 1. Fire's rectangle at posY 64 spans y 56..93, giving row
     * offsets -1 and 0.
     */
    public List<int[]> footprintOffsets() {
        Rect r = getRectangle();
        int baseX = getLX(), baseY = getLY();
        int minOX = Math.floorDiv(r.x, 32) - baseX;
        int maxOX = Math.floorDiv(r.x + r.width - 1, 32) - baseX;
        int minOY = Math.floorDiv(r.y, 32) - baseY;
        int maxOY = Math.floorDiv(r.y + r.height - 1, 32) - baseY;
        List<int[]> offsets = new ArrayList<>();
        for (int ox = minOX; ox <= maxOX; ox++) {
            for (int oy = minOY; oy <= maxOY; oy++) {
                offsets.add(new int[]{ox, oy});
            }
        }
        return offsets;
    }

    protected void setRandomPath() {
        // This local Random shadows the field; the result moves on one axis only, with a random
        // sign.
        Random rnd = new Random();
        int mySpeed = speed;
        if (rnd.nextBoolean()) {
            mySpeed = -speed;
        }
        if (rnd.nextBoolean()) {
            speedX = mySpeed;
            speedY = 0;
        } else {
            speedY = mySpeed;
            speedX = 0;
        }
    }

    public int getLX() {
        // Plain division truncates toward zero, unlike the floorDiv used in footprintOffsets.
        return posX / 32;
    }

    public int getLY() {
        return posY / 32;
    }

    @Override
    public int getX() {
        return posX;
    }

    @Override
    public int getY() {
        return posY;
    }

    @Override
    public boolean isDead() {
        return dead;
    }

    @Override
    public int getFrame() {
        if (sprite == null) return 0;
        return sprite.getCurrentFrame(tick);
    }

    protected void spawnDeathEffect() {
        level.setActor(new DeadEffect(posX, posY, speedX, speedY, id_dead));
    }

    public boolean isKillable() {
        return true;
    }

    public Point getLPoint() {
        return new Point(posX / 32, posY / 32);
    }

    public Point getPoint() {
        return new Point(posX, posY);
    }

    public void setSpeed(int xSp, int ySp) {
        speedX = xSp;
        speedY = ySp;
    }

    public int getSpeedX() {
        return speedX;
    }

    public int getSpeedY() {
        return speedY;
    }

    // True when the enemy sits exactly on a cell boundary (both axes).
    protected final boolean isCellCenter() {
        return posX % 32 == 0 && posY % 32 == 0;
    }

    @Override
    public void onCollision(Actor collider) {
        // Money and non-items are passed through; anything else kills the enemy.
        if (collider.getSelfItem() != Item.MONEY && collider.getSelfItem() != Item.NOITEM) {
            die();
        }
    }

    // On a line with the nearest player (same column, same row, or with
    // allowDiagonal also a diagonal) aim at it; if the next step is blocked,
    // pick a random path.
    protected void chaseAlongLine(boolean allowDiagonal) {
        // Later matches override earlier ones, and if none match, the speed is left unchanged.
        // With the player in the same cell, the column case sets the speed to (0,-speed), the row
        // case then gives (-speed,0), and the diagonal case, if allowed, gives (-speed,-speed).
        if (!isCellCenter()) return;
        Player player = getNearestPlayer();
        if (player == null) return;
        int tx = player.getLX();
        int ty = player.getLY();
        int cx = getLX();
        int cy = getLY();
        if (tx == cx) { // player is in the same column: vertical path
            speedX = 0;
            speedY = ty > cy ? speed : -speed;
        }
        if (ty == cy) { // player is in the same row: horizontal path
            speedY = 0;
            speedX = tx > cx ? speed : -speed;
        }
        if (allowDiagonal && Math.abs(tx - cx) == Math.abs(ty - cy)) { // diagonal
            speedX = tx > cx ? speed : -speed;
            speedY = ty > cy ? speed : -speed;
        }
        // The blocked check uses the full speed, not the clock-divided step.
        if (!level.inTest(posX + speedX, posY + speedY)) {
            setRandomPath();
        }
    }

    // Diagonal walk: a blocked step reflects one or both speed components.
    protected void moveWithDiagonalBounce() {
        // Same reflection rule as DiaBall; only a free step moves, and it moves through grid
        // snapping.
        animation();
        int newX = posX + speedX / level.clock().speedDivider();
        int newY = posY + speedY / level.clock().speedDivider();

        if (level.inTest(newX, newY)) {
            calculateNewPosition();
        } else if (level.inTest(newX, posY) && level.inTest(posX, newY)) {
            if (rnd.nextBoolean()) speedX = -speedX;
            if (rnd.nextBoolean()) speedY = -speedY;
        } else if (level.inTest(newX, posY)) {
            speedY = -speedY;
        } else if (level.inTest(posX, newY)) {
            speedX = -speedX;
        } else {
            speedX = -speedX;
            speedY = -speedY;
        }
    }

    // Chase AI: on a cell boundary ask the level's transit map for a step;
    // with no step given, keep the current course.
    protected void chaseByTransit() {
        // Between cell boundaries the enemy just continues. At a boundary, every move first needs
        // tryOccupy to reserve the next cell; a failed reservation leaves the enemy in place this
        // tick.
        if (!isAlive()) {
            return;
        }
        animation();

        if (isCellCenter()) {
            Transit.Point pt = chaseDirection();

            if (pt.x == 0 && pt.y == 0) {
                // Keep the course while the cell ahead is free.
                int newX = posX + speedX / level.clock().speedDivider();
                int newY = posY + speedY / level.clock().speedDivider();
                if (!canStep(newX, newY)) {
                    setRandomPath();
                } else if (tryOccupy(Integer.signum(speedX), Integer.signum(speedY))) {
                    calculateNewPosition();
                }
                return;
            }

            // Reserve the cell before turning, so a failed reservation keeps the old course.
            if (!tryOccupy(pt.x, pt.y)) return;

            speedX = pt.x * speed;
            speedY = pt.y * speed;

            // Still check the new course: it may be blocked.
            int newX = posX + speedX / level.clock().speedDivider();
            int newY = posY + speedY / level.clock().speedDivider();
            if (canStep(newX, newY)) {
                calculateNewPosition();
            } else {
                setRandomPath();
            }
        } else {
            calculateNewPosition();
        }
    }

    protected Transit.Point chaseDirection() {
        // With no transit map the result is (0,0), which keeps the current course.
        return level.getTransit() == null ? new Transit.Point(0, 0) : level.getTransit().getDirection(getLX(), getLY());
    }

    protected boolean tryOccupy(int dx, int dy) {
        // Always succeeds here; EnemyKing overrides it with a busy-cell reservation.
        return true;
    }

    protected boolean canStep(int newX, int newY) {
        return level.inTest(newX, newY);
    }

    protected void calculateNewPosition() {
        posX = calculateGridAlignedPosition(posX, speedX);
        posY = calculateGridAlignedPosition(posY, speedY);
    }

    /**
     * Stops a step that crosses a cell boundary right on that boundary. Example with divider 1:
     * from 30 at speed 4 the target 34 crosses into cell 1, so the result is 32. From 34 at speed
     * -4 the target 30 falls back into cell 0, so the result is also 32. A position already on a
     * boundary moves freely.
     */
    private int calculateGridAlignedPosition(int currentPos, int speed) {
        int newPosition = currentPos + speed / level.clock().speedDivider();
        if (currentPos % 32 == 0) {
            return newPosition;
        } else if (speed > 0 && (currentPos / 32) < (newPosition / 32)) {
            return 32 * (newPosition / 32);
        } else if (speed < 0 && (currentPos / 32) > (newPosition / 32)) {
            return 32 * (currentPos / 32);
        }
        return newPosition;
    }
}
