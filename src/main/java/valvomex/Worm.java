package valvomex;

/**
 * "Červ" — nepřítel s ocasem; chování je ve společné superclassě BurrowingWorm.
 */
public class Worm extends BurrowingWorm {

    /**
     * Konstruktor pro ID=28: "tělo" červa, head segment.
     */
    public Worm(Level level, int lx, int ly) {
        super(level, lx, ly);
        // id and type are set after super() returns, so the base constructor cannot overwrite
        // them.
        this.id = 28;
        this.frameCount = 1;
        this.typeEnemy = TypeEnemy.WORM;
        // The tails are created last, once this head's own fields are set.
        initTails(level, lx, ly);
    }

    /**
     * Worm-specific tail factory – vrací WormTail.
     */
    @Override
    protected WormTail createTail(Level level, int lx, int ly) {
        return new WormTail(level, lx, ly, this);
    }

    /**
     * Smrt červa: super.die() a killTails() zabije i zbylé části ocasu.
     */
    @Override
    public void die() {
        super.die();
        // The head dies first, and then its remaining tail segments are killed.
        killTails();
    }
}
