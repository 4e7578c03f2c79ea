/*
 * Describes one media stream with its codec, format, audio and video parameters, side data and a
 * ranking score. Codec and profile tests compare against fixed names, and the duration comes from
 * an override, an attached FormatInfo, or -1.
 */
package com.evvera.upnp.media;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class TrackInfo {

	/**
	 * Sorts by descending score: a track scoring 10 comes before one scoring 3.
	 */
	static Comparator<TrackInfo> scoreOrder = (TrackInfo o1, TrackInfo o2) -> Integer.compare(o2.score, o1.score);


	public int index = -1;
	public String type;
	public String codec;
	public String language = null;
	public String title = "Untitled";
	public String description;
	public boolean forced;
	public double durationOverride = -1;
	public int width;
	public int height;
	public int bitDepth;
	public String pixelFormat;
	public int channels;
	public int sampleRate;
	public int bitrate;
	public int fallbackBitrate; // if bitrate is 0

	public String format;
	public String profile;
	public String profileId;
	public float frameRate;
	public String mimeType;
	public String url;

	public int score;
	public List<SideData> sideData = new ArrayList<>();


	FormatInfo durationSource;

	public void setDurationSource(FormatInfo formatInfo) {
		this.durationSource = formatInfo;
	}

	/**
	 * An override of zero or more wins; otherwise the attached FormatInfo's duration is used; with
	 * neither, -1 means unknown.
	 */
	public double getDuration() {
		if (durationOverride >= 0)
			return durationOverride;

		if (durationSource != null)
			return durationSource.duration;

		return -1;
	}

	public boolean hasReplayGain() {
		for (SideData entry: sideData) {
			if (entry.isReplayGain())
				return true;
		}

		return false;
	}

	public boolean isHighProfile() {
		// The prefix includes a trailing space, so a profile of exactly "High" does not match.
		return isH264() && profile != null && profile.startsWith("High ");
	}

	public boolean isMain10() {
		// Matches either the exact profile name or a profile id containing "p10".
		return "Main 10".equals(profile) || (profileId != null && profileId.contains("p10"));
	}

	public boolean isH264() {
		return "h264".equals(codec);
	}

	public boolean isHevc() {
		return "hevc".equals(codec);
	}

	public boolean isMjpeg() {
		return "mjpeg".equals(codec);
	}

	public boolean isMpeg2Video() {
		return "mpeg2video".equals(codec);
	}

	public boolean isVp9() {
		return "vp9".equals(codec);
	}

	public int getBitrate() {
		// Any bitrate of zero or less falls back to fallbackBitrate.
		return bitrate > 0 ? bitrate : fallbackBitrate;
	}

	public boolean isUsable() {
		// Needs a stream index and a type, and rejects audio tracks reporting zero channels.
		return !(isAudio() && channels == 0) && index != -1 && !StringUtils.isEmpty(type);
	}

	public boolean isAudio() {
		return "audio".equals(type);
	}

	public int level;
	public String sampleAspectRatio;
	public String displayAspectRatio;
	/**
	 * Set for a still picture stored as a video stream, such as embedded cover art.
	 */
	public boolean attachedPic;

	public int getBitsPerSample() {
		return bitDepth;
	}

	public boolean isImage() {
		// A stream flagged attachedPic counts as an image whatever its codec.
		return attachedPic || "png".equals(codec) || "bmp".equals(codec) || "gif".equals(codec);
	}

	@Override
	public String toString() {
		return String.format(Locale.US, "index: %d, codec type: %s, language: %s, title: %s", index, type, language, title);
	}
}
