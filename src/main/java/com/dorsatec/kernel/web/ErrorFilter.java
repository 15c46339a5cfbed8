/*
 * Servlet filter that runs the rest of the chain and turns any Exception thrown there into an
 * error response. If Kernel holds a HandledError, the error counts as already dealt with and that
 * marker is unbound. Otherwise a WebErrorHandler from Kernel handles it. With no handler, the
 * error is logged with the request URI, the buffer is reset and status 500 is set.
 */
package com.dorsatec.kernel.web;

import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.service.HandledError;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebFilter(priority=1)
public class ErrorFilter implements Filter {
	private final static Logger log = LoggerFactory.getLogger(ErrorFilter.class);

	@Override
	public void init(FilterConfig config) throws ServletException {
		// Nothing
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		// Only Exception is caught, so Error subclasses propagate unchanged.
		try {
			chain.doFilter(request, response);
		} catch (Exception e) {
			// Handle error
			HttpServletResponse res = (HttpServletResponse) response;
						
			if (Kernel.safeGet(HandledError.class) == null) {
				WebErrorHandler handler = Kernel.safeGet(WebErrorHandler.class);
				if (handler != null) {
					handler.handle(e, res, (HttpServletRequest) request);
				} else {
					HttpServletRequest req = ((HttpServletRequest) request);
					log.error("Error handling request: "+req.getRequestURI(), e);
					
					// resetBuffer throws if the response is already committed; that failure is
					// swallowed so the status line still runs.
					try {
						res.resetBuffer();
					} catch(Exception err) {						
					}
					res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				}
			}
			// if error has already been dealt with - ignore it
			else {
				Kernel.get(HandledError.class).unbind();
			}
		}
	}

	@Override
	public void destroy() {
		// Nothing
	}

}
