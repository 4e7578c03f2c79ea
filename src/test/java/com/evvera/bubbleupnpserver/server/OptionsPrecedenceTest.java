/*
 * The program's options: configuration.xml with the command line over it, as Main reads them.
 */
package com.evvera.bubbleupnpserver.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Level;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The test gets a fresh temporary directory that serves as the data directory, so a
 * configuration.xml written by one test is never seen by another.
 */
class OptionsPrecedenceTest {

    @TempDir
    Path dataDir;

    @Test
    void commandLineWinsOverTheConfigurationFile() throws Exception {
        // The file sets four options; the command line below overrides two of them (httpPort,
        // allowGPUTranscoding) and adds wanHostname, which the file lacks.
        Files.writeString(dataDir.resolve("configuration.xml"), "<settings><httpPort>1234</httpPort>"
                + "<logLevel>WARNING</logLevel><thumbnailWidth>200</thumbnailWidth><allowGPUTranscoding>true</allowGPUTranscoding>"
                + "</settings>");

        Options options = Main.readOptions(dataDir.toFile(), new String[]{"-httpPort", "5678", "-allowGPUTranscoding", "false",
                "-wanHostname", "http:\\\\example.org:80"});

        assertEquals(5678, options.getHttpPort());
        assertFalse(options.getAllowGPUTranscoding());
        // The argument is the Java string "http:\\example.org:80", with backslashes in place of
        // slashes, and the expected value is "example.org", so both the scheme and the port are
        // stripped even in that form.
        assertEquals("example.org", options.getWANHostname());
        // what the command line does not give comes from the file
        assertEquals(Level.WARNING, options.getLogLevel());
        assertEquals(200, options.getThumbnailWidth());
    }

    @Test
    void withoutConfigurationFileTheCommandLineIsDerivedAndChecked() throws Exception {
        // No configuration.xml exists yet, so every value comes from these arguments or from
        // defaults.
        Options options = Main.readOptions(dataDir.toFile(), new String[]{"-logLevel", "FINE", "-ffmpegDir", "/",
                "-discoveryMaintenanceInterval", "10", "-wanHostname", "HTTPS://media.example.org:8443"});

        // readOptions writes a configuration.xml when it finds none.
        assertTrue(Files.exists(dataDir.resolve("configuration.xml")));
        assertEquals(Level.FINE, options.getLogLevel());
        assertEquals(new File("/"), options.getFFMpegDirFile());
        // The requested interval of 10 comes back as 300, so the value is checked rather than
        // taken as given.
        assertEquals(300, options.getDiscoveryMaintenanceInterval());
        // An upper-case "HTTPS" scheme and port 8443 are stripped in the same way.
        assertEquals("media.example.org", options.getWANHostname());
        // Neither a file nor an argument sets this, so true is the default.
        assertTrue(options.getAllowGPUTranscoding());
    }

    @Test
    void callerIsRemoteWhileTheLanSubnetIsNotKnown() {
        // A freshly built Options has not learned a LAN subnet, and with none known any caller
        // counts as remote.
        assertTrue(new Options().isRemoteIPAddress("203.0.113.9"));
    }

    @Test
    void rendererSavedWithoutCredentialsLoads() throws Exception {
        // The renderer entry carries only openHomeEnable and no credential elements; the file must
        // still load, which is shown by reading httpPort back.
        Files.writeString(dataDir.resolve("configuration.xml"), "<settings><httpPort>1234</httpPort><renderers>"
                + "<entry udn=\"uuid:1\"><renderer><openHomeEnable>true</openHomeEnable></renderer></entry></renderers></settings>");
        assertEquals(1234, Options.load(dataDir.toString()).getHttpPort());
    }
}
