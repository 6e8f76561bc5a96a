/*
 * A type whose single method gives its Rect for collision checks.
 */
package valvomex;

public interface Collisionate {
    Rect getRectangle();
}
