/*
 * A bomb that sits on the 32-pixel grid and animates while its fuse runs down. When the fuse ends
 * it blasts the 3x3 block of cells around it, plays a boom and adds a Boom actor to the level.
 */
package valvomex;

public class BombBall extends BowlBall {
    boolean preDead = true;
    int delay = 50;
    public BombBall(int x, int y, Level lev) {
        // Rounds to the nearest multiple of 32, so x = 47 gives 63/32*32 = 32 and x = 48 gives 64.
        super((x + 16) / 32 * 32, (y + 16) / 32 * 32, lev);
        id = 211;
        id_break = 211;
        id_dead = 21;
        max_otskok = 0;
        otskok = max_otskok;
        im = Item.BOMB;
    }

    @Override
    public void move() {
        if (dead) {
            // isDead stays false until the first move after the blast, so the 96x96 rectangle that
            // getRectangle gives while dead is reported for at least that one tick.
            preDead = false;
            if (deadDance != null) {
                deadDance.move();
            }
            return;
        }
        frame++;
        frame %= frameCount;
        delay--;
        // delay starts at 50 and drops once per live move, so the bomb goes off on the 51st move.
        if (delay < 0) {
            die();
        }
    }

    @Override
    public void die() {
        dead = true;
        int x = posX / 32;
        int y = posY / 32;
        for (int ix = x-1; ix < x+2; ix++){
            for (int iy = y-1; iy < y+2; iy++){
                level.blow(ix, iy);
            }
        }
        level.audio().play("boom");
        level.setActor(new Boom(posX, posY, "BOOM"));
    }

    public int getIdSprite() {
        return 2103;
    }

    public int getFrame() {
        return frame;
    }

    /**
     * The rectangle is zero-size while the fuse runs, then a 96x96 box centred on the bomb's cell.
     */
    public Rect getRectangle() {
        if (dead) {
            return new Rect(posX - 32, posY - 32, 96, 96);
        } else {
            return new Rect(0, 0, 0, 0);
        }
    }

    @Override
    public boolean isDead() {
        if (preDead) {
            return false;
        }
        return dead;
    }
}
