/*
 * A local HTTP server builds chains of redirects from the request path, and the test checks that
 * RedirectResolver.getFinalURI follows each one and stops at the first response that is not a
 * redirect.
 */
package com.evvera.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.InetSocketAddress;
import java.net.URI;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

class RedirectResolverTest {
    private HttpServer server;
    private String base;

    @BeforeEach
    void start() throws Exception {
        // Port 0 picks a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            int code = 200;
            if (path.startsWith("/r")) {
                // /r307/r303/r301/final: each hop answers its code and points at the rest of the path
                code = Integer.parseInt(path.substring(2, 5));
                exchange.getResponseHeaders().add("Location", path.substring(5));
            } else if (path.equals("/missing")) {
                code = 404;
            }
            // A length of -1 sends the status with no body.
            exchange.sendResponseHeaders(code, -1);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    @Test
    void followsEveryRedirectCode() throws Exception {
        RedirectResolver resolver = new RedirectResolver(HttpUtils.createClient(null));

        // 307, 303 and 301 are all followed.
        assertEquals(URI.create(base + "/final"), resolver.getFinalURI(URI.create(base + "/r307/r303/r301/final"), null));
        // A 404 after a 302 ends the chain, and its URI is returned as the final one.
        assertEquals(URI.create(base + "/missing"), resolver.getFinalURI(URI.create(base + "/r302/missing"), null));
    }
}
