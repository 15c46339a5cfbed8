/*
 * Contract for an object that keeps a Binder, hands it back, and can be unbound.
 */
package com.dorsatec.kernel.service;

public interface BindAware {
    public void setBinder(Binder binder);
    public Binder getBinder();
    public void unbind() ;
}
