/*
 * Finds where an http or https URI finally leads by sending one request per hop with the client's
 * own redirect handling turned off and following 3xx Location headers itself. getFinalURI caches
 * each result under the URI plus the header map's hash as an ExpiringValue with a lifetime
 * argument of 60 * 1000, and calls the recursive followRedirects only on a miss or an expired
 * entry. Most request failures fall back to the last URI reached instead of throwing.
 */
package com.evvera.common.utils;

import org.apache.http.Header;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

public class RedirectResolver {
    private static final Logger logger = Logger.getLogger(RedirectResolver.class.getName());

    final org.apache.http.client.HttpClient httpClient;
    /**
     * Chooses HEAD instead of GET for every hop; this and userAgent are applied to each request in
     * followRedirects.
     */
    boolean useHead;

    public RedirectResolver(org.apache.http.client.HttpClient httpClient) {
        this.httpClient = httpClient;
    }

    Hashtable<String, ExpiringValue<URI>> cache = new Hashtable<>();

    private int maxRedirects = 8;
    private String userAgent;

    public URI getFinalURI(URI uri, Map<String, String> requestHeaders) throws MalformedURLException {
        // Maps with different contents but the same hashCode share one entry; a null map gets an
        // empty suffix.
        String cacheKey = String.format("%s_%s", uri, requestHeaders == null ? "" : requestHeaders.hashCode());
        ExpiringValue<URI> expiringValue = cache.get(cacheKey);
        if (expiringValue == null || expiringValue.isExpired()) {
            URI finalURI = followRedirects(uri, maxRedirects, requestHeaders);
            // A fallback result is cached like a real one; only a thrown exception skips the
            // cache.
            expiringValue = new ExpiringValue<>(finalURI, 60 * 1000);
            cache.put(cacheKey, expiringValue);
        }
        return expiringValue.getValue();
    }

    private static final List<String> excludedHosts = Arrays.asList(
        "newlook.lol",
        "universeiptv.com",
        "livego.club"
    );

    private boolean isHostAllowed(URI url) {
        return !excludedHosts.contains(url.getHost());
    }

    private URI followRedirects(URI uri, int maxRedirects, Map<String, String> requestHeaders) throws MalformedURLException {
        String scheme = uri.getScheme();
        if (scheme == null || !scheme.startsWith("http")) {
            throw new MalformedURLException("not a http uri: " + uri);
        }

        if (!isHostAllowed(uri)) {
            logger.info("getRedirectFinalURI: disabled for " + uri.getHost());
            return uri;
        }

        // Checked after the scheme and host, so a chain starting at 8 makes at most 8 requests: a
        // redirect seen at depth 1 recurses with 0 and fails here.
        if (maxRedirects <= 0) {
            throw new MalformedURLException("Too much redirects");
        }
        org.apache.http.client.methods.HttpUriRequest request = useHead ? new org.apache.http.client.methods.HttpHead(uri)
                : new org.apache.http.client.methods.HttpGet(uri);
        org.apache.http.HttpResponse httpResponse = null;

        try {
            if (userAgent != null) {
                request.setHeader("User-Agent", userAgent);
            }
            if (requestHeaders != null) {
                for (Map.Entry<String, String> entry : requestHeaders.entrySet()) {
                    request.setHeader(entry.getKey(), entry.getValue());

                }
            }

            org.apache.http.client.params.HttpClientParams.setRedirecting(request.getParams(), false);
            httpResponse = httpClient.execute(request);
            int code = httpResponse.getStatusLine().getStatusCode();
            // MalformedURLException extends IOException, so the bad-Location error and any such
            // exception from the nested call, the redirect limit included, are caught by the
            // handler below and turn into returning the current uri; they reach getFinalURI only
            // when raised before the first call's try.
            if (code / 100 == 3) {
                Header locationHeader = httpResponse.getFirstHeader("Location");
                if (locationHeader == null || StringUtils.isEmpty(locationHeader.getValue())) {
                    throw new MalformedURLException("getRedirectFinalURI: bad redirect: missing or empty Location header");
                }

                URI redirectUri = new URI(locationHeader.getValue());

                logger.info("getRedirectFinalURI: found redirect: " + redirectUri);
                String host = redirectUri.getHost();
                if (host == null) {
                    // A Location without a host is resolved against the current URI.
                    redirectUri = uri.resolve(redirectUri);
                } else if (host.equals("redirector.googlevideo.com")) {
                    logger.info("getRedirectFinalURI: exclude redirection to: " + host);
                    // Returns the URI that produced this redirect, not the redirect target.
                    return uri;
                }

                HttpUtils.releaseRequest(request, httpResponse);
                return followRedirects(redirectUri, maxRedirects - 1, requestHeaders);
            } else if (code != 200) {
                logger.warning(String.format("getRedirectFinalURI: request response code: %s: %s", uri, code));
                return uri;
            }
        } catch(IOException | IllegalArgumentException e) {
            logger.warning(String.format("getRedirectFinalURI: request failed on: %s: %s", uri, e));
            return uri;
        } catch (URISyntaxException e) {
            throw new MalformedURLException("bad redirect URI: " + e);
        } finally {
            // Runs on every exit; a redirect has released its request before it is followed, so
            // each hop holds its connection only until then.
            HttpUtils.releaseRequest(request, httpResponse);
        }

        return uri;
    }
}
