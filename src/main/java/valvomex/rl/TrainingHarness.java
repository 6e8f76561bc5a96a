/*
 * Runs Q-learning over primitive actions. Each step masks RlAction by what the agent may do, picks
 * an action at the annealed temperature, applies it, and ticks the engine until the agent reaches
 * the next grid-aligned decision point. Rewards compare snapshots taken before and after the step;
 * these add goal distance and an enemy-near flag to the alive, win, money, item and diamond
 * fields. Levels are sampled with a Random seeded with the same value as the policy.
 */
package valvomex.rl;

import java.util.Random;

import valvomex.Enemy;
import valvomex.Engine;
import valvomex.Floor;
import valvomex.Item;
import valvomex.Level;
import valvomex.Player;
import valvomex.TypeFloor;
import valvomex.input.QPolicy;
import valvomex.input.RewardFunction;
import valvomex.input.RlAction;
import valvomex.input.StateEncoder;

/**
 * Offline trainer: runs masked tabular Q-learning episodes on a headless {@link Engine}
 * and saves the learned policy to {@code src/main/resources/qtable.bin}.
 */
public class TrainingHarness extends TrainingHarnessBase {

    /**
     * Discount factor handed to QPolicy for bootstrapped updates.
     */
    private static final double GAMMA = 0.99;
    private static final int ENEMY_NEAR_RADIUS = 3;     // Manhattan radius for the enemy-near flag
    private static final int MAX_TICKS_PER_DECISION = 12;  // engine ticks before giving up on alignment
    static final String DEFAULT_OUTPUT = "src/main/resources/qtable.bin";

    public QPolicy train(String[] levels, int episodes, int maxSteps, long seed) throws Exception {
        Engine engine = new Engine();
        engine.initHeadless();

        QPolicy policy = new QPolicy(ALPHA, GAMMA, seed);
        Random rng = new Random(seed);

        int wins = 0;
        for (int ep = 0; ep < episodes; ep++) {
            String levelPath = levels[rng.nextInt(levels.length)];
            engine.loadLevelHeadless(levelPath);
            Player agent = engine.getPlayers().get(0);
            StateEncoder encoder = new StateEncoder(agent, engine.getLevel());
            RewardFunction reward = new RewardFunction();
            double temp = temperature(ep, episodes);

            RewardFunction.Snapshot prev = snapshot(engine, agent);
            int state = encoder.encode();
            boolean done = false;
            // If maxSteps runs out before a terminal state, the episode ends with no terminal
            // update, since its last transition was already bootstrapped.
            for (int step = 0; step < maxSteps; step++) {
                boolean[] valid = RlAction.validMask(agent);
                int actionId = policy.selectAction(state, valid, temp);
                RlAction action = RlAction.values()[actionId];
                action.apply(agent);
                // True only if the engine reached a terminal state during the ticks that followed
                // the action.
                done = advanceToNextDecision(engine, agent);

                RewardFunction.Snapshot curr = snapshot(engine, agent);
                // The reward depends on the change from prev to curr and on the action that was
                // taken.
                double r = reward.compute(prev, curr, action);
                if (done) {
                    // Terminal transition: no bootstrap from a successor state
                    policy.updateTerminal(state, actionId, r);
                    if (curr.won()) wins++;
                    break;
                } else {
                    // Otherwise, bootstrap from the next encoded state
                    int sPrime = encoder.encode();
                    policy.update(state, actionId, r, sPrime);
                    state = sPrime;
                    // prev advances only on non-terminal steps, so each reward compares
                    // consecutive decision points.
                    prev = curr;
                }
            }
            wins = logProgress(ep, episodes, policy, wins, temp);
        }
        return policy;
    }

    /**
     * Steps the engine until the agent is aligned to the grid (the next decision
     * point) or the episode terminates, returning whether the episode ended
     * during the move.
     */
    private boolean advanceToNextDecision(Engine engine, Player agent) {
        // Alignment is tested after each tick, so even an already aligned agent moves at least one
        // tick. Reaching the tick cap returns false, as if a decision point had been reached.
        for (int t = 0; t < MAX_TICKS_PER_DECISION; t++) {
            engine.process();
            if (isEpisodeTerminal(engine, agent)) return true;
            // Both pixel coordinates must be multiples of 32: x 64, y 96 is aligned, x 70 is not.
            boolean aligned = agent.x % 32 == 0 && agent.y % 32 == 0;
            if (aligned) return false;
        }
        return false;
    }

    private RewardFunction.Snapshot snapshot(Engine engine, Player agent) {
        Level level = engine.getLevel();
        return new RewardFunction.Snapshot(agent.isAlive(), isWon(engine.getStateGame()),
                agent.money, agent.items.size(), countDiamonds(level),
                goalDistance(level, agent), enemyNear(level, agent));
    }

    /** Manhattan distance to the current goal (exit once open, else nearest uncollected diamond). */
    private int goalDistance(Level level, Player agent) {
        // Scans every floor and measures straight-line grid distance, ignoring walls. Agent (2,2)
        // with diamonds at (5,2) and (2,4) gives 3 and 2, so it returns 2; with no goal cell it
        // returns Integer.MAX_VALUE.
        int lx = agent.getLX();
        int ly = agent.getLY();
        boolean exitMode = level.opened();
        int best = Integer.MAX_VALUE;
        for (int x = 0; x < level.sizeX; x++)
            for (int y = 0; y < level.sizeY; y++) {
                Floor f = level.getFloor(x, y);
                // Once the level is opened, diamonds stop counting as goals and only EXIT floors
                // do.
                boolean isGoal = exitMode ? f.getType() == TypeFloor.EXIT
                        : f.getLastItem() == Item.DIAMANT;
                if (!isGoal) continue;
                int d = Math.abs(x - lx) + Math.abs(y - ly);
                if (d < best) best = d;
            }
        return best;
    }

    /**
     * Only live enemies' anchor cells are measured, not their footprints: agent (4,4) and enemy
     * (6,5) are at distance 3, which sets the flag.
     */
    private boolean enemyNear(Level level, Player agent) {
        int lx = agent.getLX();
        int ly = agent.getLY();
        for (Enemy e : level.enemies)
            if (e.isAlive() && Math.abs(e.getLX() - lx) + Math.abs(e.getLY() - ly) <= ENEMY_NEAR_RADIUS)
                return true;
        return false;
    }

    public static void main(String[] args) {
        runCli(args, 20000, 600, DEFAULT_OUTPUT, "Training failed: ",
                (levels, episodes, maxSteps, seed) ->
                        new TrainingHarness().train(levels, episodes, maxSteps, seed));
    }
}
