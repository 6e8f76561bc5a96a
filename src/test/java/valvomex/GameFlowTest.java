/*
 * Checks the game flow end to end through GameDriver: the waiting screen, walking, winning and
 * losing levels and games, monsters, doors and keys, throwing, pause, the demo and pickups. Most
 * tests run a started Engine and advance it with process. The enemy tests instead build a Level
 * from text rows after a throwaway headless engine init, add Players by hand, and call move on
 * actors directly. This lets them follow enemy paths step by step without the engine loop.
 */
package valvomex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static valvomex.GameDriver.*;

import java.awt.Point;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

import valvomex.input.KeyboardController;

class GameFlowTest {

    @Test
    void startLoadsTheFirstLevelAndTheArrowsWalkThePlayer() throws Exception {
        Engine engine = started(false);
        engine.onGameEvent(EventGame.Start);
        engine.process();
        assertEquals(StateGame.WAIT_KEY, engine.getStateGame());
        Player player = engine.getPlayers().get(0);
        Position start = engine.getLevel().getPlayerPosition(0);
        // The player's pixel x equals the start cell x times 32.
        assertEquals(start.getX() * 32, player.getX());
        // The first player reads the MAIN part of the keyboard.
        assertEquals(KeyboardController.Part.MAIN, player.getKeyPart());
        // Nothing moves before a key is pressed.
        ticks(engine, 30);
        assertEquals(StateGame.WAIT_KEY, engine.getStateGame());
        // One arrow press both leaves WAIT_KEY on the next tick and makes the player walk.
        press(engine, KeyEvent.VK_RIGHT);
        engine.process();
        assertEquals(StateGame.PROCESS_GAME, engine.getStateGame());
        ticks(engine, 8);
        release(engine, KeyEvent.VK_RIGHT);
        ticks(engine, 8);
        assertTrue(player.getX() > start.getX() * 32);
        // After release, 8 more ticks let the step finish, so the player ends aligned to the
        // 32-pixel grid rather than mid-cell.
        assertEquals(0, player.getX() % 32);
    }

    @Test
    void theFireButtonLeavesTheWaitingScreen() throws Exception {
        Engine engine = started(true);
        engine.onGameEvent(EventGame.Start);
        engine.process();
        // The fire button is simulated with setThrow, after MIN_WAIT_TICKS ticks have passed on
        // the waiting screen.
        ticks(engine, Engine.MIN_WAIT_TICKS);
        engine.getPlayers().get(0).setThrow();
        engine.process();
        assertEquals(StateGame.PROCESS_GAME, engine.getStateGame());
    }

    @Test
    void takingTheDiamondOpensTheExitAndTheExitLeadsToTheNextLevel() throws Exception {
        Engine engine = started(true);
        play(engine);
        Level first = engine.getLevel();
        assertFalse(first.opened());
        // On the first test level, holding right alone takes the diamond and then reaches the exit
        // within 100 ticks.
        press(engine, KeyEvent.VK_RIGHT);
        tickUntil(engine, StateGame.WIN_LEVEL, 100);
        assertTrue(first.opened());
        assertEquals(1, engine.levelsCleared);
        // Leaving WIN_LEVEL moves to LOAD_LEVEL, and one more tick loads the next entry and shows
        // its waiting screen.
        stepScreen(engine);
        assertEquals(StateGame.LOAD_LEVEL, engine.getStateGame());
        engine.process();
        assertEquals(StateGame.WAIT_KEY, engine.getStateGame());
        assertNotEquals(first, engine.getLevel());
        // The next entry of the test list is the bomb test map.
        assertEquals("Maps/test/bombtest.lvl", engine.scenario.getLevel());
    }

    @Test
    void winningTheLastLevelWinsTheGameAndGoesBackToTheMenu() throws Exception {
        Engine engine = started(true);
        play(engine);
        // Only the list index moves and the loaded level stays the first one, so walking right
        // still wins, and that win then counts as the last level of the list.
        engine.scenario.setCurrentLevel(engine.scenario.countLevels() - 1);
        press(engine, KeyEvent.VK_RIGHT);
        tickUntil(engine, StateGame.WIN_LEVEL, 100);
        stepScreen(engine);
        // Winning the last level leads to WIN_GAME, and one more stepScreen returns to the menu.
        assertEquals(StateGame.WIN_GAME, engine.getStateGame());
        stepScreen(engine);
        assertEquals(StateGame.MENU_GAME, engine.getStateGame());
    }

    @Test
    void losingTheLastLifeLosesTheGame() throws Exception {
        Engine engine = started(true);
        play(engine);
        loseAllLives(engine);
        assertTrue(engine.getPlayers().get(0).lose_game);
        // A single stepScreen leaves the LOSE_GAME screen for the menu.
        stepScreen(engine);
        assertEquals(StateGame.MENU_GAME, engine.getStateGame());
    }

    @Test
    void aMonsterCostsALifeAndThePlayerComesBack() throws Exception {
        Engine engine = started(true);
        play(engine);
        playLevel(engine, 2);
        Player player = engine.getPlayers().get(0);
        // The robot stands two cells right of the start and chases along the row.
        for (int i = 0; i < 200 && player.isAlive(); i++) {
            engine.process();
        }
        assertFalse(player.isAlive());
        for (int i = 0; i < 200 && !player.isAlive(); i++) {
            engine.process();
        }
        assertTrue(player.isAlive());
        assertEquals(Player.INITIAL_LIVES - 1, player.getCountLife());
    }

    /** A level read from its rows; its players are added to the list afterwards. */
    private static Level level(List<Player> players, String... rows) throws Exception {
        // The engine is initialised headless only so the level can be loaded, and it is not kept
        // afterwards.
        new Engine(settings(true, false, true, false, "", AiKind.HEURISTIC)).initHeadless();
        // The level reads players through a supplier of this live list, so players added after
        // load are seen.
        Level level = new Level(() -> players);
        level.load(new BufferedReader(new StringReader(String.join("\n", rows) + "\n~\n")));
        return level;
    }

    private static Player standing(Level level, int lx, int ly) {
        // Player 0, with an event listener that ignores every event.
        Player player = new Player(0, event -> { });
        // Cell coordinates are scaled by 32 into pixels, and the last argument answers true to
        // every query.
        player.init(level, lx * 32, ly * 32, nearest -> true);
        return player;
    }

    @Test
    void theHorseJumpsAlongCheckedKnightRoutesOntoThePlayers() throws Exception {
        List<Player> players = new ArrayList<>();
        // h is the only enemy in this map, so it becomes enemies.get(0).
        Level level = level(players,
                "########",
                "#      #",
                "# h#   #",
                "#      #",
                "#  #   #",
                "#      #",
                "#      #",
                "########");
        players.add(standing(level, 1, 4));
        players.add(standing(level, 3, 5));
        Enemy horse = level.enemies.get(0);
        List<Point> trail = new ArrayList<>();
        // Samples 49 moves and records only changes of cell, so each arrival at a cell appears
        // once in the trail.
        for (int i = 0; i < 49; i++) {
            horse.move();
            if (trail.isEmpty() || !trail.get(trail.size() - 1).equals(horse.getLPoint())) {
                trail.add(horse.getLPoint());
            }
        }
        // Its first step is walled, so it jumps onto the first player, then from there onto the
        // second, the route past the wall at (3,4).
        assertEquals(List.of(new Point(2, 2), new Point(1, 2), new Point(1, 3), new Point(1, 4),
                new Point(1, 5), new Point(2, 5), new Point(3, 5)), trail);
    }

    /** Moves the player while alive and every enemy, until done or max ticks have passed. */
    private static void run(Level level, Player player, int max, BooleanSupplier done) {
        // Enemies are copied before each round, so an enemy that adds or removes enemies while
        // moving does not break the iteration.
        for (int i = 0; i < max && !done.getAsBoolean(); i++) {
            if (player.isAlive()) {
                player.move();
            }
            for (Enemy e : List.copyOf(level.enemies)) {
                e.move();
            }
        }
    }

    @Test
    void anUndergroundWormHeadsForAPlayerAgainUntilItCanComeUp() throws Exception {
        List<Player> players = new ArrayList<>();
        Level level = level(players,
                "##########",
                "#        #",
                "#  w     #",
                "#        #",
                "#     R  #",
                "#        #",
                "##########");
        Player player = standing(level, 1, 1);
        players.add(player);
        // The worm is picked out by its class rather than by index.
        BurrowingWorm worm = (BurrowingWorm) level.enemies.stream().filter(e -> e instanceof BurrowingWorm).findFirst().get();
        // It goes down while the player is out, so it has no one to head for yet.
        player.die();
        // The first run waits until the worm is underground; the second makes 300 more moves with
        // no stop condition.
        run(level, player, 100000, () -> !worm.isSurface());
        run(level, player, 300, () -> false);
        level.setSkipDoors(true);
        // With skip-doors on, the player is placed on (6,4), the cell the worm then takes as its
        // underground target.
        player.init(level, 6 * 32, 4 * 32, nearest -> true);
        run(level, player, 100000, () -> worm.getUndergroundTarget() != null);
        assertEquals(new Point(6, 4), worm.getUndergroundTarget());
        // The door closes on its target and the player steps off it.
        level.setSkipDoors(false);
        // The player is moved to (2,5), and the worm comes up exactly there.
        player.init(level, 2 * 32, 5 * 32, nearest -> true);
        run(level, player, 100000, worm::isSurface);
        assertTrue(worm.isSurface());
        assertEquals(new Point(2, 5), worm.getLPoint());
    }

    private static void walk(Engine engine, int key, int cells) {
        // Holds the key for four ticks per cell, so walking 6 cells holds it for 24 ticks, then
        // releases it and ticks once more.
        press(engine, key);
        ticks(engine, cells * 4);
        release(engine, key);
        ticks(engine, 1);
    }

    @Test
    void aKeyOpensTheDoorOfItsColour() throws Exception {
        // The second flag is noMonster, so no enemy interrupts the walk.
        Engine engine = started(settings(false, true, true, false, "", AiKind.HEURISTIC));
        play(engine);
        // The second level of the EASY list, which is the default difficulty.
        playLevel(engine, 1);
        Player player = engine.getPlayers().get(0);
        walk(engine, KeyEvent.VK_DOWN, 2);
        walk(engine, KeyEvent.VK_RIGHT, 6);
        // The picked-up key sits in the level's common items, not in the player's, and one diamond
        // was taken on the way.
        assertEquals(List.of(Item.KEY_RED), engine.getLevel().getCommonItems());
        assertEquals(1, engine.getLevel().max_diamant - engine.getLevel().count_diamant);
        walk(engine, KeyEvent.VK_LEFT, 1);
        // Holding down from here walks through the door at (6,5), which is then open, and the key
        // is used up.
        press(engine, KeyEvent.VK_DOWN);
        ticks(engine, 20);
        assertTrue(player.getLY() > 5);
        assertTrue(engine.getLevel().getFloor(6, 5).doorOpen);
        assertTrue(engine.getLevel().getCommonItems().isEmpty());
    }

    @Test
    void spaceThrowsABallAndBDropsABomb() throws Exception {
        Engine engine = started(true);
        play(engine);
        Player player = engine.getPlayers().get(0);
        // Items are added directly; after one step right, Space throws the ball and B drops the
        // bomb, each using up its item.
        player.addItem(Item.BOWLBALL);
        player.addItem(Item.BOMB);
        walk(engine, KeyEvent.VK_RIGHT, 1);
        press(engine, KeyEvent.VK_SPACE);
        press(engine, KeyEvent.VK_B);
        ticks(engine, 2);
        assertTrue(player.items.isEmpty());
        assertTrue(engine.getLevel().actors.stream().anyMatch(a -> a instanceof BombBall));
        // The exact class is compared, so only a plain BowlBall counts, not any subclass.
        assertTrue(engine.getLevel().actors.stream().anyMatch(a -> a.getClass() == BowlBall.class));
    }

    @Test
    void pauseFreezesThePlayAndEscapeGoesBackToTheMenu() throws Exception {
        Engine engine = started(true);
        play(engine);
        Player player = engine.getPlayers().get(0);
        press(engine, KeyEvent.VK_P);
        assertTrue(engine.is_pause);
        // Right is held during the pause: x stays put for 20 ticks, and it grows once pause is
        // toggled off, because the held key still counts.
        press(engine, KeyEvent.VK_RIGHT);
        int x = player.getX();
        ticks(engine, 20);
        assertEquals(x, player.getX());
        press(engine, KeyEvent.VK_P);
        ticks(engine, 20);
        assertTrue(player.getX() > x);
        press(engine, KeyEvent.VK_ESCAPE);
        // Escape switches to the menu at once, without a tick.
        assertEquals(StateGame.MENU_GAME, engine.getStateGame());
    }

    @Test
    void noMonsterLoadsLevelsWithoutEnemies() throws Exception {
        Engine engine = new Engine(settings(true, true, true, false, "", AiKind.HEURISTIC));
        engine.initHeadless();
        // With noMonster on, the monster test map loads without its single enemy.
        assertTrue(engine.loadLevel("Maps/test/monster.lvl").enemies.isEmpty());
        Engine withMonsters = new Engine(settings(true, false, true, false, "", AiKind.HEURISTIC));
        withMonsters.initHeadless();
        assertEquals(1, withMonsters.loadLevel("Maps/test/monster.lvl").enemies.size());
    }

    @Test
    void theDemoEndsWithTheDemoScreenAfterItsLevels() throws Exception {
        Engine engine = started(settings(false, true, true, true, "", AiKind.HEURISTIC));
        play(engine);
        // The demo is put one level short of DEMO_LEVELS, and magicKey is set directly so that F8
        // can win the level.
        engine.levelsCleared = Engine.DEMO_LEVELS - 1;
        engine.magicKey = true;
        press(engine, KeyEvent.VK_F8);
        assertEquals(StateGame.WIN_LEVEL, engine.getStateGame());
        stepScreen(engine);
        // After the last demo level, the DEMO screen comes before the menu.
        assertEquals(StateGame.DEMO, engine.getStateGame());
        stepScreen(engine);
        assertEquals(StateGame.MENU_GAME, engine.getStateGame());
    }

    @Test
    void hourglassAndMagnetPickupsRunTheClock() throws Exception {
        Engine engine = started(true);
        play(engine);
        Player player = engine.getPlayers().get(0);
        player.addItem(Item.HOUR_GLASS);
        player.addItem(Item.MAGNET);
        // Adding the pickups to the player starts their effects at once: full hourglass time, a
        // speed divider of 2, and the magnet flag.
        assertEquals(Engine.HOUR_GLASS_SECONDS, engine.clock.hourGlassSecondsLeft());
        assertEquals(2, engine.clock.speedDivider());
        assertTrue(player.hasMagnet());
    }
}
