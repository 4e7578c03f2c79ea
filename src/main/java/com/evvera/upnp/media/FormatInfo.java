package com.evvera.upnp.media;

/**
 * Container information of an ffprobe result (its format section).
 */
public class FormatInfo {

	/**
	 * In seconds; -1 when unknown.
	 */
	public double duration = -1;
	/**
	 * ffprobe's format_name, e.g. "flac", "matroska,webm" or "mov,mp4,m4a,3gp,3g2,mj2".
	 */
	public String name;
	/**
	 * In bits per second; 0 when unknown.
	 */
	public int bitRate;

	public boolean isHLS() {
		return "hls".equals(name);
	}

	/**
	 * AAC in these containers is ADTS-framed and cannot be copied as is into the output container.
	 */
	public boolean isAacTranscodeRequired() {
		// Exact matches only; a list name such as "matroska,webm" never matches.
		return "mpegts".equals(name) || "aac".equals(name);
	}

	/**
	 * True when the input is not an MP4/QuickTime container, for example an ".m4a" URL serving a
	 * raw ADTS stream.
	 */
	public boolean requiresRemux() {
		// A missing format name counts as needing a remux; the substring test accepts the whole
		// "mov,mp4,m4a,..." list.
		return name == null || !name.contains("mp4");
	}

	@Override
	public String toString() {
		return String.format(java.util.Locale.ROOT, "format: %s, duration: %.3f s, bitrate: %d", name, duration, bitRate);
	}
}
