/*
 * Moves plain HTTP onto HTTPS when forced, adds CORS headers when allowed, and ends OPTIONS
 * requests without calling the chain. Paths under /web are only timed into the "http-web" timer.
 * Other requests have their request and response bound to the current thread through Kernel and
 * the client IP put in the MDC. With debug logging the response is wrapped to count output bytes.
 * The call is timed into "http-req" and may be logged, and the bindings are removed in finally.
 */
package com.dorsatec.kernel.web;

import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.monitoring.Monitoring;
import com.dorsatec.kernel.service.Binder;
import com.dorsatec.kernel.service.ThreadScopedServiceProvider;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.apm.LongTimer;
import com.dorsatec.utils.http.HttpUtils;

import java.io.IOException;
import java.net.URL;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.apache.commons.io.output.CountingOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Filter used to log and time all incoming requests, redirect plain text connections to SSL when
 * forced and bind the request and response to the current thread.
 */
@WebFilter(priority = 0)
public class RequestFilter implements Filter {

	private static final Logger log = LoggerFactory.getLogger("com.dorsatec.request");

	private boolean ssl;
	private int sslPort;

	/**
	 * Static, so every init call replaces the timers shared by all instances.
	 */
	private static LongTimer requests;
	private static LongTimer web;

	@Override
	public void init(FilterConfig config) throws ServletException {
		// Forcing applies only when both are true; http.ssl.force defaults to true once http.ssl
		// is on.
		ssl = Utils.prop(false, "http.ssl") && Utils.prop(true, "http.ssl.force");

		sslPort = Utils.prop(8443, "http.ssl.port");

		requests = Monitoring.getTimer("http-req", 60);
		web = Monitoring.getTimer("http-web", 15);
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		HttpServletRequest req = (HttpServletRequest) request;
		HttpServletResponse res = (HttpServletResponse) response;

		if (ssl && req.getScheme().equals("http")) {
			URL url = Utils.toURL(req.getRequestURL().toString());

			String redirect = "https://" + url.getHost() + ":" + sslPort + req.getRequestURI()
					+ (req.getQueryString() == null ? "" : "?" + req.getQueryString());
			log.trace("Redirecting plain text connection: {}", redirect);

			// Non-GET requests get 303 See Other, so the client repeats the call as a GET on the
			// new location.
			if (req.getMethod().equalsIgnoreCase("GET")) {
				res.sendRedirect(redirect);
			} else {
				res.setHeader("Location", redirect);
				res.setStatus(HttpServletResponse.SC_SEE_OTHER);
			}
			return;
		}
		
		// Read on each request rather than once in init.
		if (Utils.prop(false, "allow.cors")) {
			res.addHeader("Access-Control-Allow-Credentials", "*");
			res.addHeader("Access-Control-Allow-Methods", "*");
			res.addHeader("Access-Control-Allow-Origin", "*");
			res.addHeader("Access-Control-Allow-Headers", "jsonErrors,jsessionId,csrf-token,accept");
		}

		// Preflight requests end here with only the headers set above; nothing downstream runs.
		if (req.getMethod().equalsIgnoreCase("options")) {
			return;
		}

		long start = System.currentTimeMillis();
		if (req.getRequestURI().startsWith("/web")) {
			chain.doFilter(request, response);

			web.add(System.currentTimeMillis() - start);
		} else {
			ThreadScopedServiceProvider.cleanup();

			CountingHttpServletResponseWrapper wrapper = null;
			HttpServletResponse resp = (HttpServletResponse) response;
			// The wrapper exists only with debug logging, so the byte counting costs nothing
			// otherwise.
			if (log.isDebugEnabled()) {
				wrapper = new CountingHttpServletResponseWrapper(resp);
				resp = wrapper;
			}

			// Makes the request and response, possibly the wrapper, obtainable through Kernel on
			// this thread until unbound below.
			Binder requestBinder = Kernel.bind(HttpServletRequest.class).toThreadLocal(req);
			Binder responseBinder = Kernel.bind(HttpServletResponse.class).toThreadLocal(resp);
			try {
				MDC.put("ip", HttpUtils.getRemoteAddress(req));

				// The request is passed unchanged, but the response may be the counting wrapper.
				chain.doFilter(request, resp);
			} finally {
				long time = System.currentTimeMillis() - start;
				requests.add(time);

				if (log.isTraceEnabled()) {
					log.trace("{} {} {} {}", req.getMethod(), req.getRequestURI(), time, wrapper.getCount());
				} else if (log.isDebugEnabled()) {
					// Example with the defaults: 2048 bytes logs as "2kb"; a 2 ms response of 500
					// bytes is not logged.
					if (wrapper.getCount() > Utils.prop(1024, "request.log.size.threshold") ||
							time > Utils.prop(3, "request.log.time.threshold")) {
						log.debug("{} {} {}ms / {}kb", req.getMethod(), req.getRequestURI(),
								time, wrapper.getCount() / 1024L);
					}
				}

				// Cleared so the next request handled by this pooled thread does not inherit the
				// IP.
				MDC.remove("ip");

				if (requestBinder != null) {
					requestBinder.unbind();
				}
				if (responseBinder != null) {
					responseBinder.unbind();
				}
			}

		}
	}

	@Override
	public void destroy() {
	}

	/**
	 * Counts bytes passed to the real servlet stream. The array writes inherited from OutputStream
	 * fall back to write(int), so each byte passes through the counter. isReady and
	 * setWriteListener go straight to the real stream for async output.
	 */
	private static final class CountingServletOutputStream extends ServletOutputStream {
		private final CountingOutputStream outputStream;
		private final ServletOutputStream servletOutputStream;

		private CountingServletOutputStream(final ServletOutputStream servletOutputStream) {
			this.outputStream = new CountingOutputStream(servletOutputStream);
			this.servletOutputStream = servletOutputStream;
		}

		@Override
		public void write(int b) throws IOException {
			outputStream.write(b);
		}

		@Override
		public void flush() throws IOException {
			outputStream.flush();
		}

		public long getCount() {
			return outputStream.getCount();
		}

		@Override
		public boolean isReady() {
			return servletOutputStream.isReady();
		}

		@Override
		public void setWriteListener(WriteListener writeListener) {
			servletOutputStream.setWriteListener(writeListener);
		}
	}

	private static final class CountingHttpServletResponseWrapper extends
			HttpServletResponseWrapper {
		private CountingServletOutputStream outputStream;

		private CountingHttpServletResponseWrapper(final HttpServletResponse response) throws IOException {
			super(response);
		}

		/**
		 * Created lazily and reused, so repeated calls share one count; output written through
		 * getWriter is not counted.
		 */
		@Override
		public ServletOutputStream getOutputStream() throws IOException {
			if (outputStream == null) {
				this.outputStream = new CountingServletOutputStream(getResponse().getOutputStream());
			}

			return outputStream;
		}

		public long getCount() {
			// Zero when the output stream was never requested.
			return outputStream == null ? 0 : outputStream.getCount();
		}

		@Override
		public void resetBuffer() {
			super.resetBuffer();
			// The next getOutputStream starts a fresh count, so bytes written before the reset are
			// not included.
			this.outputStream = null;
		}

		@Override
		public void reset() {
			super.reset();
			// Same as resetBuffer: the count restarts from zero with the next stream.
			this.outputStream = null;
		}
	}
}
