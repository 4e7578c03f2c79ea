/*
 * Servlet filter that forwards only requests whose User-Agent header contains the string given to
 * the constructor, answering 403 otherwise.
 */
package com.evvera.bubbleupnpserver.server.servlets;

import java.io.IOException;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class UserAgentFilter implements Filter {

    private final static Logger LOG = Logger.getLogger(UserAgentFilter.class.getName());

	String userAgent;
    public UserAgentFilter(String userAgent) {
		this.userAgent = userAgent;
	}

	@Override
    public void init(FilterConfig filterConfig) {}

	@Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
    	
		String UA = ((HttpServletRequest)request).getHeader("User-Agent");
		
		// Case-sensitive substring match: with userAgent "Foo", "Foo/2.0 (x)" passes, but
		// "foo/2.0" and a missing header are rejected.
		if ((UA == null) || !UA.contains(userAgent)) {
			((HttpServletResponse)response).sendError(HttpServletResponse.SC_FORBIDDEN, "Remote access is not allowed");
			return;
		}
        chain.doFilter(request, response);
    }

    @Override
    public void destroy() {} 

}
