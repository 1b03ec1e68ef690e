/*
 * The constructor does all the work: the header before the first comma becomes properties and the
 * payload after it becomes bytes, which the getters then only read.
 */
package com.dalvotro.main;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Properties;

import android.util.Base64;

/**
 * An RFC 2397 "data:" URL: data:[&lt;mediatype&gt;][;base64],&lt;data&gt;. The media type is
 * the property "Content-Type" (text/plain;charset=US-ASCII when absent); its parameters are
 * properties of their own.
 */
public class DataURL {

    private final Properties properties = new Properties();
    private final byte[] data;

    public DataURL(String url) {
        int comma = url.indexOf(',');
        // The header runs from the first ':' to the first ','; data:;base64,SGk= gives ";base64".
        // Without a comma, substring throws.
        String header = url.substring(url.indexOf(':') + 1, comma);
        String payload = url.substring(comma + 1);
        boolean base64 = false;
        String[] parts = header.split(";");
        properties.setProperty("Content-Type", parts[0].length() == 0 ? "text/plain" : parts[0]);
        for (int i = 1; i < parts.length; i++) {
            int eq = parts[i].indexOf('=');
            // eq > 0 requires a non-empty name, so a part like "=x" is dropped, as is any part
            // other than the exact word base64.
            if (eq > 0) {
                properties.setProperty(parts[i].substring(0, eq), parts[i].substring(eq + 1));
            } else if ("base64".equals(parts[i])) {
                base64 = true;
            }
        }
        // Only an empty media type gets the default charset, and an explicit charset parameter
        // still wins.
        if (parts[0].length() == 0 && properties.getProperty("charset") == null) {
            properties.setProperty("charset", "US-ASCII");
        }
        if (base64) {
            data = Base64.decode(payload, Base64.DEFAULT);
        } else {
            data = percentDecode(payload);
        }
    }

    private static byte[] percentDecode(String payload) {
        // "+" is escaped first because URLDecoder would turn it into a space, while in a data URL
        // it is a literal plus.
        try {
            // ISO-8859-1 maps each %XX escape to exactly one byte
            return URLDecoder.decode(payload.replace("+", "%2B"), "ISO-8859-1").getBytes("ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public byte[] getData() {
        return data;
    }

    public String getProperty(String name) {
        return properties.getProperty(name);
    }
}
