package com.evvera.upnp.media;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One side data entry of an ffprobe stream (side_data_type plus its values), or the stream's
 * ReplayGain tags gathered as one entry.
 */
public class SideData {

	public static final String REPLAY_GAIN = "Replay Gain";

	public final String type;
	public final Map<String, String> values;

	public SideData(String type, Map<String, String> values) {
		this.type = type;
		// A null map becomes an empty one, so isReplayGain and toString never meet a null map.
		this.values = values != null ? values : new LinkedHashMap<>();
	}

	/**
	 * Whether it carries ReplayGain: a "Replay Gain" side data entry, or a REPLAYGAIN_TRACK_GAIN
	 * tag.
	 */
	public boolean isReplayGain() {
		// A null type is not an error here: equalsIgnoreCase on the constant returns false for it.
		if (REPLAY_GAIN.equalsIgnoreCase(type))
			return true;

		// Tag keys are compared without regard to case.
		for (String key : values.keySet()) {
			if ("REPLAYGAIN_TRACK_GAIN".equalsIgnoreCase(key))
				return true;
		}
		return false;
	}

	@Override
	public String toString() {
		return type + " " + values;
	}
}
