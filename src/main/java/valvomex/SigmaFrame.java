/*
 * Opens the game window, builds and starts the Engine, registers it for key and mouse input, and
 * drives it with a Swing timer that calls process and then repaint on every tick. When the window
 * first opens, and on every tick in web builds, the static ResolutionX/Y and the engine viewport
 * are reset to the screen size. parseArgs turns command-line words into GameSettings, and main
 * shows the frame without decorations.
 */
package valvomex;

import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.Timer;

public class SigmaFrame  extends JFrame implements WindowListener {
    public static final String SIGMA_SITE="https://game.example";
    /**
     * Shared static size: it sizes the frame before the window opens, and applyScreenLayout later
     * overwrites it with the screen size.
     */
    public static int ResolutionX=800;
    public static int ResolutionY=600;
    private Engine engine;
    private Timer mainTimer;
    GraphicsDevice device;

    public SigmaFrame(boolean beginner, boolean android) throws IOException {
        // beginner goes into the slot that parseArgs fills from the word "test", and android into
        // the android slot; all other flags are off and the heuristic AI is used.
        this(new GameSettings(beginner, false, false, false, android, false,
                "http://scores.example:8080/score/v3", AiKind.HEURISTIC));
    }

    public SigmaFrame(GameSettings settings) throws IOException {
        engine=new Engine(settings);
        engine.init();
        addKeyListener(engine);
        addMouseListener(engine);
        addMouseMotionListener(engine);
        // Engine.menu is static here, and it receives this frame's mouse events alongside the
        // engine.
        this.addMouseListener(Engine.menu);
        this.addMouseMotionListener(Engine.menu);

        this.setSize(new Dimension(ResolutionX, ResolutionY));
        this.setTitle("Sigma-5");// рамка окна
        this.addWindowListener(this);
        engine.start();

        // 40 ms gives 25 ticks per second; a Swing Timer fires on the event dispatch thread, so
        // ticks run in step with painting.
        mainTimer = new Timer(40,taskPerformer);
        mainTimer.start();
        // The icon is optional: a missing resource keeps the default icon, but an unreadable image
        // throws IOException out of the constructor.
        URL iconUrl = this.getClass().getClassLoader().getResource("Images/harry.png");
        if (iconUrl!=null)
            this.setIconImage(ImageIO.read(iconUrl));
        this.add(engine);
    }

    private Dimension getScreenSize(){
        Dimension size = Toolkit.getDefaultToolkit().getScreenSize();
        int width = size.width;
        int height = size.height;
        System.out.println("Current Screen resolution : " + "width : " + width + " height : " + height);
        return size;
    }
    @Override
    public void windowOpened(WindowEvent e) {
        // The screen size is read once the window opens. The frame then grows to it, for example
        // 1920x1080, and stays above other windows.
        applyScreenLayout(engine, getScreenSize());
        this.setSize(new Dimension(ResolutionX, ResolutionY));
        this.setAlwaysOnTop(true);
    }

    /** Sets the resolution and the engine viewport to the screen size and resets the engine's hx/hy. */
    static void applyScreenLayout(Engine engine, Dimension screen) {
        ResolutionX = screen.width;
        ResolutionY = screen.height;
        engine.viewport().resize(screen.width, screen.height);
        engine.hx = 0;
        engine.hy = 0;
    }
    @Override
    public void windowClosing(WindowEvent e) {
        // The timer stops before the engine so that no tick calls process on a stopped engine;
        // dispose then leads to windowClosed, whose second stop has no effect.
        mainTimer.stop();
        engine.stop();
        dispose();
    }

    @Override
    public void windowClosed(WindowEvent e) {
        mainTimer.stop();
        System.out.println("Window closed");
    }

    @Override
    public void windowIconified(WindowEvent e) {
    }

    @Override
    public void windowDeiconified(WindowEvent e) {
    }

    @Override
    public void windowActivated(WindowEvent e) {
    }

    @Override
    public void windowDeactivated(WindowEvent e) {
    }

    private void toFullMode() {
        // Uses the current ResolutionX/Y, 16-bit colour and refresh rate 0
        // (DisplayMode.REFRESH_RATE_UNKNOWN); setDisplayMode needs the full-screen window set
        // first.
        DisplayMode displayMode = new DisplayMode(ResolutionX, ResolutionY, 16, 0);
        GraphicsEnvironment environment = GraphicsEnvironment.getLocalGraphicsEnvironment();
        device = environment.getDefaultScreenDevice();

        device.setFullScreenWindow(this);
        device.setDisplayMode(displayMode);
    }

    /** Maps CLI args onto {@link GameSettings}. */
    static GameSettings parseArgs(String[] args) {
        // Every argument is tested against every word without regard to case; unknown words are
        // ignored. When a word repeats or conflicts, the later one wins: with "rl rl_goal" the
        // result is RL_GOAL, and the last "score=" sets the URL.
        boolean test = false;
        boolean noMonster = false;
        boolean noScore = false;
        boolean demo = false;
        boolean android = false;
        boolean web = false;
        String scoreUrl = "http://scores.example:8080/score/v3";
        AiKind aiKind = AiKind.HEURISTIC;
        for (String arg : args) {
            if (arg.equalsIgnoreCase("test")) test = true;
            if (arg.equalsIgnoreCase("no_monster")) noMonster = true;
            if (arg.equalsIgnoreCase("android")) android=true;
            if (arg.equalsIgnoreCase("no_score")) noScore=true;
            if (arg.equalsIgnoreCase("demo")) demo=true;
            if (arg.equalsIgnoreCase("web")) web=true;
            // Only the prefix is compared in lower case; the URL after "score=" keeps its original
            // case.
            if (arg.toLowerCase().startsWith("score=")) scoreUrl=arg.substring("score=".length());
            if (arg.equalsIgnoreCase("rl")) aiKind=AiKind.RL_LOWLEVEL;
            if (arg.equalsIgnoreCase("rl_goal")) aiKind=AiKind.RL_GOAL;

        }
        return new GameSettings(test, noMonster, noScore, demo, android, web, scoreUrl, aiKind);
    }

    public static void main(String args[]) throws IOException {
        SigmaFrame sf = new SigmaFrame(parseArgs(args));
        // setUndecorated must come before the frame becomes displayable, which setVisible does
        // next.
        sf.setUndecorated(true);
        sf.setVisible(true);
    }

    // Web build only: re-fit the frame to the screen size when it changes.
    private void fitToScreen() {
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        // A zero or negative reported size is ignored, so the layout is never collapsed.
        if (screen.width <= 0 || screen.height <= 0) return;
        // The layout is applied only when the size has changed, not on every tick.
        if (screen.width != ResolutionX || screen.height != ResolutionY) {
            System.out.println("Screen resized to " + screen.width + "x" + screen.height);
            applyScreenLayout(engine, screen);
            setSize(new Dimension(ResolutionX, ResolutionY));
        }
    }

    transient ActionListener taskPerformer = new ActionListener() {
        public void actionPerformed(final ActionEvent evt) {
            // The web flag is checked on every tick, so resizing is followed live only in web
            // builds.
            if (engine.settings.web())
                fitToScreen();
            engine.process();
            engine.repaint();
        }
    };
}
