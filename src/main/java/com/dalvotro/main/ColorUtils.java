package com.dalvotro.main;

import java.util.Locale;

import harmony.java.awt.Color;

/** Maps HTML/CSS colour names, as in &lt;font color="red"&gt;, to colours. */
public class ColorUtils {

    /** The colour of that name, in any case, or null for an unknown name. */
    public Color getColorFromName(String name) {
        try {
            // PDFjet names the CSS colours as int constants of com.pdfjet.Color
            return new Color(com.pdfjet.Color.class.getField(name.trim().toLowerCase(Locale.US)).getInt(null));
        } catch (NoSuchFieldException e) {
            return null;
        } catch (IllegalAccessException e) {
            return null;
        }
    }
}
