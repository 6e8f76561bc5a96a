/*
 * One-shot explosion effect that advances one frame per move. It counts as dead once the frame
 * reaches the named sprite's frame count. Its rectangle is always empty.
 */
package valvomex;

public class Boom implements Actor {
    int x, y;
    Sprite sprite;
    String name;
    int frame = 0;
    Rect rect = new Rect(0, 0, 0, 0);

    Boom(int x, int y, String name) {
        sprite = Engine.getSprite(name);
        // Drawn 32 pixels up and left of the given point.
        this.x = x - 32;
        this.y = y - 32;
    }

    @Override
    public void move() {
        frame++;
    }

    @Override
    public int getIdSprite() {
        return sprite.getId();
    }

    public int getFrame() {
        return frame;
    }

    @Override
    public boolean isAlive() {
        return frame < sprite.countFrames;
    }

    @Override
    public boolean isDead() {
        return frame >= sprite.countFrames;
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
        return rect;
    }

}
