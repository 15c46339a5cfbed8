package com.dorsatec.kernel.service;

/**
 * Marks the current request's error as already handled. Bound per thread; unbind() releases it.
 */
public class HandledError implements BindAware {
    private Binder binder;

    @Override
    public void setBinder(Binder binder) {
        this.binder = binder;
    }

    @Override
    public Binder getBinder() {
        return binder;
    }

    @Override
    public void unbind() {
        if (binder != null) {
            binder.unbind();
        }
    }
}
