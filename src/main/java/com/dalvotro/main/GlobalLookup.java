package com.dalvotro.main;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide registry of shared objects (the product configuration, the running PDF task and
 * its progress dialog), keyed by name. Lives as long as the process; nothing is persisted.
 */
public class GlobalLookup {

    private static final GlobalLookup instance = new GlobalLookup();

    private final Map<String, Object> objects = new HashMap<String, Object>();

    public static GlobalLookup getInstance() {
        return instance;
    }

    public synchronized Object get(String key) {
        return objects.get(key);
    }

    public synchronized void put(String key, Object value) {
        objects.put(key, value);
    }

    public synchronized Object remove(String key) {
        return objects.remove(key);
    }
}
