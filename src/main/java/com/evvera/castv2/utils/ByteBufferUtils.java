/*
 * Reads and writes 32-bit unsigned values through ints, so bytes FF FF FF FE read as 4294967294,
 * and writing 4294967296 stores 0.
 */
package com.evvera.castv2.utils;

import java.nio.ByteBuffer;

public class ByteBufferUtils {
	public static long readUnsignedInt(ByteBuffer buffer) {
		return ((long) buffer.getInt()) & 0xffffffffL;
	}

	public static void writeUnsignedInt(ByteBuffer buffer, long u32) {
		buffer.putInt((int) (u32 & 0xffffffffL));
	}

}
