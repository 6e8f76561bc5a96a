/*
 * Builds a random level in place: generate runs each step in a fixed order over the inherited
 * grid, and the generator itself is the returned level. The steps are a bordered field, a maze of
 * wall segments, items on POL cells, an exit, rooms found by flood fill, start positions, keyed
 * doors, enemies, a diamond recount and a skin. Rooms are connected POL regions with the STENA
 * cells next to them. createSmartDoors starts from the player's room and repeatedly joins a room
 * that shares a wall cell with it, with rooms, playersRoom and doorIndex as the state these steps
 * share.
 */
package valvomex;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Генератор случайного уровня: поле со стенами по краю, лабиринт из отрезков стен,
 * предметы, выход, комнаты, соединённые дверями с ключами, и враги.
 */
public class LevelGenerator extends Level {
    /**
     * Unseeded, so each call produces a different layout; all placement steps draw from this one
     * generator.
     */
    private final Random random = new Random();
    /**
     * Each size map is an exclusive nextInt bound; diamonds add 3 to it, so a SMALL level gets 3
     * to 12 diamonds.
     */
    private final Map<LevelSize, Integer> diamondRange = Map.of(
            LevelSize.SMALL, 10,
            LevelSize.MEDIUM, 15,
            LevelSize.LARGE, 20
    );

    /**
     * Bombs, money and balls use the bound directly, so their count can be zero: a SMALL level
     * gets 0 to 4 bombs.
     */
    private final Map<LevelSize, Integer> bombRange = Map.of(
            LevelSize.SMALL, 5,
            LevelSize.MEDIUM, 7,
            LevelSize.LARGE, 10
    );

    private final Map<LevelSize, Integer> moneyRange = Map.of(
            LevelSize.SMALL, 15,
            LevelSize.MEDIUM, 30,
            LevelSize.LARGE, 50
    );

    private final Map<LevelSize, Integer> ballRange = Map.of(
            LevelSize.SMALL, 1,
            LevelSize.MEDIUM, 3,
            LevelSize.LARGE, 5
    );
    /**
     * The enemy count has no randomness; it is this value times the difficulty multiplier. For
     * example, MEDIUM size on HARD gives 10 × 3 = 30.
     */
    private final Map<LevelSize, Integer> monsterRange = Map.of(
            LevelSize.SMALL, 5,
            LevelSize.MEDIUM, 10,
            LevelSize.LARGE, 15
    );
    private final Map<Difficulty, Integer> monsterMultiplier = Map.of(
            Difficulty.EASY,1,
            Difficulty.MEDIUM,2,
            Difficulty.HARD,3
    );
    public LevelGenerator(PlayersProvider playersSupplier) {
        super(playersSupplier);
    }

    public enum Difficulty {
        EASY,
        MEDIUM,
        HARD;
        /**
         * Overloads the enum's String valueOf: 2 gives MEDIUM, 3 gives HARD, and every other code,
         * including 1, 0 and negatives, gives EASY.
         */
        public static Difficulty valueOf(int code)
        {
            switch (code)
            {
                default -> {return Difficulty.EASY;}
                case 2 -> {return Difficulty.MEDIUM;}
                case 3 -> {return Difficulty.HARD;}
            }
        }
    }

    public enum LevelSize {
        SMALL,
        MEDIUM,
        LARGE
    }

    /**
     * Filled by createRooms and shrunk by createSmartDoors, which removes each merged room until
     * one entry is left.
     */
    List<Room> rooms = new ArrayList<>();
    /**
     * floors holds the connected POL cells of one region and walls the STENA cells orthogonally
     * next to any of them; both sets are mutable and grow when rooms merge.
     */
    record Room(Set<Floor> floors, Set<Floor> walls){}
    /**
     * The order matters. Rooms are flood-filled only after the maze and exit are fixed. The
     * player's room must exist before doors are placed, and diamonds are recounted last because
     * createItems and createBalls empty a cell before adding to it.
     */
    public Level generate(Difficulty difficulty, LevelSize size) {
        setLevelSize(size);
        createField();
        createLab10Print();
        createDiamonds(size);
        createItems(Item.BOMB, random.nextInt(bombRange.get(size)));
        createItems(Item.MONEY, random.nextInt(moneyRange.get(size)));
        createBalls(size);
        setExit();
        createRooms();
        setPlayerPosition();
        createSmartDoors();
        addEnemies(difficulty,size);
        calculateDiamondCount();
        // nextInt(length - 1) yields an index below the last, so the last declared skin is never
        // chosen.
        setSkin(Engine.Skin.values() [random.nextInt(Engine.Skin.values().length -1)]);
        return this;
    }

    /**
     * Retries random cells until monsterCount enemies stand on POL cells; the cell type is not
     * changed, so several enemies may share a cell.
     */
    private void addEnemies(Difficulty difficulty, LevelSize size) {
        int count = 0;
        int monsterCount = monsterRange.get(size) * monsterMultiplier.get(difficulty);
        while (count < monsterCount) {
            int x = random.nextInt(sizeX);
            int y = random.nextInt(sizeY);
            if (grid[x][y].getType() == TypeFloor.POL) {
                addEnemy(EnemyFactory.random(random,this, x , y));
                count++;
            }
        }
    }

    /**
     * Runs until one room is left. Each pass opens one coloured door into a room that touches the
     * player's current area and drops the matching key inside the area already reached.
     */
    private void createSmartDoors()
    {
        while (rooms.size() > 1) {
            Room nearRoom = getNearestRoom();
            // A wall cell in both sets is orthogonally next to a floor of each room, so turning it
            // into a door links them. Border cells touch only one interior cell and are never
            // shared.
            HashSet<Floor> cross = new HashSet<>(nearRoom.walls);
            cross.retainAll(playersRoom.walls);
            var arr = cross.toArray();
            var door = (Floor) arr[random.nextInt(arr.length)];
            door.setType(getDoor());
            var arrFloor = playersRoom.floors.toArray();
            // The key is placed before nearRoom's floors are added, so it lies on the side of the
            // door reachable with the earlier keys.
            var floor = (Floor) arrFloor[random.nextInt(arrFloor.length)];
            floor.addItem(getKey());

            // After the merge, rooms.remove shrinks the list so the loop ends once only the
            // player's room remains.
            playersRoom.floors.addAll(nearRoom.floors);
            playersRoom.walls.addAll(nearRoom.walls);
            rooms.remove(nearRoom);
            nextDoor();
        }

    }

    /**
     * Collects every other room sharing at least one wall cell with the player's area and picks
     * one at random; no distance is measured. If no room shares a wall, nextInt(0) throws
     * IllegalArgumentException.
     */
    private Room getNearestRoom() {
        List<Room> nearestRooms = new ArrayList<>();
        for (Room room:rooms)
        {
            if (room == playersRoom) continue;
            var sharedWalls = new HashSet<>(room.walls);
            sharedWalls.retainAll(playersRoom.walls);
            if (!sharedWalls.isEmpty()) {
                nearestRooms.add(room);
            }
        }
        return nearestRooms.get(random.nextInt(nearestRooms.size()));
    }

    /**
     * Colour index shared by getKey and getDoor; nextDoor cycles it through 0, 1, 2, 3, 0, so a
     * fifth door reuses blue.
     */
    int doorIndex = 0;
    private Room playersRoom;
    private void nextDoor() {
        doorIndex++;
        doorIndex %= 4;
    }

    /**
     * Uses the same index-to-colour mapping as getDoor (0 blue, 1 green, 2 red, 3 yellow), so each
     * key opens the door placed in the same pass; the default applies only to an index outside
     * 0..3.
     */
    private Item getKey() {
        switch (doorIndex) {
            case 0 -> {
                return Item.KEY_BLUE;
            }
            case 1 -> {
                return Item.KEY_GREEN;
            }
            case 2-> {
                return Item.KEY_RED;
            }
            case 3-> {
                return Item.KEY_YELLOW;
            }
            default -> {
                return Item.NOITEM;
            }
        }
    }

    private TypeFloor getDoor() {
        switch (doorIndex) {
            case 0 -> {
                return TypeFloor.DOOR_BLUE;
            }
            case 1 -> {
                return TypeFloor.DOOR_GREEN;
            }
            case 2-> {
                return TypeFloor.DOOR_RED;
            }
            case 3-> {
                return TypeFloor.DOOR_YELLOW;
            }
            default -> {
                return TypeFloor.STENA;
            }
        }
    }

    /**
     * Because createRooms runs later and collects only POL cells, the EXIT cell belongs to no
     * room's floors or walls.
     */
    private void setExit() {
        int x = random.nextInt(sizeX);
        int y = random.nextInt(sizeY);
        while (grid[x][y].getType() != TypeFloor.POL) {
            x = random.nextInt(sizeX);
            y = random.nextInt(sizeY);
        }
        grid[x][y].setType(TypeFloor.EXIT);
    }

    private void createDiamonds(LevelSize levelSize) {
        int count = 0;
        int diamondCount = 3+ random.nextInt(diamondRange.get(levelSize));
        while (count < diamondCount) {
            int x = random.nextInt(sizeX);
            int y = random.nextInt(sizeY);
            if (grid[x][y].getType() == TypeFloor.POL) {
                grid[x][y].addItem(Item.DIAMANT);
                count++;
            }
        }
        // Provisional values; calculateDiamondCount recomputes both after later steps may have
        // removed diamonds.
        count_diamant = diamondCount;
        max_diamant = diamondCount;
    }
    /**
     * Sums diamonds over every cell, so the totals match what is actually left on the grid.
     */
    private void calculateDiamondCount()
    {
        count_diamant = 0;
        for(var array: grid) {
            for (var floor: array)
            {
                // A diamond under a key dropped later counts too.
                count_diamant += floor.countItem(Item.DIAMANT);
            }
        }
        max_diamant = count_diamant;
    }

    /**
     * delItem empties the cell first, so a bomb or coin can replace a diamond placed earlier; a
     * countMax of 0 places nothing.
     */
    private void createItems(Item item, int countMax) {
        int count = 0;
        while (count < countMax) {
            int x = random.nextInt(sizeX);
            int y = random.nextInt(sizeY);
            if (grid[x][y].getType() == TypeFloor.POL) {
                grid[x][y].delItem();
                grid[x][y].addItem(item);
                count++;
            }
        }
    }

    private void createBalls(LevelSize levelSize) {
        int count = 0;

        // The SMALL bound is 1, so nextInt returns 0 and small levels get no balls; MEDIUM gets 0
        // to 2.
        int ballCount = random.nextInt(ballRange.get(levelSize));
        while (count < ballCount) {
            int x = random.nextInt(sizeX);
            int y = random.nextInt(sizeY);
            if (grid[x][y].getType() == TypeFloor.POL) {
                grid[x][y].delItem();
                grid[x][y].addItem(Item.BOWLBALL);
                count++;
            }
        }
    }

    /**
     * Start cells are copied out as positions, and playersRoom's own sets stay intact. If no room
     * has enough floors, nextInt(0) throws.
     */
    private void setPlayerPosition() {
        // Each start position takes a distinct cell removed from the copy, so the room is picked
        // among those with at least startPosition.length floors.
        List<Room> roomy = rooms.stream().filter(room -> room.floors.size() >= startPosition.length).toList();
        playersRoom = roomy.get(random.nextInt(roomy.size()));
        List<Floor> floors = new ArrayList<>(playersRoom.floors);
        for ( int i = 0 ; i < startPosition.length; i ++) {
            Floor f =floors.remove(random.nextInt(floors.size()));
            int x = f.getX();
            int y = f.getY();
            startPosition[i] = new Position(x,y);
        }

    }

    /**
     * Needs the grid from setLevelSize. The STENA border lets flood fill and wall lookups index
     * one step from any interior floor without bounds checks.
     */
    void createField() {
        for (int i = 0; i < grid.length; i++)
        {
            for (int j = 0; j < grid[i].length; j++)
            {
                if (i == 0 || j == 0 || i == grid.length-1 || j == grid[i].length-1)
                {
                    grid[i][j] = new Floor(TypeFloor.STENA, i, j, this);
                    continue;
                }
                grid[i][j] = new Floor(TypeFloor.POL, i, j, this);
            }
        }
    }

    /**
     * The four orthogonal unit steps used by flood fill and wall collection.
     */
    Position[] directions = {
            new Position(0,1),
            new Position(0,-1),
            new Position(1,0),
            new Position(-1,0),
    };
    /**
     * Starts a flood fill only from POL cells not yet in a room, so each connected region becomes
     * exactly one Room.
     */
    void createRooms() {
        rooms.clear();
        for (int i = 1; i < grid.length-1; i++) {
            for (int j = 1; j < grid[i].length-1; j++) {

                if (grid[i][j].getType() == TypeFloor.POL && !isPositionInRooms(i, j)) {
                    Set<Floor> floors = getRoomFromPosition(new HashSet<>(), i, j);
                    Set<Floor> walls = getWallForRoom(floors);
                    rooms.add(new Room(floors, walls));
                }
            }
        }
    }

    /**
     * Reads neighbours without bounds checks, relying on every room floor being interior.
     */
    Set<Floor> getWallForRoom(Set<Floor> room)
    {
        Set<Floor> walls = new HashSet<>();
        for (Floor floor: room) {
            for (Position direction : directions) {
                Floor wall = grid[floor.getX()+direction.getX()][floor.getY()+direction.getY()];
                if (wall.getType() == TypeFloor.STENA) {
                    walls.add(wall);
                }
            }
        }
        return walls;
    }
    /**
     * Recursive depth-first fill; its depth grows with the region's size. A cell is added before
     * recursing, which stops revisits.
     */
    Set<Floor> getRoomFromPosition(Set<Floor> room,int x, int y) {
        room.add(grid[x][y]);
        for(Position direction: directions)
        {
                Floor floor = grid[x + direction.getX()][y + direction.getY()];
                if (floor.getType() == TypeFloor.POL && !room.contains(floor))
                {
                    room.add(floor);
                    getRoomFromPosition(room, x + direction.getX(), y + direction.getY());
                }
        }
        return room;
    }

    /**
     * Scans every room, so createRooms costs grow with the number of rooms found.
     */
    boolean isPositionInRooms(int x, int y)
    {
        for (Room room: rooms)
        {
            if (room.floors.contains(grid[x][y]))
                return true;
        }
        return false;
    }

    /**
     * Лабиринт из отрезков стен длиной 5 клеток: на каждой второй строке через каждые
     * 4 клетки ставится отрезок, горизонтальный или вертикальный. Критерий (3..6 из 10)
     * задаёт, как часто выбирается вертикальный отрезок; начальное смещение по x
     * чередуется между 4 и 2.
     */
    public void createLab10Print() {
        // Segment centres sit on even rows from 2 and every 4 columns, with the start column
        // alternating between 4 and 2. nextInt(10) > variant picks horizontal: with variant 3,
        // values 4..9 give horizontal 6 times in 10; with variant 6, vertical wins 7 times in 10.
        int x = 4;
        int y = 2;
        boolean px = true; // alternates the starting x offset between rows
        int variant = 3+ random.nextInt(4);
        System.out.println("Maze criteria " + variant  + "/10");
        while (y < sizeY - 1) {
            while ( x < sizeX - 1) {
                if (random.nextInt(10) > variant) {
                    if (x -2 >= 0)
                        grid[x - 2][y].setType(TypeFloor.STENA);
                    if (x -1 >= 0)
                        grid[x - 1][y].setType(TypeFloor.STENA);

                    grid[x][y].setType(TypeFloor.STENA);

                    // x can reach sizeX - 2, so x + 2 may fall off the grid; these checks skip
                    // such cells.
                    if (x + 1 < sizeX)
                        grid[x + 1][y].setType(TypeFloor.STENA);
                    if (x + 2 < sizeX)
                        grid[x + 2][y].setType(TypeFloor.STENA);
                } else {
                    if (y -2 >= 0)
                        grid[x][y - 2].setType(TypeFloor.STENA);
                    if (y -1 >= 0)
                        grid[x][y - 1].setType(TypeFloor.STENA);

                    grid[x][y].setType(TypeFloor.STENA);

                    if (y + 1 < sizeY)
                        grid[x][y + 1].setType(TypeFloor.STENA);
                    if (y + 2 < sizeY)
                        grid[x][y + 2].setType(TypeFloor.STENA);
                }
                x += 4;
            }
            y += 2;
            px = !px;
            x = px ? 4 : 2;
        }
    }

    /**
     * Sets sizeX, sizeY and a grid of null entries that createField must fill. The sizes are SMALL
     * 17×11, MEDIUM 31×21 and LARGE 51×31.
     */
    void setLevelSize(LevelSize size) {
        int width = 5, height = 5;

        switch (size) {
            case SMALL -> {
                width = 17;
                height = 11;
            }
            case MEDIUM -> {
                width = 31;
                height = 21;
            }
            case LARGE -> {
                width = 51;
                height = 31;
            }
            default -> {

            }
        }

        sizeX = width;
        sizeY = height;
        grid = new Floor[width][height];
    }
}
