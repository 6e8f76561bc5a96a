/*
 * Large boss enemy that chases along the level's transit map. Its tile is taken from its center.
 * Its steps are checked against its full sprite rectangle. Bowling balls do not hurt it, and its
 * death goes through the boss death routine.
 */
package valvomex;

public class Octopus extends Enemy {

    int width;
    int height;

    public Octopus(Level level, int lx, int ly) {
        super(level, lx, ly);
        Sprite s = level.sprites().byName("octopus");
        id = s.getId();
        width = s.getImageWidth();
        height = s.getImageHeight();
        typeEnemy = TypeEnemy.OCTOPUS;
        setRandomPath();
    }

    @Override
    public Rect getRectangle() {
        // The collision box is a fixed 96x96 pixels from the top-left position, whatever size the
        // sprite image has.
        return new Rect(posX, posY, 96, 96);
    }

    @Override
    public int getLX() {
        // Tile column of the sprite's center: with posX 64 and width 96, (64 + 48) / 32 gives 3.
        return (posX + width / 2) / 32;
    }

    @Override
    public int getLY() {
        return (posY + height / 2) / 32;
    }

    @Override
    protected Transit.Point chaseDirection() {
        // Without a transit map it returns a zero vector, so the chase gives no direction.
        return level.getTransit() == null ? new Transit.Point(0, 0) : level.getTransit().getWideDirection(getLX(), getLY());
    }

    @Override
    public void move() {
        chaseByTransit();
    }

    @Override
    protected boolean canStep(int x, int y) {
        // The whole width-by-height rectangle at the new position must pass the level test, not
        // just one tile.
        return level.inTestRect(x, y, width, height);
    }

    @Override
    public void onCollision(Actor actor) {
        // Косяки не убиваются шарами для боулинга.
        if (Item.BOWLBALL.equals(actor.getSelfItem()))
            return;
        super.onCollision(actor);
    }

    @Override
    public void die() {
        dieAsBoss();
    }

}
