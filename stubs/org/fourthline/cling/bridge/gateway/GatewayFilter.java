/*
 * Replacement for Cling's bridge module (not served anywhere): serves the UPnP requests that reach the gateway's
 * context (descriptors, SOAP control, GENA of the devices in the registry) through the bridge's protocol factory,
 * so the bridge needs no stream server of its own. Anything else goes on down the chain (the REST resources).
 * Servlet API 2.5.
 */
package org.fourthline.cling.bridge.gateway;

import java.io.IOException;
import java.net.URI;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.fourthline.cling.bridge.BridgeUpnpService;
import org.fourthline.cling.bridge.Constants;
import org.jupnp.model.message.Connection;
import org.jupnp.model.message.StreamRequestMessage;
import org.jupnp.model.message.StreamResponseMessage;
import org.jupnp.model.message.UpnpRequest;
import org.jupnp.protocol.ProtocolCreationException;
import org.jupnp.protocol.ProtocolFactory;
import org.jupnp.protocol.ReceivingSync;
import org.jupnp.transport.impl.ServletConnection;
import org.jupnp.transport.impl.ServletUpnpStream;

public class GatewayFilter implements Filter {

    private static final Logger log = Logger.getLogger(GatewayFilter.class.getName());

    protected BridgeUpnpService upnpService;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        upnpService = (BridgeUpnpService) filterConfig.getServletContext().getAttribute(Constants.ATTR_UPNP_SERVICE);
        if (upnpService == null)
            log.warning("no bridge UPnP service in the servlet context: UPnP requests are not served");
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        if (upnpService == null || !(request instanceof HttpServletRequest)
                || !new GatewayStream(upnpService.getProtocolFactory(), (HttpServletRequest) request,
                (HttpServletResponse) response).serve()) {
            chain.doFilter(request, response);
        }
    }

    @Override
    public void destroy() {
    }

    /** One request, read as a UPnP message and answered by the protocol the bridge creates for it. */
    class GatewayStream extends ServletUpnpStream {

        private final HttpServletRequest request;
        private final HttpServletResponse response;

        GatewayStream(ProtocolFactory protocolFactory, HttpServletRequest request, HttpServletResponse response) {
            super(protocolFactory);
            this.request = request;
            this.response = response;
        }

        /** @return false when this is no UPnP request of a device in the registry */
        boolean serve() throws IOException {
            UpnpRequest.Method method = UpnpRequest.Method.getByHttpName(request.getMethod());
            // the path within the context is the path of the UPnP resources in the registry's namespace
            String path = request.getRequestURI().substring(request.getContextPath().length());
            URI uri;
            try {
                String basePath = upnpService.getRegistry().getConfiguration().getNamespace().getBasePath().toString();
                uri = URI.create((basePath.endsWith("/") ? basePath.substring(0, basePath.length() - 1) : basePath) + path);
            } catch (IllegalArgumentException e) {
                return false;
            }
            // a POST that is no UPnP control request keeps its body for the REST resources
            if (method == UpnpRequest.Method.UNKNOWN || method == UpnpRequest.Method.POST
                    && !upnpService.getConfiguration().getNamespace().isControlPath(uri))
                return false;

            StreamRequestMessage requestMessage = readRequestMessage();
            requestMessage.setUri(uri);
            ReceivingSync<?, ?> protocol;
            try {
                protocol = getProtocolFactory().createReceivingSync(requestMessage);
            } catch (ProtocolCreationException e) {
                return false;
            }
            protocol.run();
            StreamResponseMessage responseMessage = protocol.getOutputMessage();
            if (responseMessage == null)
                return false;
            try {
                writeResponseMessage(responseMessage);
            } catch (IOException | RuntimeException e) {
                protocol.responseException(e);
                throw e;
            }
            protocol.responseSent(responseMessage);
            return true;
        }

        @Override
        protected Connection createConnection() {
            return new ServletConnection(request);
        }

        @Override
        protected HttpServletRequest getRequest() {
            return request;
        }

        @Override
        protected HttpServletResponse getResponse() {
            return response;
        }

        @Override
        protected void complete() {
            // the servlet container completes the response when the filter returns
        }
    }
}
