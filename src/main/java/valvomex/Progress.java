/*
 * Draws a loading screen: a black background, a centred "Loading" label above a horizontal bar,
 * and the bar filled in proportion to a percentage. propertyChange stores the latest "progress"
 * value from a property-change event, and draw recomputes the whole layout from the given size
 * before calling drawBar, so drawBar depends on fields that draw sets first.
 */
package valvomex;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.Graphics;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;

// прогресс загрузки игры
public class Progress implements PropertyChangeListener{
    /**
     * Treated as a percentage: drawBar fills progress*barWidth/100 pixels, so 100 fills the whole
     * bar.
     */
    int progress=0;
    int width;
    int height;
    int xMargin,barHeight,barWidth,barTop;
    private final Font font; 
    Color backgroundColor=new Color(243,181,19,255);
    Color readyColor=new Color(3,204,250,255);
    Color textColor=Color.MAGENTA;

    public Progress() throws IOException, FontFormatException {
        font = FontFactory.getInstance().getFont(FontFactory.FontType.MEDIUM);
    }

    public void load() throws IOException{

    }
    public void draw(Graphics hGraphics, int hWidth,int hHeight){
        width=hWidth;
        height=hHeight;
        // Example for 800x600: xMargin 100, barWidth 600, barHeight 50, barTop (600-50)/2 = 275.
        xMargin = width/8;
        barHeight=height/12;
        barWidth=width-xMargin*2;
        barTop=(height-barHeight)/2;

        hGraphics.setColor(Color.BLACK);
        hGraphics.fillRect(0,0,hWidth,hHeight);
        hGraphics.setColor(textColor);
        hGraphics.setFont(font);
        String loadingText = "Loading";
        Rectangle2D rect = font.getStringBounds(loadingText, hGraphics.getFontMetrics().getFontRenderContext());
        long hx=Math.round((hWidth-rect.getWidth())/2.0 +  rect.getX());
        // The bounds' y is negative (the ascent above the baseline), so the baseline lands one
        // ascent above the bar's top and the label sits above the bar.
        double  hy = barTop + rect. getY() ;
        hGraphics.drawString(loadingText,(int) hx,(int) hy);        
        drawBar(hGraphics);
    }
    public void drawBar(Graphics hGraphics){
        hGraphics.setColor(backgroundColor);
        hGraphics.fillRect(xMargin,barTop,barWidth,barHeight);
        hGraphics.setColor(readyColor);
        // Integer arithmetic: progress 50 with barWidth 600 gives 300 pixels.
        hGraphics.fillRect(xMargin,barTop,(progress*barWidth)/100,barHeight);
    }
    @Override
    public void propertyChange(PropertyChangeEvent iEvt) {
        if (iEvt.getPropertyName().contentEquals("progress")){
            // The new value is unboxed as an Integer and shows only on the next draw.
            progress = (int) iEvt.getNewValue();
        }
    }
        
}
