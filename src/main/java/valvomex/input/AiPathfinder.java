/*
 * Breadth-first search over the level's tile grid from a start tile, recording for each tile its
 * step count and the direction used to enter it. wave fills these arrays and stores the result as
 * the last wave; cachedWave returns that stored result when the start tile matches and otherwise
 * runs a new wave. trace walks the recorded directions backwards from a goal to build the move
 * list. isWalkable decides each edge, letting coloured doors through when the matching key is held
 * and E_ tiles only in the direction they point.
 */
package valvomex.input;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import valvomex.Direction;
import valvomex.Floor;
import valvomex.Item;
import valvomex.Level;
import valvomex.TypeFloor;

/** BFS over the level grid from a start tile; the last wave is cached. */
final class AiPathfinder {
  static final Direction[] MOVE_DIRS = {Direction.UP, Direction.DOWN, Direction.LEFT, Direction.RIGHT};
  
  /**
   * DOOR_BLACK has no entry, so it is passable only when floor.test() says so.
   */
  private static final Map<TypeFloor, Item> DOOR_KEY_MAP = Map.of(
    TypeFloor.DOOR_RED, Item.KEY_RED, TypeFloor.DOOR_GREEN, Item.KEY_GREEN,
    TypeFloor.DOOR_BLUE, Item.KEY_BLUE, TypeFloor.DOOR_YELLOW, Item.KEY_YELLOW);
  private final Level level;
  /**
   * Reused by cachedWave when the start tile is the same.
   */
  private BfsResult lastWave;

  /**
   * dist holds the step count (Integer.MAX_VALUE while unreached) and from the direction taken
   * into each tile, both indexed [x][y].
   */
  record BfsResult(int[][] dist, Direction[][] from, int startX, int startY) {
    boolean isReachable(int x, int y) { return dist[x][y] != Integer.MAX_VALUE; }
  }

  /**
   * y grows downward, so UP is -1; any other direction, such as STOP, gives 0 on both axes.
   */
  static int dirX(Direction n) { return n == Direction.LEFT ? -1 : n == Direction.RIGHT ? 1 : 0; }
  static int dirY(Direction n) { return n == Direction.UP ? -1 : n == Direction.DOWN ? 1 : 0; }

  AiPathfinder(Level level) { this.level = level; }

  BfsResult wave(int startX, int startY) {
    int w = level.sizeX, h = level.sizeY;
    int[][] dist = new int[w][h];
    Direction[][] from = new Direction[w][h];
    for (int x = 0; x < w; x++) Arrays.fill(dist[x], Integer.MAX_VALUE);
    dist[startX][startY] = 0;
    // A non-null from entry is the visited test, so marking the start keeps neighbours from
    // re-entering it.
    from[startX][startY] = Direction.STOP;
    Queue<int[]> queue = new ArrayDeque<>();
    queue.add(new int[]{startX, startY});
    while (!queue.isEmpty()) {
      int[] pos = queue.poll();
      int cx = pos[0], cy = pos[1];
      int nextDist = dist[cx][cy] + 1;
      for (Direction dir : MOVE_DIRS) {
        int nx = cx + dirX(dir), ny = cy + dirY(dir);
        // A tile is enqueued once; its first visit fixes from and dist, and BFS order makes that
        // the shortest count, e.g. a start at (2,2) reaches (3,2) with dist 1 via RIGHT.
        if (nx >= 0 && nx < w && ny >= 0 && ny < h
            && from[nx][ny] == null && isWalkable(nx, ny, cx, cy)) {
          from[nx][ny] = dir;
          dist[nx][ny] = nextDist;
          queue.add(new int[]{nx, ny});
        }
      }
    }
    lastWave = new BfsResult(dist, from, startX, startY);
    return lastWave;
  }

  BfsResult cachedWave(int lx, int ly) {
    if (lastWave != null && lastWave.startX() == lx && lastWave.startY() == ly)
      return lastWave;
    return wave(lx, ly);
  }

  BfsResult lastWave() { return lastWave; }

  List<Direction> trace(BfsResult bfs, int startX, int startY, int goalX, int goalY) {
    // Returns null for an unreachable goal and an empty list when the goal is the start.
    if (!bfs.isReachable(goalX, goalY)) return null;
    LinkedList<Direction> path = new LinkedList<>();
    int cx = goalX, cy = goalY;
    // Undoes each recorded direction and prepends it, so the list runs start to goal:
    // from[3][2]=RIGHT and from[3][3]=DOWN turn goal (3,3) into [RIGHT, DOWN] back to (2,2).
    while (cx != startX || cy != startY) {
      Direction dir = bfs.from()[cx][cy];
      path.addFirst(dir);
      cx -= dirX(dir);
      cy -= dirY(dir);
    }
    return path;
  }

  /**
   * Tile walkability check for an edge from (fromX,fromY) to (toX,toY).
   *
   * Coloured doors are passable if the matching key is among the common
   * items. E_* tiles are one-way: they can only be entered in the direction
   * they point.
   */
  boolean isWalkable(int toX, int toY, int fromX, int fromY) {
    if (toX < 0 || toX >= level.sizeX || toY < 0 || toY >= level.sizeY) return false;
    Floor floor = level.getFloor(toX, toY);
    boolean passable = floor.test();
    // A blocked tile becomes passable only if it is a coloured door whose key is among the level's
    // common items.
    if (!passable) {
      Item requiredKey = DOOR_KEY_MAP.get(floor.getType());
      if (requiredKey != null && level.getCommonItems().contains(requiredKey))
        passable = true;
    }
    if (!passable) return false;
    // E_UP can be entered only moving upward, from the tile below (fromY > toY); the other E_
    // tiles apply the same rule for their own direction.
    return switch (floor.getType()) {
      case E_UP -> fromY > toY;
      case E_DOWN -> toY > fromY;
      case E_LEFT -> fromX > toX;
      case E_RIGHT -> toX > fromX;
      default -> true;
    };
  }
}
