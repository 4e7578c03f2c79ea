/*
 * Checks that PasswordCodec.encode yields bytes that differ from the UTF-8 text, and that decode
 * restores the string, including the non-ASCII "é".
 */
package com.evvera.common.utils.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class PasswordCodecTest {

    @Test
    void storedValueIsNotPlainTextAndDecodesBack() {
        byte[] stored = PasswordCodec.encode("user@example.com é");
        assertFalse(Arrays.equals("user@example.com é".getBytes(StandardCharsets.UTF_8), stored));
        assertEquals("user@example.com é", PasswordCodec.decode(stored));
    }
}
