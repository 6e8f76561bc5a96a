/*
 * A DanceRomb variant whose move shifts the whole group by its speed. It pushes pieces 0 to 3 up,
 * right, down and left by count_dead pixels per move, and ends after maxStep.
 */
package valvomex;

public class DanceCross extends DanceRomb {

    public DanceCross(int posX, int posY, int speedX, int speedY, int id_sprite) {
        super(posX, posY, speedX, speedY,id_sprite);
    }

    public void move() {
        step++;
        pos.move(pos.x + speed.x, pos.y + speed.y);
        for (int i = 0; i < count_dead; i++) {
            dpoint[0].translate(0, -1);
            dpoint[1].translate(1, 0);
            dpoint[3].translate(0, 1);
            dpoint[2].translate(-1, 0);
        }
        if (step > maxStep) {
            count_dead = 0;
        }
    }
}
