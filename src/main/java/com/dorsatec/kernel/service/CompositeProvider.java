/*
 * Chains providers keyed by their runtime class in insertion order, and answers get with the first
 * non-null value starting from the latest inserted. compose builds one from an old and a current
 * provider; unbind passes the object on to each member that is Unbindable.
 */
package com.dorsatec.kernel.service;

import com.dorsatec.utils.Provider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CompositeProvider implements ServiceProvider,Unbindable {

    /**
     * Insertion order drives get's lookup; putting a second provider of an existing class replaces
     * the value but keeps the earlier position.
     */
    private Map<Class,Provider> providers = new LinkedHashMap<>() ;
    public static CompositeProvider compose(Provider old,Provider current) {
        CompositeProvider compositeProvider = new CompositeProvider();
        compositeProvider.getProviders().put(old.getClass(),old) ;
        // When old and current share a class, current overwrites old and only one member remains.
        compositeProvider.getProviders().put(current.getClass(),current) ;
        return compositeProvider;
    }

    public Map<Class, Provider> getProviders() {
        return providers;
    }

    public void setProviders(Map<Class, Provider> providers) {
        this.providers = providers;
    }

    @Override
    public Object get() {
        // Returns the first non-null value, asking the providers newest first, so current wins
        // over old.
        List<Provider> newestFirst = new ArrayList<>(providers.values());
        Collections.reverse(newestFirst);
        for (Provider provider : newestFirst) {
            Object val = provider.get();
            if (val != null) {
                return val ;
            }
        }
        // Reached when the map is empty or every member yields null.
        return null ;
    }

    @Override
    public void unbind(Object o) {
        for (Provider provider : providers.values()) {
            if (provider instanceof  Unbindable){
                ((Unbindable) provider).unbind(o);
            }
        }
    }

    @Override
    public Class getInstanceClass() {
        return null;
    }
}
