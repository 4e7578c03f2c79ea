/*
 * XORs bytes in place against a repeating key and keeps the key position between calls, so
 * consecutive chunks continue the same keystream; running the same bytes through a cipher at the
 * same starting position restores them.
 */
package com.evvera.common.utils;

public class XorCipher {
    final byte[] key;
    int          position = 0;

    public XorCipher(byte[] key) {
        this.key = key;
    }

    public byte[] xor(byte[] bytes) {
        return xor(bytes, bytes.length);
    }

    public byte[] xor(byte[] bytes, int length) {
        for (int i = 0; i < length; ++i) {
            bytes[i] ^= key[position];
            ++position;
            if (position >= key.length) {
                position = 0;
            }
        }
        return bytes;
    }
}
