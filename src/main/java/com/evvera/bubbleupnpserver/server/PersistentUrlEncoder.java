/*
 * Maps the /stream URLs to short tokens and back, and keeps the pairs in a file so they outlast a
 * restart. The constructor loads the file into two maps that are filled together through put.
 * encode returns a URL's existing token or derives a new one from the URL's SHA-256 digest and
 * marks the table modified. decode only looks a token up, and save writes the whole table back
 * when something was added. encode, decode and save lock the instance, while load runs in the
 * constructor before the object is shared.
 */
package com.evvera.bubbleupnpserver.server;

import com.evvera.common.utils.ProxyUrlResolver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * The token codec of the /stream URLs: a table of URL and token kept in a file, so that the URLs
 * handed out before a restart stay valid. A token is the start of the SHA-256 hex digest of the
 * URL (lengthened on a clash), so it holds no '.' and the same URL keeps its token. An unknown
 * token is refused.
 */
public class PersistentUrlEncoder extends ProxyUrlResolver {
    private static final Logger log = Logger.getLogger(PersistentUrlEncoder.class.getName());

    /**
     * The number of hex digits of the digest a new token starts with: 16 of the 64.
     */
    private static final int TOKEN_LENGTH = 16;

    private final File file;
    /**
     * Both maps change only through put, so a pair read from the file is found by token in decode
     * and by URL in encode.
     */
    private final Map<String, String> urlsByToken = new HashMap<>();
    private final Map<String, String> tokensByUrl = new HashMap<>();
    /**
     * Set by encode when a pair is added and cleared only after a successful rename in save, so a
     * save that fails is tried again on the next call.
     */
    private boolean modified;

    public PersistentUrlEncoder(File file) {
        this.file = file;
        load();
    }

    private void load() {
        // When there is no file yet, as on a first run, the table starts empty.
        if (!file.exists())
            return;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            // Each entry is two writeUTF strings, token then URL, in the order save writes them.
            while (true) {
                String token;
                try {
                    token = in.readUTF();
                } catch (EOFException e) {
                    break;
                }
                put(token, in.readUTF());
            }
        } catch (IOException e) {
            log.warning(String.format("failed to read URL cache %s: %s", file, e));
        }
        log.info(String.format("URL cache %s: %d entries", file, urlsByToken.size()));
    }

    private void put(String token, String url) {
        urlsByToken.put(token, url);
        tokensByUrl.put(url, token);
    }

    @Override
    public synchronized String encode(String url) throws IOException {
        // A URL seen before gets the same token, so a URL handed out earlier does not change.
        String token = tokensByUrl.get(url);
        if (token != null)
            return token;

        String digest = sha256Hex(url);
        int length = TOKEN_LENGTH;
        // Lengthens the prefix one digit at a time while another URL holds it. For example, if the
        // 16-digit prefix is taken, the 17-digit one is tried.
        while (urlsByToken.containsKey(digest.substring(0, length)))
            length++;
        token = digest.substring(0, length);
        put(token, url);
        modified = true;
        return token;
    }

    @Override
    public synchronized String decode(String token) throws IOException {
        String url = urlsByToken.get(token);
        if (url == null)
            throw new IOException("unknown token: " + token);
        return url;
    }

    /**
     * Saves the table when it has new entries.
     */
    @Override
    public synchronized void save() {
        if (!modified)
            return;
        // The table goes to a .tmp file next to the real one, which is then renamed over it, so
        // the file is replaced only after a complete write.
        File tmpFile = new File(file.getPath() + ".tmp");
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tmpFile)))) {
            for (Map.Entry<String, String> entry : urlsByToken.entrySet()) {
                out.writeUTF(entry.getKey());
                out.writeUTF(entry.getValue());
            }
        } catch (IOException e) {
            log.warning(String.format("failed to save URL cache %s: %s", file, e));
            return;
        }
        if (!tmpFile.renameTo(file)) {
            log.warning("failed to save URL cache " + file);
            return;
        }
        modified = false;
    }

    private static String sha256Hex(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            // Each of the 32 digest bytes becomes two lowercase hex digits, giving a 64-character
            // string.
            for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)))
                sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
