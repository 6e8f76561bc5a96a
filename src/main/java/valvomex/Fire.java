/*
 * Flame enemy that moves straight along one axis and reverses at any obstacle, without grid
 * snapping. It cannot be killed: die does nothing and isKillable is false. A second constructor
 * spawns a flame at a parent's cell, heading the parent's way on the parent's axis.
 */
package valvomex;

public class Fire extends Enemy {
    public boolean vertical;

    public Fire(Level level, int lx, int ly, boolean vertical) {
        this.vertical = vertical;
        speed = 2;
        if (vertical) {
            speedY = 2;
        } else {
            speedX = 2;
        }
        posX = lx * 32;
        posY = ly * 32;
        this.level = level;
        typeEnemy = TypeEnemy.FLAME;
        setSprite(level.sprites().byName("FIRE"));
    }

    public Fire(Level level, Enemy parent) {
        speed = 2;
        // A parent with zero horizontal speed counts as vertical; if it also has zero vertical
        // speed, the flame heads up (speedY -2).
        vertical = (parent.speedX == 0);
        if (vertical) {
            if (parent.speedY > 0) {
                speedY = speed;
            } else {
                speedY = -speed;
            }
        } else {
            if (parent.speedX > 0) {
                speedX = speed;
            } else {
                speedX = -speed;
            }
        }
        posX = parent.getLX() * 32;
        posY = parent.getLY() * 32;
        this.level = level;
        typeEnemy = TypeEnemy.FLAME;
        setSprite(level.sprites().byName("FIRE"));
    }

    @Override
    public int getIdSprite() {
        return id;
    }

    @Override
    public void move() {
        animation();
        // Unlike the base move, there is no grid snapping; a blocked tick reverses both components
        // without moving.
        int newX = posX + speedX / level.clock().speedDivider();
        int newY = posY + speedY / level.clock().speedDivider();

        if (level.inTest(newX, newY)) {
            posX = newX;
            posY = newY;
        } else {
            speedX = -speedX;
            speedY = -speedY;
        }
    }

    @Override
    public void die() {
    }

    @Override
    public boolean isKillable() {
        return false;
    }

    @Override
    public Rect getRectangle() {
        // Narrow, tall hitbox: 16 px wide, centered in the cell, reaching from 8 px above the cell
        // to 30 px below its top.
        return new Rect(posX + 8, posY - 8, 16, 38);
    }
}
