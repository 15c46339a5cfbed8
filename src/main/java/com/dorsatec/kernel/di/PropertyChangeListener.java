package com.dorsatec.kernel.di;

/**
 * Gets notified when properties change.
 * 
 */
public interface PropertyChangeListener {
    /**
     * Returns the object that was updated with the new value
     */
    public Object propertyChanged(String value);
}
