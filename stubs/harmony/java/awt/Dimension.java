/*
 * Stand-in for harmony.java.awt.Dimension, a repackaged Apache Harmony AWT subset that no registry
 * here serves: a width and a height.
 */
package harmony.java.awt;

public class Dimension {

    public int width;
    public int height;

    public Dimension(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
