/*
 * A thrown ball that moves by its speed each tick and turns its spin frame according to the
 * distance covered. When blocked, it tries to push the floor in the way, and if that fails it
 * plays a rebound; either way it reverses at half speed. Once both speeds are zero it is put back
 * as an item and dies without a death animation. die() instead starts a DanceRomb shard animation,
 * and isDead waits for that animation to finish.
 */
package valvomex;

public class BowlBall implements Actor {
    public static final int SPEED_BALL = 16;
    static int frameCount = 10;
    /**
     * k multiplies the 24-pixel box size in getRectangle.
     */
    protected int k = 1;
    int posX, posY;
    int speedX, speedY;
    Level level;
    boolean dead = false;
    DeadDance deadDance = null;
    int id = 202;
    int id_break = 206;
    int id_dead = 205;
    /**
     * getIdSprite compares otskok with max_otskok / 3 to choose between id and id_break.
     */
    int max_otskok = 3;
    int otskok = max_otskok;
    Item im = Item.BOWLBALL;
    int frame = 0;
    float floatFrame = 0;
    int bounceCooldown = 0;
    // ticks during which a further Octopus collision does not bounce again
    private static final int BOUNCE_COOLDOWN = 8;
    // speed is halved on a rebound
    private static final int BOUNCE_DAMPING = 2;

    public BowlBall(int x, int y, Level level) {
        this.posX = x;
        this.posY = y;
        this.level = level;
    }

    public void move() {
        if (dead) {
            if (deadDance != null) {
                deadDance.move();
            }
            return;
        }
        if (bounceCooldown > 0) bounceCooldown--;

        int newX = posX + speedX;
        int newY = posY + speedY;
        if (level.inTest(newX, newY)) {
            posX = newX;
            posY = newY;
            if (speedX != 0 || speedY != 0) {
                // Right or up motion spins the frame backward. For example, speed (16, 0)
                // subtracts 1 per move, while (-8, 0) adds 0.5.
                if (speedX >= 0 && speedY <= 0){
                    floatFrame -= (float) Math.abs(speedX + speedY) / SPEED_BALL; // крутится в обратную сторону
                }else{
                    floatFrame += (float) Math.abs(speedX + speedY) / SPEED_BALL;
                }
                frame = Math.round(floatFrame);
                // frame can go negative here, because % keeps the sign: -3 stays -3, and getFrame
                // maps it to 10 - 3 = 7.
                frame %= frameCount;
            }
        } else {
            // Blocked: try to push the floor in the way, otherwise play the rebound sound.
            if (level.problemFloor == null || !level.push(level.problemX, level.problemY)) {
                level.audio().play("rebound");
            }
            // Integer halving with the sign flipped. From 16, successive blocked moves give -8, 4,
            // then -2, which the check below zeroes, so the ball stops on the third block.
            speedX = -speedX / BOUNCE_DAMPING;
            speedY = -speedY / BOUNCE_DAMPING;
            if (Math.abs(speedX) < 4) {
                speedX = 0;
            }
            if (Math.abs(speedY) < 4) {
                speedY = 0;
            }
        }
        // A ball that is stopped, whether thrown at zero speed or damped to zero, becomes an
        // Item.BOWLBALL at its pixel position. deadDance stays null, so isDead is true at once.
        if (speedX == 0 && speedY == 0) {
            level.setItem(posX, posY, Item.BOWLBALL);
            dead = true;
        }
    }

    // Reverse direction, start the bounce cooldown and play the cue.
    void bounce() {
        // Unlike a wall rebound, this reverses the ball at its full speed.
        speedX = -speedX;
        speedY = -speedY;
        bounceCooldown = BOUNCE_COOLDOWN;
        level.audio().play("boing");
    }

    @Override
    public void die() {
        dead = true;
        // Only BOWLBALL and DIABALL get shards, at a quarter or half of the speed. Any other item
        // leaves deadDance null, so isDead turns true immediately.
        switch (im) {
            case BOWLBALL:
                deadDance = new DanceRomb(posX, posY,
                        speedX / 4, speedY / 4, id_dead);
                break;
            case DIABALL:
                deadDance = new DanceRomb(posX, posY,
                        speedX / 2, speedY / 2, id_dead);
                break;
        }
    }

    /**
     * Dead with no dance, so isDead reports true on the next check.
     */
    public void pickup() {
        dead = true;
    }

    public int getIdSprite() {
        // With max_otskok 3 the threshold is 1; with 0, as in BombBall, otskok 0 is not above it,
        // so id_break is returned.
        if (otskok > max_otskok / 3) {
            return id;
        }
        return id_break;
    }

    public boolean isAlive() {
        return !dead;
    }

    public int getX() {
        return posX;
    }

    public int getY() {
        return posY;
    }

    public void setSpeed(int sx, int sy) {
        this.speedX = sx;
        this.speedY = sy;
    }

    public boolean isDead() {
        if (!dead) return false;
        if (deadDance == null) return true;
        // Reported dead only once the dance's getCountRip has fallen to 0.
        return deadDance.getCountRip() == 0;
    }

    @Override
    public int getFrame() {
        if (frame >= 0) return frame;
        return frameCount + frame;
    }

    public DeadDance getDance() {
        return deadDance;
    }

    public Item getSelfItem() {
        return im;
    }

    public Rect getRectangle() {
        // The box is inset 4 pixels from the position; at k = 1 it is 24x24.
        return new Rect(posX + 4, posY + 4, 24 * k, 24 * k);
    }

    // Bounce off an Octopus unless still cooling down from the last bounce.
    @Override
    public void onCollision(Actor other) {
        if (other instanceof Octopus && bounceCooldown == 0) {
            bounce();
        }
    }
}
