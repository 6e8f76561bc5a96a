/*
 * Worm whose tails are FireWormTail segments. On death it kills its tails and leaves a Fire at its
 * cell, on a random axis.
 */
package valvomex;

public class FireWorm extends BurrowingWorm {
    public FireWorm(Level level, int lx, int ly) {
        super(level, lx, ly);
        id = 32;
        frameCount = 1;
        typeEnemy = TypeEnemy.WORM;
        initTails(level, lx, ly);
    }

    @Override
    protected WormTail createTail(Level level, int lx, int ly) {
        return new FireWormTail(level, lx, ly, this);
    }

    @Override
    public void die() {
        super.die();
        killTails();
        // Besides the coin, a Fire appears where the worm died.
        Fire p = new Fire(level, getLPoint().x, getLPoint().y, rnd.nextBoolean());
        // setSpeed replaces both components, so the Fire follows the worm's half speed whatever
        // axis was drawn. Halving truncates: 4 gives 2, and -1 gives 0.
        p.setSpeed(speedX / 2, speedY / 2);
        level.setEnemy(p);
    }
}
