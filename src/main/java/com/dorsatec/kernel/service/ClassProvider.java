/*
 * Service provider that passes each get call to Reflection.create with the stored class, and
 * reports that class as its instance class.
 */
package com.dorsatec.kernel.service;

import com.dorsatec.utils.Reflection;

public class ClassProvider implements ServiceProvider {
    private Class clazz;

    public ClassProvider(Class clazz) {
        this.clazz = clazz;
    }

    @Override
    public Object get() {
        return Reflection.create(clazz);
    }

    @Override
    public Class getInstanceClass() {
        return clazz ;
    }
}
