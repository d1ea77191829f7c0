/*
 * Static helpers that read a colour, a font and a point list from Config attributes. Each returns
 * the given default, or null for points, when the attribute is absent, and throws ConfigException
 * when the value has the wrong number of parts.
 */
package prirotor.map;

import android.graphics.Typeface;

import com.app.encoding.StringUtils;
import prirotor.coords.PointBuffer;
import prirotor.config.Config;
import prirotor.config.ConfigException;
import prirotor.map.draw.TextStyle;

public final class StyleParser {

    /**
     * Components are not masked, so each is expected in 0..255; for example 255, 0, 0, 255 gives
     * 0xFFFF0000.
     */
    private static int packArgb(int red, int green, int blue, int alpha) { return (alpha << 24) | (red << 16) | (green << 8) | blue; }

    /**
     * Accepts "transparent", "r g b a" or "r g b"; for example "10 20 30" gets alpha 255 and packs
     * to 0xFF0A141E. Non-integer parts raise NumberFormatException from Integer.parseInt.
     */
    public static int parseColor(Config config, String attributeName, int defaultValue) throws ConfigException {
        if (config.hasAttribute(attributeName)) {
            String colorString = config.getString(attributeName);
            int color = defaultValue;
            if (colorString.equals("transparent")) {
                color = packArgb(0, 0, 0, 0);
            } else {
                String[] parts = StringUtils.split(colorString, ' ');
                if (parts.length == 4) {
                    color = packArgb(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]),
                            Integer.parseInt(parts[2]), Integer.parseInt(parts[3]));
                } else if (parts.length == 3) {
                    color = packArgb(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]),
                            Integer.parseInt(parts[2]), 255);
                } else throw new ConfigException("A color must contain 3 or 4 components");
            }
            return color;
        }
        return defaultValue;
    }

    /**
     * Expects "family-STYLE-size", for example "serif-BOLD-12". A family name that contains '-'
     * gives more than three parts and is rejected, and a non-numeric size raises
     * NumberFormatException rather than ConfigException.
     */
    public static TextStyle parseFont(Config config, String attributeName, TextStyle defaultFont) throws ConfigException {
        if (config.hasAttribute(attributeName)) {
            String[] parts = StringUtils.split(config.getString(attributeName), '-');
            if (parts.length != 3)
                throw new ConfigException("A font must contain 3 components");
            int size = Integer.parseInt(parts[2]);
            int style;
            if (parts[1].equals("PLAIN")) style = Typeface.NORMAL;
            else if (parts[1].equals("BOLD")) style = Typeface.BOLD;
            else if (parts[1].equals("ITALIC")) style = Typeface.ITALIC;
            else if (parts[1].equals("BOLD_ITALIC")) style = Typeface.BOLD_ITALIC;
            else throw new ConfigException("Unknown font style: " + parts[1]);
            return new TextStyle(Typeface.create(parts[0], style), size);
        }
        return defaultFont;
    }

    public static PointBuffer parsePoints(Config config, String attributeName) throws ConfigException {
        if (config.hasAttribute(attributeName)) {
            String[] parts = StringUtils.split(config.getString(attributeName), ' ');
            PointBuffer buffer = new PointBuffer();
            // Values are read as x y pairs, and an odd trailing value is dropped: "1 2 3" gives
            // the single point (1, 2).
            int pointCount = parts.length / 2; 
            buffer.setCount(pointCount);
            for (int i = 0; i < pointCount; i++) {
            	try {
                    buffer.setPoint(i, Double.valueOf(parts[i * 2]), Double.valueOf(parts[i * 2 + 1]));
                } catch (NumberFormatException e) {
                    // Only parse failures are turned into ConfigException here; the
                    // absent-attribute case returns null below.
                    throw new ConfigException("Non-numeric value in point array!");
                }
            }
            return buffer;
        }
        return null;
    }
}
