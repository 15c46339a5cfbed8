/*
 * Provider that returns the one object given at construction on every get.
 */
package com.dorsatec.kernel.service;

public class ObjectProvider implements ServiceProvider {
    private Object object ;

    public ObjectProvider(Object object) {
        this.object = object;
    }

    @Override
    public Object get() {
        return object ;
    }

    @Override
    public Class getInstanceClass() {
        // Throws NullPointerException when the stored object is null.
        return object.getClass() ;
    }
}
