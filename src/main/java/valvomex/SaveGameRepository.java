package valvomex;

import com.google.gson.Gson;

import java.util.List;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Persists in-progress game state (current level + each player's lives and score) as JSON
 * under a {@link Preferences} key.
 */
public class SaveGameRepository {

    public record SavedPlayer(int lives, int score) {}

    public record SavedGame(int level, List<SavedPlayer> players) {
        /** Sentinel for "nothing saved yet" — distinct from a deliberate level-0 save. */
        public static final SavedGame NONE = new SavedGame(0, List.of());
    }

    private final Preferences store;
    private final Gson gson = new Gson();

    public SaveGameRepository(Preferences store) {
        this.store = store;
    }

    /** Writes {@code game} as JSON under {@code key} and flushes the store. */
    public void save(String key, SavedGame game) {
        // put updates the in-memory node first. If flush then fails, the value is still readable
        // this session but may not be persisted.
        store.put(key, gson.toJson(game));
        try {
            store.flush();
        } catch (BackingStoreException e) {
            // Save is best-effort; a flush failure shouldn't crash the game.
            System.err.println("Failed to flush save game: " + e.getMessage());
        }
    }

    /**
     * Reads the save stored under {@code key} as a {@link SavedGame}, or {@link SavedGame#NONE} if
     * there is none or it can't be read. Gson bypasses {@code SavedGame}'s canonical constructor and
     * writes fields directly, so a corrupt blob can leave {@code players} null; that case yields a
     * player-less game instead of throwing.
     */
    public SavedGame load(String key) {
        // A null default is how a missing key is told apart from a stored value.
        String json = store.get(key, null);
        if (json == null) {
            return SavedGame.NONE;
        }
        try {
            SavedGame game = gson.fromJson(json, SavedGame.class);
            // Gson yields null for empty JSON input, which counts as no save.
            if (game == null) {
                return SavedGame.NONE;
            }
            return game.players() == null
                    ? new SavedGame(game.level(), List.of())
                    : game;
        } catch (RuntimeException e) {
            System.err.println("Corrupt save for '" + key + "': " + e.getMessage());
            return SavedGame.NONE;
        }
    }

}
