/*
 * A servlet filter that logs each request's headers with Jetty's request timestamp, then passes
 * the request down the chain unchanged.
 */
package com.evvera.bubbleupnpserver.server.servlets;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.server.Request;

public class ContextFilter implements Filter {
    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {

        // Assumes the container is Jetty; any other ServletRequest implementation makes this cast
        // throw ClassCastException.
        Request r = (Request) request;
        org.jupnp.http.RequestInfo.dumpRequestHeaders(r.getTimeStamp(), (HttpServletRequest) request);
        chain.doFilter(request, response);
    }

    /**
     * Has no configuration to read and no resources to release.
     */
    @Override
    public void init(FilterConfig config) {
    }

    @Override
    public void destroy() {
    }

}
