/*
 * PlayerControl that ignores every command and reports 0 for both center coordinates, for use
 * wherever a control is required but no input should act.
 */
package valvomex;

public class EmptyPlayerControl implements PlayerControl {
    @Override
    public void postDirection(Direction direction) {

    }

    @Override
    public void removeDirection(Direction direction) {

    }

    @Override
    public void stopPlayer() {

    }

    @Override
    public void dropBombRequest() {

    }

    @Override
    public void setThrow() {

    }

    @Override
    public void upSpeed() {

    }

    @Override
    public void downSpeed() {

    }

    @Override
    public void die() {

    }

    @Override
    public int getCX() {
        // Fixed 0 rather than a real position.
        return 0;
    }

    @Override
    public int getCY() {
        return 0;
    }
}
