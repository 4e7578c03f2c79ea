/*
 * Serves a WAV file of silence whose channels, bits per sample, sample rate and duration come from
 * request parameters. It sends a WAV header followed by that many zero bytes.
 */
package com.evvera.upnp.servlets;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.evvera.common.utils.WavUtils;

import org.apache.commons.io.input.NullInputStream;
import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Response;

public class GenWAVServlet extends HttpServlet {
    public static final String CONTEXT_PATH = "/genwav";

    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // Defaults are 2 channels, 16 bits, 44100 Hz and 0 ms, which gives a header with no data.
        int channels = JettyUtils.getIntRequestParameter(req, "channels", 2);
        int bitsPerSample = JettyUtils.getIntRequestParameter(req, "bitsPerSample", 16);
        int samplerate = JettyUtils.getIntRequestParameter(req, "samplerate", 44100);
        int durationMs = JettyUtils.getIntRequestParameter(req, "durationMs", 0);

        // The multiplication is done in long before dividing, so short durations are not truncated
        // to zero. For example, 176400 bytes per second for 1500 ms gives 264600 bytes. Math.max
        // turns a negative duration into 0. bitsPerSample / 8 is integer division, so 24 bits
        // gives 3 bytes per sample.
        long dataLen = Math.max(0, (long) WavUtils.getBytesPerSecond(samplerate, channels, bitsPerSample / 8) * durationMs / 1000);

        resp.setContentType("audio/wav");

        ((Response) resp).setLongContentLength(44 + dataLen);
        // Ranges are not offered because the body is generated in order on every request.
        resp.setHeader("Accept-Ranges", "none");
        resp.setHeader("Connection", "close");
        resp.setHeader("Cache-Control", "no-cache");

        // The 44 used in the content length must equal the length of the header written here.
        // NullInputStream then supplies exactly dataLen zero bytes.
        IOUtils.write(WavUtils.createWavHeader(samplerate, channels, bitsPerSample, dataLen), resp.getOutputStream());
        IOUtils.copyLarge(new NullInputStream(dataLen), resp.getOutputStream());
    }
}
