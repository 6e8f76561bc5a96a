/*
 * Queen-type enemy that chases along lines and moves with diagonal bounces. Half of its random
 * paths are diagonal. When it dies, it adds a Fire enemy built from itself to the level.
 */
package valvomex;

public class Crown extends Enemy {

    public Crown(Level level, int lx, int ly){
        super(level, lx, ly);
        id = 24;
        setRandomPath();
        typeEnemy = TypeEnemy.QUEEN;
    }

    @Override
    public void move() {
        if (!isAlive()) return;
        chaseAlongLine(true);
        moveWithDiagonalBounce();
    }

    @Override
    protected void setRandomPath() {
        // Diagonal path: each axis gets plus or minus speed at random. Otherwise the Enemy default
        // path applies.
        if (rnd.nextBoolean()){ // диагональный путь
            if (rnd.nextBoolean()){
                speedX = -speed;
            }else{
                speedX = speed;
            }
            if (rnd.nextBoolean()){
                speedY = -speed;
            }else{
                speedY = speed;
            }
        }else {
            super.setRandomPath();
        }
    }

    @Override
    public void die() {
        super.die();
        level.setEnemy(new Fire(level, this));
    }
}
