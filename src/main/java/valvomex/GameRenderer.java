/*
 * Draws each game frame from the state held by the engine: paintScreen picks a screen by the game
 * state, and the in-game path runs render, then renderLevel, then renderLevelContent, followed by
 * entities, the status panel and the pause text. renderLevel moves the camera offset (sx, sy) and
 * the centering shift (shiftX, shiftY) a bounded step each frame before anything is drawn, and
 * every world drawing subtracts sx/sy inside a Graphics copy translated by the shift. Wall tiles
 * of a large enough level come from a cached image rebuilt whenever the level or its tile epoch
 * changes. initFonts must run before the first paint, and rollFps turns the frame and tick
 * counters into per-second rates.
 */
package valvomex;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.KeyEvent;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import valvomex.input.AiDebugView;

/**
 * Renders one frame of the game: level tiles, map objects, dynamic entities,
 * the status panel and overlays. The player-visible state is read from {@link #engine}.
 */
public class GameRenderer {
    /**
     * Source of everything drawn: level, players, game state, viewport, clock and debug flags.
     */
    private final Engine engine;

    /**
     * Camera offset in world pixels, subtracted from every world coordinate; setEdge stores it
     * with engine.hx already subtracted from the x value.
     */
    private int sx = 0, sy = 0;

    /**
     * Translation that centres a level smaller than the viewport; it is eased toward its target by
     * setCentralPosition.
     */
    private int shiftX = 0;
    private int shiftY = 0;
    /**
     * Largest step in pixels that the camera offset or centering shift moves per frame.
     */
    int maxSpeedShift = 8;
    /**
     * Pre-rendered wall tiles of the whole level; valid only while the level object and its tile
     * epoch match the two fields below.
     */
    private Image staticTileCache;
    private Level staticTileCacheLevel;
    private int staticTileCacheEpoch;
    /**
     * Set by initFonts; painting dereferences them, so initFonts must run first.
     */
    private Font fdebug, font, fontBox, fontHint;
    private static final float HUD_FONT_MIN_SIZE = 16f;
    private Font hudFont;
    /**
     * Width the cached HUD font was derived for; -1 forces the first derivation.
     */
    private int hudFontViewportWidth = -1;
    /**
     * framesDrawn counts paintScreen calls since the last rollFps; fps and tps hold the rates
     * computed there.
     */
    private int fps, tps, framesDrawn = 0;
    private long lastRollNanos = System.nanoTime();

    public GameRenderer(Engine engine) {
        this.engine = engine;
    }
    /**
     * Loads the three UI fonts from FontFactory and reports a bad font file as an IOException; the
     * debug font is a plain system font.
     */
    void initFonts() throws IOException {
        try {
            font = FontFactory.getInstance().getFont(FontFactory.FontType.MEDIUM);
            fontBox = FontFactory.getInstance().getFont(FontFactory.FontType.SMALL);
            fontHint = FontFactory.getInstance().getFont(FontFactory.FontType.TINY);
        } catch (FontFormatException e) {
            throw new IOException("Cannot load the UI font", e);
        }
        fdebug = new Font("Dialog", Font.BOLD, 14);
    }

    /** Scales HUD font from a 1280px reference; never drops below {@link #HUD_FONT_MIN_SIZE}. */
    static float hudFontSize(float baseSize, int viewportWidth) {
        // Scales down only: viewports wider than 1280 keep the base size. Example: base 32 at
        // width 640 gives 16; base 20 at width 640 gives 10, raised to the 16 floor.
        float scale = Math.min(1f, viewportWidth / 1280f);
        return Math.max(HUD_FONT_MIN_SIZE, baseSize * scale);
    }

    private Font hudFont(int viewportWidth) {
        // Deriving a font is repeated only when the viewport width changes, not on every frame.
        if (hudFont == null || hudFontViewportWidth != viewportWidth) {
            hudFont = font.deriveFont(hudFontSize(font.getSize2D(), viewportWidth));
            hudFontViewportWidth = viewportWidth;
        }
        return hudFont;
    }

    private float hudScale(int viewportWidth) {
        // Ratio of the HUD font size to the base size, used to scale panel icons and offsets.
        // Example: base 32 at width 960 gives 24/32 = 0.75; a base below 16 yields a ratio above 1
        // because of the floor.
        return hudFontSize(font.getSize2D(), viewportWidth) / font.getSize2D();
    }

    /** Converts a count measured over [elapsedNanos] into a per-second rate. */
    static int perSecond(int count, long elapsedNanos) {
        // A zero or negative interval would divide by zero or give a negative rate, so it reports
        // 0.
        if (elapsedNanos <= 0L) {
            return 0;
        }
        // Example: 30 frames over 500,000,000 ns gives 60.
        return (int) Math.round(count * 1_000_000_000d / elapsedNanos);
    }

    /**
     * The measuring window is the time since the previous call, so the caller decides how often
     * rates refresh; consuming the engine ticks resets that count there as framesDrawn is reset
     * here.
     */
    void rollFps() {
        long now = System.nanoTime();
        long elapsed = now - lastRollNanos;
        fps = perSecond(framesDrawn, elapsed);
        tps = perSecond(engine.consumeTicks(), elapsed);
        lastRollNanos = now;
        framesDrawn = 0;
    }

    int getSx() {
        return sx;
    }
    int getSy() {
        return sy;
    }

    void paintScreen(Graphics g) {
        // Nothing is drawn and the frame is not counted when no graphics context is available.
        if ( g == null ) return;
        framesDrawn++;
        g.setColor(Engine.BACK_COLOR);
        // Clears the whole component, not just the viewport, before any state draws.
        g.fillRect(0, 0, engine.getWidth(), engine.getHeight());

        switch (engine.stateGame) {
            case ERROR_INIT -> {
                g.setFont(fontBox);
                g.setColor(Color.DARK_GRAY);
                g.drawString("Ошибка инициализации игры (x_x)", 150, 250);
            }
            case PROCESS_GAME -> render(g);
            case WIN_LEVEL -> render_win(g);
            case WIN_GAME -> render_win_game(g);
            case DEMO -> render_demo(g);
            case LOSE_GAME -> render_lose_game(g);
            // The game screen stays visible under the "press a key" box.
            case WAIT_KEY -> {
                render(g);
                render_press(g);
            }
            case HI_SCORE -> Engine.menu.showScore(g, engine.viewport().width(), engine.viewport().height(), engine.scoreList, engine.scoreScrollOffset, engine.aiMode);
            case HELP -> Engine.menu.showHelp(g, engine.viewport().width(), engine.viewport().height(), engine.helpPage);
            case ENTER_PLAYER_NAME -> Engine.menu.showName(g, engine.viewport().width(), engine.viewport().height(), Engine.menu.playerName);
            // The level is drawn behind the menu; render itself skips players and the panel in
            // this state.
            case MENU_GAME -> {
                render(g);
                Engine.menu.setScreenPosition(engine.hx + shiftX + 192, shiftY + 64);
                Engine.menu.show(g, engine.viewport().width(), engine.viewport().height());
                Engine.menu.status(g, engine.hx, engine.hy+engine.viewport().height(), engine.viewport().width(), 20);
            }
            case LOAD_LEVEL, LOAD_RESOURCE -> engine.progress.draw(g, engine.viewport().width(), engine.viewport().height());
            default -> g.drawString("Неизвестное состояние Игры", 10, 100);
        }

        // Drawn after the state screen, so it sits on top of every state; lines are 32 px apart
        // starting at y = 32.
        if (showsDebugOverlay(engine.settings)) {
            g.setFont(fdebug);
            g.setColor(Color.GREEN);
            int y = 0;
            String stats = "fps = " + fps + "   tps = " + tps;
            g.drawString(stats, 10, (++y) * 32);
            String sxLine = "sx = " + sx;
            g.drawString(sxLine, 10, (++y) * 32);
            String syLine = "sy = " + sy;
            g.drawString(syLine, 10, (++y) * 32);
        }
    }

    /** The diagnostic overlay is shown only when test mode is enabled in the settings. */
    static boolean showsDebugOverlay(GameSettings settings) {
        return settings.test();
    }

    /**
     * Draws the level first, so renderLevel has already moved the camera that the entity
     * coordinates below are shifted by.
     */
    void render(Graphics g) {
        renderLevel(g);
        // Entities are drawn into a translated copy so the centering shift does not leak into the
        // panel and pause text drawn on g afterwards.
        Graphics world = g.create();
        world.translate(shiftX, shiftY);
        try {
            Level level = engine.level;
            for (int i = 0; i < level.actors.size(); i++) {
                Actor e = level.actors.get(i);
                if (e.isAlive()) {
                    Engine.getSprite(e.getIdSprite()).show(world, e.getX() - sx, e.getY() - sy, e.getFrame());
                } else {
                    renderDance(world, e.getDance());
                }
            }
            for (int i = 0; i < level.enemies.size(); i++) {
                Enemy e = level.enemies.get(i);
                if (e.isAlive()) {
                    // renderUnder runs for every living enemy, including invisible ones; only the
                    // sprite depends on visibility.
                    e.renderUnder(world, sx, sy);
                    if (e.isVisible()) {
                        Engine.getSprite(e.getIdSprite()).show(world, e.posX - sx, e.posY - sy, e.getFrame());
                    }
                }
            }
            // Players and the status panel are hidden while the menu is open.
            if (engine.stateGame != StateGame.MENU_GAME) {
                for (Player player : engine.get()) {
                    drawPlayer(world, player);
                }
            }
        } finally {
            // Disposed in finally so the copy is released even if a draw throws.
            world.dispose();
        }
        if (engine.stateGame != StateGame.MENU_GAME) {
            renderPanel(g);
        }
        // The pause text is centred on the viewport and drawn last, over the panel.
        if (engine.is_pause) {
            g.setFont(font);
            g.setColor(Color.BLUE);
            String pauseText = "P A U S E";
            int len = g.getFontMetrics().stringWidth(pauseText);
            g.drawString(pauseText, (engine.viewport().width() - len) / 2, engine.viewport().height() / 2);
        }
    }

    void renderLevel(Graphics g) {
        if ( g == null ) return;
        g.setColor(Color.BLACK);
        g.fillRect(0, 0, engine.viewport().width(), engine.viewport().height());
        // The camera moves by at most maxSpeedShift per frame here, because both calls pass false;
        // this is what eases scrolling.
        setEdge(false);    // Установка корректирующих координат смещения
        setCentralPosition(false); // (Re)Установка центрального положения
        Graphics world = g.create();
        world.translate(shiftX, shiftY);
        try {
            renderLevelContent(world);
        } finally {
            world.dispose();
        }
        // Runs on the untranslated g after the level, blacking out the bands outside the level
        // area.
        clearEdge(g);
    }

    private void renderLevelContent(Graphics g) {
        Level level = engine.level;
        Viewport viewport = engine.viewport();
        // First visible cell in each direction.
        int q_sx = sx / 32;
        int q_sy = sy / 32;
        // The tile cache is used only when the level covers the viewport in both directions;
        // smaller levels are drawn tile by tile.
        boolean levelFillsViewport = level.sizeX * 32 >= viewport.width()
                && level.sizeY * 32 >= viewport.height();
        if (levelFillsViewport && (staticTileCache == null
                || staticTileCacheLevel != level
                || staticTileCacheEpoch != level.tileEpoch())) {
            buildStaticTileCache();
        }
        if (levelFillsViewport && staticTileCache != null) {
            // The cache was built with tile 0 at pixel 0, while live tiles sit at ix*32 - sx - 16,
            // so sampling from sx + 16 lines the two up. Example: sx = 100 samples from x = 116,
            // where tile 3 (pixel 96) lands at destination -20, matching 3*32 - 100 - 16.
            int srcX = sx + 16;
            int srcY = sy + 16;
            g.drawImage(staticTileCache, 0, 0, viewport.width(), viewport.height(),
                    srcX, srcY, srcX + viewport.width(), srcY + viewport.height(), null);
        } else {
            // One extra column and row beyond the viewport cells are drawn because tiles are
            // offset half a cell up and left.
            for (int ix = q_sx; ix <= viewport.cellsX() + q_sx + 1; ix++)
                for (int iy = q_sy; iy <= viewport.cellsY() + q_sy + 1; iy++) {
                    drawTile(g, ix, iy);
                }
        }
        // Прорисовка полов
        for (int ix = q_sx; ix <= viewport.cellsX() + q_sx; ix++)
            for (int iy = q_sy; iy <= viewport.cellsY() + q_sy; iy++) {
                Floor f = level.getFloor(ix, iy);
                if (f != null) {
                    // A flat ice overlay is used only for skins that IceOverlay cannot draw
                    // corners for.
                    if (f.hasIceOverlay()
                            && !IceOverlay.supports(level.getSkin())) {
                        Engine.getSprite(Floor.ICE_OVERLAY_SPRITE).showAlpha(g, ix * 32 - sx, iy * 32 - sy, Floor.ICE_OVERLAY_ALPHA);
                    }
                    int idSprite = level.getIdSprite(ix, iy, 0);
                    // Layer 0 sprite id 0 or below means no floor sprite; its frame comes from the
                    // floor.
                    if (idSprite > 0) {
                        Engine.getSprite(idSprite).show(g,
                            ix * 32 - sx, iy * 32 - sy, f.getFrameLow(idSprite));
                    }
                }
            }
        // Прорисовка MapObject
        for (int ix = q_sx; ix <= viewport.cellsX() + q_sx; ix++)
            for (int iy = q_sy; iy <= viewport.cellsY() + q_sy; iy++) {
                Floor f = level.getFloor(ix, iy);
                int idSprite = level.getIdSprite(ix, iy, 1);
                // Layer 1 ids start at 0; when a floor exists it supplies the frame and the alpha,
                // otherwise the plain sprite is drawn.
                if (idSprite >= 0) {
                    if (f != null) {
                        Engine.getSprite(idSprite).showAlpha(g,
                            ix * 32 - sx, iy * 32 - sy, f.getFrameMedium(), f.getItemAlpha());
                    } else {
                        Engine.getSprite(idSprite).show(g,
                            ix * 32 - sx, iy * 32 - sy);
                    }
                }
            }
        // The overlay needs both the toggle and an AI controller that exposes debug data.
        AiDebugView aiDebug = activeAiDebug();
        if (engine.showAiDebug && aiDebug != null) {
            g.setFont(new Font("Monospaced", Font.PLAIN, 9));
            for (int ix = q_sx; ix <= viewport.cellsX() + q_sx; ix++)
                for (int iy = q_sy; iy <= viewport.cellsY() + q_sy; iy++) {
                    int dist = aiDebug.getDebugDistance(ix, iy);
                    // Negative distances mark cells without data and are skipped.
                    if (dist < 0) continue;
                    int px = ix * 32 - sx + 1;
                    int py = iy * 32 - sy + 9;
                    g.setColor(Color.BLACK);
                    // Each number is drawn twice, black one pixel down-right and then coloured, to
                    // give a shadow; zero distance is red.
                    g.drawString(String.valueOf(dist), px + 1, py + 1);
                    g.setColor(dist == 0 ? Color.RED : Color.GREEN);
                    g.drawString(String.valueOf(dist), px, py);
                    String arrow = aiDebug.getDebugArrow(ix, iy);
                    if (arrow != null) {
                        int ax = ix * 32 - sx + 32 - 10;
                        int ay = iy * 32 - sy + 32 - 3;
                        g.setColor(Color.CYAN);
                        g.drawString(arrow, ax, ay);
                    }
                }
            // The target cell gets a blue ring inset 2 px inside its 32 px cell.
            int[] target = aiDebug.getDebugTarget();
            if (target != null) {
                int tx = target[0] * 32 - sx;
                int ty = target[1] * 32 - sy;
                Graphics2D g2 = (Graphics2D) g;
                g2.setStroke(new BasicStroke(2.0f));
                g2.setColor(Color.BLUE);
                g2.drawOval(tx + 2, ty + 2, 28, 28);
            }
        }
        // The transit overlay needs the magic key, the toggle and an existing transit map.
        if (engine.magicKey && engine.showTransitDebug && engine.transit != null) {
            Font prevFont = g.getFont();
            g.setFont(new Font("Monospaced", Font.BOLD, 11));
            int reachable = 0;
            for (int ix = q_sx; ix <= viewport.cellsX() + q_sx; ix++)
                for (int iy = q_sy; iy <= viewport.cellsY() + q_sy; iy++) {
                    Integer steps = engine.transit.getSteps(ix, iy);
                    // Cells with no entry or a negative step count are neither drawn nor counted
                    // as reachable.
                    if (steps == null || steps < 0) continue;
                    reachable++;
                    int cellX = ix * 32 - sx;
                    int cellY = iy * 32 - sy;
                    // Distance marker in the cell centre.
                    g.setColor(new Color(0, 180, 255, 110));
                    g.fillOval(cellX + 16 - 3, cellY + 16 - 3, 6, 6);
                    int px = cellX + 2;
                    int py = cellY + 11;
                    g.setColor(Color.BLACK);
                    g.drawString(String.valueOf(steps), px + 1, py + 1);
                    g.setColor(steps == 0 ? Color.RED : Color.WHITE);
                    g.drawString(String.valueOf(steps), px, py);
                    Transit.Point dir = engine.transit.getDirection(ix, iy);
                    // A zero direction gets no arrow.
                    if (dir.x != 0 || dir.y != 0) {
                        String arrow = arrowFor(dir);
                        int ax = cellX + 32 - 10;
                        int ay = cellY + 32 - 3;
                        g.setColor(Color.BLACK);
                        g.drawString(arrow, ax + 1, ay + 1);
                        g.setColor(Color.CYAN);
                        g.drawString(arrow, ax, ay);
                    }
                }
            // The status line reports the reachable cells counted in the visible area plus the
            // living players; it turns red when no visible cell is reachable.
            int alive = (int) engine.get().stream().filter(Player::isAlive).count();
            String status = "Transit cells=" + reachable + " alive=" + alive;
            g.setColor(Color.BLACK);
            g.drawString(status, 7, 21);
            g.setColor(reachable > 0 ? Color.GREEN : Color.RED);
            g.drawString(status, 6, 20);
            // Restores the font taken before the overlay so later text is unaffected.
            g.setFont(prevFont);
        }
        // Marks each worm's underground target with a crossed orange square, and its head and
        // living tail segments with green circles.
        if (engine.magicKey) {
            Graphics2D g2 = (Graphics2D) g;
            g2.setStroke(new BasicStroke(2.0f));
            for (Enemy e : level.enemies) {
                if (e instanceof BurrowingWorm bw) {
                    Point target = bw.getUndergroundTarget();
                    if (target == null) continue;
                    int tx = target.x * 32 - sx;
                    int ty = target.y * 32 - sy;
                    g2.setColor(Color.ORANGE);
                    g2.drawRect(tx + 2, ty + 2, 28, 28);
                    g2.drawLine(tx + 2, ty + 2, tx + 32 - 4, ty + 32 - 4);
                    g2.drawLine(tx + 32 - 4, ty + 2, tx + 2, ty + 32 - 4);
                    g2.setColor(Color.GREEN);
                    drawSegmentCircle(g2, bw.posX, bw.posY);
                    for (WormTail t : bw.tail) {
                        if (t != null && t.isAlive()) {
                            drawSegmentCircle(g2, t.posX, t.posY);
                        }
                    }
                }
            }
        }
    }

    private void renderPanel(Graphics g) {
        Level level = engine.level;
        Viewport viewport = engine.viewport();
        int hx = engine.hx;

        // Lists the debug hotkeys at the top when the magic key is on.
        if (engine.magicKey) {
            g.setFont(fdebug);
            g.setColor(Color.YELLOW);
            g.drawString("F3 [drop magnet]  F4 [drop timer]  F5 [skip door]  F6 [path]  F7 [kill monsters]  F8 [win level]  F9 [hour glass]  F10 [AI debug]  F11 [die]", 10, 20);
        }

        g.setFont(hudFont(viewport.width()));
        float hudScale = hudScale(viewport.width());

        Sprite panelSprite;
        // The panel background follows the level skin; any other skin uses the default panel.
        switch (level.getSkin()) {
            case sSand -> panelSprite = Engine.getSprite("PANEL_SAND");
            case sRock -> panelSprite = Engine.getSprite("PANEL_ROCK");
            case sWood -> panelSprite = Engine.getSprite("PANEL_WOOD");
            default -> panelSprite = Engine.getSprite("PANEL");
        }
        int x = hx;
        // Repeats the panel image from hx until the viewport width is covered; do-while draws it
        // at least once even if hx is already past the width.
        do {
            panelSprite.showAbsolute(g, x, viewport.height() - panelSprite.getImageHeight());
            x += panelSprite.getImageWidth();
        } while (x < viewport.width());

        for (int p = 0; p < engine.playersCount; p++) {
            // Each player's block starts at 20 + hx plus half the viewport per player index, while
            // edge is the right end of that player's share of the width. Example: width 1280 with
            // 2 players gives starts at 20 and 660 and edges at 640 and 1280.
            int pos = 20 + hx + (viewport.width() / 2) * p;
            int edge = viewport.width() / engine.playersCount * (p+1);
            Player player = engine.get().get(p);
            Engine.getSprite(player.getPlayerIcon()).showAbsolute(g, pos, viewport.height() - 40, 0);
            pos += 48;
            // One icon per remaining life, 32 px apart after the 48 px player icon.
            for (int i = 0; i < player.countLife; i++) {
                Engine.getSprite("SEPULKA").showAbsolute(g, pos, viewport.height() - 40, 0);
                pos += 32;
            }
            int itemCount = 0;
            int smStatus = pos;
            for (int i = 0; i < player.items.size(); i++) {
                String spriteName;
                Integer frame = null;
                switch (player.items.get(i)) {
                    case SEPULKA -> {spriteName = "SEPULKA"; frame = 0;}
                    case BOWLBALL -> {spriteName = "BOWLBALL"; frame = 0;}
                    case DIABALL -> {spriteName = "DIABALL"; frame = 0;}
                    case BOMB -> {spriteName = "BOMB"; frame = 0;}
                    // Items other than these four are not shown and take no slot, so the shown
                    // items stay packed 30 px apart starting 30 px after the lives.
                    default -> {
                        continue;
                    }
                }
                itemCount++;
                Engine.getSprite(spriteName).showAbsolute(g, smStatus + itemCount * 30, viewport.height() - 40, frame);
            }

            // Вывод денег
            g.setColor(Color.ORANGE);
            String moneyString = player.money.toString();
            Rectangle2D moneyBounds = g.getFontMetrics().getStringBounds(moneyString, g);
            // The money text is right-aligned to end 10 px before the player's edge, and the coin
            // icon, scaled with the HUD, sits just left of it.
            int moneyBoundsWidth = (int) moneyBounds.getWidth() + 10;
            g.drawString(moneyString, edge - moneyBoundsWidth + hx, viewport.height() - 10);
            int coin = Math.round(50 * hudScale);
            Engine.getSprite("MONEY").showAbsolute(g, edge - moneyBoundsWidth + hx - coin, viewport.height() - coin, coin, coin);
        }
        // Levels without diamonds show no counter; the text is max minus count, over max.
        if (level.max_diamant.intValue() > 0) {
            int gem = Math.round(64 * hudScale);
            Engine.getSprite("DIAMANT").showAbsolute(g, viewport.width() - Math.round(300 * hudScale) + hx, Math.round(20 * hudScale), gem, gem);
            g.setColor(Color.GREEN);
            g.drawString(level.max_diamant.intValue() - level.count_diamant.intValue() + "/" + level.max_diamant, viewport.width() - Math.round(210 * hudScale) + hx, Math.round(70 * hudScale));
        }

        // A mutable counter is needed because the lambda cannot assign a local int; it is
        // incremented before drawing, so the first key sits at 60 scaled px.
        AtomicInteger keyCount = new AtomicInteger();
        level.getCommonItems().forEach(item -> {
            if ( item != null ) {
                String keySprite = switch (item) {
                    case KEY_RED -> "KEY_RED";
                    case KEY_GREEN -> "KEY_GREEN";
                    case KEY_BLUE -> "KEY_BLUE";
                    case KEY_YELLOW -> "KEY_YELLOW";
                    default -> "";
                };
                keyCount.getAndIncrement();
                int keySize = Math.round(56 * hudScale);
                Engine.getSprite(keySprite).showAbsolute(g, Math.round((20 + keyCount.get() * 40) * hudScale) + hx, Math.round(20 * hudScale), keySize, keySize);
            }
        });
        int bonusIcon = Math.round(64 * hudScale);
        int bonusTop = Math.round(20 * hudScale);
        int bonusTextY = Math.round(70 * hudScale);
        int textGap = Math.round(6 * hudScale);
        // Width for three digits is reserved beside each bonus icon so both slots stay fixed as
        // the seconds change.
        int[] slots = bonusSlotsX(engine.getWx() / 2, bonusIcon, textGap,
                g.getFontMetrics().stringWidth("000"), Math.round(24 * hudScale));
        // Each bonus is drawn only while it has seconds left; the hour glass always takes the left
        // slot and the magnet the right.
        int hs = engine.clock.hourGlassSecondsLeft();
        if (hs > 0) {
            int x1 = slots[0];
            drawSmoothIcon(g, "HOUR_GLASS_BIG", x1, bonusTop, bonusIcon, null);
            g.setColor(Color.yellow);
            g.drawString(String.valueOf(hs), x1 + bonusIcon + textGap, bonusTextY);
        }
        int ms = engine.clock.magnetSecondsLeft();
        if (ms > 0) {
            int x1 = slots[1];
            drawSmoothIcon(g, "MAGNET_HUD", x1, bonusTop, bonusIcon, 0);
            g.setColor(Color.yellow);
            g.drawString(String.valueOf(ms), x1 + bonusIcon + textGap, bonusTextY);
        }
    }

    /** Hour-glass and magnet slots sit symmetrically around the panel centre. */
    static int[] bonusSlotsX(int centerX, int icon, int textGap, int textWidth, int gap) {
        // Each slot spans icon, gap and text; the two slots are separated by gap around the
        // centre. Example: centre 640, icon 64, textGap 6, text 30, gap 24 give slot 100 and x
        // values 528 and 652.
        int slot = icon + textGap + textWidth;
        return new int[] {centerX - gap / 2 - slot, centerX + gap / 2};
    }

    private void drawSmoothIcon(Graphics g, String sprite, int x, int y, int size, Integer frame) {
        Object previous = null;
        Graphics2D g2 = g instanceof Graphics2D ? (Graphics2D) g : null;
        if (g2 != null) {
            // Bilinear interpolation is turned on only for this scaled draw, then the previous
            // hint is restored, falling back to nearest neighbour when none was set.
            previous = g2.getRenderingHint(RenderingHints.KEY_INTERPOLATION);
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        }
        Engine.getSprite(sprite).showAbsolute(g, x, y, size, size, frame);
        if (g2 != null) {
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                    previous != null ? previous : RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        }
    }

    private void drawPlayer(Graphics g, Player player) {
        int id = player.getIdSprite();
        int x = player.x - sx;
        int y = player.y - sy;
        // A negative sprite id skips the body, but the shield and the key hints are still drawn.
        if (id >= 0) {
            Engine.getSprite(id).show(g, x, y);
        }
        if (player.isShield()) {
            Sprite sprite = Engine.getSprite("BLUE_SHIELD");
            // The shield is drawn 16 px up and left of the player sprite.
            sprite.showAlpha(g,x - 16, y - 16, player.getShieldAlpha());
        }
        // A key hint is shown only when the player's number indexes a keyboard controller, since
        // the key name is read from it.
        if (player.isHintBowl() && player.getPlayerNumber() < engine.keyboardControllers.size()) {
            int keyCode = engine.keyboardControllers.get(player.getPlayerNumber()).getKeyBall();
            String hint = KeyEvent.getKeyText(keyCode) + " (A) -> Throw ball";
            g.setFont(fontHint);
            g.setColor(Color.WHITE);
            g.drawString(hint, x - 50, y - 16);
        }
        if (player.isHintBomb() && player.getPlayerNumber() < engine.keyboardControllers.size()) {
            int keyCode = engine.keyboardControllers.get(player.getPlayerNumber()).getKeyBomb();
            String hint = KeyEvent.getKeyText(keyCode) + " (B) -> Drop bomb";
            g.setFont(fontHint);
            g.setColor(Color.WHITE);
            g.drawString(hint, x - 50, y + 60);
        }
    }

    private void renderDance(Graphics g, DeadDance dance) {
        // Actors without a death animation draw nothing.
        if (dance == null) return;
        for (int j = 0; j < dance.getCountRip(); j++) {
            Engine.getSprite(dance.getSpriteRip(j)).show(g, dance.getRipX(j)-sx, dance.getRipY(j)-sy);
        }
    }

    private AiDebugView activeAiDebug() {
        return engine.aiController instanceof AiDebugView view ? view : null;
    }

    private void buildStaticTileCache() {
        Level level = engine.level;
        // Leaves the cache fields untouched when there is no level or no image could be created.
        if (level == null) return;
        // One extra cell in each direction covers the half-cell offset of the tiles.
        int w = level.sizeX * 32 + 32;
        int h = level.sizeY * 32 + 32;
        Image img = engine.createImage(w, h);
        if (img == null) return;
        Graphics cg = img.getGraphics();
        cg.setColor(Color.BLACK);
        cg.fillRect(0, 0, w, h);
        int saveSx = sx, saveSy = sy;
        // drawTile subtracts sx + 16, so setting both to -16 places tile ix at pixel ix*32 in the
        // cache; the real camera is restored right after.
        sx = -16; sy = -16;
        for (int ix = 0; ix < level.sizeX; ix++)
            for (int iy = 0; iy < level.sizeY; iy++) drawTile(cg, ix, iy);
        sx = saveSx; sy = saveSy;
        cg.dispose();
        staticTileCache = img;
        staticTileCacheLevel = level;
        // Recording the level and epoch lets renderLevelContent detect when tiles change and
        // rebuild.
        staticTileCacheEpoch = level.tileEpoch();
    }

    private void drawSegmentCircle(Graphics2D g2, int posX, int posY) {
        int cx = posX - sx;
        int cy = posY - sy;
        // A 24 px circle inset 4 px inside the segment's 32 px cell.
        g2.drawOval(cx + 4, cy + 4, 24, 24);
    }

    private String arrowFor(Transit.Point dir) {
        // Horizontal direction wins over vertical; a zero vector gives an empty string.
        if (dir.x > 0) return ">";
        if (dir.x < 0) return "<";
        if (dir.y > 0) return "v";
        if (dir.y < 0) return "^";
        return "";
    }

    // Устанавливает центральное положение
    void setCentralPosition(boolean fast) {
        Level level = engine.level;
        int shiftX = 0;
        // The target shift is half the unused space in each direction. Example: viewport 1280 wide
        // and a level of 30 cells (960 px) gives a shift of 160.
        if (engine.viewport().width() > level.sizeX*32) shiftX = (engine.viewport().width()-level.sizeX*32)/2;
        int shiftY = 0;
        if (engine.viewport().height() > level.sizeY*32) shiftY = (engine.viewport().height()-level.sizeY*32)/2;
        // fast jumps to the target; otherwise the shift moves by at most maxSpeedShift per call.
        if ( fast ) {
            this.shiftX = shiftX;
            this.shiftY = shiftY;
        } else {
            this.shiftX += speedShifted(shiftX - this.shiftX);
            this.shiftY += speedShifted(shiftY - this.shiftY);
        }
    }

    int speedShifted(int shift) {
        if ( shift == 0 ) return 0;
        // Differences of maxSpeedShift or more are capped to that step with their sign.
        if ( Math.abs(shift) >= maxSpeedShift )
            return shift > 0 ? maxSpeedShift : -maxSpeedShift;
        // Here |shift| is below maxSpeedShift, so the remainder returns shift unchanged and the
        // target is reached exactly. Example with 8: 20 gives 8, 5 gives 5, -3 gives -3.
        return shift % maxSpeedShift;
    }

    // Прорисовка тайла
    private void drawTile(Graphics g, int ix, int iy) {
        Level level = engine.level;
        // The wall tile code chooses the tile variant drawn from the skin's tile sprite.
        int tileCode = level.getTileCode(ix, iy, TypeFloor.WALL);
        int sprite = level.skinTiles().tile();
        // Tiles are drawn half a cell up and left of the cell position; the cache and the fallback
        // loop account for this offset.
        int x = ix * 32 - sx - 16;
        int y = iy * 32 - sy - 16;
        Engine.getSprite(sprite).showAsTile(g, x, y, tileCode);
        IceOverlay.drawCorner(g, level, ix, iy, x, y);
    }

    // Очищаем оставшиеся края
    private void clearEdge(Graphics g) {
        Level level = engine.level;
        g.setColor(Color.BLACK);
        // Four black bands: above the level, one cell below it, left of it, and one cell right of
        // it, covering the half-cell tile overhang.
        g.fillRect(engine.hx, 0, engine.viewport().width(), shiftY);
        g.fillRect(engine.hx + shiftX, shiftY + level.sizeY * 32, (level.sizeX + 1) * 32, 32);
        g.fillRect(engine.hx, 0, shiftX, engine.viewport().height());
        g.fillRect(engine.hx + shiftX + level.sizeX * 32, shiftY, 32, (level.sizeY + 1) * 32);
    }

    // Устанавливает корректирующие координаты смещения
    void setEdge(boolean fast) {
        Level level = engine.level;
        // The camera follows the bounding box of the camera points of players still in the game;
        // with none, every bound is 0.
        int pxMin = engine.get().stream().filter(Player::inGame).map(Player::getCameraPosition).mapToInt(point -> point.x).min().orElse(0);
        int pyMin = engine.get().stream().filter(Player::inGame).map(Player::getCameraPosition).mapToInt(point -> point.y).min().orElse(0);
        int pxMax = engine.get().stream().filter(Player::inGame).map(Player::getCameraPosition).mapToInt(point -> point.x).max().orElse(0);
        int pyMax = engine.get().stream().filter(Player::inGame).map(Player::getCameraPosition).mapToInt(point -> point.y).max().orElse(0);
        // Adding 16 centres on the middle of a 32 px cell.
        int cx = (pxMin + pxMax)/2 + 16;
        int cy = (pyMin + pyMax)/2 + 16;
        int sx = cx - engine.getWx() / 2;
        int sy = cy - engine.getWy() / 2;
        int levelWidth = level.sizeX * 32;
        int levelHeight = level.sizeY * 32;
        // A level narrower than the window stays at offset 0 and is centred by the shift instead;
        // otherwise the offset is clamped to the level. Example: level 3200 px, window 1280,
        // players at x 100 and 300 give cx 216 and sx -424, clamped to 0; a player at 3000 gives
        // 2376, clamped to 1920.
        if (level.sizeX*32 < engine.getWx()) {
            sx = 0;
        } else {
            if (sx < 0) sx = 0;
            if (sx > levelWidth - engine.getWx()) sx = levelWidth - engine.getWx();
        }
        if (level.sizeY*32 < engine.getWy()) {
            sy = 0;
        } else {
            if (sy < 0) sy = 0;
            if (sy > levelHeight - engine.getWy()) sy = levelHeight - engine.getWy();
        }
        // hx is folded into sx here, so world drawing appears offset by hx.
        sx -= engine.hx;
        if (fast) {
            this.sx = sx;
            this.sy = sy;
        } else {
            this.sx += speedShifted(sx - this.sx);
            this.sy += speedShifted(sy - this.sy);
        }
    }

    private void render_lose_game(Graphics g) {
        clearScreen(g);
        showInCenter(g, Engine.getSprite("LOSE_GAME"));
    }

    private void clearScreen(Graphics g) {
        g.setColor(Color.BLACK);
        g.fillRect(0, 0, engine.viewport().width(), engine.viewport().height());
    }

    /**
     * Centres the sprite by its image size on the viewport.
     */
    private void showInCenter(Graphics g, Sprite sprite) {
        sprite.showAbsolute(g,
            (engine.viewport().width() - sprite.getImageWidth())/2,
            (engine.viewport().height() - sprite.getImageHeight())/2
        );
    }

    private void render_press(Graphics g) {
        // The box and its text use fixed pixel positions, not the viewport size.
        Engine.getSprite("BOX").showAbsolute(g, 154, 194);
        g.setFont(fontBox);
        g.setColor(Color.MAGENTA);
        g.drawString("Please double mouse click,", 195, 230);
        g.drawString("then press any key to play!", 190, 250);
    }

    private void render_win(Graphics g) {
        clearScreen(g);
        showInCenter(g, Engine.getSprite("WIN_LEVEL"));
    }

    private void render_win_game(Graphics g) {
        clearScreen(g);
        showInCenter(g, Engine.getSprite("WIN_GAME"));
    }

    private void render_demo(Graphics g) {
        clearScreen(g);
        g.setColor(Color.MAGENTA);
        g.setFont(font);
        String header = "You have finished the demo levels!";
        Rectangle2D rect = font.getStringBounds(header, g.getFontMetrics().getFontRenderContext());
        // Centres the header horizontally; rect.getX() corrects for any side bearing of the text.
        long hx = Math.round((engine.viewport().width() - rect.getWidth())/2 + rect.getX());
        // Places the text in the middle of the upper half; subtracting the negative rect.getY()
        // turns the top into a baseline. Example: height 720, text height 40, rect.y = -30 gives
        // 160 + 30 = 190.
        double hy = Math.round((engine.viewport().height()/2.0 - rect.getHeight())/2) - rect.getY();
        g.drawString(header, (int) hx, (int) hy);
    }
}
