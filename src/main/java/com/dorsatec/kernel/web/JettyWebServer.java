/*
 * Runs an embedded Jetty server that the kernel starts and stops through the @Start and @Stop
 * methods, serving annotated servlets, filters and RESTEasy JAX-RS resources found by annotation
 * scanning. start() builds the connectors, a context collection with one root servlet context that
 * holds sessions, then adds session listeners, filters, the RESTEasy dispatcher, resources and
 * servlets before starting the server. The root context, the RESTEasy registry and filterMapping
 * are shared across methods, so addServlet, addFilter, registerResource and getSession only work
 * after start() has run. registerFilters records which filters belong to which marker annotations,
 * so registerResource can apply the same filters to resources registered later. Session creation
 * and destruction are published on the message bus when one is injected.
 */
package com.dorsatec.kernel.web;

import com.dorsatec.kernel.FatalException;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.di.Property;
import com.dorsatec.kernel.messaging.EventDef;
import com.dorsatec.kernel.messaging.EventDefs;
import com.dorsatec.kernel.messaging.MessageBus;
import com.dorsatec.kernel.service.AutoStart;
import com.dorsatec.kernel.service.Singleton;
import com.dorsatec.kernel.service.Start;
import com.dorsatec.kernel.service.Stop;
import com.dorsatec.utils.ExecutorUtils;
import com.dorsatec.utils.Reflection;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.collections.LinkedMapList;
import com.dorsatec.utils.collections.MapList;

import java.io.File;
import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import javax.jws.WebService;
import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.Servlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;
import javax.ws.rs.Path;

import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.session.SessionHandler;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.webapp.WebAppContext;
import org.jboss.resteasy.core.Dispatcher;
import org.jboss.resteasy.core.SynchronousDispatcher;
import org.jboss.resteasy.core.ThreadLocalResteasyProviderFactory;
import org.jboss.resteasy.plugins.providers.ByteArrayProvider;
import org.jboss.resteasy.plugins.providers.DataSourceProvider;
import org.jboss.resteasy.plugins.providers.StreamingOutputProvider;
import org.jboss.resteasy.plugins.providers.StringTextStar;
import org.jboss.resteasy.plugins.server.servlet.HttpServletDispatcher;
import org.jboss.resteasy.spi.Registry;
import org.jboss.resteasy.spi.ResteasyProviderFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
@AutoStart(role = "web")
@EventDefs({
        // These two event names are the ones sent by the session listener in registerListeners.
        @EventDef(value = "Session.create", replicate = false),
        @EventDef(value = "Session.destroy", replicate = false)
})
public class JettyWebServer implements WebServer {

    private static final Logger log = LoggerFactory.getLogger(JettyWebServer.class);

    // Passed to the Server constructor, so plain HTTP stays open on this port even when SSL is on.
    @Property("http.port")
    private int port = 8080;

    // Left empty, start() fills it from Utils.hostname(); getPublicUrl and the no-request case of
    // getHostUrl build URLs from it.
    @Property("http.hostname")
    private String hostname;

    @Property("http.log")
    private boolean httpLog = true;

    // Adds a second, TLS connector on sslPort and makes the URL methods report https with sslPort.
    @Property("http.ssl")
    private boolean ssl = false;

    @Property("http.ssl.force")
    private boolean sslForce = true;

    // When true, start() loads conf/truststore and refuses clients without a certificate.
    @Property("http.ssl.client.require")
    private boolean sslClientRequire = false;

    @Property("http.ssl.port")
    private int sslPort = 8443;

    // Used as both the keystore password and the key manager password.
    @Property(value = "http.ssl.password", secure = true)
    private String sslPassword;

    @Property(value = "http.ssl.trustPassword", secure = true)
    private String sslTrustPassword;

    // Seconds of inactivity before a session expires; 7200 is two hours.
    @Property("http.session.timeout")
    private int sessionTimeout = 7200;

    // These three stay null until start() runs.
    private Server server;
    private Registry registry;
    private ServletContextHandler ctx;

    // May be absent; the session listeners skip sending when it is null.
    @In(nullable = true)
    private MessageBus bus;

    // Maps each marker annotation to the filter classes declared for it; filled by registerFilters
    // and read by registerResource.
    private MapList<Class, Class> filterMapping = new LinkedMapList();
    // Holds the root context and any web apps added later by deployWebApp, side by side.
    private ContextHandlerCollection parentCtx;

    @Start
    public void start() {

        if (Utils.isEmpty(hostname)) {
            hostname = Utils.hostname();
        }

        log.info("Starting web server on  {}:{}", hostname, port);
        server = new Server(port);

        if (ssl) {

            log.info("Enabling SSL Support: port = " + sslPort);
            HttpConfiguration https = new HttpConfiguration();
            https.addCustomizer(new SecureRequestCustomizer());

            SslContextFactory sslContextFactory = new SslContextFactory();
            // A relative path, so it resolves against the process working directory.
            sslContextFactory.setKeyStorePath("conf" + File.separator + "keystore");
            sslContextFactory.setKeyStorePassword(sslPassword);
            sslContextFactory.setKeyManagerPassword(sslPassword);

            if (sslClientRequire) {
                sslContextFactory.setTrustStorePath("conf" + File.separator + "truststore");
                sslContextFactory.setTrustStorePassword(sslTrustPassword);
                sslContextFactory.setNeedClientAuth(sslClientRequire);
            }

            // TLS is negotiated first, then HTTP/1.1 runs with the https configuration, whose
            // SecureRequestCustomizer marks requests as secure.
            ServerConnector sslConnector = new ServerConnector(server,
                    new ConnectionFactory[]{
                            new SslConnectionFactory(sslContextFactory, "http/1.1"),
                            new HttpConnectionFactory(https)});
            sslConnector.setPort(sslPort);
            server.addConnector(sslConnector);
        }

        parentCtx = new ContextHandlerCollection();
        server.setHandler(parentCtx);

        // Root context at "/" with sessions enabled; every servlet, filter and RESTEasy object
        // below is added to it.
        ctx = new ServletContextHandler(parentCtx, "/", ServletContextHandler.SESSIONS);
        SessionHandler sessionHandler = ctx.getSessionHandler();
        sessionHandler.setMaxInactiveInterval(sessionTimeout);

        // Only the exact string "true" turns this on, while the httpOnly check below ignores case.
        if (Utils.prop("false", "cookie.secure").equals("true")) {
            sessionHandler.getSessionCookieConfig().setSecure(true);
        }

        if (Utils.prop("cookie.fqdn.domain") != null) {
            sessionHandler.getSessionCookieConfig().setDomain(Utils.prop("cookie.fqdn.domain"));
        }

        if (Utils.prop("false", "cookie.httpOnly").equalsIgnoreCase("true")) {
            sessionHandler.setHttpOnly(true);
        }

        // Applies to every connector, plain and TLS, since both carry an HttpConnectionFactory;
        // defaults are 8192 bytes for request headers and 24 * 1024 = 24576 for response headers.
        for (Connector connector : server.getConnectors()) {

            HttpConnectionFactory f = connector.getConnectionFactory(HttpConnectionFactory.class);
            HttpConfiguration config = f.getHttpConfiguration();

            config.setRequestHeaderSize(Utils.prop(8192, "web.request.buffer"));
            config.setResponseHeaderSize(Utils.prop(24 * 1024, "web.response.buffer"));
        }

        registerListeners(ctx);
        registerFilters();
        // Must run before registerJaxRsResources, which adds resources to the registry created
        // here.
        bootstrapResteasy(ctx);
        registerJaxRsResources();

        // Deployment runs on a pool thread after a one second sleep, so start() does not wait for
        // it.
        if (Kernel.instance().usesAnnotation(WebService.class).size() > 0) {
            ExecutorUtils.execute(new Runnable() {
                @Override
                public void run() {
                    Utils.sleep(1000);
                    WebServiceDeployer.deploy(ctx);
                }
            });
        }

        registerServlets();

        try {
            server.start();
        } catch (Exception e) {
            // Any startup failure is rethrown as a FatalException.
            throw new FatalException("Error starting web server:", e);
        }
    }

    // Init order 0 loads the servlet at startup; unlike registerServlets, the instance is neither
    // extended nor bound in the kernel.
    public void addServlet(Class<? extends Servlet> clz, String path) {
        ServletHolder servletHolder = new ServletHolder();
        servletHolder.setInitOrder(0);
        servletHolder.setServlet(Reflection.create(clz));
        ctx.addServlet(servletHolder, path);
    }

    // The filter is applied only to direct requests, not forwards or includes.
    public void addFilter(Class<? extends Filter> clz, String path, Map initParams) {
        FilterHolder holder = new FilterHolder(clz);
        holder.setInitParameters(initParams);
        ctx.addFilter(holder, path, EnumSet.of(DispatcherType.REQUEST));
    }

    // Each created servlet is passed to Kernel.extend and bound as the singleton for its class, so
    // the kernel hands out the same instance Jetty serves.
    private void registerServlets() {
        for (Class clazz : Kernel.instance().usesAnnotation(WebServlet.class)) {

            WebServlet servlet = (WebServlet) clazz.getAnnotation(WebServlet.class);
            log.debug("Registering servlet: {} -> [{}] ", servlet.value(), clazz);

            ServletHolder holder = new ServletHolder();
            if (servlet.initOnStartup())
                holder.setInitOrder(0);

            Servlet instance = Reflection.create(clazz);

            Kernel.extend(instance);

            Kernel.bind(clazz).toSingleton(instance);
            holder.setServlet(instance);

            ctx.addServlet(holder, servlet.value());
        }
    }

    // A filter whose role is disabled is skipped; one with no marker annotations filters every
    // path, otherwise it filters the REST paths of resources carrying its markers.
    public void registerFilters() {

        List<FilterWrapper> filters = new ArrayList<>();

        for (Class clazz : Kernel.instance().usesAnnotation(WebFilter.class)) {

            WebFilter filter = (WebFilter) clazz.getAnnotation(WebFilter.class);
            if (!Kernel.instance().isRoleEnabled(filter.role())) continue;

            if (filter.value().length == 0) {
                filters.add(new FilterWrapper(filter.priority(), "/*", clazz));
                continue;
            }

            for (Class<? extends Annotation> marker : filter.value()) {

                filterMapping.put(marker, clazz);

                // Register the filter class against classes that it will
                // be applied to
                for (Class resource : Kernel.instance().usesAnnotation(marker)) {

                    Path path = (Path) resource.getAnnotation(Path.class);
                    // A marker on the class filters the whole resource; otherwise only the paths
                    // of methods carrying the marker are filtered.
                    if (Reflection.hasAnnotation(resource, marker)) {
                        filters.add(new FilterWrapper(filter.priority(), "/rest/" + path.value() + "/*", clazz));
                    } else {
                        for (Method m : Reflection.getMethods(resource, marker)) {
                            // A method without its own @Path answers at the resource's path.
                            Path methodPath = m.getAnnotation(Path.class);
                            String subPath = methodPath == null ? "" : methodPath.value();

                            if (subPath.contains("{")) {
                                subPath = subPath.substring(0, subPath.indexOf("{"));
                            }

                            filters.add(new FilterWrapper(filter.priority(), ("/rest/" + path.value() + "/" + subPath + "/*").replace("//", "/"), clazz));
                        }
                    }
                }
            }
        }

        // Sorted by FilterWrapper's natural ordering before adding, because Jetty runs filter
        // mappings in the order they are added.
        Collections.sort(filters);

        for (FilterWrapper filter : filters) {
            log.debug("Filtering {} using [{}]", filter.getPath(), filter.getFilter().getSimpleName());
            ctx.addFilter(filter.getFilter(), filter.getPath(), EnumSet.of(DispatcherType.REQUEST));
        }
    }

    @Override
    public HttpSession getSession(String id) {
        try {
            return ctx.getSessionHandler().getHttpSession(id);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public String getHostUrl() {
        String name = hostname;
        HttpServletRequest req = Kernel.safeGet(HttpServletRequest.class);
        Integer requestPort = ssl ? sslPort : port;
        String protocol = ssl ? "https://" : "http://";

        if (req != null) {
            name = req.getServerName();
            requestPort = req.getServerPort();
            protocol = req.getScheme() + "://";
        }

        return protocol + name + (requestPort == 80 || requestPort == 443 ? "" : ":" + requestPort);
    }

    @Override
    public String getPublicUrl() {
        String protocol = ssl ? "https://" : "http://";
        Integer requestPort = ssl ? sslPort : port;
        return protocol + hostname + (requestPort != 80 && requestPort != 443 ? ":" + requestPort : "");
    }

    private void registerListeners(ServletContextHandler ctx) {
        ctx.getSessionHandler().addEventListener(new HttpSessionListener() {
            @Override
            public void sessionCreated(HttpSessionEvent event) {
                if (bus != null) bus.send("Session.create", event.getSession().getId());
            }

            @Override
            public void sessionDestroyed(HttpSessionEvent event) {
                if (bus != null) {

                    HttpSession s = event.getSession();
                    // Sends a map with the session id and its last access time, read from the
                    // session as it is destroyed.
                    bus.send("Session.destroy", (Serializable) Utils.toMap("id", s.getId(), "lastAccessed", s.getLastAccessedTime()));
                }
            }
        });
    }

    @Override
    public int getSessionCount() {
        // Reports the session handler's created-sessions statistic.
        return ctx.getSessionHandler().getSessionsCreated();
    }

    private void registerResourceFactory(Class clazz) {
        log.debug("Registering JAX-RS resource [{}]", clazz.getName());
        // Every resource goes in with an empty base path, so its own @Path sets its URL below
        // "/rest".
        registry.addResourceFactory(new ResourceFactoryImpl(clazz), "");
    }

    @Override
    public void registerResource(Class clazz) {
        Path path = (Path) clazz.getAnnotation(Path.class);
        if (path == null) return;

        registerResourceFactory(clazz);

        // Register any filters.
        for (Class<? extends Annotation> annot : Reflection.getAnnotations(clazz)) {
            List<Class> filters = filterMapping.get(annot);

            if (filters != null) {
                for (Class filter : filters) {
                    log.debug("Filtering {} using [{}]", "/rest/" + path.value(), filter.getSimpleName());
                    ctx.addFilter(filter, "/rest/" + path.value() + "/*", EnumSet.of(DispatcherType.REQUEST));
                }
            }
        }
    }

    private void registerJaxRsResources() {
        // Registers each @Path class found when the server starts.
        for (Class clazz : Kernel.instance().usesAnnotation(Path.class)) {
            registerResourceFactory(clazz);
        }
    }

    private void bootstrapResteasy(ServletContextHandler ctx) {
        ResteasyProviderFactory factory = new ResteasyProviderFactory();
        ResteasyProviderFactory defaultInstance = ResteasyProviderFactory.getInstance();

        // When the global factory is not thread-local it is wrapped in one; otherwise the new
        // factory becomes the global one.
        if (!(defaultInstance instanceof ThreadLocalResteasyProviderFactory)) {
            ResteasyProviderFactory.setInstance(new ThreadLocalResteasyProviderFactory(defaultInstance));
        } else {
            ResteasyProviderFactory.setInstance(factory);
        }

        factory.registerProvider(MultipartReader.class);
        factory.registerProvider(JSONProvider.class);
        factory.registerProvider(InputStreamProvider.class);
        factory.registerProvider(RuntimeExceptionMapper.class);

        // Stored under class-name keys in the context so RESTEasy's servlet can find the factory,
        // dispatcher and registry.
        ctx.setAttribute(ResteasyProviderFactory.class.getName(), factory);
        Dispatcher dispatcher = new SynchronousDispatcher(factory);
        registry = dispatcher.getRegistry();
        registerBuiltin(factory);

        ctx.setAttribute(Dispatcher.class.getName(), dispatcher);
        ctx.setAttribute(Registry.class.getName(), registry);
        // Resource URLs are served under the "rest" prefix, by RESTEasy's servlet over the
        // dispatcher above; RESTEasy reads the prefix as an init parameter.
        ctx.setInitParameter("resteasy.servlet.mapping.prefix", "rest");
        ctx.addServlet(HttpServletDispatcher.class, "/rest/*");
    }

    private void registerBuiltin(ResteasyProviderFactory factory) {

        // Each of these providers is both the reader and the writer of its type.
        DataSourceProvider dataSourceProvider = new DataSourceProvider();
        factory.addMessageBodyReader(dataSourceProvider);
        factory.addMessageBodyWriter(dataSourceProvider);

        StringTextStar stringTextStar = new StringTextStar();
        factory.addMessageBodyReader(stringTextStar);
        factory.addMessageBodyWriter(stringTextStar);

        ByteArrayProvider byteArrayProvider = new ByteArrayProvider();
        factory.addMessageBodyReader(byteArrayProvider);
        factory.addMessageBodyWriter(byteArrayProvider);

        // These two work in one direction only: form data is read, and HTML is written.
        factory.addMessageBodyReader(new FormUrlEncodedProvider());
        factory.addMessageBodyWriter(new TextHtmlProvider());
        factory.addMessageBodyWriter(new StreamingOutputProvider());
    }

    @Stop
    public void stop() {
        // Errors while stopping are logged, not thrown.
        try {
            server.stop();
        } catch (Exception e) {
            log.error("Error stopping web server", e);
        }
    }

    @Override
    public void deployWebApp(String url, String path) {
        log.info("Deploying webapp {} -> {}", path, url);

        WebAppContext webapp = new WebAppContext(parentCtx, path, "/" + url);

        try {
            webapp.start();
        } catch (Exception e) {
            log.error("Error starting webapps", e);
        }

        // Runs even when the web app failed to start, so the collection always refreshes its
        // context mapping.
        parentCtx.mapContexts();
    }

    public Server getServer() {
        return server;
    }

    public ContextHandlerCollection getContext() {
        return parentCtx;
    }
}
