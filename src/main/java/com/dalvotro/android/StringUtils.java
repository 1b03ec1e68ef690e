package com.dalvotro.android;

import com.dalvotro.main.FileUtils;

import java.io.IOException;
import java.io.InputStream;

public class StringUtils {

    /**
     * Reads the whole stream as text and closes it. FileUtils.readString uses the default
     * charset, which is always UTF-8 on Android. A read error is rethrown unchecked.
     */
    public static String convertStreamToString(InputStream in) {
        try {
            return FileUtils.readString(in);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            try {
                in.close();
            } catch (IOException ignore) {
            }
        }
    }
}
