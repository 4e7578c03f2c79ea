package com.evvera.upnp.servlets;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.evvera.common.utils.WavUtils;

import org.apache.commons.b.d.a_2;
import org.e.b.a.c_2;

public class GenWAVServlet extends HttpServlet {
    public static final String CONTEXT_PATH = "/genwav";

    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        int channels = JettyUtils.getIntRequestParameter(req, "channels", 2);
        int bitsPerSample = JettyUtils.getIntRequestParameter(req, "bitsPerSample", 16);
        int samplerate = JettyUtils.getIntRequestParameter(req, "samplerate", 44100);
        int durationMs = JettyUtils.getIntRequestParameter(req, "durationMs", 0);

        long dataLen = (long) WavUtils.getBitsPerSecond(samplerate, channels, bitsPerSample / 8) * durationMs / 1000;

        resp.b("audio/wav");

        resp.a(44 + (int) dataLen);
        resp.a("Accept-Ranges", "none");
        resp.a("Connection", "close");
        resp.a("Cache-Control", "no-cache");

        c_2.a(resp.getOutputStream(), WavUtils.createWavHeader(samplerate, channels, bitsPerSample, dataLen));
        c_2.a(new a_2(dataLen), resp.getOutputStream());
    }
}
