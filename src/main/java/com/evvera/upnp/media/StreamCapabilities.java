/*
 * Holds one stream's summary and flags; seek, pause, stop and enabled start true, changed is set,
 * and audio comes from the constructor.
 */
package com.evvera.upnp.media;

public class StreamCapabilities {

	final int index;
	String summary;
	boolean supportsSeek = true;
	boolean enabled = true;
	boolean audio;
	boolean supportsPause = true;
	boolean supportsStop = true;
	boolean changed;

	public StreamCapabilities(int index, boolean audio) {
		super();
		this.audio = audio;
		this.index = index;
		summary = "Audio: yes, Video: yes";
		changed = true;
	}

	public boolean isAudio() {
		return audio;
	}

	public int getIndex() {
		return index;
	}
}
