package valvomex.input;

/**
 * Meta-action set for the composite-mode controller: instead of choosing a raw
 * direction, the learned controller picks one of these goals.
 */
public enum GoalType {
    GO_DIAMOND,
    GO_KEY,
    GO_EXIT,
    GRAB_SHIELD,
    GO_COIN,
    GO_MAGNET,
    /**
     * This goal and the two after it get no availability bit in GoalStateEncoder.
     */
    HUNT_ENEMY,
    FLEE_ENEMY,
    WANDER
}
