/*
 * Tests the /proxy servlet, which streams an upstream file named in the request path from the
 * bench's local media server. Two ExternalProxyServlet instances run: the plain one with an extra
 * "timeout" setting and no sleep manager, and one under /awake with a sleep manager that only
 * counts. Requests encode "mime|url" with BASE64_URLS as the path token, and replies are checked
 * for status, headers and exact bytes, covering ranges, chunked and failing upstreams, fast
 * buffering and a forced length. Some tests register extra handlers on the shared media server to
 * get upstream replies the stored file can't give.
 */
package com.evvera.upnp.servlets;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.evvera.common.SystemSleepManager;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * /proxy: ExternalProxyServlet on the ProxyServlet base, proxying the local media server.
 */
class ExternalProxyServletTest {
    static ServletTestBench bench;
    static String server;
    static String flac;
    static byte[] flacBytes;
    /**
     * Shared with CountingSleepManager: awake is acquires minus releases and acquired the number
     * of acquires; only the /awake servlet has a sleep manager, so the other tests leave both at
     * 0.
     */
    static final AtomicInteger awake = new AtomicInteger();
    static final AtomicInteger acquired = new AtomicInteger();

    static class CountingSleepManager extends SystemSleepManager {
        CountingSleepManager() {
            super(true);
        }

        /**
         * Neither override calls the base class, so its acquire and release never run and the test
         * only counts.
         */
        @Override
        public synchronized void acquire() {
            acquired.incrementAndGet();
            awake.incrementAndGet();
        }

        @Override
        public synchronized void release() {
            awake.decrementAndGet();
        }
    }

    @BeforeAll
    static void start() throws Exception {
        bench = new ServletTestBench();
        // The extra "timeout"/"30000" pair goes to this instance only; its sleep manager argument
        // is null.
        bench.addServlet(ExternalProxyServlet.CONTEXT_PATH, "/*", new ExternalProxyServlet("", ServletTestBench.BASE64_URLS, null), "timeout", "30000");
        bench.addServlet("/awake" + ExternalProxyServlet.CONTEXT_PATH, "/*", new ExternalProxyServlet("/awake", ServletTestBench.BASE64_URLS, new CountingSleepManager()));
        server = bench.start();

        flac = bench.makeMedia("noise.flac", "-f", "lavfi", "-i", "anoisesrc=duration=1:sample_rate=22050", "-c:a", "flac");
        // The file's bytes, read straight from disk, are what every proxied body is compared with.
        flacBytes = Files.readAllBytes(bench.mediaFile("noise.flac").toPath());
    }

    @AfterAll
    static void stop() throws Exception {
        bench.stop();
    }

    static String proxyUrl(String mimeType, String url) throws Exception {
        // The path token is the mime type and the upstream URL joined by '|' and encoded with
        // BASE64_URLS, followed by .flac; the reply's Content-Type is the mime part.
        return server + ExternalProxyServlet.CONTEXT_PATH + "/" + ServletTestBench.BASE64_URLS.encode(mimeType + "|" + url) + ".flac";
    }

    @Test
    void proxiesTheStreamWithTheContentTypeOfThePath() throws Exception {
        ServletTestBench.Reply reply = ServletTestBench.request("GET", proxyUrl("audio/x-flac", flac));

        assertEquals(200, reply.status);
        assertEquals("audio/x-flac", reply.header("Content-Type"));
        assertArrayEquals(flacBytes, reply.body);
    }

    @Test
    void answersARangeTheUpstreamCannotServe() throws Exception {
        // With handleRangeRequest=1 the proxy answers the range itself: bytes=100-199 is
        // inclusive, 100 bytes, matching copyOfRange(100, 200), and Content-Range gives the file's
        // full length as the total.
        ServletTestBench.Reply reply = ServletTestBench.request("GET", proxyUrl("audio/x-flac", flac) + "?handleRangeRequest=1", "Range", "bytes=100-199");

        assertEquals(206, reply.status);
        assertEquals("bytes 100-199/" + flacBytes.length, reply.header("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(flacBytes, 100, 200), reply.body);
    }

    @Test
    void aRangeFromAStartOfAnUpstreamWithoutLengthIsNotSatisfiable() throws Exception {
        // With no total length, the proxy has nothing to place the open range bytes=100- against,
        // so it answers 416.
        bench.mediaServer.createContext("/chunked/", exchange -> {
            exchange.sendResponseHeaders(200, 0); // chunked: no Content-Length
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(flacBytes);
            } catch (IOException ignored) {
                // the proxy went away
            }
        });
        ServletTestBench.Reply reply = ServletTestBench.request("GET", proxyUrl("audio/x-flac", bench.mediaBase + "chunked/noise.flac") + "?handleRangeRequest=1", "Range", "bytes=100-");

        assertEquals(416, reply.status);
    }

    @Test
    void anUpstreamErrorPageIsPassedOnWholeForARange() throws Exception {
        // A 404 upstream with an HTML body: the proxy passes on the status and the whole page
        // rather than a byte range of it.
        bench.mediaServer.createContext("/gone/", exchange -> {
            byte[] page = "<html>no such file</html>".getBytes();
            exchange.sendResponseHeaders(404, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        ServletTestBench.Reply reply = ServletTestBench.request("GET", proxyUrl("audio/x-flac", bench.mediaBase + "gone/noise.flac") + "?handleRangeRequest=1", "Range", "bytes=5-");

        assertEquals(404, reply.status);
        assertEquals("<html>no such file</html>", reply.text());
    }

    @Test
    void fastBufferGoesThroughAScrambledTempFile() throws Exception {
        // Only the outcome is checked: whatever path useFastBuffer=1 selects, the body must equal
        // the file byte for byte.
        ServletTestBench.Reply reply = ServletTestBench.request("GET", proxyUrl("audio/x-flac", flac) + "?useFastBuffer=1");

        assertEquals(200, reply.status);
        assertArrayEquals(flacBytes, reply.body);
    }

    @Test
    void forcedContentLengthIsSent() throws Exception {
        // Forcing the file's own length lets the header be compared with the body actually sent.
        ServletTestBench.Reply reply = ServletTestBench.request("GET", proxyUrl("audio/x-flac", flac) + "?forceContentLength=" + flacBytes.length);

        assertEquals(String.valueOf(flacBytes.length), reply.header("Content-Length"));
        assertArrayEquals(flacBytes, reply.body);
    }

    @Test
    void upstreamErrorStatusIsPassedOn() throws Exception {
        assertEquals(404, ServletTestBench.request("GET", proxyUrl("audio/x-flac", bench.mediaBase + "missing.flac")).status);
    }

    @Test
    void aPathThatNamesNoUpstreamIsABadRequest() throws Exception {
        // A token that names no upstream gets 400, not a proxied error status.
        assertEquals(400, ServletTestBench.request("GET", server + ExternalProxyServlet.CONTEXT_PATH + "/no~such~token.flac").status);
    }

    @Test
    void keepsTheSystemAwakeWhileProxying() throws Exception {
        String url = server + "/awake" + ExternalProxyServlet.CONTEXT_PATH + "/" + ServletTestBench.BASE64_URLS.encode("audio/x-flac|" + flac) + ".flac";
        assertArrayEquals(flacBytes, ServletTestBench.request("GET", url).body);

        // The release may come after the client has the whole body, so the loop waits up to 100 ×
        // 20 ms = 2 s for awake to drop back to 0.
        for (int i = 0; i < 100 && awake.get() != 0; i++) {
            Thread.sleep(20);
        }
        // One proxied request acquires once and releases what it acquired.
        assertEquals(1, acquired.get());
        assertEquals(0, awake.get());
    }
}
