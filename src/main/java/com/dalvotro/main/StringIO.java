/*
 * Reads a whole file or stream into one string decoded as UTF-8, and wraps a string as a stream of
 * its UTF-8 bytes. The File overload opens the file, hands the stream to the stream overload and
 * closes it even when reading throws.
 */
package com.dalvotro.main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** Whole-content text reading in UTF-8, the encoding TemplateInfo.save writes. */
public class StringIO {

    public static String readFully(File f) throws IOException {
        InputStream in = new FileInputStream(f);
        try {
            return readFully(in);
        } finally {
            in.close();
        }
    }

    /** Reads to the end of the stream; the caller closes it. */
    public static String readFully(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int length;
        while ((length = in.read(buffer)) != -1) {
            out.write(buffer, 0, length);
        }
        // All bytes are decoded together at the end, so a multi-byte character split across two
        // 4096-byte reads still comes out whole.
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    public static InputStream getInputStreamFromString(String s) {
        return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
    }
}
