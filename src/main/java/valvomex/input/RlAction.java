package valvomex.input;

import valvomex.Direction;
import valvomex.Item;
import valvomex.Player;

/** The discrete action space given to the reinforcement-learning controller. */
public enum RlAction {
    /**
     * Ordinals are the QPolicy action indices; reordering or inserting constants invalidates saved
     * tables.
     */
    UP, DOWN, LEFT, RIGHT, STOP, THROW, DROP_BOMB;

    /** Applies the action to the player. */
    public void apply(Player player) {
        switch (this) {
            case UP, DOWN, LEFT, RIGHT -> {
                // Stopping first makes each move start from the same state as STOP.
                player.stopPlayer();
                player.postDirection(toDirection());
            }
            case STOP -> player.stopPlayer();
            case THROW -> player.setThrow();
            case DROP_BOMB -> player.dropBombRequest();
        }
    }

    public Direction toDirection() {
        return switch (this) {
            case UP -> Direction.UP;
            case DOWN -> Direction.DOWN;
            case LEFT -> Direction.LEFT;
            case RIGHT -> Direction.RIGHT;
            default -> Direction.STOP;
        };
    }

    /** Mask of actions currently available to the player. Movement is always
     *  available; the weapon/bomb actions only when the item is in the pool. */
    public static boolean[] validMask(Player player) {
        // The mask is indexed by ordinal to match QPolicy rows built with RlAction.values().length
        // actions.
        boolean[] mask = new boolean[values().length];
        for (RlAction a : values()) mask[a.ordinal()] = true;
        mask[THROW.ordinal()] = player.items.contains(Item.BOWLBALL);
        mask[DROP_BOMB.ordinal()] = player.items.contains(Item.BOMB);
        return mask;
    }
}
