/*
 * Checks the save path through Preferences: winning a level stores a SavedGame holding the level
 * and each player's lives and money, and Load from the menu brings those back. It also checks that
 * SaveGameRepository reads a missing or unreadable value as NONE. Each test removes the save node
 * afterwards so that no save carries over to later tests or runs.
 */
package valvomex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static valvomex.GameDriver.*;

import java.awt.event.KeyEvent;
import java.util.List;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import valvomex.SaveGameRepository.SavedGame;
import valvomex.SaveGameRepository.SavedPlayer;

class SaveGameTest {

    @AfterEach
    void clear() throws Exception {
        Preferences.userRoot().node(SAVE_NODE).removeNode();
    }

    @Test
    void aWonLevelIsSavedAndContinueResumesTheNextLevelWithLivesAndMoney() throws Exception {
        Engine engine = started(true);
        engine.onGameEvent(EventGame.TwoPlayerMode);
        play(engine);
        engine.getPlayers().get(0).setMoney(7);
        engine.getPlayers().get(1).setCountLife(1);
        press(engine, KeyEvent.VK_RIGHT);
        // Holding right reaches the exit of the test level within 100 ticks; the save under "test"
        // then holds level 1 with (3 lives, 7 money) for the first player and (1 life, 0 money)
        // for the second.
        tickUntil(engine, StateGame.WIN_LEVEL, 100);
        release(engine, KeyEvent.VK_RIGHT);
        assertEquals(new SavedGame(1, List.of(new SavedPlayer(3, 7), new SavedPlayer(1, 0))), engine.saves.load("test"));

        // Steps past the win screens back to the menu; one-player mode is chosen before Load, yet
        // the load still restores both saved players and their values.
        stepScreen(engine);
        engine.process();
        stepScreen(engine);
        press(engine, KeyEvent.VK_ESCAPE);
        engine.onGameEvent(EventGame.OnePlayerMode);
        MenuTest.click(engine, Menu.LOAD);
        assertEquals(StateGame.LOAD_LEVEL, engine.getStateGame());
        engine.process();
        assertEquals("Maps/test/bombtest.lvl", engine.scenario.getLevel());
        assertEquals(2, engine.getPlayers().size());
        assertEquals(7, engine.getPlayers().get(0).getMoney());
        assertEquals(1, engine.getPlayers().get(1).getCountLife());
    }

    @Test
    void theRepositoryRoundTripsAndAnswersNoneForNothingOrACorruptValue() {
        Preferences node = Preferences.userRoot().node(SAVE_NODE);
        SaveGameRepository repository = new SaveGameRepository(node);
        assertEquals(SavedGame.NONE, repository.load("easy"));
        SavedGame game = new SavedGame(3, List.of(new SavedPlayer(2, 140)));
        repository.save("easy", game);
        assertEquals(game, repository.load("easy"));
        // Text that is not JSON loads as NONE rather than throwing; a value holding only a level
        // loads with an empty player list.
        node.put("hard", "{not json");
        assertEquals(SavedGame.NONE, repository.load("hard"));
        node.put("normal", "{\"level\":2}");
        assertEquals(new SavedGame(2, List.of()), repository.load("normal"));
    }
}
