package valvomex.input;

/**
 * Reward for the RL training loop. The coefficients are the design knob.
 */
public class RewardFunction {
    public static final double WIN = 1.0;            // all diamonds and exit taken
    public static final double DEATH = -1.0;
    public static final double DIAMOND = 0.1;
    public static final double BAG_ITEM = 0.05;      // held in the inventory pool
    public static final double COIN = 0.02;
    public static final double STEP = -0.002;        // small time penalty
    public static final double WEAPON = -0.01;       // small cost for throwing/dropping
    public static final double GOAL_PROGRESS = 0.05; // per step, distance change clamped to +-1
    public static final double ENEMY_NEAR = -0.05;
    /** Distance-to-goal sentinel: "no goal present / unreachable". */
    public static final int NO_GOAL = Integer.MAX_VALUE;

    /** Quantities the reward is computed from; capture one before and one after
     *  a transition. goalDistance = distance to the nearest goal, NO_GOAL if
     *  there is none. */
    public record Snapshot(boolean alive, boolean won, int money, int bagCount,
                           int diamondsRemaining, int goalDistance, boolean enemyNear) {}

    /**
     * Reward gained across one state transition.
     */
    public double compute(Snapshot prev, Snapshot curr, RlAction action) {
        double r = STEP;
        if (action == RlAction.THROW || action == RlAction.DROP_BOMB) r += WEAPON;

        // Win is checked before death, and both return before the diamond, coin and bag terms. So
        // the last diamond of a winning step earns only WIN.
        if (curr.won()) return r + WIN;
        if (!curr.alive()) return r + DEATH;

        int diamondsGained = prev.diamondsRemaining() - curr.diamondsRemaining();
        if (diamondsGained > 0) r += DIAMOND * diamondsGained;
        // This is a flat bonus regardless of amount; losing money or bag items costs nothing.
        if (curr.money() > prev.money()) r += COIN;
        int bagGained = curr.bagCount() - prev.bagCount();
        if (bagGained > 0) r += BAG_ITEM * bagGained;

        // Shape progress toward the goal; skipped when a diamond was collected
        // in this transition (already rewarded above) or when either side has
        // no goal.
        if (diamondsGained == 0
                && prev.goalDistance() != NO_GOAL && curr.goalDistance() != NO_GOAL) {
            // The NO_GOAL checks also keep this subtraction clear of int overflow. Example: going
            // from distance 7 to 4 gives delta 3, clamped to 1, worth +0.05.
            int delta = prev.goalDistance() - curr.goalDistance();  // positive = moved closer
            r += GOAL_PROGRESS * Math.max(-1, Math.min(1, delta));
        }

        // A step closer with an enemy near nets -0.002 + 0.05 - 0.05 = -0.002.
        if (curr.enemyNear()) r += ENEMY_NEAR;
        return r;
    }

    /** Per-macro-step time penalty for the composite/options variants. */
    public static final double OPTION_STEP = -0.02;

    /**
     * Reward for a composite macro-step — the options analog of
     * {@link #compute}, without its GOAL_PROGRESS, ENEMY_NEAR and WEAPON terms.
     */
    public double optionReward(Snapshot before, Snapshot after) {
        // This is ten times STEP per macro-step.
        double r = OPTION_STEP;
        if (after.won()) return r + WIN;
        if (!after.alive()) return r + DEATH;
        int diamonds = before.diamondsRemaining() - after.diamondsRemaining();
        if (diamonds > 0) r += DIAMOND * diamonds;
        if (after.money() > before.money()) r += COIN;
        int bag = after.bagCount() - before.bagCount();
        if (bag > 0) r += BAG_ITEM * bag;
        return r;
    }
}
