/*
 * Actor wrapper that picks one of three death animations at random when built and forwards move()
 * to it. It never reports itself alive, always gives its construction point as its position and
 * has a zero-size rectangle. isDead turns true once the chosen dance reports zero pieces.
 */
package valvomex;

import java.util.Random;

public class DeadEffect implements Actor {
    private final DeadDance dance;
    private final int posX;
    private final int posY;

    public DeadEffect(int posX, int posY, int speedX, int speedY, int id_sprite) {
        this.posX = posX;
        this.posY = posY;
        Random rnd = new Random();
        // nextInt(3) yields 0, 1 or 2, so each of the three dances has an equal chance.
        switch (rnd.nextInt(3)) {
            case 0:
                dance = new DanceRomb(posX, posY, speedX, speedY, id_sprite);
                break;
            case 1:
                dance = new DanceDrop(posX, posY, speedX, speedY, id_sprite);
                break;
            default:
                dance =  new DanceCross(posX, posY, speedX, speedY, id_sprite);
            }
    }

    @Override
    public void move() {
        dance.move();
    }

    @Override
    public boolean isAlive() {
        // Always false: the effect is only an animation and takes no part in play.
        return false;
    }

    @Override
    public boolean isDead() {
        return dance.getCountRip() == 0;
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
        return new Rect(0,0,0,0);
    }

    @Override
    public DeadDance getDance() {
        return dance;
    }


}
