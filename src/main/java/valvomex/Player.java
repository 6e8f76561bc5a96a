/*
 * Keeps one player's pixel position on a grid of 32-pixel tiles and advances it by one step on
 * each move call. Input arrives through PlayerControl: held directions go onto a stack and bomb
 * and throw presses set atomic flags, and move consumes these. Item pickup, floor triggers,
 * conveyor steering and the choice of a new direction happen only when x and y are both multiples
 * of 32. Every eighth move lands on such a tile, because speed is 8 and each tile is 32 pixels
 * wide. Between those tiles the speed stays fixed. init must run before move, because it supplies
 * the level, and death runs as a bounce animation in deadMove that ends in restore.
 */
package valvomex;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import valvomex.input.KeyboardController;

public class Player implements Actor, PlayerControl, MagnetItem.Target {

    public static final int TIMER_TICK_MS = 500;
    public static final int INITIAL_LIVES = 3;

    /**
     * During invulnerability, blink counts down from 10 to 1 and wraps. getIdSprite hides the
     * sprite while blink is above 5, so the player flickers in five-move phases.
     */
    private static final int BLINK_PERIOD = 10;
    /**
     * Number of move calls of invulnerability after init or restore.
     */
    private static final int UNDEAD_PERIOD = 50;
    /**
     * Counted in move calls by run(), not in milliseconds.
     */
    private static final int TIME_FOR_SPEED = 500;
    /**
     * Shield time in milliseconds. move subtracts 40 per call, so a full 10000 ms shield lasts 250
     * moves, and the last 3000 ms (75 moves) count as expiring.
     */
    private static final int TIME_FOR_SHIELD = 10000;
    private static final int TIME_WARNING_SHIELD = 3000;

    /**
     * playerNumber is compared with this value. Player one uses the fixed walking sprite ids 100
     * to 103, and other players look theirs up by name.
     */
    final int PLAYER_ONE = 0;

    private final int speed = 8;
    /**
     * The input side sets these flags and move takes them with getAndSet(false), so each press is
     * handled at most once.
     */
    private final AtomicBoolean throwRequest = new AtomicBoolean(false);
    private final AtomicBoolean bombRequest = new AtomicBoolean(false);
    private final int playerNumber;
    private final GameEvents gameEvents;
    private final AudioService audio;

    public ArrayList<Item> items;
    public int x;
    public int y;
    public int countLife = INITIAL_LIVES;
    public Integer money = 0;
    public Direction direction;
    /**
     * Directions currently held, with the newest on top. move follows peek(), so the last key
     * pressed wins.
     */
    public Stack<Direction> directions = new Stack<>();
    public Floor lastFloor = null;
    /**
     * Reset to false on every move and set again only when the player reaches a grid tile that
     * differs from the last one.
     */
    public boolean isChanged = true;
    public boolean lose_game = false;
    boolean hintBomb = true;
    boolean hintBowl = true;
    /**
     * After this many move calls with the matching item held, the hint flag is switched off.
     */
    static final int HINT_TICKS = 125;
    private int hintBombTicks = 0;
    private int hintBowlTicks = 0;
    DistanceRule checkDistance;
    int oldX, oldY;
    private Level level;
    /**
     * y_dead is the ground line of the death bounce, g is the gravity added to speedY on each
     * move, and r is the speed lost at each bounce.
     */
    private int y_dead, g = 1, r = 1;
    private boolean stop_dead;
    private int speedX = 0, speedY = 0;
    private Direction lastDirection = Direction.DOWN;
    private int spr_up, spr_down, spr_left, spr_right;
    private int spr_die = 110;
    private boolean alive = true;

    /**
     * The last tile-aligned position. restore returns the player here, and setFloor and move
     * compare against it to detect arrival on a new tile.
     */
    private int last_x = 0;
    private int last_y = 0;
    private int undead = 0;
    private int blink = 10;
    private int speedTime = 0;
    // Обратный отсчет времени неуязвимости
    AtomicInteger remainingShieldTimeMs = new AtomicInteger(0);
    /**
     * Set by resurrect so that the next restore skips the start_life sound once.
     */
    boolean silentRestore = false;
    private KeyboardController.Part keyPart;
    static final String BUTTON_SOUND = "button";

    public Player(int playerNumber, GameEvents gameEvents) {
        // Uses the no-op audio service, so this player plays no sounds.
        this(playerNumber, gameEvents, AudioService.NO_OP);
    }

    /**
     * A null audio service is replaced by NO_OP, so audio.play needs no null checks. The level is
     * not set here, so init must run before move, addItem or anything else that reaches the level.
     */
    public Player(int playerNumber, GameEvents gameEvents, AudioService audio) {
        this.gameEvents = gameEvents;
        this.audio = audio == null ? AudioService.NO_OP : audio;
        items = new ArrayList<>();
        this.playerNumber = playerNumber;
        if (playerNumber == PLAYER_ONE) {
            spr_up = 102;
            spr_down = 103;
            spr_left = 100;
            spr_right = 101;
            spr_die = Engine.getSprite("player_die").getId();
        } else {
            spr_up = Engine.getSprite("player2_up").getId();
            spr_down = Engine.getSprite("player2_down").getId();
            spr_left = Engine.getSprite("player2_left").getId();
            spr_right = Engine.getSprite("player2_right").getId();
            spr_die = Engine.getSprite("player2_die").getId();
        }
    }

    public int getPlayerNumber() {
        return playerNumber;
    }

    public KeyboardController.Part getKeyPart() {
        return keyPart;
    }

    public void setKeyPart(KeyboardController.Part keyPart) {
        this.keyPart = keyPart;
    }

    /**
     * Runs from deadMove once the bounce ends and does nothing once the game is lost. The player
     * returns to the last tile and loses a life. For example, countLife 0 drops to -1, which drops
     * items and sets lose_game; alive then stays false. At 1 the count drops to 0, which still
     * revives. The player also gets UNDEAD_PERIOD moves of invulnerability.
     */
    public void restore() {
        if (lose_game)
            return;
        x = last_x;
        y = last_y;
        removeLife();
        if (countLife >= 0) {
            if (!silentRestore)
                audio.play("start_life");
            silentRestore = false;
            alive = true;
        } else {
            dropItems();
            lose_game = true;
        }
        direction = Direction.STOP;
        speedX = 0;
        speedY = 0;
        throwRequest.set(false);
        undead = UNDEAD_PERIOD;
    }

    /**
     * Only bowling balls, shields and bombs leave the inventory. Each one is removed even when no
     * free tile is found, and is lost in that case.
     */
    private void dropItems() {
        System.out.println("Player "+playerNumber+" drops items.");

        if (items == null || lastFloor == null)
            return;

        for (var iterator = items.iterator(); iterator.hasNext(); ) {
            var item = iterator.next();

            if (Set.of(Item.BOWLBALL, Item.SHIELD, Item.BOMB).contains(item)) {
                // The search is repeated for each item, starting from the tile the player last
                // stood on.
                var nextFreeFloor = getNextFreeFloor(lastFloor);

                if (nextFreeFloor != null) {
                    nextFreeFloor.addItem(item);
                }

                iterator.remove();
            }
        }
    }

    /**
     * Scans the 3x3 block around the tile, including the tile itself. The outer loop runs over x
     * and the inner over y, starting at the top-left. It returns the first tile that passes test()
     * and shows NOITEM on top, or null if there is none or the input is null.
     */
    Floor getNextFreeFloor(Floor floor) {
        if (floor == null) {
            return null;
        }

        for (int ix = -1; ix <= 1; ix++) {
            for (int iy = -1; iy <= 1; iy++) {
                Floor candidate = level.getFloor(
                    floor.getX() + ix,
                    floor.getY() + iy
                );
                if (
                    candidate != null &&
                    candidate.test() &&
                    candidate.getLastItem() == Item.NOITEM
                ) {
                    return candidate;
                }
            }
        }
        return null;
    }

    @Override
    public void die() {
        // Starts the death bounce: the ground line is the current y and the player is thrown
        // upward at speed 8. The pre-death position is kept for the camera.
        alive = false;
        stop_dead = false;
        lastAlivePosition = new Transit.Point(x, y);
        y_dead = y;
        speedX = 0;
        speedY = -speed;
        System.out.println("Player "+playerNumber+" is died.");
    }

    /**
     * A held SEPULKA is used up in place of a life, so the net count stays the same.
     */
    private void removeLife() {
        countLife--;
        if (items.contains(Item.SEPULKA)) {
            countLife++;
            items.remove(Item.SEPULKA);
        }
    }

    public boolean isUndead() {
        return undead > 0;
    }

    /**
     * Bounce physics: speedY gains g each move. When y passes the ground line, y is clamped and
     * speedY becomes -speedY + r. Falling at 8 therefore rebounds at -7, so each bounce is lower.
     * Once the result is 0 or more, the bounce is over and the next call runs restore.
     */
    private void deadMove() {
        if (stop_dead) {
            restore();
            return;
        }
        speedY += g;
        y += speedY;
        int newX = x + speedX;
        if (y > y_dead) {
            y = y_dead;
            speedY = -speedY + r;
            if (speedY >= 0)
                stop_dead = true;
        }
        // The horizontal check uses the ground line, not the current height. speedX is 0 from
        // die(), so this step does not move the player sideways.
        if (level.inTest(newX, y_dead)) {
            x = newX;
        } else {
            speedX = -speedX;
        }
    }

    /**
     * The tile comes from dividing the pixel position by 32. The button sound plays only when the
     * position differs from last_x/last_y, so standing still on a button does not replay it.
     * Trigger tiles with a non-negative index fire level.action each time this runs on them.
     */
    private void setFloor() {
        lastFloor = level.grid[x / 32][y / 32];
        boolean arrived = last_x != x || last_y != y;
        if (arrived && lastFloor.getType() == TypeFloor.BUTTON) {
            audio.play(BUTTON_SOUND);
        }
        if (lastFloor.getIndex() >= 0) {
            switch (lastFloor.getType()) {
                case E_DOWN:
                case E_LEFT:
                case E_RIGHT:
                case E_UP:
                case POL:
                case POL_LED:
                case BUTTON:
                    level.action(lastFloor.getIndex());
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Resets the state for one level but keeps lives and money. The shared key list is cleared
     * through the level parameter before the field is assigned. setFloor runs last because it
     * needs this.level.
     */
    public void init(Level level, int x, int y, DistanceRule checkDistance) {
        this.x = x;
        this.y = y;
        this.checkDistance = checkDistance;
        alive = true;
        lose_game = false;
        speedTime = 0;
        remainingShieldTimeMs = new AtomicInteger(0);
        undead = UNDEAD_PERIOD;
        direction = Direction.STOP;
        lastDirection = Direction.DOWN;
        stopPlayer();
        items.clear();
        level.getCommonItems().clear();
        this.level = level;
        setFloor();
    }

    @Override
    public void stopPlayer() {
        directions.clear();
    }

    public Direction getDirection() {
        return direction;
    }

    public void setPos(int xx, int yy) {
    }

    /**
     * A dead player shows the death sprite. A return of -1 hides the sprite while blink is between
     * 6 and 10. Facing follows lastDirection, so a player who stops keeps the last walking sprite.
     */
    @Override
    public int getIdSprite() {
        if (!isAlive())
            return spr_die;
        if (undead > 0 && blink > (BLINK_PERIOD / 2))
            return -1;
        int index = spr_down;
        switch (lastDirection) {
        case LEFT:
            index = spr_left;
            break;
        case RIGHT:
            index = spr_right;
            break;
        case UP:
            index = spr_up;
            break;
        case DOWN:
            index = spr_down;
            break;
        default:
            break;
        }
        return index;
    }

    public int getPlayerIcon() {
        return spr_down;
    }

    /**
     * Returns false when the item must stay on the floor: a shield while the current one is not
     * expiring, or a fourth bomb or bowling ball. Coins add a life on every hundredth coin, so the
     * count going from 99 to 100 gives one. Keys go to the level's shared list, not to this
     * player. NOITEM is accepted without doing anything.
     */
    @Override
    public boolean addItem(Item item) {
        if (item != Item.NOITEM)
            switch (item) {
            case DIAMANT:
                level.diamant_picked();
                level.setActor(new Moneta(x, y, 54));
                audio.play("get_diamond");
                break;
            case MONEY:
                level.setActor(new Moneta(x, y));
                money++;
                if ((money % 100) == 0)
                    countLife++;
                audio.play("get_coin");
                break;
            case SEPULKA:
                countLife++;
                audio.play("bonus_collect");
                break;
            case HOUR_GLASS:
                gameEvents.onGameEvent(EventGame.HOUR_GLASS_COLLECTED);
                audio.play("bonus_collect");
                break;
            case RUNNER:
                // A runner starts the speed timer only when no RUNNER is in the inventory. The
                // runner item itself is not added here.
                if (!items.contains(Item.RUNNER))
                    upSpeed(TIME_FOR_SPEED);
                break;
            case SHIELD:
                if (!canTakeShield())
                    return false;
                remainingShieldTimeMs.set(TIME_FOR_SHIELD);
                audio.play("bonus_collect");
                if (!items.contains(Item.SHIELD))
                    items.add(item);
                break;
            case MAGNET:
                gameEvents.onGameEvent(EventGame.MAGNET_COLLECTED);
                audio.play("bonus_collect");
                break;
            case KEY_BLUE:
            case KEY_GREEN:
            case KEY_RED:
            case KEY_YELLOW:
                level.getCommonItems().add(item);
                audio.play("key");
                break;
            case BOMB:
                if (countItems(Item.BOMB) >= 3)
                    return false;
                audio.play("get_ball");
                items.add(item);
                break;
            case BOWLBALL:
                if (countItems(Item.BOWLBALL) >= 3)
                    return false;
                audio.play("get_ball");
                items.add(item);
                break;
            default:
                items.add(item);
            }
        return true;
    }

    int countItems(Item item) {
        int count = 0;
        for (Item i : this.items) {
            if (i == item) {
                count += 1;
            }
        }
        return count;
    }

    /**
     * Runs one step for this player. savePosition comes first so that restorePosition can undo the
     * step. The shield loses 40 ms per call and is clamped at 0. At 0, one SHIELD leaves the
     * inventory, and if another is still held the time is refilled. A throw waits for 16-pixel
     * alignment, but a bomb drops at any position.
     */
    @Override
    public void move() {
        savePosition();

        if (!isAlive()) {
            deadMove();
            return;
        }
        tickHints();
        if (undead > 0) {
            undead--;
            blink--;
            if (blink <= 0)
                blink = BLINK_PERIOD;
        }
        run();
        if (remainingShieldTimeMs.get() > 0)
            if (remainingShieldTimeMs.addAndGet(-40) < 0)
                remainingShieldTimeMs.set(0);
        if (remainingShieldTimeMs.get() == 0) {
            items.remove(Item.SHIELD);
            if (items.contains(Item.SHIELD))
                remainingShieldTimeMs.addAndGet(TIME_FOR_SHIELD);
        }
        if (x % 16 == 0 && y % 16 == 0 && popThrowRequest()) {
            throwBall();
        }
        if (popBombRequest()) {
            putBomb();
        }
        isChanged = false;
        if (x % 32 == 0 && y % 32 == 0) {
            Floor floor = level.grid[x / 32][y / 32];
            for (;;) { // Pick up items from the floor until it is empty or an item is refused
                Item item = floor.pickUpItem();
                if (item == Item.NOITEM)
                    break;
                // A refused item goes back onto the floor and the loop stops. Without the break,
                // the same item would be picked up again forever.
                if (!addItem(item)) {
                    floor.addItem(item);
                    break;
                }
            }

            // setFloor runs before last_x/last_y are updated, so it can tell a new arrival from
            // standing still.
            setFloor();

            if (hasMagnet()) {
                magnetCollect(x / 32, y / 32);
            }

            // Speeds are cleared on every tile, so the player stops unless a direction is chosen
            // below.
            speedX = 0;
            speedY = 0;
            // Изменились ли координаты игрока ?
            if ((last_x != x || last_y != y))
                isChanged = true;
            last_x = x;
            last_y = y;
            boolean skip_control = false;
            // Conveyor tiles override input only while the player is moving. A stopped player is
            // steered by the direction stack.
            if (direction != Direction.STOP) {
                skip_control = true;
                switch (lastFloor.getType()) {
                case E_DOWN:
                    direction = Direction.DOWN;
                    break;
                case E_LEFT:
                    direction = Direction.LEFT;
                    break;
                case E_RIGHT:
                    direction = Direction.RIGHT;
                    break;
                case E_UP:
                    direction = Direction.UP;
                    break;
                // POL_LED keeps the direction from the previous tile, so the player slides across
                // it without reading input.
                case POL_LED:
                    break;
                default:
                    skip_control = false;
                }
            }
            if (!skip_control) {
                if (directions.empty()) {
                    direction = Direction.STOP;
                } else {
                    direction = directions.peek();
                }
            }
            switch (direction) {
            case LEFT:
                speedX = -speed;
                break;
            case RIGHT:
                speedX = +speed;
                break;
            case UP:
                speedY = -speed;
                break;
            case DOWN:
                speedY = +speed;
                break;
            default:
            }
            if (direction != Direction.STOP)
                lastDirection = direction;
            // A failed distance rule cancels this step's speed, but the direction and facing stay
            // set.
            if (!checkDistance.test(this)) {
                speedX = 0;
                speedY = 0;
            }
        }
        int newX = x + speedX;
        int newY = y + speedY;

        Floor floor = null;
        if (level.inTest(newX, newY)) {
            x = newX;
            y = newY;
        } else {
            // When the step is rejected, problemFloor is read as the tile that blocked it. A null
            // value simply stops the player.
            floor = level.problemFloor;
            if (floor != null)
                switch (floor.getType()) {
                case STENA_FIRE:
                    // A fire wall kills the player unless a shield is active, and it stops the
                    // player either way.
                    if (!isShield())
                        die();
                    direction = Direction.STOP;
                    break;
                default:
                    boolean open = false;
                    List<Item> team_keys = level.getCommonItems();
                    // The first shared key that opens this obstacle is used up. The loop breaks
                    // right after the removal, so the shifted indexes are never read.
                    for (int i = 0; i < team_keys.size(); i++) {
                        if (floor.open(team_keys.get(i))) {
                            audio.play("door");
                            team_keys.remove(i);
                            open = true;
                            level.openProblem();
                            break;
                        }
                    }
                    if (!open) {
                        direction = Direction.STOP;
                    }
                }
            else
                direction = Direction.STOP;
        }
    }

    /**
     * The speed timer counts down once per move. When it expires, one RUNNER is removed. If
     * another is still held, the timer restarts at 500; otherwise downSpeed runs.
     */
    private void run() {
        if (speedTime > 0) {
            speedTime--;
            if (speedTime == 0) {
                items.remove(Item.RUNNER);
                if (!items.contains(Item.RUNNER)) {
                    downSpeed();
                } else {
                    speedTime = TIME_FOR_SPEED;
                }
            }
        }
    }

    /**
     * Sets the timer that run() counts down before calling the speed hook.
     */
    public void upSpeed(int tick) {
        speedTime = tick;
        upSpeed();
    }

    @Override
    public void upSpeed() {
    }

    @Override
    public void downSpeed() {
    }

    @Override
    public boolean isAlive() {
        return alive;
    }

    @Override
    public Rect getRectangle() {
        return new Rect(x, y, 32, 32);
    }

    public int getLX() {
        return x / 32;
    }

    public int getLY() {
        return y / 32;
    }

    public Direction getLastDirection() {
        return lastDirection;
    }

    @Override
    public void postDirection(Direction direction) {
        directions.push(direction);
    }

    /**
     * Every copy of the direction is removed, because repeated presses can push it more than once.
     * After that, the top of the stack falls back to a key that is still held.
     */
    @Override
    public void removeDirection(Direction direction) {
        while (directions.remove(direction))
            ;
    }

    @Override
    public void dropBombRequest() {
        bombRequest.set(true);
    }

    /**
     * Takes the first bomb in the inventory and places it at the exact pixel position, which need
     * not be tile-aligned. Placing a bomb switches the bomb hint off.
     */
    private void putBomb() {
        int iBomb;

        if (items == null)
            return;
        iBomb = items.indexOf(Item.BOMB);
        if (iBomb >= 0) {
            hintBomb = false;
            items.remove(iBomb);
            level.setActor(new BombBall(x, y, level));
            audio.play("set_bomb");
        }
    }

    /**
     * Takes a bowling ball from the inventory and launches it one tile ahead in lastDirection at
     * 16 pixels per move, twice the walking speed. With no ball it returns without doing anything.
     */
    public void throwBall() {
        int sx = 0, sy = 0, dx = 0, dy = 0;
        int bowlIndex = items.indexOf(Item.BOWLBALL);
        int otherIndex = -1;

        // Take the earliest of the two indexes that exist
        int ti = 0;
        if (bowlIndex >= 0 && otherIndex >= 0) {
            ti = Math.min(bowlIndex, otherIndex);
        } else {
            ti = Math.max(bowlIndex, otherIndex);
        }
        if (ti < 0) {
            return;
        }
        // The ball is removed before the free-tile check. If the check fails it is added back at
        // the end of the list, which changes the inventory order.
        Item throwItem = items.get(ti);
        hintBowl = false;
        items.remove(throwItem);
        switch (lastDirection) {
        case LEFT:
            sx = -2 * speed;
            dx = -1;
            break;
        case RIGHT:
            sx = +2 * speed;
            dx = +1;
            break;
        case UP:
            sy = -2 * speed;
            dy = -1;
            break;
        case DOWN:
            sy = +2 * speed;
            dy = +1;
            break;
        default:
        }
        // Is the tile one step ahead free for the ball?
        if (level.inTest(x + dx * 32, y + dy * 32)) {
            BowlBall bb = new BowlBall(x + dx * 32, y + dy * 32, level);
            bb.setSpeed(sx, sy);
            level.setActor(bb);
            audio.play("throw");
        } else {
            items.add(throwItem);
        }
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getY() {
        return y;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    /**
     * Set in die() so that the camera stays on the spot of death instead of following the bounce.
     */
    private Transit.Point lastAlivePosition;

    public Transit.Point getPosition() {
        return new Transit.Point(x, y);
    }

    public Transit.Point getCameraPosition() {
        if (alive || lastAlivePosition == null)
            return new Transit.Point(x, y);
        return lastAlivePosition;
    }

    /**
     * Center of the 32-pixel player box.
     */
    @Override
    public int getCX() {
        return x + 16;
    }

    @Override
    public int getCY() {
        return y + 16;
    }

    public Point getLPoint() {
        return new Point(x / 32, y / 32);
    }

    /**
     * Always returns false, whatever the alive flag says; the death state is read through isAlive.
     */
    @Override
    public boolean isDead() {
        return false;
    }

    public boolean isShield() {
        return remainingShieldTimeMs.get() > 0;
    }

    /**
     * Expiring means between 1 and 2999 ms of shield are left.
     */
    public boolean isShieldExpiring() {
        int remaining = remainingShieldTimeMs.get();
        return remaining > 0 && remaining < TIME_WARNING_SHIELD;
    }

    /**
     * A new shield can be taken only when none is active or the current one is expiring. This
     * keeps a fresh shield from being picked up and wasted.
     */
    public boolean canTakeShield() {
        return remainingShieldTimeMs.get() == 0 || isShieldExpiring();
    }

    public boolean isShieldVisible() {
        return getShieldAlpha() > 0f;
    }

    /**
     * Fully visible until 3000 ms remain, then fades linearly: at 1500 ms the alpha is 0.5.
     */
    public float getShieldAlpha() {
        int remaining = remainingShieldTimeMs.get();
        if (remaining <= 0) {
            return 0f;
        }
        if (remaining >= TIME_WARNING_SHIELD) {
            return 1f;
        }
        return remaining / (float) TIME_WARNING_SHIELD;
    }

    /**
     * Clears alive without going through die(), so lastAlivePosition, y_dead and the bounce speeds
     * keep their earlier values.
     */
    public void disable() {
        alive = false;
    }

    @Override
    public void setThrow() {
        Engine.setFlagStepGame();
        // move consumes the flag, but only at 16-pixel alignment while a bowling ball is held.
        throwRequest.set(true);
    }

    public boolean isChanged() {
        return isChanged;
    }

    /**
     * A dead player with countLife 0 counts as out of the game.
     */
    public boolean inGame() {
        return alive || countLife > 0;
    }

    public void savePosition() {
        oldX = x;
        oldY = y;
    }

    public void restorePosition() {
        x = oldX;
        y = oldY;
    }

    boolean popThrowRequest() {
        return throwRequest.getAndSet(false);
    }

    boolean popBombRequest() {
        return bombRequest.getAndSet(false);
    }

    /**
     * Each counter advances only while its hint shows, which means the item is held. The hint
     * flags start true and are never set back to true after being switched off.
     */
    void tickHints() {
        if (isHintBowl() && ++hintBowlTicks >= HINT_TICKS)
            hintBowl = false;
        if (isHintBomb() && ++hintBombTicks >= HINT_TICKS)
            hintBomb = false;
    }

    boolean isHintBowl() {
        return hintBowl && items.contains(Item.BOWLBALL);
    }

    boolean isHintBomb() {
        return hintBomb && items.contains(Item.BOMB);
    }

    public void setCountLife(int countLife) {
        this.countLife = countLife;
    }

    public int getCountLife() {
        return countLife;
    }

    public Integer getMoney() {
        return money;
    }

    public void setMoney(Integer money) {
        this.money = money;
    }

    /**
     * Returns false before init, because the level is still null then.
     */
    public boolean hasMagnet() {
        return level != null && level.clock().isMagnetActive();
    }

    /**
     * Looks at the eight tiles around the player, not the player's own tile. The top item of each
     * tile is lifted and handed to a MagnetItem actor aimed at this player. A shield is left in
     * place when canTakeShield() is false.
     */
    void magnetCollect(int lx, int ly) {
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                if (dx == 0 && dy == 0)
                    continue;
                Floor adj = level.getFloor(lx + dx, ly + dy);
                if (adj != null) {
                    Item adjItem = adj.getLastItem();
                    if (adjItem != Item.NOITEM && !(adjItem == Item.SHIELD && !canTakeShield()))
                        {
                        Item picked = adj.pickUpItem();
                        level.setActor(new MagnetItem(picked, adj, this));
                    }
                }
            }
        }
    }

    /**
     * Prepares a silent revival of a player who lost the game. lose_game is cleared so the next
     * restore runs, and countLife 1 drops to 0 there, which is still 0 or more, so the player
     * comes back alive.
     */
    public void resurrect() {
        lose_game = false;
        countLife = 1;
        silentRestore = true;
    }

    public int getSpeedX() { return speedX; }
    public int getSpeedY() { return speedY; }
}
