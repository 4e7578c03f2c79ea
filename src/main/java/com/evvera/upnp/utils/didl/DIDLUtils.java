package com.evvera.upnp.utils.didl;

import com.evvera.common.utils.NetFileUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

/**
 * The Class DIDLUtils.
 */
public class DIDLUtils {

	/** The log. */
	static private final Logger log = Logger.getLogger(DIDLUtils.class.getName());

	/**
	 * All items with given upnp class id.
	 *
	 * @param items
	 *            the items
	 * @param classId
	 *            the class id
	 * @return true, if successful
	 */
	static public boolean allHaveUpnpClass(List<? extends DIDLObject> items, int classId) {
		// An empty list returns false, not true.
		if (items.isEmpty()) {
			return false;
		}

		for (DIDLObject item : items) {
			int itemClassId = item.getUpnpClassId();
			if (itemClassId != classId) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Filter items by upnp class id.
	 *
	 * @param items
	 *            the items
	 * @param classId
	 *            the class id
	 * @return the list
	 */
	static public List<DIDLItem> filterItemsByClass(List<DIDLItem> items, int classId) {
		List<DIDLItem> filteredItems = new ArrayList<DIDLItem>();
		for (DIDLItem item : items) {
			int itemClassId = item.getUpnpClassId();
			if (itemClassId == classId) {
				List<Resource> resources = item.getResources();
				if (resources.isEmpty()) {
					log.warning(String.format("filtered out item with no resource: %s", item.getTitle()));
					continue;
				}

				// For class id 100, an item whose first resource has audio/x-mpegurl in its
				// protocolInfo is dropped. Items with no resources are always dropped.
				if(classId == DIDLObject.ITEM_MUSIC) {
					String protocolInfo = resources.get(0).getProtocolInfo();
					if (protocolInfo != null && protocolInfo.contains("audio/x-mpegurl")) {
						log.warning(String.format("filtered out item with mime-type audio/x-mpegurl: %s", item.getTitle()));
						continue;
					}
				}
				filteredItems.add(item);
			}
		}
		return filteredItems;
	}

	/**
	 * Parses the first item of a DIDL-Lite document.
	 *
	 * @param didl the DIDL-Lite document
	 * @return the first item or null if the document cannot be parsed or is empty
	 */
	public static DIDLItem parseFirstItem(String didl) {
		DIDLLite doc;
		try {
			doc = DIDLLite.create(didl);
		} catch (Exception e) {
			log.warning("cannot parse DIDL-Lite: " + didl);
			return null;
		}

		if (doc.getCount() == 0) {
			log.warning("no item found in DIDL-Lite");
			return null;
		}
		// The first object is assumed to be a DIDLItem, and the cast fails if it is not.
		return (DIDLItem) doc.getObjectAtPosition(0);
	}

	/**
	 * Parses digits before the given separator.
	 *
	 * @param s the string
	 * @param separator the separator
	 * @return the number or null if not found or not parseable
	 */
	public static Integer parseNumberBefore(String s, String separator) {
		if(StringUtils.isEmpty(s)) {
			return null;
		}
		int index = s.indexOf(separator);
		if(index == -1) {
			return null;
		}
		String part = s.substring(0, index).trim();
		// Only the text before the first occurrence of the separator is parsed, trimmed, so "07 -
		// Song" with "-" gives 7.
		return NetFileUtils.parseInt(part, false);
	}

	private static final String[] separators = {"-", " ", ".", "_"};

	public static Integer parseNumberWithSeparators(String s) {
		return parseNumberWithAnySeparator(s, separators);
	}

	public static Integer parseNumberWithAnySeparator(String s, String[] separators) {
		// The separators are tried in array order and the first one that parses wins.
		for(String separator : separators) {
			Integer number = parseNumberBefore(s, separator);
			if(number != null) {
				return number;
			}
		}
		return null;
	}

	/**
	 * Return common composer or null if no common composer
	 *
	 * @param items the items
	 * @return common composer or null if no common composer
	 */
	public static String commonComposer(List<DIDLItem> items) {
		if(items.isEmpty()) {
			return null;
		}

		String composer = items.get(0).getComposer();
		// An empty or missing first composer makes the result null. Every item, including the
		// first, must equal it exactly.
		if(StringUtils.isEmpty(composer)) {
			return null;
		}

		for(DIDLItem item : items) {
			String itemComposer = item.getComposer();
			if(!composer.equals(itemComposer)) {
				return null;
			}
		}

		return composer;
	}
}
