package com.dalvotro.other;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/** Collects what is written and gives it back as a String (UTF-8). */
public class StringOutputStream extends ByteArrayOutputStream {

    @Override
    public synchronized String toString() {
        return new String(toByteArray(), StandardCharsets.UTF_8);
    }
}
