package valvomex.rl;

import java.util.Random;

import valvomex.Engine;
import valvomex.Player;
import valvomex.input.GoalExecutor;
import valvomex.input.GoalStateEncoder;
import valvomex.input.GoalType;
import valvomex.input.QPolicy;
import valvomex.input.RewardFunction;

/**
 * Offline trainer for {@link QPolicy}, the macro-action (option) layer: one
 * decision issues a full {@link GoalType} run through {@link GoalExecutor},
 * with masked Q-learning over the option outcome.
 *
 * <p>Same headless-Engine vehicle as {@link TrainingHarness} (manual {@code process()} calls).
 * Output: {@code src/main/resources/qtable-goal.bin}.
 */
public class GoalTrainingHarness extends TrainingHarnessBase {

    private static final double GAMMA = 0.95;
    private static final int OPTION_TICK_CAP = 200;
    /**
     * Q-table rows are one column per GoalType constant. Adding or reordering constants changes
     * what a saved table's columns mean.
     */
    private static final int ACTIONS = GoalType.values().length;

    /**
     * @param levels      level paths to sample episodes from (shared with {@link TrainingHarness})
     * @param episodes    number of training episodes
     * @param maxOptions  hard cap on agent decisions (options) per episode
     * @param seed        RNG seed for level sampling and exploration
     */
    public QPolicy train(String[] levels, int episodes, int maxOptions, long seed) throws Exception {
        Engine engine = new Engine();
        engine.initHeadless();

        // Exploration parameters mirror TrainingHarness (rows are ACTIONS wide).
        QPolicy policy = new QPolicy(ALPHA, GAMMA, seed, ACTIONS);
        // Seeded like the policy but a separate stream: it drives level sampling only.
        Random rng = new Random(seed);

        int wins = 0;
        for (int ep = 0; ep < episodes; ep++) {
            engine.loadLevelHeadless(levels[rng.nextInt(levels.length)]);
            Player agent = engine.getPlayers().get(0);
            // Executor, encoder and reward are rebuilt per episode because each load replaces the
            // level object they read.
            GoalExecutor exec = new GoalExecutor(agent, engine.getLevel());
            GoalStateEncoder encoder = new GoalStateEncoder(agent, engine.getLevel(), exec);
            RewardFunction reward = new RewardFunction();
            double temp = temperature(ep, episodes);

            int state = encoder.encode();
            boolean done = false;
            // Hitting maxOptions ends the episode without a terminal update, so its last
            // transition was bootstrapped from a live state.
            for (int opt = 0; opt < maxOptions && !done; opt++) {
                boolean[] valid = exec.applicableMask();
                int actionId = policy.selectAction(state, valid, temp);
                GoalType goal = GoalType.values()[actionId];

                // Taken before begin() so the reward covers the whole option.
                RewardFunction.Snapshot before = snapshot(engine, agent);
                exec.begin(goal);
                int ticks = 0;
                GoalExecutor.Status status = GoalExecutor.Status.RUNNING;
                // Tick until the goal completes, the episode terminates, an enemy
                // endangers the agent (except while fleeing, which is FLEE_ENEMY's
                // purpose), or the cap is hit.
                while (ticks < OPTION_TICK_CAP) {
                    // The executor issues input before the engine advances. The status is checked
                    // after process(), so the finishing tick is always simulated.
                    status = exec.step();
                    engine.process();
                    ticks++;
                    if (status != GoalExecutor.Status.RUNNING) break;
                    if (isEpisodeTerminal(engine, agent)) break;
                    if (goal != GoalType.FLEE_ENEMY && exec.enemyInDanger()) break;
                }
                RewardFunction.Snapshot after = snapshot(engine, agent);
                double r = reward.optionReward(before, after);

                // Rechecked here because the loop may also have exited on status, danger or the
                // tick cap while the episode was still live.
                if (isEpisodeTerminal(engine, agent)) {
                    policy.updateTerminal(state, actionId, r);
                    if (after.won()) wins++;
                    done = true;
                } else {
                    int sPrime = encoder.encode();
                    policy.update(state, actionId, r, sPrime);
                    state = sPrime;
                }
            }
            wins = logProgress(ep, episodes, policy, wins, temp);
        }
        return policy;
    }

    /** Same shape as TrainingHarness's snapshot, with goal distance and enemy proximity left neutral. */
    private RewardFunction.Snapshot snapshot(Engine engine, Player agent) {
        return new RewardFunction.Snapshot(agent.isAlive(), isWon(engine.getStateGame()),
                agent.money, agent.items.size(), countDiamonds(engine.getLevel()),
                RewardFunction.NO_GOAL, false);
    }

    public static void main(String[] args) {
        // Defaults are 40000 episodes and 60 options per episode.
        runCli(args, 40000, 60, "src/main/resources/qtable-goal.bin", "Goal training failed: ",
                (levels, episodes, maxOptions, seed) ->
                        new GoalTrainingHarness().train(levels, episodes, maxOptions, seed));
    }
}
