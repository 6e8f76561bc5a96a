package valvomex;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;

/**
 * An image drawn with its centre (centrX, centrY) at the given point and raised by top pixels. It
 * may also be a mosaic of equal width-by-height frames laid out in rows, width+space apart.
 */
public class Sprite {
    //Имя спрайта
    private String name;
    //Образ
    private Image image;
    // id 
    private Integer id = 0;
    // Ширина каждого слайда
    int width = 0;
    // Высота каждого слайда
    int height = 0;
    // Расстояние между слайдами в мозаике
    int space = 0;
    // Центр спрайта по X
    int centrX = 0;
    // Центр спрайта по Y
    int centrY = 0;
    // Отступ сверху
    int top = 0;
    // Имя файла с образом спрайта
    String filename;
    // Количество тактов в кадре
    int tickPerFrame = 1;
    // Количество кадров
    int countFrames = 0;

    public void setTickPerFrame(int tickPerFrame) {
        // Values below 1 become 1, so the tickPerFrame factor of the cycle length is never zero.
        // countFrames must still be positive, or getCurrentFrame and nextTick divide by zero.
        if (tickPerFrame<1) tickPerFrame=1;
        this.tickPerFrame = tickPerFrame;
    }

    public void setCountFrames(int countFrames) {
        this.countFrames = countFrames;
    }

    /**
     * A cycle lasts tickPerFrame*countFrames ticks. For example, with tickPerFrame 3 and
     * countFrames 4 the cycle is 12 ticks: tick 10 gives frame 3, and tick 14 wraps to 2 and gives
     * frame 0.
     */
    public int getCurrentFrame(int tick) {
        tick = tick % (tickPerFrame * countFrames);
        return tick / tickPerFrame;
    }

    /**
     * Returns to 0 after the last tick of the cycle. With a 12-tick cycle, tick 11 gives 0.
     */
    public int nextTick(int tick) {
        tick++;
        tick = tick % (tickPerFrame * countFrames);
        return tick;
    }

    public Image getImage() {
        return image;
    }

    public void setImage(Image val) {
        image = val;
    }

    public String getName() {
        return name;
    }

    public void setName(String val) {
        name = val; 
    }
 
    /**
     * The image's top-left lands at (x - centrX, y - centrY - top).
     */
    public void show(Graphics g, int x, int y) {
        x = x - centrX;
        y = y - centrY;
        g.drawImage(image, x, y - top, null);
    }

    public void showAlpha(Graphics g, int x, int y, float alpha) {
        withAlpha(g, alpha, () -> show(g, x, y));
    }

    public void showAlpha(Graphics g, int x, int y, Integer slide, float alpha) {
        withAlpha(g, alpha, () -> show(g, x, y, slide));
    }

    // Absolute-coordinate counterparts of the alpha variants above.
    public void showAbsoluteAlpha(Graphics g, int x, int y, float alpha) {
        withAlpha(g, alpha, () -> showAbsolute(g, x, y));
    }

    public void showAbsoluteAlpha(Graphics g, int x, int y, Integer slide, float alpha) {
        withAlpha(g, alpha, () -> showAbsolute(g, x, y, slide));
    }

    // Draws with the given alpha. alpha >= 1 or a non-Graphics2D context draws at full
    // opacity; alpha <= 0 draws nothing. The composite is saved and always restored.
    private static void withAlpha(Graphics g, float alpha, Runnable draw) {
        if (alpha <= 0f) return;
        // The pattern variable g2 is only read after the instanceof has matched. The short-circuit
        // || returns before that whenever it did not match.
        if (alpha >= 1f || !(g instanceof Graphics2D g2)) {
            draw.run();
            return;
        }
        // The composite is restored in finally, so a draw that throws does not leave every later
        // drawing on this context translucent.
        Composite prev = g2.getComposite();
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
        try {
            draw.run();
        } finally {
            g2.setComposite(prev);
        }
    }

    public void show(Graphics g, int x, int y, Integer slide) {
        x = x - centrX;
        y = y - centrY;
        showSlide(g, x, y - top, slide);
    }

    // Draws the whole image at ABSOLUTE screen coordinates (x,y). Unlike
    // {@link #show}, it does NOT apply this sprite's centrX/centrY offsets — the
    // caller passes the final top-left position.
    public void showAbsolute(Graphics g, int x, int y) {
        g.drawImage(image, x, y - top, null); // only the `top` offset is applied
    }

    // Draws the whole image scaled to width×height at ABSOLUTE (x,y), applying the
    // `top` offset.
    public void showAbsolute(Graphics g, int x, int y, int width, int height) {
        g.drawImage(image, x, y - top, width, height, null);
    }

    // Absolute-coordinate counterpart of {@link #show(Graphics,int,int,Integer)}: draws
    // frame {@code slide} of the mosaic at ABSOLUTE (x,y) without the dx/dy offsets.
    public void showAbsolute(Graphics g, int x, int y, Integer slide) {
        showSlide(g, x, y - top, slide);
    }

    // Absolute-coordinate, SCALED counterpart of {@link #showAbsolute(Graphics,int,int,Integer)}:
    // draws frame {@code slide} of the mosaic stretched to dw x dh at ABSOLUTE (x,y)
    // with no dx/dy offsets. Without a frame the whole image is scaled.
    public void showAbsolute(Graphics g, int x, int y, int dw, int dh, Integer slide) {
        int yy = y - top;
        int step = width + space;
        if (slide != null && step != 0) {
            // A frame index at or past countFrames is reported and replaced by frame 0. This
            // matches showSlide.
            if (slide >= countFrames) {
                System.err.println("Invalid frame requested [" + slide + "] in sprite " + name);
                slide = 0;
            }
            // Frames are numbered row by row, and framesPerRow is the number of frames per row. For
            // example, an image 100 wide with width 30 and space 2 gives step 32 and 3 per row, so
            // slide 4 is column 1, row 1, with source x 32..62. The image must be at least step
            // pixels wide, or framesPerRow is 0 and the modulo throws.
            int framesPerRow = getImageWidth() / step;
            int x1 = slide % framesPerRow;
            int y1 = slide / framesPerRow;
            g.drawImage(image, x, yy, x + dw, yy + dh,
                    x1 * step, y1 * (height + space), x1 * step + width, y1 * (height + space) + height, null);
        } else {
            // This drawImage overload stretches the whole image to dw by dh.
            g.drawImage(image, x, yy, dw, dh, null);
        }
    }

    /**
     * A null slide, or a sprite with no frame size (width+space == 0), draws the whole image
     * unscaled.
     */
    private void showSlide(Graphics g, int x, int y, Integer slide) {
        if (slide == null) {
            g.drawImage(image, x, y, null);
            return;
        }
        if (slide >= countFrames) {
            System.err.println("Invalid frame requested [" + slide + "] in sprite " + name);
            slide = 0;
        }
        int step = width+space;
        if (step == 0) {
            g.drawImage(image, x, y, null);
            return;
        }
        int framesPerRow = getImageWidth()/step;
        int x1 = slide % framesPerRow;
        int y1 = slide / framesPerRow;
        g.drawImage(image, x, y, x + width, y + height,
                x1*step, y1*(height+space), x1*step+width, y1*(height+space)+height, null);
    }

    /**
     * Images up to 128 pixels high are a grid four tiles wide. For example, number 6 is column 2,
     * row 1, with its source at (2*width, height). Taller images take their tile positions from
     * points. A negative number draws nothing.
     */
    public void showAsTile(Graphics g, int x, int y, int number) {
        x = x - centrX; 
        y = y - centrY; 
        if (number<0) return;
        // On this path number must be below points.length (16).
        if (getImageHeight()>128) {
            showAsBigTile(g, x, y, number);
            return;
        }
        int sx = number % 4; 
        int sy = number / 4;
        sx = sx * width;
        sy = sy * height;
        g.drawImage(image, x, y, x + width, y + height, sx, sy, sx + width, sy + height, null);
    }

    /**
     * Draws one quadrant of a tile at (x,y). The tile is located in the mosaic
     * the same way as in {@link #showAsTile}; only the selected quarter of it
     * is drawn, at the matching quarter of the tile's on-screen cell.
     * qx/qy select the quadrant (0 = left/top, 1 = right/bottom of the tile).
     */
    public void showTileQuadrant(Graphics g, int x, int y, int number, int qx, int qy) {
        if (number < 0 || image == null) return;
        // Halves round down, so with an odd width or height the last pixel column or row of the
        // tile is not drawn.
        int tw = width / 2, th = height / 2;       // quadrant size
        int dx = x - centrX + qx * tw;             // quadrant on-screen position
        int dy = y - centrY + qy * th;
        int gx, gy;                                // tile top-left within the mosaic
        if (getImageHeight() > 128) {
            gx = points[number][0][0];
            gy = points[number][0][1];
        } else {
            gx = (number % 4) * width;
            gy = (number / 4) * height;
        }
        gx += qx * tw;                             // pick the requested quadrant
        gy += qy * th;
        g.drawImage(image, dx, dy, dx + tw, dy + th, gx, gy, gx + tw, gy + th, null);
    }


    /**
     * Draws a rectangular region of this sprite's image (sourceX/sourceY/w/h)
     * into a destination rectangle of the same size at (x,y).
     */
    public void showRegion(Graphics g, int x, int y, int sourceX, int sourceY, int w, int h) {
        if (image == null) return;
        g.drawImage(image, x, y, x + w, y + h, sourceX, sourceY, sourceX + w, sourceY + h, null);
    }
    /**
     * Indexed by tile number. The first pair of each entry is the source top-left corner of that
     * tile in a tall mosaic, and only [0] is read.
     */
    int[][][] points = {{{16,112}},{{48,80}},{{16,80}},{{48,208}},
        {{80,80}},{{16,16}},{{16,48}},{{176,48}},{{80,16}},{{144,112}},{{208,16}},{{48,48}},
        {{48,16}},{{48,176}},{{176,176}},{{112,112}}   };

    private void showAsBigTile(Graphics g, int x, int y, int tileIndex) {
        int sx = points[tileIndex][0][0];
        int sy = points[tileIndex][0][1];
        g.drawImage(image, x, y, x + width, y + height, sx, sy, sx + width, sy + height, null);
    }
    public void setId(int val) {
        id = val;
    }
    public int getId() {
        return id;
    }
    public int getImageWidth() {
        // Requires a non-null image. AWT returns -1 while the image's size is not yet known.
        return image.getWidth(null);
    }
    public int getImageHeight() {
        return image.getHeight(null);
    }
    public int getCountFrames() {
        return countFrames;
    }

    public void setTop(int top) {
        this.top = top;
    }
}
