/*
 * Starts the game and moves it through the StateGame states, one tick at a time. init builds the
 * fonts, the menu, the audio, the save repository and an optional score service, then sets
 * LOAD_RESOURCE. start loads the sprites, sounds, music and scenario on a SwingWorker, then opens
 * the menu. After that, process advances the current state on each tick. Menu clicks and key
 * presses change the state through onGameEvent and keyPressed. The players list, level, transit
 * and clock are shared by the session, the controllers and the renderer, and startLevel replaces
 * all of them together when a level begins.
 */
package valvomex;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;

import link.sigma5.dreamscore.client.Score;
import net.java.games.input.Controller;
import valvomex.input.AiController;
import valvomex.input.AiPlayerControl;
import valvomex.input.GamepadController;
import valvomex.input.GoalPolicyControl;
import valvomex.input.KeyboardController;
import valvomex.input.QPolicy;
import valvomex.input.RlPlayerControl;

/**
 * The game: loads the resources, runs the states of {@link StateGame} one 40-ms tick at a time,
 * builds each level with its players, and paints through {@link GameRenderer}.
 */
public class Engine extends JPanel implements KeyListener, MouseListener, MouseMotionListener,
        GameEvents, PlayersProvider, SoundController {

    public enum Skin { sDefault, sSand, sRock, sWood }

    public static final Color BACK_COLOR = Color.BLACK;
    static final String SPRITE_LIST = "sprites.lst";
    static final String SOUND_LIST = "sounds.lst";
    static final String MUSIC_LIST = "music.lst";
    static final String SCENARIO = "scenario.yaml";
    /**
     * A scenario entry that starts with this prefix is generated by LevelGenerator, and the text
     * after the colon is read as a LevelGenerator.LevelSize name.
     */
    static final String RANDOM_LEVEL = "random:";
    /**
     * The number of seconds onGameEvent adds to the clock when an hourglass is collected; the F9
     * cheat key adds the same amount.
     */
    static final int HOUR_GLASS_SECONDS = 10;
    static final int MAGNET_SECONDS = 10;
    /** Levels a demo build plays before the DEMO screen. */
    static final int DEMO_LEVELS = 3;
    /** Ticks a waiting screen stays before a key leaves it, so a held key does not skip it. */
    static final int MIN_WAIT_TICKS = 12;
    /**
     * Handed to the RL controls only when a policy file was loaded for the chosen AI kind.
     */
    static final double AI_TEMPERATURE = 0.1;
    static final String APPLICATION_ID = "valvomex";
    static final String APPLICATION_KEY = "valvomex-desktop";

    /**
     * Static and replaced on each init; other classes reach the current menu through it.
     */
    static Menu menu;
    private static final SpriteRegistry SPRITES = new SpriteRegistry();
    /**
     * Volatile because setFlagStepGame is public and may be called from threads other than the one
     * running process, and the tick must see that write.
     */
    private static volatile boolean flagStepGame = false;

    final GameSettings settings;
    Level level;
    int hx = 0, hy = 0;
    /**
     * Volatile because the Menu mouse handlers and the painting code read it while process and the
     * key handlers write it.
     */
    volatile StateGame stateGame = StateGame.INIT_GAME;
    int playersCount = 1;
    /**
     * When true, player 2 gets no keyboard or gamepad control and is driven by aiController
     * instead.
     */
    boolean aiMode = false;
    /**
     * Indexed by player number: index i takes start position i of the level, keyboard part i and
     * gamepad i.
     */
    final List<Player> players = new ArrayList<>();
    final List<KeyboardController> keyboardControllers = new ArrayList<>();
    final List<GamepadController> gamepads = new ArrayList<>();
    Transit transit;
    final GameClock clock = new GameClock();
    Progress progress;
    /**
     * Enables the cheat keys handled by cheat; it starts from the test setting.
     */
    boolean magicKey;
    boolean showTransitDebug = false;
    boolean showAiDebug = false;
    boolean is_pause = false;
    List<ScoreLine> scoreList = new ArrayList<>();
    int scoreScrollOffset = 0;
    int helpPage = 0;
    AiController aiController;
    /**
     * An empty name for player 1 makes gameOver ask for a name before a score is pushed.
     */
    final String[] playerNames = {"", ""};

    Scenario scenario;
    Sound sound;
    Music music;
    ScoreService scoreService;
    SaveGameRepository saves;
    GameSession session;
    /**
     * Starts at the level index a game begins on, so a continued game also counts the levels
     * before its save; this value is the level count pushed with the score and the value checked
     * against DEMO_LEVELS.
     */
    int levelsCleared = 0;
    private final Viewport viewport = new Viewport();
    private final GameRenderer renderer = new GameRenderer(this);
    private Timer fpsTimer;
    private int ticks = 0;
    private int waitTicks = 0;
    /**
     * Index into playerNames of the name the name-entry screen writes back to.
     */
    private int editedName = 0;
    /**
     * Set when gameOver opens the name screen. Entering a name then pushes the score instead of
     * going back to the menu.
     */
    private boolean nameForScore = false;
    /**
     * Loaded by newGame in AI mode. When it is null, makeAiController falls back to the heuristic
     * AI.
     */
    private QPolicy aiPolicy;

    public Engine() {
        this(GameSettings.DEFAULTS);
    }

    public Engine(GameSettings settings) {
        this.settings = settings;
        this.magicKey = settings.test();
    }

    public static SpriteRegistry sprites() {
        return SPRITES;
    }

    public static Sprite getSprite(String name) {
        return SPRITES.byName(name);
    }

    public static Sprite getSprite(int id) {
        return SPRITES.byId(id);
    }

    /** The nearest cell boundary to a pixel coordinate. */
    public static int round(int px) {
        // Rounds half up for non-negative values: 47 gives 63/32 = 1, so 32; 48 gives 64/32 = 2,
        // so 64.
        return (px + 16) / 32 * 32;
    }

    /** Counts as "any key" on the waiting screens, for input that is not the keyboard. */
    public static void setFlagStepGame() {
        flagStepGame = true;
    }

    /** Builds what the window needs before it is shown; the resources load in {@link #start()}. */
    public void init() throws IOException {
        // Progress can throw FontFormatException; it is wrapped so init only declares IOException.
        try {
            progress = new Progress();
        } catch (java.awt.FontFormatException e) {
            throw new IOException("Cannot load the UI font", e);
        }
        renderer.initFonts();
        menu = new Menu(this);
        sound = new Sound(settings.web());
        music = new Music(settings.web());
        // Saves are kept in the user preferences under the application id, one entry per
        // difficulty name.
        saves = new SaveGameRepository(Preferences.userRoot().node(APPLICATION_ID));
        // With scores off, scoreService stays null. gameOver and ShowScore check for that, so no
        // score is pulled or pushed.
        if (!settings.noScore()) {
            scoreService = new ScoreService(APPLICATION_ID, computerName(), settings.scoreUrl(), APPLICATION_KEY);
        }
        // start must run after this to load the resources.
        stateGame = StateGame.LOAD_RESOURCE;
    }

    private static String computerName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (IOException e) {
            return "unknown";
        }
    }

    /** Loads the resources in the background, then shows the menu. */
    public void start() {
        // Every second the renderer's FPS count rolls over, independently of the game ticks.
        fpsTimer = new Timer(1000, e -> renderer.rollFps());
        fpsTimer.start();
        SwingWorker<Void, Void> loader = new SwingWorker<>() {
            @Override
            protected Void doInBackground() throws Exception {
                loadSprites();
                // These progress values reach the Progress listener as property change events.
                setProgress(50);
                sound.load(resource(SOUND_LIST));
                setProgress(70);
                music.load(resource(MUSIC_LIST));
                setProgress(90);
                // The scenario is loaded last; done reads level 0 from it.
                scenario = new Scenario(resource(SCENARIO), settings.test());
                setProgress(100);
                return null;
            }

            @Override
            protected void done() {
                try {
                    get();
                    // done runs on the event dispatch thread. get rethrows any failure from
                    // doInBackground, which sets ERROR_INIT. Level 0 is loaded so the menu has a
                    // level behind it.
                    level = loadLevel(scenario.getLevel(0));
                    toMenu();
                } catch (Exception e) {
                    System.err.println("Loading the game failed: " + e);
                    e.printStackTrace();
                    stateGame = StateGame.ERROR_INIT;
                }
            }
        };
        loader.addPropertyChangeListener(progress);
        loader.execute();
    }

    public void stop() {
        // Each step is guarded because stop can be called without start or init having run.
        if (fpsTimer != null) fpsTimer.stop();
        stopGamepads();
        if (music != null) music.stop();
    }

    /** Loads what a level needs, with no window, font, sound or music. */
    public void initHeadless() throws IOException {
        // No Sound is made here, so sound stays null and loadLevel passes that null value to the
        // level as it is.
        loadSprites();
        scenario = new Scenario(resource(SCENARIO), settings.test());
    }

    /** Loads one level resource for a single player, as a game level is loaded, and plays it. */
    public void loadLevelHeadless(String path) throws IOException {
        // Only one player and no AI controller. The state goes straight to PROCESS_GAME, so the
        // first process call ticks the session without a waiting screen.
        playersCount = 1;
        aiMode = false;
        players.clear();
        players.add(new Player(0, this, sound));
        startLevel(path);
        stateGame = StateGame.PROCESS_GAME;
    }

    private void loadSprites() throws IOException {
        // Fills the static registry that every Engine and level shares.
        ResourceLoader loader = new ResourceLoader(SPRITES);
        loader.loadSprites(resource(SPRITE_LIST));
        loader.adjustSprites();
    }

    static BufferedReader resource(String path) throws IOException {
        // Looked up on the class path. A missing resource fails with its path, and the caller must
        // close the returned reader.
        InputStream in = Engine.class.getClassLoader().getResourceAsStream(path);
        if (in == null) {
            throw new FileNotFoundException("Missing resource: " + path);
        }
        return new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
    }

    /** Reads a level file, or generates one for a {@code random:SIZE} entry, wired to this engine. */
    Level loadLevel(String path) throws IOException {
        boolean generated = path.startsWith(RANDOM_LEVEL);
        Level loaded = generated ? new LevelGenerator(this) : new Level(this);
        // Every level is wired to this engine's audio, sprite registry and clock before it loads,
        // whether generated or read.
        loaded.setAudio(sound);
        loaded.setSprites(SPRITES);
        loaded.setClock(clock);
        loaded.setSpawnMonsters(!settings.noMonster());
        if (generated) {
            ((LevelGenerator) loaded).generate(LevelGenerator.Difficulty.valueOf(scenario.getDifficulty()),
                    LevelGenerator.LevelSize.valueOf(path.substring(RANDOM_LEVEL.length())));
        } else {
            // try-with-resources closes the resource even when load throws. During a tick, that
            // exception reaches the catch in process, which sets ERROR_LOAD.
            try (BufferedReader reader = resource(path)) {
                loaded.load(reader);
            }
        }
        // The Transit is built after the content is in place, because it is made from the finished
        // level.
        loaded.setTransit(new Transit(loaded));
        return loaded;
    }

    /** Loads the level, places the players at its start positions and makes the session. */
    private void startLevel(String path) throws IOException {
        Level next = loadLevel(path);
        // Items meant for a second player are removed before animateMoney runs and before anything
        // is placed, so a one-player game never sees them.
        if (playersCount == 1) {
            next.removeItemsForTwoPlayers();
        }
        next.animateMoney();
        clock.reset();
        // The field is assigned only after loading succeeded, so a failed load leaves the previous
        // level in place.
        level = next;
        transit = next.getTransit();
        for (int i = 0; i < players.size(); i++) {
            Position start = next.getPlayerPosition(i);
            // Start positions are in cells, and multiplying by 32 turns them into pixels. Each
            // player gets keepsPartnerInView as the check for its moves.
            players.get(i).init(next, start.getX() * 32, start.getY() * 32, this::keepsPartnerInView);
        }
        // The AI always drives player index 1. aiMode is only true with two players: AiPartnerMode
        // sets two, and continueGame clears it otherwise.
        aiController = aiMode ? makeAiController(players.get(1)) : null;
        session = new GameSession(next, players, transit, clock, sound, aiController, true);
        // A new level always starts unpaused, even if the last one was paused when it ended.
        is_pause = false;
    }

    /** A step may not take a player further than one screen from an in-game partner. */
    boolean keepsPartnerInView(Player player) {
        // Works in cells: the next cell is one step in the sign of each speed. The step is refused
        // only when the distance to a partner is more than the viewport size minus 2 and would
        // grow. Example with 20 cells across (limit 18), lx = 30 and px = 12: moving right gives
        // |31 - 12| = 19, which is more than 18 and more than 18 before, so the step is refused;
        // moving left gives 17, which is allowed. Partners who are out of the game are skipped.
        int lx = player.getLX();
        int ly = player.getLY();
        int nx = lx + Integer.signum(player.getSpeedX());
        int ny = ly + Integer.signum(player.getSpeedY());
        for (Player partner : players) {
            if (partner == player || !partner.inGame()) continue;
            int px = partner.getLX();
            int py = partner.getLY();
            if (Math.abs(nx - px) > viewport.cellsX() - 2 && Math.abs(nx - px) > Math.abs(lx - px)) return false;
            if (Math.abs(ny - py) > viewport.cellsY() - 2 && Math.abs(ny - py) > Math.abs(ly - py)) return false;
        }
        return true;
    }

    private AiController makeAiController(Player partner) {
        // The same bounds as keepsPartnerInView, so the AI partner is kept within the distance the
        // check allows.
        int boundX = viewport.cellsX() - 2;
        int boundY = viewport.cellsY() - 2;
        // An RL control is used only when a policy loaded and the setting names its kind.
        // Otherwise the heuristic AiPlayerControl plays.
        if (aiPolicy != null) {
            if (settings.aiKind() == AiKind.RL_LOWLEVEL) {
                return new RlPlayerControl(partner, level, aiPolicy, AI_TEMPERATURE);
            }
            if (settings.aiKind() == AiKind.RL_GOAL) {
                return new GoalPolicyControl(partner, level, aiPolicy, AI_TEMPERATURE, boundX, boundY);
            }
        }
        return new AiPlayerControl(partner, level, boundX, boundY);
    }

    private void loadAiPolicy() {
        // Each RL kind reads its own policy file, and the heuristic kind loads none.
        aiPolicy = switch (settings.aiKind()) {
            case RL_LOWLEVEL -> RlPlayerControl.tryLoadPolicy("qtable.bin");
            case RL_GOAL -> GoalPolicyControl.tryLoadPolicy("qtable-goal.bin");
            default -> null;
        };
        if (aiPolicy == null && settings.aiKind() != AiKind.HEURISTIC) {
            System.err.println("AI policy for " + settings.aiKind() + " not loaded: the heuristic AI plays instead.");
        }
    }

    /** Makes the players of a new game and their controls; the first level loads on the next tick. */
    private void newGame(int startLevel) {
        // A continued game starts here with its saved level index; a new game starts with 0.
        scenario.setCurrentLevel(startLevel);
        levelsCleared = startLevel;
        players.clear();
        keyboardControllers.clear();
        // Player 1 uses the MAIN keys and player 2 the WASDFG keys. In AI mode player 2 gets no
        // keyboard controller, so the keyboard cannot move it. The two entries cover the one- and
        // two-player modes the menu sets.
        KeyboardController.Part[] parts = {KeyboardController.Part.MAIN, KeyboardController.Part.WASDFG};
        for (int i = 0; i < playersCount; i++) {
            Player player = new Player(i, this, sound);
            players.add(player);
            if (i == 0 || !aiMode) {
                player.setKeyPart(parts[i]);
                keyboardControllers.add(new KeyboardController(player, parts[i]));
            }
        }
        if (aiMode) {
            loadAiPolicy();
        }
        // The gamepads are restarted after the players exist, because each pad is tied to a Player
        // object.
        startGamepads();
        menu.message = "";
        // The level itself is loaded by the LOAD_LEVEL case of process, on the next tick.
        stateGame = StateGame.LOAD_LEVEL;
    }

    private void startGamepads() {
        // Old pads are cancelled first, so the previous game's players are never driven.
        stopGamepads();
        try {
            List<Controller> pads = GamepadController.getControllers();
            // The first pad drives player 1, a second one player 2 unless the AI plays it.
            int humans = aiMode ? 1 : playersCount;
            for (int i = 0; i < pads.size() && i < humans; i++) {
                GamepadController pad = new GamepadController(players.get(i), pads.get(i));
                gamepads.add(pad);
                pad.start();
            }
        } catch (Throwable e) {
            System.err.println("Gamepads not available: " + e);
        }
    }

    private void stopGamepads() {
        gamepads.forEach(GamepadController::cancel);
        gamepads.clear();
    }

    /**
     * Any pads still running are cancelled and pause is cleared, so returning from play leaves
     * nothing behind.
     */
    private void toMenu() {
        stopGamepads();
        is_pause = false;
        stateGame = StateGame.MENU_GAME;
        if (music != null) music.play("menu");
    }

    private void enterWait(StateGame state) {
        // The flag and the counter are reset so a key pressed before this screen appeared does not
        // count.
        flagStepGame = false;
        waitTicks = 0;
        stateGame = state;
    }

    /** True once a key (or the fire button) was pressed after the screen had been shown a moment. */
    private boolean stepped() {
        // The flag is cleared on every early tick, so a key only counts from the twelfth tick
        // after enterWait, about half a second at 40 ms a tick.
        if (++waitTicks < MIN_WAIT_TICKS) {
            flagStepGame = false;
            return false;
        }
        boolean step = flagStepGame;
        flagStepGame = false;
        return step;
    }

    /** One 40-ms tick. */
    public void process() {
        // Counted in every state, even while paused, for consumeTicks.
        ticks++;
        try {
            switch (stateGame) {
                case LOAD_LEVEL -> {
                    // Loads whatever level the scenario currently points at: the start level after
                    // newGame, or the next one after WIN_LEVEL.
                    startLevel(scenario.getLevel());
                    if (music != null) music.play("level");
                    enterWait(StateGame.WAIT_KEY);
                }
                case WAIT_KEY -> {
                    if (stepped()) stateGame = StateGame.PROCESS_GAME;
                }
                case PROCESS_GAME -> {
                    // The session is not ticked while paused, so the level and its clock stand
                    // still.
                    if (is_pause) return;
                    switch (session.tick()) {
                        case EXIT_REACHED -> winLevel();
                        case ALL_LOST -> enterWait(StateGame.LOSE_GAME);
                        default -> {
                        }
                    }
                }
                case WIN_LEVEL -> {
                    if (!stepped()) return;
                    // A demo build stops after DEMO_LEVELS cleared levels. Otherwise, nextLevel
                    // returning null means the last level was won; any other result loads the next
                    // level on the following tick.
                    if (settings.demo() && levelsCleared >= DEMO_LEVELS) {
                        enterWait(StateGame.DEMO);
                    } else if (scenario.nextLevel() == null) {
                        enterWait(StateGame.WIN_GAME);
                    } else {
                        stateGame = StateGame.LOAD_LEVEL;
                    }
                }
                // A won game and a lost game both end the same way, through gameOver.
                case WIN_GAME, LOSE_GAME -> {
                    if (stepped()) gameOver();
                }
                case DEMO -> {
                    if (stepped()) toMenu();
                }
                default -> {
                }
            }
        } catch (IOException | RuntimeException e) {
            System.err.println("Loading the level failed: " + e);
            e.printStackTrace();
            stateGame = StateGame.ERROR_LOAD;
        }
    }

    /** The exit is reached: the next level and each player's lives and money are saved. */
    private void winLevel() {
        // Also reached from the F8 cheat key. Only a level that has a successor is saved, so
        // clearing the last level keeps the previous save. Example: clearing index 2 of 5 levels
        // saves level 3.
        levelsCleared++;
        int next = scenario.currentLevel + 1;
        if (next < scenario.countLevels() && saves != null) {
            List<SaveGameRepository.SavedPlayer> saved = new ArrayList<>();
            for (Player player : players) {
                saved.add(new SaveGameRepository.SavedPlayer(player.getCountLife(), player.getMoney()));
            }
            // Each player's lives and money are saved in player order, under the current
            // difficulty name.
            saves.save(scenario.getDifficultyName(), new SaveGameRepository.SavedGame(next, saved));
        }
        enterWait(StateGame.WIN_LEVEL);
    }

    /** After the last screen of a game: the score, asking for a name first when there is none. */
    private void gameOver() {
        stopGamepads();
        if (scoreService == null) {
            toMenu();
        } else if (playerNames[0].isEmpty()) {
            nameForScore = true;
            editName(0);
        } else {
            onGameEvent(EventGame.NewScore);
        }
    }

    private void editName(int number) {
        editedName = number;
        // Copies the current name into the menu's edit buffer. Cancelling leaves playerNames
        // unchanged.
        menu.playerName = playerNames[number];
        stateGame = StateGame.ENTER_PLAYER_NAME;
    }

    private void continueGame() {
        SaveGameRepository.SavedGame saved = saves.load(scenario.getDifficultyName());
        // No saved players, or a saved level beyond the scenario's level list, leaves the state as
        // it is and only shows a message.
        if (saved.players().isEmpty() || saved.level() >= scenario.countLevels()) {
            menu.message = "no saved game for " + scenario.getDifficultyName();
            return;
        }
        playersCount = saved.players().size();
        aiMode = aiMode && playersCount == 2;
        // newGame creates the players first. Their lives and money are then overwritten from the
        // save, in player order.
        newGame(saved.level());
        for (int i = 0; i < players.size(); i++) {
            players.get(i).setCountLife(saved.players().get(i).lives());
            players.get(i).setMoney(saved.players().get(i).score());
        }
    }

    private void showScores(List<Score> scores) {
        scoreList = new ArrayList<>();
        for (Score score : scores) {
            // The level count is turned into text for display.
            scoreList.add(new ScoreLine(score.score(), score.team(), String.valueOf(score.levels())));
        }
        scoreScrollOffset = 0;
        stateGame = StateGame.HI_SCORE;
    }

    @Override
    public void onGameEvent(EventGame eventGame) {
        switch (eventGame) {
            case Start -> newGame(0);
            case Load -> continueGame();
            case EXIT -> {
                // stop halts the timer, the pads and the music before the window gets a closing
                // event, so its normal close handling runs.
                stop();
                Window window = SwingUtilities.getWindowAncestor(this);
                if (window != null) {
                    window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
                }
            }
            case OnePlayerMode -> {
                playersCount = 1;
                aiMode = false;
            }
            case TwoPlayerMode -> {
                playersCount = 2;
                aiMode = false;
            }
            case AiPartnerMode -> {
                playersCount = 2;
                aiMode = true;
            }
            // Without a score service, the hi-score screen opens with an empty list.
            case ShowScore -> showScores(scoreService == null ? List.of()
                    : scoreService.pull(ScoreService.category(scenario.getDifficultyName(), aiMode)));
            case NewScore -> {
                // The pushed score is the money of all players together. This event is only raised
                // when scoreService is set, because gameOver checks it first.
                int money = 0;
                for (Player player : players) {
                    money += player.getMoney();
                }
                showScores(scoreService.push(ScoreService.category(scenario.getDifficultyName(), aiMode),
                        ScoreService.teamName(playerNames[0], playerNames[1], playersCount, aiMode),
                        money, levelsCleared));
            }
            case ShowHelp -> {
                helpPage = 0;
                stateGame = StateGame.HELP;
            }
            case ENTER_PLAYER_NAME -> stateGame = StateGame.ENTER_PLAYER_NAME;
            case SET_PLAYER_NAME_1 -> editName(0);
            case SET_PLAYER_NAME_2 -> editName(1);
            case PLAYER_NAME_ENTERED -> {
                // The name is trimmed. If player 1's name is still empty after a prompt from
                // gameOver, the game returns to the menu and no score is pushed.
                playerNames[editedName] = menu.playerName.trim();
                if (nameForScore && !playerNames[0].isEmpty()) {
                    nameForScore = false;
                    onGameEvent(EventGame.NewScore);
                } else {
                    nameForScore = false;
                    toMenu();
                }
            }
            case PLAYER_NAME_CANCELLED -> {
                nameForScore = false;
                toMenu();
            }
            case HOUR_GLASS_COLLECTED -> clock.addHourGlass(HOUR_GLASS_SECONDS);
            case MAGNET_COLLECTED -> clock.activateMagnet(MAGNET_SECONDS);
            default -> {
            }
        }
    }

    @Override
    public void keyPressed(KeyEvent e) {
        int key = e.getKeyCode();
        switch (stateGame) {
            case PROCESS_GAME -> {
                // P toggles pause, and process skips ticks while it is set.
                if (key == KeyEvent.VK_P) {
                    is_pause = !is_pause;
                } else if (key == KeyEvent.VK_ESCAPE) {
                    toMenu();
                } else if (magicKey && cheat(key)) {
                    return;
                } else {
                    keyboardControllers.forEach(c -> c.keyPressed(e));
                }
            }
            case WAIT_KEY -> {
                // The key also reaches the controllers, so a direction pressed to leave the
                // waiting screen is already held when play starts.
                keyboardControllers.forEach(c -> c.keyPressed(e));
                setFlagStepGame();
            }
            case WIN_LEVEL, WIN_GAME, LOSE_GAME, DEMO -> setFlagStepGame();
            case ENTER_PLAYER_NAME -> {
                if (key == KeyEvent.VK_ENTER) {
                    onGameEvent(EventGame.PLAYER_NAME_ENTERED);
                } else if (key == KeyEvent.VK_ESCAPE) {
                    onGameEvent(EventGame.PLAYER_NAME_CANCELLED);
                } else if (key == KeyEvent.VK_BACK_SPACE && !menu.playerName.isEmpty()) {
                    // Removes the last character; an empty name is left as it is.
                    menu.playerName = menu.playerName.substring(0, menu.playerName.length() - 1);
                }
            }
            case HI_SCORE -> {
                if (key == KeyEvent.VK_UP) {
                    scoreScrollOffset = Math.max(0, scoreScrollOffset - 1);
                } else if (key == KeyEvent.VK_DOWN) {
                    // The offset stays between 0 and the last row; an empty list keeps it at 0.
                    scoreScrollOffset = Math.min(Math.max(0, scoreList.size() - 1), scoreScrollOffset + 1);
                } else if (key == KeyEvent.VK_ESCAPE) {
                    toMenu();
                }
            }
            case HELP -> {
                if (key == KeyEvent.VK_RIGHT || key == KeyEvent.VK_DOWN) {
                    // Clamped to the valid pages, so showHelp always gets an index that exists.
                    helpPage = Math.min(Menu.HELP_PAGES.length - 1, helpPage + 1);
                } else if (key == KeyEvent.VK_LEFT || key == KeyEvent.VK_UP) {
                    helpPage = Math.max(0, helpPage - 1);
                } else if (key == KeyEvent.VK_ESCAPE) {
                    toMenu();
                }
            }
            default -> {
            }
        }
    }

    /** The cheat keys of the HUD line; true when the key was one of them. */
    private boolean cheat(int key) {
        // Bonuses are dropped at player 1's position, and F11 kills player 1.
        Player first = players.get(0);
        switch (key) {
            case KeyEvent.VK_F3 -> level.dropBonus(Item.MAGNET, first.getX(), first.getY());
            case KeyEvent.VK_F4 -> level.dropBonus(Item.HOUR_GLASS, first.getX(), first.getY());
            case KeyEvent.VK_F5 -> {
                level.setSkipDoors(!level.isSkipDoors());
                // The transit is marked dirty after the door rule changes, so it accounts for the
                // new rule.
                transit.markDirty();
            }
            case KeyEvent.VK_F6 -> showTransitDebug = !showTransitDebug;
            case KeyEvent.VK_F7 -> level.killMonsters(5);
            case KeyEvent.VK_F8 -> winLevel();
            case KeyEvent.VK_F9 -> clock.addHourGlass(HOUR_GLASS_SECONDS);
            case KeyEvent.VK_F10 -> showAiDebug = !showAiDebug;
            case KeyEvent.VK_F11 -> first.die();
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public void keyReleased(KeyEvent e) {
        // Forwarded in every state, so a key released after the state changed does not stay held
        // in a controller.
        keyboardControllers.forEach(c -> c.keyReleased(e));
    }

    @Override
    public void keyTyped(KeyEvent e) {
        char c = e.getKeyChar();
        // Only characters from space upward are added, excluding CHAR_UNDEFINED and the delete
        // character 127, up to 16 characters.
        if (stateGame == StateGame.ENTER_PLAYER_NAME && c >= ' ' && c != KeyEvent.CHAR_UNDEFINED
                && c != 127 && menu.playerName.length() < 16) {
            menu.playerName += c;
        }
    }

    @Override
    protected void paintComponent(Graphics g) {
        renderer.paintScreen(g);
    }

    /**
     * The panel's own mouse handlers do nothing; the menu reacts to the mouse through its own
     * MouseAdapter handlers.
     */
    @Override
    public void mouseClicked(MouseEvent e) {
    }

    @Override
    public void mousePressed(MouseEvent e) {
    }

    @Override
    public void mouseReleased(MouseEvent e) {
    }

    @Override
    public void mouseEntered(MouseEvent e) {
    }

    @Override
    public void mouseExited(MouseEvent e) {
    }

    @Override
    public void mouseDragged(MouseEvent e) {
    }

    @Override
    public void mouseMoved(MouseEvent e) {
    }

    @Override
    public void setMusic(boolean active) {
        // The setting means "active", so it is inverted into a mute flag.
        if (music != null) music.setMute(!active);
    }

    @Override
    public void setSound(boolean active) {
        if (sound != null) sound.setMute(!active);
    }

    @Override
    public void setVolume(float volume) {
        // The volume is applied to the music only; sound effects keep their level.
        if (music != null) music.setVolume(volume);
    }

    @Override
    public List<Player> get() {
        // The live list, not a copy; the session and controllers work on the same Player objects.
        return players;
    }

    public List<Player> getPlayers() {
        return players;
    }

    public Level getLevel() {
        return level;
    }

    public StateGame getStateGame() {
        return stateGame;
    }

    public Viewport viewport() {
        return viewport;
    }

    public int getWx() {
        return viewport.width();
    }

    public int getWy() {
        return viewport.height();
    }

    /** Ticks processed since the last call. */
    public int consumeTicks() {
        // Reading and resetting together lets a caller measure ticks per interval. For example,
        // three process calls since the last read return 3 and start the count again from 0.
        int count = ticks;
        ticks = 0;
        return count;
    }
}
