/*
 * Bouncing ball item built on BowlBall, with its own sprite ids and a bounce budget of 18. Once
 * dead, it only advances its death animation. Otherwise it dies when the budget runs out, or else
 * takes one diagonal step with wall reflection.
 */
package valvomex;

import java.util.Random;

public class DiaBall extends BowlBall {
    Random rnd = new Random();

    public DiaBall(int x, int y, Level level) {
        super(x, y, level);
        id = 207;
        id_break = 208;
        id_dead = 209;
        max_otskok = 18;
        otskok = max_otskok;
        im = Item.DIABALL;
    }

    @Override
    public void move() {

        if (dead) {
            if (deadDance != null) deadDance.move();
            return;
        }
        if (!isAlive()) return;

        // otskok starts at max_otskok (18); at 0 or below the ball dies.
        if (otskok <= 0) {
            die();
            return;
        }

        int newX = posX + speedX;
        int newY = posY + speedY;

        // A blocked step is resolved by testing each axis alone. If both single-axis moves are
        // free (a corner tip), each component flips at random. If only one axis is free, the other
        // component flips. If neither is free, both flip. A blocked tick never moves the ball.
        if (level.inTest(newX, newY)) {
            posX = newX;
            posY = newY;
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

}
