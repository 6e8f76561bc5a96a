package valvomex;

/**
 * Rozměry herního okna Valvomex v pixelech a průmět do hracích buněk.
 *
 * Defaultní okno je 1280×960 px. Při resize okna se cellsX/Y
 * dopočítají jako floor(width/32), respektive floor((height-48)/32)+1.
 */
public class Viewport {
    /** Defaultní šířka okna v pixelech. */
    public static final int DEFAULT_WIDTH  = 1280;
    /** Defaultní výška okna v pixelech. */
    public static final int DEFAULT_HEIGHT = 960;

    private int width   = DEFAULT_WIDTH;
    private int height  = DEFAULT_HEIGHT;
    private int cellsX  = DEFAULT_WIDTH  / 32;
    /**
     * The same row count that resize() derives for the default height.
     */
    private int cellsY  = (DEFAULT_HEIGHT - 48) / 32 + 1;

    public void resize(int width, int height) {
        this.width  = width;
        this.height = height;
        // Integer division drops partial cells, so a width of 1300 px still gives 40 columns.
        this.cellsX = width / 32;
        // The 48 px are taken off before dividing: a height of 960 gives 912 / 32 = 28, plus 1 =
        // 29 rows.
        this.cellsY = (height - 48) / 32 + 1;
    }

    public int width()  { return width;  }
    public int height() { return height; }
    public int cellsX() { return cellsX; }
    public int cellsY() { return cellsY; }
}
