/*
 * A bishop-type enemy with id 20 that starts in one of four random diagonal directions at its
 * speed, and moves with a diagonal bounce while alive.
 */
package valvomex;

// Слон - диагональный движок
public class Slon extends Enemy {

	public Slon(Level parentLevel,int lx,int ly){
		super(parentLevel, lx, ly);
		typeEnemy = TypeEnemy.BISHOP;
		id=20;
		//направление по диагоналям
		if (rnd.nextBoolean())
			speedX = -speed;
		else
			speedX = speed;
		if (rnd.nextBoolean())
			speedY = -speed;
		else
			speedY = speed;

	}
	public void move(){
		if (!isAlive()) return;
		moveWithDiagonalBounce();
	}
}
