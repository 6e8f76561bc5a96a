/*
 * Maps each KeyboardController.Part to a fixed KeySet of AWT virtual key codes, always in the
 * record's order left, right, up, down, ball, bomb. KeyboardController's Part constructor calls it
 * to get its bindings, and the private constructor keeps the class from being instantiated.
 */
package valvomex.input;

import java.awt.event.KeyEvent;

public class KeyFabrica {
    private KeyFabrica() {}
    public static KeyboardController.KeySet getKeyset(KeyboardController.Part part) {
        return switch (part) {
            case MAIN -> new KeyboardController.KeySet(
                    KeyEvent.VK_LEFT,
                    KeyEvent.VK_RIGHT,
                    KeyEvent.VK_UP,
                    KeyEvent.VK_DOWN,
                    KeyEvent.VK_SPACE,
                    KeyEvent.VK_B
            );
            case IJKLOP -> new KeyboardController.KeySet(
                    KeyEvent.VK_J,
                    KeyEvent.VK_L,
                    KeyEvent.VK_I,
                    KeyEvent.VK_K,
                    KeyEvent.VK_O,
                    KeyEvent.VK_P
            );
            case WASDFG -> new KeyboardController.KeySet(
                    KeyEvent.VK_A,
                    KeyEvent.VK_D,
                    KeyEvent.VK_W,
                    KeyEvent.VK_S,
                    KeyEvent.VK_F,
                    KeyEvent.VK_G
            );
            // Same movement keys as MAIN; only the ball and bomb keys differ, so MAIN and ARROW12
            // should not be active for two players at once.
            case ARROW12 -> new KeyboardController.KeySet(
                    KeyEvent.VK_LEFT,
                    KeyEvent.VK_RIGHT,
                    KeyEvent.VK_UP,
                    KeyEvent.VK_DOWN,
                    KeyEvent.VK_1,
                    KeyEvent.VK_2
            );
            // Shares WASD movement with WASDFG and differs only in using the modifier keys for
            // ball and bomb.
            case ADDITIONAL -> new KeyboardController.KeySet(
                    KeyEvent.VK_A,
                    KeyEvent.VK_D,
                    KeyEvent.VK_W,
                    KeyEvent.VK_S,
                    KeyEvent.VK_SHIFT,
                    KeyEvent.VK_CONTROL
            );
            // Every current Part constant has its own case, so this branch is reached only by a
            // constant added to Part without a case here.
            default -> throw new IllegalArgumentException(part + " is not supported");
        };
    }
}
