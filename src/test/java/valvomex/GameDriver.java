/*
 * Builds an Engine from settings, starts it against a cleared Preferences save node, and then
 * drives it synchronously. The key helpers build AWT key events and call the engine's listener
 * methods directly, and ticks calls process, so tests control time exactly. The composite helpers
 * chain these steps into the usual flows: play takes the menu into play, playLevel jumps to an
 * index of the current list, and loseAllLives ends the game.
 */
package valvomex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.event.KeyEvent;
import java.util.prefs.Preferences;

/** Starts an Engine as SigmaFrame does (without a window) and feeds it keys and ticks. */
final class GameDriver {
    static final String SAVE_NODE = "valvomex-test";

    private GameDriver() {
    }

    static GameSettings settings(boolean test, boolean noMonster, boolean noScore, boolean demo, String scoreUrl, AiKind ai) {
        // The fifth and sixth settings arguments are always false here; the other arguments are
        // passed through in order.
        return new GameSettings(test, noMonster, noScore, demo, false, false, scoreUrl, ai);
    }

    static Engine started(GameSettings settings) throws Exception {
        Engine engine = new Engine(settings);
        engine.init();
        // Clears the test node before each start so that saves from an earlier test cannot leak
        // in, then replaces the repository with one on that node before start runs.
        Preferences.userRoot().node(SAVE_NODE).clear();
        engine.saves = new SaveGameRepository(Preferences.userRoot().node(SAVE_NODE));
        engine.start();
        waitFor(engine, StateGame.MENU_GAME);
        return engine;
    }

    static Engine started(boolean test) throws Exception {
        return started(settings(test, false, true, false, "http://localhost:1/score", AiKind.HEURISTIC));
    }

    static void waitFor(Engine engine, StateGame state) throws InterruptedException {
        // Polls every 50 ms, up to 400 times (about 20 seconds), then asserts, so a timeout fails
        // and reports the state actually reached.
        for (int i = 0; i < 400 && engine.getStateGame() != state; i++) {
            Thread.sleep(50);
        }
        assertEquals(state, engine.getStateGame());
    }

    static void press(Engine engine, int key) {
        // The engine itself is the event source, with time and modifiers set to 0.
        engine.keyPressed(new KeyEvent(engine, KeyEvent.KEY_PRESSED, 0, 0, key, KeyEvent.CHAR_UNDEFINED));
    }

    static void release(Engine engine, int key) {
        engine.keyReleased(new KeyEvent(engine, KeyEvent.KEY_RELEASED, 0, 0, key, KeyEvent.CHAR_UNDEFINED));
    }

    static void type(Engine engine, char c) {
        // Typed events carry only the character, with the key code VK_UNDEFINED that AWT uses for
        // KEY_TYPED.
        engine.keyTyped(new KeyEvent(engine, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c));
    }

    static void ticks(Engine engine, int count) {
        for (int i = 0; i < count; i++) {
            engine.process();
        }
    }

    /** Ticks until the state is reached, at most max ticks. */
    static void tickUntil(Engine engine, StateGame state, int max) {
        // Stops as soon as the state matches, so the number of ticks used varies; the assert fails
        // only if max runs out first.
        for (int i = 0; i < max && engine.getStateGame() != state; i++) {
            engine.process();
        }
        assertEquals(state, engine.getStateGame());
    }

    /** A waiting screen is left by a key once it has been shown a moment. */
    static void stepScreen(Engine engine) {
        // Enter is pressed only after MIN_WAIT_TICKS ticks, and one further process call lets the
        // engine act on it.
        ticks(engine, Engine.MIN_WAIT_TICKS);
        press(engine, KeyEvent.VK_ENTER);
        engine.process();
    }

    /** The first player's last life is lost: the game is lost. */
    static void loseAllLives(Engine engine) {
        Player player = engine.getPlayers().get(0);
        // Lives are set to 0 before die, so this death is the final one, and up to 200 ticks are
        // allowed for LOSE_GAME to follow.
        player.setCountLife(0);
        player.die();
        tickUntil(engine, StateGame.LOSE_GAME, 200);
    }

    /** In play, jump to level number index of the current list. */
    static void playLevel(Engine engine, int index) {
        engine.scenario.setCurrentLevel(index);
        // Forcing LOAD_LEVEL and ticking once loads the chosen entry, which leaves the waiting
        // screen for stepScreen to pass.
        engine.stateGame = StateGame.LOAD_LEVEL;
        engine.process();
        stepScreen(engine);
    }

    /** From the menu: start a game and be in play on its first level. */
    static void play(Engine engine) {
        // The Start event plus one tick must land on WAIT_KEY, and stepScreen must then reach
        // PROCESS_GAME.
        engine.onGameEvent(EventGame.Start);
        engine.process();
        assertEquals(StateGame.WAIT_KEY, engine.getStateGame());
        stepScreen(engine);
        assertEquals(StateGame.PROCESS_GAME, engine.getStateGame());
    }
}
