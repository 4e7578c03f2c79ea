package com.evvera.upnp.utils.didl;

/**
 * The Class VirtualContainer.
 */
public class VirtualContainer extends DIDLContainer {

	/**
	 * Instantiates a new virtual container.
	 *
	 * @param id
	 *            the id
	 */
	public VirtualContainer(String id) {
		super(id);
	}

	/**
	 * Playability is controlled only by this flag, and it defaults to false.
	 */
	public boolean playable = false;

	@Override
	public boolean isVirtual() {
		return true;
	}

	/**
	 * Virtual containers never allow smart reordering.
	 */
	@Override
	protected boolean isSmartReorderable() {
		return false;
	}

	@Override
	public boolean isPlayable() {
		return playable;
	}
}
