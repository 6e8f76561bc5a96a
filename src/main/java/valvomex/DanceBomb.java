/*
 * Death animation of eight sprite-21 pieces set on a 16x16 square, four at the corners and four at
 * the edge midpoints. Each move, every piece flies one pixel outward in its own direction, and the
 * corner pieces move diagonally. After 26 moves getCountRip drops to 0, which ends the animation.
 */
package valvomex;

import java.awt.Point;

public class DanceBomb implements DeadDance {

    int count_dead = 8;
    Point[] dpoint;
    final int speed_dead = 1;
    final int maxStep = 25;
    int step = 0;

    DanceBomb(int posX, int posY) {
        dpoint = new Point[count_dead];
        dpoint[0] = new Point(posX, posY);
        dpoint[1] = new Point(posX + 16, posY);
        dpoint[2] = new Point(posX, posY + 16);
        dpoint[3] = new Point(posX + 16, posY + 16);
        dpoint[4] = new Point(posX + 8, posY);
        dpoint[5] = new Point(posX + 8, posY + 16);
        dpoint[6] = new Point(posX, posY + 8);
        dpoint[7] = new Point(posX + 16, posY + 8);
    }

    public int getCountRip() {
        return count_dead;
    }

    public int getSpriteRip(int index) {
        return 21;
    }

    public int getRipX(int index) {
        return dpoint[index].x;
    }

    public int getRipY(int index) {
        return dpoint[index].y;
    }

    public void move() {
        step++;
        dpoint[0].translate(-speed_dead, -speed_dead);
        dpoint[1].translate(speed_dead, -speed_dead);
        dpoint[2].translate(-speed_dead, speed_dead);
        dpoint[3].translate(speed_dead, speed_dead);

        dpoint[4].translate(0, -speed_dead);
        dpoint[5].translate(0, speed_dead);
        dpoint[6].translate(-speed_dead, 0);
        dpoint[7].translate(speed_dead, 0);
        // count_dead also acts as the live flag: once it is 0, getCountRip tells the holder that
        // all pieces are gone, which is what BowlBall.isDead reads.
        if (step > maxStep) {
            count_dead = 0;
        }
    }

    public Rect getRect() {
        // Built from the top-left and bottom-right corner pieces, which drift 2 pixels further
        // apart on each axis every move.
        return new Rect(dpoint[0], dpoint[3]);
    }
}
