package com.evvera.upnp.openhome.playlist;

/**
 * One track of the OpenHome playlist: its id, its position, the track URI (which identifies it)
 * and its DIDL-Lite metadata.
 */
public class PlaylistItem {
	private final long id;
	/**
	 * Only the position changes after construction. Id, URI and metadata are fixed.
	 */
	private int index;
	private final String uri;
	private final String metadata;

	public PlaylistItem(long id, int index, String uri, String didlMetadata) {
		this.id = id;
		this.index = index;
		this.uri = uri;
		this.metadata = didlMetadata;
	}

	public long getId() {
		return id;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	/**
	 * The track URI serves as the identifier.
	 */
	public String getIdentifier() {
		return uri;
	}

	public String getMetadata() {
		return metadata;
	}
}
