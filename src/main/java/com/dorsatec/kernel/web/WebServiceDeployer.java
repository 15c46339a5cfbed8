/*
 * Publishes each class that the kernel reports as annotated with @WebService as a SOAP 1.1 JAX-WS
 * endpoint inside a Jetty servlet context. deploy builds one endpoint per class through
 * createEndpoint and registers it as an adapter under /ws/<name>. It then stores one shared
 * WSServletDelegate over all adapters as a context attribute and maps a WSServlet to each
 * adapter's URL pattern. The attribute has to be in place before the servlets serve requests,
 * because the servlets reach the adapters only through that delegate.
 */
package com.dorsatec.kernel.web;

import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.web.ws.ServletContainer;
import com.dorsatec.utils.Utils;
import com.sun.xml.ws.api.BindingID;
import com.sun.xml.ws.api.WSBinding;
import com.sun.xml.ws.api.server.Container;
import com.sun.xml.ws.api.server.WSEndpoint;
import com.sun.xml.ws.binding.WebServiceFeatureList;
import com.sun.xml.ws.transport.http.servlet.ServletAdapter;
import com.sun.xml.ws.transport.http.servlet.ServletAdapterList;
import com.sun.xml.ws.transport.http.servlet.WSServlet;
import com.sun.xml.ws.transport.http.servlet.WSServletDelegate;

import javax.jws.WebService;

import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebServiceDeployer {
    private static Logger log = LoggerFactory.getLogger(WebServiceDeployer.class);

    public static void deploy(ServletContextHandler ctx) {
        ServletAdapterList list = new ServletAdapterList();
        // One container wraps the servlet context and is shared by every endpoint built in the
        // loop.
        Container container = new ServletContainer(ctx.getServletContext());

        for(Class<?> clazz : Kernel.instance().usesAnnotation(WebService.class)) {
            WebService webService = clazz.getAnnotation(WebService.class);
            WSEndpoint endpoint = createEndpoint(clazz, container);
            // The annotation's serviceName and the class's simple name both go to Utils.def, and
            // the chosen name serves as the adapter name and as the last path segment of
            // /ws/<name>.
            String path = "/ws/" + Utils.def(webService.serviceName(), clazz.getSimpleName());
            list.createAdapter(Utils.def(webService.serviceName(), clazz.getSimpleName()), path, endpoint);
        }

        // The attribute key is the one the JAX-WS RI servlet reads to find its delegate, so
        // renaming it would leave the mapped servlets with no adapters.
        WSServletDelegate delegate = new WSServletDelegate(list, ctx.getServletContext());
        ctx.setAttribute("com.sun.xml.ws.server.http.servletDelegate", delegate);

        // Each adapter gets its own WSServlet holder, and all of them dispatch through the single
        // delegate set above.
        for (ServletAdapter adapter : list) {
            ServletHolder holder = new ServletHolder(WSServlet.class);
            ctx.addServlet(holder, adapter.urlPattern);
            log.info("Registering JAX-WS Service: {} -> {}", adapter.urlPattern);
        }
    }
    /**
     * Builds a SOAP 1.1 over HTTP binding with the runtime's built-in feature list and creates an
     * endpoint bound to the shared container; the first true asks for handler annotations to be
     * processed, and the last one marks the transport as synchronous.
     */
    private static WSEndpoint createEndpoint(Class implementation, Container container) {
        BindingID bindingID = BindingID.SOAP11_HTTP;

        WebServiceFeatureList features = new WebServiceFeatureList();
        features.addAll(bindingID.createBuiltinFeatureList());

        WSBinding binding = bindingID.createBinding(features.toArray());

        return
                WSEndpoint.create(
                        implementation,
                        true,
                        null,
                        null,
                        null,
                        container,
                        binding,
                        null,
                        null,
                        null,
                        true
                );
    }

}
