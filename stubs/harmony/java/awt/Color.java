/*
 * Stand-in for harmony.java.awt.Color, a repackaged Apache Harmony AWT subset that no registry
 * here serves. Only what the PDF code uses: the constants, decode, getRGB and value equality.
 */
package harmony.java.awt;

public class Color {

    public static final Color WHITE = new Color(255, 255, 255);
    public static final Color LIGHT_GRAY = new Color(192, 192, 192);
    public static final Color DARK_GRAY = new Color(64, 64, 64);
    public static final Color BLACK = new Color(0, 0, 0);
    public static final Color RED = new Color(255, 0, 0);

    private final int argb;

    /** An opaque colour from 0xRRGGBB. */
    public Color(int rgb) {
        argb = 0xff000000 | rgb;
    }

    public Color(int r, int g, int b) {
        this(((r & 0xff) << 16) | ((g & 0xff) << 8) | (b & 0xff));
    }

    /** Decimal (also negative), "0x", "0X" or "#" hexadecimal, or "0" octal, as Integer.decode. */
    public static Color decode(String s) throws NumberFormatException {
        return new Color(Integer.decode(s).intValue());
    }

    /** ARGB, alpha always 0xff, so the value is negative. */
    public int getRGB() {
        return argb;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Color && ((Color) o).argb == argb;
    }

    @Override
    public int hashCode() {
        return argb;
    }
}
