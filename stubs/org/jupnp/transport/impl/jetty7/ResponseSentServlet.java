/*
 * jUPnP's blocking servlet (the one ServletStreamServerImpl uses on servlet 2.5) with the step it leaves out: after
 * the response is written, the protocol is told (UpnpStream.responseSent). GENA needs it: a local service registers
 * a SUBSCRIBE and sends the initial event only then; without it, local devices never send events. Part of the
 * replacement of Cling's Jetty-7 transports.
 */
package org.jupnp.transport.impl.jetty7;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jupnp.model.message.Connection;
import org.jupnp.model.message.StreamResponseMessage;
import org.jupnp.transport.Router;
import org.jupnp.transport.impl.ServletConnection;
import org.jupnp.transport.impl.ServletStreamServerConfigurationImpl;
import org.jupnp.transport.impl.blocking.BlockingServletUpnpStream;
import org.jupnp.transport.impl.blocking.FauxAsyncContext;

public class ResponseSentServlet extends HttpServlet {
    private final Router router;
    private final ServletStreamServerConfigurationImpl configuration;

    public ResponseSentServlet(Router router, ServletStreamServerConfigurationImpl configuration) {
        this.router = router;
        this.configuration = configuration;
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        FauxAsyncContext context = new FauxAsyncContext(request, response);
        context.setTimeout(configuration.getAsyncTimeoutSeconds() * 1000L);
        router.received(new BlockingServletUpnpStream(router.getProtocolFactory(), context) {
            private StreamResponseMessage written;

            @Override
            protected Connection createConnection() {
                return new ServletConnection(getRequest());
            }

            @Override
            protected void writeResponseMessage(StreamResponseMessage message) throws IOException {
                super.writeResponseMessage(message);
                written = message;
            }

            @Override
            protected void complete() {
                super.complete();
                responseSent(written);
            }
        });
        context.waitForTimeoutOrCompletion();
        if (!context.isCompleted())
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }
}
