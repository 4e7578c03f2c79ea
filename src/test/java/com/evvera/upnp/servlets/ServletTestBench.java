/*
 * Builds the environment that servlet tests run in. The constructor installs a DesktopConfig as
 * the global Config.INSTANCE, starts a JDK HttpServer that serves files from a fresh temp
 * directory, and prepares an unstarted Jetty server. The caller fills that server's contexts with
 * addServlet. start() then binds Jetty and returns its base URL, request() makes one HTTP call and
 * buffers the whole reply, and stop() shuts both servers down and empties the temp directory.
 * makeMedia writes files with ffmpeg into that directory so the media server can serve them by
 * name.
 */
package com.evvera.upnp.servlets;

import com.evvera.common.utils.HttpUtils;
import com.evvera.common.utils.ProxyUrlResolver;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServletRequest;

import okhttp3.OkHttpClient;

import org.apache.http.client.HttpClient;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.bio.SocketConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * The servlets under test in a Jetty 7.6 on 127.0.0.1, media made by ffmpeg, served by a plain local HTTP server, and
 * a Config for a desktop host with ffmpeg and ffprobe on the PATH.
 */
class ServletTestBench {
    /**
     * stop() deletes only the direct entries of this directory, and File.delete removes the
     * directory itself only once it is empty.
     */
    final File mediaDir;
    final HttpServer mediaServer;
    /**
     * Ends in a slash, so a file name can be appended directly.
     */
    final String mediaBase;
    final Server jetty;
    /**
     * Each addServlet call adds one context here, and Jetty routes a request by its context path.
     */
    final ContextHandlerCollection contexts = new ContextHandlerCollection();
    /**
     * Port 0 binds an ephemeral port, which getLocalPort reports only after start().
     */
    final SocketConnector connector = new SocketConnector();

    /**
     * URL-safe Base64 without padding, so an encoded URL has no '/', '+' or '=' and fits in a path
     * segment; decode reverses encode through UTF-8.
     */
    static final ProxyUrlResolver BASE64_URLS = new ProxyUrlResolver() {
        @Override
        public String encode(String url) {
            return Base64.getUrlEncoder().withoutPadding().encodeToString(url.getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public String decode(String url) {
            return new String(Base64.getUrlDecoder().decode(url), StandardCharsets.UTF_8);
        }
    };

    ServletTestBench() throws Exception {
        // Replaces the process-wide config, so each new bench overwrites the one an earlier bench
        // installed.
        Config.INSTANCE = new DesktopConfig();

        mediaDir = Files.createTempDirectory("servlettest").toFile();
        mediaServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mediaServer.createContext("/", exchange -> {
            // The request path minus its leading slash names a file in mediaDir, e.g. /tone.mp3
            // maps to mediaDir/tone.mp3.
            File file = new File(mediaDir, exchange.getRequestURI().getPath().substring(1));
            if (!file.isFile()) {
                // A length of -1 sends no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().add("Content-Type", file.getName().endsWith(".mp3") ? "audio/mpeg" : "application/octet-stream");
                // HEAD gets the status and Content-Type but no body.
                if ("HEAD".equals(exchange.getRequestMethod())) {
                    exchange.sendResponseHeaders(200, -1);
                } else {
                    // A known length makes the server send Content-Length instead of chunking.
                    exchange.sendResponseHeaders(200, file.length());
                    try (OutputStream out = exchange.getResponseBody()) {
                        Files.copy(file.toPath(), out);
                    } catch (IOException ignored) {
                        // client went away
                    }
                }
            }
            exchange.close();
        });
        // Without an executor the server handles exchanges on its single dispatcher thread; a
        // cached pool lets slow file copies run alongside other requests.
        mediaServer.setExecutor(Executors.newCachedThreadPool());
        mediaServer.start();
        mediaBase = "http://127.0.0.1:" + mediaServer.getAddress().getPort() + "/";

        connector.setHost("127.0.0.1");
        connector.setPort(0);
        jetty = new Server();
        jetty.addConnector(connector);
        jetty.setHandler(contexts);
    }

    void addServlet(String contextPath, String pathSpec, Servlet servlet, String... initParams) {
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        context.setContextPath(contextPath);
        ServletHolder holder = new ServletHolder(servlet);
        // Init params come as name, value pairs; with an odd count the last name is ignored, e.g.
        // three arguments set one parameter.
        for (int i = 0; i + 1 < initParams.length; i += 2) {
            holder.setInitParameter(initParams[i], initParams[i + 1]);
        }
        context.addServlet(holder, pathSpec);
        contexts.addHandler(context);
    }

    String start() throws Exception {
        jetty.start();
        // Unlike mediaBase, this base has no trailing slash, so callers append paths that start
        // with '/'.
        return "http://127.0.0.1:" + connector.getLocalPort();
    }

    void stop() throws Exception {
        jetty.stop();
        mediaServer.stop(0);
        for (File file : mediaDir.listFiles()) {
            file.delete();
        }
        mediaDir.delete();
    }

    /**
     * Runs ffmpeg with args to make media file name; returns its URL on the media server.
     */
    String makeMedia(String name, String... args) throws Exception {
        // -v error limits ffmpeg's log to errors and -y overwrites an existing file; the caller's
        // args sit between these and the output path, which comes last.
        List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error", "-y"));
        command.addAll(Arrays.asList(args));
        command.add(new File(mediaDir, name).getPath());
        // Merging stderr into stdout lets one read drain everything, so ffmpeg cannot stall on a
        // full pipe, and it gives the text for the failure message.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The output is read to its end before waitFor, and that read ends only when ffmpeg closes
        // its output.
        if (process.waitFor() != 0) {
            throw new IOException("ffmpeg failed: " + output);
        }
        return mediaBase + name;
    }

    File mediaFile(String name) {
        return new File(mediaDir, name);
    }

    static class Reply {
        int status;
        Map<String, List<String>> headers;
        byte[] body;

        /**
         * HttpURLConnection keeps the server's header case and stores the status line under a null
         * key; equalsIgnoreCase(null) is false, so that entry never matches. Returns the first
         * value, or null.
         */
        String header(String name) {
            for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                if (name.equalsIgnoreCase(entry.getKey())) {
                    return entry.getValue().get(0);
                }
            }
            return null;
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    /**
     * @param requestHeaders name, value pairs
     */
    static Reply request(String method, String url, String... requestHeaders) throws IOException {
        // Redirects are not followed, so tests see 3xx statuses themselves; header pairs follow
        // the same odd-count rule as addServlet.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(method);
        connection.setReadTimeout(60000);
        for (int i = 0; i + 1 < requestHeaders.length; i += 2) {
            connection.setRequestProperty(requestHeaders[i], requestHeaders[i + 1]);
        }
        Reply reply = new Reply();
        reply.status = connection.getResponseCode();
        reply.headers = connection.getHeaderFields();
        // For a status of 400 or above getInputStream throws, so the body comes from the error
        // stream, which is null when there is none, leaving body empty.
        InputStream in = reply.status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (in != null) {
            in.transferTo(body);
            in.close();
        }
        reply.body = body.toByteArray();
        return reply;
    }

    /**
     * A desktop host: ffmpeg and ffprobe on the PATH, no cloud, no GPU, no remote clients.
     */
    static class DesktopConfig extends TaskOnlyConfig {
        final HttpClient httpClient = HttpUtils.createClient(null);

        @Override
        public HttpClient getHttpClient() {
            return httpClient;
        }

        @Override
        public Supplier<OkHttpClient> getOkHttpClientSupplier() {
            return OkHttpClient::new;
        }

        @Override
        public int getFFMPEGCapabilities() {
            // Capability bits ORed together; only these three are set.
            return FFMPEGCapabilities.FFMPEG_FOUND | FFMPEGCapabilities.FFPROBE_FOUND | FFMPEGCapabilities.FLAC_ENCODER;
        }

        @Override
        public File getFFmpegExecutable() {
            // Takes the first PATH directory holding an executable named ffmpeg; failing that, it
            // returns the bare name.
            for (String dir : System.getenv("PATH").split(File.pathSeparator)) {
                File ffmpeg = new File(dir, "ffmpeg");
                if (ffmpeg.canExecute()) {
                    return ffmpeg;
                }
            }
            return new File("ffmpeg");
        }

        @Override
        public int getFFprobeTimeoutSec() {
            return 30;
        }

        @Override
        public boolean isVerboseFFMpegRun() {
            return true;
        }

        @Override
        public ChromecastTranscodeServlet.GPUTranscodingMethod getGPUTranscodingMethod(boolean forceTest) throws ChromecastTranscodeServlet.GPUTranscodeTestException {
            // Always throws, so every GPU transcoding check fails.
            throw new ChromecastTranscodeServlet.GPUTranscodeTestException("no GPU");
        }

        @Override
        public String getNvidiaAccelName() {
            return "cuda";
        }

        @Override
        public String getAACEncoder() {
            return "aac";
        }

        @Override
        public String getChromecastImageTranscodeUrl(HttpServletRequest request, ProxyUrlResolver urlEncoder, String url, String mimeType) {
            // Both URL hooks return the source URL unchanged, with no rewriting.
            return url;
        }

        @Override
        public String makeChromecastProxyStreamUrl(HttpServletRequest request, ProxyUrlResolver urlEncoder, String url) {
            return url;
        }
    }
}
