/*
 * Tests ExtractStreamURLServlet with an external extractor program found on the PATH: the instance
 * at / runs yt-dlp, the one at /none a command that doesn't exist. A GET is answered with a 302 to
 * the extracted stream and a POST with the extractor's JSON. A local HTTPS site with a self-signed
 * certificate gives 500, a missing extractor 503, and a missing or malformed url 400. Running it
 * needs yt-dlp on the PATH, ffmpeg for the generated mp3 and keytool from the running JDK.
 */
package com.evvera.upnp.servlets;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * /extractstreamurl with yt-dlp, whose generic extractor takes a plain http URL of a media file.
 */
class ExtractStreamURLServletTest {
    static ServletTestBench bench;
    static String server;
    static String mp3;

    /** runs the extractor named extractor from the PATH, as the server's subclass runs its own */
    static class PathExtractorServlet extends ExtractStreamURLServlet {
        /**
         * Command name put in front of the arguments the servlet builds; it is looked up on the
         * PATH when the process starts.
         */
        final String extractor;

        PathExtractorServlet(String extractor) {
            this.extractor = extractor;
        }

        @Override
        protected ProcessBuilder createExtractorProcessBuilder(List<String> extractorCmdLine) {
            // The servlet's list is copied, so the insert at index 0 leaves the caller's list as
            // it was.
            List<String> command = new ArrayList<>(extractorCmdLine);
            command.add(0, extractor);
            return new ProcessBuilder(command);
        }
    }

    @BeforeAll
    static void start() throws Exception {
        bench = new ServletTestBench();
        bench.addServlet("/", ExtractStreamURLServlet.SERVLET_PATH, new PathExtractorServlet("yt-dlp"));
        // No program of this name is on the PATH, so starting the extractor fails for every
        // request under /none.
        bench.addServlet("/none", ExtractStreamURLServlet.SERVLET_PATH, new PathExtractorServlet("no-such-extractor"));
        server = bench.start();

        mp3 = bench.makeMedia("song.mp3", "-f", "lavfi", "-i", "sine=duration=1", "-c:a", "libmp3lame");
    }

    @AfterAll
    static void stop() throws Exception {
        bench.stop();
    }

    static String query(String url) {
        return "?url=" + URLEncoder.encode(url, StandardCharsets.UTF_8);
    }

    @Test
    void getRedirectsToTheStreamUrl() throws Exception {
        ServletTestBench.Reply reply = ServletTestBench.request("GET", server + ExtractStreamURLServlet.SERVLET_PATH + query(mp3));

        assertEquals(302, reply.status);
        // yt-dlp's generic extractor returns a direct media URL unchanged, so the redirect points
        // back to the file.
        assertEquals(mp3, reply.header("Location"));
    }

    @Test
    void postAnswersTheExtractorJson() throws Exception {
        ServletTestBench.Reply reply = ServletTestBench.request("POST", server + ExtractStreamURLServlet.SERVLET_PATH + query(mp3));

        assertEquals(200, reply.status);
        assertEquals(mp3, new JSONObject(reply.text()).getString("url"));
    }

    @Test
    void anHttpsSiteWithACertificateNoAuthoritySignedIsNotExtracted(@TempDir Path dir) throws Exception {
        File keystore = dir.resolve("site.p12").toFile();
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-alias", "site", "-keyalg", "EC",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", keystore.getPath(), "-storepass", "secret").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(KeyStore.getInstance(keystore, "secret".toCharArray()), "secret".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        // Null trust managers and random source select the defaults; the server side only needs
        // the key managers.
        tls.init(keys.getKeyManagers(), null, null);
        // Port 0 lets the system pick a free port, read back below from getAddress().
        HttpsServer site = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        site.setHttpsConfigurator(new HttpsConfigurator(tls));
        // Every path redirects to the plain http mp3, so the media itself is reachable and the
        // expected 500 comes from refusing the certificate.
        site.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Location", mp3);
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        site.start();
        try {
            String url = "https://127.0.0.1:" + site.getAddress().getPort() + "/song.mp3";
            assertEquals(500, ServletTestBench.request("GET", server + ExtractStreamURLServlet.SERVLET_PATH + query(url)).status);
        } finally {
            // In finally so the site stops even when the assertion fails.
            site.stop(0);
        }
    }

    @Test
    void getWithoutExtractorIsUnavailable() throws Exception {
        assertEquals(503, ServletTestBench.request("GET", server + "/none" + ExtractStreamURLServlet.SERVLET_PATH + query(mp3)).status);
    }

    @Test
    void missingOrInvalidUrlIsABadRequest() throws Exception {
        assertEquals(400, ServletTestBench.request("GET", server + ExtractStreamURLServlet.SERVLET_PATH).status);
        // "http//no-scheme" has no ':' after its scheme, so it is not a valid URL.
        assertEquals(400, ServletTestBench.request("GET", server + ExtractStreamURLServlet.SERVLET_PATH + query("http//no-scheme")).status);
    }
}
