/*
 * Holds one level: a grid of Floor cells with the enemies, actors, player start positions,
 * remaining-diamond counter and key/value properties that belong to it. load reads the text body
 * one line per row until a line containing "~", then reads java Properties from the rest of the
 * stream; save writes the same layout with two characters per cell. During play, process runs once
 * per tick to open nearby exit doors and advance every cell, while newly created actors and
 * enemies wait in staging lists until clearDead merges them in. Movement checks such as inTest
 * record the first blocking cell in problemFloor/problemX/problemY, and openProblem reads those
 * fields later. Editor operations such as resize and move rebuild or shift the grid and carry the
 * enemies and start positions with it.
 */
package valvomex;

import java.awt.Point;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.function.BiFunction;

public class Level {
    private Transit transit;
    private AudioService audio = AudioService.NO_OP;
    private SpriteRegistry sprites;
    private GameClock clock;
    private boolean spawnMonsters = true;

    public int sizeX, sizeY;
    public boolean EditMode = false;
    /**
     * Characters per cell in the level text, 1 or 2; readSize sets it to 2 when any body line
     * contains '.', and load maps column lx to cell lx / version.
     */
    int version = 1;

    /** Counter bumped by {@link #tileChanged()}. */
    private int tileEpoch = 0;

    public int tileEpoch() {
        return tileEpoch;
    }

    void tileChanged() {
        tileEpoch++;
    }

	/**
	 * count_diamant counts diamonds still to collect; setLItem raises it and copies it into
	 * max_diamant, so once loading ends max_diamant holds the level's total.
	 */
	Integer count_diamant = 0, max_diamant = 0;

    // --- State ---
    public Position[] startPosition = new Position[2];
    /**
     * get() returns the current player list; process checks every player, but killMonsters only
     * looks at element 0.
     */
    public PlayersProvider playersSupplier;
    Floor[][] grid;
    /**
     * Set by inTest when a blocking cell is found and reset to null at the start of inTest, push
     * and blow, so it only describes the most recent check.
     */
    public Floor problemFloor = null;
    public int problemX, problemY;
    private final List<Item> commonItems = new ArrayList<>();

    /**
     * Additions made while these lists are being iterated go to newEnemies/newActors instead, and
     * clearDead appends them after removing dead entries.
     */
    public List<Enemy> enemies = new ArrayList<>(); //enemy
    public List<Enemy> newEnemies = new ArrayList<>();
    public List<Actor> actors = new ArrayList<>(); // actors
    public List<Actor> newActors = new ArrayList<>();

    /**
     * Holds the "skin" key that getSkin and setSkin use; load fills it from the lines after "~"
     * and save writes it back.
     */
    private final Properties properties = new Properties();

    // Skin-bound cached render structures. Invalidated on skin change.
    private SkinTiles skinTiles;
    /**
     * Skin the cached skinTiles were built for; skinTiles() rebuilds the cache when the current
     * skin no longer matches it.
     */
    private Engine.Skin skinTilesFor;

    public Level(PlayersProvider playersSupplier) {
        this.playersSupplier = playersSupplier;
        // Both start positions begin as (-1,-1), the marker that fixPlayerPosition, save and
        // resize test for "not placed".
        clearPlayerPosition();
    }

    private void clearPlayerPosition() {
        for (int i = 0; i < 2; i++) {
            startPosition[i] = new Position(-1, -1);
        }
    }

    public void setBusy(int x, int y) {
        grid[x][y].busy = true;
    }

    public void clearBusy(int x, int y) {
        grid[x][y].busy = false;
    }

    public boolean isBusy(int x, int y) {
        return grid[x][y].busy;
    }

    // --- DI setters ---
    public void setTransit(Transit transit) {
        this.transit = transit;
    }

    public void setAudio(AudioService audio) {
        // A null argument becomes the no-op service, so the many audio.play calls in this class
        // never need a null check.
        this.audio = audio == null ? AudioService.NO_OP : audio;
    }

    public AudioService audio() { return audio; }

    public void setSprites(SpriteRegistry sprites) {
        this.sprites = sprites;
    }

    public SpriteRegistry sprites() {
        // Falls back to the engine-wide registry when none has been injected.
        return sprites != null ? sprites : Engine.sprites();
    }

    public void setClock(GameClock clock) {
        this.clock = clock;
    }

    public GameClock clock() {
        // Created lazily on first use when no clock was injected, and then kept.
        if (clock == null) {
            clock = new GameClock();
        }
        return clock;
    }

    /** Cached skin-bound tile caches, invalidated whenever the skin changes. */
    public SkinTiles skinTiles() {
        Engine.Skin skin = getSkin();
        // Comparing with skinTilesFor catches a skin change made through setSkin or load, so the
        // tiles are never reused for a different skin.
        if (skinTiles == null || skinTilesFor != skin) {
            skinTilesFor = skin;
            skinTiles = SkinTiles.of(skin, sprites());
        }
        return skinTiles;
    }

    private boolean skipDoors = false;
    private Floor bonusFloor;
    private Item currentBonus;

    public void setSkipDoors(boolean skipDoors) {
        this.skipDoors = skipDoors;
    }

    public boolean isSkipDoors() {
        return skipDoors;
    }

    public Transit getTransit() {
        return transit;
    }

    public List<Item> getCommonItems() {
        return commonItems;
    }

    public void process() {
        for (int ix = 0; ix < sizeX; ix++) {
            for (int iy = 0; iy < sizeY; iy++) {
                // An exit door opens when any player is within 2 tiles on both axes and all
                // diamonds are gone; for example, a player at (5,5) and an exit at (7,6) give
                // distances 2 and 1, so the door opens. Nothing here closes it again.
                if ((grid[ix][iy].getType() == TypeFloor.EXIT) && opened()) {
                    int finalIx = ix;
                    int finalIy = iy;
                    playersSupplier.get().forEach(player -> {
                        if ((Math.abs(player.getLX() - finalIx) < 3) && (Math.abs(player.getLY() - finalIy) < 3)) {
                                grid[finalIx][finalIy].doorOpen = true;
                        }
                    });
                }
                // Every cell advances each tick, whatever its type, and is told whether the exit
                // is open.
                grid[ix][iy].roll(opened());
            } //for iy
        } //for ix
    } //process

    public void diamant_picked() {
        count_diamant--;
        // The sound plays only when the counter reaches exactly zero; later pickups push it below
        // zero, and opened() stays true.
        if (count_diamant == 0) {
            audio.play("exit_door_open");
            }
        }

    public boolean opened() {
        // A level with no diamonds counts as open from the start.
        return (count_diamant <= 0);
    }

    public void setSpawnMonsters(boolean spawnMonsters) {
        this.spawnMonsters = spawnMonsters;
    }

    public void addEnemy(Enemy enemy) {
        if (spawnMonsters) {
            enemies.add(enemy);
        }
    }

    public void removeEnemy(int lx, int ly) {
        for (int i = 0; i < enemies.size(); i++) {
            Enemy e = enemies.get(i);
            if ((e.getLX() == lx) && (e.getLY() == ly)) {
                enemies.remove(i);
                return;
            }
        }
    }

    public Enemy getEnemy(int lx, int ly) {
        for (int i = 0; i < enemies.size(); i++) {
            Enemy e = enemies.get(i);
            if ((e.getLX() == lx) && (e.getLY() == ly)) {
                return e;
            }
        }
        return null;
    }

    /**
     * Starts a blank sx by sy level of plain floor and clears enemies, diamonds and start
     * positions; actors, properties and the bonus fields are left as they were.
     */
    public void newLevel(int sx, int sy) // generate floor or purge floor
    {
        sizeX = sx;
        sizeY = sy;
        grid = new Floor[sizeX][sizeY];
        enemies.clear();
        count_diamant = 0;
        clearPlayerPosition();
        fillFloor();
    }

    private void fillFloor() {
        for (int ix = 0; ix < sizeX; ix++) {
            for (int iy = 0; iy < sizeY; iy++) {
                grid[ix][iy] = new Floor(TypeFloor.POL, ix, iy, this);
            }
        }
    }

    public void removeItemsForTwoPlayers() {
        for (int ix = 0; ix < sizeX; ix++) {
            for (int iy = 0; iy < sizeY; iy++) {
                if (grid[ix][iy].isOnlyForTwoPlayers()) {
                    grid[ix][iy].delItem();
                }
            }
        }
    }

    public void load(BufferedReader fs) throws IOException {
        // readSize consumes the body to measure it, and reset rewinds the stream for the real
        // parse; if the body and its "~" line run past 10000 characters, the mark is lost and
        // reset throws IOException.
        fs.mark(10000);
        readSize(fs);
        fs.reset();
        // Every cell begins as plain floor, so characters that are missing or empty in the file
        // leave POL in place.
        grid = new Floor[sizeX][sizeY];
        enemies.clear();
        count_diamant = 0;
        clearPlayerPosition();
        int ix = 0;
        int iy = 0;

        for (ix = 0; ix < sizeX; ix++) {
            for (iy = 0; iy < sizeY; iy++) {
                grid[ix][iy] = new Floor(TypeFloor.POL, ix, iy, this);
            }
        }
        ix = 0;
        iy = 0;
        String line;
        do {
            line = fs.readLine();
            if ((line != null) && (!line.contains("~"))) {
                for (int lx = 0; lx < line.length(); lx++) {
                    // In the two-character layout both characters of a pair land in the same cell,
                    // so one can set the floor type and the other an item or enemy on it; for
                    // example, lx=5 with version 2 gives ix=2.
                    ix = lx / version;
                    try {
                        char c = line.charAt(lx);
                        TypeFloor floorType = TileCatalog.floorForChar(c);
                        Item item = TileCatalog.itemForChar(c);
                        // A character is matched in this order: empty, floor type, diamond, other
                        // item, then the special characters and enemies in the switch.
                        if ((c == '.') || (c == ' ')) {
                            // empty cell — no floor/item/entity
                        } else if (floorType != null) {
                            grid[ix][iy].setType(floorType);
                        } else if (item == Item.DIAMANT) {
                            // Diamonds go through setLItem rather than addItem so that the
                            // remaining and total counters count them.
                            setLItem(ix, iy, Item.DIAMANT);
                        } else if (item != null) {
                            grid[ix][iy].addItem(item);
                        } else {
                            switch (c) {
                                case '0', '1', '2', '3', '4', '5', '6', '7', '8', '9' ->
                                    grid[ix][iy].setIndex(Integer.parseInt(String.valueOf(c)));
                                case '?' -> startPosition[1] = new Position(ix, iy);
                                case '@' -> startPosition[0] = new Position(ix, iy);
                                case 'j' -> grid[ix][iy].setOnlyForTwoPlayers(true);
                                case '&' -> // TODO: добавить в игру бонус этого блока
                                        System.out.println("Warn: Косые шары отключены (&)");
                                case 's' -> // TODO: добавить в игру бонус этого блока
                                        System.out.println("Warn: Бонусы скорости отключены (s)");
                                default -> {
                                    if (EnemyFactory.isEnemyChar(c)) {
                                        // Enemies are added through addEnemy, so none are created
                                        // while spawnMonsters is false.
                                        addEnemy(EnemyFactory.fromChar(c, this, ix, iy));
                                    } else {
                                        System.err.printf("Неопознан символ '%c' в файле уровня.\n\r", c);
                                    }
                                }
                            }
                        }
                        // The flag is true when the cell to the left is not plain floor, as far as
                        // that cell has been read so far; in the two-character layout it is worked
                        // out twice per cell, and the later result wins.
                        if (ix > 0) {
                            grid[ix][iy].doorHorizontal = (grid[ix - 1][iy].getType() != TypeFloor.POL);
                        }
                    } catch (Exception e) {
                        System.err.printf("Ошибка при обработке '%c' в файле уровня.\n\r", line.charAt(lx));
                    }
                }
                iy++;
            }
        } while ((line != null) && (!line.contains("~")));
        // after the level body, level properties are stored as standard properties
        properties.load(fs);
        fixPlayerPosition();
    }

    /**
     * Picks a random cell whose test() passes (the cell may already hold items) and adds an
     * hourglass or a magnet with equal chance; if no cell qualifies, no bonus is tracked.
     */
    public void setBonus() {
        bonusFloor = null;
        currentBonus = null;
        List<Floor> candidates = new ArrayList<>();
        for (int ix = 0; ix < sizeX; ix++) {
            for (int iy = 0; iy < sizeY; iy++) {
                if (grid[ix][iy].test()) {
                    candidates.add(grid[ix][iy]);
                }
            }
        }
        if (candidates.isEmpty()) {
            return;
        }
        bonusFloor = candidates.get((int) (Math.random() * candidates.size()));
        currentBonus = (Math.random() < 0.5) ? Item.HOUR_GLASS : Item.MAGNET;
        bonusFloor.addItem(currentBonus);
    }

    /** Places a dropped bonus on the nearest free floor to {@code px,py} (pixels),
     * avoiding the tile at that position itself unless no other tile is free. */
    public Floor dropBonus(Item bonus, int px, int py) {
        removeBonus();
        bonusFloor = null;
        currentBonus = null;
        // Adding 16 before dividing rounds the pixel position to the nearest tile; px=50 gives
        // (50+16)/32 = 2.
        int cx = (px + 16) / 32;
        int cy = (py + 16) / 32;
        Floor best = null;
        int bestDist = Integer.MAX_VALUE;
        for (int ix = 0; ix < sizeX; ix++) {
            for (int iy = 0; iy < sizeY; iy++) {
                Floor f = grid[ix][iy];
                // Only cells that pass test() and hold no item are candidates.
                if (!f.test() || f.getLastItem() != Item.NOITEM) {
                    continue;
                }
                boolean own = (ix == cx) && (iy == cy);
                // Manhattan distance, with 1000 added for the tile the bonus was dropped on, so
                // that tile wins only when no other is free; because the comparison is strict,
                // ties go to the first cell in scan order (lowest ix, then lowest iy).
                int dist = Math.abs(ix - cx) + Math.abs(iy - cy) + (own ? 1000 : 0);
                if (dist < bestDist) {
                    bestDist = dist;
                    best = f;
                }
            }
        }
        // With no free cell the previous bonus has still been removed and nothing is tracked.
        if (best == null) {
            return null;
        }
        bonusFloor = best;
        currentBonus = bonus;
        best.addItem(bonus);
        return best;
    }

    public void removeBonus() {
        // Removes the tracked item from its cell but keeps the references; setBonus and dropBonus
        // clear them themselves.
        if (bonusFloor != null && currentBonus != null) {
            bonusFloor.removeItem(currentBonus);
        }
    }

    /**
     * If only one start marker was read, both players share that Position object; if neither was
     * read, both stay at (-1,-1).
     */
    private void fixPlayerPosition() {
        if ((startPosition[1].getX() == -1) || (startPosition[1].getY() == -1)) {
            startPosition[1] = startPosition[0];
        }
        if ((startPosition[0].getX() == -1) || (startPosition[0].getY() == -1)) {
            startPosition[0] = startPosition[1];
        }

    }

    /**
     * Counts rows up to the "~" line and takes the longest line as the width; any '.' switches to
     * two characters per cell, so 20-character lines containing a '.' give sizeX = 10.
     */
    private void readSize(BufferedReader fs) throws IOException {
        sizeX = 0;
        sizeY = 0;
        version = 1;
        String line;
        do {
            line = fs.readLine();
            if ((line != null) && (!line.contains("~"))) {
                if (line.indexOf('.') != -1) {
                    version = 2;
                }
                sizeY++;
                if (line.length() > sizeX) {
                    sizeX = line.length();
                }
            }
        } while ((line != null) && (!line.contains("~")));
        sizeX = sizeX / version;
    }

    public TypeFloor getTypeFloor(int ix, int iy) {
        // Only the right and bottom edges are checked; coordinates past them read as NONE.
        if ((ix < sizeX) && (iy < sizeY)) {
            return grid[ix][iy].getType();
        }
        return TypeFloor.NONE;
    }

    public Floor getFloor(int ix, int iy) {
        if ((ix < 0) || (iy < 0) || (ix >= sizeX) || (iy >= sizeY)) {
            return null;
        }
        return grid[ix][iy];
    }

    public boolean inTestL(int lx, int ly) {
        // Converts tile coordinates to the pixel position of the tile's top-left corner, so only
        // that single tile is tested.
        return inTest(lx * 32, ly * 32);
    }

    public void openProblem() {
        // Acts on the cell recorded by the last failed inTest; problemX/problemY keep their old
        // values after a successful check.
        transit.addPoint(problemX, problemY);
    }

    private void setProblem(int lx, int ly) {
        problemX = lx;
        problemY = ly;
        problemFloor = grid[lx][ly];
    }

    public boolean push(int lx, int ly) {
        problemFloor = null;
        if (isOutRange(lx, ly)) {
            return false;
        }
        // On success the cell is registered with transit and a dust actor is staged at its pixel
        // position; that actor joins actors at the next clearDead.
        if (grid[lx][ly].push()) {
            audio.play("break");
            transit.addPoint(lx, ly);
            setActor(new Boom(lx * 32, ly * 32, "DUST"));
            return true;
        }
        return false;
    }

    public boolean blow(int lx, int ly) {
        problemFloor = null;
        if (isOutRange(lx, ly)) {
            return false;
        }
        // Same flow as push, but goes through the cell's blow() rule.
        if (grid[lx][ly].blow()) {
            audio.play("break");
            transit.addPoint(lx, ly);
            setActor(new Boom(lx * 32, ly * 32, "DUST"));
            return true;
        }
        return false;
    }

    private boolean isOutRange(int lx, int ly) {
        if (lx < 0) {
            return true;
        }
        if (lx > (sizeX - 1)) {
            return true;
        }
        if (ly < 0) {
            return true;
        }
        if (ly > (sizeY - 1)) {
            return true;
        }
        return false;
    }

    public boolean inTest(int x, int y) {
        // Tests a 32x32 object at pixel (x,y) against every tile it overlaps, from one to four;
        // for example, x=40, y=64 covers tiles (1,2) and (2,2), because only x is off the tile
        // grid.
        int lx = x / 32;
        int ly = y / 32;
        problemFloor = null;
        if (x < 0) {
            return false;
        }
        // Keeping x at or below (sizeX-1)*32 means an unaligned x still leaves lx+1 inside the
        // grid, and the same holds for y below.
        if (x > (sizeX - 1) * 32) {
            return false;
        }
        if (y < 0) {
            return false;
        }
        if (y > (sizeY - 1) * 32) {
            return false;
        }
        // The first blocking tile found is recorded through setProblem so that openProblem or the
        // caller can act on it.
        if (!grid[lx][ly].test()) {
            setProblem(lx, ly);
            return false;
        }
        if ((x % 32 != 0) && (!grid[lx + 1][ly].test())) {
            setProblem(lx + 1, ly);
            return false;
        }
        if ((y % 32 != 0) && (!grid[lx][ly + 1].test())) {
            setProblem(lx, ly + 1);
            return false;
        }
        if ((x % 32 != 0) && (y % 32 != 0) && (!grid[lx + 1][ly + 1].test())) {
            setProblem(lx + 1, ly + 1);
            return false;
        }
        return true;
    }

    public boolean inTestRect(int x, int y, int width, int height) {
        if ((x < 0) || (y < 0)) {
            return false;
        }
        // Covers every tile touched by the rectangle; x=40 with width=32 gives lastX = 71/32 = 2,
        // so columns 1 and 2 are tested. A zero width or height can make the loop run no times,
        // and the result is then true; problemFloor is not touched here.
        int lastX = (x + width - 1) / 32;
        int lastY = (y + height - 1) / 32;
        if ((lastX > (sizeX - 1)) || (lastY > (sizeY - 1))) {
            return false;
        }
        for (int lx = x / 32; lx <= lastX; lx++) {
            for (int ly = y / 32; ly <= lastY; ly++) {
                if (!grid[lx][ly].test()) {
                    return false;
                }
            }
        }
        return true;
    }

    public int getIdSprite(int ix, int iy, int layer) {
        if ((ix >= sizeX) || (iy >= sizeY)) {
            // 10 is returned for cells outside the grid and for any layer other than 0 or 1.
            return 10;
        }
        return switch (layer) {
            case 0 -> grid[ix][iy].getSpriteLow(opened());
            case 1 -> grid[ix][iy].getSpriteMedium(opened());
            default -> 10;
        };
    }

    /**
     * Kills every enemy inside a square reaching len tiles from the first player on each axis;
     * dead enemies stay in the list until clearDead.
     */
    public void killMonsters(int len) {
        Player player = playersSupplier.get().get(0);
        for (int i = 0; i < enemies.size(); i++) {
            if ((Math.abs(player.getLX() - enemies.get(i).getLX()) <= len) && (Math.abs(player.getLY() - enemies.get(i).getLY()) <= len)) {
                enemies.get(i).die();
            }
        }
    }

    public void setLItem(int lx, int ly, Item item) {
        // Out-of-range positions are ignored without counting a diamond.
        if ((lx < 0) || (lx >= sizeX) || (ly < 0) || (ly >= sizeY)) {
            return;
        }
        grid[lx][ly].addItem(item);
        if (item == Item.DIAMANT) {
            count_diamant++;
            max_diamant = count_diamant;
        }
    }

    public void setItem(int x, int y, Item item) {
        // A remainder above 16 rounds up to the next tile and exactly 16 rounds down; x=49 gives 1
        // remainder 17, so lx = 2.
        int lx = x / 32;
        if ((x % 32) > 16) {
            lx++;
        }
        int ly = y / 32;
        if ((y % 32) > 16) {
            ly++;
        }
        setLItem(lx, ly, item);
    }

    public void setActor(Actor actor) {
        newActors.add(actor);
    }

    public void setEnemy(Enemy enemy) {
        newEnemies.add(enemy);
    }

    /**
     * Removes dead entries in place, moving the index forward only when nothing was removed, then
     * appends the staged additions and empties the staging lists; call it between ticks, not while
     * iterating.
     */
    public void clearDead() {
        int i = 0;
        while (i < enemies.size()) {
            if (enemies.get(i).isDead()) {
                enemies.remove(i);
            } else {
                i++;
            }
        }
        i = 0;
        while (i < actors.size()) {
            if (actors.get(i).isDead()) {
                actors.remove(i);
            } else {
                i++;
            }
        }
        actors.addAll(newActors);
        enemies.addAll(newEnemies);
        newActors.clear();
        newEnemies.clear();
    }

    public void save(BufferedWriter bw) throws IOException {
        // Always writes two characters per cell: c1 starts as the floor character, or a space if
        // it has none.
        for (int iy = 0; iy < sizeY; iy++) {
            for (int ix = 0; ix < sizeX; ix++) {
                Character floorChar = TileCatalog.charForFloor(getTypeFloor(ix, iy));
                char c1 = (floorChar != null) ? floorChar : ' ';
                char c2 = c1;
                Floor floor = getFloor(ix, iy);
                // c2 defaults to the floor character and is replaced first by the top item, then
                // by an enemy, then by an index digit 0-9, so the last matching rule wins; c1 is
                // then replaced by 'j' and by a start marker.
                Character itemChar = TileCatalog.charForItem(floor.getLastItem());
                if (itemChar != null) {
                    c2 = itemChar;
                }
                Enemy e = getEnemy(ix, iy);
                if (e != null) {
                    Character enemyChar = EnemyFactory.charFor(e);
                    if (enemyChar != null) {
                        c2 = enemyChar;
                    }
                }
                if ((floor.getIndex() >= 0) && (floor.getIndex() < 10)) {
                    c2 = (char) ('0' + floor.getIndex());
                }
                if (floor.isOnlyForTwoPlayers()) {
                    c1 = 'j';
                }
                for (int i = 0; i < 2; i++) {
                    if ((startPosition[i].getX() == ix) && (startPosition[i].getY() == iy)) {
                        c1 = (i == 0) ? '@' : '?';
                    }
                }
                bw.write(c1);
                bw.write(c2);
            }
            bw.newLine();
        }
        // The "~" line ends the body, which is where load stops and starts reading properties.
        bw.write("~");
        bw.newLine();
        // after the level body, save level properties
        properties.store(bw, "Level properties");
        // Closes the caller's writer, so nothing more can be written to it afterwards.
        bw.close();
    }

    public void setSkin(Engine.Skin skin) {
        // Any skin other than rock, sand or wood is stored as "default", which getSkin maps to
        // sDefault.
        switch (skin) {
            case sRock -> properties.setProperty("skin", "rock");
            case sSand -> properties.setProperty("skin", "sand");
            case sWood -> properties.setProperty("skin", "wood");
            default -> properties.setProperty("skin", "default");
        }
        // The floor decoration is drawn again at random each time the skin changes.
        shuffleFloorDecor();
    }

    public Engine.Skin getSkin() {
        // Matching ignores case, and a missing or unknown value gives sDefault.
        String skin = properties.getProperty("skin");
        if (skin != null) {
            if (skin.equalsIgnoreCase("rock")) {
                return Engine.Skin.sRock;
            }
            if (skin.equalsIgnoreCase("sand")) {
                return Engine.Skin.sSand;
            }
            if (skin.equalsIgnoreCase("wood")) {
                return Engine.Skin.sWood;
            }
        }
        return Engine.Skin.sDefault;
    }

    public void animateMoney() {
        for (int iy = 0; iy < sizeY; iy++) {
            for (int ix = 0; ix < sizeX; ix++) {
                // Each MONEY item is swapped for NOITEM, and a Moneta actor is staged at the
                // tile's pixel position.
                switch (getFloor(ix, iy).getLastItem()) {
                    case MONEY -> {
                        grid[ix][iy].delItem();
                        grid[ix][iy].addItem(Item.NOITEM);
                        setActor(new Moneta(ix * 32, iy * 32, this));
                    }
                }
            }
        }
    }

    public int getTileCode(int tx, int ty, TypeFloor floor) {
        // Walls mode counts glass and ordinary walls, and any other type counts POL_LED cells; the
        // mask describes the four cells around the corner point (tx,ty).
        BiFunction<Integer, Integer, Boolean> isTile = (floor == TypeFloor.WALL) ? isTileWall : isTileLed;
        int result = 0;
        // Bits: 1 upper-left, 2 upper, 4 the cell itself, 8 left; walls at (tx-1,ty-1) and (tx,ty)
        // give 1|4 = 5.
        if (isTile.apply(tx - 1, ty - 1)) {
            result |= 1;
        }
        if (isTile.apply(tx, ty - 1)) {
            result |= 2;
        }
        if (isTile.apply(tx, ty)) {
            result |= 4;
        }
        if (isTile.apply(tx - 1, ty)) {
            result |= 8;
        }
        return result;
    }

    public int getTileBreakCode(int tx, int ty) {
        int result = 0;
        // only corner points touching a glass wall get bits
        if ((tx < sizeX - 1) && (ty < sizeY - 1)) {

            // Bits are collected only when one of (tx,ty), (tx,ty+1), (tx+1,ty+1) or (tx+1,ty) is
            // a glass wall, and they use the same bit layout as getTileCode.
            if ((grid[tx][ty].getType() == TypeFloor.STENA_GLASS)
                    || (grid[tx][ty + 1].getType() == TypeFloor.STENA_GLASS)
                    || (grid[tx + 1][ty + 1].getType() == TypeFloor.STENA_GLASS)
                    || (grid[tx + 1][ty].getType() == TypeFloor.STENA_GLASS)) {
                if (isTileBreak(tx - 1, ty - 1)) {
                    result |= 1;
                }
                if (isTileBreak(tx, ty - 1)) {
                    result |= 2;
                }
                if (isTileBreak(tx, ty)) {
                    result |= 4;
                }
                if (isTileBreak(tx - 1, ty)) {
                    result |= 8;
                }
            }
        }
        if (result == 0) {
            result = -1; // not broken
        }
        return result;
    }

    /**
     * Treats off-grid positions and null cells as not walls, so callers can probe neighbours at
     * the edges without a bounds check.
     */
    private final BiFunction<Integer, Integer, Boolean> isTileWall = new BiFunction<>() {
        @Override
        public Boolean apply(Integer lx, Integer ly) {
            if ((lx < 0) || (lx >= sizeX) || (ly < 0) || (ly >= sizeY)) {
                return false;
            }
            if (grid[lx][ly] == null) {
                return false;
            }
            return switch (grid[lx][ly].getType()) {
                case STENA_GLASS, WALL -> true;
                default -> false;
            };
        }
    };

    private final BiFunction<Integer, Integer, Boolean> isTileLed = new BiFunction<>() {
        @Override
        public Boolean apply(Integer lx, Integer ly) {
            if ((lx < 0) || (lx >= sizeX) || (ly < 0) || (ly >= sizeY)) {
                return false;
            }
            return grid[lx][ly].getType() == TypeFloor.POL_LED;
        }
    };

    private boolean isTileBreak(int lx, int ly) {
        if ((lx < 0) || (lx >= sizeX) || (ly < 0) || (ly >= sizeY)) {
            return false;
        }
        return switch (grid[lx][ly].getType()) {
            case STENA_GLASS, WALL -> true;
            default -> false;
        };
    }

    public void resize(int top, int bottom, int left, int right) {
        // Positive values add plain floor on that side. Enemies are shifted by whole tiles in
        // pixels: left=2 moves each one 64 pixels right; start positions move with them.
        Floor[][] resized = new Floor[sizeX + left + right][sizeY + top + bottom];
        for (int ix = 0; ix < (sizeX + left + right); ix++) {
            for (int iy = 0; iy < (sizeY + bottom + top); iy++) {
                resized[ix][iy] = new Floor(TypeFloor.POL, ix, iy, this);
            }
        }
        for (int ix = 0; ix < sizeX; ix++) {
            for (int iy = 0; iy < sizeY; iy++) {
                if ((ix + left >= 0) && (ix - right < sizeX) && ((iy + top >= 0) && (iy - bottom < sizeY))
                ) {
                    // The Floor objects are moved as they are, not copied, so items and state on
                    // them come along.
                    resized[ix + left][iy + top] = grid[ix][iy];
                }
            }
        }
        grid = resized;
        sizeX += left + right;
        sizeY += top + bottom;
        // Enemies are shifted even when their tile was cropped away.
        for (Enemy e : enemies) {
            e.posX += left * 32;
            e.posY += top * 32;
        }
        for (int i = 0; i < startPosition.length; i++) {
            if (startPosition[i].getX() != -1) {
                startPosition[i] = new Position(startPosition[i].getX() + left, startPosition[i].getY() + top);
            }
        }
    }

    private boolean isExitPlan(int ix, int iy) {
        // Checks the 3x3 block centred on (ix,iy), skipping positions off the grid.
        for (int x = ix - 1; x < ix + 2; x++) {
            for (int y = iy - 1; y < iy + 2; y++) {
                if ((x >= 0) && (x <= sizeX - 1) && ((y >= 0) && (y <= sizeY - 1))) {
                    if (grid[x][y].getType() == TypeFloor.EXIT) {
                        return true;
                    }
                }
            }
        }
        return false;
    } //isExitPlan

    public void shuffleFloorDecor() {
        Random rnd = new Random();
        for (int ix = 0; ix < sizeX; ix++) {
            for (int iy = 0; iy < sizeY; iy++) {
                // Every frame is reset first, so cells next to an exit and all other types keep
                // frame 0.
                grid[ix][iy].frame = 0;
                if (isExitPlan(ix, iy)) {
                    continue;
                }
                switch (grid[ix][iy].getType()) {
                    // Glass walls take a random crack frame in 0..count-1, which needs a "CRACK"
                    // sprite in the registry.
                    case STENA_GLASS -> grid[ix][iy].frame = rnd.nextInt(sprites().byName("CRACK").getCountFrames());
                    case POL -> {
                        for (int i = 1; i < Floor.floorFrames; i++) {
                            // Frame i has a 1 in 15*i chance and the first success wins, so frame
                            // 1 comes up 1 time in 15, and most cells stay at 0.
                            if (rnd.nextInt(i * 15) == 0) {
                                grid[ix][iy].frame = i;
                                break;
                            }
                        }
                    }
                }
            }
        }
    } //shuffleFloorDecor

    // Вызов действия на объектах уровня с индексом index
    public void action(int index) {
        for (int ix = 0; ix < sizeX; ix++) {
            for (int iy = 0; iy < sizeY; iy++) {
                if (index == grid[ix][iy].getIndex()) {
                    switch (grid[ix][iy].getType()) {
                        case STENA_GLASS -> push(ix, iy);
                        case WALL, STENA -> blow(ix, iy);
                        case DOOR_BLACK, DOOR_BLUE, DOOR_GREEN, DOOR_RED, DOOR_YELLOW -> {
                            // continue skips only this cell; a door that is already open gets no
                            // sound and no transit point.
                            if (grid[ix][iy].doorOpen) {
                                continue; //do nothing
                            }
                            grid[ix][iy].doorOpen = true;
                            transit.addPoint(ix, iy);
                            audio.play("door");
                        }
                    }
                }
            }
        }
    }

    // сдвигает блоки уровня, от p1 до p2 на (x,y)
    public boolean move(Point p1, Point p2, int x, int y) {
        // Only the destination of p1 and p2 is checked, which assumes p1 is the top-left and p2
        // the bottom-right corner; on failure the grid is unchanged.
        if (p1.x + x < 0) {
            return false;
        }
        if (p1.y + y < 0) {
            return false;
        }
        if (p2.x + x >= sizeX) {
            return false;
        }
        if (p2.y + y >= sizeY) {
            return false;
        }
        // The block is copied to a buffer and its source cells reset to plain floor before
        // anything is written, so overlapping moves work; moving (2,2)-(3,3) by (1,0) leaves plain
        // floor in column 2 and the block in columns 3-4.
        Floor[][] buffer = new Floor[p2.x - p1.x + 1][p2.y - p1.y + 1];
        for (int ix = p1.x; ix <= p2.x; ix++) {
            for (int iy = p1.y; iy <= p2.y; iy++) {
                buffer[ix - p1.x][iy - p1.y] = grid[ix][iy];
                grid[ix][iy] = new Floor(TypeFloor.POL, ix, iy, this);
            }
        }
        for (int ix = p1.x; ix <= p2.x; ix++) {
            for (int iy = p1.y; iy <= p2.y; iy++) {
                grid[ix + x][iy + y] = buffer[ix - p1.x][iy - p1.y];
            }
        }
        for (Enemy e : enemies) {
            int lx = e.getLX();
            int ly = e.getLY();
            // Enemies and start positions inside the source rectangle move by the same offset in
            // tile units.
            if ((lx >= p1.x) && (lx <= p2.x) && (ly >= p1.y) && (ly <= p2.y)) {
                e.setPosition(lx + x, ly + y);
            }
        }
        for (int i = 0; i < startPosition.length; i++) {
            int sx = startPosition[i].getX();
            int sy = startPosition[i].getY();
            if ((sx >= p1.x) && (sx <= p2.x) && (sy >= p1.y) && (sy <= p2.y)) {
                startPosition[i] = new Position(sx + x, sy + y);
            }
        }
        return true;
    }

    /**
     * numPlayer is 0 or 1; the result can still be (-1,-1) when neither start marker was placed.
     */
    Position getPlayerPosition(int numPlayer) {
        return startPosition[numPlayer];
    }
}
