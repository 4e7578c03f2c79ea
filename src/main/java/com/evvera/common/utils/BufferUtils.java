package com.evvera.common.utils;

import java.nio.ByteBuffer;

public class BufferUtils {
    /**
     * Push an unsigned 16 bit value into the current position in the buffer.
     *
     * @param buffer output buffer
     * @param value  value to write
     */
    public static void putUnsignedShort(ByteBuffer buffer, int value) {
        // Keeps the low 16 bits, so 65535 is written as bytes FF FF and 65536 as 00 00.
        buffer.putShort((short) (value & 0xFFFF));
    }

    /**
     * Push an unsigned 32 bit value into the current position in the buffer.
     *
     * @param buffer output buffer
     * @param value  value to write
     */
    public static void putUnsignedInt(ByteBuffer buffer, long value) {
        // Keeps the low 32 bits, so values up to 4294967295 fit; higher bits are dropped.
        buffer.putInt((int) (value & 0xFFFFFFFFL));
    }
}
