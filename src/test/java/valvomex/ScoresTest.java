/*
 * Checks the score path against a local ScoreServer. After a lost game the engine asks for a name
 * if none is known, sends the money and the levels cleared, and shows the table highest first. It
 * also checks that an unreachable server or an invalid URL gives an empty table, and that a game
 * set up without scores goes back to the menu. Last, it checks how ScoreService builds category
 * and team names.
 */
package valvomex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static valvomex.GameDriver.*;

import java.awt.event.KeyEvent;
import java.util.List;

import org.junit.jupiter.api.Test;

import scoreserver.ScoreServer;

class ScoresTest {

    /**
     * Plays one game with 42 money, loses every life and steps past the loss screen, leaving the
     * engine in whatever state follows a loss.
     */
    private static Engine lostGame(String scoreUrl) throws Exception {
        Engine engine = started(settings(true, true, false, false, scoreUrl, AiKind.HEURISTIC));
        play(engine);
        engine.getPlayers().get(0).setMoney(42);
        loseAllLives(engine);
        stepScreen(engine);
        return engine;
    }

    @Test
    void aLostGameAsksForTheNameSendsTheScoreAndShowsTheTable() throws Exception {
        // Port 0 lets the server pick a free port, which port() reads back to build the URL.
        ScoreServer server = new ScoreServer(0);
        server.start();
        try {
            String url = "http://localhost:" + server.port() + "/score/v3";
            Engine engine = lostGame(url);
            assertEquals(StateGame.ENTER_PLAYER_NAME, engine.getStateGame());
            for (char c : "Eve".toCharArray()) {
                type(engine, c);
            }
            press(engine, KeyEvent.VK_ENTER);
            assertEquals(StateGame.HI_SCORE, engine.getStateGame());
            // The row shows the money as the score and "0" because no level was cleared.
            assertEquals(List.of(new ScoreLine(42, "Eve", "0")), engine.scoreList);
            press(engine, KeyEvent.VK_ESCAPE);
            assertEquals(StateGame.MENU_GAME, engine.getStateGame());

            // A second game by a named player goes straight to the table, highest first.
            play(engine);
            // levelsCleared is set directly to 2, and the new row carries it as "2", above the
            // older row with 42.
            engine.levelsCleared = 2;
            engine.getPlayers().get(0).setMoney(50);
            loseAllLives(engine);
            stepScreen(engine);
            assertEquals(StateGame.HI_SCORE, engine.getStateGame());
            assertEquals(List.of(new ScoreLine(50, "Eve", "2"), new ScoreLine(42, "Eve", "0")), engine.scoreList);
            press(engine, KeyEvent.VK_DOWN);
            press(engine, KeyEvent.VK_DOWN);
            assertEquals(1, engine.scoreScrollOffset);

            // The menu's table is the one of the chosen difficulty and mode.
            press(engine, KeyEvent.VK_ESCAPE);
            MenuTest.click(engine, Menu.SCORES);
            assertEquals(2, engine.scoreList.size());
            press(engine, KeyEvent.VK_ESCAPE);
            // The AI partner table is empty because every score so far went to the category
            // without the AI suffix.
            MenuTest.click(engine, Menu.AI_PARTNER);
            MenuTest.click(engine, Menu.SCORES);
            assertTrue(engine.scoreList.isEmpty());
        } finally {
            server.stop();
        }
    }

    @Test
    void anUnreachableServerGivesAnEmptyTable() throws Exception {
        ScoreServer server = new ScoreServer(0);
        // The port is read before the server stops, so the URL names a port on which nothing
        // answers.
        int port = server.port();
        server.start();
        server.stop();
        Engine engine = lostGame("http://localhost:" + port + "/score/v3");
        press(engine, KeyEvent.VK_ESCAPE);
        // With a name already known, the second loss skips the name prompt and goes straight to
        // HI_SCORE, with an empty table.
        engine.playerNames[0] = "Ann";
        play(engine);
        loseAllLives(engine);
        stepScreen(engine);
        assertEquals(StateGame.HI_SCORE, engine.getStateGame());
        assertTrue(engine.scoreList.isEmpty());
        // A URL that cannot be parsed also gives an empty list instead of an exception.
        assertTrue(new ScoreService("valvomex", "here", "not a url", "key").pull("easy-v2").isEmpty());
    }

    @Test
    void noScoreSendsNothingAndGoesBackToTheMenu() throws Exception {
        Engine engine = started(true);
        play(engine);
        loseAllLives(engine);
        stepScreen(engine);
        assertEquals(StateGame.MENU_GAME, engine.getStateGame());
        MenuTest.click(engine, Menu.SCORES);
        assertEquals(StateGame.HI_SCORE, engine.getStateGame());
        assertTrue(engine.scoreList.isEmpty());
    }

    @Test
    void categoriesAndTeamNames() {
        // A category is the difficulty plus "-v2", with "-ai" added for AI partner games; a team
        // name joins the two players with " & ", and an AI partner is named "AI Player" instead of
        // the second name.
        assertEquals("hard-v2", ScoreService.category("hard", false));
        assertEquals("hard-v2-ai", ScoreService.category("hard", true));
        assertEquals("Ann", ScoreService.teamName("Ann", "Bob", 1, false));
        assertEquals("Ann & Bob", ScoreService.teamName("Ann", "Bob", 2, false));
        assertEquals("Ann & AI Player", ScoreService.teamName("Ann", "Bob", 2, true));
    }
}
