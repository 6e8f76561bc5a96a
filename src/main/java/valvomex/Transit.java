package valvomex;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

/**
 * Shortest-path field and move steering for the monsters.
 *
 * <p>Every accessible map cell is given the number of steps it takes to reach
 * the nearest player; a monster asks where to step and moves toward the
 * lowest number around it. Two fields are computed: a narrow one (only the
 * cell itself must be accessible) and a wide one (the whole 3x3 block around
 * the cell must be accessible).
 */
public class Transit {

    /** A direction of movement: one cell in each axis at most. */
    public static class Point {

        /**
         * Each of x and y is -1, 0 or 1. (0, 0) means stay in place.
         */
        public int x, y;

        public Point(int x, int y) {
            this.x = x;
            this.y = y;
        }
    }

    static class GraphPoint {

        /** whether a path can pass through this cell */
        private boolean accessible;
        /** steps to the nearest player */
        private int steps;

        // steps start at "unreachable" and are lowered by the fills
        public void clear() {
            // MAX_VALUE stands for "unreachable", and getSteps reports it as -1.
            steps = Integer.MAX_VALUE;
        }

        public Integer getSteps() {
            return steps;
        }

        public void mark() {
            accessible = true;
        }

        public void setAccessible(boolean accessible) {
            this.accessible = accessible;
        }

        public boolean isAccessible() {
            return accessible;
        }

        public void setSteps(int steps) {
            this.steps = steps;
        }
    }

    int sizeX;
    int sizeY;
    GraphPoint[][] points;

    private final Level level;

    Transit(Level level) {
        this.level = level;
        sizeX = level.sizeX;
        sizeY = level.sizeY;
        // Indexed [x][y], with x below sizeX and y below sizeY.
        points = new GraphPoint[level.sizeX][level.sizeY];
        for (int x = 0; x < level.sizeX; x++) {
            for (int y = 0; y < level.sizeY; y++) {
                points[x][y] = new GraphPoint();
                points[x][y].setAccessible(level.inTestL(x, y));
                points[x][y].setSteps(Integer.MAX_VALUE);
            }
        }
    }

    /** Re-reads passability from the level. Called from makePath before every
     *  rebuild, so stale flags never produce a phantom path. */
    private void refreshAccessibility() {
        if (level == null) return;
        for (int x = 0; x < sizeX; x++) {
            for (int y = 0; y < sizeY; y++) {
                points[x][y].setAccessible(level.inTestL(x, y));
            }
        }
    }

    /** Opens a cell for pathfinding and marks the field dirty. */
    public void addPoint(int x, int y) {
        // The next makePath re-reads every flag from the level, so this opening lasts only until
        // that rebuild.
        points[x][y].mark();
        markDirty(); // passability changed -> force a path rebuild
    }

    private void clearGraph() {
        for (int x = 0; x < sizeX; x++) {
            for (int y = 0; y < sizeY; y++) {
                if (points[x][y] != null) {
                    points[x][y].clear();
                }
            }
        }
    }

    // Set when the field needs rebuilding; callers check and clear it with consumeDirty().
    private boolean dirty = true;

    private int[][] wideSteps;

    public void markDirty() {
        dirty = true;
    }

    /**
     * Returns true once after each markDirty. Since the flag starts set, the first call is also
     * true.
     */
    public boolean consumeDirty() {
        boolean was = dirty;
        dirty = false;
        return was;
    }

    /** Builds the narrow and the 3x3-coverage field from the alive players. */
    public void makePath(List<Player> players) {
        refreshAccessibility(); // grid may have changed
        clearGraph();
        Deque<int[]> queue = new ArrayDeque<>();
        // breadth-first search seeded from every living player
        players.stream().filter(Player::isAlive).forEach(player -> {
            int x = player.getLX();
            int y = player.getLY();
            if (isRangeOut(x, y)) return;
            if (!points[x][y].isAccessible()) {
                return;
            }
            points[x][y].setSteps(0);
            queue.add(new int[]{x, y});
        });
        bfs(queue);
        makeWidePath(players);
    }

    // Wide field: a cell is passable only if its whole 3x3 block is accessible.
    // Sources are the passable cells of each living player's 3x3 block.

    private void makeWidePath(List<Player> players) {
        wideSteps = new int[sizeX][sizeY];
        for (int[] column : wideSteps) {
            Arrays.fill(column, Integer.MAX_VALUE);
        }
        Deque<int[]> queue = new ArrayDeque<>();
        for (Player player : players) {
            if (!player.isAlive()) continue;
            for (int x = player.getLX() - 1; x <= player.getLX() + 1; x++) {
                for (int y = player.getLY() - 1; y <= player.getLY() + 1; y++) {
                    // The != 0 test keeps a cell from being queued twice when players' blocks
                    // overlap.
                    if (isWidePassable(x, y) && wideSteps[x][y] != 0) {
                        wideSteps[x][y] = 0;
                        queue.add(new int[]{x, y});
                    }
                }
            }
        }
        while (!queue.isEmpty()) {
            int[] cell = queue.poll();
            int next = wideSteps[cell[0]][cell[1]] + 1;
            for (int[] d : NEIGHBORS) {
                int nx = cell[0] + d[0];
                int ny = cell[1] + d[1];
                // isWidePassable rejects out-of-map cells before the array is indexed.
                if (isWidePassable(nx, ny) && wideSteps[nx][ny] > next) {
                    wideSteps[nx][ny] = next;
                    queue.add(new int[]{nx, ny});
                }
            }
        }
    }

    /** Any blocked cell in the 3x3 (and the whole block must fit on the map) =>
     *  a cell the wide field does not enter. */
    private boolean isWidePassable(int cx, int cy) {
        // The outer ring of the map is never wide-passable, because its 3x3 block would leave the
        // map.
        if (cx < 1 || cy < 1 || cx > sizeX - 2 || cy > sizeY - 2) return false;
        for (int x = cx - 1; x <= cx + 1; x++) {
            for (int y = cy - 1; y <= cy + 1; y++) {
                if (!points[x][y].isAccessible()) return false;
            }
        }
        return true;
    }

    /** Wide direction: argmin among {self} ∪ 4-neighbours, the same way the narrow one is worked out. */
    public Point getWideDirection(int x, int y) {
        Point point = new Point(0, 0);
        // Before the first makePath there is no wide field, so the answer is no move.
        if (wideSteps == null || isRangeOut(x, y)) return point;
        int minCost = wideSteps[x][y];
        for (int[] d : directions) {
            if (isRangeOut(x + d[0], y + d[1])) continue;
            int cost = wideSteps[x + d[0]][y + d[1]];
            if (cost < minCost) {
                minCost = cost;
                point = new Point(d[0], d[1]);
            }
        }
        return point;
    }

    private static final int[][] NEIGHBORS = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};

    /** Breadth-first fill: each accessible neighbour gets one more step than its predecessor. */
    private void bfs(Deque<int[]> queue) {
        while (!queue.isEmpty()) {
            int[] cell = queue.poll();
            int x = cell[0];
            int y = cell[1];
            // Queued cells always hold a finite step count, so the +1 cannot overflow.
            int next = points[x][y].getSteps() + 1;
            for (int[] d : NEIGHBORS) {
                int nx = x + d[0];
                int ny = y + d[1];
                if (isRangeOut(nx, ny)) continue;
                GraphPoint p = points[nx][ny];
                // In a breadth-first fill, a cell's first value is its smallest, so each cell is
                // queued at most once.
                if (p.isAccessible() && p.getSteps() > next) {
                    p.setSteps(next);
                    queue.add(new int[]{nx, ny});
                }
            }
        }
    }

    private boolean isRangeOut(int x, int y) {
        return x < 0 || x > sizeX - 1 || y < 0 || y > sizeY - 1;
    }

    /**
     * The order decides ties in getDirection and getWideDirection. NEIGHBORS' order only affects
     * queue order, not the distances.
     */
    private int[][] directions = {{0, 1}, {0, -1}, {1, 0}, {-1, 0}};

    public Point getDirection(int x, int y) {
        Point point = new Point(0, 0);
        if (isRangeOut(x, y)) {
            return point;
        }
        // Only a strictly lower neighbour wins. If the cell and all its neighbours are
        // unreachable, the result stays (0, 0). For example, if the cell has 5 and neighbours
        // (0,1) and (1,0) both have 4, the result is (0,1).
        int minCost = points[x][y].getSteps();
        int i, j;
        // argmin among {self} ∪ 4-neighbours: only a strictly lower neighbour
        // wins, so on ties the first one in the order of directions is kept.
        for (int[] xy : directions) {
            i = xy[0];
            j = xy[1];
            if (isRangeOut(x + i, y + j)) {
                continue;
            }
            Integer steps = points[x + i][y + j].getSteps();
            if (steps < minCost) {
                minCost = steps;
                point = new Point(i, j);
            }
        }
        return point;
    }

    /**
     * Возвращает число ходов до игрока (расстояние до цели)
     * из требуемой точки карты.
     * @param x - координата Х
     * @param y - координата Y
     * @return - число ходов  или -1 если нет пути
     */
    public Integer getSteps(int x, int y) {
        if (isRangeOut(x, y)) {
            return -1;
        }
        Integer steps = points[x][y].getSteps();
        // Unboxed and compared by value; MAX_VALUE means no player can be reached from here.
        if (steps == Integer.MAX_VALUE) return -1;
        return steps;
    }

}
