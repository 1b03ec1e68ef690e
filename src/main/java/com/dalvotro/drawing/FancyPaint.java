/*
 * Declares, as nested enums, the shape, effect and tool choices used by the drawing screen.
 */
package com.dalvotro.drawing;

public interface FancyPaint {

    public enum Shape {
        Path,
        Line,
        Rectangle,
        RoundRectangle,
        Ellipse,
        Circle,
        Arrow;
        /**
         * Indexes constants by declaration order, so 0 gives Path and 6 gives Arrow.
         */
        public static Shape convert(int value) {
            Shape[] shape = Shape.class.getEnumConstants();
            return shape[value];
        }
    }

    public enum Effect {
        Normal,
        Smiley,
        Text,
        Fill
    }

    public enum Tool {
        Foreground,
        Background,
        Camera,
        Insert,
        Save,
        Shape,
        Smiley,
        Text,

        Erase,
        Fill,
    }

}
