/*
 * Death animation of four pieces from a 16x16 square. They are flung upward and sideways, fall
 * under a gravity of one pixel per move, and bounce on a floor 16 pixels below the start until a
 * bounce grows too weak. It ends after 33 moves, when getCountRip drops to 0.
 */
package valvomex;

import java.awt.Point;

public class DanceDrop implements DeadDance {

	private int count_dead = 4;

	private final int speed_up = 8;// initial upward speed
	private final int speed_gor = 2;

	int id;
	/** Coordinate */
	private Point[] dpoint;
	/** speed */
	private Point[] speed;
	/** count tick */
	private int step = 0;
	private int linedead;

	final int maxStep = 32;

	public DanceDrop(int posX, int posY, int speedX, int speedY, int id_sprite) {

		id = id_sprite;
		dpoint = new Point[count_dead];
		dpoint[0] = new Point(posX, posY);
		dpoint[1] = new Point(posX + 16, posY);
		dpoint[2] = new Point(posX, posY + 16);
		dpoint[3] = new Point(posX + 16, posY + 16);

		speed = new Point[count_dead];
		// Each piece takes half the caller's speed, plus a horizontal spread of -2, +2, -1 or +1
		// and an upward push of 8. For example, speedX 8 gives x speeds 2, 6, 3 and 5.
		speed[0] = new Point(speedX / speed_gor - speed_gor, speedY / speed_gor - speed_up);
		speed[1] = new Point(speedX / speed_gor + speed_gor, speedY / speed_gor - speed_up);
		speed[2] = new Point(speedX / speed_gor - speed_gor / 2, speedY / speed_gor - speed_up);
		speed[3] = new Point(speedX / speed_gor + speed_gor / 2, speedY / speed_gor - speed_up);

		linedead = posY + 16;
	}

	public int getCountRip() {
		return count_dead;
	}

	public int getSpriteRip(int index) {
		return id;
	}

	public int getRipX(int index) {
		return dpoint[index].x;
	}

	public int getRipY(int index) {
		return dpoint[index].y;
	}

	public void move() {

		step++;
		for (int i = 0; i < count_dead; i++) {
			dpoint[i].translate(speed[i].x, speed[i].y);
			speed[i].y++;
			if (dpoint[i].y >= linedead) {
				// Reverses with a loss of 2: a piece hitting the line at y speed 5 leaves at -3.
				// At a speed of 2 or less the result is above -1, so the piece stops on the line.
				speed[i].y = -speed[i].y + 2;
				if (speed[i].y > -1) {
					speed[i].y = 0;
					speed[i].x = 0;
				}
			}

		}
		if (step > maxStep) {
			count_dead = 0;
		}
	}

}
