/*
 * Loads one font from a classpath resource the first time getInstance runs, then hands out that
 * single shared instance. getInstance is synchronized, so concurrent first calls create only one
 * instance. A load failure propagates and leaves instance null, so a later call tries again.
 * getFont derives 40, 30 or 20 point sizes from the base font.
 */
package valvomex;

import java.awt.Font;
import java.awt.FontFormatException;
import java.io.IOException;
import java.io.InputStream;

public class FontFactory {
    public enum FontType {
        MEDIUM,
        SMALL,
        TINY
    }

    private static FontFactory instance;
    private final Font fontBase;

    private FontFactory() throws IOException, FontFormatException {
        try (InputStream fontStream = getClass().getResourceAsStream("/spongeboy.otf")) {
            assert fontStream != null;
            fontBase = Font.createFont(Font.TRUETYPE_FONT, fontStream);
        }
    }

    public static synchronized FontFactory getInstance() throws IOException, FontFormatException {
        if (instance == null) {
            instance = new FontFactory();
        }

        return instance;
    }

    public Font getFont(FontType fontType) {
        return switch (fontType) {
            case MEDIUM -> fontBase.deriveFont(40.0f);
            case SMALL -> fontBase.deriveFont(30.0f);
            case TINY -> fontBase.deriveFont(20.0f);
            default -> fontBase;
        };
    }
}
