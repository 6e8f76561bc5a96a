/*
 * A short-lived actor that shows the SEPULKA sprite rising from a cell. Each move lifts it
 * RISE_SPEED pixels until it has climbed RISE_CELLS cells of 32 pixels, and then it marks itself
 * dead.
 */
package valvomex;

// Эффект выскакивания сепулки при воскрешении
public class ResurrectEffect implements Actor {
    static final int RISE_SPEED = 4;
    static final int RISE_CELLS = 3;

    private final int x; // локальные пиксели левого края ячейки
    private int y;
    private int risen = 0;
    private boolean dead = false;

    public ResurrectEffect(int x, int y) {
        this.x = x;
        this.y = y;
    }

    @Override public void move() {
        if (dead) return;
        y -= RISE_SPEED;
        risen += RISE_SPEED;
        // With 4 pixels per move and 3 cells, 96 pixels are reached after 24 moves.
        if (risen >= 32 * RISE_CELLS) dead = true;
    }
    @Override public void die() { dead = true; }
    @Override public int getIdSprite() { return Engine.getSprite("SEPULKA").getId(); }
    @Override public int getFrame() { return 0; }
    @Override public boolean isAlive() { return !dead; }
    @Override public boolean isDead() { return dead; }
    @Override public int getX() { return x; }
    @Override public int getY() { return y; }
    @Override public Rect getRectangle() { return new Rect(0, 0, 0, 0); }
    @Override public DeadDance getDance() { return null; }
    @Override public Item getSelfItem() { return Item.NOITEM; }
}
