/*
 * Holds the one Library that is currently open for the whole process and tells registered
 * listeners when it is opened, created or closed. The library field is static, while the listener
 * list belongs to the instance that getInstance returns. open and create first close any current
 * library, which fires Closed. They then set the field and fire their own event only on success.
 * On failure they leave the field null.
 */
package com.dalvotro.reporter.report;

import com.dalvotro.main.Exceptions;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EventListener;

public class LibraryServiceHandler {

    private static Library library = null;
    protected ArrayList<LibraryEventListener> listenerList = new ArrayList<LibraryEventListener>();


    public void addLibraryEventListener(LibraryEventListener listener) {
        listenerList.add(listener);

    }

    public void removeLibraryEventListener(LibraryEventListener listener) {
        listenerList.remove(listener);
    }

    /**
     * Copies the list to an array first, so a listener can add or remove listeners during the
     * event without a ConcurrentModificationException. Every listener gets the current static
     * library, which is already null for Closed because close clears the field before firing.
     */
    void fireLibraryEvent(LibraryEventListener.LibraryEvent event) {
        LibraryEventListener[] listeners = listenerList.toArray(new LibraryEventListener[0]);
        for (LibraryEventListener listener : listeners) {
            listener.libraryEvent(event, library);
        }
    }


    /* Static 'instance' method */
    public static LibraryServiceHandler getInstance() {
        return LibraryServiceHandlerHolder.INSTANCE;
    }

    /**
     * The JVM's class initialization creates INSTANCE once, on the first call to getInstance.
     */
    private static class LibraryServiceHandlerHolder {

        private static final LibraryServiceHandler INSTANCE = new LibraryServiceHandler();
    }

    /**
     * If Library.open throws, the field is reset to null and false is returned. Listeners have
     * then seen Closed for the previous library but no Opened event.
     */
    public boolean open(File file) {
        try {
            if (library != null) {
                close();
            }
            library = new Library();
            library.open(file.getAbsolutePath());
            fireLibraryEvent(LibraryEventListener.LibraryEvent.Opened);
            return true;
        } catch (SQLException ex) {
            Exceptions.printStackTrace(ex);
        } catch (ClassNotFoundException ex) {
            Exceptions.printStackTrace(ex);
        } catch (Exception ex) {
            Exceptions.printStackTrace(ex);
        }
        library = null;
        return false;
    }

    /**
     * Returns true only when LibraryFactory hands back a library. The factory prints its own
     * errors and returns null, which leaves the field null and fires no event.
     */
    public boolean create(File file) {
        boolean created = false;

        if (library != null) {
            try {
                close();
            } catch (Exception ex) {
                Exceptions.printStackTrace(ex);
                return created;
            }
        }
        library = null;
        LibraryFactory libraryFactory = new LibraryFactory();
        library = libraryFactory.create(file.getAbsolutePath());

        if (library != null) {
            fireLibraryEvent(LibraryEventListener.LibraryEvent.Created);
            created = true;
        }
        return created;
    }


    /**
     * The field is cleared only after Library.close succeeds. If that call throws, the old object
     * stays in place and no Closed event fires.
     */
    public void close() {
        if (library != null) {
            try {
                library.close();
                library = null;
                fireLibraryEvent(LibraryEventListener.LibraryEvent.Closed);
            } catch (Exception ex) {
                Exceptions.printStackTrace(ex);

            }
        }
    }


    public Library getLibrary() {
        return library;
    }

    public static interface LibraryEventListener extends EventListener {

        public static enum LibraryEvent {

            Opened, Closed, Saved, Created
        }

        public abstract void libraryEvent(LibraryEvent the_event, Library the_library);
    }

}
