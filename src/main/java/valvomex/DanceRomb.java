/*
 * Death animation that splits one sprite into four pieces laid out as a 2x2 grid of 16-pixel
 * cells. Each move() shifts the whole group by speed and pushes every piece one more pixel outward
 * along its diagonal. After the 26th call to move(), getCountRip() drops from 4 to 0, which
 * callers read as the end of the animation.
 */
package valvomex;

import java.awt.Point;

public class DanceRomb implements  DeadDance {
    Point[] dpoint;
    Point pos;
    Point speed;
    private int id;
    int step = 0;
    /**
     * Outward spread per step, in pixels, applied to both axes of every piece.
     */
    final int speed_dead = 1;
    final int maxStep =25;

    /**
     * Piece count while the animation runs, and 0 once it has finished.
     */
    int count_dead = 4;
    public DanceRomb(int posX, int posY, int speedX, int speedY, int id_sprite) {
        id = id_sprite;
        dpoint = new Point[4];
        dpoint[0] = new Point(posX, posY);
        dpoint[1] = new Point(posX + 16, posY);
        dpoint[2] = new Point(posX, posY + 16);
        dpoint[3] = new Point(posX + 16, posY + 16);
        pos = new Point(posX, posY);
        speed = new Point(speedX, speedY);
    }
    @Override
    public int getCountRip() {
        return count_dead;
    }

    @Override
    public int getSpriteRip(int i) {
        // All four pieces share one sprite id, whatever index is asked for.
        return id;
    }

    @Override
    public int getRipX(int i) {
        return dpoint[i].x;
    }

    @Override
    public int getRipY(int i) {
        return dpoint[i].y;
    }

    @Override
    public void move() {
        step++;
        pos.move(pos.x + speed.x, pos.y + speed.y);
        // Each piece sits step pixels off its place in the 2x2 grid on its diagonal, e.g. at step 3
        // piece 0 is at pos-(3,3) and piece 3 at pos+(19,19).
        dpoint[0].move(pos.x - speed_dead * step, pos.y - speed_dead * step);
        dpoint[1].move(pos.x + 16 + speed_dead * step, pos.y - speed_dead * step);
        dpoint[2].move(pos.x - speed_dead * step, pos.y + 16 + speed_dead * step);
        dpoint[3].move(pos.x + 16 + speed_dead * step, pos.y + 16 + speed_dead * step);

        // With maxStep 25, the 26th call sets the count to 0; later calls still move the pieces.
        if (step > maxStep) {
            count_dead = 0;
        }
    }
}
