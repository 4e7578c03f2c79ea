package com.evvera.upnp.media;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

/**
 * Result of an ffprobe run with -show_format -show_streams, read from its default text output
 * or from its JSON output (-print_format json); or a failure kept for caching.
 */
public class ProbeResult {

	private final String url;
	private final String output;
	private final IOException error;
	private final Boolean seekable;
	private final boolean icyStream;

	private final FormatInfo formatInfo = new FormatInfo();
	private final List<TrackInfo> tracks = new ArrayList<>();

	/**
	 * @param isJson true when output is ffprobe's JSON, false for its default text output
	 * @throws IOException when the output cannot be parsed
	 */
	public ProbeResult(String url, String output, boolean isJson, Boolean seekable, boolean icyStream) throws IOException {
		this.url = url;
		this.output = output;
		this.error = null;
		this.seekable = seekable;
		this.icyStream = icyStream;

		Section format = new Section();
		List<Section> streams = new ArrayList<>();
		// With null output nothing is parsed: the format name stays null, duration -1, bit rate 0,
		// and there are no tracks.
		if (output != null) {
			if (isJson)
				parseJson(output, format, streams);
			else
				parseText(output, format, streams);
		}

		// Format values are read before the streams because createTrack copies formatInfo.bitRate
		// as each track's fallback bitrate and passes formatInfo as its duration source.
		formatInfo.name = format.values.get("format_name");
		formatInfo.duration = parseDouble(format.values.get("duration"), -1);
		formatInfo.bitRate = parseInt(format.values.get("bit_rate"));

		for (Section stream : streams) {
			// Container tags are attached only to audio tracks left with no side data at all, so
			// stream-level ReplayGain or any other side data entry wins.
			TrackInfo track = createTrack(stream);
			// ReplayGain is often stored as container tags (FLAC, MP3 ID3) rather than stream tags.
			if (track.isAudio() && track.sideData.isEmpty() && new SideData("tags", format.tags).isReplayGain())
				track.sideData.add(new SideData("tags", format.tags));
			tracks.add(track);
		}
	}

	/**
	 * A failed probe.
	 */
	public ProbeResult(IOException error) {
		this.url = null;
		this.output = null;
		this.error = error;
		this.seekable = null;
		this.icyStream = false;
	}

	/**
	 * Raw LPCM (audio/L16, audio/L24) described by its HTTP headers rather than by ffprobe.
	 */
	public ProbeResult(String url, int bitsPerSample, int sampleRate, int channels, double durationSec) {
		this.url = url;
		this.output = null;
		this.error = null;
		this.seekable = null;
		this.icyStream = false;

		// 16 bits per sample gives the name "s16be".
		formatInfo.name = String.format(Locale.ROOT, "s%dbe", bitsPerSample);
		formatInfo.duration = durationSec;
		// Uncompressed rate: 16 bits x 44100 Hz x 2 channels = 1411200 bits per second.
		formatInfo.bitRate = bitsPerSample * sampleRate * channels;

		TrackInfo track = new TrackInfo();
		track.index = 0;
		track.type = "audio";
		// the codec name the decode servlet tests to feed ffmpeg raw-input arguments
		track.codec = String.format(Locale.ROOT, "L%d", bitsPerSample);
		track.sampleRate = sampleRate;
		track.channels = channels;
		track.bitDepth = bitsPerSample;
		track.bitrate = formatInfo.bitRate;
		track.url = url;
		track.setDurationSource(formatInfo);
		tracks.add(track);
	}

	public String getUrl() {
		return url;
	}

	public String getOutput() {
		return output;
	}

	public IOException getError() {
		return error;
	}

	public FormatInfo getFormatInfo() {
		return formatInfo;
	}

	/**
	 * Whether the input supports seeking (HTTP range requests); null when unknown.
	 */
	public Boolean isSeekable() {
		return seekable;
	}

	/**
	 * The seekable flag, unknown counted as not seekable.
	 */
	public Boolean isKnownSeekable() {
		// Never returns null despite the Boolean type.
		return seekable != null && seekable;
	}

	public boolean isIcyStream() {
		return icyStream;
	}

	private List<TrackInfo> getTracks(String type) {
		List<TrackInfo> result = new ArrayList<>();
		for (TrackInfo track : tracks) {
			if (type.equals(track.type))
				result.add(track);
		}
		return result;
	}

	public List<TrackInfo> getAudioTracks() {
		return getTracks("audio");
	}

	public List<TrackInfo> getVideoTracks() {
		return getTracks("video");
	}

	public List<TrackInfo> getSubtitleTracks() {
		return getTracks("subtitle");
	}

	/**
	 * The first audio track; null when there is none.
	 */
	public TrackInfo getFirstAudioStream() {
		return getAudioTrack(0);
	}

	/**
	 * The first audio track marked default, else the first audio track; null when there is none.
	 */
	public TrackInfo getDefaultAudioTrack() {
		List<TrackInfo> audioTracks = getAudioTracks();
		// getAudioTracks builds a new list, so sorting it leaves the stored probe order, which
		// getAudioTrack positions refer to, unchanged.
		audioTracks.sort(TrackInfo.scoreOrder);
		return audioTracks.isEmpty() ? null : audioTracks.get(0);
	}

	/**
	 * @param position position among the audio tracks (not the stream index); null when out of range
	 */
	public TrackInfo getAudioTrack(int position) {
		List<TrackInfo> audioTracks = getAudioTracks();
		return position >= 0 && position < audioTracks.size() ? audioTracks.get(position) : null;
	}

	public TrackInfo getVideoTrack(int position) {
		List<TrackInfo> videoTracks = getVideoTracks();
		return position >= 0 && position < videoTracks.size() ? videoTracks.get(position) : null;
	}

	public boolean hasAVTracks() {
		return !getAudioTracks().isEmpty() || !getVideoTracks().isEmpty();
	}

	/**
	 * Audio tracks and, as video streams, at most still pictures such as cover art.
	 */
	public boolean isAudioOnly() {
		// No audio track means false, even when there is no video either.
		if (getAudioTracks().isEmpty())
			return false;

		for (TrackInfo track : getVideoTracks()) {
			if (!track.isImage())
				return false;
		}
		return true;
	}

	/**
	 * False when a video stream has no decodable codec or is otherwise unusable.
	 */
	public boolean allVideoStreamsPlayable() {
		for (TrackInfo track : getVideoTracks()) {
			if (!track.isUsable() || track.codec == null)
				return false;
		}
		return true;
	}

	private TrackInfo createTrack(Section stream) {
		Map<String, String> v = stream.values;
		TrackInfo track = new TrackInfo();
		// A missing index gives -1; an unparsable one gives 0.
		track.index = parseInt(v.getOrDefault("index", "-1"));
		track.type = v.get("codec_type");
		track.codec = v.get("codec_name");
		track.profile = v.get("profile");
		track.level = parseInt(v.get("level"));
		track.width = parseInt(v.get("width"));
		track.height = parseInt(v.get("height"));
		track.pixelFormat = v.get("pix_fmt");
		track.sampleAspectRatio = v.get("sample_aspect_ratio");
		track.displayAspectRatio = v.get("display_aspect_ratio");
		track.frameRate = parseFrameRate(v.get("avg_frame_rate"));
		// An avg_frame_rate that is "0/0", absent or unparsable gives 0, so r_frame_rate is used
		// instead.
		if (track.frameRate == 0)
			track.frameRate = parseFrameRate(v.get("r_frame_rate"));
		track.sampleRate = parseInt(v.get("sample_rate"));
		track.channels = parseInt(v.get("channels"));
		track.bitDepth = parseInt(v.get("bits_per_raw_sample"));
		// bits_per_raw_sample is preferred; 0 or "N/A" falls back to bits_per_sample.
		if (track.bitDepth == 0)
			track.bitDepth = parseInt(v.get("bits_per_sample"));
		track.bitrate = parseInt(v.get("bit_rate"));
		track.fallbackBitrate = formatInfo.bitRate;
		track.durationOverride = parseDouble(v.get("duration"), -1);
		track.url = url;

		track.language = stream.tags.get("language");
		String title = stream.tags.get("title");
		if (title != null)
			track.title = title;
		track.forced = "1".equals(stream.disposition.get("forced"));
		track.attachedPic = "1".equals(stream.disposition.get("attached_pic"));
		// Only the default disposition sets the score; every other track scores 0.
		track.score = "1".equals(stream.disposition.get("default")) ? 1 : 0;

		for (Map<String, String> sideData : stream.sideData)
			track.sideData.add(new SideData(sideData.get("side_data_type"), sideData));
		// Stream tags carrying ReplayGain are added after the side data entries.
		if (new SideData("tags", stream.tags).isReplayGain())
			track.sideData.add(new SideData("tags", stream.tags));

		track.setDurationSource(formatInfo);
		return track;
	}

	/**
	 * One [STREAM] or [FORMAT] section: plain values, TAG: values, DISPOSITION: values and side
	 * data entries.
	 */
	private static class Section {
		final Map<String, String> values = new LinkedHashMap<>();
		final Map<String, String> tags = new LinkedHashMap<>();
		final Map<String, String> disposition = new LinkedHashMap<>();
		final List<Map<String, String>> sideData = new ArrayList<>();
	}

	private static void parseText(String output, Section format, List<Section> streams) throws IOException {
		Section section = null;
		Map<String, String> sideData = null;
		// Splits on LF and CRLF; trimming then allows indented lines.
		for (String line : output.split("\r?\n")) {
			line = line.trim();
			if (line.isEmpty())
				continue;

			switch (line) {
				case "[STREAM]":
					section = new Section();
					streams.add(section);
					continue;
				case "[FORMAT]":
					section = format;
					continue;
				case "[SIDE_DATA]":
					// Side data is only valid inside a [STREAM] or [FORMAT] block, since it is
					// stored on that section.
					if (section == null)
						throw new IOException("ffprobe output: side data outside a section");
					sideData = new LinkedHashMap<>();
					section.sideData.add(sideData);
					continue;
				case "[/SIDE_DATA]":
					sideData = null;
					continue;
				case "[/STREAM]":
				case "[/FORMAT]":
					// Closing a block drops the section, so key=value lines between blocks are
					// ignored.
					section = null;
					continue;
			}

			int eq = line.indexOf('=');
			if (section == null || eq <= 0)
				continue; // ffprobe log lines or other sections

			String key = line.substring(0, eq);
			// Only the first '=' splits, so values may contain '='.
			String value = line.substring(eq + 1);
			// Inside [SIDE_DATA] every key goes to the side data entry as is, TAG: and
			// DISPOSITION: prefixes included.
			if (sideData != null)
				sideData.put(key, value);
			else if (key.startsWith("TAG:"))
				section.tags.put(key.substring(4), value);
			else if (key.startsWith("DISPOSITION:"))
				section.disposition.put(key.substring(12), value);
			else
				section.values.put(key, value);
		}
	}

	private static void parseJson(String output, Section format, List<Section> streams) throws IOException {
		try {
			// Gson throws IllegalStateException when the root or a stream entry is not an object;
			// both it and parse errors surface as IOException.
			JsonObject root = JsonParser.parseString(output).getAsJsonObject();
			if (root.has("format"))
				readJsonSection(root.getAsJsonObject("format"), format);
			if (root.has("streams")) {
				for (JsonElement stream : root.getAsJsonArray("streams")) {
					Section section = new Section();
					readJsonSection(stream.getAsJsonObject(), section);
					streams.add(section);
				}
			}
		} catch (JsonParseException | IllegalStateException e) {
			throw new IOException("cannot parse ffprobe JSON output: " + e.getMessage(), e);
		}
	}

	private static void readJsonSection(JsonObject object, Section section) {
		for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
			JsonElement value = entry.getValue();
			switch (entry.getKey()) {
				case "tags":
					readJsonValues(value.getAsJsonObject(), section.tags);
					break;
				case "disposition":
					readJsonValues(value.getAsJsonObject(), section.disposition);
					break;
				case "side_data_list":
					for (JsonElement sideData : (JsonArray) value) {
						Map<String, String> values = new LinkedHashMap<>();
						readJsonValues(sideData.getAsJsonObject(), values);
						section.sideData.add(values);
					}
					break;
				default:
					// Nested objects and arrays under other keys are dropped; primitives are
					// stored as strings so both output forms yield the same values.
					if (value.isJsonPrimitive())
						section.values.put(entry.getKey(), value.getAsString());
			}
		}
	}

	private static void readJsonValues(JsonObject object, Map<String, String> values) {
		for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
			if (entry.getValue().isJsonPrimitive())
				values.put(entry.getKey(), entry.getValue().getAsString());
		}
	}

	/**
	 * 0 for absent, "N/A" or unparsable values; decimals such as bit rates are truncated.
	 */
	private static int parseInt(String s) {
		if (s == null)
			return 0;
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			// Decimal or out-of-range values go through double: "128000.7" gives 128000,
			// "3000000000" clamps to 2147483647, "N/A" gives 0.
			return (int) parseDouble(s, 0);
		}
	}

	private static double parseDouble(String s, double defaultValue) {
		if (s == null)
			return defaultValue;
		try {
			return Double.parseDouble(s);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * ffprobe rates are fractions such as "30000/1001"; "0/0" gives 0.
	 */
	private static float parseFrameRate(String s) {
		if (s == null)
			return 0;
		int slash = s.indexOf('/');
		if (slash == -1)
			return (float) parseDouble(s, 0);
		double num = parseDouble(s.substring(0, slash), 0);
		double den = parseDouble(s.substring(slash + 1), 0);
		// "30000/1001" gives about 29.97; a value without a slash such as "25" is parsed directly.
		return den == 0 ? 0 : (float) (num / den);
	}

	@Override
	public String toString() {
		return error != null ? "probe error: " + error : formatInfo + ", tracks: " + tracks;
	}
}
