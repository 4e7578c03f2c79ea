/*
 * Stand-in for the outside connectivity checker the server's connectivity test posts to (the vendor's checker is not
 * rebuilt here). It takes the POST the server sends (three lines, each Base64 of UTF-8: admin login, admin password,
 * the test URL <scheme>://<WAN host>:<port>/res/connectiontest), calls that URL back with the login and password
 * (an https certificate is not checked: only reachability counts) and answers the HTTP code of the call-back as
 * text, or a text saying why it could not call back. The server reaches it through its -connectivityCheckUrl
 * setting, e.g. http://10.77.0.2:58060/connectiontest2 for the stand-in started as:
 *
 *   java -cp <program classpath> connectivitychecker.ConnectivityCheckerStandIn -address 10.77.0.2 [-port 58060]
 */
package connectivitychecker;

import com.evvera.common.utils.BytesCodec;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class ConnectivityCheckerStandIn {
    private static final int CALL_BACK_TIMEOUT_MS = 10000;

    private final InetSocketAddress address;
    private HttpServer server;

    public ConnectivityCheckerStandIn(InetSocketAddress address) {
        this.address = address;
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>();
        options.put("-port", "58060");
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (!args[i].startsWith("-"))
                throw new IllegalArgumentException("unknown argument: " + args[i]);
            options.put(args[i], args[i + 1]);
        }
        if (!options.containsKey("-address"))
            throw new IllegalArgumentException("usage: -address <ip> [-port p]");
        ConnectivityCheckerStandIn checker = new ConnectivityCheckerStandIn(new InetSocketAddress(
                InetAddress.getByName(options.get("-address")), Integer.parseInt(options.get("-port"))));
        checker.start();
        Runtime.getRuntime().addShutdownHook(new Thread(checker::stop));
        Thread.currentThread().join();
    }

    public void start() throws IOException {
        server = HttpServer.create(address, 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String reply;
        int status = 200;
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                status = 405;
                reply = "POST only";
            } else {
                String[] lines = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("\n");
                if (lines.length != 3) {
                    status = 400;
                    reply = "expected login, password and URL";
                } else {
                    reply = callBack(decode(lines[0]), decode(lines[1]), decode(lines[2]));
                }
            }
        } catch (IOException e) {
            status = 400;
            reply = "bad request: " + e.getMessage();
        }

        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String decode(String line) throws IOException {
        return new String(BytesCodec.decode(line.trim(), BytesCodec.NO_OPTIONS), StandardCharsets.UTF_8);
    }

    /**
     * @return the HTTP code of a GET of the test URL, or why there is none
     */
    static String callBack(String login, String password, String testUrl) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(testUrl).openConnection();
            connection.setConnectTimeout(CALL_BACK_TIMEOUT_MS);
            connection.setReadTimeout(CALL_BACK_TIMEOUT_MS);
            connection.setAuthenticator(new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(login, password.toCharArray());
                }
            });
            if (connection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(trustAll().getSocketFactory());
                ((HttpsURLConnection) connection).setHostnameVerifier((host, session) -> true);
            }
            return String.valueOf(connection.getResponseCode());
        } catch (Exception e) {
            return "cannot connect to " + testUrl + ": " + e;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    private static SSLContext trustAll() throws Exception {
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[]{new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);
        return context;
    }
}
