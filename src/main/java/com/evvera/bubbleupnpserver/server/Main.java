package com.evvera.bubbleupnpserver.server;

import com.evvera.common.SystemSleepManager;
import com.evvera.common.utils.HttpUtils;
import com.evvera.common.utils.NetFileUtils;
import com.evvera.upnp.servlets.Config;

import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.time.Duration;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.seamless.util.Platform;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.Service;
import org.jupnp.registry.Registry;
import org.jupnp.transport.impl.jetty7.Jetty7UpnpServiceConfiguration;
import org.jupnp.transport.spi.NetworkAddressFactory;
import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;

/**
 * The program and the process singleton the server code reaches its shared parts through.
 * start() reads the configuration with the command line over it, sets up logging, the data
 * directories, the LAN address and ffmpeg, then starts the UPnP service and the bridge; stop()
 * takes them down. restart() runs both again in this process.
 */
public class Main {
    static {
        // before the first logger, so that the log handlers outlive the JVM's own shutdown hook
        if (System.getProperty("java.util.logging.manager") == null)
            System.setProperty("java.util.logging.manager", ShutdownLogManager.class.getName());
    }

    private static final Logger log = Logger.getLogger(Main.class.getName());

    // how long the JVM's exit waits for the shutdown hook's stop before logging is closed
    private static final int SHUTDOWN_LOG_WAIT_SEC = 30;

    // counted down once the shutdown hook has stopped the server; null while there is no hook
    private static volatile CountDownLatch shutdownDone;

    // how long the start waits for the router's port mapping service
    private static final int ROUTER_DISCOVERY_TIMEOUT_SEC = 10;

    /**
     * Files log0.txt to log2.txt, with log0 the newest; the oldest is dropped when all three are
     * full.
     */
    private static final int LOG_FILE_COUNT = 3;

    // how often configuration.xml is looked at for an edit from outside the server
    private static final int CONFIGURATION_CHECK_INTERVAL_SEC = 2;

    /**
     * Local time, 4 am.
     */
    private static final int UPDATE_CHECK_HOUR = 4;

    /**
     * Set once in main() before start(), and null before then.
     */
    private static Main instance;

    private final String[] args;
    private final Map<String, String> serverInfo = new LinkedHashMap<>();
    private final List<Handler> logHandlers = new ArrayList<>();

    private Options options;
    private File userAppDir;
    private File webFileCacheDir;
    private File proxyTempDir;
    private File openHomePlaylistDir;
    private DefaultHttpClient httpClient;
    private SystemSleepManager systemSleepManager;
    private ServerUpnpService upnpService;
    private UpnpServerBridge bridge;
    // the periodic jobs of this start
    private ScheduledExecutorService scheduler;
    private long configurationModified;

    Main(String[] args) {
        this.args = args;

        serverInfo.put("version", Constants.APP_VERSION);
        serverInfo.put("os", System.getProperty("os.name") + " " + System.getProperty("os.version"));
        serverInfo.put("arch", Platform.osArch);
        serverInfo.put("java", System.getProperty("java.version"));
    }

    public static Main getInstance() {
        return instance;
    }

    /**
     * There is no Android context outside Android.
     */
    public static android.content.Context getAndroidContext() {
        return null;
    }

    public static void main(String[] args) {
        instance = new Main(args);
        // stop() waits for a start still running (both are synchronized)
        shutdownDone = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            instance.stop();
            // Lets ShutdownLogManager.reset() close the log handlers once the stop has been
            // logged.
            shutdownDone.countDown();
        }, "shutdown"));

        try {
            instance.start();
        } catch (CmdLineException e) {
            System.err.println(e.getMessage());
            new CmdLineParser(new Options()).printUsage(System.err);
            // The shutdown hook then stops whatever start() had already started. stop() checks
            // each part for null.
            System.exit(1);
        } catch (Exception e) {
            log.log(Level.SEVERE, "cannot start the server", e);
            System.exit(1);
        }
    }

    /**
     * The command line is applied over configuration.xml, then commit() derives and checks the
     * values again (it runs on load only when the file could be read).
     */
    synchronized void start() throws Exception {
        // The command line is parsed once on its own to find the data directory, because
        // configuration.xml is loaded from there. A bad command line already fails here.
        String dataDir = parseDataDir();
        userAppDir = new File(dataDir).getAbsoluteFile();
        if (!userAppDir.isDirectory() && !userAppDir.mkdirs())
            throw new IOException("cannot create the data directory: " + userAppDir);

        options = readOptions(userAppDir, args);

        // Runs after the options are read, because the handlers and the level come from them.
        // Earlier records use the JVM's default handler.
        setUpLogging();
        log.info("data directory: " + userAppDir);

        // Each directory may be null, and a failure here does not stop the start.
        webFileCacheDir = makeDir("cache");
        proxyTempDir = makeDir("proxytmp");
        openHomePlaylistDir = makeDir("openhome");

        // Created only on the first start and kept across restarts, so a change to
        // disablePreventWindowsSleep applies only after the process restarts.
        if (httpClient == null)
            httpClient = HttpUtils.createClient(null);
        if (systemSleepManager == null)
            systemSleepManager = new SystemSleepManager(options.getDisablePreventWindowsSleep());

        // Must come before upnpService.startup(), so that the address system property it sets is
        // in place when the UPnP stack starts.
        detectNetwork();
        options.fetchWANIPAddress();

        FFmpegDetector ffmpeg = new FFmpegDetector(options);
        ffmpeg.detect();
        // Replaced on every start, so ffmpeg is detected again on each restart.
        Config.INSTANCE = new ServerConfig(options, ffmpeg);

        log.info("configuration:\n" + options);

        upnpService = new ServerUpnpService(new Jetty7UpnpServiceConfiguration());
        upnpService.startup();

        Service routerService = null;
        // With a null router service the bridge starts without port mapping.
        if (options.getDisableUPnPPortForwarding())
            log.info("UPnP port forwarding disabled by configuration");
        else
            routerService = findRouterService();

        bridge = new UpnpServerBridge(upnpService);
        bridge.start(options, routerService);

        // Last, so that no job runs against a half-started server.
        startPeriodicJobs();
        log.info("server started");
    }

    /**
     * configuration.xml of the data directory (written with the defaults when missing), with the
     * command line over it; commit() then derives and checks the values of both.
     */
    static Options readOptions(File dataDir, String[] args) throws CmdLineException {
        Options options = Options.load(dataDir.getPath());
        // Values given on the command line override those of configuration.xml.
        new CmdLineParser(options).parseArgument(args);
        options.commit();
        return options;
    }

    /**
     * The -dataDir of the command line, else the working directory.
     */
    private String parseDataDir() throws CmdLineException {
        Options commandLine = new Options();
        new CmdLineParser(commandLine).parseArgument(args);
        return commandLine.getDataDir() != null ? commandLine.getDataDir() : System.getProperty("user.dir");
    }

    /**
     * Log records go to stdout unless -nologstdout, and to files rotated at -logFileMaxSize in the
     * data directory unless -nologfile, at the -logLevel level.
     */
    void setUpLogging() throws IOException {
        Logger rootLogger = Logger.getLogger("");
        // the JVM's default handler writes to stderr; on restart, the handlers of the last start go
        for (Handler handler : rootLogger.getHandlers()) {
            // Every handler is removed, but only this class's own are closed. The JVM's default
            // stderr handler is dropped without being closed.
            rootLogger.removeHandler(handler);
            if (logHandlers.contains(handler))
                handler.close();
        }
        logHandlers.clear();

        if (System.getProperty("java.util.logging.SimpleFormatter.format") == null)
            System.setProperty("java.util.logging.SimpleFormatter.format", "%1$tF %1$tT %4$s %3$s: %5$s%6$s%n");
        Formatter formatter = new SimpleFormatter();

        if (!options.isNoLogStdout()) {
            // Flushes after each record, so the output is not held in a buffer.
            logHandlers.add(new StreamHandler(System.out, formatter) {
                @Override
                public synchronized void publish(LogRecord record) {
                    super.publish(record);
                    flush();
                }

                @Override
                public synchronized void close() {
                    // System.out stays open
                    flush();
                }
            });
        }

        if (options.getEnableLogToFile()) {
            // Appends to existing files, with at most getLogFileMaxSize() bytes per file.
            FileHandler fileHandler = new FileHandler(new File(userAppDir, "log%g.txt").getPath(),
                    options.getLogFileMaxSize(), LOG_FILE_COUNT, true);
            fileHandler.setFormatter(formatter);
            logHandlers.add(fileHandler);
        }

        for (Handler handler : logHandlers) {
            // The handlers accept every level, so only the root logger's level decides what is
            // logged.
            handler.setLevel(Level.ALL);
            rootLogger.addHandler(handler);
        }
        rootLogger.setLevel(options.getLogLevel());
    }

    /**
     * @return the directory, or null when it cannot be created
     */
    private File makeDir(String name) {
        File dir = new File(userAppDir, name);
        if (dir.isDirectory() || dir.mkdirs())
            return dir;

        log.warning("cannot create directory: " + dir);
        return null;
    }

    /**
     * The LAN address is -lanIp (or the one saved), if an interface has it, else the first
     * usable interface's. With -lanIp the UPnP stack binds only to it.
     */
    private void detectNetwork() throws SocketException {
        String lanIp = options.getLANIPAddress();
        InterfaceAddress address = lanIp == null ? null : findInterfaceAddress(lanIp);

        if (lanIp != null && address == null) {
            log.warning("no network interface has the LAN IP address " + lanIp + ": using the first usable one");
            // No interface has the saved address, so it is dropped and the first usable interface
            // is used.
            options.clearLanIp();
            lanIp = null;
        }

        if (lanIp != null)
            System.setProperty(NetworkAddressFactory.SYSTEM_PROPERTY_NET_ADDRESSES, lanIp);
        else
            System.clearProperty(NetworkAddressFactory.SYSTEM_PROPERTY_NET_ADDRESSES);

        if (address == null)
            address = findInterfaceAddress(null);

        if (address == null) {
            log.warning("no usable network interface");
        } else {
            options.setDiscoveredLANIPAddress(address.getAddress().getHostAddress());
            long mask = (0xFFFFFFFFL << (32 - address.getNetworkPrefixLength())) & 0xFFFFFFFFL;
            options.setNetmask(NetFileUtils.longToDottedIp(mask));
        }

        try {
            // On failure the gateway keeps its previous value and the start goes on.
            options.setLANGatewayIPAddress(NetFileUtils.getDefaultRoute().getGateway());
        } catch (Exception e) {
            log.warning("cannot get the default gateway: " + e);
        }

        log.info(String.format("LAN IP address: %s, netmask: %s, gateway: %s", options.getLANIPAddress(),
                options.getNetmask(), options.getLANGatewayIPAddress()));
    }

    /**
     * @param ip the address to find, or null for the first IPv4 address of an interface that is up
     *           and neither loopback, virtual nor point-to-point
     */
    static InterfaceAddress findInterfaceAddress(String ip) throws SocketException {
        for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            // usable only matters when ip is null; a requested address is matched on any
            // interface, including loopback or down ones.
            boolean usable = networkInterface.isUp() && !networkInterface.isLoopback() &&
                    !networkInterface.isVirtual() && !networkInterface.isPointToPoint();

            for (InterfaceAddress address : networkInterface.getInterfaceAddresses()) {
                // IPv4 only: the netmask is worked out on 32 bits.
                if (!(address.getAddress() instanceof Inet4Address))
                    continue;
                if (ip == null ? usable : ip.equals(address.getAddress().getHostAddress()))
                    return address;
            }
        }
        return null;
    }

    /**
     * The WANIPConnection or WANPPPConnection service of the router, for port mapping, or null
     * when no router answers in time.
     */
    private Service findRouterService() throws InterruptedException {
        CountDownLatch latch = new CountDownLatch(1);
        DeviceAddedLatchListener listener = new DeviceAddedLatchListener(latch);
        Registry registry = upnpService.getRegistry();

        // The listener is added before the devices already known are replayed, so a router found
        // in between is not missed, though it may be seen twice.
        registry.addListener(listener);
        try {
            // devices found by the search of the start, before the listener was added
            for (Device device : registry.getDevices())
                listener.deviceAdded(registry, device);

            // The start goes on after 10 seconds with a null service, and ports are then not
            // forwarded.
            if (!latch.await(ROUTER_DISCOVERY_TIMEOUT_SEC, TimeUnit.SECONDS))
                log.warning("no router with UPnP port mapping found: ports are not forwarded");
        } finally {
            registry.removeListener(listener);
        }
        return listener.getService();
    }

    /**
     * The alive blasts and the network check at their intervals (0: off), the update check daily at
     * 4am unless -disableAutoUpdate, and the watch of configuration.xml.
     */
    private void startPeriodicJobs() {
        // A single thread, so the jobs run one after another and a long one delays the rest.
        scheduler = Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, "periodic jobs"));

        if (options.getBlastAliveInterval() > 0)
            schedule(options.getBlastAliveInterval(), options.getBlastAliveInterval(), () -> {
                upnpService.getRegistry().advertiseLocalDevices();
                return null;
            });
        if (options.getMonitorNetworkChangesInterval() > 0)
            schedule(options.getMonitorNetworkChangesInterval(), options.getMonitorNetworkChangesInterval(), this::checkNetwork);

        ZonedDateTime now = ZonedDateTime.now();
        // The next 4:00 local time. At 13:00 the first delay is 15 h (54000 s), then every 86400
        // s, so a daylight-saving change moves the check by an hour.
        ZonedDateTime updateCheck = now.truncatedTo(ChronoUnit.DAYS).withHour(UPDATE_CHECK_HOUR);
        if (!updateCheck.isAfter(now))
            updateCheck = updateCheck.plusDays(1);
        schedule(Duration.between(now, updateCheck).getSeconds(), TimeUnit.DAYS.toSeconds(1),
                () -> options.getDisableAutoUpdate() || All.doUpdateCheck());

        // the saves made before the watch starts are not waited for
        while (options.hasInternalModification())
            options.seenInternalModification();
        // The baseline for checkConfiguration(), which is 0 when the file is missing.
        configurationModified = configurationFile().lastModified();
        schedule(CONFIGURATION_CHECK_INTERVAL_SEC, CONFIGURATION_CHECK_INTERVAL_SEC, this::checkConfiguration);
    }

    private void schedule(long delaySec, long periodSec, Callable<?> job) {
        scheduler.scheduleAtFixedRate(() -> {
            try {
                // An exception that escaped would cancel all later runs of this job, so it is
                // logged and swallowed here.
                job.call();
            } catch (Exception e) {
                log.log(Level.WARNING, "periodic job failed", e);
            }
        }, delaySec, periodSec, TimeUnit.SECONDS);
    }

    /**
     * Restarts the server when the LAN address that start() would find is not the one in use: it
     * has changed, or its interface is gone.
     */
    private Void checkNetwork() throws SocketException {
        // With no bound address this finds the first usable interface, just as start() does.
        InterfaceAddress address = findInterfaceAddress(System.getProperty(NetworkAddressFactory.SYSTEM_PROPERTY_NET_ADDRESSES));
        String ip = address == null ? null : address.getAddress().getHostAddress();
        // An address that is gone (null) also differs, and also leads to a restart.
        if (!Objects.equals(ip, options.getLANIPAddress())) {
            log.info(String.format("LAN IP address changed from %s to %s: restarting", options.getLANIPAddress(), ip));
            // restart() runs on its own thread, because stop() shuts this scheduler down and would
            // interrupt this job.
            restart(0);
        }
        return null;
    }

    /**
     * A change of configuration.xml that a save of the server's own made is consumed; one from
     * outside restarts the server, so that the file's settings apply.
     */
    private Void checkConfiguration() {
        // save() holds the lock of the options while it writes
        synchronized (options) {
            // The lock pairs with save(), so a save cannot change the file between this read and
            // the check of its internal flag.
            long modified = configurationFile().lastModified();
            if (modified == configurationModified)
                return null;
            configurationModified = modified;
            if (options.hasInternalModification()) {
                // Several saves between two checks give one change of the file, so every pending
                // mark is consumed.
                while (options.hasInternalModification())
                    options.seenInternalModification();
                return null;
            }
        }
        log.info("configuration.xml changed outside the server: restarting");
        // Called outside the lock of the options.
        restart(0);
        return null;
    }

    private File configurationFile() {
        return new File(userAppDir, Options.DEFAULT_FILENAME);
    }

    /**
     * Stops the periodic jobs, the bridge (which removes the port mappings) and the UPnP service.
     */
    synchronized void stop() {
        if (scheduler != null) {
            // Interrupts a job that is still running.
            scheduler.shutdownNow();
            scheduler = null;
        }

        if (bridge != null) {
            bridge.stop(true);
            bridge = null;
        }

        if (upnpService != null) {
            upnpService.shutdown();
            upnpService = null;
        }
        log.info("server stopped");
    }

    /**
     * Stops the server and starts it again in this process, reading configuration.xml again,
     * after afterSec seconds (so that the request asking for it is answered first).
     */
    public void restart(int afterSec) {
        new Thread(() -> {
            try {
                // The wait happens before taking the lock, so other synchronized calls are not
                // held up meanwhile.
                Thread.sleep(afterSec * 1000L);
                // The lock is held across both calls, so no other start or stop can run in
                // between. The synchronized methods re-enter the same lock.
                synchronized (this) {
                    stop();
                    // If start() fails, the server stays stopped and the failure is logged below.
                    start();
                }
            } catch (Exception e) {
                log.log(Level.SEVERE, "cannot restart the server", e);
            }
        }, "restart").start();
    }

    /**
     * Ends the process; the shutdown hook stops the server. It runs on its own thread, so that
     * the request asking for it is not waited for by the web server's stop.
     */
    public void kill() {
        log.info("exiting");
        new Thread(() -> System.exit(0), "kill").start();
    }

    /**
     * The JVM's own shutdown hook resets logging (closing every handler) while the hook that stops
     * the server runs beside it: the stop, and the port mappings it removes, would go unlogged. The
     * reset at exit waits for that stop.
     */
    public static class ShutdownLogManager extends LogManager {

        @Override
        public void reset() {
            CountDownLatch done = shutdownDone;
            // Only the JVM's own logging cleaner thread, a nested class of LogManager, waits here.
            // Other reset() calls go straight through.
            boolean jvmExit = Thread.currentThread().getClass().getName().startsWith(LogManager.class.getName() + "$");
            if (jvmExit && done != null) {
                try {
                    // It waits at most SHUTDOWN_LOG_WAIT_SEC seconds, then resets anyway.
                    done.await(SHUTDOWN_LOG_WAIT_SEC, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            super.reset();
        }
    }

    public Options getOptions() {
        return options;
    }

    /**
     * The bridge, or null when the server is not running.
     */
    public UpnpServerBridge getBridge() {
        return bridge;
    }

    public ServerUpnpService getUpnpService() {
        return upnpService;
    }

    public HttpClient getHttpClient() {
        return httpClient;
    }

    /**
     * Whether the shared HttpClient can make https requests.
     */
    public boolean isTLSHttpClient() {
        return httpClient.getConnectionManager().getSchemeRegistry().get("https") != null;
    }

    public File getUserAppDir() {
        return userAppDir;
    }

    /**
     * May be null: image transcoding and the seekable transcode cache are then off.
     */
    public File getWebFileCacheDir() {
        return webFileCacheDir;
    }

    public File getProxyTempDir() {
        return proxyTempDir;
    }

    /**
     * May be null: OpenHome playlists are then not saved.
     */
    public File getOpenHomePlaylistDir() {
        return openHomePlaylistDir;
    }

    public SystemSleepManager getSystemSleepManager() {
        return systemSleepManager;
    }

    public Object getServerInfo() {
        return serverInfo;
    }
}
