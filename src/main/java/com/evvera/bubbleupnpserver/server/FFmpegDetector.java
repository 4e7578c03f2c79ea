package com.evvera.bubbleupnpserver.server;

import com.evvera.upnp.servlets.FFMPEGCapabilities;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.seamless.util.Platform;

/**
 * Finds ffmpeg and ffprobe (in the -ffmpegDir directory, else on the PATH) and what the found
 * ffmpeg can do, and sets them in Options: its directory, its FFMPEGCapabilities flags and the
 * encoder used for each audio format (null when there is none).
 */
public class FFmpegDetector {
    private static final Logger log = Logger.getLogger(FFmpegDetector.class.getName());

    private static final int TIMEOUT_SEC = 30;

    private final Options options;
    private File dir;
    /**
     * Stays "cuvid" unless the hwaccel listing has "cuda", which includes the case where ffmpeg is
     * not found.
     */
    private String nvidiaAccelName = "cuvid";

    public FFmpegDetector(Options options) {
        this.options = options;
    }

    /**
     * Without ffmpeg the capabilities are 0: transcoding is off, and probing falls back to the
     * cloud ffprobe.
     */
    public void detect() {
        // dir must be set before detectCapabilities(), because run() looks up the programs in it.
        // A null -ffmpegDir still searches the PATH.
        dir = findDir(options.getFFMpegDirFile());
        int capabilities = 0;

        if (dir == null) {
            log.warning("ffmpeg not found: transcoding is not available");
        } else {
            // The saved directory may be a PATH entry, not the -ffmpegDir given.
            options.setFFMpegDirFile(dir);
            capabilities = detectCapabilities();
        }

        // Set even when 0, so capabilities from an earlier start do not remain after ffmpeg is
        // gone.
        options.setFFMPEGCapabilities(capabilities);
        log.info(String.format("ffmpeg: %s, capabilities: 0x%x", dir, capabilities));
    }

    /**
     * The hwaccel of the NVIDIA decoders: "cuda" in current ffmpeg, "cuvid" in older ones.
     */
    public String getNvidiaAccelName() {
        return nvidiaAccelName;
    }

    /**
     * The directory of ffmpeg, or null when none was found.
     */
    public File getDir() {
        return dir;
    }

    private static String executableName(String program) {
        return Platform.isWindows() ? program + ".exe" : program;
    }

    /**
     * The given directory comes first, then the directories of the PATH.
     */
    static File findDir(File ffmpegDir) {
        List<String> paths = new ArrayList<>();
        // The -ffmpegDir entry goes first, so its ffmpeg wins over one on the PATH.
        if (ffmpegDir != null)
            paths.add(ffmpegDir.getPath());

        String envPath = System.getenv("PATH");
        if (envPath != null)
            paths.addAll(Arrays.asList(envPath.split(File.pathSeparator)));

        for (String path : paths) {
            File binary = new File(path, executableName("ffmpeg"));
            // A file without execute permission is skipped and the search goes on.
            if (binary.isFile() && binary.canExecute())
                return new File(path);
        }

        return null;
    }

    private int detectCapabilities() {
        String version = runQuietly("ffmpeg", "-version");
        if (version == null)
            return 0;

        log.info(version.split("\n")[0]);
        int capabilities = FFMPEGCapabilities.FFMPEG_FOUND;

        if (runQuietly("ffprobe", "-version") != null)
            capabilities |= FFMPEGCapabilities.FFPROBE_FOUND;
        else
            log.warning("ffprobe not found");

        // The -version output includes ffmpeg's configure line, and libsoxr support is read from
        // it.
        if (version.contains("--enable-libsoxr"))
            capabilities |= FFMPEGCapabilities.SUPPORTS_SOX;

        // A listing that fails gives an empty set, so the flags that depend on it stay off and
        // detection goes on.
        Set<String> encoders = names(runQuietly("ffmpeg", "-hide_banner", "-encoders"));
        Set<String> decoders = names(runQuietly("ffmpeg", "-hide_banner", "-decoders"));
        Set<String> muxers = names(runQuietly("ffmpeg", "-hide_banner", "-muxers"));
        Set<String> filters = names(runQuietly("ffmpeg", "-hide_banner", "-filters"));
        Set<String> bitstreamFilters = names(runQuietly("ffmpeg", "-hide_banner", "-bsfs"));
        Set<String> hwAccels = names(runQuietly("ffmpeg", "-hide_banner", "-hwaccels"));
        String help = runQuietly("ffmpeg", "-hide_banner", "-h", "full");

        // Each flag is set only when its name is listed. cuda and cuvid set the same HWACCEL_CUVID
        // flag; nvidiaAccelName records which one it was.
        capabilities |= flag(encoders.contains("libmp3lame"), FFMPEGCapabilities.MP3_ENCODER)
                | flag(encoders.contains("libx264"), FFMPEGCapabilities.H264_ENCODER_LIBX264)
                | flag(encoders.contains("libvorbis"), FFMPEGCapabilities.VORBIS_ENCODER)
                | flag(encoders.contains("libopus"), FFMPEGCapabilities.OPUS_ENCODER)
                | flag(encoders.contains("flac"), FFMPEGCapabilities.FLAC_ENCODER)
                | flag(encoders.contains("ac3"), FFMPEGCapabilities.AC3_ENCODER)
                | flag(encoders.contains("eac3"), FFMPEGCapabilities.EAC3_ENCODER)
                | flag(encoders.contains("h264_videotoolbox"), FFMPEGCapabilities.H264_ENCODER_VIDEOTOOLBOX)
                | flag(encoders.contains("h264_nvenc"), FFMPEGCapabilities.H264_ENCODER_NVENC)
                | flag(encoders.contains("h264_qsv"), FFMPEGCapabilities.H264_ENCODER_QSV)
                | flag(encoders.contains("h264_vaapi"), FFMPEGCapabilities.H264_ENCODER_VAAPI)
                | flag(decoders.contains("h264_vda"), FFMPEGCapabilities.H264_DECODER_VDA)
                | flag(decoders.contains("h264_cuvid"), FFMPEGCapabilities.H264_DECODER_CUVID)
                | flag(decoders.contains("h264_qsv"), FFMPEGCapabilities.H264_DECODER_QSV)
                | flag(muxers.contains("matroska"), FFMPEGCapabilities.MATROSKA_ENCODER)
                | flag(muxers.contains("mpegts"), FFMPEGCapabilities.MPEGTS_ENCODER)
                | flag(filters.contains("scale"), FFMPEGCapabilities.SCALE_FILTER)
                | flag(bitstreamFilters.contains("aac_adtstoasc"), FFMPEGCapabilities.AAC_ADTSTOASC_FILTER)
                | flag(hwAccels.contains("vda") || hwAccels.contains("videotoolbox"), FFMPEGCapabilities.HWACCEL_VDA)
                | flag(hwAccels.contains("cuda") || hwAccels.contains("cuvid"), FFMPEGCapabilities.HWACCEL_CUVID)
                | flag(hwAccels.contains("qsv"), FFMPEGCapabilities.HWACCEL_QSV)
                | flag(hwAccels.contains("vaapi"), FFMPEGCapabilities.HWACCEL_VAAPI)
                | flag(hwAccels.contains("mediacodec"), FFMPEGCapabilities.HWACCEL_MEDIACODEC)
                | flag(hasOption(help, "codec"), FFMPEGCapabilities.SUPPORTS_CODEC_OPTION)
                | flag(hasOption(help, "ignore_unknown"), FFMPEGCapabilities.SUPPORTS_IGNORE_UNKNOWN_OPTION)
                | flag(hasOption(help, "seekable"), FFMPEGCapabilities.FFMPEG_SEEKABLE_OPTION)
                | flag(hasOption(help, "id3v2_version"), FFMPEGCapabilities.MP3_ID3V2_OPTION);

        // Newer ffmpeg lists "cuda"; when both names are listed, "cuda" is used.
        if (hwAccels.contains("cuda"))
            nvidiaAccelName = "cuda";

        options.setMP3Encoder(encoders.contains("libmp3lame") ? "libmp3lame" : null);
        // libfdk_aac is preferred over the native aac encoder, and null means no AAC encoder.
        options.setAACEncoder(encoders.contains("libfdk_aac") ? "libfdk_aac" : encoders.contains("aac") ? "aac" : null);
        // the native opus encoder is experimental: ffmpeg refuses it without -strict
        options.setOpusEncoder(encoders.contains("libopus") ? "libopus" : null);
        options.setAC3Encoder(encoders.contains("ac3") ? "ac3" : null);
        options.setEAC3Encoder(encoders.contains("eac3") ? "eac3" : null);

        return capabilities;
    }

    private static int flag(boolean set, int flag) {
        return set ? flag : 0;
    }

    private static boolean hasOption(String help, String name) {
        // Matches an option at the start of a help line, e.g. "  -seekable  <int>". "-seekable_x"
        // does not match because whitespace must follow. The name is used as a regex as it is.
        return help != null && Pattern.compile("(?m)^\\s*-" + name + "\\s").matcher(help).find();
    }

    /**
     * The names in a listing of ffmpeg: the first two words of each line (a name alone on its
     * line, or the name after the flag column).
     */
    private static Set<String> names(String listing) {
        Set<String> names = new HashSet<>();
        if (listing == null)
            return names;

        for (String line : listing.split("\n")) {
            // For " V..... libx264  desc" this adds "V....." and "libx264", and for "cuda" it adds
            // only "cuda". Header words and the "" of an empty line are added too, which does no
            // harm because only known names are looked up.
            String[] words = line.trim().split("\\s+");
            names.add(words[0]);
            if (words.length > 1)
                names.add(words[1]);
        }
        return names;
    }

    private String runQuietly(String program, String... args) {
        List<String> command = new ArrayList<>(Arrays.asList(args));
        command.add(0, program);
        try {
            return run(command);
        } catch (IOException e) {
            log.warning(String.format("cannot run %s: %s", command, e.getMessage()));
            return null;
        }
    }

    /**
     * Runs ffmpeg or ffprobe (the first element of the command) from the ffmpeg directory.
     *
     * @return what the program printed (standard output and error)
     * @throws IOException if the program cannot run, exits with an error (the message has its
     *                     last output lines) or runs longer than the timeout
     */
    public String run(List<String> command) throws IOException {
        List<String> args = new ArrayList<>(command);
        // Only the program name is replaced by its path in dir; the arguments are passed
        // unchanged.
        args.set(0, new File(dir, executableName(command.get(0))).getPath());

        // the output goes to a file: a pipe nobody reads while waiting could fill up and block the program
        File outputFile = File.createTempFile("ffmpeg", ".txt");
        // Standard error is merged into the same file, so error text is in the output and in the
        // exit-code message.
        Process process = new ProcessBuilder(args).redirectErrorStream(true).redirectOutput(outputFile).start();
        try {
            if (!process.waitFor(TIMEOUT_SEC, TimeUnit.SECONDS))
                throw new IOException("timeout");

            String output = FileUtils.readFileToString(outputFile, StandardCharsets.UTF_8);
            if (process.exitValue() != 0) {
                // the cause is in the last lines, before ffmpeg's closing "Conversion failed!"
                List<String> lines = Arrays.asList(output.trim().split("\n"));
                String lastLines = String.join(" | ", lines.subList(Math.max(0, lines.size() - 3), lines.size()));
                throw new IOException(String.format(Locale.ROOT, "exit code %d: %s", process.exitValue(), lastLines));
            }
            return output;
        } catch (InterruptedException e) {
            // The interrupt flag is restored so that the caller's thread still sees it.
            Thread.currentThread().interrupt();
            throw new IOException("interrupted");
        } finally {
            // Runs on every path: a timed-out process is killed before its output file is deleted.
            process.destroyForcibly();
            outputFile.delete();
        }
    }
}
