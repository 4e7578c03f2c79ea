/*
 * Maps a media URL to an opaque proxy path name and back, using the subclass's encode and decode.
 * encodePath can put the type in front of the URL with a "|" separator before encoding, and it
 * appends a file extension. buildUrl places that name after an http host, port and base path.
 * parseProxyPath reverses the process: it strips the extension, decodes, and splits the type off
 * again. The save hook does nothing here.
 */
package com.evvera.common.utils;

import java.io.IOException;
import java.util.Locale;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

public abstract class ProxyUrlResolver {
    public static class ProxyPath {
        String url;
        String prefix;

        public ProxyPath(String url, String prefix) {
            this.url = url;
            this.prefix = prefix;
        }

        public String getUrl() {
            return url;
        }

        public String getPrefix() {
            return prefix;
        }
    }

    public abstract String encode(String url) throws IOException;

    public abstract String decode(String url) throws IOException;

    public void save() {}

    private static final Logger logger = Logger.getLogger(ProxyUrlResolver.class.getName());

    /**
     * Returns null instead of throwing when the extension removal or decode fails, so callers must
     * check for it. The split happens at the first "|" only, so any later "|" stays in the URL.
     * With no "|", the prefix stays null and the whole decoded text is the URL.
     */
    public ProxyPath parseProxyPath(String path, boolean isSoapcastEnabled) {
        try {
            String baseName = NetFileUtils.removeFileExtension(path);
            String decoded = decode(baseName);

            String prefix = null;
            if (isSoapcastEnabled) {
                int pos = decoded.indexOf("|");
                if (pos != -1) {
                    prefix = decoded.substring(0, pos);
                    decoded = decoded.substring(pos + 1);
                }
            }

            return new ProxyPath(decoded, prefix);
        } catch (Exception e) {
            logger.warning(String.format("failed to decode proxy path url: %s: %s", path, e));
            return null;
        }
    }

    public String buildUrl(String ip, int port, String uriBase, String url, String soapcastType, boolean isSoapcastEnabled) {
        if (StringUtils.isEmpty(url)) {
            return String.format(Locale.ROOT, "http://%s:%d%s", ip, port, uriBase);
        }

        String encodedName;
        try {
            encodedName = encodePath(url, soapcastType, isSoapcastEnabled);
        } catch (Exception e) {
            return null;
        }

        return String.format(Locale.ROOT, "http://%s:%d%s", ip, port, uriBase + "/" + encodedName);
    }

    /**
     * The type goes into the encoded text only when enabled. The extension is appended whenever a
     * type is given and MimeTypes returns one, which is why parseProxyPath strips it before
     * decoding.
     */
    public String encodePath(String url, String soapcastType, boolean isSoapcastEnabled) throws IOException {
        if (isSoapcastEnabled && soapcastType != null)
            url = soapcastType + "|" + url;

        String name = encode(url);

        // append the file extension matching the type, if one is known
        if (soapcastType != null) {
            String fileExtension = MimeTypes.toExtension(soapcastType);
            if (fileExtension != null)
                name += "." + fileExtension;
        }
        return name;
    }
}
