package com.evvera.upnp.utils.didl;

import java.util.Locale;
import java.util.logging.Logger;

/**
 * The Class SeparatorContainer.
 */
public class SeparatorContainer extends DIDLContainer {

	/** The log. */
	static private final Logger log = Logger.getLogger(SeparatorContainer.class.getName());
	
	/**
	 * Instantiates a new separator container.
	 *
	 * @param title the title
	 * @param offset the offset
	 */
	public SeparatorContainer(String title, int offset) {
		// The id combines the offset with the lowercased title, so the title "Rock" at offset 3
		// gives "separator/3/rock".
		super(String.format(Locale.ROOT, "%s%d/%s", ID_PREFIX_SEPARATOR, offset, title.toLowerCase(Locale.ROOT)));
		_title = title;
	}
}
