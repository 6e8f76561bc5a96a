/*
 * Commands an input source sends to a player: held directions, bomb and throw requests, speed
 * hooks, death, and center coordinates.
 */
package valvomex;

public interface PlayerControl {

    void postDirection(Direction direction);

    void removeDirection(Direction direction);

    void stopPlayer();

    void dropBombRequest();

    void setThrow();

    void upSpeed();

    void downSpeed();

    void die();

    int getCX();

    int getCY();
}
