/*
 * Contract for a container that starts services, optionally for a role, and stops them; looks them
 * up by class or class name; and lets callers register, bind, override, extend, unbind and destroy
 * them.
 */
package com.dorsatec.kernel.service;

import com.dorsatec.utils.Provider;

public interface ServiceContainer {
    public void start(String role) ;

    public void start() ;
    public <T> T get(Class<? extends T> clazz);
    public Object get(final String className) ;
    public void stop() ;

    public void destroy(Object object) ;
    public void override(Class original, Class replacement);

    public void extend(final Object object) ;

    public Binder bind(Class clazz) ;

    public <T> T safeGet(Class<? extends T> clazz);

    public Provider registerService(Class clazz) ;


    public void unregisterService(Class clazz) ;

    void unbind(Object object);

    boolean isRoleEnabled(String role) ;
    public void registerRoles(String roles) ;
}
