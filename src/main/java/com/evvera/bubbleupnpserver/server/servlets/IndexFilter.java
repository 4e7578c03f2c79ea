/*
 * Servlet filter guarding the configuration UI; it reads the options from Main on each request.
 */
package com.evvera.bubbleupnpserver.server.servlets;

import com.evvera.bubbleupnpserver.server.Main;
import com.evvera.bubbleupnpserver.server.Options;

import java.io.IOException;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

public class IndexFilter implements Filter {

    private final static Logger LOG = Logger.getLogger(IndexFilter.class.getName());

    @Override
    public void init(FilterConfig filterConfig) {}

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {

        Options options = Main.getInstance().getOptions();

        // The client address is checked only when WAN access to the configuration UI is disabled.
        // A remote address then gets 403 and the chain stops, while local addresses, and all
        // requests when the option is on, go through.
        if (!options.getAllowWANConfigurationUI()) {
            if (options.isRemoteIPAddress(request.getRemoteAddr())) {
                ((HttpServletResponse)response).sendError(HttpServletResponse.SC_FORBIDDEN, "WAN configuration is not allowed");
                return;
            }
        }
        chain.doFilter(request, response);
    }

    @Override
    public void destroy() {}

}
