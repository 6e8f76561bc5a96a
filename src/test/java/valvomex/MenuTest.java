/*
 * Clicks and hovers over items on the shared static Engine.menu by building mouse events at
 * computed coordinates, then checks the engine fields and the menu's status line. The tests cover
 * mode, difficulty, name entry, the sound switches and the help pages. They also check the items
 * that only act while the menu state is current.
 */
package valvomex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static valvomex.GameDriver.*;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class MenuTest {

    private static MouseEvent at(Engine engine, int id, int item) {
        // Pins the menu at (100,100) so that item rows sit at known places: x 110 lies inside the
        // menu, and y falls 5 pixels into the given row, for example y = 100 + 3 * ITEM_HEIGHT + 5
        // for item 3.
        Engine.menu.setScreenPosition(100, 100);
        return new MouseEvent(engine, id, 0, 0, 110, 100 + item * Menu.ITEM_HEIGHT + 5, 1, false);
    }

    static void click(Engine engine, int item) {
        // Only a press event is sent; no release or click event is needed to choose an item.
        Engine.menu.mousePressed(at(engine, MouseEvent.MOUSE_PRESSED, item));
    }

    @Test
    void hoveringHighlightsTheItemUnderTheMouse() throws Exception {
        Engine engine = started(false);
        Engine.menu.mouseMoved(at(engine, MouseEvent.MOUSE_MOVED, Menu.HELP));
        assertEquals(Menu.HELP, Engine.menu.selected);
        // A point at (10,10), left of and above the pinned menu, clears the selection to -1.
        Engine.menu.mouseMoved(new MouseEvent(engine, MouseEvent.MOUSE_MOVED, 0, 0, 10, 10, 0, false));
        assertEquals(-1, Engine.menu.selected);
    }

    @Test
    void modeItemsSetThePlayersAndTheStatusLineShowsThem() throws Exception {
        Engine engine = started(false);
        click(engine, Menu.TWO_PLAYERS);
        assertEquals(2, engine.playersCount);
        assertFalse(engine.aiMode);
        assertTrue(Engine.menu.statusText().contains("Mode: two players"));
        // AI partner mode sets aiMode, and choosing one player afterwards clears it again.
        click(engine, Menu.AI_PARTNER);
        assertTrue(engine.aiMode);
        assertTrue(Engine.menu.statusText().contains("Mode: AI partner"));
        click(engine, Menu.ONE_PLAYER);
        assertEquals(1, engine.playersCount);
        assertFalse(engine.aiMode);
    }

    @Test
    void theDifficultyItemStepsThroughTheListsButTestModeKeepsTheTestList() throws Exception {
        Engine engine = started(false);
        // One click from EASY gives NORMAL and four more wrap back to EASY, so the item cycles
        // through five lists.
        click(engine, Menu.DIFFICULTY);
        assertEquals(Scenario.NORMAL, engine.scenario.getDifficulty());
        assertTrue(Engine.menu.statusText().contains("Difficulty: normal"));
        for (int i = 0; i < 4; i++) {
            click(engine, Menu.DIFFICULTY);
        }
        assertEquals(Scenario.EASY, engine.scenario.getDifficulty());
        Engine test = started(true);
        // In test mode the click leaves the difficulty at TEST.
        click(test, Menu.DIFFICULTY);
        assertEquals(Scenario.TEST, test.scenario.getDifficulty());
    }

    @Test
    void nameEntryEditsKeepsOnEnterAndDropsOnEscape() throws Exception {
        Engine engine = started(false);
        click(engine, Menu.NAME_1);
        assertEquals(StateGame.ENTER_PLAYER_NAME, engine.getStateGame());
        // Typed characters build the name, a VK_BACK_SPACE key press removes the last one, and
        // Enter keeps the result.
        for (char c : "Annx".toCharArray()) {
            type(engine, c);
        }
        press(engine, KeyEvent.VK_BACK_SPACE);
        type(engine, 'a');
        press(engine, KeyEvent.VK_ENTER);
        assertEquals(StateGame.MENU_GAME, engine.getStateGame());
        assertEquals("Anna", engine.playerNames[0]);
        // Reopening the entry starts from the saved name, and Escape discards the typed 'b'.
        click(engine, Menu.NAME_1);
        assertEquals("Anna", Engine.menu.playerName);
        type(engine, 'b');
        press(engine, KeyEvent.VK_ESCAPE);
        assertEquals("Anna", engine.playerNames[0]);
        click(engine, Menu.NAME_2);
        type(engine, 'B');
        // A typed '\b' character neither deletes anything nor is appended, so the name stays "B".
        type(engine, '\b');
        press(engine, KeyEvent.VK_ENTER);
        assertEquals("B", engine.playerNames[1]);
        assertTrue(Engine.menu.statusText().contains("Player 1: Anna | Player 2: B"));
    }

    @Test
    void musicAndSoundItemsSwitchThroughTheSoundController() throws Exception {
        Engine engine = started(false);
        List<String> calls = new ArrayList<>();
        // The Music and Sound subclasses record each setMute call in order.
        engine.music = new Music() {
            @Override
            public void setMute(boolean mute) {
                calls.add("music mute " + mute);
            }
        };
        engine.sound = new Sound() {
            @Override
            public void setMute(boolean mute) {
                calls.add("sound mute " + mute);
            }
        };
        click(engine, Menu.MUSIC);
        click(engine, Menu.SOUND);
        click(engine, Menu.MUSIC);
        // Each click flips only its own channel: music off, sound off, then music on again.
        assertEquals(List.of("music mute true", "sound mute true", "music mute false"), calls);
        assertTrue(Engine.menu.statusText().contains("Music: on | Sound: off"));
    }

    @Test
    void helpPagesTurnWithTheArrowsAndEscapeReturns() throws Exception {
        Engine engine = started(false);
        click(engine, Menu.HELP);
        assertEquals(StateGame.HELP, engine.getStateGame());
        assertEquals(0, engine.helpPage);
        // Left on page 0 stays at 0, and pressing right length + 1 times stops at the last page.
        press(engine, KeyEvent.VK_LEFT);
        assertEquals(0, engine.helpPage);
        for (int i = 0; i < Menu.HELP_PAGES.length + 1; i++) {
            press(engine, KeyEvent.VK_RIGHT);
        }
        assertEquals(Menu.HELP_PAGES.length - 1, engine.helpPage);
        press(engine, KeyEvent.VK_ESCAPE);
        assertEquals(StateGame.MENU_GAME, engine.getStateGame());
    }

    @Test
    void startScoresAndContinueItemsActOnlyInTheMenu() throws Exception {
        Engine engine = started(false);
        // Saving NONE under easy makes Load report that there is no saved game and stay in the
        // menu.
        engine.saves.save("easy", SaveGameRepository.SavedGame.NONE);
        click(engine, Menu.LOAD);
        assertEquals(StateGame.MENU_GAME, engine.getStateGame());
        assertTrue(Engine.menu.statusText().contains("no saved game"));
        click(engine, Menu.SCORES);
        assertEquals(StateGame.HI_SCORE, engine.getStateGame());
        // Start is ignored on the scores screen; after Escape returns to the menu, Start goes to
        // LOAD_LEVEL.
        click(engine, Menu.START);
        assertEquals(StateGame.HI_SCORE, engine.getStateGame());
        press(engine, KeyEvent.VK_ESCAPE);
        click(engine, Menu.START);
        assertEquals(StateGame.LOAD_LEVEL, engine.getStateGame());
    }
}
