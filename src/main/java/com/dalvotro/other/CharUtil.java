package com.dalvotro.other;

import java.text.Normalizer;

public class CharUtil {

    /**
     * The char as one ASCII byte (0..127): an accented letter becomes its base letter, anything
     * else outside ASCII becomes '?'.
     */
    public static int toAscii(char c) {
        if (c < 128) {
            return c;
        }
        char base = Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFD).charAt(0);
        return base < 128 ? base : '?';
    }
}
