/*
 * Builds at class load BitSet character classes for URI parts, indexed by char code, each derived
 * from sets declared above it, and offers replaceHostPort, which rebuilds a URL with a new
 * protocol, host and port. The static blocks OR earlier sets into later ones, so they must keep
 * their textual order.
 */
package com.evvera.common.utils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.BitSet;
import java.util.logging.Logger;

public class UrlUtils {

    private static final Logger logger = Logger.getLogger(UrlUtils.class.getName());

    public static final BitSet genDelims = new BitSet();

    static {
        genDelims.set(':');
        genDelims.set('/');
        genDelims.set('?');
        genDelims.set('#');
        genDelims.set('[');
        genDelims.set(']');
        genDelims.set('@');
    }

    public static final BitSet subDelims = new BitSet();

    static {
        subDelims.set('!');
        subDelims.set('$');
        subDelims.set('&');
        subDelims.set('\'');
        subDelims.set('(');
        subDelims.set(')');
        subDelims.set('*');
        subDelims.set('+');
        subDelims.set(',');
        subDelims.set(';');
        subDelims.set('=');
    }

    public static final BitSet reservedChars = new BitSet();

    static {
        reservedChars.or(genDelims);
        reservedChars.or(subDelims);
    }

    public static final BitSet lowerAlpha = new BitSet();

    static {
        for (int i = 'a'; i <= 'z'; i++) {
            lowerAlpha.set(i);
        }
    }

    public static final BitSet upperAlpha = new BitSet();

    static {
        for (int i = 'A'; i <= 'Z'; i++) {
            upperAlpha.set(i);
        }
    }

    public static final BitSet alpha = new BitSet();

    static {
        alpha.or(lowerAlpha);
        alpha.or(upperAlpha);
    }

    public static final BitSet alphanum = new BitSet();

    public static final BitSet digits = new BitSet();

    static {
        for (int i = '0'; i <= '9'; i++) {
            digits.set(i);
        }
        alphanum.or(alpha);
        alphanum.or(digits);
    }

    public static final BitSet unreserved = new BitSet();

    static {
        unreserved.or(alpha);
        unreserved.or(digits);
        unreserved.set('-');
        unreserved.set('.');
        unreserved.set('_');
        unreserved.set('~');
    }

    public static final BitSet userinfoChars = new BitSet();

    static {
        userinfoChars.or(unreserved);
        userinfoChars.or(subDelims);

        userinfoChars.set(':');
        userinfoChars.set('@');
    }

    public static final BitSet pathChars = new BitSet();

    static {
        // pathChars, queryChars and fragmentChars all start from userinfoChars, so none contains
        // '/' or '?'; ';' is removed from all three and '=' from queryChars as well.
        pathChars.or(userinfoChars);
        
        // special treatment for ; (and "="?)
        pathChars.clear(';');
    }

    public static final BitSet queryChars = new BitSet();
    static {
        queryChars.or(userinfoChars);
        // special treatment for ; (and "="?)
        queryChars.clear(';');
        queryChars.clear('=');
    }

    public static final BitSet fragmentChars = new BitSet();
    static {
        fragmentChars.or(userinfoChars);
        // special treatment for ; (and "="?)
        fragmentChars.clear(';');
    }

    /**
     * Unlike pathChars this set keeps ';' and adds '/' and '?', but drops '=', '&' and '+'.
     */
    public static final BitSet pathSegmentChars = new BitSet();
    static {
        pathSegmentChars.or(userinfoChars);
        pathSegmentChars.set('/');
        pathSegmentChars.set('?');
        pathSegmentChars.clear('=');
        pathSegmentChars.clear('&');
        pathSegmentChars.clear('+');
    }

    /**
     * Keeps every userinfo char, ';' included, and adds '/' and '?'.
     */
    public static final BitSet schemeChars = new BitSet();
    static {
        schemeChars.or(userinfoChars);
        schemeChars.set('/');
        schemeChars.set('?');
    }

    // with hostFilter set, only URLs pointing to 127.0.0.1 are rewritten
    public static String replaceHostPort(String url, String protocol, String host, int port, boolean hostFilter) {
        if (url == null)
            return null;
        try {
            URL u = new URL(url);

            if (hostFilter) {
                if (!"127.0.0.1".equals(u.getHost())) {
                    return url;
                }
            }
            URL newURL = new URL(protocol == null ? u.getProtocol() : protocol, host, (port > 0) ? port : u.getPort(), u.getFile());
            return newURL.toString();
        } catch (MalformedURLException e) {
            logger.warning("replaceURLHostPort failed: " + e);
        }
        // Reached only after a MalformedURLException from parsing the input or building the new
        // URL, so the input comes back unchanged.
        return url;
    }
}
