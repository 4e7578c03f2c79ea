package com.evvera.common.utils;

import java.io.IOException;

/**
 * Text encode and decode using the platform default charset; the two numeric arguments differ
 * between directions.
 */
public class DefaultTextCodec extends ProxyUrlResolver {

    @Override
    public String encode(String str) throws IOException {
        return BytesCodec.encodeBytes(str.getBytes(), 18);
    }

    @Override
    public  String decode(String enc) throws IOException {
        return new String(BytesCodec.decode(enc, 16));
    }

}
