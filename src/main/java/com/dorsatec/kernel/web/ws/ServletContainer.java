package com.dorsatec.kernel.web.ws;

import com.sun.xml.ws.api.ResourceLoader;
import com.sun.xml.ws.api.server.BoundEndpoint;
import com.sun.xml.ws.api.server.Container;
import com.sun.xml.ws.transport.http.servlet.ServletModule;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContext;

/**
 * The JAX-WS RI container for endpoints served from a servlet context. The RI's own servlet
 * container is package-private, so this one offers the same services: the {@link ServletContext},
 * a {@link ServletModule} holding the bound endpoints, and a {@link ResourceLoader} that looks
 * resources up under /WEB-INF/.
 */
public class ServletContainer extends Container {

	private final ServletContext servletContext;

	private final ServletModule module = new ServletModule() {
		private final List<BoundEndpoint> endpoints = new ArrayList<BoundEndpoint>();

		@Override
		public List<BoundEndpoint> getBoundEndpoints() {
			return endpoints;
		}

		@Override
		public String getContextPath() {
			return servletContext.getContextPath();
		}
	};

	private final ResourceLoader loader = new ResourceLoader() {
		@Override
		public URL getResource(String resource) throws MalformedURLException {
			return servletContext.getResource("/WEB-INF/" + resource);
		}
	};

	public ServletContainer(ServletContext servletContext) {
		this.servletContext = servletContext;
	}

	@Override
	public <T> T getSPI(Class<T> spiType) {
		if (spiType == ServletContext.class) {
			return spiType.cast(servletContext);
		}
		if (spiType.isAssignableFrom(ServletModule.class)) {
			return spiType.cast(module);
		}
		if (spiType == ResourceLoader.class) {
			return spiType.cast(loader);
		}
		return super.getSPI(spiType);
	}
}
