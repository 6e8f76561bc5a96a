/*
 * A worm tail segment that steps tile by tile toward a target tile supplied through setTarget,
 * re-aiming only when its pixel position is aligned to the 32-pixel grid; the owning head decides
 * whether it is drawn.
 */
package valvomex;

import java.awt.Point;

/**
 * Jeden segment "ocasu" červa. Posouvá se po buňkách na zadaný cíl.
 *
 * Viditelnost závisí na BurrowingWorm.isTailVisible(this); bez hlavy je
 * segment vždy viditelný.
 */
public class WormTail extends Enemy {
    Point target;
    private final BurrowingWorm head;

    public WormTail(Level level, int lx, int ly, BurrowingWorm head) {
        super(level, lx, ly);
        this.id = 30;
        this.typeEnemy = TypeEnemy.TAIL;
        this.target = new Point(lx, ly);
        this.speedX = 0;
        this.speedY = 0;
        this.head=head;
    }

    @Override
    public void move() {
        if (!isAlive())
            return;
        // Speed is re-aimed only when the segment sits exactly on a tile boundary, so a step
        // already started is finished before turning or stopping.
        if (posX % 32 == 0 && posY % 32 == 0) {
            if (!getLPoint().equals(target)) {
                // The tile difference scales the speed: a target one tile to the right gives
                // speedX = speed and speedY = 0, while a target two tiles away doubles speedX.
                speedX = speed * (target.x - getLX());
                speedY = speed * (target.y - getLY());
            } else {
                speedX = 0;
                speedY = 0;
            }
        }
        calculateNewPosition();
    }

    public void setTarget(Point target) {
        this.target = target;
    }

    @Override
    public boolean isVisible() {
            return head == null || head.isTailVisible(this);
    }
}
