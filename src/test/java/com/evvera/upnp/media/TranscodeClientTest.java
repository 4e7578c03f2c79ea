package com.evvera.upnp.media;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * TranscodeClient's static helpers are checked directly, without a server. resolveUrl returns http
 * and https URLs unchanged and refuses other strings with an IOException, while encryptText throws
 * IllegalStateException. decodeResponse turns a plain JSON object into a map, rejects text that is
 * not JSON, and fails API key validation on an empty object. A client built with these stream
 * capabilities exposes no service.
 */
class TranscodeClientTest {

    @Test
    void plainUrlsPassAndEncryptedOnesAreRefused() throws Exception {
        assertEquals("http://host/a.flac?x=1", TranscodeClient.resolveUrl("http://host/a.flac?x=1"));
        assertEquals("https://host/b", TranscodeClient.resolveUrl("https://host/b"));
        assertThrows(IOException.class, () -> TranscodeClient.resolveUrl("5c2e91a0ff"));
        assertThrows(IllegalStateException.class, () -> TranscodeClient.encryptText("http://host/a.flac"));
    }

    @Test
    void headersDecodeFromAPlainJsonObjectOnly() throws Exception {
        Map<?, ?> headers = (Map<?, ?>) TranscodeClient.decodeResponse("{\"User-Agent\":\"test\"}", TranscodeClient.ResultType.JSON_MAP);
        assertEquals("test", headers.get("User-Agent"));
        assertThrows(IOException.class, () -> TranscodeClient.decodeResponse("a81f03", TranscodeClient.ResultType.JSON_MAP));
    }

    @Test
    void apiKeyValidationFailsWithoutTheKey() {
        assertThrows(IOException.class, () -> TranscodeClient.decodeResponse("{}", TranscodeClient.ResultType.API_KEY_VALIDATION));
    }

    @Test
    void noDecodeServiceWithoutAudioTranscoding() {
        // The endpoint and the StreamCapabilities(1, false) argument are all the constructor gets
        // here, and the null result must come from them alone.
        assertNull(new TranscodeClient(null, "http://127.0.0.1:1", new StreamCapabilities(1, false)).getService());
    }
}
