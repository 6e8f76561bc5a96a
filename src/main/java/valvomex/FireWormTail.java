package valvomex;

// Tail segment of a FireWorm.
public class FireWormTail extends WormTail {
    public FireWormTail(Level level, int lx, int ly, BurrowingWorm head) {
        super(level, lx, ly, head);
        id = 34;
    }

    @Override
    public void die() {
        super.die();
        // Besides the normal death, a Fire appears where the segment died.
        Fire p = new Fire(level, getLPoint().x, getLPoint().y, rnd.nextBoolean());
        p.setSpeed(speedX / 2, speedY / 2);
        level.setEnemy(p);
    }
}
