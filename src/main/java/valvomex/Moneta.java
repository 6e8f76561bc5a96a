/*
 * A coin actor with two modes chosen by constructor. With a level, it counts moves and places a
 * MONEY item at its x and y when step reaches count_step. Without one, it only moves its DeadDance
 * and counts as dead once getCountRip is zero.
 */
package valvomex;

import java.util.Random;

public class Moneta implements Actor {
    int x, y;
    int step = 0;
    int frame = 0;
    /**
     * Static, so every coin shares the frame count set by setSprite.
     */
    static int count_step = 1;
    Level level = null;
    private DeadDance deadDance = null;
    public Moneta(int x, int y, Level level) {
        this.x = x;
        this.y = y;
        this.level = level; 
    }
    public Moneta(int x, int y) {
        this.x = x;
        this.y = y;

        deadDance = new DanceDrop(x,y,0,0, 53);
    }
    
    public Moneta(int x, int y, int sprite) {
        this.x = x;
        this.y = y;
        
        setRandomDead(sprite);
    }
    
    @Override
    public void move() {
        step++;
        frame++;
        frame %= count_step;
        if (level != null)
        {
            // Equality fires once. die sets step to count_step, so the next move makes it
            // count_step + 1 and places no item.
            if (step == count_step) {
                level.setItem(x, y, Item.MONEY);
            }
        }
        else
        {
            if (deadDance != null)
                deadDance.move();
        }
    }

    @Override
    public void die() {
        step = count_step;
    }
    @Override
    public int getIdSprite() {
        return 51;
    }

    @Override
    public boolean isAlive() {
        // Stays alive through the move that places the item: with count_step 4, moves 1 to 4 keep
        // it alive.
        if (level != null)
        return (step <= count_step );
        else
            return false;
    }

    @Override
    public boolean isDead() {
        if (level != null) {
            return (step > count_step);
        }
        else
        {
            return deadDance.getCountRip() == 0;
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

    @Override
    public Rect getRectangle() {
        if (level != null)
        return new Rect(x+4, y+4, 24, 24);
        else
            return new Rect(0, 0, 0, 0);
    }

    @Override
    public int getFrame() {
        return frame;
    }

    @Override
    public DeadDance getDance() {
        return deadDance;
    }

    @Override
    public Item getSelfItem() {
        return Item.MONEY;
    }

    /**
     * Chooses one of three dance kinds with equal chance, each starting at the coin's position
     * with the given sprite.
     */
    void setRandomDead(int idDead)
    {
        Random rnd = new Random();
        switch (rnd.nextInt(3))
        {
            case 0 -> deadDance = new DanceRomb(x,y,0,0, idDead);
            case 1 -> deadDance = new DanceDrop(x,y,0,0, idDead);
            case 2 -> deadDance = new DanceCross(x,y,0,0, idDead);
        }
    }


    public static void setSprite(Sprite sprite)
    {
        count_step = sprite.countFrames;
    }
}
