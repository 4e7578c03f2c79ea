/*
 * Builds and runs the embedded Jetty web server: it serves the control-point web app, the
 * media-server device description, the bridge REST resources, stream and transcoding proxies, and
 * subtitle and probe tools, each under its own context path. The constructor wires every context,
 * filter and servlet into one handler collection and sets up the shared login service. It does not
 * open any port. startConnectors must run after it: it builds an optional TLS context, starts the
 * server, then binds one HTTP and, if TLS is ready, one HTTPS connector per UPnP bind address plus
 * 127.0.0.1. The HTTP connectors that start are kept so that findConnectorForDevice and
 * findConnectorForIp can choose the local address that is on the same subnet as a renderer.
 */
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
import com.evvera.bubbleupnpserver.server.servlets.StreamProxyServlet;
import com.evvera.bubbleupnpserver.server.servlets.SuperMediaServerProxyServlet;
import com.evvera.bubbleupnpserver.server.servlets.UserAgentFilter;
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
import com.evvera.upnp.servlets.FFMpegFLACServlet;
import com.evvera.upnp.servlets.FFProbeServlet;
import com.evvera.upnp.servlets.FfmpegPCMDecodeServlet;
import com.evvera.upnp.servlets.GenWAVServlet;
import com.google.web.bindery.requestfactory.server.DefaultExceptionHandler;
import com.google.web.bindery.requestfactory.server.RequestFactoryServlet;
import com.google.web.bindery.requestfactory.server.ServiceLayerDecorator;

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

import javax.servlet.ServletException;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jetty.rewrite.handler.RedirectPatternRule;
import org.eclipse.jetty.rewrite.handler.RewriteHandler;
import org.eclipse.jetty.security.Authenticator;
import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.LoginService;
import org.eclipse.jetty.security.SecurityHandler;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.security.authentication.DigestAuthenticator;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.NCSARequestLog;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.RequestLog;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.bio.SocketConnector;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.server.handler.RequestLogHandler;
import org.eclipse.jetty.server.ssl.SslCertificates;
import org.eclipse.jetty.server.ssl.SslSocketConnector;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.servlets.GzipFilter;
import org.eclipse.jetty.util.log.JavaUtilLog;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.util.security.Constraint;
import org.eclipse.jetty.util.security.Password;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.fourthline.cling.bridge.BridgeUpnpService;
import org.fourthline.cling.bridge.gateway.ActionResource;
import org.fourthline.cling.bridge.gateway.ConnectionTestResource;
import org.fourthline.cling.bridge.gateway.GatewayFilter;
import org.fourthline.cling.bridge.link.LinkResource;
import org.fourthline.cling.bridge.link.proxy.ProxyResource;
import org.jboss.resteasy.client.ClientRequest;
import org.jboss.resteasy.client.core.executors.ApacheHttpClient4Executor;
import org.jboss.resteasy.plugins.server.servlet.HttpServletDispatcher;
import org.jupnp.UpnpServiceConfiguration;
import org.jupnp.model.ModelUtil;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.transport.Router;
import org.jupnp.transport.impl.jetty7.Jetty7UpnpServiceConfiguration;
import org.jupnp.transport.impl.jetty7.SubnetNetworkAddressFactory;

public class BubbleHttpServer extends Server {

    private static Logger log = Logger.getLogger(BubbleHttpServer.class.getName());

    // On Java 15+ Jetty 7 cannot read the peer certificate chain of an HTTPS request (an unsupported SSLSession
    // method) and warns of it, with its stack trace, at every request: its severe messages only.
    private static final Logger sslCertificatesLog = Logger.getLogger(SslCertificates.class.getName());
    static {
        // The logger is held in a static field because java.util.logging keeps loggers only
        // through weak references, and a logger that was collected would lose this level.
        sslCertificatesLog.setLevel(java.util.logging.Level.SEVERE);
    }

    // filter dispatch type: direct client requests
    private static final int REQUEST_DISPATCH = 1;

    /**
     * The UPnP bridge gives the bind addresses for connectors and the router used to map device
     * IPs to subnets. It is shut down when the server stops.
     */
    protected final BridgeUpnpService bridge;
    /**
     * Wraps only the stream context, so the access log, when enabled, sees stream requests and no
     * others.
     */
    protected final RequestLogHandler requestLogHandler;
    /**
     * Set only when building the TLS context fails in startConnectors. It stays null when TLS
     * setup works.
     */
    private String sslErrorMessage;
    /**
     * Shared by all secured contexts. It holds exactly one user with role "User", which is
     * replaced in place by updateLoginService so that running contexts see new credentials.
     */
    private HashLoginService loginService;
    /**
     * Only HTTP connectors that started are added here. HTTPS connectors are never added, so
     * routable-host lookups always return an HTTP connector.
     */
    private List<Connector> connectors = new ArrayList<Connector>();


    /**
     * RequestFactory service-layer decorator that drops client writes to derived properties.
     */
    static class CalculatedFieldPropertyFilter extends ServiceLayerDecorator {

        @Override
        public void setProperty(Object domainObject, String propertyName, Class valueType, Object value) {
            // The getter is looked up by property name on the concrete domain class. It is the
            // annotation on the getter, not on the field, that marks a property as calculated.
            Method getter = getGetter(domainObject.getClass(), propertyName);
            // A value sent by the client for a calculated property is dropped silently, so the
            // domain object keeps its own value and no error reaches the client.
            if (getter.isAnnotationPresent(CalculatedField.class)) {
                return;
            }
            super.setProperty(domainObject, propertyName, valueType, value);
        }
    }

    static class GwtRequestFactoryServlet extends RequestFactoryServlet {
        public GwtRequestFactoryServlet() {
            // The default exception handler plus the calculated-field decorator are the only
            // customisations of the stock RequestFactory servlet.
            super(new DefaultExceptionHandler(), new CalculatedFieldPropertyFilter());
        }
    }

    /**
     * Requires an authenticated user with role "User" on one path spec. Whether the check runs at
     * all depends on the authenticator, as decided in checkSecurity.
     */
    static class BasicAuthSecurityHandler extends ConstraintSecurityHandler {

        public BasicAuthSecurityHandler(Authenticator authenticator, LoginService loginService, String contexPath) {
            setAuthenticator(authenticator);
            setLoginService(loginService);

            // The role "User" must match the role that updateLoginService gives the single
            // account, or no login could satisfy this constraint.
            Constraint constraint = new Constraint("Secure", "User");
            constraint.setAuthenticate(true);
            ConstraintMapping contextRestraint = new ConstraintMapping();
            contextRestraint.setConstraint(constraint);
            contextRestraint.setPathSpec(contexPath);

            setConstraintMappings(Collections.singletonList(contextRestraint));
            // Non-strict mode lets any authenticated user pass a constraint, without an exact role
            // match.
            setStrict(false);
        }

        @Override
        protected boolean checkSecurity(Request request) {
            // When this returns false, Jetty skips authentication for the request. Contexts that
            // use Basic authentication therefore always demand credentials.
            if (getAuthenticator() instanceof BasicAuthenticator) {
                return true;
            }

            Options options = Main.getInstance().getOptions();
            boolean checkPathConstraints = false;
            // With Digest authentication, the constraint is checked only for addresses that the
            // options class reports as remote. Requests from other addresses get false and pass
            // without a login. For remote addresses, the superclass still decides by dispatch
            // type.
            if (options.isRemoteIPAddress(request.getRemoteAddr())) {
                checkPathConstraints = super.checkSecurity(request);
            }

            return checkPathConstraints;
        }

    }

    /**
     * A servlet context that always has a security handler, built lazily from the stored
     * authenticator, login service and normalised path spec.
     */
    static class SecuredContextHandler extends ServletContextHandler {

        Authenticator authenticator;
        LoginService loginService;
        String contexPath;

        public SecuredContextHandler(int options, Authenticator authenticator, LoginService loginService, String contextPath) {
            // SECURITY is ORed in so that Jetty creates a security handler through
            // newSecurityHandler, whatever flags the caller passed.
            super(options | ServletContextHandler.SECURITY);
            this.authenticator = authenticator;
            this.loginService = loginService;
            // constraint paths are relative to the context: the path spec given, whatever the web context path
            this.contexPath = StringUtils.removeEnd(contextPath, "*");
            if (!contexPath.endsWith("/")) {
                this.contexPath += "/";
            }
            this.contexPath += "*";
        }

        @Override
        protected SecurityHandler newSecurityHandler() {
            try {
                // Called by ServletContextHandler while it sets up the context. It uses the fields
                // set in the constructor, so they must be assigned before the context starts.
                return new BasicAuthSecurityHandler(authenticator, loginService, contexPath);
            } catch (Exception e) {
                // shouldn't happen
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Lets callers report why HTTPS is unavailable. It is null until startConnectors has failed to
     * build a TLS context.
     */
    public String getSslErrorMessage() {
        return sslErrorMessage;
    }

    /**
     * Plain blocking-socket HTTP connector on one local address. It is only configured here, not
     * started.
     */
    Connector createHttpConnector(String bindAddress, Options options) {
        SocketConnector connector = new SocketConnector();
        connector.setReuseAddress(true); // SO_REUSEADDR
        connector.setHost(bindAddress);
        connector.setPort(options.getHttpPort());

        // Doubles the connector's default buffer pool so that more concurrent connections can be
        // served.
        connector.setMaxBuffers(2 * connector.getMaxBuffers()); // increase connection number
        // The option is in seconds and Jetty wants milliseconds. For example, 60 becomes 60000 ms,
        // after which a silent stream connection is dropped.
        connector.setMaxIdleTime(1000 * options.getStreamRequestMaxIdleTimeSec());

        connector.setServer(this);

        return connector;
    }

    /**
     * Same as the HTTP connector but TLS-wrapped and on the HTTPS port. Unlike it, no max idle
     * time is set here, so Jetty's default applies.
     */
    Connector createHttpsConnector(String bindAddress, SslContextFactory sslContextFactory, Options options) {

        SslSocketConnector connector = new SslSocketConnector(sslContextFactory);
        connector.setReuseAddress(true); // SO_REUSEADDR
        connector.setHost(bindAddress);
        connector.setPort(options.getHttpsPort());

        connector.setMaxBuffers(2 * connector.getMaxBuffers()); // increase connection number

        connector.setServer(this);

        return connector;
    }

    /**
     * Starts one connector and registers it with the server only on success. A bind failure, such
     * as a port in use, is logged and reported as false instead of being thrown, so the remaining
     * addresses still get tried.
     */
    private boolean startConnector(Connector connector) {

        try {
            connector.start();

            log.info(String.format(Locale.US, "started Jetty connector on %s:%d", connector.getHost(), connector.getPort()));
            // Added only after start() succeeded, so the server never holds a connector that
            // failed to bind.
            addConnector(connector);
            return true;
        } catch (Exception e) {
            // Includes host, port and exception text, so the log shows which address failed and
            // why.
            String warnMsg = String.format(Locale.US, "could not start Jetty connector on %s:%d: %s", connector.getHost(), connector.getPort(), e);
            log.warning(warnMsg);
            return false;
        }
    }

    /**
     * Wires all contexts but opens no port. Options is read at construction, so later option
     * changes need the matching setter, such as updateLoginService or setAccessLogEnabled.
     */
    public BubbleHttpServer(Options options, BridgeUpnpService bridge, ProxyUrlResolver proxyUrlResolver, BroadcastEventSourceServlet broadcastEventSourceServlet) {
        // Both properties are set before any Jetty class that may read them is configured.
        System.setProperty("org.mortbay.jetty.NO_PROGRESS_INFO", "10000");
        System.setProperty("org.mortbay.jetty.NO_PROGRESS_CLOSE", "20000");

        // On Android the Jetty log class is set both as a system property and directly, so later
        // Jetty lookups also resolve to the Android logger. Elsewhere it logs through
        // java.util.logging.
        if (ModelUtil.ANDROID_RUNTIME) {
            System.setProperty("org.eclipse.jetty.util.log.class", JettyAndroidLog.class.getName());
            Log.setLog(new JettyAndroidLog());
        } else
            Log.setLog(new JavaUtilLog());

        this.bridge = bridge;

        SystemSleepManager systemSleepManager = Main.getInstance().getSystemSleepManager();

        log.info(String.format(Locale.ROOT, "stream request idle time: %d seconds", options.getStreamRequestMaxIdleTimeSec()));

        FilterHolder requestFilterHolder = new FilterHolder(RequestFilter.class);
        // One filter instance, built with a fixed user-agent string, is shared by the media-server
        // and dev contexts.
        FilterHolder resourceFilterHolder = new FilterHolder(new UserAgentFilter("foobar2000"));

        loginService = new HashLoginService("User");
        // Fills and starts the login service before any secured context is created, because each
        // context captures this same instance.
        updateLoginService(options.getLogin(), options.getObfuscatedPassword());

        ///////////////// Context /////////////////////
        // fileserver for the control point webapp files located in a jar file
        ServletContextHandler context = new SecuredContextHandler(ServletContextHandler.SESSIONS, new DigestAuthenticator(), loginService, "/*");
        // The root web app uses Digest authentication, which by checkSecurity is enforced only for
        // remote addresses.
        context.setContextPath(options.makeContextPath("/"));

        // A "war" directory in the working directory takes precedence, which serves unpacked
        // files. Otherwise the web app is read from the packaged jar or apk.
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

            // When no package file exists locally, the resource base becomes a remote location
            // built from the app version.
            if (!jarFile.exists()) {
                String resourceBase = String.format("%s/webapp/%s", "https://cdn.example/upnpserver/core", Constants.APP_VERSION);
                context.setResourceBase(resourceBase);
            } else {
                // For example, "BubbleUPnPServer.jar" gives "jar:file:BubbleUPnPServer.jar!/", the
                // root inside the archive.
                String jarResourceBase = String.format("jar:file:%s!/", jarFile.getPath());
                try {
                    context.setBaseResource(Resource.newResource(jarResourceBase, false));
                } catch (Exception e) {
                    // A bad archive URL aborts construction with the URL as the message. The
                    // original cause is not kept.
                    throw new IllegalArgumentException(jarResourceBase);
                }
            }
            log.info("webapp: " + context.getResourceBase());
        }
        // Set on both the context and the default servlet, so static files are served compressed
        // where possible and directory listings are refused.
        context.setInitParameter("gzip", "true");
        context.setInitParameter("dirAllowed", "false");
        ServletHolder defaultHolder = new ServletHolder(new DefaultServlet());
        defaultHolder.setInitParameter("gzip", "true");
        defaultHolder.setInitParameter("dirAllowed", "false");
        context.addServlet(defaultHolder, "/");

        // GWT RequestFactory endpoint that ignores calculated-field writes.
        context.addServlet(new ServletHolder(new GwtRequestFactoryServlet()), "/gwtRequest");

        context.addServlet(new ServletHolder(new ApiAvailabilityServlet()), "/getapiavailability");

        context.addServlet(new ServletHolder(broadcastEventSourceServlet), "/sse");
        context.addServlet(new ServletHolder(new XmlRpcServlet()), "/xmlrpc");

        // Maps HLS playlist and segment extensions so that static files are served with the right
        // content types.
        context.getMimeTypes().addMimeMapping("m3u8", "application/x-mpegURL");
        context.getMimeTypes().addMimeMapping("ts", "video/MP2T");

        FilterHolder indexFilterHolder = new FilterHolder(IndexFilter.class);
        // The request filter covers every path of the web app, but only for direct requests, not
        // forwards or includes.
        context.addFilter(requestFilterHolder, "/*", REQUEST_DISPATCH);

        // The index filter is mapped to both the bare root and the explicit index page, so both
        // ways of opening the app pass through it.
        context.addFilter(indexFilterHolder, "/", REQUEST_DISPATCH);
        context.addFilter(indexFilterHolder, "/index.html", REQUEST_DISPATCH);

        // Makes the options object available to servlets of this context through the
        // servlet-context attribute.
        context.getServletContext().setAttribute(org.fourthline.cling.bridge.Constants.ATTR_OPTIONS, options);

        ExtractStreamUrlServlet extractStreamUrlServlet = new ExtractStreamUrlServlet(proxyUrlResolver);
        context.addServlet(new ServletHolder(extractStreamUrlServlet), "/extractstreamurl");

        // Redirects the root-level device description to the copy served by the media-server
        // context, so clients that fetch it at the root still find it.
        RewriteHandler urlRewriter = new RewriteHandler();
        RedirectPatternRule rewriteRule = new RedirectPatternRule();
        rewriteRule.setPattern(options.makeContextPath("/DeviceDescription.xml"));
        rewriteRule.setLocation(options.makeContextPath("/SuperMediaServer/DeviceDescription.xml"));
        urlRewriter.addRule(rewriteRule);

        ///////////////// SuperMediaServer Context /////////////////////
        ServletContextHandler smsContext = new SecuredContextHandler(ServletContextHandler.SESSIONS, new BasicAuthenticator(), loginService, "/*");
        // Uses Basic authentication, so checkSecurity enforces the login for every address.
        smsContext.setContextPath(options.makeContextPath("/SuperMediaServer"));

        smsContext.addFilter(requestFilterHolder, "/*", REQUEST_DISPATCH);
        smsContext.addFilter(resourceFilterHolder, "/*", REQUEST_DISPATCH);

        // Only the device description is served here, by a proxy servlet that is also given the
        // sleep manager.
        smsContext.addServlet(new ServletHolder(new SuperMediaServerProxyServlet(options.getWebContextPath(), systemSleepManager)), "/DeviceDescription.xml");

        ///////////////// dev Context /////////////////////
        ServletContextHandler devContext = new SecuredContextHandler(ServletContextHandler.SESSIONS, new BasicAuthenticator(), loginService, "/*");
        // Uses the same proxy servlet as the media-server context, but for every path, with
        // responses gzip-compressed.
        devContext.setContextPath(options.makeContextPath("/dev"));

        devContext.addFilter(requestFilterHolder, "/*", REQUEST_DISPATCH);
        devContext.addFilter(resourceFilterHolder, "/*", REQUEST_DISPATCH);
        devContext.addFilter(new FilterHolder(new GzipFilter()), "/*", REQUEST_DISPATCH);

        devContext.addServlet(new ServletHolder(new SuperMediaServerProxyServlet(options.getWebContextPath(), systemSleepManager)), "/*");

        ///////////////// k2/res Context /////////////////////
        ServletContextHandler k2resContext = new SecuredContextHandler(ServletContextHandler.SECURITY, new DigestAuthenticator(), loginService, "/*");
        // Hosts the bridge REST resources behind Digest authentication. The constructor adds
        // SECURITY, although SESSIONS is not set.
        k2resContext.setContextPath(options.makeContextPath("/res"));

        k2resContext.addFilter(requestFilterHolder, "/*", REQUEST_DISPATCH);

        // The bridge is stored both as a servlet-context attribute and as a handler attribute, so
        // code reading either one finds it.
        k2resContext.getServletContext().setAttribute(org.fourthline.cling.bridge.Constants.ATTR_UPNP_SERVICE, bridge);
        k2resContext.setAttribute(org.fourthline.cling.bridge.Constants.ATTR_UPNP_SERVICE, bridge);
        // Sets the executor class used globally by the RESTEasy client, so outgoing bridge calls
        // go through Apache HttpClient 4.
        ClientRequest.setDefaultExecutorClass(ApacheHttpClient4Executor.class.getName());
        ServletHolder rswsHolder = new ServletHolder(new HttpServletDispatcher());
        // Init order 1 makes the dispatcher load when the context starts, not on the first
        // request.
        rswsHolder.setInitOrder(1);

        // RESTEasy reads this as a comma-separated list of resource class names. These four are
        // the only REST resources the dispatcher exposes.
        rswsHolder.setInitParameter("resteasy.resources",
                ConnectionTestResource.class.getName() + ","
                        + ActionResource.class.getName() + ","
                        + LinkResource.class.getName() + "," +
                        ProxyResource.class.getName()
        );
        k2resContext.addServlet(rswsHolder, "/*");
        k2resContext.addFilter(new FilterHolder(new GatewayFilter()), "/*", REQUEST_DISPATCH);
        k2resContext.addFilter(new FilterHolder(new GzipFilter()), "/*", REQUEST_DISPATCH);

        ///////////////// stream Context /////////////////////
        ServletContextHandler streamContext = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        // The stream context has no sessions and no authentication. It is not added to the handler
        // collection directly, only through the request-log handler.
        streamContext.setContextPath(options.makeContextPath("/stream"));
        if (options.getEnableStreamProxyRequestLog()) {
            streamContext.addFilter(ContextFilter.class, "/*", REQUEST_DISPATCH);
        }
        // Image caching and transcoding are set up only when a cache directory exists and
        // transcoding is supported. Otherwise only the stream proxy is mounted.
        File tmpCacheDir = Main.getInstance().getWebFileCacheDir();
        if (tmpCacheDir == null) {
            log.warning("no file cache directory - image transcoding disabled");
        } else if (!ImageTranscodeServlet.isTranscodingSupported()) {
            log.warning("image transcoding disabled (unsupported)");
        } else {
            streamContext.setResourceBase(Main.getInstance().getUserAppDir().getAbsolutePath());
            // The image cache listener is not registered on Android.
            if (!NetFileUtils.isAndroid) {
                streamContext.addEventListener(new ImageCacheListener());
            }

            ServletHolder defaultServletHolder = new ServletHolder(new DefaultServlet());
            defaultServletHolder.setInitParameter("dirAllowed", "false");
            defaultServletHolder.setInitParameter("gzip", "false");
            streamContext.addServlet(defaultServletHolder, "/cache/*");

            streamContext.addServlet(new ServletHolder(new ImageTranscodeServlet(proxyUrlResolver, tmpCacheDir)), "/imagetrans/*");
        }

        StreamProxyServlet streamProxyServlet = new StreamProxyServlet(options.getWebContextPath(), proxyUrlResolver, systemSleepManager);
        ServletHolder streamServletHolder = new ServletHolder(streamProxyServlet);
        // The timeout uses the same seconds-to-milliseconds conversion as the HTTP connector's
        // idle time.
        streamServletHolder.setInitParameter("timeout", String.valueOf(1000 * options.getStreamRequestMaxIdleTimeSec()));
        streamServletHolder.setInitOrder(1); // loadOnStartup
        streamContext.addServlet(streamServletHolder, "/*");

        ///////////////// Google Cast Context /////////////////////
        ServletContextHandler chromecastContext = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        chromecastContext.setContextPath(options.makeContextPath("/chromecast"));
        if (options.getEnableStreamProxyRequestLog()) {
            chromecastContext.addFilter(ContextFilter.class, "/*", REQUEST_DISPATCH);
        }

        ChromecastTranscodeServlet chromecastTranscodeServlet = new ChromecastTranscodeServlet(proxyUrlResolver);
        ServletHolder chromecastServletHolder = new ServletHolder(chromecastTranscodeServlet);
        chromecastServletHolder.setInitOrder(1); // loadOnStartup
        // Exposes only the /transcode path. The servlet is loaded at startup.
        chromecastContext.addServlet(chromecastServletHolder, "/transcode");

        ///////////////// Subtitle extraction and ffprobe Context /////////////////////
        ServletContextHandler mediaServletsContext = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        // Shares the root path with the web-app context, but maps only the specific tool paths
        // listed here.
        mediaServletsContext.setContextPath(options.makeContextPath("/"));

        mediaServletsContext.addServlet(new ServletHolder(new ExtractSubtitleServlet(proxyUrlResolver)), "/extractsub");
        mediaServletsContext.addServlet(new ServletHolder(new ExtractAllSubtitlesServlet(proxyUrlResolver)), "/extractallsubs");
        mediaServletsContext.addServlet(new ServletHolder(new FFProbeServlet(proxyUrlResolver)), "/ffprobe");
        // The FLAC servlet takes every path under its own constant prefix. The WAV servlet is
        // mapped to a single path constant.
        mediaServletsContext.addServlet(new ServletHolder(new FFMpegFLACServlet()), FFMpegFLACServlet.SERVLET_PATH + "/*");
        mediaServletsContext.addServlet(new ServletHolder(new GenWAVServlet()), GenWAVServlet.CONTEXT_PATH);
        if (options.getEnableStreamProxyRequestLog()) {
            mediaServletsContext.addFilter(ContextFilter.class, "/*", REQUEST_DISPATCH);
        }

        requestLogHandler = new RequestLogHandler();
        // The stream context is placed inside the log handler, so each stream request is handled
        // and then logged.
        requestLogHandler.setHandler(streamContext);

        // Must run after requestLogHandler is assigned, because it installs the log on that
        // handler.
        setAccessLogEnabled(options.getEnableAccessLog());

        ///////////////// proxy Context /////////////////////
        ServletContextHandler proxyContext = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        proxyContext.setContextPath(options.makeContextPath("/proxy"));

        // The temp directory and buffering flag are set on the servlet before it is wrapped, so
        // they hold from its first request.
        ExternalProxyServlet externalProxyServlet = new ExternalProxyServlet(options.getWebContextPath(), proxyUrlResolver, systemSleepManager);
        externalProxyServlet.setTempDir(Main.getInstance().getProxyTempDir());
        externalProxyServlet.setDisableTidalQobuzFullBuffering(options.getDisableQobuzTidalFullBuffering());

        ServletHolder proxyServletHolder = new ServletHolder(externalProxyServlet);
        // Same seconds-to-milliseconds idle timeout as the stream proxy, and also loaded at
        // startup.
        proxyServletHolder.setInitParameter("timeout", String.valueOf(1000 * options.getStreamRequestMaxIdleTimeSec()));
        proxyServletHolder.setInitOrder(1); // loadOnStartup

        proxyContext.addServlet(proxyServletHolder, "/*");

        if (options.getEnableStreamProxyRequestLog()) {
            proxyContext.addFilter(ContextFilter.class, "/*", REQUEST_DISPATCH);
        }

        //////////////// ffmpegpcmdecode Context ////////////////////
        ServletContextHandler ffmpegpcmdecodeContext = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        ffmpegpcmdecodeContext.setContextPath(options.makeContextPath("/ffmpegpcmdecode"));

        ServletHolder ffmpegPCMDecodeServletHolder = new ServletHolder(new FfmpegPCMDecodeServlet());
        ffmpegPCMDecodeServletHolder.setInitOrder(1); // loadOnStartup

        ffmpegpcmdecodeContext.addServlet(ffmpegPCMDecodeServletHolder, "/*");

        if (options.getEnableStreamProxyRequestLog()) {
            ffmpegpcmdecodeContext.addFilter(ContextFilter.class, "/*", REQUEST_DISPATCH);
        }

        // The collection offers each request to these handlers in this order. The rewrite rule
        // comes first, and the root web app comes last among the overlapping root contexts.
        HandlerCollection handlers = new HandlerCollection();
        handlers.addHandler(urlRewriter);
        handlers.addHandler(smsContext);
        handlers.addHandler(devContext);
        handlers.addHandler(k2resContext);
        handlers.addHandler(chromecastContext);
        handlers.addHandler(ffmpegpcmdecodeContext);
        handlers.addHandler(mediaServletsContext);
        // The request-log handler stands in for the stream context in the collection.
        handlers.addHandler(requestLogHandler);
        handlers.addHandler(proxyContext);
        handlers.addHandler(context);
        this.setHandler(handlers);

        // On stop, Jetty allows in-flight requests up to 5000 ms before closing.
        setGracefulShutdown(5000);
    }

    /**
     * Must be called once after the constructor. TLS failures are absorbed and recorded in
     * sslErrorMessage, so HTTPS is simply skipped while HTTP still starts.
     */
    public void startConnectors() throws IOException, IllegalAccessException, InstantiationException, InterruptedException, InvalidAlgorithmParameterException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CRLException, CertificateException, ServletException, Exception {

        Options options = Main.getInstance().getOptions();
        SslContextFactory sslContextFactory;

        try {
            // The keystore password is decoded from a constant and used both to build and to
            // unlock the keystore.
            String keyStorePassword = PasswordCodec.decode(KeyStoreUtils.OBFUSCATED_KEYSTORE_PASSWORD);
            KeyStore keyStore;

            // A certificate chain without a key file is an error that disables HTTPS. With no
            // chain configured, a default keystore is used.
            if (options.getTLSCertficateChainFiles() != null) {
                if (options.getTLSCertificateKeyFile() == null) {
                    throw new Exception("TLSCertficateChainFiles is set but not TLSCertficateKeyFile");
                }
                // The option is split on commas without trimming. For example, "a.pem,b.pem" gives
                // two entries, while "a.pem, b.pem" keeps a leading space on the second.
                List<String> certFilesList = Arrays.asList(options.getTLSCertficateChainFiles().split(","));

                keyStore = KeyStoreUtils.createKeyStore(certFilesList, options.getTLSCertificateKeyFile(), keyStorePassword);
            } else {
                keyStore = KeyStoreUtils.createDefaultKeyStore();
            }

            sslContextFactory = new SslContextFactory(keyStorePassword);
            sslContextFactory.setKeyStore(keyStore);
            sslContextFactory.setKeyStorePassword(keyStorePassword);
        } catch (Exception e) {
            // A null factory is the signal, checked below, that HTTPS connectors should not be
            // created.
            sslContextFactory = null;
            log.warning("cannot create SslContextFactory: " + e);
            e.printStackTrace();
            sslErrorMessage = e.toString();
        }

        // The server starts with no connectors. Each connector is started and added after that,
        // one at a time.
        start();

        // The bind addresses come back in a new list, so adding the loopback address here does not
        // change the bridge's state.
        List<InetAddress> bindAddressList = getBindAddresses(bridge);
        // Loopback is always tried, so local clients can reach the server even when the UPnP stack
        // reports no address.
        bindAddressList.add(Inet4Address.getByName("127.0.0.1"));
        for (InetAddress iface : bindAddressList) {

            Connector connector = createHttpConnector(iface.getHostAddress(), options);
            // Only HTTP connectors that started are kept for routing lookups. The HTTPS result is
            // deliberately not tracked.
            if (startConnector(connector)) connectors.add(connector);

            if (sslContextFactory != null)
                startConnector(createHttpsConnector(iface.getHostAddress(), sslContextFactory, options));
        }
    }

    @Override
    protected void doStop() throws Exception {
        // Jetty is stopped first, so no request is still using the bridge when it shuts down.
        super.doStop();
        bridge.shutdown();
    }

    /**
     * Replaces all credentials with a single login. It can be called while the server runs,
     * because every secured context shares this service.
     */
    public void updateLoginService(String login, String obfuscatedPassword) {

        // The service is stopped around the change, so no authentication sees a half-updated user
        // table.
        if (loginService.isRunning()) {
            try {
                loginService.stop();
            } catch (Exception e) {
                log.severe("cannot stop logging service: " + e);
            }
        }

        // A fresh map drops any earlier user, so an old login stops working as soon as a new one
        // is set.
        loginService.setUsers(new HashMap());
        loginService.putUser(login, new Password(obfuscatedPassword), new String[]{"User"});

        // A new lifecycle starts out stopped, so the first call from the constructor also starts
        // the service. A failure to start is only logged.
        if (loginService.isStopped()) {
            try {
                loginService.start();
            } catch (Exception e) {
                log.severe("cannot start logging service: " + e);
            }
        }
    }

    /**
     * Can be switched at runtime. Disabling it sets the log to null, so the stream context keeps
     * serving without logging.
     */
    public void setAccessLogEnabled(boolean enabled) {
        if (enabled) {
            log.info("media access log is enabled");
            requestLogHandler.setRequestLog(createAccessLog());
        } else {
            log.info("media access log is disabled");
            requestLogHandler.setRequestLog(null);
        }
    }

    /**
     * Logs in extended NCSA format to access_log.txt in the user app directory, appending across
     * restarts.
     */
    private RequestLog createAccessLog() {
        NCSARequestLog accessLog = new NCSARequestLog() {

            @Override
            public void log(Request request, Response response) {
                Options options = Main.getInstance().getOptions();
                // Of the requests that reach this handler, only those under /stream/audio or
                // /stream/video, with the context prefix, are written. For example,
                // /stream/cache/x is skipped.
                if (request.getRequestURI().startsWith(options.makeContextPath("/stream/audio")) || request.getRequestURI().startsWith(options.makeContextPath("/stream/video")))
                    super.log(request, response); // only log audio and video streams
            }
        };

        accessLog.setAppend(true); // append
        accessLog.setExtended(true); // extended logs

        String accessLogPath = new File(Main.getInstance().getUserAppDir(), "access_log.txt").getAbsolutePath();
        accessLog.setFilename(accessLogPath);
        return accessLog;
    }

    /**
     * Returns the local address a device can reach this server on, or null when no HTTP connector
     * matches.
     */
    public String findRoutableHost(Device device) {
        Connector connector = findConnectorForDevice(device);
        if (connector == null) return null;
        return connector.getHost();
    }

    /**
     * Finds the target IP for a device and then the HTTP connector on a matching subnet. Each
     * failure logs a warning and returns null.
     */
    public Connector findConnectorForDevice(Device device) {
        String ip = null;

        // A local device is supported only when the bridge knows it as a Google Cast renderer,
        // whose host is then used.
        if (device instanceof LocalDevice) {
            GoogleCastMediaRenderer mr = Main.getInstance().getBridge().findGoogleCastRenderer(device);
            if (mr == null) {
                log.warning("findRoutableConnector: local devices not supported");
                return null;
            }

            ip = mr.getHost();
        } else {
            String friendlyName = device.getDetails().getFriendlyName();
            if (!(device instanceof RemoteDevice)) {
                log.warning(String.format("findRoutableConnector: not a remote device: %s", friendlyName));
                return null;
            }
            // For a remote UPnP device, the host of its description URL is the address it will
            // fetch from.
            URL deviceURL = ((RemoteDevice) device).getIdentity().getDescriptorURL();
            if (deviceURL == null || StringUtils.isEmpty(deviceURL.getHost())) {
                log.warning(String.format("findRoutableConnector: cannot get renderer ip address: %s", friendlyName));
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

    /**
     * Maps an IP or host name to the HTTP connector whose bound address shares its subnet. Without
     * a router or a compatible address factory, it returns null.
     */
    public Connector findConnectorForIp(String ip) {
        Router router = bridge.getRouter();
        if (router == null) {
            log.warning("findRoutableConnector: no router");
            return null;

        }
        // getNetworkAddressFactory returns null for other configurations, so this check also
        // covers that case.
        if (!(getNetworkAddressFactory(router) instanceof SubnetNetworkAddressFactory)) {
            log.warning("findRoutableConnector: network address factory not compatible");
            return null;
        }

        InetAddress bindAddress = null;

        // A null ip skips the subnet lookup and falls through to the non-loopback fallback below.
        if (ip != null) {
            SubnetNetworkAddressFactory naf = (SubnetNetworkAddressFactory) getNetworkAddressFactory(router);
            byte[] ipBytes = null;
            try {
                // Dotted IPv4 is tried first. For anything else, such as a host name, name
                // resolution is used, and a lookup failure gives null.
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

            bindAddress = naf.getBindAddressInSubnetOf(ipBytes);
        }

        if (bindAddress == null) {
            // this ip might be ipv6 or device localhost, no problem as long as there is at least one listen connector
            log.warning(String.format("findRoutableConnector: cannot get bind address for host: %s. Fallback to first non localhost connector", ip));
            // The fallback may still return null when the only HTTP connector is the loopback one.
            return findFirstNonLoopbackConnector(connectors);
        }

        // Matches because connector hosts were set from getHostAddress of the same bind addresses
        // in startConnectors.
        Connector connector = findConnectorByHostAddress(connectors, bindAddress.getHostAddress());
        if (connector == null) {
            log.warning(String.format("findRoutableConnector: cannot find connector for bindAddress: %s", bindAddress));
            return null;
        }

        return connector;
    }

    /**
     * Returns the first connector whose host string equals the address exactly. A null list gives
     * null.
     */
    private Connector findConnectorByHostAddress(List<Connector> candidateConnectors, String host) {

        if (candidateConnectors != null) {
            for (Connector connector : candidateConnectors) {
                if (connector.getHost().equals(host)) {
                    return connector;
                }
            }
        }
        return null;
    }

    private Connector findFirstNonLoopbackConnector(List<Connector> candidateConnectors) {

        if (candidateConnectors != null) {
            for (Connector connector : candidateConnectors) {
                if (!"127.0.0.1".equals(connector.getHost()))
                    return connector;
            }
        }
        return null;
    }

    /** @return the network address factory of the UPnP stack the router belongs to, null when not known */
    static SubnetNetworkAddressFactory getNetworkAddressFactory(Router router) {
        // Only the Jetty 7 configuration exposes a subnet network address factory.
        UpnpServiceConfiguration configuration = router.getConfiguration();
        return configuration instanceof Jetty7UpnpServiceConfiguration
                ? ((Jetty7UpnpServiceConfiguration) configuration).getNetworkAddressFactory() : null;
    }

    /** @return the addresses the UPnP stack of the bridge is bound to */
    static List<InetAddress> getBindAddresses(BridgeUpnpService bridge) {
        // Returns an empty list when the configuration has no subnet factory, so startConnectors
        // then binds only to loopback.
        List<InetAddress> bindAddresses = new ArrayList<InetAddress>();
        SubnetNetworkAddressFactory networkAddressFactory = getNetworkAddressFactory(bridge.getRouter());
        if (networkAddressFactory != null)
            networkAddressFactory.getBindAddresses().forEachRemaining(bindAddresses::add);
        return bindAddresses;
    }
}
