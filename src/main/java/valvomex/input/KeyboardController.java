/*
 * Turns AWT key events into PlayerControl calls using six key codes fixed at construction. A press
 * of a direction key posts that direction and its release removes it, so PlayerControl sees which
 * directions are held; ball and bomb act only on press. The if-else chains check right, left,
 * down, up, ball, bomb in that order, so if two bindings share a key code only the first one in
 * that order ever fires.
 */
package valvomex.input;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import valvomex.Direction;
import valvomex.PlayerControl;

public class KeyboardController implements KeyListener {
    final int keyLeft;
    final int keyRight;
    final int keyUp;
    final int keyDown;
    final int keyBall;
    final int keyBomb;
    private final PlayerControl playerControl;

    public record KeySet(int keyLeft, int keyRight, int keyUp, int keyDown, int keyBall, int keyBomb) { }

    /**
     * Copies the six codes out of the record, so the bindings stay fixed for this listener's
     * lifetime.
     */
    public KeyboardController(PlayerControl playerControl, KeyboardController.KeySet keySet) {
        this.playerControl = playerControl;
        this.keyLeft = keySet.keyLeft;
        this.keyRight = keySet.keyRight;
        this.keyUp = keySet.keyUp;
        this.keyDown = keySet.keyDown;
        this.keyBall = keySet.keyBall;
        this.keyBomb = keySet.keyBomb;
    }

    public KeyboardController(PlayerControl playerControl, Part usedPart) {
        this(playerControl, KeyFabrica.getKeyset(usedPart));
    }

    /**
     * Left empty because key-typed events carry no virtual key code to compare against the
     * bindings.
     */
    @Override
    public void keyTyped(KeyEvent e) {
    }

    @Override
    public void keyPressed(KeyEvent e) {
        int keyCode = e.getKeyCode();

        // Only one action per event: with a shared code, for example keyBall equal to keyUp, the
        // ball key would never throw.
        if (keyCode == keyRight)
            playerControl.postDirection(Direction.RIGHT);
        else if (keyCode == keyLeft)
            playerControl.postDirection(Direction.LEFT);
        else if (keyCode == keyDown)
            playerControl.postDirection(Direction.DOWN);
        else if (keyCode == keyUp)
            playerControl.postDirection(Direction.UP);
        else if (keyCode == keyBall)
            playerControl.setThrow();
        else if (keyCode == keyBomb)
            playerControl.dropBombRequest();
    }

    /**
     * Releases of the ball and bomb keys are ignored, so holding them does not repeat or cancel
     * the request.
     */
    @Override
    public void keyReleased(KeyEvent e) {
        int keyCode = e.getKeyCode();

        if (keyCode == keyRight)
            playerControl.removeDirection(Direction.RIGHT);
        else if (keyCode == keyLeft)
            playerControl.removeDirection(Direction.LEFT);
        else if (keyCode == keyDown)
            playerControl.removeDirection(Direction.DOWN);
        else if (keyCode == keyUp)
            playerControl.removeDirection(Direction.UP);
    }

    /**
     * Selects one of the KeyFabrica layouts; the declaration order here has no effect on which
     * keys are bound.
     */
    public enum Part {
        MAIN, ADDITIONAL, WASDFG, IJKLOP, ARROW12
    }

    public int getKeyBall() { return keyBall; }

    public int getKeyBomb() { return keyBomb; }
}
