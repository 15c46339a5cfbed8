/*
 * Target side of a binding: singleton, provider, class, thread-local or session-scoped value, or
 * removal; the last two value kinds return a Binder for chaining.
 */
package com.dorsatec.kernel.service;

public interface Binder {
    void toSingleton(Object serviceInstance);
    void toProvider(ServiceProvider instanceProvider);
    void toClass(Class clazz);

    public Binder toThreadLocal(Object val);



    public Binder toSessionScoped(Object value, String name);

    void unbind();
}
