/*
 * Runs one step of play per tick. The clock and bonus cycle run first (skipped in edit mode), then
 * level processing, AI, player moves, an optional path rebuild, enemy and actor moves, collisions
 * and resurrection. The result is an Outcome. Collisions are tested only after every move of the
 * step, so they use final positions.
 */
package valvomex;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import valvomex.input.AiController;

public class GameSession {
    public enum Outcome { RUNNING, EXIT_REACHED, ALL_LOST }

    private final Level level;
    private final List<Player> players;
    private final Transit transit;
    private final GameClock clock;
    private final AudioService audio;
    private final AiController aiController;
    private final boolean pathfindingEnabled;
	/**
	 * Snapshot of each player's tile x, tile y and alive flag from the last path rebuild; null
	 * until the first one.
	 */
	private int[] lastPathSeeds = null;

    public GameSession(Level level, List<Player> players, Transit transit, GameClock clock, AudioService audio, AiController aiController, boolean pathfindingEnabled) {
        this.level = level;
        this.players = players;
        this.transit = transit;
        this.clock = clock;
        // A null audio becomes NO_OP, so the play calls below need no null checks.
        this.audio = audio == null ? AudioService.NO_OP : audio;
        this.aiController = aiController;
        this.pathfindingEnabled = pathfindingEnabled;
    }

    public Outcome tick() {
        // In edit mode the clock is frozen, so no bonus drops or expires.
        if (!level.EditMode) {
            clock.tick();
            if (clock.consumeBonusDrop()) {
                audio.play("bonus_drop");
                level.setBonus();
            }
            if (clock.consumeBonusExpiry()) {
                level.removeBonus();
            }
        }

        level.process();
        level.clearDead();

        if (aiController != null) {
            aiController.tick();
        }

        players.forEach(Player::move);

        if (pathfindingEnabled && transit != null && pathNeedsRebuild()) {
            transit.makePath(players);
        }

        // Indexed loops read size() on each pass, so an element appended during a move is also
        // moved in the same loop and no iterator is invalidated.
        for (int i = 0; i < level.enemies.size(); i++) {
            level.enemies.get(i).move();
        }
        for (int i = 0; i < level.actors.size(); i++) {
            level.actors.get(i).move();
        }

        level.enemies.forEach(this::enemyCollision);
        players.forEach(this::testCollision);
        resurrectPlayer();

        return outcome();
    }

    /**
     * ALL_LOST wins over EXIT_REACHED, but the win sound still plays first when a player reached
     * the exit. The exit counts only when that player's last floor is EXIT and the level is
     * opened.
     */
    private Outcome outcome() {
        boolean exitReached = players.stream()
                .anyMatch(player -> player.lastFloor.getType() == TypeFloor.EXIT && level.opened());

        if (exitReached) {
            audio.play("win_level");
        }

        boolean allLost = players.stream()
                .allMatch(player -> player.lose_game);
        if (allLost) {
            audio.play("loose_game");
        }

        if (allLost) {
            return Outcome.ALL_LOST;
        }

        return exitReached ? Outcome.EXIT_REACHED : Outcome.RUNNING;
    }

    /**
     * A dirty transit always forces a rebuild and refreshes the snapshot. Otherwise the rebuild
     * runs only when the seeds changed. Example: players at (3,4) alive and (5,6) dead give
     * [3,4,1,5,6,0]; the same array next tick skips makePath.
     */
    private boolean pathNeedsRebuild() {
        if (transit.consumeDirty()) {
            lastPathSeeds = currentPathSeeds();
            return true;
        }

        int[] current = currentPathSeeds();
        if (lastPathSeeds != null && Arrays.equals(lastPathSeeds, current)) {
            return false;
        }

        lastPathSeeds = current;
        return true;
    }

    private int[] currentPathSeeds() {
        int[] current = new int[players.size() * 3];
        for (int i = 0; i < players.size(); i++) {
            Player p = players.get(i);
            current[i * 3] = p.getLX();
            current[i * 3 + 1] = p.getLY();
            current[i * 3 + 2] = p.isAlive() ? 1 : 0;
        }

        return current;
    }

    /**
     * Only the first two players are compared. When they overlap and one is in game and one is
     * out, an in-game player with at least one life gives one up (3 becomes 2) to revive the
     * other.
     */
    private void resurrectPlayer() {
        if (players.size() > 1) {
            if (
                isCollision(players.get(0), players.get(1)) &&
                players.stream().anyMatch(Player::inGame) &&
                players.stream().anyMatch(player -> !player.inGame())){
                players.stream()
                        .filter(Player::inGame)
                        .filter(player -> player.getCountLife() > 0)
                        .findAny()
                        .ifPresent(player -> {
                            player.setCountLife(player.getCountLife() - 1);
                            players.stream()
                                    .filter(player1 -> !player1.inGame())
                                    .findAny()
                                    .ifPresent(player1 -> {
                                        player1.resurrect();
                                        audio.play("thank-you");
                                        level.setActor(new ResurrectEffect(player1.getX(), player1.getY()));
                                    });
                        });
            }
        }
    }

    /**
     * Both sides are notified, enemy first, for each live actor overlapping a live, visible enemy.
     */
    private void enemyCollision(Enemy enemy) {
        for (Actor item: level.actors) {
            if (!item.isDead() &&
                enemy.isAlive() &&
                enemy.isVisible() &&
                isCollision(enemy, item)) {
                enemy.onCollision(item);
                item.onCollision(enemy);
            }
        }
    }

    private void testCollision(Player player) {
        monsterCollisionCheck(player);
        itemsCollisionCheck(player);
    }

    private void monsterCollisionCheck(Player player) {
        for (Enemy e: level.enemies) {
            if (player.isAlive() &&
                !player.isUndead() &&
                e.isAlive() &&
                e.isVisible() &&
                isCollision(player, e)) {
                // A shield skips only this enemy, and the loop goes on with the next one.
                if (player.isShield()) {
                    continue;
                }
                player.die();
                if (e.getType() == TypeEnemy.FLAME) {
                    audio.play("burn");
                } else {
                    audio.play("eat");
                }
            }
        }
    }

    /**
     * MONEY is consumed and credited. BOMB kills the player but stays. Balls are cast to BowlBall
     * and picked up only when the player's addItem accepts them.
     */
    private void itemsCollisionCheck(Player player) {
        Iterator<Actor> ball = level.actors.iterator();
        while (ball.hasNext()) {
            var b = ball.next();
            if (!b.isDead() && player.isAlive() && isCollision(player, b)) {
                switch (b.getSelfItem()) {
                    case MONEY -> {
                        b.die();
                        player.addItem(Item.MONEY);
                    }
                    case BOMB -> player.die();
                    case BOWLBALL, DIABALL -> {
                        var bb = (BowlBall) b;
                        if (player.addItem(bb.getSelfItem())) {
                            bb.pickup();
                        }
                    }
                    default -> {
                    }
                }
            }
        }
    }

    /**
     * The inequalities are strict, so rectangles that only touch do not collide. Example: x=0,w=32
     * and x=32 give 32 < 32, which is false, so there is no hit.
     */
    private static boolean isCollision(Actor first, Actor second) {
        var rect1 = first.getRectangle();
        var rect2 = second.getRectangle();

        var cx = rect1.x < rect2.x + rect2.width && rect2.x < rect1.x + rect1.width;
        var cy = rect1.y < rect2.y + rect2.height && rect2.y < rect1.y + rect1.height;

        return cx && cy;
    }
}
