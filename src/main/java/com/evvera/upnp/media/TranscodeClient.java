package com.evvera.upnp.media;

import com.evvera.common.utils.HttpCalls;
import com.evvera.upnp.servlets.FfmpegPCMDecodeServlet;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

/**
 * Client of this server's own ffmpeg PCM decode service (FfmpegPCMDecodeServlet), and the codec of the URL and
 * header parameters that clients hand to the transcoding servlets.
 *
 * A parameter is either plain (a URL with a scheme, a JSON object) or encrypted. The encrypted form rests on a key
 * that is not part of this source: encrypted values are refused with an IOException, and nothing is encrypted.
 */
public class TranscodeClient {

    /**
     * The kind of result that decodeResponse is asked to produce.
     */
    public enum ResultType {
        JSON_MAP,
        API_KEY_VALIDATION
    }

    // transient fields are local to the servlet, as in FfmpegPCMDecodeServlet's own Gson
    static final Gson gson = new GsonBuilder().excludeFieldsWithModifiers(Modifier.TRANSIENT).create();

    final HttpClient httpClient;
    final String baseUrl;
    final StreamCapabilities capabilities;
    final FfmpegService service = new FfmpegService();

    /**
     * @param httpClient the client to call the service with; null for the default one
     * @param host host of this server
     * @param port HTTP port of this server
     */
    public TranscodeClient(HttpClient httpClient, String host, int port) {
        this(httpClient, String.format(Locale.ROOT, "http://%s:%d", host, port), null);
    }

    /**
     * @param httpClient the client to call the service with; null for the default one
     * @param baseUrl scheme, host, port and context path of this server, e.g. http://127.0.0.1:58050
     * @param capabilities what the server can transcode; null if not known
     */
    public TranscodeClient(HttpClient httpClient, String baseUrl, StreamCapabilities capabilities) {
        this.httpClient = httpClient;
        this.baseUrl = baseUrl;
        this.capabilities = capabilities;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * The decode service, or null when the server's capabilities say it cannot decode audio (no ffmpeg).
     */
    public FfmpegService getService() {
        // Unknown capabilities (null) count as able to decode.
        if (capabilities != null && !capabilities.isAudio()) {
            return null;
        }
        return service;
    }

    public class FfmpegService {

        String getServiceUrl() {
            // The service URL ends in a slash, and the current-info path segment is appended after
            // it.
            return baseUrl + FfmpegPCMDecodeServlet.CONTEXT_PATH + "/";
        }

        /**
         * Request that starts a decode: the answer holds the URL of the decoded stream.
         */
        public HttpCalls.Request<FfmpegPCMDecodeServlet.FFmpegPCMDecodeInfo> buildRequest(FfmpegPCMDecodeServlet.FFmpegPCMDecodeParams params) {
            HttpPost post = new HttpPost(getServiceUrl());
            post.setEntity(new StringEntity(gson.toJson(params), ContentType.APPLICATION_JSON));
            return new DecodeInfoRequest(post);
        }

        /**
         * Request for the decode info of what the renderer plays now: a RestException with status 404 while the
         * item's stream has not been requested yet.
         */
        public HttpCalls.Request<FfmpegPCMDecodeServlet.FFmpegPCMDecodeInfo> newDecodeInfoRequest(String rendererUdn, String itemId) {
            // Both values are URL-encoded, and a null one becomes an empty parameter.
            String url = String.format("%s%s?itemId=%s&rendererUdn=%s", getServiceUrl(), FfmpegPCMDecodeServlet.CUR_DECODE_INFO_PATH_SEGMENT,
                    urlEncode(itemId), urlEncode(rendererUdn));
            return new DecodeInfoRequest(new HttpGet(url));
        }
    }

    /**
     * Reads the response body as FFmpegPCMDecodeInfo JSON and sends the request through this
     * client's httpClient.
     */
    class DecodeInfoRequest extends HttpCalls.Request<FfmpegPCMDecodeServlet.FFmpegPCMDecodeInfo> {
        DecodeInfoRequest(org.apache.http.client.methods.HttpUriRequest request) {
            super(httpClient, request);
        }

        @Override
        protected FfmpegPCMDecodeServlet.FFmpegPCMDecodeInfo parse(String body) throws IOException {
            try {
                FfmpegPCMDecodeServlet.FFmpegPCMDecodeInfo info = gson.fromJson(body, FfmpegPCMDecodeServlet.FFmpegPCMDecodeInfo.class);
                // Gson returns null rather than throwing for an empty body, so that case needs its
                // own check.
                if (info == null) {
                    throw new IOException("empty decode info");
                }
                return info;
            } catch (JsonParseException e) {
                throw new IOException("bad decode info: " + e.getMessage(), e);
            }
        }
    }

    static String urlEncode(String s) {
        // Null becomes the empty string. The Charset overload declares no
        // UnsupportedEncodingException.
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }

    static boolean isPlainUrl(String s) {
        // Any text containing "://" counts as plain, whatever the scheme. Everything else is taken
        // as encrypted.
        return s.contains("://");
    }

    /**
     * The URL a url parameter stands for: a plain URL is returned as it is.
     */
    public static String resolveUrl(String url) throws IOException {
        // Null passes through unchanged.
        if (url == null || isPlainUrl(url)) {
            return url;
        }
        throw new IOException("encrypted URL parameter: the key to decrypt it is not available");
    }

    /**
     * Item ids are opaque keys (they only name the item a decode belongs to), so they are used as received.
     */
    public static String decodeItemId(String itemId) {
        return itemId;
    }

    /**
     * The encrypted form of text, as resolveUrl and decodeResponse read it: it needs the key that is not available.
     */
    public static String encryptText(String text) {
        throw new IllegalStateException("cannot encrypt: the key is not available");
    }

    /**
     * @return for JSON_MAP a Map&lt;String, String&gt; (from a plain JSON object); API_KEY_VALIDATION needs the key that
     * is not available
     * @throws IOException when the text cannot be decoded
     */
    public static Object decodeResponse(String text, ResultType resultType) throws IOException {
        if (text == null) {
            throw new IOException("nothing to decode");
        }

        if (resultType == ResultType.JSON_MAP) {
            String trimmed = text.trim();
            // Only trimmed text that starts with "{" and ends with "}" is parsed. Any other text
            // falls through to the error below.
            if (trimmed.startsWith("{") && trimmed.endsWith("}")) {
                try {
                    // The anonymous TypeToken subclass keeps the Map<String, String> type at
                    // runtime. A nested object or array as a value fails here.
                    return gson.fromJson(trimmed, new TypeToken<Map<String, String>>() {}.getType());
                } catch (JsonParseException e) {
                    throw new IOException("bad JSON object: " + e.getMessage(), e);
                }
            }
        }

        // API_KEY_VALIDATION always ends here, and so does JSON_MAP text that is not an object.
        throw new IOException(String.format("cannot decode %s: the key is not available", resultType));
    }
}
