package com.evvera.bubbleupnpserver.server;

import com.evvera.android.utils.JettyAndroidLog;
import com.evvera.bubbleupnpserver.server.model.CalculatedField;
import com.evvera.bubbleupnpserver.server.servlets.ApiAvailabilityServlet;
import com.evvera.bubbleupnpserver.server.servlets.BroadcastEventSourceServlet;
import com.evvera.bubbleupnpserver.server.servlets.ContextFilter;
import com.evvera.bubbleupnpserver.server.servlets.ExtractStreamUrlServlet;
import com.evvera.bubbleupnpserver.server.servlets.ImageCacheListener;
import com.evvera.bubbleupnpserver.server.servlets.ImageTranscodeServlet;
import com.evvera.bubbleupnpserver.server.servlets.IndexFilter;
import com.evvera.bubbleupnpserver.server.servlets.RequestFilter;
import com.evvera.bubbleupnpserver.server.servlets.ResourceServlet;
import com.evvera.bubbleupnpserver.server.servlets.StreamProxyServlet;
import com.evvera.bubbleupnpserver.server.servlets.SuperMediaServerProxyServlet;
import com.evvera.bubbleupnpserver.server.servlets.XmlRpcServlet;
import com.evvera.common.SystemSleepManager;
import com.evvera.common.utils.KeyStoreUtils;
import com.evvera.common.utils.NetFileUtils;
import com.evvera.common.utils.ProxyUrlResolver;
import com.evvera.common.utils.crypto.PasswordCodec;
import com.evvera.upnp.googlecast.GoogleCastMediaRenderer;
import com.evvera.upnp.servlets.ChromecastTranscodeServlet;
import com.evvera.upnp.servlets.ExternalProxyServlet;
import com.evvera.upnp.servlets.ExtractAllSubtitlesServlet;
import com.evvera.upnp.servlets.ExtractSubtitleServlet;
import com.evvera.upnp.servlets.FFProbeServlet;
import com.evvera.upnp.servlets.FfmpegPCMDecodeServlet;
import com.google.web.bindery.requestfactory.server.o;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

import org.apache.commons.c.g_2;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.NCSARequestLog;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.RequestLog;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.fourthline.cling.bridge.gateway.ActionResource;
import org.fourthline.cling.bridge.gateway.ConnectionTestResource;
import org.fourthline.cling.bridge.gateway.GatewayFilter;
import org.fourthline.cling.bridge.link.LinkResource;
import org.fourthline.cling.bridge.link.proxy.ProxyResource;
import org.fourthline.cling.c.d.l;
import org.fourthline.cling.c.f_2;

public class BubbleHttpServer extends Server {

    private static Logger log = Logger.getLogger(BubbleHttpServer.class.getName());

    // filter dispatch type: direct client requests
    private static final int REQUEST_DISPATCH = 1;

    protected final org.fourthline.cling.bridge.d bridge;
    protected final org.eclipse.jetty.server.b.h requestLogHandler;
    private String sslErrorMessage;
    private org.eclipse.jetty.f.h loginService;
    private List<Connector> connectors = new ArrayList<Connector>();


    static class CalculatedFieldPropertyFilter extends o {

        @Override
        public void setProperty(Object domainObject, String propertyName, Class valueType, Object value) {
            Method getter = getGetter(domainObject.getClass(), propertyName);
            if (getter.isAnnotationPresent(CalculatedField.class)) {
                return;
            }
            super.setProperty(domainObject, propertyName, valueType, value);
        }
    }

    static class GwtRequestFactoryServlet extends com.google.web.bindery.requestfactory.server.j {
        public GwtRequestFactoryServlet() {
            super(new com.google.web.bindery.requestfactory.server.b_2(), new CalculatedFieldPropertyFilter());
        }
    }

    static class BasicAuthSecurityHandler extends org.eclipse.jetty.f.d {

        public BasicAuthSecurityHandler(org.eclipse.jetty.f.a_2 authenticator, org.eclipse.jetty.f.j loginService, String contexPath) {
            a(authenticator);
            a(loginService);

            org.eclipse.jetty.h.d.c_2 constraint = new org.eclipse.jetty.h.d.c_2("Secure", "User");
            constraint.a(true);
            org.eclipse.jetty.f.c_2 contextRestraint = new org.eclipse.jetty.f.c_2();
            contextRestraint.a(constraint);
            contextRestraint.a(contexPath);

            a(Collections.singletonList(contextRestraint));
            a(false);
        }

        @Override
        protected boolean a(Request request) {
            if (e() instanceof org.eclipse.jetty.f.a.a_2) {
                return true;
            }

            Options options = Main.getInstance().getOptions();
            boolean checkPathConstraints = false;
            if (options.isRemoteIPAddress(request.k())) {
                checkPathConstraints = super.a(request);
            }

            return checkPathConstraints;
        }

    }

    static class SecuredContextHandler extends ServletContextHandler {

        org.eclipse.jetty.f.a_2 authenticator;
        org.eclipse.jetty.f.j loginService;
        String contexPath;

        public SecuredContextHandler(int options, org.eclipse.jetty.f.a_2 authenticator, org.eclipse.jetty.f.j loginService, String contextPath) {
            super(options | ServletContextHandler.SECURITY);
            this.authenticator = authenticator;
            this.loginService = loginService;
            this.contexPath = Main.getInstance().getOptions().getWebContextPath();
            if (!contexPath.endsWith("/")) {
                this.contexPath += "/";
            }
            this.contexPath += "*";
        }

        @Override
        protected org.eclipse.jetty.f.p newSecurityHandler() {
            try {
                return new BasicAuthSecurityHandler(authenticator, loginService, contexPath);
            } catch (Exception e) {
                // shouldn't happen
                throw new IllegalStateException(e);
            }
        }
    }

    public String getSslErrorMessage() {
        return sslErrorMessage;
    }

    Connector createHttpConnector(String bindAddress, Options options) {
        org.eclipse.jetty.server.a.a_2 connector = new org.eclipse.jetty.server.a.a_2();
        connector.a(true); // SO_REUSEADDR
        connector.a(bindAddress);
        connector.a(options.getHttpPort());

        connector.e(2 * connector.x()); // increase connection number
        connector.b(1000 * options.getStreamRequestMaxIdleTimeSec());

        connector.a(this);

        return connector;
    }

    Connector createHttpsConnector(String bindAddress, org.eclipse.jetty.h.e.b_2 sslContextFactory, Options options) {

        org.eclipse.jetty.server.d.d connector = new org.eclipse.jetty.server.d.d(sslContextFactory);
        connector.a(true); // SO_REUSEADDR
        connector.a(bindAddress);
        connector.a(options.getHttpsPort());

        connector.e(2 * connector.x()); // increase connection number

        connector.a(this);

        return connector;
    }

    private boolean startConnector(Connector connector) {

        try {
            connector.start();

            log.info(String.format(Locale.US, "started Jetty connector on %s:%d", connector.c(), connector.d()));
            a(connector);
            return true;
        } catch (Exception e) {
            String warnMsg = String.format(Locale.US, "could not start Jetty connector on %s:%d: %s", connector.c(), connector.d(), e);
            log.warning(warnMsg);
            return false;
        }
    }

    public BubbleHttpServer(Options options, org.fourthline.cling.bridge.d bridge, ProxyUrlResolver proxyUrlResolver, BroadcastEventSourceServlet broadcastEventSourceServlet) {
        System.setProperty("org.mortbay.jetty.NO_PROGRESS_INFO", "10000");
        System.setProperty("org.mortbay.jetty.NO_PROGRESS_CLOSE", "20000");

        if (f_2.a) {
            System.setProperty("org.eclipse.jetty.util.log.class", JettyAndroidLog.class.getName());
            org.eclipse.jetty.h.b.c_2.a(new JettyAndroidLog());
        } else
            org.eclipse.jetty.h.b.c_2.a(new org.eclipse.jetty.h.b.b_2());

        this.bridge = bridge;

        SystemSleepManager systemSleepManager = Main.getInstance().getSystemSleepManager();

        log.info(String.format(Locale.ROOT, "stream request idle time: %d seconds", options.getStreamRequestMaxIdleTimeSec()));

        org.eclipse.jetty.servlet.b_2 requestFilterHolder = new org.eclipse.jetty.servlet.b_2(RequestFilter.class);
        org.eclipse.jetty.servlet.b_2 resourceFilterHolder = new org.eclipse.jetty.servlet.b_2(new ResourceServlet("foobar2000"));

        loginService = new org.eclipse.jetty.f.h("User");
        updateLoginService(options.getLogin(), options.getObfuscatedPassword());

        ///////////////// Context /////////////////////
        // fileserver for the control point webapp files located in a jar file
        ServletContextHandler context = new SecuredContextHandler(ServletContextHandler.SESSIONS, new org.eclipse.jetty.f.a.d(), loginService, "/*");
        context.setContextPath(options.makeContextPath("/"));

        String warPath = "war";
        if (new File(warPath).exists()) {
            context.setResourceBase(warPath);

        } else {
            File jarFile;
            if (NetFileUtils.isAndroid) {
                jarFile = new File(options.getBinDirFile(), "BubbleUPnPServer.apk");
            } else {
                jarFile = new File("BubbleUPnPServer.jar");
            }

            if (!jarFile.exists()) {
                String resourceBase = String.format("%s/webapp/%s", "https://cdn.example/upnpserver/core", Constants.APP_VERSION);
                context.setResourceBase(resourceBase);
            } else {
                String jarResourceBase = String.format("jar:file:%s!/", jarFile.getPath());
                try {
                    context.setBaseResource(new org.eclipse.jetty.h.c.c_2(new URL(jarResourceBase), false));
                } catch (Exception e) {
                    throw new IllegalArgumentException(jarResourceBase);
                }
            }
            log.info("webapp: " + context.getResourceBase());
        }
        context.setInitParameter("gzip", "true");
        context.setInitParameter("dirAllowed", "false");
        org.eclipse.jetty.servlet.f defaultHolder = new org.eclipse.jetty.servlet.f(new org.eclipse.jetty.servlet.a_2());
        defaultHolder.a("gzip", "true");
        defaultHolder.a("dirAllowed", "false");
        context.addServlet(defaultHolder, "/");

        context.addServlet(new org.eclipse.jetty.servlet.f(new GwtRequestFactoryServlet()), "/gwtRequest");

        context.addServlet(new org.eclipse.jetty.servlet.f(new ApiAvailabilityServlet()), "/getapiavailability");

        context.addServlet(new org.eclipse.jetty.servlet.f(broadcastEventSourceServlet), "/sse");
        context.addServlet(new org.eclipse.jetty.servlet.f(new XmlRpcServlet()), "/xmlrpc");

        context.getMimeTypes().a("m3u8", "application/x-mpegURL");
        context.getMimeTypes().a("ts", "video/MP2T");

        org.eclipse.jetty.servlet.b_2 indexFilterHolder = new org.eclipse.jetty.servlet.b_2(IndexFilter.class);
        context.addFilter(requestFilterHolder, "/*", REQUEST_DISPATCH);

        context.addFilter(indexFilterHolder, "/", REQUEST_DISPATCH);
        context.addFilter(indexFilterHolder, "/index.html", REQUEST_DISPATCH);

        context.getServletContext().setAttribute(org.fourthline.cling.bridge.g.b, options);

        ExtractStreamUrlServlet extractStreamUrlServlet = new ExtractStreamUrlServlet(proxyUrlResolver);
        context.addServlet(new org.eclipse.jetty.servlet.f(extractStreamUrlServlet), "/extractstreamurl");

        org.eclipse.jetty.e.a.c_2 urlRewriter = new org.eclipse.jetty.e.a.c_2();
        org.eclipse.jetty.e.a.b_2 rewriteRule = new org.eclipse.jetty.e.a.b_2();
        rewriteRule.a(options.makeContextPath("/DeviceDescription.xml"));
        rewriteRule.b(options.makeContextPath("/SuperMediaServer/DeviceDescription.xml"));
        urlRewriter.a(rewriteRule);

        ///////////////// SuperMediaServer Context /////////////////////
        ServletContextHandler smsContext = new SecuredContextHandler(ServletContextHandler.SESSIONS, new org.eclipse.jetty.f.a.a_2(), loginService, "/*");
        smsContext.setContextPath(options.makeContextPath("/SuperMediaServer"));

        smsContext.addFilter(requestFilterHolder, "/*", REQUEST_DISPATCH);
        smsContext.addFilter(resourceFilterHolder, "/*", REQUEST_DISPATCH);

        smsContext.addServlet(new org.eclipse.jetty.servlet.f(new SuperMediaServerProxyServlet(options.getWebContextPath(), systemSleepManager)), "/DeviceDescription.xml");

        ///////////////// dev Context (not added to the handlers) /////////////////////
        ServletContextHandler devContext = new SecuredContextHandler(ServletContextHandler.SESSIONS, new org.eclipse.jetty.f.a.a_2(), loginService, "/*");
        devContext.setContextPath(options.makeContextPath("/dev"));

        devContext.addFilter(requestFilterHolder, "/*", REQUEST_DISPATCH);
        devContext.addFilter(resourceFilterHolder, "/*", REQUEST_DISPATCH);
        devContext.addFilter(new org.eclipse.jetty.servlet.b_2(new org.eclipse.jetty.g.a_2()), "/*", REQUEST_DISPATCH);

        devContext.addServlet(new org.eclipse.jetty.servlet.f(new SuperMediaServerProxyServlet(options.getWebContextPath(), systemSleepManager)), "/*");

        ///////////////// k2/res Context /////////////////////
        ServletContextHandler k2resContext = new SecuredContextHandler(ServletContextHandler.SECURITY, new org.eclipse.jetty.f.a.d(), loginService, "/*");
        k2resContext.setContextPath(options.makeContextPath("/res"));

        k2resContext.addFilter(requestFilterHolder, "/*", REQUEST_DISPATCH);

        k2resContext.getServletContext().setAttribute(org.fourthline.cling.bridge.g.a, bridge);
        k2resContext.setAttribute(org.fourthline.cling.bridge.g.a, bridge);
        org.jboss.resteasy.b.b_2.a(org.jboss.resteasy.b.a.a.a_2.class.getName());
        org.eclipse.jetty.servlet.f rswsHolder = new org.eclipse.jetty.servlet.f(new org.jboss.resteasy.plugins.b.b.d());
        rswsHolder.a(1);

        rswsHolder.a("resteasy.resources",
                ConnectionTestResource.class.getName() + ","
                        + ActionResource.class.getName() + ","
                        + LinkResource.class.getName() + "," +
                        ProxyResource.class.getName()
        );
        k2resContext.addServlet(rswsHolder, "/*");
        k2resContext.addFilter(new org.eclipse.jetty.servlet.b_2(new GatewayFilter()), "/*", REQUEST_DISPATCH);
        k2resContext.addFilter(new org.eclipse.jetty.servlet.b_2(new org.eclipse.jetty.g.a_2()), "/*", REQUEST_DISPATCH);

        ///////////////// stream Context /////////////////////
        ServletContextHandler streamContext = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        streamContext.setContextPath(options.makeContextPath("/stream"));
        if (options.getEnableStreamProxyRequestLog()) {
            streamContext.addFilter(ContextFilter.class, "/*", REQUEST_DISPATCH);
        }
        File tmpCacheDir = Main.getInstance().getWebFileCacheDir();
        if (tmpCacheDir == null) {
            log.warning("no file cache directory - image transcoding disabled");
        } else if (!ImageTranscodeServlet.isTranscodingSupported()) {
            log.warning("image transcoding disabled (unsupported)");
        } else {
            streamContext.setResourceBase(Main.getInstance().getUserAppDir().getAbsolutePath());
            if (!NetFileUtils.isAndroid) {
                streamContext.addEventListener(new ImageCacheListener());
            }

            org.eclipse.jetty.servlet.f defaultServletHolder = new org.eclipse.jetty.servlet.f(new org.eclipse.jetty.servlet.a_2());
            defaultServletHolder.a("dirAllowed", "false");
            defaultServletHolder.a("gzip", "false");
            streamContext.addServlet(defaultServletHolder, "/cache/*");

            streamContext.addServlet(new org.eclipse.jetty.servlet.f(new ImageTranscodeServlet(proxyUrlResolver, tmpCacheDir)), "/imagetrans/*");
        }

        StreamProxyServlet streamProxyServlet = new StreamProxyServlet(options.getWebContextPath(), proxyUrlResolver, systemSleepManager);
        org.eclipse.jetty.servlet.f streamServletHolder = new org.eclipse.jetty.servlet.f(streamProxyServlet);
        streamServletHolder.a("timeout", String.valueOf(1000 * options.getStreamRequestMaxIdleTimeSec()));
        streamServletHolder.a(1); // loadOnStartup
        streamContext.addServlet(streamServletHolder, "/*");

        ///////////////// Google Cast Context /////////////////////
        ServletContextHandler chromecastContext = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        chromecastContext.setContextPath(options.makeContextPath("/chromecast"));
        if (options.getEnableStreamProxyRequestLog()) {
            chromecastContext.addFilter(ContextFilter.class, "/*", REQUEST_DISPATCH);
        }

        ChromecastTranscodeServlet chromecastTranscodeServlet = new ChromecastTranscodeServlet(proxyUrlResolver);
        org.eclipse.jetty.servlet.f chromecastServletHolder = new org.eclipse.jetty.servlet.f(chromecastTranscodeServlet);
        chromecastServletHolder.a(1); // loadOnStartup
        chromecastContext.addServlet(chromecastServletHolder, "/transcode");

        ///////////////// Subtitle extraction and ffprobe Context /////////////////////
        ServletContextHandler loggingOverlayContext = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        loggingOverlayContext.setContextPath(options.makeContextPath("/"));

        loggingOverlayContext.addServlet(new org.eclipse.jetty.servlet.f(new ExtractSubtitleServlet(proxyUrlResolver)), "/extractsub");
        loggingOverlayContext.addServlet(new org.eclipse.jetty.servlet.f(new ExtractAllSubtitlesServlet(proxyUrlResolver)), "/extractallsubs");
        loggingOverlayContext.addServlet(new org.eclipse.jetty.servlet.f(new FFProbeServlet(proxyUrlResolver)), "/ffprobe");
        if (options.getEnableStreamProxyRequestLog()) {
            loggingOverlayContext.addFilter(ContextFilter.class, "/*", REQUEST_DISPATCH);
        }

        requestLogHandler = new org.eclipse.jetty.server.b.h();
        requestLogHandler.setHandler(streamContext);

        setAccessLogEnabled(options.getEnableAccessLog());

        ///////////////// proxy Context /////////////////////
        ServletContextHandler proxyContext = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        proxyContext.setContextPath(options.makeContextPath("/proxy"));

        ExternalProxyServlet externalProxyServlet = new ExternalProxyServlet(options.getWebContextPath(), proxyUrlResolver, systemSleepManager);
        externalProxyServlet.setTempDir(Main.getInstance().getProxyTempDir());
        externalProxyServlet.setDisableTidalQobuzFullBuffering(options.getDisableQobuzTidalFullBuffering());

        org.eclipse.jetty.servlet.f proxyServletHolder = new org.eclipse.jetty.servlet.f(externalProxyServlet);
        proxyServletHolder.a("timeout", String.valueOf(1000 * options.getStreamRequestMaxIdleTimeSec()));
        proxyServletHolder.a(1); // loadOnStartup

        proxyContext.addServlet(proxyServletHolder, "/*");

        if (options.getEnableStreamProxyRequestLog()) {
            proxyContext.addFilter(ContextFilter.class, "/*", REQUEST_DISPATCH);
        }

        //////////////// ffmpegpcmdecode Context ////////////////////
        ServletContextHandler ffmpegpcmdecodeContext = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        ffmpegpcmdecodeContext.setContextPath(options.makeContextPath("/ffmpegpcmdecode"));

        org.eclipse.jetty.servlet.f ffmpegPCMDecodeServletHolder = new org.eclipse.jetty.servlet.f(new FfmpegPCMDecodeServlet());
        ffmpegPCMDecodeServletHolder.a(1); // loadOnStartup

        ffmpegpcmdecodeContext.addServlet(ffmpegPCMDecodeServletHolder, "/*");

        if (options.getEnableStreamProxyRequestLog()) {
            ffmpegpcmdecodeContext.addFilter(ContextFilter.class, "/*", REQUEST_DISPATCH);
        }

        org.eclipse.jetty.server.b.f handlers = new org.eclipse.jetty.server.b.f();
        handlers.a(urlRewriter);
        handlers.a(smsContext);
        handlers.a(k2resContext);
        handlers.a(chromecastContext);
        handlers.a(ffmpegpcmdecodeContext);
        handlers.a(loggingOverlayContext);
        handlers.a(requestLogHandler);
        handlers.a(proxyContext);
        handlers.a(context);
        this.setHandler(handlers);

        a(5000);
    }

    public void startConnectors() throws IOException, IllegalAccessException, InstantiationException, InterruptedException, InvalidAlgorithmParameterException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CRLException, CertificateException, javax.servlet.m {

        Options options = Main.getInstance().getOptions();
        org.eclipse.jetty.h.e.b_2 sslContextFactory;

        try {
            String keyStorePassword = PasswordCodec.decode(KeyStoreUtils.OBFUSCATED_KEYSTORE_PASSWORD);
            KeyStore keyStore;

            if (options.getTLSCertficateChainFiles() != null) {
                if (options.getTLSCertificateKeyFile() == null) {
                    throw new Exception("TLSCertficateChainFiles is set but not TLSCertficateKeyFile");
                }
                List<String> certFilesList = Arrays.asList(options.getTLSCertficateChainFiles().split(","));

                keyStore = KeyStoreUtils.createKeyStore(certFilesList, options.getTLSCertificateKeyFile(), keyStorePassword);
            } else {
                keyStore = KeyStoreUtils.createDefaultKeyStore();
            }

            sslContextFactory = new org.eclipse.jetty.h.e.b_2(keyStorePassword);
            sslContextFactory.b(keyStore);
            sslContextFactory.a(keyStorePassword);
        } catch (Exception e) {
            sslContextFactory = null;
            log.warning("cannot create SslContextFactory: " + e);
            e.printStackTrace();
            sslErrorMessage = e.toString();
        }

        start();

        List<InetAddress> bindAddressList = new ArrayList<InetAddress>(Arrays.asList(bridge.g().l().e()));
        bindAddressList.add(Inet4Address.getByName("127.0.0.1"));
        for (InetAddress iface : bindAddressList) {

            Connector connector = createHttpConnector(iface.getHostAddress(), options);
            if (startConnector(connector)) connectors.add(connector);

            if (sslContextFactory != null)
                startConnector(createHttpsConnector(iface.getHostAddress(), sslContextFactory, options));
        }
    }

    @Override
    protected void doStop() throws InterruptedException {
        super.doStop();
        bridge.h();
    }

    public void updateLoginService(String login, String obfuscatedPassword) {

        if (loginService.isRunning()) {
            try {
                loginService.stop();
            } catch (Exception e) {
                log.severe("cannot stop logging service: " + e);
            }
        }

        loginService.a(new HashMap());
        loginService.b(login, new org.eclipse.jetty.h.d.e(obfuscatedPassword), new String[]{"User"});

        if (loginService.isStopped()) {
            try {
                loginService.start();
            } catch (Exception e) {
                log.severe("cannot start logging service: " + e);
            }
        }
    }

    public void setAccessLogEnabled(boolean enabled) {
        if (enabled) {
            log.info("media access log is enabled");
            requestLogHandler.a(createAccessLog());
        } else {
            log.info("media access log is disabled");
            requestLogHandler.a(null);
        }
    }

    private RequestLog createAccessLog() {
        NCSARequestLog accessLog = new NCSARequestLog() {

            @Override
            public void a(Request request, Response response) {
                if (request.y().startsWith("/stream/audio") || request.y().startsWith("/stream/video"))
                    super.a(request, response); // only log audio and video streams
            }
        };

        accessLog.a(true); // append
        accessLog.b(true); // extended logs

        String accessLogPath = new File(Main.getInstance().getUserAppDir(), "access_log.txt").getAbsolutePath();
        accessLog.a(accessLogPath);
        return accessLog;
    }

    public String findRoutableHost(org.fourthline.cling.c.d.c_2 device) {
        Connector connector = findConnectorForDevice(device);
        if (connector == null) return null;
        return connector.c();
    }

    public Connector findConnectorForDevice(org.fourthline.cling.c.d.c_2 device) {
        String ip = null;

        if (device instanceof org.fourthline.cling.c.d.g) {
            GoogleCastMediaRenderer mr = Main.getInstance().getBridge().a(device);
            if (mr == null) {
                log.warning("findRoutableConnector: local devices not supported");
                return null;
            }

            ip = mr.getHost();
        } else {
            String udn = device.getDetails().b();
            if (!(device instanceof l)) {
                log.warning(String.format("findRoutableConnector: not a remote device: %s", udn));
                return null;
            }
            URL deviceURL = ((org.fourthline.cling.c.d.m) ((l) device).getIdentity()).a();
            if (deviceURL == null || g_2.a((CharSequence) deviceURL.getHost())) {
                log.warning(String.format("findRoutableConnector: cannot get renderer ip address: %s", udn));
                return null;
            }

            ip = deviceURL.getHost();
        }

        Connector connector = findConnectorForIp(ip);
        if (connector == null) {
            log.warning(String.format("findRoutableConnector: cannot find connector for ip address: %s", ip));
            return null;
        }

        return connector;
    }

    public Connector findConnectorForIp(String ip) {
        org.fourthline.cling.f.a_2 router = bridge.g();
        if (router == null) {
            log.warning("findRoutableConnector: no router");
            return null;

        }
        if (!(router.l() instanceof org.fourthline.cling.f.a.h)) {
            log.warning("findRoutableConnector: network address factory not compatible");
            return null;
        }

        InetAddress bindAddress = null;

        if (ip != null) {
            org.fourthline.cling.f.a.h naf = (org.fourthline.cling.f.a.h) router.l();
            byte[] ipBytes = null;
            try {
                ipBytes = NetFileUtils.parseDottedIpBytes(ip);
            } catch (Exception e) {
                log.warning(String.format("findRoutableConnector: not an ipv4 numeric ip address: %s: %s", ip, e));
                // not in dotted ip notation
                try {
                    ipBytes = InetAddress.getByName(ip).getAddress();
                } catch (UnknownHostException e1) {
                    log.warning(String.format("findRoutableConnector: failed to get address by name: %s: %s", ip, e1));
                    return null;
                }
            }

            bindAddress = naf.a(ipBytes);
        }

        if (bindAddress == null) {
            // this ip might be ipv6 or device localhost, no problem as long as there is at least one listen connector
            log.warning(String.format("findRoutableConnector: cannot get bind address for host: %s. Fallback to first non localhost connector", ip));
            return findFirstNonLoopbackConnector(connectors);
        }

        Connector connector = findConnectorByHostAddress(connectors, bindAddress.getHostAddress());
        if (connector == null) {
            log.warning(String.format("findRoutableConnector: cannot find connector for bindAddress: %s", bindAddress));
            return null;
        }

        return connector;
    }

    private Connector findConnectorByHostAddress(List<Connector> candidateConnectors, String host) {

        if (candidateConnectors != null) {
            for (Connector connector : candidateConnectors) {
                if (connector.c().equals(host)) {
                    return connector;
                }
            }
        }
        return null;
    }

    private Connector findFirstNonLoopbackConnector(List<Connector> candidateConnectors) {

        if (candidateConnectors != null) {
            for (Connector connector : candidateConnectors) {
                if (!"127.0.0.1".equals(connector.c()))
                    return connector;
            }
        }
        return null;
    }
}
