package com.dalvotro.main;

public class StringUtils {

    /** Trims the string and collapses each run of interior whitespace into one space. */
    public static String itrim(String s) {
        return s.trim().replaceAll("\\s+", " ");
    }
}
