/*
 * Drives the engine through GameDriver's helpers to check two-player play. Each player answers
 * only its own keys and starts from its own cell, a player is held within a screen of the partner,
 * and the game is lost only once both players are out. It also checks that each AiKind puts its
 * own control type in charge of the second player and makes that player move. The last test checks
 * that a pad's hat and buttons reach a player through GamepadController. Every test starts its own
 * engine, so no state passes from one test to the next.
 */
package valvomex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static valvomex.GameDriver.*;

import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.junit.jupiter.api.Test;

import net.java.games.input.AbstractComponent;
import net.java.games.input.AbstractController;
import net.java.games.input.Component;
import net.java.games.input.Controller;
import net.java.games.input.Event;
import valvomex.input.AiPlayerControl;
import valvomex.input.GamepadController;
import valvomex.input.GoalPolicyControl;
import valvomex.input.RlPlayerControl;

class PartnersTest {

    /**
     * Sends the mode event before play(...), so the game that play starts is already in that mode.
     */
    private static Engine twoPlayerGame(EventGame mode, AiKind ai) throws Exception {
        Engine engine = started(settings(true, true, true, false, "", ai));
        engine.onGameEvent(mode);
        play(engine);
        return engine;
    }

    @Test
    void bothPlayersWalkOnTheirOwnKeysFromTheirOwnStarts() throws Exception {
        Engine engine = twoPlayerGame(EventGame.TwoPlayerMode, AiKind.HEURISTIC);
        Player first = engine.getPlayers().get(0);
        Player second = engine.getPlayers().get(1);
        // Two-player mode gives each player a keyboard controller; the second player starts at x
        // 32, y 64.
        assertEquals(2, engine.keyboardControllers.size());
        assertEquals(32, second.getX());
        assertEquals(64, second.getY());
        // The arrow keys belong to the first player: eight ticks held and eight released leave the
        // second player where it started.
        press(engine, KeyEvent.VK_RIGHT);
        ticks(engine, 8);
        release(engine, KeyEvent.VK_RIGHT);
        ticks(engine, 8);
        assertEquals(32, second.getX());
        // D belongs to the second player; the first player's x is recorded so the last check shows
        // that D does not move it.
        int firstX = first.getX();
        press(engine, KeyEvent.VK_D);
        ticks(engine, 8);
        release(engine, KeyEvent.VK_D);
        ticks(engine, 8);
        assertTrue(second.getX() > 32);
        assertEquals(firstX, first.getX());
    }

    @Test
    void aPlayerCannotWalkMoreThanAScreenAwayFromThePartner() throws Exception {
        Engine engine = twoPlayerGame(EventGame.TwoPlayerMode, AiKind.HEURISTIC);
        // A fixed viewport size fixes cellsX(), from which the distance limit below is measured.
        engine.viewport().resize(320, 240);
        engine.scenario.setDifficulty(Scenario.NORMAL);
        playLevel(engine, 3);
        Player first = engine.getPlayers().get(0);
        Player second = engine.getPlayers().get(1);
        press(engine, KeyEvent.VK_RIGHT);
        ticks(engine, 150);
        // Held right for 150 ticks, the first player stops exactly cellsX() - 2 to the right of
        // the partner; e.g. with the partner's getLX() at 3 and cellsX() at 20, the first player
        // ends at 21.
        assertEquals(second.getLX() + engine.viewport().cellsX() - 2, first.getLX());
        // Walking back towards the partner is allowed.
        release(engine, KeyEvent.VK_RIGHT);
        press(engine, KeyEvent.VK_LEFT);
        ticks(engine, 12);
        // The gap is now below the limit, so the limit did not block the move back.
        assertTrue(first.getLX() < second.getLX() + engine.viewport().cellsX() - 2);
    }

    @Test
    void theGameIsLostOnlyWhenBothPlayersAreOut() throws Exception {
        Engine engine = twoPlayerGame(EventGame.TwoPlayerMode, AiKind.HEURISTIC);
        Player first = engine.getPlayers().get(0);
        // With no lives left, die() marks the first player as out, yet after 100 ticks the game is
        // still in PROCESS_GAME because the partner plays on.
        first.setCountLife(0);
        first.die();
        ticks(engine, 100);
        assertTrue(first.lose_game);
        assertEquals(StateGame.PROCESS_GAME, engine.getStateGame());
        Player second = engine.getPlayers().get(1);
        second.setCountLife(0);
        second.die();
        // Only once the second player is out as well does the state reach LOSE_GAME, within 100
        // ticks.
        tickUntil(engine, StateGame.LOSE_GAME, 100);
    }

    @Test
    void theAiPartnerWalksInEachKind() throws Exception {
        // expected[i] is the control class for the AiKind whose ordinal is i, so adding or
        // reordering AiKind values means changing this array to match; an extra value with no
        // entry fails with an index out of bounds.
        Class<?>[] expected = {AiPlayerControl.class, RlPlayerControl.class, GoalPolicyControl.class};
        for (AiKind kind : AiKind.values()) {
            Engine engine = twoPlayerGame(EventGame.AiPartnerMode, kind);
            // In AI partner mode only the first player has a keyboard controller; aiController is
            // checked to be of the class that matches the kind.
            assertEquals(1, engine.keyboardControllers.size());
            assertInstanceOf(expected[kind.ordinal()], engine.aiController);
            Player partner = engine.getPlayers().get(1);
            int x = partner.getX(), y = partner.getY();
            boolean moved = false;
            // Steps up to 200 frames until the partner's position changes, and stops early if the
            // game leaves PROCESS_GAME; in that case moved can stay false and the assertion fails.
            for (int i = 0; i < 200 && !moved && engine.getStateGame() == StateGame.PROCESS_GAME; i++) {
                engine.process();
                moved = partner.getX() != x || partner.getY() != y;
            }
            assertTrue(moved, kind + " moves");
        }
    }

    /** A test's own pad: the events it is fed come out of JInput's event queue on poll. */
    static class StandInPad extends AbstractController {
        /**
         * The test thread fills this queue and the controller's polling thread drains it, which is
         * why the queue is concurrent.
         */
        final Queue<Object[]> feed = new ConcurrentLinkedQueue<>();

        /**
         * The indices used by send are 0 for the hat switch, 1 and 2 for buttons 0 and 1, and 3
         * for the X axis; all four share Identifier.Button.UNKNOWN.
         */
        StandInPad() {
            super("stand-in pad", new Component[] {new Part("Hat Switch"), new Part("Button 0"),
                    new Part("Button 1"), new Part("X Axis")}, new Controller[0], null);
        }

        void send(int component, float value) {
            feed.add(new Object[] {getComponents()[component], value});
        }

        /** Waits until the controller's thread has polled every event sent, and a little more. */
        void awaitTaken() throws InterruptedException {
            // Waits at most about one second (100 sleeps of 10 ms) for the queue to drain, then
            // proceeds even if it has not.
            for (int i = 0; i < 100 && !feed.isEmpty(); i++) {
                Thread.sleep(10);
            }
            Thread.sleep(50);
        }

        @Override
        public Type getType() {
            return Type.GAMEPAD;
        }

        @Override
        protected boolean getNextDeviceEvent(Event event) {
            // An empty queue ends the batch: returning false tells JInput there are no more device
            // events for this poll.
            Object[] next = feed.poll();
            if (next == null) return false;
            // Unpacks the pair stored by send; the time stamp is taken when the event is polled,
            // not when it was sent.
            event.set((Component) next[0], (Float) next[1], System.nanoTime());
            return true;
        }

        static class Part extends AbstractComponent {
            Part(String name) {
                // Parts read 0 when polled directly, so the values the test sends arrive only as
                // events.
                super(name, Identifier.Button.UNKNOWN);
            }

            @Override
            public boolean isRelative() {
                return false;
            }

            @Override
            protected float poll() throws IOException {
                return 0;
            }
        }
    }

    @Test
    void aPadsHatAndButtonsWalkThrowAndBomb() throws Exception {
        Engine engine = started(true);
        play(engine);
        Player player = engine.getPlayers().get(0);
        StandInPad pad = new StandInPad();
        GamepadController controller = new GamepadController(player, pad);
        controller.start();
        try {
            // The assertions below show hat 0.5 posting RIGHT, button 0 posting a throw request
            // and button 1 posting a bomb request.
            pad.send(0, 0.5f);
            pad.send(1, 1f);
            pad.send(2, 1f);
            pad.awaitTaken();
            assertEquals(Direction.RIGHT, player.directions.peek());
            assertTrue(player.popThrowRequest());
            assertTrue(player.popBombRequest());
            // Centring the hat and pushing the X axis to 0.9 leave the queued directions
            // unchanged: still a single RIGHT.
            pad.send(0, 0f);
            pad.send(3, 0.9f);
            pad.awaitTaken();
            assertEquals(Direction.RIGHT, player.directions.peek());
            assertEquals(1, player.directions.size());
        } finally {
            // cancel() runs even when an assertion fails, so the controller does not outlive the
            // test.
            controller.cancel();
        }
        // After the controller is cancelled, the RIGHT still queued moves the player within eight
        // ticks.
        int x = player.getX();
        ticks(engine, 8);
        assertTrue(player.getX() > x);
    }
}
