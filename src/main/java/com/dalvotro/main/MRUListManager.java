package com.dalvotro.main;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.Properties;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Keeps most-recent items newest first at index 0, capped at maxSize; items are matched by equals,
 * so each value appears at most once.
 */
public class MRUListManager {
    private final static int DEFAULT_MAX_SIZE = 10;

    /**
     * Stays 0 until the constructor's setMaxSize call sets it.
     */
    private int maxSize = 0;
    private LinkedList mruFileList = new LinkedList();

    public MRUListManager(int maxSize) {
        setMaxSize(maxSize);
    }

    public MRUListManager() {
        this(DEFAULT_MAX_SIZE);
    }

    /**
     * Saves the information to the Properties. Each entry is stored under the key + the number.
     *
     * @param key      String to store items under. Will be appended to prevent collisions with other items.
     * @param propFile File to write to.
     */
    public void save(String key, Properties propFile) {
        //delete old saved entries
        Enumeration e = propFile.keys();
        // Every key that begins with key is removed, including keys that only share the prefix, so
        // stale higher-numbered entries from a longer list do not survive.
        while (e.hasMoreElements()) {
            String curKey = (String) e.nextElement();
            if (curKey.startsWith(key)) {
                propFile.remove(curKey);
            }
        }

        // Entries are written as key0, key1, ... in list order, which is the order load reads them
        // back.
        for (int i = 0; i < mruFileList.size(); i++) {
            propFile.setProperty(key + i, mruFileList.get(i).toString());
        }
    }

    /**
     * Saves the information to the Properties. Each entry is stored under the key + the number.
     *
     * @param key      String to store items under. Will be appended to prevent collisions with other items.
     * @param propFile File to write to.
     */
    public void save(String key, Preferences propFile) {
        try {
            //delete old saved entries
            String[] keys = propFile.keys();
            // keys() returns an array, so removing inside this loop does not disturb the
            // iteration.
            for (String curKey : keys) {
                if (curKey.startsWith(key)) {
                    propFile.remove(curKey);
                }
            }

            for (int i = 0; i < mruFileList.size(); i++) {
                propFile.put(key + i, mruFileList.get(i).toString());
            }
        } catch (BackingStoreException ex) {
            Exceptions.printStackTrace(ex);
        }
    }

    //---- MRU Interface Functions ----------------------------------------------------------------

    /**
     * Returns the number of items in the MRU.
     */
    public int size() {
        return mruFileList.size();
    }

    /**
     * Returns the value at index.
     *
     * @param index
     */
    public Object getItem(int index) {
        // An index at or past the end gives null; a negative index still throws from LinkedList.
        return ((index < size()) ? mruFileList.get(index) : null);
    }

    /**
     * Removes the value at index.
     *
     * @param index
     */
    public void remove(int index) {
        // An index at or past the end is ignored; a negative index still throws.
        if (index < size())
            mruFileList.remove(index);
    }

    /**
     * Removes the given value.
     *
     * @param o
     */
    public void remove(Object o) {
        mruFileList.remove(o);
    }

    /**
     * Returns a list of the MRU as a String array or null.
     */
    public Object[] getMRUList() {
        // Empty list gives null, not an empty array. The array is a String[], so any stored item
        // that is not a String throws ArrayStoreException here.
        Object[] retval = (size() == 0) ? null : new String[size()];

        for (int i = 0; i < size(); i++) {
            retval[i] = getItem(i);
        }

        return (retval);
    }

    /**
     * Moves the item at index to position 0.
     *
     * @param index Index to move up.
     */
    public void moveToTop(int index) {
        // The other items shift down one place, e.g. [a, b, c] with moveToTop(2) becomes [c, a,
        // b].
        mruFileList.add(0, mruFileList.remove(index));
    }

    /**
     * Adds or moves val to the top of the MRU list.
     *
     * @param val Object to add to the list.
     */
    public void setMRU(Object val) {
        int index = mruFileList.indexOf(val);

        if (index == -1) {
            mruFileList.add(0, val);
            // Reapplying the cap drops the oldest item from the end, e.g. with max 10 an eleventh
            // insert removes the last entry.
            setMaxSize(maxSize);    //Removes values if needed
        }
        else {
            // An existing item is only moved, so the size is unchanged and no trim is needed.
            moveToTop(index);
        }
    }

    /**
     * Loads the information to the Properties. Each entry is stored under the key + the number.
     *
     * @param key      String to store items under. Will be appended to prevent collisions with other items.
     * @param propFile File to read from.
     */
    public void load(String key, Properties propFile) {
        // Existing entries are discarded even when the store holds no matching keys.
        mruFileList = new LinkedList();

        // At most maxSize entries are read, and reading stops at the first missing or empty one,
        // so key0, key1, key3 loads only two items.
        for (int i = 0; i < maxSize; i++) {
            String path = propFile.getProperty(key + i);

            if ((path == null) || (path.length() == 0))
                break;

            mruFileList.add(path);
        }
    }

    /**
     * Loads the information to the Properties. Each entry is stored under the key + the number.
     *
     * @param key      String to store items under. Will be appended to prevent collisions with other items.
     * @param propFile File to read from.
     */
    public void load(String key, Preferences propFile) {
        mruFileList = new LinkedList();

        for (int i = 0; i < maxSize; i++) {
            // The "" default makes a missing key end the loop through the empty check below.
            String path = propFile.get(key + i, "");

            if ((path == null) || (path.length() == 0))
                break;

            mruFileList.add(path);
        }
    }

    /**
     * Loads the MRU information from file.
     *
     * @param file
     */
    public void load(File file) {
        //read in from file
        if (file.exists()) {
            try (FileInputStream in = new FileInputStream(file)) {
                ObjectInputStream ois = new ObjectInputStream(in);

                // The stored list is used as read and is not trimmed to maxSize.
                mruFileList = (LinkedList) ois.readObject();

                ois.close();

                // Returning here skips the reset to an empty list; any read failure falls through
                // to it.
                return;
            } catch (Exception ex) {
                //read failed, just return below
            }
        }

        mruFileList = new LinkedList();
    }

    /**
     * Saves the MRU information to file.
     *
     * @param file
     */
    public void save(File file) {
        //write out to file

        try (FileOutputStream out = new FileOutputStream(file)) {
            ObjectOutputStream oos = new ObjectOutputStream(out);

            oos.writeObject(mruFileList);
            oos.flush();
            oos.close();
        } catch (Exception ex) {
            // Write failures are printed, not thrown, so callers cannot tell whether the file was
            // written.
            ex.printStackTrace();
        }
    }

    /**
     * Returns the maximum number of items that can be stored.
     */
    public int getMaxSize() {
        return (maxSize);
    }

    /**
     * Sets the maximum number of items that can be stored  If size is less than the current number of items, the values
     * are removed from the end of the list.
     *
     * @param maxSize
     */
    public void setMaxSize(int maxSize) {
        if (maxSize < mruFileList.size()) {
            // e.g. 12 items with maxSize 10 removes the last 2; a negative maxSize empties the
            // list, and the isEmpty check ends the loop.
            int removeCount = mruFileList.size() - maxSize;
            for (int i = 0; i < removeCount && !mruFileList.isEmpty(); i++) {
                mruFileList.removeLast();
            }
        }

        this.maxSize = maxSize;
    }
}
