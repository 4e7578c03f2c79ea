/*
 * Runs ProxyServlet against a local upstream. The bench's media server gets an /echo handler that
 * records the headers and URI of the last request it receives. EchoProxyServlet, mounted at /web,
 * maps /echo/ paths to that handler. Each test checks the proxied reply on the client side and the
 * recorded request on the upstream side. The two static fields are written on the media server's
 * threads and read on the test thread, and start() must run before any test.
 */
package com.evvera.upnp.servlets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.MalformedURLException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.http.HttpURI;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The request side of ProxyServlet: which headers go upstream, and the URI its subclasses map.
 */
class ProxyServletTest {
    static ServletTestBench bench;
    static String server;
    /**
     * Header names are lower-cased by the handler and only the first value of each is kept; a
     * concurrent map because the server and test threads both touch it.
     */
    static final Map<String, String> upstreamHeaders = new ConcurrentHashMap<>();
    /**
     * Volatile so the URI written on a server thread is seen by the test thread.
     */
    static volatile String upstreamUri;

    /** proxies /web/echo/<path> to the media server's /echo/<path> */
    static class EchoProxyServlet extends ProxyServlet {
        EchoProxyServlet() {
            super("/web", null);
        }

        @Override
        protected String getServletName() {
            return "EchoProxyServlet";
        }

        @Override
        protected HttpURI proxyHttpURI(HttpServletRequest request, String scheme, String serverName, int serverPort, String uri) throws MalformedURLException {
            // A path outside /echo/ ends the mapping with MalformedURLException;
            // unmappableRequestIsABadRequest expects such a request to answer 400.
            if (!uri.startsWith("/echo/")) {
                throw new MalformedURLException("not an echo path: " + uri);
            }
            // mediaBase ends in a slash, so the leading slash of uri is dropped: "/echo/a?b=c"
            // becomes mediaBase + "echo/a?b=c", query included.
            return new HttpURI(bench.mediaBase + uri.substring(1));
        }
    }

    @BeforeAll
    static void start() throws Exception {
        bench = new ServletTestBench();
        // HttpServer picks the longest matching context, so /echo takes these requests instead of
        // the bench's file-serving / context.
        bench.mediaServer.createContext("/echo", exchange -> {
            upstreamHeaders.clear();
            exchange.getRequestHeaders().forEach((name, values) -> upstreamHeaders.put(name.toLowerCase(), values.get(0)));
            upstreamUri = exchange.getRequestURI().toString();
            byte[] body = "echoed".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("X-Upstream", "yes");
            // 203 rather than 200 lets the test tell the upstream status from a default one.
            exchange.sendResponseHeaders(203, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        bench.addServlet("/web", "/*", new EchoProxyServlet());
        server = bench.start();
    }

    @AfterAll
    static void stop() throws Exception {
        bench.stop();
    }

    @Test
    void forwardsEndToEndHeadersOnly() throws Exception {
        // a raw request: HttpURLConnection does not send a Connection header of its own choosing
        String response;
        try (Socket socket = new Socket("127.0.0.1", Integer.parseInt(server.substring(server.lastIndexOf(':') + 1)))) {
            // Connection names X-Hop as hop-by-hop, so the proxy must drop it; close makes the
            // server end the connection, which is what lets readAllBytes return.
            socket.getOutputStream().write(("GET /web/echo/a?b=c HTTP/1.1\r\nHost: proxy.test\r\nConnection: close, X-Hop\r\nX-Hop: 1\r\n"
                    + "X-End: 2\r\nProxy-Authorization: Basic eA==\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            response = new String(socket.getInputStream().readAllBytes(), StandardCharsets.US_ASCII);
        }

        assertTrue(response.startsWith("HTTP/1.1 203"), response);
        assertTrue(response.toLowerCase().contains("x-upstream: yes"), response);
        assertTrue(response.endsWith("echoed"), response);

        assertEquals("/echo/a?b=c", upstreamUri);
        assertEquals("2", upstreamHeaders.get("x-end"));
        assertNull(upstreamHeaders.get("x-hop"));
        assertNull(upstreamHeaders.get("proxy-authorization"));
        assertEquals(bench.mediaBase.substring("http://".length(), bench.mediaBase.length() - 1), upstreamHeaders.get("host"));
        assertEquals("proxy.test", upstreamHeaders.get("x-forwarded-host"));
        assertEquals("127.0.0.1", upstreamHeaders.get("x-forwarded-for"));
        // Via carries the protocol version and the name from getServletName().
        assertEquals("1.1 (EchoProxyServlet)", upstreamHeaders.get("via"));
    }

    @Test
    void unmappableRequestIsABadRequest() throws Exception {
        assertEquals(400, ServletTestBench.request("GET", server + "/web/other").status);
    }
}
