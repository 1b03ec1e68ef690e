package com.dalvotro.main;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

/**
 * Keeps a plain list of listeners and notifies them in the order they were added.
 */
public class PropertyChangeHandler {
    /**
     * objects that implement PropertyChangeInterface, have addPropertyChangeListener and removePropertyChangeListener
     * functions that can be called by (other places) to manage the listenerList that is fired
     */
    public interface PropertyChangeInterface {
        public void addPropertyChangeListener(final PropertyChangeListener listener);

        public void removePropertyChangeListener(final PropertyChangeListener listener);
    }

    protected ArrayList<PropertyChangeListener> listenerList = new ArrayList<>();

    /**
     * Adds a PropertyChangeListener - listens to property changes of this object
     *
     * @param listener Listener to add
     */
    public void addPropertyChangeListener(final PropertyChangeListener listener) {
        // Duplicates are kept, so a listener added twice is called twice; each remove drops one
        // occurrence.
        listenerList.add(listener);
    }

    /**
     * Removes a PropertyChangeListener
     *
     * @param listener Listener to remove
     */
    public void removePropertyChangeListener(final PropertyChangeListener listener) {
        listenerList.remove(listener);
    }

    /**
     * Fires a property change event
     *
     * @param propertyName
     * @param oldValue
     * @param newValue
     */
    public void firePropertyChangeEvent(final String propertyName, final Object oldValue, final Object newValue) {
        PropertyChangeEvent event = null;

        // A snapshot is used so listeners that add or remove listeners while being notified do not
        // affect this round or break the loop.
        PropertyChangeListener[] listeners = listenerList.toArray(new PropertyChangeListener[0]);

        for (PropertyChangeListener listener : listeners) {
            // One event is built lazily and shared by all listeners; none is built when there are
            // no listeners. Its source is this handler.
            if (event == null)
                event = new PropertyChangeEvent(this, propertyName, oldValue, newValue);
            listener.propertyChange(event);
        }
    }
}
