/*
 * Hooks to extend a service, returning the resulting object, and to undo it.
 */
package com.dorsatec.kernel.service;

public interface Extension {
    public Object extend(Object service) ;
    public void unextend(Object service) ;
}
