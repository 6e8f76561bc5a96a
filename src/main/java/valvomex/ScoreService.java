package valvomex;

import java.io.IOException;
import java.util.List;

import link.sigma5.dreamscore.client.Score;
import link.sigma5.dreamscore.client.ScoreClient;

/**
 * Thin facade over {@link ScoreClient}: build the per-difficulty category, a team name from the
 * players, push a finished run, and pull a leaderboard. Network failures surface as empty
 * results rather than exceptions.
 */
public class ScoreService {

    private static final int PAGE_SIZE = 100;

    private final ScoreClient client;

    /** Version of the level set, part of every score category. */
    static final int LEVELS_VERSION = 2;

    /**
     * @param applicationId game name
     * @param computerId    machine label
     * @param baseUrl       service URL
     * @param apiKey        application key
     */
    public ScoreService(String applicationId, String computerId, String baseUrl, String apiKey) {
        this.client = new ScoreClient(applicationId, computerId, baseUrl, apiKey);
    }

    /** Category = difficulty + level-set version + ai flag, e.g. {@code normal-v2-ai} vs {@code normal-v2}. */
    public static String category(String difficultyName, boolean aiMode) {
        String versioned = difficultyName + "-v" + LEVELS_VERSION;
        return aiMode ? versioned + "-ai" : versioned;
    }

    /** Team = the players involved in the run: the one player, or in AI mode he plus the AI "player". */
    public static String teamName(String firstPlayer, String secondPlayer, int playerCount, boolean aiMode) {
        // With a single player, secondPlayer and aiMode are ignored.
        if (playerCount == 1) {
            return firstPlayer;
        }
        if (aiMode) {
            // No real second player in AI mode, so name the team after the human and the AI.
            return firstPlayer + " & AI Player";
        }
        return firstPlayer + " & " + secondPlayer;
    }

    /** Records a finished run; returns the new rank slice, or empty on any failure. */
    public List<Score> push(String category, String teamName, int score, int levelsCleared) {
        try {
            return client.pushScore(category, false, teamName, score, levelsCleared);
        } catch (IOException e) {
            return List.of();
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching InterruptedException cleared, so code up
            // the stack still sees the interruption.
            Thread.currentThread().interrupt();
            return List.of();
        }
    }

    /** Pulls the top leaderboard for a category. */
    public List<Score> pull(String category) {
        try {
            return client.pullScore(category, false, 0, PAGE_SIZE);
        } catch (IOException e) {
            return List.of();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return List.of();
        }
    }
}
