/*
 * Holds two startup tests. The first runs the engine's real start through its loading state until
 * the menu appears. The second loads and paints every level of every difficulty list headlessly,
 * with standard error captured, so that any sprite lookup that fails makes the test fail.
 */
package valvomex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static valvomex.GameDriver.settings;
import static valvomex.GameDriver.waitFor;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class EngineStartTest {

    @Test
    void startLoadsTheResourcesAndReachesTheMenuOverALevel() throws Exception {
        Engine engine = new Engine(settings(false, false, true, false, "", AiKind.HEURISTIC));
        engine.init();
        // init leaves the state at LOAD_RESOURCE; after start, the state changes while waitFor
        // polls, and the test only continues once the menu is reached.
        assertEquals(StateGame.LOAD_RESOURCE, engine.getStateGame());
        engine.start();
        waitFor(engine, StateGame.MENU_GAME);
        // Full progress means loading finished; a level is already set behind the menu, and the
        // difficulty starts at EASY.
        assertEquals(100, engine.progress.progress);
        assertNotNull(engine.getLevel());
        assertEquals(Scenario.EASY, engine.scenario.getDifficulty());
        engine.stop();
    }

    /** Draws every level of every list in the menu and in play: no sprite the code asks for is missing. */
    @Test
    void everyScenarioLevelLoadsAndDrawsWithRegisteredSprites() throws Exception {
        Engine engine = new Engine(settings(true, false, true, false, "", AiKind.HEURISTIC));
        engine.initHeadless();
        GameRenderer renderer = new GameRenderer(engine);
        renderer.initFonts();
        engine.progress = new Progress();
        // Standard error is swapped for a buffer so that errors printed by loading or painting can
        // be asserted on; the finally block restores the old stream even if an assertion fails.
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream oldErr = System.err;
        System.setErr(new PrintStream(err, true));
        try {
            BufferedImage image = new BufferedImage(1280, 960, BufferedImage.TYPE_INT_ARGB);
            // Walks the difficulty constants as consecutive ints from TEST to TOWER, so this loop
            // relies on their order.
            for (int d = Scenario.TEST; d <= Scenario.TOWER; d++) {
                engine.scenario.setDifficulty(d);
                for (int i = 0; i < engine.scenario.countLevels(); i++) {
                    String path = engine.scenario.getLevel(i);
                    engine.loadLevelHeadless(path);
                    Level level = engine.getLevel();
                    Position start = level.getPlayerPosition(0);
                    assertTrue(level.getFloor(start.getX(), start.getY()).test(), path + " starts on floor");
                    assertTrue(level.max_diamant > 0, path + " has diamonds");
                    // Thirty ticks advance the level before painting, so the state that gets drawn
                    // is not only the freshly loaded one.
                    for (int t = 0; t < 30; t++) {
                        engine.process();
                    }
                    renderer.paintScreen(image.getGraphics());
                    // Each level is painted once in its current state and once with the state
                    // forced to MENU_GAME, so both screens are drawn over the same level.
                    engine.stateGame = StateGame.MENU_GAME;
                    renderer.paintScreen(image.getGraphics());
                }
            }
        } finally {
            System.setErr(oldErr);
        }
        // The captured text doubles as the failure message, listing every missing sprite or bad
        // frame.
        assertFalse(err.toString().contains("Can't find sprite"), err.toString());
        assertFalse(err.toString().contains("Invalid frame"), err.toString());
    }
}
