/*
 * King enemy that chases through the level's transit map, claiming the next cell in the level's
 * busy map before it steps into it.
 */
package valvomex;

public class EnemyKing extends Enemy {
    public EnemyKing(Level level, int lx, int ly) {
        super(level, lx, ly);
        id = 36;
        typeEnemy = TypeEnemy.KING;
        setRandomPath();
    }

    @Override
    public void move() {
        chaseByTransit();
    }

    @Override
    protected boolean tryOccupy(int dx, int dy) {
        // Order: fail if the target cell is held, mark it, remember it in bx/by so die can free
        // it, then release the current cell.
        if (level.isBusy(getLX() + dx, getLY() + dy)) {
            return false;
        }
        level.setBusy(getLX() + dx, getLY() + dy);
        bx = getLX() + dx;
        by = getLY() + dy;
        level.clearBusy(getLX(), getLY());
        return true;
    }
}
