package valvomex;

/**
 * A short visual actor that plays a DanceRomb animation at a fixed spot. Each move advances the
 * dance and a step counter, and isDead turns true after the 21st move. It never reports alive and
 * returns a zero-size rectangle at the origin.
 */
public class GlassEffect implements Actor {
    private static final int LIFETIME_TICKS = 20;
    private final DeadDance dance;
    private final int posX;
    private final int posY;
    private int step = 0;

    public GlassEffect(int posX, int posY, int idSprite) {
        this.posX = posX;
        this.posY = posY;
        dance = new DanceRomb(posX, posY, 0, 0, idSprite);
    }

    @Override
    public void move() {
        dance.move();
        step++;
    }

    @Override
    public boolean isAlive() {
        return false;
    }

    @Override
    public boolean isDead() {
        return step > LIFETIME_TICKS;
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
    public Rect getRectangle() {
        return new Rect(0, 0, 0, 0);
    }

    @Override
    public DeadDance getDance() {
        return dance;
    }
}
