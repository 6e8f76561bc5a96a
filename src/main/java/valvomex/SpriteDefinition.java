package valvomex;

/**
 * One sprite parsed from sprites.lst. Plain data, no checking.
 */
public class SpriteDefinition {

    /**
     * Line of the [SPRITE] header, used when reporting problems with this sprite.
     */
    public int sourceLine;
    public String name;
    /**
     * Stays null when no valid id line was given.
     */
    public Integer id;
    public String filename;

    public int width;
    public int height;
    public int space;
    public int centrX;
    public int centrY;
    public int top;
    public int countFrames;
    public int tickPerFrame = 1;
}
