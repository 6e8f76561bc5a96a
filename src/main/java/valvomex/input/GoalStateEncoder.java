package valvomex.input;

import valvomex.Enemy;
import valvomex.Item;
import valvomex.Level;
import valvomex.Player;
import valvomex.TypeEnemy;

/**
 * Composite-mode state encoding.
 *
 * The state is the decision context for the meta-controller, not a grid position:
 * the nearest enemy's (bucketed distance, type), plus goal availability bits and
 * the remaining player needs (shielded? weapon?). Distances are bucketed
 * Manhattan distances {near, mid, far}; the enemy type is a single digit.
 */
public class GoalStateEncoder {
    /** typeDigit is radix-10 and holds the nearest-enemy codes (0=no enemy,
     *  1..9 = ordinal+1); guard against a 10th TypeEnemy aliasing into the bit
     *  fields below. */
    static {
        if (TypeEnemy.values().length > 9)
            throw new IllegalStateException(
                    "GoalStateEncoder type digit is radix-10 but TypeEnemy has "
                    + TypeEnemy.values().length
                    + " values; widen the encoding and retrain.");
    }

    private record NearestEnemy(int bucket, int typeDigit) {}

    private final Player player;
    private final Level level;
    private final GoalExecutor exec;

    public GoalStateEncoder(Player player, Level level, GoalExecutor exec) {
        this.player = player;
        this.level = level;
        this.exec = exec;
    }

    /**
     * Example: enemy type 3 at mid distance with only the exit bit set encodes as (3*4+2)*256 + 4
     * = 3588. The largest value is 39*256+255 = 10239.
     */
    public int encode() {
        NearestEnemy nearest = nearestEnemyFeatures();
        int enemyDist = nearest.bucket();
        int enemyType = nearest.typeDigit(); // 0=no enemy, 1..9 = ordinal+1 (<=9 TypeEnemy values)

        int diamond = exec.isApplicable(GoalType.GO_DIAMOND) ? 1 : 0;
        int key = exec.isApplicable(GoalType.GO_KEY) ? 1 : 0;
        int shield = exec.isApplicable(GoalType.GRAB_SHIELD) ? 1 : 0;
        int coin = exec.isApplicable(GoalType.GO_COIN) ? 1 : 0;
        int magnet = exec.isApplicable(GoalType.GO_MAGNET) ? 1 : 0;
        int exit = exec.isApplicable(GoalType.GO_EXIT) ? 1 : 0;

        // This bit is 0 only while the player can still take a shield and is not undead; otherwise
        // it is 1.
        int shielded = (player.canTakeShield() && !player.isUndead()) ? 0 : 1;
        int weapon = (player.items.contains(Item.BOWLBALL)
                || player.items.contains(Item.BOMB)) ? 1 : 0;


        int s = enemyType;          // 10 values (ordinal+1, 0=none)
        s = s * 4 + enemyDist;      // 0=none, 1=near, 2=mid, 3=far
        s = s * 2 + diamond;
        s = s * 2 + key;
        s = s * 2 + shield;
        s = s * 2 + coin;
        s = s * 2 + magnet;
        s = s * 2 + exit;
        s = s * 2 + shielded;
        s = s * 2 + weapon;
        return s;                   // 10*4*2^8 = 10240 states
    }

    /**
     * Every live enemy is scanned on each call; dead ones never count, even when closer.
     */
    private NearestEnemy nearestEnemyFeatures() {
        int lx = player.getLX();
        int ly = player.getLY();
        int best = Integer.MAX_VALUE;
        TypeEnemy bestType = null;
        boolean any = false;
        for (Enemy e : level.enemies) {
            if (!e.isAlive()) continue;
            int d = Math.abs(e.getLX() - lx) + Math.abs(e.getLY() - ly);
            // Strict < keeps the enemy listed first in level.enemies when distances tie.
            if (d < best) {
                best = d;
                bestType = e.getType();
                any = true;
            }
        }
        // With no live enemy, both the type digit and the distance digit are 0.
        if (!any) return new NearestEnemy(0, 0);
        // Manhattan distance 0..2 is near, 3..5 is mid, and 6 or more is far.
        int bucket = best <= 2 ? 1 : best <= 5 ? 2 : 3;
        int typeDigit = bestType == null ? 0 : bestType.ordinal() + 1;
        return new NearestEnemy(bucket, typeDigit);
    }
}
