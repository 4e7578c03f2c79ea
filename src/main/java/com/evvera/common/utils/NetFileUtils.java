/*
 * Collects static helpers for text and byte file I/O, dotted IPv4 conversion and private-address
 * checks, default-gateway lookup from operating-system route commands, MD5 hex digests, lenient
 * number parsing and dotted version comparison. Two static initializers set shared state once at
 * class load: isAndroid, from a reflective probe, and ipValidator, which stays null if it cannot
 * be created. getDefaultRoute chooses a command by platform and isAndroid, then parses the first
 * default-route line of its output into a GatewayInfo. isIpAddress, isPrivateIp and the Windows
 * route parser all depend on ipValidator.
 */
package com.evvera.common.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;

/**
 * Misc network, file and I/O utils.
 */

public class NetFileUtils {
    private static final Logger logger = Logger.getLogger(NetFileUtils.class.getName());

    /**
     * Holds both lower- and upper-case spellings, since List.contains matches only exact strings.
     */
    public final static List<String> subtitleExtensions = Arrays.asList("srt", "SRT", "ssa", "SSA");
    final static List<String> pdfExtensions = Collections.singletonList("pdf");

    /**
     * Set once by the static block below; true only when android.os.Build loads and its static ID
     * field is non-null.
     */
    public static final boolean isAndroid;

    static {
        boolean _isAndroid = false; // be paranoid and assume by default that we aren't on Android

        // If the context class loader is null, loadClass throws NullPointerException, which the
        // Throwable catch absorbs, leaving the flag false.
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        try {
            Class<?> buildClass = classLoader.loadClass("android.os.Build");
            Field idField = buildClass.getField("ID");
            Object idValue = idField.get(null);
            _isAndroid = idValue != null;

        } catch (Throwable ignored) {
        }

        isAndroid = _isAndroid;
    }

    /**
     * Decodes the whole stream as UTF-8, reading up to 65536 chars per call, and closes the stream
     * in finally, also when a read throws.
     */
    public static String readStreamToString(InputStream is) throws IOException {
        BufferedInputStream bis = new BufferedInputStream(is, 8192);
        try {
            char[] buf = new char[65536];
            StringBuilder sb = new StringBuilder();

            for(Reader in = new InputStreamReader(bis, StandardCharsets.UTF_8); ; ) {
                int count;
                // A read of 0 chars appends nothing and loops again; only -1, end of stream,
                // leaves the loop below.
                if ((count = in.read(buf, 0, buf.length)) > 0) {
                    sb.append(buf, 0, count);
                }

                if (count < 0) {
                    break;
                }
            }

            return sb.toString();
        } finally {
            IOUtils.closeQuietly(bis);
        }
    }

    /**
     * Cuts at the last occurrence: "a/b/c" with '/' gives "a/b"; with no occurrence the whole
     * string comes back.
     */
    public static String substringBeforeLast(String s, char ch) {
        int i = s.lastIndexOf(ch);
        return i == -1 ? s : s.substring(0, i);
    }

    /**
     * "a/b/c" with '/' gives "c"; with no occurrence the whole string, not an empty one, is
     * returned.
     */
    public static String substringAfterLast(String s, char ch) {
        int i = s.lastIndexOf(ch);
        return i == -1 ? s : s.substring(i + 1);
    }

    /**
     * "x.tar.gz" gives "gz", "name." gives an empty string, and a name with no dot gives null.
     */
    public static String getFileExtension(String name) {
        int i = name.lastIndexOf('.');
        if (i == -1) {
            return null;
        }
        return name.substring(i + 1);
    }

    public static String removeFileExtension(String name) {
        int i = name.lastIndexOf('.');
        return i == -1 ? name : name.substring(0, i);
    }

    // process dotted IP as long
    public static long dottedIpToLong(String ip) throws Exception {
        String[] tokens = ip.split("[.]");
        if (tokens.length != 4) {
            throw new Exception("not a dotted ip: " + ip);
        }
        return (long) Integer.parseInt(tokens[3]) << 24 | (long) Integer.parseInt(tokens[2]) << 16 | (long) Integer.parseInt(tokens[1]) << 8 | Integer.parseInt(tokens[0]);
    }

    public static byte[] dottedIpv4ToBytes(String ip) {
        String[] tokens = ip.split("[.]");
        if (tokens.length != 4) {
            logger.warning("not a dotted ipv4: " + ip);
            return null;
        }
        byte[] bytes = new byte[4];
        for (int i = 0; i < bytes.length; i++) {
            try {
                // The cast keeps the low 8 bits, so "200" is stored as -56; readers mask with 0xff
                // to get 200 back.
                bytes[i] = (byte) Integer.parseInt(tokens[i]);
            } catch (NumberFormatException e) {
                logger.warning("not a number: " + tokens[i]);
                return null;
            }
        }
        return bytes;
    }

    public static String longToDottedIp(long ip) {
        return String.format(Locale.US, "%d.%d.%d.%d", (ip >>> 24), (ip & 0x00FF0000) >> 16, (ip & 0x0000FF00) >> 8, ip & 0x000000FF);
    }

    /**
     * Same byte order as dottedIpv4ToBytes, but a wrong token count or a non-numeric token throws
     * instead of logging and returning null.
     */
    public static byte[] parseDottedIpBytes(String ip) throws Exception {
        String[] tokens = ip.split("[.]");
        if (tokens.length != 4) {
            throw new Exception("not a dotted ip: " + ip);
        }
        byte bytes[] = new byte[4];
        int i = 0;
        for (String token : tokens) {
            bytes[i++] = (byte) Integer.parseInt(token);
        }
        return bytes;
    }

    public static boolean sameSubnet(String dottedIP1, String dottedIP2, String subnetMask) throws Exception {
        long ip = dottedIpToLong(dottedIP1);
        long ipOther = dottedIpToLong(dottedIP2);
        long subnet = dottedIpToLong(subnetMask);
        return ((ip & subnet) == (ipOther & subnet));
    }

    /**
     * Escapes each '&' that does not begin a known named entity or a "&#" reference, so "a & b"
     * becomes "a &amp; b" while "&lt;" passes through; only the prefix is tested, not a closing
     * ';'.
     */
    public static String fixXmlEntities(String in) {
        StringBuilder sb = new StringBuilder(in.length());

        for (int i = 0; i < in.length(); i++) {
            char c = in.charAt(i);
            if (c == '&') {
                // Ten chars cover the longest prefix tested, "&apos;" or "&quot;", and the min
                // keeps the window inside the string near its end.
                String substr = in.substring(i, Math.min(i + 10, in.length()));
                if (substr.startsWith("&#") || substr.startsWith("&lt;") || substr.startsWith("&gt;") || substr.startsWith("&amp;") || substr.startsWith("&apos;") || substr.startsWith("&quot;")) {
                    sb.append(c);
                } else {
                    logger.warning("fixed badly encoded entity in XML");
                    sb.append("&amp;");
                }
            } else {
                sb.append(c);
            }
        }

        return sb.toString();
    }

    public static String readFileString(String path) throws IOException {
        return readFileText(new File(path));
    }

    public static String readFileText(File file) throws IOException {
        // Decodes UTF-8, as saveText writes.
        return new String(readFileBytes(file), StandardCharsets.UTF_8);
    }

    /**
     * Sizes the array from file.length() cast to int and fills it with a single read call.
     */
    public static byte[] readFileBytes(File file) throws IOException {
        byte[] bytes = new byte[(int) file.length()];
        BufferedInputStream fis = null;
        try {
            fis = new BufferedInputStream(new FileInputStream(file));
            fis.read(bytes);
        } finally {
            IOUtils.closeQuietly(fis);
        }
        return bytes;

    }

    public static void saveTextToPath(String path, String content) throws IOException {
        saveText(new File(path), content);
    }

    public static void saveText(File dstFile, String content) throws IOException {
        saveBytes(dstFile, content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * If writing or closing fails, the partly written file is deleted and the exception rethrown;
     * closeQuietly in finally covers other exits, and closing an already closed stream again has
     * no effect.
     */
    public static void saveBytes(File dstFile, byte[] bytes) throws IOException {
        BufferedOutputStream bufferedOutput = new BufferedOutputStream(new FileOutputStream(dstFile), 8192);

        try {
            bufferedOutput.write(bytes);
            bufferedOutput.close();
        } catch (IOException e) {
            org.apache.commons.io.FileUtils.deleteQuietly(dstFile);
            throw e;
        } finally {
            IOUtils.closeQuietly(bufferedOutput);
        }
    }

    private static final char[] hexDigits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
    private static final List<Character> invalidFileNameChars = Arrays.asList(':', '*', '?', '\"', '<', '>', '/', '\\', '|');

    /**
     * Holds the two strings exactly as the route parsers below cut them from command output; for
     * the Windows parser the second one is the interface address column.
     */
    public static class GatewayInfo {

        private final String gateway; // ex: 192.168.1.1
        private final String networkInterface; //  ex: enp3s0

        public GatewayInfo(String gateway, String networkInterface) {
            this.gateway = gateway;
            this.networkInterface = networkInterface;
        }

        public String getGateway() {
            return gateway;
        }

        public String getNetworkInterface() {
            return networkInterface;
        }

        @Override
        public String toString() {
            return String.format("gateway: %s, network interface: %s", gateway, networkInterface);
        }
    }

    // Windows: "route print"; elsewhere "ip r", falling back to "netstat -rn"
    public static GatewayInfo getDefaultRoute() throws Exception {
        if (org.seamless.util.Platform.isWindows()) {
            return getDefaultRouteWindows();
        }

        // Checked after Windows and before the Linux commands, so on Android neither ip nor
        // netstat is run.
        if (isAndroid) {
            throw new Exception("No default route on Android");
        }

        try {
            return getDefaultRouteLinux();

        } catch (Exception e) {
            logger.warning(org.seamless.util.Throwables.getSafeMessage(e));
            // Any failure of the ip r path, including a missing command or no default line, is
            // logged and retried with netstat; an exception from netstat reaches the caller.
            return getDefaultRouteNetstat();
        }
   }

    // example ip r:
    //
    // $ ip r
    // default via 192.168.1.1 dev enp3s0 proto static metric 100      <<< returns this line
    private static GatewayInfo getDefaultRouteLinux() throws Exception {
        Process ps = new ProcessBuilder("ip", "r").start();
        String cmdOutput = org.jupnp.util.io.IO.readLines(ps.getInputStream());

        String[] lines = cmdOutput.split("\n");

        for (String line : lines) {
            line = line.trim();
            if (line.startsWith("default")) {

                String[] tokens = line.split("\\s+");

                if (tokens.length < 5) { // 5 is min token count
                    throw new Exception(String.format(Locale.ROOT, "bad token count (%d) for route line", tokens.length));
                }

                return new GatewayInfo(tokens[2], tokens[4]);
            }
        }

        throw new Exception("could not find default route:\n\n" + cmdOutput);
    }

    // example netstat -rn:
    //
    // $ netstat -rn
    // Kernel IP routing table
    // Destination     Gateway         Genmask         Flags    MSS Window  irtt Iface
    // 0.0.0.0         192.168.1.1     0.0.0.0         UG        0 0          0 ens3  <<< returns this line
    //
    // IP routing table
    // Destination Gateway          GenMask       Flags MRS Window irtt   Iface
    // 0.0.0.0     192.168.1.1      255.255.255.0 UG    0   0      0  	enp3s0  <<< returns this line
    private static GatewayInfo getDefaultRouteNetstat() throws Exception {
        Process ps = new ProcessBuilder("netstat", "-rn").start();
        String cmdOutput = org.jupnp.util.io.IO.readLines(ps.getInputStream());
        String[] lines = cmdOutput.split("\n");

        for( String line : lines) {
            line = line.trim();

            if (line.startsWith("0.0.0.0") || line.startsWith("default")) {

                String[] tokens = line.split("\\s+");

                if (tokens.length < 2) {
                    throw new Exception(String.format(Locale.ROOT, "bad token count (%d) for route line", tokens.length));
                }

                // Gateway is the second column and the interface the last, so rows with extra
                // columns such as MSS and irtt still parse; with exactly 2 tokens both fields get
                // the same token.
                int networkInterfaceIndex = tokens.length - 1; // last token
                return new GatewayInfo(tokens[1], tokens[networkInterfaceIndex]);
            }
        }

        throw new Exception("could not find default route:\n\n" + cmdOutput);

    }

    // example: route print
    //
    // >route print
    // ===========================================================================
    // Interface List
    // 1...........................Software Loopback Interface 1
    // ===========================================================================
    //
    // IPv4 Route Table
    // ===========================================================================
    // Active Routes:
    // Network Destination        Netmask          Gateway       Interface  Metric
    // 0.0.0.0          0.0.0.0     192.168.1.1    192.168.1.45     35    <<< returns this line
    // 127.0.0.0        255.0.0.0         On-link         127.0.0.1    331
    // 127.0.0.1  255.255.255.255         On-link         127.0.0.1    331
    // ===========================================================================
    //
    private static GatewayInfo getDefaultRouteWindows() throws Exception {
        Process ps = new ProcessBuilder("route", "print").start();
        String cmdOutput = org.jupnp.util.io.IO.readLines(ps.getInputStream());
        String[] lines = cmdOutput.split("\n");

        for( String line : lines) {
            line = line.trim();
            if (line.startsWith("0.0.0.0") || line.startsWith("default")) {
                String[] tokens = line.split("\\s+");

                // at least 4 tokens are required, 5 are expected

                int minTokenCount = 4;
                int maxTokenCount = 5;

                if (tokens.length < minTokenCount) {
                    throw new Exception(String.format(Locale.ROOT, "getDefaultRouteInfoWindows: not enough tokens for route line: expected %d, got %d (line: %s)", maxTokenCount, tokens.length, line));
                }

                if (tokens.length != maxTokenCount) {
                    logger.warning(String.format(Locale.ROOT, "getDefaultRouteInfoWindows: unexpected token count for route line: expected %d, got %d (line: %s)", maxTokenCount, tokens.length, line));
                }

                int networkInterfaceIndex = 3;
                int gatewayIndex = networkInterfaceIndex - 1;

                String gateway = tokens[gatewayIndex];

                // isIpAddress is false whenever ipValidator could not be created, so then a
                // default-route line always ends in this exception.
                if (!isIpAddress(gateway)) {
                    throw new Exception(String.format("getDefaultRouteInfoWindows: gateway field is not an ip address: %s", gateway));
                }

                return new GatewayInfo(gateway, tokens[networkInterfaceIndex]);
            }
        }

        throw new Exception("could not find default route:\n\n" + cmdOutput);
    }

    public static String md5Hex(String data) {
        return TimeFormat.toHex(org.apache.commons.codec.digest.DigestUtils.md5(data));
    }

    public static String md5HexOfFile(String filename) throws IOException {
        FileInputStream fio = new FileInputStream(filename);
        try {
            return md5Hex(fio);
        } finally {
            IOUtils.closeQuietly(fio);
        }
    }

    public static String md5Hex(InputStream is) throws IOException {
        return TimeFormat.toHex(org.apache.commons.codec.digest.DigestUtils.md5(is));
    }

    /**
     * Shared by isIpAddress, isPrivateIp and the Windows route parser; null when the static block
     * below failed, and then those checks return false.
     */
    static IpAddressValidator ipValidator;

    static {
        try {
            // Catching Throwable keeps a missing dependency class from failing this class's
            // initialization; only ipValidator stays null.
            ipValidator = new IpAddressValidator();
        } catch (Throwable ignored) { // catches NoClassDefFoundError
            logger.warning("cannot create IPAddressValidator");
        }
    }

    /**
     * Expects at least two bytes, first octet first, as dottedIpv4ToBytes yields; masking with
     * 0xff undoes sign extension. The 172 test keeps the high nibble of the second octet, so 16
     * through 31 match: 172.20 gives 0x14 & 0xF0 = 0x10.
     */
    public static boolean isPrivateAddress(byte[] bytes) {
        if (bytes == null) {
            return false;
        }

        // private ranges:
        // 10.0.0.0/8
        // 172.16/12
        // 192.168/16

        if ((bytes[0] & 0xff) == 10)
            return true;
        else if (((bytes[0] & 0xff) == 172) && ((bytes[1] & 0xf0) == 16))
            return true;
        return ((bytes[0] & 0xff) == 192) && ((bytes[1] & 0xff) == 168);
    }

    // for ipv4
    public static boolean isPrivateIp(String ip) {
        if (ip == null || ipValidator == null) {
            return false;
        }

        if (!ipValidator.isValid(ip)) {
            return false;
        }

        // The validator runs first, so only accepted strings reach the parser; one it accepts
        // without four dotted parts yields null here and then false.
        byte[] bytes = dottedIpv4ToBytes(ip);
        return isPrivateAddress(bytes);
    }

    public static boolean isIpAddress(String ip) {
        if (ipValidator == null) {
            return false;
        }

        return ipValidator.isValid(ip);
    }

    /**
     * Checks in order of cost: the literal loopback string, the private IPv4 ranges with no
     * lookup, then InetAddress resolution, which may query DNS for a name; a failed lookup is
     * logged and treated as not local.
     */
    public static boolean isLocalAddress(String host) {
        if ("127.0.0.1".equals(host)) {
            return true;
        }

        try {
            if (isPrivateIp(host)) {
                return true;
            }

            InetAddress addr = InetAddress.getByName(host);

            return (InetAddress.getLocalHost().equals(addr)
                    || addr.isLoopbackAddress()
                    || addr.isSiteLocalAddress()
                    || addr.isLinkLocalAddress()
            );

        } catch (Exception e) {
            logger.warning(String.format("cannot get address by name (%s): %s", host, e));
        }

        return false;
    }

    /**
     * Appends nothing for null or a value whose toString is empty, so optional fields can be
     * chained without checks.
     */
    public static void appendFormatted(StringBuilder sb, String fmt, Object value) {
        if (value == null || value.toString().isEmpty()) {
            return;
        }
        sb.append(String.format(fmt, value));
    }

    public static Long parseLongOrNull(String s) {
        return parseLong(s, false);
    }

    /**
     * Returns null for null or unparsable text; ignoreFailure only decides whether that failure is
     * logged, and parseLongOrNull passes false, so it logs.
     */
    public static Long parseLong(String s, boolean ignoreFailure) {
        if (s == null) {
            return null;
        }
        try {
            return Long.parseLong(s);

        } catch (NumberFormatException e) {
            if (!ignoreFailure) {
                logger.warning(String.format("cannot parse long (%s): %s", s, e));
            }
            return null;
        }
    }

    /**
     * logFailure has the opposite sense of parseLong's ignoreFailure: true here means the failure
     * is logged.
     */
    public static Integer parseInt(String s, boolean logFailure) {
        if (s == null) {
            return null;
        }
        try {
            return Integer.parseInt(s);

        } catch (NumberFormatException e) {
            if (logFailure) {
                logger.warning(String.format("cannot parse int (%s): %s", s, e));
            }
            return null;
        }
    }

    /**
     * Logs failures, so each non-numeric part met by isVersionGreater produces a warning.
     */
    public static Integer parseIntOrNull(String s) {
        return parseInt(s, true);
    }

    public static Double parseDouble(String s) {
        if (s == null) {
            return null;
        }
        try {
            return Double.parseDouble(s);

        } catch (NumberFormatException e) {
            logger.warning(String.format("cannot parse double (%s): %s", s, e));
            return null;
        }
    }

    /**
     * Applies the key cyclically: with 5 data bytes and a 2-byte key the key indices run
     * 0,1,0,1,0. Empty data gives an empty array; an empty key with non-empty data fails with an
     * index error.
     */
    public static byte[] xorBytes(byte[] bytes, byte[] keyBytes) {
        byte[] xorBytes = new byte[bytes.length];

        int keyBytesIndex = 0;

        for (int i = 0; i < bytes.length; i++) {
            xorBytes[i] = (byte) (bytes[i] ^ keyBytes[keyBytesIndex]);

            keyBytesIndex++;
            if (keyBytesIndex >= keyBytes.length) {
                keyBytesIndex = 0;
            }
        }
        return xorBytes;
    }

    /**
     * Only checks that java.net.URL accepts the string, which needs a known protocol; host and
     * path are not examined.
     */
    public static boolean isValidUrl(String url) {
        try {
            new URL(url);
        } catch (MalformedURLException e) {
            return false;
        }
        return true;
    }

    // version of type x.y.z, etc.
    public static boolean isVersionAtLeast(String version, String expectedVersion)
    {
        // For "1.2" against "1.1": "1.1" is not greater than "1.2" and "1.2.1" is greater than
        // "1.1", so true; "1.0" against "1.1" fails the first test.
        if (version.equals(expectedVersion)) {
            return true;
        }
        // At least: the expected version is not greater, and the version with a part appended is greater,
        // so "1.0" passes for "1" while a part that does not parse fails.
        return !isVersionGreater(expectedVersion, version) && isVersionGreater(version + ".1", expectedVersion);
    }

    /**
     * Walks only version's parts, counting parts missing from expectedVersion as 0: "1.5" beats
     * "1" at the second part, but "1" is not greater than "1.5" since the loop stops after one
     * part, and equal versions give false. A part that is not an int makes the result false.
     */
    public static boolean isVersionGreater(String version, String expectedVersion) {
        String[] tokens = version.split("\\.");
        String[] tokensExpected = expectedVersion.split("\\.");

        for (int i = 0; i < tokens.length; i++) {
            Integer val = parseIntOrNull(tokens[i]);

            if (val == null) {
                return false;
            }

            Integer valExpected = i < tokensExpected.length ? parseIntOrNull(tokensExpected[i]) : Integer.valueOf(0); // considers 0 if undefined
            if (valExpected == null) {
                return false;
            }

            if (val < valExpected) {
                return false;
            }
            if (val > valExpected) {
                return true;
            }

        }

        return false;
    }
}
