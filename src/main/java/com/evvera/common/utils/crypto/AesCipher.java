/*
 * Decrypts AES-CBC data with PKCS#5 padding, using a key and IV fixed at construction. A bad key
 * or IV surfaces as IllegalArgumentException from the constructor.
 */
package com.evvera.common.utils.crypto;

import java.security.GeneralSecurityException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES in CBC mode with PKCS#5 padding.
 */
public class AesCipher {
    private final Cipher decipher;

    public AesCipher(byte[] iv, byte[] key) {
        try {
            decipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            decipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("bad AES key or IV: " + e.getMessage(), e);
        }
    }

    public byte[] decrypt(byte[] encrypted) throws IllegalBlockSizeException, BadPaddingException {
        // doFinal resets the cipher to its initialized state, so one instance can decrypt several
        // messages with the same IV, one call at a time.
        return decipher.doFinal(encrypted);
    }
}
