package com.evvera.common.utils.crypto;

import java.nio.charset.StandardCharsets;

import com.evvera.common.utils.NetFileUtils;

/**
 * The reversible encoding of secrets stored in configuration.xml (XOR with a key of this codec),
 * so that they do not stand there as plain text.
 */
public class PasswordCodec {
    /**
     * Changing this key makes every secret already stored decode to different bytes.
     */
    private static final byte[] KEY = "configuration.xml secret codec".getBytes(StandardCharsets.US_ASCII);

    public static byte[] encode(String s) {
        // XOR with the same key undoes itself, so decode(encode(s)) returns s. The UTF-8 bytes are
        // what gets encoded.
        return NetFileUtils.xorBytes(s.getBytes(StandardCharsets.UTF_8), KEY);
    }

    /**
     * Bytes that were not produced by encode come back as arbitrary text; nothing here detects
     * that.
     */
    public static String decode(byte[] encoded) {
        return new String(NetFileUtils.xorBytes(encoded, KEY), StandardCharsets.UTF_8);
    }

    // hidden key material is not part of this build: nothing is decoded
    public static String decodeHidden(byte[] hidden) {
        throw new UnsupportedOperationException("hidden key material is not available");
    }

    // the hidden key of encrypted URLs is not part of this build: nothing is decrypted
    public static String decrypt(byte[] encrypted) {
        throw new UnsupportedOperationException("encrypted URLs are not supported");
    }
}
