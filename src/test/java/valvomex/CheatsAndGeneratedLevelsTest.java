/*
 * Drives a started Engine into play with the GameDriver helpers, presses function keys, and checks
 * what each key did to the level, items, clock and players. The checks are run with the test flag
 * of started on, and again with it off, where nothing may change. A second part repeatedly
 * generates random levels from the VAULT list. It checks each one with a key-aware flood fill from
 * the first player's start: exactly one exit must be reachable, diamonds and enemies must exist,
 * and every player must stand on a reachable cell.
 */
package valvomex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static valvomex.GameDriver.*;

import java.awt.event.KeyEvent;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class CheatsAndGeneratedLevelsTest {

    /**
     * Scans every x, y of the grid and counts the cells whose last item is the given one, so a
     * cell holding that item under another item is not counted.
     */
    private static int countItems(Level level, Item item) {
        int n = 0;
        for (int x = 0; x < level.sizeX; x++)
            for (int y = 0; y < level.sizeY; y++)
                if (level.getFloor(x, y).getLastItem() == item) n++;
        return n;
    }

    @Test
    void bonusAndClockKeysDropBonusesAndAddHourglassTime() throws Exception {
        Engine engine = started(true);
        play(engine);
        press(engine, KeyEvent.VK_F3);
        // F3 leaves exactly one magnet on the level; after F4, no cell's last item is a magnet and
        // exactly one is an hourglass.
        assertEquals(1, countItems(engine.getLevel(), Item.MAGNET));
        press(engine, KeyEvent.VK_F4);
        assertEquals(0, countItems(engine.getLevel(), Item.MAGNET));
        assertEquals(1, countItems(engine.getLevel(), Item.HOUR_GLASS));
        press(engine, KeyEvent.VK_F9);
        // F9 sets the hourglass clock to the full Engine.HOUR_GLASS_SECONDS.
        assertEquals(Engine.HOUR_GLASS_SECONDS, engine.clock.hourGlassSecondsLeft());
    }

    @Test
    void doorOverlayAndMonsterKeysActOnTheLevel() throws Exception {
        Engine engine = started(true);
        play(engine);
        playLevel(engine, 2);
        // F5 toggles skip-doors, so a second press turns it back off.
        press(engine, KeyEvent.VK_F5);
        assertTrue(engine.getLevel().isSkipDoors());
        press(engine, KeyEvent.VK_F5);
        assertFalse(engine.getLevel().isSkipDoors());
        press(engine, KeyEvent.VK_F6);
        // F6 and F10 switch on the transit and AI debug flags, both read straight from the engine.
        press(engine, KeyEvent.VK_F10);
        assertTrue(engine.showTransitDebug && engine.showAiDebug);
        press(engine, KeyEvent.VK_F7);
        // A tick runs after F7 and before the check, so the enemy list only has to be empty once
        // the engine has processed a step.
        engine.process();
        assertTrue(engine.getLevel().enemies.isEmpty());
    }

    @Test
    void winAndDieKeysEndTheLevelOrALife() throws Exception {
        Engine engine = started(true);
        play(engine);
        // F11 kills the first player at once; F8 then sets WIN_LEVEL directly from the key
        // handler, with no tick in between.
        press(engine, KeyEvent.VK_F11);
        assertFalse(engine.getPlayers().get(0).isAlive());
        press(engine, KeyEvent.VK_F8);
        assertEquals(StateGame.WIN_LEVEL, engine.getStateGame());
    }

    @Test
    void withoutTheMagicKeyTheFunctionKeysDoNothing() throws Exception {
        Engine engine = started(false);
        play(engine);
        // With the test flag off, each key is pressed, and every effect checked below must be
        // absent: still in play, player alive, doors not skipped, no magnet and no hourglass time.
        for (int key : new int[] {KeyEvent.VK_F3, KeyEvent.VK_F5, KeyEvent.VK_F8, KeyEvent.VK_F9, KeyEvent.VK_F11}) {
            press(engine, key);
        }
        assertEquals(StateGame.PROCESS_GAME, engine.getStateGame());
        assertTrue(engine.getPlayers().get(0).isAlive());
        assertFalse(engine.getLevel().isSkipDoors());
        assertEquals(0, countItems(engine.getLevel(), Item.MAGNET));
        assertEquals(0, engine.clock.hourGlassSecondsLeft());
    }

    /**
     * Maps each coloured door type to the key that opens it; get returns null for every other
     * floor type, which no set of picked-up items matches.
     */
    private static final Map<TypeFloor, Item> KEYS = Map.of(TypeFloor.DOOR_RED, Item.KEY_RED,
            TypeFloor.DOOR_GREEN, Item.KEY_GREEN, TypeFloor.DOOR_BLUE, Item.KEY_BLUE, TypeFloor.DOOR_YELLOW, Item.KEY_YELLOW);

    /** Cells reachable from the start when a door opens once its key has been picked up. */
    private static Set<Floor> reachable(Level level, Position start) {
        // The item set persists across passes, while seen is cleared at the start of each pass.
        Set<Item> keys = new HashSet<>();
        Set<Floor> seen = new HashSet<>();
        boolean grew = true;
        // Reruns a full breadth-first fill from the start whenever the previous pass collected a
        // new item type, because a newly found key can open a door an earlier pass stopped at. The
        // loop ends after a pass that adds nothing new. pickUpItem empties the cells it reaches,
        // so this strips items from the level it is given.
        while (grew) {
            grew = false;
            Deque<Floor> queue = new ArrayDeque<>();
            seen.clear();
            queue.add(level.getFloor(start.getX(), start.getY()));
            while (!queue.isEmpty()) {
                Floor f = queue.poll();
                // A floor reached along several paths is expanded only once, because seen.add
                // returns false for a repeat.
                if (!seen.add(f)) continue;
                // A player picks up every item of a tile, the top one first.
                for (Item item = f.pickUpItem(); item != Item.NOITEM; item = f.pickUpItem()) {
                    // Every item type counts, not only keys; grew turns true as soon as any type
                    // is new to the set.
                    grew |= keys.add(item);
                }
                for (int[] d : new int[][] {{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                    // getFloor may return null for a neighbour, and that case is skipped just
                    // below.
                    Floor n = level.getFloor(f.getX() + d[0], f.getY() + d[1]);
                    // A neighbour is queued when test() holds for it, or when it is a door whose
                    // key is already held. For example, a DOOR_RED cell is queued only once
                    // KEY_RED has been picked up on some cell reached earlier.
                    if (n != null && (n.test() || keys.contains(KEYS.get(n.getType())))) queue.add(n);
                }
            }
        }
        // Returns the cells of the last pass, which is the full reach with every reachable key in
        // hand.
        return seen;
    }

    @Test
    void aRandomEntryGeneratesAPlayableLevel() throws Exception {
        Engine engine = started(false);
        // Selects two-player mode, then clicks DIFFICULTY three times to step from EASY to VAULT,
        // whose first entry is the random SMALL generator.
        MenuTest.click(engine, Menu.TWO_PLAYERS);
        for (int i = 0; i < 3; i++) {
            MenuTest.click(engine, Menu.DIFFICULTY);
        }
        assertEquals(Scenario.VAULT, engine.scenario.getDifficulty());
        assertEquals("random:SMALL", engine.scenario.getLevel(0));
        // Each of the fifty rounds starts play from the menu and returns to it with Escape, so the
        // random entry is loaded again every time.
        for (int round = 0; round < 50; round++) {
            play(engine);
            Level level = engine.getLevel();
            assertTrue(level instanceof LevelGenerator);
            // The SMALL random entry yields a grid 17 cells wide.
            assertEquals(17, level.sizeX);
            Set<Floor> reach = reachable(level, level.getPlayerPosition(0));
            int exits = 0;
            for (Floor f : reach) {
                if (f.getType() == TypeFloor.EXIT) exits++;
            }
            // Exactly one exit must be reachable with the keys found along the way.
            assertEquals(1, exits);
            assertTrue(level.max_diamant > 0);
            assertTrue(engine.getLevel().enemies.size() > 0);
            for (Player player : engine.getPlayers()) {
                // Every player's cell, given by LX and LY, must lie in the reach from player 0's
                // start, so no player is walled off.
                assertTrue(reach.contains(level.getFloor(player.getLX(), player.getLY())));
            }
            press(engine, KeyEvent.VK_ESCAPE);
        }
    }
}
