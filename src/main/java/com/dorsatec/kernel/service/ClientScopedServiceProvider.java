/*
 * Service provider tied by ServiceProviderExtension to ClientScopedService; it forwards get to its
 * ServiceFactory and reports the factory's class as the instance class.
 */
package com.dorsatec.kernel.service;

@ServiceProviderExtension(ClientScopedService.class)
public class ClientScopedServiceProvider implements ServiceProvider {

    private ServiceFactory factory;

    public ClientScopedServiceProvider(ServiceFactory factory) {
        this.factory = factory;
    }

    @Override
    public Object get() {
        return factory.get();
    }

    @Override
    public Class getInstanceClass() {
        return factory.getClazz();
    }
}
