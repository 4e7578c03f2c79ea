package com.evvera.common.utils;

import java.io.IOException;

/**
 * Text encode and decode using the platform default charset: URL-safe Base64 of the gzipped text,
 * gunzipped again on decoding.
 */
public class DefaultTextCodec extends ProxyUrlResolver {

    @Override
    public String encode(String str) throws IOException {
        return BytesCodec.encodeBytes(str.getBytes(), BytesCodec.GZIP | BytesCodec.URL_SAFE);
    }

    @Override
    public  String decode(String enc) throws IOException {
        return new String(BytesCodec.decode(enc, BytesCodec.URL_SAFE));
    }

}
