/*
 * Contract for a game object: a per-tick move, pixel position, collision rectangle, sprite id and
 * frame, alive and dead state, an optional death animation and item, and a collision callback.
 */
package valvomex;

public interface Actor{
    void move();

    default void die(){ }
    // sprite manager
    default int getIdSprite() { return -1; }
    default int getFrame() { return 0; }

    boolean isAlive();
    boolean isDead();

    int getX();
    int getY();

    Rect getRectangle();
    // count_dead последний этап анимации
    default DeadDance getDance(){ return null; }

    default Item getSelfItem(){ return Item.NOITEM; }

    default void onCollision(Actor other){ }
}
