package valvomex;

/**
 * Предмет, притягиваемый магнитом: летит от плитки-источника к цели и при касании
 * передаётся ей. Если цель не смогла принять предмет или погибла по пути, предмет
 * возвращается на плитку-источник.
 */
public class MagnetItem implements Actor {

    /** Пикселей за шаг полёта. */
    static final int FLY_SPEED = 12;

    /** Получатель предмета: его позиция и состояние определяют полёт. */
    public interface Target {
        int getX();

        int getY();

        boolean isAlive();

        /** @return {@code false}, если цель не приняла предмет. */
        boolean addItem(Item item);
    }

    private final Item item;
    private final Floor src;
    private final Target target;
    private final int spriteId;

    private int x;
    private int y;

    private boolean collected;

    public MagnetItem(Item item, Floor src, Target target) {
        this.item = item;
        this.src = src;
        this.target = target;
        // The tile position is converted to pixels at 32 per tile. Target coordinates are compared
        // as pixels.
        this.x = src.getX() * 32;
        this.y = src.getY() * 32;
        this.spriteId = spriteIdFor(item);
    }

    @Override
    public void move() {
        if (collected) {
            return;
        }
        if (!target.isAlive()) {
            dropBack();
            return;
        }
        int dx = target.getX() - x;
        int dy = target.getY() - y;
        // dist is the larger axis distance, so each step moves that axis exactly FLY_SPEED.
        // Example: dx 40, dy 20 gives x += 12 and y += 6.
        int dist = Math.max(Math.abs(dx), Math.abs(dy));
        // Within one step the item snaps onto the target instead of overshooting.
        if (dist <= FLY_SPEED) {
            x = target.getX();
            y = target.getY();
            handoff();
            return;
        }
        x += dx * FLY_SPEED / dist;
        y += dy * FLY_SPEED / dist;
    }

    /** Вручает предмет цели либо возвращает его на плитку, если цель его не приняла. */
    private void handoff() {
        // collected is set first, so later move calls do nothing.
        collected = true;
        if (!target.addItem(item)) {
            src.addItem(item);
        }
    }

    /** Цель погибла, предмет возвращается на плитку. */
    private void dropBack() {
        collected = true;
        src.addItem(item);
    }

    @Override
    public void die() {
        // Завершает полёт, не возвращая предмет на плитку.
        collected = true;
    }

    @Override
    public boolean isAlive() {
        return !collected;
    }

    @Override
    public boolean isDead() {
        return collected;
    }

    @Override
    public int getIdSprite() {
        return spriteId;
    }

    @Override
    public int getFrame() {
        return 0;
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getY() {
        return y;
    }

    @Override
    public Rect getRectangle() {
        return new Rect(x, y, 32, 32);
    }

    @Override
    public DeadDance getDance() {
        return null;
    }

    @Override
    public Item getSelfItem() {
        return Item.NOITEM;
    }

    private static int spriteIdFor(Item item) {
        return switch (item) {
            case KEY_RED -> 11;
            case KEY_GREEN -> 12;
            case KEY_BLUE -> 13;
            case KEY_YELLOW -> 14;
            case MONEY -> 50;
            case DIAMANT -> 55;
            case BOWLBALL -> 202;
            case DIABALL -> 207;
            case BOMB -> Floor.spriteBomb;
            case RUNNER -> 203;
            case SHIELD -> 204;
            case SEPULKA -> 210;
            case MAGNET -> 205;
            // The hourglass sprite id is looked up by name when the item is created.
            case HOUR_GLASS -> Engine.getSprite("HOURGLASS").getId();
            case NOITEM -> -1;
        };
    }
}
