package com.dorsatec.kernel.web;

import com.dorsatec.utils.Utils;
import com.google.common.net.HostAndPort;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * Simple filter to support CNAMES mapping e.g: cname.app.example.example=app_one
 * cname.other.example.example=app_two. The host name taken from the "Host" header
 * is used as the key.
 */
@WebFilter(role = "papertrail")
public class SubDomainFilter implements Filter {

    /**
     * Static and filled only once, so later filter instances share the first loaded mapping. Keys
     * are host names and values are paths.
     */
    private static Map cnames = null;

    @Override
    public void init(final FilterConfig filterConfig) throws ServletException {

        if (cnames == null) {
            cnames = new ConcurrentHashMap<>();
            cnames.putAll(Utils.subMap("cname.", System.getProperties()));
        }
    }

    @Override
    public void doFilter(final ServletRequest servletRequest, final ServletResponse servletResponse,
                         final FilterChain filterChain) throws IOException, ServletException {

        HttpServletRequest req = (HttpServletRequest) servletRequest;
        // Host header format: "full host-name" + ( ":" + port )
        String host = !Utils.isEmpty((req.getHeader("Host")))
                ? HostAndPort.fromString(req.getHeader("Host")).getHostText() : null;

        // The host is the Host header without its port. A missing or empty header skips the
        // mapping.
        if (host != null && cnames.containsKey(host)) {
            String requestUri = req.getRequestURI();
            String cnameUri = (String) cnames.get(host);
            // the root request uri is not appended, to avoid ending up with a trailing '/'
            String redirectTo = cnameUri.startsWith("/") ? cnameUri : "/" + cnameUri;
            // E.g. app_one with /docs gives /app_one/docs, and with / gives /app_one.
            redirectTo = redirectTo + ("/".equals(requestUri)? "" : requestUri);
            RequestDispatcher dispatcher = servletRequest.getRequestDispatcher(redirectTo);
            // The request is forwarded on the server side, so the client URL is unchanged and the
            // rest of this chain is skipped.
            dispatcher.forward(servletRequest, servletResponse);
        } else {
            filterChain.doFilter(servletRequest, servletResponse);
        }
    }

    @Override
    public void destroy() {
    }


}
