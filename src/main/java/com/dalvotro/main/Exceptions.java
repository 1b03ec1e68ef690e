package com.dalvotro.main;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Date;

import android.util.Log;

/**
 * Logs caught exceptions, and once setLogPath has run also appends them to a log file there.
 * Called from catch blocks, so it never throws.
 */
public class Exceptions {

    private static final String TAG = "dalvotro";
    private static final String LOG_FILE = "error.log";

    private static File logFile;

    public static synchronized void setLogPath(String dir) {
        logFile = dir == null ? null : new File(dir, LOG_FILE);
    }

    public static synchronized void printStackTrace(Throwable t) {
        try {
            Log.e(TAG, String.valueOf(t), t);
            if (logFile != null) {
                PrintWriter out = new PrintWriter(new FileWriter(logFile, true));
                try {
                    out.println(new Date());
                    t.printStackTrace(out);
                } finally {
                    out.close();
                }
            }
        } catch (Throwable ignored) {
            // logging must not fail the caller
        }
    }
}
