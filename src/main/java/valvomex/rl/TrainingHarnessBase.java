package valvomex.rl;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import valvomex.Engine;
import valvomex.Item;
import valvomex.Level;
import valvomex.Player;
import valvomex.StateGame;
import valvomex.input.QPolicy;

/**
 * Shared training scaffolding for {@link TrainingHarness} and {@link GoalTrainingHarness}:
 * the training-level pool, exploration-schedule values, terminal/win/diamond
 * bookkeeping over a headless {@link Engine}, and the common progress log + CLI entry skeleton
 * (headless property, positional args {@code [episodes] [maxSteps] [seed] [outputFile]}, parent-dir
 * creation, save, {@code System.exit(0)}). The two CLIs' per-harness defaults
 * (episodes/maxSteps/output) are passed in.
 */
abstract class TrainingHarnessBase {

    /** Training-level pool that episodes sample from. */
    static final String[] TRAINING_LEVELS = {
        "Maps/Easy/arcade1.txt", "Maps/Easy/e1.txt", "Maps/Easy/normal2.txt", "Maps/Easy/gogo.txt", "Maps/Easy/do_it.txt",
        "Maps/Normal/advance.txt", "Maps/Normal/first_step.txt", "Maps/Normal/work.txt", "Maps/Normal/1000_li.txt", "Maps/Normal/level1.txt",
        "Maps/Hard/dodo.txt", "Maps/Hard/work1.lvl", "Maps/Hard/vad3.lvl", "Maps/Hard/levhard.txt", "Maps/Hard/lost.txt",
        "Maps/test/bombtest.lvl",
    };

    static final double ALPHA = 0.2;          // learning rate
    private static final double START_TEMP = 1.0;
    private static final double MIN_TEMP = 0.1;

    /** Linear exploration anneal: {@value #START_TEMP} down to {@value #MIN_TEMP}. */
    static double temperature(int episode, int episodes) {
        // Example with 20000 episodes: episode 10000 gives 0.5, and from episode 18000 on the
        // floor 0.1 applies.
        return Math.max(MIN_TEMP, START_TEMP * (1.0 - (double) episode / episodes));
    }

    /** Episode ends on death, level/game completion, game loss, or the start-screen demo. */
    static boolean isEpisodeTerminal(Engine engine, Player agent) {
        StateGame s = engine.getStateGame();
        // DEMO is terminal so an episode stops if the engine falls back to the start-screen demo.
        return !agent.isAlive() || s == StateGame.WIN_LEVEL || s == StateGame.WIN_GAME
                || s == StateGame.LOSE_GAME || s == StateGame.DEMO;
    }

    static boolean isWon(StateGame s) {
        return s == StateGame.WIN_LEVEL || s == StateGame.WIN_GAME;
    }

    /** Floors still holding a diamond as their last item. */
    static int countDiamonds(Level level) {
        int n = 0;
        for (int x = 0; x < level.sizeX; x++)
            for (int y = 0; y < level.sizeY; y++)
                if (level.getFloor(x, y).getLastItem() == Item.DIAMANT) n++;
        return n;
    }

    /** Every 100 episodes: progress line (state count, win rate, temperature); returns reset {@code wins}. */
    static int logProgress(int episode, int episodes, QPolicy policy, int wins, double temp) {
        // wins counts episodes since the last reset, so dividing by 100 is the rate over that
        // block. Example: 37 wins prints 0.37. Callers must store the returned value or the count
        // never resets.
        if ((episode + 1) % 100 == 0) {
            System.out.printf("ep %d/%d  states=%d  winRate(last100)=%.2f  temp=%.3f%n",
                    episode + 1, episodes, policy.size(), wins / 100.0, temp);
            return 0;
        }
        return wins;
    }

    /**
     * Shared CLI skeleton: resolves positional args {@code [episodes] [maxSteps] [seed]
     * [outputFile]} (defaults supplied per-harness), runs {@code trainer.train(...)}, creates the
     * output's parent dir, saves the policy, and exits 0. Training or save failures are printed
     * with {@code failurePrefix} ("Training failed: " / "Goal training failed: ") and exit 1.
     */
    static void runCli(String[] args, int defaultEpisodes, int defaultMaxSteps, String defaultOutput,
                       String failurePrefix, Trainer trainer) {
        // Set before the trainer builds its Engine, so no display is required.
        System.setProperty("java.awt.headless", "true");
        // Argument parsing happens before the try, so a malformed number is not reported with
        // failurePrefix.
        int episodes = args.length > 0 ? Integer.parseInt(args[0]) : defaultEpisodes;
        int maxSteps = args.length > 1 ? Integer.parseInt(args[1]) : defaultMaxSteps;
        // A fixed default seed makes runs without arguments repeatable.
        long seed = args.length > 2 ? Long.parseLong(args[2]) : 1L;
        File outFile = new File(args.length > 3 ? args[3] : defaultOutput);
        try {
            QPolicy policy = trainer.train(TRAINING_LEVELS, episodes, maxSteps, seed);
            // The absolute path gives even a bare filename a parent to create.
            File parent = outFile.getAbsoluteFile().getParentFile();
            if (parent != null) parent.mkdirs();
            // try-with-resources flushes and closes the buffer. Write errors fall into the catch
            // and exit 1.
            try (OutputStream os = new BufferedOutputStream(
                    new FileOutputStream(outFile))) {
                policy.save(os);
            }
            System.out.println("Saved " + policy.size() + " states to " + outFile.getAbsolutePath());
        } catch (Exception e) {
            System.err.println(failurePrefix + e);
            e.printStackTrace();
            System.exit(1);
        }
        // Reached only after a successful save, because the catch exits first.
        System.exit(0);
    }

    /** Per-harness entry to the shared CLI skeleton (captures the differing trainer call). */
    @FunctionalInterface
    interface Trainer {
        /** Train and return the policy. */
        QPolicy train(String[] levels, int episodes, int maxSteps, long seed) throws Exception;
    }
}
