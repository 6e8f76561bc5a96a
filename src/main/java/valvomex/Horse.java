package valvomex;

import java.awt.Point;

/**
 * An enemy that moves in knight-style L jumps, one tile step at a time. It has 16 three-step
 * paths: path i and path i+8 reach the same pathEnd offset, moving horizontally first or
 * vertically first. At the end of each jump it lands on a reachable player if it can, otherwise it
 * takes a random clear path, otherwise it stands still.
 */
public class Horse extends Enemy {

    private static Point[] pathEnd = {
            new Point( 1, -2),
            new Point( 2, -1),
            new Point( 2,  1),
            new Point( 1,  2),
            new Point(-1,  2),
            new Point(-2,  1),
            new Point(-2, -1),
            new Point(-1, -2)
    };

    private Point[][] path;
    private Point current;
    private int indexPath = 0;
    private int indexPoint = 0;

    private void generatePaths() {
        path = new Point[16][3];
        for (int i = 0; i < 8; i++) {
            addPath(pathEnd[i], i);
        }
    }

    /**
     * Example for pathEnd (1,-2): path 0 is (1,0),(0,-1),(0,-1), and path 8 is
     * (0,-1),(0,-1),(1,0). Both sum to (1,-2).
     */
    private void addPath(Point p, int index) {
        int index_path = index, dx = 1, dy = 1;

        if (pathEnd[index].x < 0) {
            dx = -1;
        }

        if (pathEnd[index].y < 0) {
            dy = -1;
        }

        path[index_path][0] = new Point(dx, 0);
        if (Math.abs(pathEnd[index].x) > 1) {
            path[index_path][1] = new Point(dx, 0);
        } else {
            path[index_path][1] = new Point(0, dy);
        }

        path[index_path][2] = new Point(0, dy);

        index_path = index + 8;
        path[index_path][0] = new Point(0, dy);
        if (Math.abs(pathEnd[index].y) > 1) {
            path[index_path][1] = new Point(0, dy);
        } else {
            path[index_path][1] = new Point(dx, 0);
        }

        path[index_path][2] = new Point(dx, 0);

    }

    public Horse(Level level, int lx, int ly) {
        super(level, lx, ly);
        id = 26;
        typeEnemy = TypeEnemy.HORSE;
        current = new Point(lx, ly);
        generatePaths();
    }

    @Override
    public void move() {
        if (isAlive()) {
            animation();

            // The tile is found by integer division of the pixel position by 32.
            current.move(posX / 32, posY / 32);

            // indexPath -1 means no clear path was found, so the horse stays in place.
            if (indexPath < 0) {
                speedX = 0;
                speedY = 0;
            } else {
                speedX = path[indexPath][indexPoint].x * speed;
                speedY = path[indexPath][indexPoint].y * speed;
            }

            // Steps are divided by the hourglass divider, so the horse moves at half speed while
            // it runs.
            int newX = posX + speedX / level.clock().speedDivider();
            int newY = posY + speedY / level.clock().speedDivider();

            // When the next position fails the level test, the horse does not move this tick and
            // picks a new jump instead.
            if (level.inTest(newX, newY)) {
                calculateNewPosition();
            } else {
                // The new jump starts with its first step on the next tick.
                selectTarget();
                return;
            }

            // Steps advance only when the horse is aligned to a tile; after the third step a new
            // jump is chosen from the tile just reached.
            if (posX % 32 == 0 && posY % 32 == 0) {
                if (indexPoint >= 2) {
                    current.move(posX / 32, posY / 32);
                    selectTarget();
                } else
                    indexPoint++;
            }
        }
    }

    /**
     * Every intermediate tile is checked, not only the landing tile, so a blocked corner rules out
     * that variant.
     */
    private boolean testPath(int ipath) {
        Point testPoint = new Point(current);
        for (int i = 0; i < 3; i++) {
            testPoint.translate(path[ipath][i].x, path[ipath][i].y);
            if (!level.inTestL(testPoint.x, testPoint.y)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Each new jump starts again from its first step.
     */
    private void selectTarget() {
        indexPoint = 0;

        if (selectPlayer()) {
            return;
        }

        int[] selectedPath = new int[16];
        int count = 0;

        for (int ipath = 0; ipath < 16; ipath++) {
            if (testPath(ipath)) {
                selectedPath[count] = ipath;
                count++;
            }
        }

        if (count > 0) {
            // Chooses uniformly among the clear paths collected above.
            indexPath = selectedPath[rnd.nextInt(count)];
        } else {
            indexPath = -1;
        }
    }

    /**
     * Checks the 8 landing tiles for each player. At the first landing tile that matches a player,
     * it tries the horizontal-first path and then the vertical-first path. If neither is clear, it
     * returns false without checking other players, and selectTarget falls back to a random path.
     */
    private boolean selectPlayer() {
        Point testPoint = new Point();

        for (var player: level.playersSupplier.get()) {
            for (int iend = 0; iend < 8; iend++) {
                testPoint.setLocation(current);
                testPoint.translate(pathEnd[iend].x, pathEnd[iend].y);

                if (testPoint.equals(player.getLPoint())) {
                    if (testPath(iend)) {
                        indexPath = iend;
                        return true;
                    }

                    if (testPath(iend + 8)) {
                        indexPath = iend + 8;
                        return true;
                    }

                    return false;
                }
            }
        }

        return false;
    }
}
