/*
 * Draws the menu items as a column of fixed-height rows starting at a screen position, and maps
 * mouse points back to item indexes with the same arithmetic. Hovering sets the highlighted row
 * and a press runs click, both only while the engine is in MENU_GAME. click turns an item into an
 * engine event or changes a setting directly, such as difficulty, music or sound. Labels and the
 * status line are built from engine fields on each paint, so they show the current names, mode and
 * difficulty. setScreenPosition must be called before hit testing can match what is drawn.
 */
package valvomex;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.List;

/**
 * The main menu drawn over the level, and the screens the menu leads to: hi-scores, help and
 * name entry. Items are picked with the mouse; each fires an {@link EventGame} at the engine or
 * switches a setting.
 */
public class Menu extends MouseAdapter {
    /**
     * These are the indexes into ITEMS, so their order must match that array.
     */
    static final int START = 0, LOAD = 1, ONE_PLAYER = 2, TWO_PLAYERS = 3, AI_PARTNER = 4, DIFFICULTY = 5,
            NAME_1 = 6, NAME_2 = 7, MUSIC = 8, SOUND = 9, SCORES = 10, HELP = 11, EXIT = 12;
    private static final String[] ITEMS = {"Start", "Continue", "One player", "Two players", "AI partner",
            "Difficulty", "Player 1 name", "Player 2 name", "Music", "Sound", "Hi-scores", "Help", "Exit"};
    static final int ITEM_WIDTH = 360;
    static final int ITEM_HEIGHT = 30;
    /** Difficulties the difficulty item steps through, by Scenario constant. */
    private static final int[] DIFFICULTIES = {Scenario.EASY, Scenario.NORMAL, Scenario.HARD, Scenario.VAULT, Scenario.TOWER};
    /**
     * The first entry of each page is its title and the rest are body lines. The engine keeps the
     * page index within this array.
     */
    static final String[][] HELP_PAGES = {
            {"Keys", "Arrows: walk    Space: throw a ball    B: drop a bomb",
                    "Player 2: W A S D walk, F throws, G drops a bomb",
                    "P: pause    Esc: back to the menu",
                    "Gamepad: hat or stick walks, button 1 throws, button 2 bombs"},
            {"Rules", "Collect all diamonds: then the exit opens.",
                    "Keys open the doors of their colour, buttons open the rest.",
                    "Monsters and fire walls cost a life; a shield protects you.",
                    "Every 100 coins give an extra life."},
            {"Bonuses", "Hourglass: monsters move at half speed for a while.",
                    "Magnet: items next to you fly to you.",
                    "Two players: touch your partner to give a life back."},
    };

    /** The name being edited on the name entry screen. */
    String playerName = "";
    /**
     * Start as on, matching the engine's default; clicking flips one and tells the engine.
     */
    boolean musicOn = true;
    boolean soundOn = true;
    /** One line of feedback shown in the status line, such as "No saved game". */
    String message = "";
    /**
     * The highlighted row, or -1 for none.
     */
    int selected = -1;
    /**
     * The top-left corner of the item column, shared by show and itemAt.
     */
    private int screenX, screenY;
    private final Engine engine;
    private final Font font, small, status;

    Menu(Engine engine) throws IOException {
        this.engine = engine;
        try {
            font = FontFactory.getInstance().getFont(FontFactory.FontType.MEDIUM);
            small = FontFactory.getInstance().getFont(FontFactory.FontType.TINY);
        } catch (FontFormatException e) {
            throw new IOException("Cannot load the menu font", e);
        }
        // The status line uses a fixed system font, unlike the menu fonts from FontFactory.
        status = new Font("Dialog", Font.BOLD, 14);
    }

    public void setScreenPosition(int x, int y) {
        screenX = x;
        screenY = y;
    }

    private String label(int item) {
        // Items that carry a setting show its current value; the other items use their fixed text.
        return switch (item) {
            case DIFFICULTY -> "Difficulty: " + engine.scenario.getDifficultyName();
            case NAME_1 -> "Player 1: " + engine.playerNames[0];
            case NAME_2 -> "Player 2: " + engine.playerNames[1];
            case MUSIC -> "Music: " + (musicOn ? "on" : "off");
            case SOUND -> "Sound: " + (soundOn ? "on" : "off");
            default -> ITEMS[item];
        };
    }

    public void show(Graphics g, int width, int height) {
        g.setColor(new Color(0, 0, 0, 160));
        // A translucent backdrop with a 10-pixel margin around all rows, so the level behind stays
        // visible.
        g.fillRect(screenX - 10, screenY - 10, ITEM_WIDTH + 20, ITEMS.length * ITEM_HEIGHT + 20);
        g.setFont(small);
        for (int i = 0; i < ITEMS.length; i++) {
            int top = screenY + i * ITEM_HEIGHT;
            if (i == selected) {
                g.setColor(new Color(3, 204, 250, 120));
                g.fillRect(screenX, top, ITEM_WIDTH, ITEM_HEIGHT);
            }
            g.setColor(i == selected ? Color.WHITE : Color.ORANGE);
            // The text baseline sits 7 pixels above the bottom of the row.
            g.drawString(label(i), screenX + 12, top + ITEM_HEIGHT - 7);
        }
    }

    /** The status line, drawn as a bar of height h whose bottom edge is at y. */
    public void status(Graphics g, int x, int y, int width, int h) {
        g.setColor(Color.DARK_GRAY);
        // The bar runs from y - h up to y, so callers pass the bottom edge.
        g.fillRect(x, y - h, width, h);
        g.setFont(status);
        g.setColor(Color.WHITE);
        g.drawString(statusText(), x + 6, y - 5);
    }

    String statusText() {
        // Two players without the AI counts as "two players".
        String mode = engine.playersCount == 1 ? "one player" : engine.aiMode ? "AI partner" : "two players";
        return "Mode: " + mode + " | Difficulty: " + engine.scenario.getDifficultyName()
                + " | Player 1: " + engine.playerNames[0] + " | Player 2: " + engine.playerNames[1]
                + " | Music: " + (musicOn ? "on" : "off") + " | Sound: " + (soundOn ? "on" : "off")
                + (message.isEmpty() ? "" : " | " + message);
    }

    public void showScore(Graphics g, int width, int height, List<ScoreLine> scores, int offset, boolean aiMode) {
        g.setColor(Color.BLACK);
        g.fillRect(0, 0, width, height);
        g.setFont(font);
        g.setColor(Color.MAGENTA);
        g.drawString("Hi-scores" + (aiMode ? " (AI partner)" : ""), 60, 60);
        g.setFont(small);
        int rowHeight = 30;
        // Scores being off is checked before an empty list, so a list is not reported as empty
        // when scores were never fetched.
        if (engine.settings.noScore()) {
            g.drawString("Scores are off", 60, 120);
        } else if (scores == null || scores.isEmpty()) {
            g.drawString("No scores", 60, 120);
        } else {
            // The number of rows that fit below the header, never fewer than 1. For example, a
            // height of 760 gives (760 - 160) / 30 = 20 rows from offset.
            int rows = Math.max(1, (height - 160) / rowHeight);
            for (int i = offset; i < scores.size() && i < offset + rows; i++) {
                ScoreLine line = scores.get(i);
                int y = 120 + (i - offset) * rowHeight;
                g.setColor(Color.ORANGE);
                // The rank is the position in the whole list, not in the visible rows.
                g.drawString((i + 1) + ". " + line.name(), 60, y);
                g.drawString(String.valueOf(line.score()), 60 + width / 2, y);
                g.drawString("level " + line.level(), 60 + width * 3 / 4, y);
            }
        }
        g.setColor(Color.GRAY);
        g.drawString("Up/Down: scroll    Esc: menu", 60, height - 30);
    }

    public void showHelp(Graphics g, int width, int height, int page) {
        g.setColor(Color.BLACK);
        g.fillRect(0, 0, width, height);
        String[] lines = HELP_PAGES[page];
        g.setFont(font);
        g.setColor(Color.MAGENTA);
        g.drawString(lines[0], 60, 60);
        g.setFont(small);
        g.setColor(Color.ORANGE);
        for (int i = 1; i < lines.length; i++) {
            // Body line i is drawn at 90 + 36 * i, so the first one is at 126.
            g.drawString(lines[i], 60, 90 + i * 36);
        }
        g.setColor(Color.GRAY);
        g.drawString("Page " + (page + 1) + "/" + HELP_PAGES.length + "    Arrows: turn the page    Esc: menu", 60, height - 30);
    }

    public void showName(Graphics g, int width, int height, String name) {
        g.setColor(Color.BLACK);
        g.fillRect(0, 0, width, height);
        g.setFont(font);
        g.setColor(Color.MAGENTA);
        g.drawString("Enter your name:", 60, height / 3);
        g.setColor(Color.ORANGE);
        // The underscore marks where the next typed character goes.
        g.drawString(name + "_", 60, height / 3 + 60);
        g.setFont(small);
        g.setColor(Color.GRAY);
        g.drawString("Enter: keep    Esc: cancel", 60, height - 30);
    }

    /** The item under a point of the window, or -1. */
    int itemAt(int x, int y) {
        // Example: with screenY 100, y = 175 gives 75 / 30 = 2, which is ONE_PLAYER. Points left
        // of, right of or above the column give -1, and rows past the last item give -1.
        if (x < screenX || x >= screenX + ITEM_WIDTH || y < screenY) return -1;
        int item = (y - screenY) / ITEM_HEIGHT;
        return item < ITEMS.length ? item : -1;
    }

    void click(int item) {
        // Cleared on every click, so a message only describes the latest click; Continue may set a
        // new one through the engine.
        message = "";
        switch (item) {
            case START -> engine.onGameEvent(EventGame.Start);
            case LOAD -> engine.onGameEvent(EventGame.Load);
            case ONE_PLAYER -> engine.onGameEvent(EventGame.OnePlayerMode);
            case TWO_PLAYERS -> engine.onGameEvent(EventGame.TwoPlayerMode);
            case AI_PARTNER -> engine.onGameEvent(EventGame.AiPartnerMode);
            case DIFFICULTY -> {
                // The test flag keeps the test list.
                if (engine.settings.test()) {
                    message = "test mode plays the test levels";
                    return;
                }
                int next = 0;
                // Finds the current difficulty and steps to the next one, wrapping from TOWER back
                // to EASY. A difficulty not in the list leaves next at 0, which is EASY.
                for (int i = 0; i < DIFFICULTIES.length; i++) {
                    if (DIFFICULTIES[i] == engine.scenario.getDifficulty()) next = (i + 1) % DIFFICULTIES.length;
                }
                engine.scenario.setDifficulty(DIFFICULTIES[next]);
            }
            case NAME_1 -> engine.onGameEvent(EventGame.SET_PLAYER_NAME_1);
            case NAME_2 -> engine.onGameEvent(EventGame.SET_PLAYER_NAME_2);
            case MUSIC -> {
                musicOn = !musicOn;
                // The local flag is flipped first, then the engine is told so the sound follows.
                engine.setMusic(musicOn);
            }
            case SOUND -> {
                soundOn = !soundOn;
                engine.setSound(soundOn);
            }
            case SCORES -> engine.onGameEvent(EventGame.ShowScore);
            case HELP -> engine.onGameEvent(EventGame.ShowHelp);
            case EXIT -> engine.onGameEvent(EventGame.EXIT);
            default -> {
            }
        }
    }

    @Override
    public void mousePressed(MouseEvent e) {
        // Clicks on other screens are ignored; those screens use the keyboard.
        if (engine.stateGame != StateGame.MENU_GAME) return;
        int item = itemAt(e.getX(), e.getY());
        if (item >= 0) click(item);
    }

    @Override
    public void mouseMoved(MouseEvent e) {
        // Away from the menu the highlight is cleared, so no stale row shows when the menu
        // returns.
        selected = engine.stateGame == StateGame.MENU_GAME ? itemAt(e.getX(), e.getY()) : -1;
    }

    @Override
    public void mouseExited(MouseEvent e) {
        selected = -1;
    }
}
