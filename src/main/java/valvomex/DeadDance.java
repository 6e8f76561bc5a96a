/*
 * Contract for a death animation: indexed pieces with sprite and position, advanced by move().
 */
package valvomex;

public interface DeadDance {
    public int getCountRip();
    public int getSpriteRip(int i);
    public int getRipX(int i);
    public int getRipY(int i);
    public void move();
}
