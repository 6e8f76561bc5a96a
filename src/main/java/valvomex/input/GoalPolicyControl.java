package valvomex.input;

import java.io.InputStream;

import valvomex.Level;
import valvomex.Player;

/**
 * Playable RL controller.  On each re-decision the Q-policy sees the current
 * state ({@link GoalStateEncoder}) and the {@link GoalExecutor}'s
 * applicability mask, picks a {@link GoalType}, and executes it until the goal
 * finishes or enemy danger forces a re-decision.
 *
 * <p>Usage:
 * <pre>{@code
 * QPolicy policy = GoalPolicyControl.tryLoadPolicy("goal-policy.bin");
 * AiController ctrl = new GoalPolicyControl(player, level, policy, 0.3);
 * }</pre>
 */
public class GoalPolicyControl implements AiController, AiDebugView {

    private final Player         player;
    private final Level          level;
    private final GoalExecutor   exec;
    private final GoalStateEncoder encoder;
    /**
     * Must be non-null; chooseGoal calls it unguarded, while tryLoadPolicy can return null.
     */
    private final QPolicy        policy;
    private final double         temperature;

    /** Goal pursued since the last re-decision, or {@code null} before the first. */
    private GoalType currentGoal;

    /**
     * @param policy       loaded Q-policy (required)
     * @param temperature  exploration temperature passed to {@link QPolicy#selectAction}
     */
    public GoalPolicyControl(Player player, Level level,
                             QPolicy policy, double temperature) {
        // Uses the executor's default partner bounds, 39 × 29 cells.
        this(player, level, policy, temperature,
             new GoalExecutor(player, level));
    }

    /**
     * @param partnerBoundX  max |x − partner_x| for a routable cell
     * @param partnerBoundY  max |y − partner_y| for a routable cell
     */
    public GoalPolicyControl(Player player, Level level,
                             QPolicy policy, double temperature,
                             int partnerBoundX, int partnerBoundY) {
        this(player, level, policy, temperature,
             new GoalExecutor(player, level, partnerBoundX, partnerBoundY));
    }

    private GoalPolicyControl(Player player, Level level,
                              QPolicy policy, double temperature,
                              GoalExecutor exec) {
        this.player  = player;
        this.level   = level;
        this.exec    = exec;
        // The encoder gets this same executor, so the encoded state and the applicability mask
        // describe the same executor state.
        this.encoder = new GoalStateEncoder(player, level, exec);
        this.policy = policy;
        this.temperature = temperature;
    }

    // ── Loading ───────────────────────────────────────────────────────────────

    /** Loads a goal-policy binary from the classpath, or returns {@code null}. */
    public static QPolicy tryLoadPolicy(String resource) {
        try (InputStream is = GoalPolicyControl.class.getClassLoader()
                .getResourceAsStream(resource)) {
            // A missing resource returns null rather than throwing.
            if (is == null) return null;
            // The action count equals the GoalType count, so a chosen action id is a GoalType
            // ordinal.
            return QPolicy.load(is, 0.0, 0.95, System.nanoTime(),
                                GoalType.values().length);
        } catch (Exception e) {
            // Any load failure is logged and reported as null rather than propagated.
            System.err.println("RL(goal): could not load " + resource + ": " + e.getMessage());
            return null;
        }
    }

    // ── Control loop ──────────────────────────────────────────────────────────

    @Override
    public void tick() {
        if (!player.isAlive()) return;

        // Mid-tile ticks neither re-decide nor step; the player keeps moving to the next cell.
        if (player.x % 32 != 0 || player.y % 32 != 0) return;

        // Re-decide on: no goal yet (first tick or previous goal finished), or enemy danger.
        if (currentGoal == null || exec.enemyInDanger()) {
            // Runs on every aligned tick while danger lasts, even during FLEE_ENEMY. begin() then
            // clears the path each time. WANDER always reports RUNNING, so only danger ends it.
            currentGoal = chooseGoal();
            exec.begin(currentGoal);
        }

        // DONE and FAILED both clear the goal, so the next aligned tick picks a new one.
        if (exec.step() != GoalExecutor.Status.RUNNING) currentGoal = null;
    }

    /**
     * The policy decision: Q-policy on known states, heuristic fallback
     * ({@link GoalExecutor#bestWeightedGoal()}) on {@link QPolicy#isKnown unknown} states.
     */
    private GoalType chooseGoal() {
        int state = encoder.encode();
        boolean[] valid = exec.applicableMask();
        if (!policy.isKnown(state)) return heuristicGoal(valid);
        int id = policy.selectAction(state, valid, temperature);
        // Depends on GoalType.values() order matching the policy's action ids.
        return GoalType.values()[id];
    }

    /** Heuristic fallback: flee when threatened, else the best scored goal, else wander. */
    private GoalType heuristicGoal(boolean[] valid) {
        // Fleeing always wins in the fallback when its gate holds.
        if (valid[GoalType.FLEE_ENEMY.ordinal()]) return GoalType.FLEE_ENEMY;
        GoalType g = exec.bestWeightedGoal();
        return g != null ? g : GoalType.WANDER;
    }

    // ── AiDebugView (delegates to GoalExecutor BFS state) ─────────────────────

    @Override public int    getDebugDistance(int lx, int ly) { return exec.getDebugDistance(lx, ly); }
    @Override public String getDebugArrow(int lx, int ly)    { return exec.getDebugArrow(lx, ly); }
    @Override public int[]  getDebugTarget()                 { return exec.getDebugTarget(); }

}
