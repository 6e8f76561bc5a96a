package valvomex;

public class Robot extends Enemy{

    public Robot(Level hLevel, int lx, int ly) {
        setSprite(hLevel.sprites().byId(22));
        typeEnemy=TypeEnemy.TOWER;//типа вышки - т.к. она тоже раз на линии атакует Хому
        // Cell coordinates become pixels at 32 per cell, so cell 3 is pixel 96.
        posX=lx*32;
        posY=ly*32;
        level=hLevel;
        setRandomPath();
    }
    @Override
    public int getIdSprite() {
        return id;
    }
    @Override
    public void move(){
        if (!isAlive()) return;
        chaseAlongLine(false);
        super.move();
    }
}
