/*
 * Checks the learning side: both training harnesses learn a non-empty QPolicy from the training
 * levels, and a policy survives a save and load. It also checks that the policy files shipped as
 * resources load and that every training level loads in play on a headless engine. Last, it checks
 * that both winning and dying end an episode.
 */
package valvomex.rl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

import valvomex.Direction;
import valvomex.Engine;
import valvomex.Player;
import valvomex.StateGame;
import valvomex.input.GoalPolicyControl;
import valvomex.input.QPolicy;
import valvomex.input.RlPlayerControl;

class TrainersTest {

    @Test
    void lowLevelTrainingLearnsStatesThatSaveAndLoadBack() throws Exception {
        // The save and load round trip compares only the number of learned states, not their
        // values.
        QPolicy policy = new TrainingHarness().train(TrainingHarnessBase.TRAINING_LEVELS, 20, 100, 7);
        assertTrue(policy.size() > 0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        policy.save(out);
        assertEquals(policy.size(), QPolicy.load(new ByteArrayInputStream(out.toByteArray()), 0, 0.95, 1).size());
    }

    @Test
    void goalTrainingLearnsStates() throws Exception {
        QPolicy policy = new GoalTrainingHarness().train(TrainingHarnessBase.TRAINING_LEVELS, 5, 10, 7);
        assertTrue(policy.size() > 0);
    }

    @Test
    void theShippedPoliciesLoad() {
        // A size above zero is the check that each file was found and holds states.
        assertTrue(RlPlayerControl.tryLoadPolicy("qtable.bin").size() > 0);
        assertTrue(GoalPolicyControl.tryLoadPolicy("qtable-goal.bin").size() > 0);
    }

    @Test
    void everyTrainingLevelLoadsOnTheHeadlessEngineInPlay() throws Exception {
        Engine engine = new Engine();
        engine.initHeadless();
        for (String level : TrainingHarnessBase.TRAINING_LEVELS) {
            // Each level must leave the engine in PROCESS_GAME with exactly one player and a
            // level; the level name is the failure message.
            engine.loadLevelHeadless(level);
            assertEquals(StateGame.PROCESS_GAME, engine.getStateGame(), level);
            assertEquals(1, engine.getPlayers().size());
            assertNotNull(engine.getLevel());
        }
    }

    @Test
    void reachingTheExitWinsAndDeathEndsTheEpisode() throws Exception {
        Engine engine = new Engine();
        engine.initHeadless();
        engine.loadLevelHeadless("Maps/test/exit.lvl");
        Player agent = engine.getPlayers().get(0);
        // Nothing has happened yet, so the episode is not terminal.
        assertFalse(TrainingHarnessBase.isEpisodeTerminal(engine, agent));
        // One posted RIGHT is enough to reach the exit of this level within 100 frames; the loop
        // stops as soon as the episode ends.
        agent.postDirection(Direction.RIGHT);
        for (int i = 0; i < 100 && !TrainingHarnessBase.isEpisodeTerminal(engine, agent); i++) {
            engine.process();
        }
        assertEquals(StateGame.WIN_LEVEL, engine.getStateGame());
        assertTrue(TrainingHarnessBase.isWon(engine.getStateGame()));

        // Reloading gives a fresh player with INITIAL_LIVES. A single die() already ends the
        // training episode, while the engine reaches LOSE_GAME only after setCountLife(0).
        engine.loadLevelHeadless("Maps/test/exit.lvl");
        Player fresh = engine.getPlayers().get(0);
        assertEquals(Player.INITIAL_LIVES, fresh.getCountLife());
        fresh.die();
        assertTrue(TrainingHarnessBase.isEpisodeTerminal(engine, fresh));
        fresh.setCountLife(0);
        for (int i = 0; i < 200 && engine.getStateGame() == StateGame.PROCESS_GAME; i++) {
            engine.process();
        }
        assertEquals(StateGame.LOSE_GAME, engine.getStateGame());
    }
}
