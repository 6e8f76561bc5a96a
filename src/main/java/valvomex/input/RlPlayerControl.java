package valvomex.input;

import java.io.InputStream;

import valvomex.Level;
import valvomex.Player;

/**
 * AiController that picks a discrete action from the QPolicy for the
 * current discretized state and applies it to the player.
 *
 * Decisions are only taken when the player is aligned to a 32-pixel tile;
 * in between the previous action simply stays applied.
 */
public class RlPlayerControl implements AiController {
    private final Player player;
    private final StateEncoder encoder;
    private final QPolicy policy;
    private final double temperature;

    public RlPlayerControl(Player player, Level level, QPolicy policy, double temperature) {
        this.player = player;
        this.encoder = new StateEncoder(player, level);
        this.policy = policy;
        this.temperature = temperature;
    }

    /** Loads a bundled policy from the classpath, or null if absent
     *  or unreadable. */
    public static QPolicy tryLoadPolicy(String resource) {
        try (InputStream is = RlPlayerControl.class.getClassLoader().getResourceAsStream(resource)) {
            if (is == null) return null;
            // Alpha 0 turns any update into a no-op; the nanoTime seed makes softmax sampling
            // differ between runs.
            return QPolicy.load(is, 0, 0.95, System.nanoTime());
        } catch (Exception e) {
            System.err.println("RL: could not load " + resource + ": " + e.getMessage());
            return null;
        }
    }

    @Override
    public void tick() {
        if (!player.isAlive()) return;
        if (player.x % 32 != 0 || player.y % 32 != 0) return;

        int state = encoder.encode();
        boolean[] valid = RlAction.validMask(player);
        int actionId = policy.selectAction(state, valid, temperature);
        // actionId indexes RlAction.values(), so the policy must use that many actions.
        RlAction.values()[actionId].apply(player);
    }
}
