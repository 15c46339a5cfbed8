/*
 * Holds the kernel's service registry. start() scans classes carrying the Service annotation and
 * filters them by package prefix, disable properties and startup roles. It registers one provider
 * per class under both its service interface name and its class name, then starts AutoStart
 * classes in priority order. Each provider wraps a ServiceFactory in a provider class chosen by
 * annotation, so extensions, interceptors and the constructor parameter provider are loaded before
 * the scan. get() records instances whose provider can destroy them, so unregisterService and stop
 * can tear them down, while BinderImpl binds names directly to singletons, classes, providers,
 * session or thread values.
 */
package com.dorsatec.kernel.service;

import com.dorsatec.kernel.Destroyer;
import com.dorsatec.kernel.FatalException;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.aop.Interceptor;
import com.dorsatec.kernel.di.PropertyLoaderService;
import com.dorsatec.utils.Is;
import com.dorsatec.utils.Provider;
import com.dorsatec.utils.Reflection;
import com.dorsatec.utils.StopWatch;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.collections.ConcurrentIdentityHashMap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationHandler;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.ws.rs.Path;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceContainerImpl implements ServiceContainer {
    private static final Logger log = LoggerFactory.getLogger(ServiceContainerImpl.class);

    /**
     * Filled by start() from matching system properties; disable() treats each entry as a regex
     * over the whole class name.
     */
    private List<String> disabledServices = new ArrayList<>();
    /**
     * Filled from startup.roles. An entry such as '-batch' goes to inactiveRoles and 'web' goes
     * here. registerRoles can add to this set or clear it.
     */
    private Set<String> activeRoles = new HashSet<>();
    private Set<String> inactiveRoles = new HashSet<>();

    /**
     * Keyed by interface or class name. Registration stores one provider under both names, so a
     * lookup by either returns the same provider.
     */
    private Map<String, ServiceProvider> services = new ConcurrentHashMap<>();
    /**
     * Identity map from each handed-out instance to the provider that can destroy it, so equal but
     * distinct instances each keep their own entry.
     */
    private Map<Object, Destroyer> destroyers = new ConcurrentIdentityHashMap();
    /**
     * Instances per service name, since get may return a new object on each call.
     * unregisterService uses it to destroy everything handed out under a class name.
     */
    private Multimap<String, Object> instances = Multimaps.synchronizedMultimap(Multimaps.newMultimap(new ConcurrentHashMap<String, Collection<Object>>(), () -> new ArrayList<>()));
    /**
     * Annotation class to provider class. getServiceProvider falls back to
     * SingletonServiceProvider when no annotation of the service is mapped.
     */
    private Map<Class, Class> serviceProviders = new ConcurrentHashMap<>();
    private List<ExtensionProvider> extensions = new ArrayList<>();
    /**
     * Annotation type to handler. ServiceFactory wires these into proxies at class or method
     * level.
     */
    private Map<Class<? extends Annotation>, InvocationHandler> interceptors = new ConcurrentHashMap<>();
    private Kernel kernel;
    /**
     * Set by loadServiceExtensions. getServiceProvider calls it for every service, so it must be
     * set before any registration.
     */
    private ConstructorParamProvider constructorExtension;
    /**
     * Every ToStart handed to autoStart, sorted within each batch. stop() walks it backwards, and
     * registerRoles uses it to skip classes already started.
     */
    private List<ToStart> autoStarted = Collections.synchronizedList(new ArrayList<>());

    @Override
    public void start(String pkg) {
        // The three loaders must run before the scan because getServiceProvider reads extensions,
        // interceptors, serviceProviders and constructorExtension.
        PropertyLoaderService.load();
        kernel = Kernel.instance();
        loadServiceExtensions();
        loadInterceptors();
        loadServiceProviders();

        List<ToStart> toStart = new ArrayList<>();

        // A property such as "com.dorsatec.a.Foo.disable=true" adds "com.dorsatec.a.Foo" to
        // disabledServices. disable() uses that entry as a regex that must match the whole class
        // name.
        Hashtable<String, String> props = (Hashtable) System.getProperties();
        for (String prop : props.keySet()) {
            // pkg is a comma separated list of prefixes. With pkg 'com.dorsatec',
            // 'com.dorsatec.a.Foo.disable=true' qualifies, but the value 'TRUE' does not, since
            // the comparison is case sensitive.
            if (Arrays.stream(pkg.split(",")).anyMatch(prop::startsWith) && prop.endsWith(".disable") && "true".equals(props.get(prop))) {
                disabledServices.add(prop.replaceAll(".disable", ""));
            }
        }
        // For example, 'web,-batch' puts web in activeRoles and batch in inactiveRoles.
        String roles = Utils.prop("startup.roles");
        if (!Is.empty(roles)) {
            for (String role : roles.split(",")) {
                if (role.startsWith("-")) {
                    inactiveRoles.add(role.substring(1));
                } else {
                    activeRoles.add(role);
                }
            }
        }
        // Only AutoStart classes whose registration returned a provider are queued. A class that
        // lost to an existing binding is registered nowhere and is not started.
        for (Class service : kernel.usesAnnotation(Service.class)) {
            if (ignore(pkg, service)) {
                log.trace("Ignoring service {}", service);
                continue;
            }
            AutoStart as = (AutoStart) Reflection.getAnnotation(AutoStart.class, service);
            if (disable(service, as)) {
                log.trace("Disabled service {}", service);
                continue;
            }
            Provider serviceProvider = registerService(service);
            if (as != null && serviceProvider != null) {
                toStart.add(new ToStart(as.priority(), serviceProvider, service));
            }
        }
        // Starting waits until every class is registered, so a service created here can look up
        // any other registered service.
        autoStart(toStart);
    }

    private void autoStart(List<ToStart> toStart) {
        // Ascending priority order, so priority 10 starts before 50. The sort is stable, so equal
        // priorities keep their scan order.
        Collections.sort(toStart);
        // Entries are recorded before starting, so stop() sees them even if their start fails. A
        // failed entry keeps a null instance.
        autoStarted.addAll(toStart);
        for (ToStart start : toStart) {
            try {
                log.trace("Auto Starting: {}", start.clazz.getSimpleName());
                StopWatch timer = new StopWatch();
                // The provider's get() is what creates and starts the service. The instance is
                // kept so stop() can destroy it.
                Object instance = start.getProvider().get();
                start.setInstance(instance);
                if (timer.getTime() > 1000) {
                    log.info("SLOW: {} started in {}", start.clazz.getSimpleName(), timer);
                }
            } catch (Exception e) {
                // A FatalException anywhere in the cause chain ends the process. Any other failure
                // is logged, and the next service is still tried.
                FatalException fe = (FatalException) Utils.getCause(e, FatalException.class);
                if (fe == null) {
                    log.error("Error starting service: " + start.getProvider(), e);
                } else {
                    log.error("Fatal error starting service, halting startup: " + start.getProvider(), e);
                    System.exit(0);
                    break;
                }
            }
        }
    }

    @Override
    public void registerRoles(String roles) {
        List<ToStart> toStart = new ArrayList<>();
        // '*' clears activeRoles, so isRoleEnabled and disable() stop restricting by active roles.
        // Otherwise the given roles are added to those already active.
        if ("*".equals(roles)) {
            activeRoles.clear();
        } else {
            Collections.addAll(activeRoles, roles.split(","));
        }
        // Unlike start(), no package prefix or disabled entry is checked here. A class qualifies
        // if any one of its roles is among the given roles, and it is not started already.
        for (Class service : kernel.usesAnnotation(AutoStart.class)) {
            AutoStart as = (AutoStart) Reflection.getAnnotation(AutoStart.class, service);
            // One shared role is enough here. For example, roles 'batch' selects a class with
            // roles {batch, web}. Unlike disable(), no package prefix or disable property is
            // checked.
            if (!("*".equals(roles)) && !(CollectionUtils.containsAny(Arrays.asList(as.role()), Arrays.asList(roles.split(","))))){
                continue;
            }
            if (autoStarted.stream().anyMatch(started -> started.clazz.equals(service))) {
                continue;
            }
            Provider serviceProvider = registerService(service);
            if (as != null && serviceProvider != null) {
                toStart.add(new ToStart(as.priority(), serviceProvider, service));
            }
        }
        autoStart(toStart);
    }

    @Override
    public Provider registerService(Class service) {
        Kernel.instance().registerClass(service);
        Class serviceInterface = getInterface(service);

        // When the interface name is already bound, the newcomer replaces the binding only if the
        // bound class has AutoStart and the newcomer's priority is not higher, or the newcomer has
        // no AutoStart. For example, bound 10 against proposed 20 keeps the old binding, while
        // proposed 5 or 10 replaces it. Returning null means nothing was registered, so callers
        // queue nothing.
        if (services.containsKey(serviceInterface.getName())) {
            ServiceProvider provider = services.get(serviceInterface.getName());
            Class clazz = provider.getInstanceClass();

            if (clazz == null || clazz.getAnnotation(AutoStart.class) == null) {
                log.debug("{} already bound to {}", serviceInterface.getName(), clazz);
                return null;
            }
            AutoStart existing = (AutoStart) clazz.getAnnotation(AutoStart.class);
            AutoStart proposed = (AutoStart) service.getAnnotation(AutoStart.class);
            if (existing == null || (proposed != null && existing.priority() < proposed.priority())) {
                log.debug("{} already bound to {}", serviceInterface.getName(), clazz);
                return null;
            }
            log.debug("{} overriding {} for {}", service.getName(), clazz.getName(), serviceInterface.getName());
        }

        log.debug("Registering new service: {}", service.getName());

        // A system property named after the service interface can swap in another implementation.
        // That class is registered under its own name and the original interface name.
        service = checkOverrides(service, serviceInterface);

        return _registerService(service, serviceInterface);
    }

    @Override
    public void unregisterService(Class service) {
        // JAX-RS resource classes stay registered.
        if (service.getAnnotation(Path.class) != null) {
            log.trace("Not unloading JAX-RS service: {}", service.getName());
            return;
        }

        log.debug("Unregistering new service: {}", service.getName());
        Class serviceInterface = getInterface(service);
        // Overrides are resolved the same way registration resolved them, so the same names are
        // removed.
        service = checkOverrides(service, serviceInterface);
        _unregisterService(service, serviceInterface);

        // Each instance recorded by get under this class name is destroyed through its own
        // Destroyer, then dropped from destroyers and instances.
        for (Object destroyable : instances.get(service.getName())) {
            Destroyer destroyer = destroyers.get(destroyable);
            if (destroyer != null) {
                destroyer.destroy(destroyable);
            }
            destroyers.remove(destroyable);
        }
        instances.removeAll(service.getName());
    }

    private void _unregisterService(Class service, Class serviceInterface) {
        services.remove(service.getName());
        services.remove(serviceInterface.getName());
    }

    private Provider _registerService(Class service, Class serviceInterface) {
        ServiceProvider serviceProvider = getServiceProvider(service);
        // When the class is its own interface, the second put just repeats the first.
        services.put(serviceInterface.getName(), serviceProvider);
        services.put(service.getName(), serviceProvider);
        return serviceProvider;
    }

    /**
     * An empty pkg accepts every class. Otherwise a class is ignored unless its name starts with
     * one of the comma separated prefixes; for example, 'com.a,com.b' accepts com.b.X.
     */
    private boolean ignore(String pkg, Class service) {
        if (Is.empty(pkg)) {
            return false;
        }
        for (String p : pkg.split(",")) {
            if (service.getName().startsWith(p)) {
                return false;
            }
        }
        return true;
    }

    /**
     * An empty role is always enabled. If active roles are set, only those are enabled. Otherwise,
     * if inactive roles are set, every role but those is enabled. With no roles set, everything is
     * enabled. For example, startup.roles '-batch' disables batch and enables web.
     */
    @Override
    public boolean isRoleEnabled(String role) {
        if (Is.empty(role)) {
            return true;
        }
        if (!activeRoles.isEmpty()) {
            return activeRoles.contains(role);
        } else if (!inactiveRoles.isEmpty()) {
            if (inactiveRoles.contains(role)) {
                return false;
            }
            return true;
        }
        return true;
    }

    /**
     * Name regexes are checked first and apply even without AutoStart. Role rules apply only to
     * AutoStart classes that declare roles. When active roles are set, every declared role must be
     * active: roles {web, batch} with active {web} are disabled. Any declared role in
     * inactiveRoles also disables.
     */
    private boolean disable(Class service, AutoStart start) {
        for (String regex : disabledServices) {
            if (Pattern.matches(regex, service.getName())) {
                return true;
            }
        }
        if (start == null || start.role().length == 0) {
            return false;
        }
        if (!activeRoles.isEmpty()) {
            boolean active = true;
            for (String role : start.role()) {
                if (!(activeRoles.contains(role))) {
                    active = false;
                    break;
                }
            }
            if (!active) {
                return true;
            }
        }
        if (!inactiveRoles.isEmpty()) {
            for (String role : start.role()) {
                if (inactiveRoles.contains(role)) {
                    return true;
                }
            }
        }
        return false;
    }

    private Class checkOverrides(Class service, Class serviceInterface) {
        // If the named class cannot be loaded, the error is logged and the original class is kept.
        if (!Utils.isEmpty(System.getProperty(serviceInterface.getName()))) {
            String override = System.getProperty(serviceInterface.getName());
            log.debug("Overriding {} with {}", service.getName(), override);
            try {
                service = Reflection.forName(override);
            } catch (Exception e) {
                log.error("Failed to override " + service.getName() + " with " + override, e);
            }
        }
        return service;
    }

    private ServiceProvider getServiceProvider(Class service) {
        boolean bypassExtensions = kernel.hasAnnotation(service, BypassExtensions.class);
        if (bypassExtensions) {
            log.debug("Bypassing extensions on {}", service);
        }

        Class serviceProvider = SingletonServiceProvider.class;
        List<Class> annotations = kernel.annotations(service);
        // Every annotation of the class is checked and the last mapped one wins.
        for (Class annot : annotations) {
            if (serviceProviders.containsKey(annot)) {
                serviceProvider = serviceProviders.get(annot);
            }
        }
        // Unless the class has BypassExtensions, all loaded extensions apply. Constructor
        // parameters come from constructorExtension, which must already be set.
        ServiceFactory factory = new ServiceFactory(
              service
            , interceptors
            , bypassExtensions ? Collections.EMPTY_LIST : extensions
            , constructorExtension.getConstructorParams(service));

        return Reflection.create(serviceProvider, factory);
    }

    @SuppressWarnings("unchecked")
    private void loadServiceExtensions() {
        for (Class extension : Kernel.instance().usesAnnotation(ServiceExtension.class)) {
            log.debug("Registering new service extension: {}", extension.getName());
            Object object = Reflection.create(extension);
            // Each extension's Start methods run before any service is registered. It is also
            // bound under its own class name, so it can be fetched like a service.
            Reflection.invokeMethods(object, Start.class);
            if (object instanceof ConstructorParamProvider) {
                // If several extensions implement ConstructorParamProvider, the last one loaded is
                // used.
                constructorExtension = (ConstructorParamProvider) object;
            }
            extensions.add((ExtensionProvider) object);
            services.put(extension.getName(), new ObjectProvider(object));
        }
    }

    private void loadInterceptors() {
        for (Class interceptor : Kernel.instance().usesAnnotation(Interceptor.class)) {
            Interceptor annot = (Interceptor) interceptor.getAnnotation(Interceptor.class);
            log.debug("Registering new interceptor {} --> {}", annot.value().getName(), interceptor.getName());
            // One handler per annotation type; a later interceptor for the same annotation
            // replaces an earlier one.
            interceptors.put(annot.value(), Reflection.create(interceptor));
        }
    }

    private void loadServiceProviders() {
        for (Class serviceProvider : Kernel.instance().usesAnnotation(ServiceProviderExtension.class)) {
            ServiceProviderExtension annot = (ServiceProviderExtension) serviceProvider.getAnnotation(ServiceProviderExtension.class);
            log.debug("Registering new service provider {} --> {}", annot.value().getName(), serviceProvider.getName());
            // One provider class per annotation; a later one for the same annotation replaces an
            // earlier one.
            serviceProviders.put(annot.value(), serviceProvider);
        }
    }

    @Override
    public <T> T get(Class<? extends T> clazz) {
        // The lookup uses the full class name, so it finds services bound under either an
        // interface name or an implementation name. A missing provider or a null value raises
        // InvalidServiceException.
        Provider<T> provider = services.get(clazz.getName());
        if (provider == null) {
            throw new InvalidServiceException(clazz, "Unknown service: " + clazz);
        }
        T object = provider.get();
        if (object == null) {
            throw new InvalidServiceException(clazz, "Null Service Value: " + clazz);
        }
        if (provider instanceof Destroyer) {
            destroyers.put(object, (Destroyer) provider);
            instances.put(clazz.getName(), object);
        }
        return object;
    }

    @Override
    public Object get(String service) {
        Provider provider = services.get(service);
        if (provider == null) {
            throw new InvalidServiceException("Unknown service: " + service);
        }
        Object object = provider.get();
        if (object == null) {
            throw new InvalidServiceException("Null Service Value: " + service);
        }
        if (provider instanceof Destroyer) {
            destroyers.put(object, (Destroyer) provider);
            instances.put(service, object);
        }
        return object;
    }

    @Override
    public <T> T safeGet(Class<? extends T> clazz) {
        Provider<T> provider = services.get(clazz.getName());
        if (provider == null) {
            return null;
        }
        T object = provider.get();
        if (object == null) {
            return null;
        }
        if (provider instanceof Destroyer) {
            destroyers.put(object, (Destroyer) provider);
        }
        return object;
    }

    private Class getInterface(Class clazz) {
        // The first directly implemented interface with ServiceInterface wins, then a direct
        // superclass with it. Only one level is checked; otherwise the class is its own key.
        for (Class serviceInterface : clazz.getInterfaces()) {
            if (serviceInterface.getAnnotation(ServiceInterface.class) != null) {
                return serviceInterface;
            }
        }
        Class superclass = clazz.getSuperclass();
        if (superclass != null && superclass.getAnnotation(ServiceInterface.class) != null) {
            return superclass;
        }
        return clazz;
    }

    @Override
    public void start() {
        start("com.dorsatec");
    }

    @Override
    public void stop() {
        log.info("Stopping...");

        // Auto-started services are destroyed in reverse start order, so higher priority numbers
        // go first. Each is removed from destroyers so the next loop does not destroy it again.
        for (int i = autoStarted.size() - 1; i >= 0; i--) {
            ToStart start = autoStarted.get(i);
            if (start.getProvider() instanceof Destroyer) {
                ((Destroyer) start.getProvider()).destroy(start.instance);
                destroyers.remove(start.instance);
            }
        }
        // Remaining instances handed out by get or safeGet are destroyed next.
        for (Object destroyable : destroyers.keySet()) {
            Destroyer destroyer = destroyers.get(destroyable);
            if (destroyer != null) {
                destroyer.destroy(destroyable);
            }
        }
        // After this, every get fails until registration runs again.
        autoStarted.clear();
        services.clear();
    }

    @SuppressWarnings("unchecked")
	@Override
    public void destroy(Object object) {
        // Every loaded extension unextends the object first, then its Stop methods run.
        for (ExtensionProvider extensionProvider : extensions) {
            Extension extension = extensionProvider.getExtension(object.getClass());
            extension.unextend(object);
        }
        Reflection.invokeMethods(object, Stop.class);
    }

    @Override
    public void unbind(Object o) {
        // Objects never recorded, or already unbound, are ignored.
        Destroyer destroyer = destroyers.get(o);
        if (destroyer == null) {
            return;
        }
        destroyer.destroy(o);
        destroyers.remove(o);
    }

    @Override
    public Binder bind(Class service) {
        // The binder writes straight into services under the given class name, with no interface
        // lookup or override check.
        return new BinderImpl(service);
    }

    @Override
    public void override(Class service, Class impl) {
        log.debug("Overriding Service {} with {}", service.getName(), impl.getName());
        // Only the interface name is rebound; the implementation's own name keeps its old
        // provider.
        services.put(getInterface(service).getName(), getServiceProvider(impl));
    }

    @SuppressWarnings("unchecked")
	@Override
    public void extend(Object object) {
        // Applies every loaded extension to an object built outside the container, regardless of
        // BypassExtensions, then runs its Start methods.
        for (ExtensionProvider extensionProvider : extensions) {
            Extension extension = extensionProvider.getExtension(object.getClass());
            extension.extend(object);
        }
        Reflection.invokeMethods(object, Start.class);
    }

    /**
     * Queued auto-start entry, ordered by priority alone.
     */
    class ToStart implements Comparable<ToStart> {
        Integer priority = 100;
        Provider provider;
        Class clazz;
        /**
         * Set only after the provider's get() returns.
         */
        Object instance;

        ToStart(Integer priority, Provider provider, Class clazz) {
            this.priority = priority;
            this.provider = provider;
            this.clazz = clazz;
        }

        @Override
        public int compareTo(ToStart object) {
            return this.priority.compareTo(object.priority);
        }

        public Provider getProvider() {
            return provider;
        }

        public Class getClazz() {
            return clazz;
        }

        public Object getInstance() { return instance; }
        public void setInstance(Object instance) { this.instance = instance; }
    }

    /**
     * Tied to one class name. It remembers the last scoped provider it bound, so unbind() clears
     * that scope.
     */
    public class BinderImpl implements Binder {
        private Class clazz;
        private Unbindable unbinder;

        public BinderImpl(Class clazz) {
            this.clazz = clazz;
        }

        @Override
        public void toSingleton(Object object) {
            // The same object is returned on every lookup. A BindAware object receives this
            // binder.
            services.put(clazz.getName(), new ObjectProvider(object));
            setBindAware(object);
        }

        @Override
        public void toProvider(ServiceProvider p) {
            services.put(clazz.getName(), p);
        }

        @Override
        public void toClass(Class impl) {
            ClassProvider p = new ClassProvider(impl);
            services.put(clazz.getName(), p);
        }

        /**
         * Holds both providers in a CompositeProvider keyed by provider class, so a name can
         * carry, for example, a session value and a thread value at once.
         */
        private void compose(Provider old, Provider current) {
            CompositeProvider compositeProvider = new CompositeProvider();
            compositeProvider.getProviders().put(old.getClass(), old);
            compositeProvider.getProviders().put(current.getClass(), current);
            services.put(clazz.getName(), compositeProvider);
        }

        @Override
        public Binder toSessionScoped(Object o, String attributeName) {
            // There are four cases. No binding creates a SessionProvider, and an existing one
            // takes the new value. A composite reuses or adds its session slot. Any other provider
            // is combined with a new session provider.
            Provider p = services.get(clazz.getName());
            SessionProvider provider;
            if (p == null) {
                provider = new SessionProvider(attributeName);
                services.put(clazz.getName(), provider);
                provider.set(o);
            } else if (p instanceof SessionProvider) {
                provider = (SessionProvider) p;
                provider.set(o);
            } else if (p instanceof CompositeProvider) {
                CompositeProvider compositeProvider = (CompositeProvider) p;
                provider = (SessionProvider) compositeProvider.getProviders().get(SessionProvider.class);
                if (provider == null) {
                    provider = new SessionProvider(attributeName);
                    compositeProvider.getProviders().put(SessionProvider.class, provider);
                }
                provider.set(o);
            } else {
                provider = new SessionProvider(attributeName);
                compose(p, provider);
                provider.set(o);
            }
            this.unbinder = provider;
            setBindAware(o);
            return this;
        }

        @Override
        public void unbind() {
            // Does nothing if no scoped binding was made through this binder.
            if (unbinder != null) {
                unbinder.unbind(null);
            }
        }

        private void setBindAware(Object o) {
            if (o instanceof BindAware) {
                ((BindAware) o).setBinder(this);
            }
        }

        @Override
        public Binder toThreadLocal(Object object) {
            // Same four cases as toSessionScoped, with a ThreadScopedServiceProvider instead.
            Provider p = services.get(clazz.getName());
            ThreadScopedServiceProvider provider;
            if (p == null) {
                provider = new ThreadScopedServiceProvider();
                services.put(clazz.getName(), provider);
                provider.set(object);
            } else if (p instanceof ThreadScopedServiceProvider) {
                provider = (ThreadScopedServiceProvider) p;
                provider.set(object);
            } else if (p instanceof CompositeProvider) {
                CompositeProvider compositeProvider = (CompositeProvider) p;
                provider = (ThreadScopedServiceProvider) compositeProvider.getProviders().get(ThreadScopedServiceProvider.class);
                if (provider == null) {
                    provider = new ThreadScopedServiceProvider();
                    compositeProvider.getProviders().put(ThreadScopedServiceProvider.class, provider);
                }
                provider.set(object);
            } else {
                provider = new ThreadScopedServiceProvider();
                compose(p, provider);
                provider.set(object);
            }
            this.unbinder = provider;
            setBindAware(object);
            return this;
        }
    }
}
