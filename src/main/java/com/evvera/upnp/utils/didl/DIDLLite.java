package com.evvera.upnp.utils.didl;

import com.evvera.upnp.mediaserver.MediaServer;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.seamless.xml.XmlPullParserUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * A DIDL-Lite document: an ordered list of items and containers, parsed from and serialized to
 * XML.
 */
public class DIDLLite {

	private static final Logger log = Logger.getLogger(DIDLLite.class.getName());

	public static final String NAMESPACE = "urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/";

	/**
	 * How a document is written for a given renderer or client. The callers describe the target
	 * (the first group of fields); resolve() turns that into the serialization switches the
	 * objects read (the second group).
	 */
	public static class RendererOptions {
		// what the target is / asks for
		public boolean enableNsDl;
		public boolean darwinWorkaround;
		public boolean bubbleUpnpRenderer;
		public boolean melco;
		public boolean withoutFourthField;
		public boolean exactProtocolInfoMatching;
		public Map<String, String> rendererProtocolInfos;
		public boolean samsung;
		public boolean samsungTV;
		public boolean xbox360;
		public boolean includeResources = true;
		public List<String> rendererMimeTypes;
		public boolean legacyMode;
		public boolean seekable;
		public boolean mimeTypeAliases = true;
		public boolean pioneerWorkaround;
		public boolean serverMode;

		// serialization switches
		public boolean serializeExtendedMetadata = true;
		public boolean serializeCustomDesc;
		public String albumArtProfileId;
		public boolean stripHashFromTitle;
		public boolean sendAlbumArtThumbnail;
		public boolean sendAlbumArt = true;
		public boolean sendSubtitles = true;
		public boolean useSmiCaptionMimeType;
		public boolean sendReplayGain = true;
		public boolean useExactProtocolMap;
		public Map<String, String> exactProtocolInfoMap;
		public boolean addDlnaOrgPn;
		public boolean addWildcardPn;
		public boolean addDlnaFlags;
		public List<String> supportedMimeTypes;
		public boolean substituteMimeType;

		/**
		 * Derives the serialization switches from the target description. Runs before every
		 * serialization, so options changed between two calls (a retry) take effect.
		 */
		public RendererOptions resolve() {
			useExactProtocolMap = exactProtocolInfoMatching;
			exactProtocolInfoMap = rendererProtocolInfos;
			supportedMimeTypes = rendererMimeTypes;
			substituteMimeType = mimeTypeAliases;
			// "*" as fourth field: no DLNA.ORG_PN/flags the renderer could reject
			addWildcardPn = withoutFourthField;
			// DLNA.ORG_OP=01 announces byte seeking, so only for seekable streams
			addDlnaFlags = seekable;
			// Samsung devices take smi/caption subtitles and want a profileID on album art
			useSmiCaptionMimeType = samsung || samsungTV;
			// albumArtProfileId is only ever set here, never cleared, so a value from an earlier
			// Samsung resolve stays.
			if (samsung || samsungTV)
				albumArtProfileId = "JPEG_TN";
			// the app's own desc blocks (Qobuz, Tidal) are understood only by its own renderer and clients
			serializeCustomDesc = bubbleUpnpRenderer || serverMode;
			return this;
		}
	}

	protected List<DIDLObject> _objects = new ArrayList<DIDLObject>();

	public DIDLLite() {
	}

	/**
	 * Parses a DIDL-Lite element. The parser may stand before it (start of document) or on its
	 * start tag; it is left on the DIDL-Lite end tag.
	 */
	public DIDLLite(XmlPullParser parser) throws IOException, XmlPullParserException {
		parse(parser);
	}

	public static DIDLLite create(String xml) throws IOException, XmlPullParserException {
		if (xml == null)
			throw new XmlPullParserException("null DIDL-Lite");
		return new DIDLLite(XmlPullParserUtils.createParser(xml));
	}

	private void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
		int eventType = parser.getEventType();
		// Skips the prolog and anything else before the first element. A document without any
		// element fails here instead of looping.
		while (eventType != XmlPullParser.START_TAG) {
			if (eventType == XmlPullParser.END_DOCUMENT)
				throw new XmlPullParserException("no DIDL-Lite element", parser, null);
			eventType = parser.next();
		}
		// The first element must be DIDL-Lite in NAMESPACE; anything else throws.
		parser.require(XmlPullParser.START_TAG, NAMESPACE, "DIDL-Lite");

		int depth = parser.getDepth();
		// The loop ends at the end tag at the DIDL-Lite depth. Every branch below must leave the
		// parser on the end tag of the child it handled, or the depth test stops too early or too
		// late.
		while ((eventType = parser.next()) != XmlPullParser.END_TAG || parser.getDepth() != depth) {
			if (eventType == XmlPullParser.END_DOCUMENT)
				throw new XmlPullParserException("unterminated DIDL-Lite", parser, null);
			if (eventType != XmlPullParser.START_TAG)
				continue;

			DIDLObject object = null;
			if ("item".equals(parser.getName()))
				object = new DIDLItem(parser, new DIDLObject.ParseContext());
			else if ("container".equals(parser.getName()))
				object = new DIDLContainer(parser, new DIDLObject.ParseContext());
			else
				XmlPullParserUtils.skipTag(parser, parser.getName());

			// Objects whose upnp:class was not recognised are parsed and then dropped, so getCount
			// can be lower than the number of elements.
			if (object != null && object.getUpnpClassId() != DIDLObject.INVALID_CLASS_ID)
				_objects.add(object);
		}
	}

	public String serialize(RendererOptions options) throws IOException, XmlPullParserException {
		XmlSerializer serializer = XmlPullParserUtils.createSerializer();
		StringWriter writer = new StringWriter();
		serializer.setOutput(writer);
		serialize(serializer, options);
		// Without flush, buffered output may be missing from the writer's string.
		serializer.flush();
		return writer.toString();
	}

	/**
	 * Writes the DIDL-Lite element into an open serializer. Null options write everything.
	 */
	public void serialize(XmlSerializer serializer, RendererOptions options) throws IOException {
		// resolve must run before the prefixes are declared, because the dlna prefix test reads
		// albumArtProfileId, which resolve sets.
		if (options != null)
			options.resolve();

		serializer.setPrefix("", NAMESPACE);
		serializer.setPrefix("dc", "http://purl.org/dc/elements/1.1/");
		serializer.setPrefix("upnp", "urn:schemas-upnp-org:metadata-1-0/upnp/");
		// Prefixes set before startTag are declared on the DIDL-Lite element. The dlna namespace
		// is declared only when something may use it, or always when options are null.
		if (options == null || options.enableNsDl || options.serverMode || options.albumArtProfileId != null)
			serializer.setPrefix("dlna", "urn:schemas-dlna-org:metadata-1-0/");
		serializer.setPrefix("sec", "http://www.sec.co.kr/");
		serializer.setPrefix("pv", "http://www.pv.com/pvns/");

		serializer.startTag(NAMESPACE, "DIDL-Lite");
		for (DIDLObject object : _objects)
			object.serialize(serializer, options);
		serializer.endTag(NAMESPACE, "DIDL-Lite");
	}

	/**
	 * The live list: changes to it change the document.
	 */
	public List<DIDLObject> getObjects() {
		return _objects;
	}

	public List<DIDLItem> getItems() {
		List<DIDLItem> items = new ArrayList<DIDLItem>();
		for (DIDLObject object : _objects) {
			if (object instanceof DIDLItem)
				items.add((DIDLItem) object);
		}
		return items;
	}

	public List<DIDLContainer> getContainers() {
		List<DIDLContainer> containers = new ArrayList<DIDLContainer>();
		for (DIDLObject object : _objects) {
			if (object instanceof DIDLContainer)
				containers.add((DIDLContainer) object);
		}
		return containers;
	}

	public int getCount() {
		return _objects.size();
	}

	public DIDLObject getObjectAtPosition(int position) {
		return _objects.get(position);
	}

	public DIDLObject getObjectById(String id) {
		for (DIDLObject object : _objects) {
			// Every object must have a non-null id, or this throws. The first match wins if ids
			// repeat.
			if (object.getId().equals(id))
				return object;
		}
		return null;
	}

	public void addObject(DIDLObject object) {
		_objects.add(object);
	}

	public void addObject(DIDLObject object, int position) {
		_objects.add(position, object);
	}

	public void addAll(DIDLLite other) {
		// The objects themselves are shared with other, not copied.
		_objects.addAll(other._objects);
	}

	public void removeObject(DIDLObject object) {
		_objects.remove(object);
	}

	public void removeObjectAtPosition(int position) {
		_objects.remove(position);
	}

	public void moveObject(int oldPosition, int newPosition) {
		// The index shifts after the remove, so newPosition counts in the shortened list: [a,b,c]
		// with (0,2) gives [b,c,a].
		_objects.add(newPosition, _objects.remove(oldPosition));
	}

	public void clear() {
		_objects.clear();
	}

	/**
	 * Alphabetical by title, ignoring case; equal titles keep their order.
	 */
	public void sort() {
		_objects.sort(Comparator.comparing(DIDLObject::getTitle, String.CASE_INSENSITIVE_ORDER));
	}

	/**
	 * Sorts items by track number. Leaves the order unchanged and returns false when an object is
	 * not an item, an item has no track number, or two items share one.
	 */
	public boolean sortByTrackNumber() {
		Set<Integer> numbers = new HashSet<Integer>();
		for (DIDLObject object : _objects) {
			if (!(object instanceof DIDLItem))
				return false;
			// -1 means the item has no track number.
			int number = ((DIDLItem) object).inferTrackNumber();
			if (number == -1 || !numbers.add(number))
				return false;
		}
		// This sort runs only after every number was checked present and unique, so the result is
		// a strict order.
		_objects.sort(Comparator.comparingInt(object -> ((DIDLItem) object).inferTrackNumber()));
		return true;
	}

	/**
	 * Objects whose title, artist or album contains the query, ignoring case.
	 */
	public DIDLLite search(String query) {
		// query must not be null. An empty query matches every object with a non-null title,
		// artist or album.
		String q = query.toLowerCase(Locale.ROOT);
		DIDLLite result = new DIDLLite();
		for (DIDLObject object : _objects) {
			if (contains(object.getTitle(), q) || contains(object.getArtist(), q)
					|| (object instanceof DIDLItem && contains(((DIDLItem) object).getAlbum(), q)))
				result.addObject(object);
		}
		return result;
	}

	private static boolean contains(String s, String lowerCaseQuery) {
		return s != null && s.toLowerCase(Locale.ROOT).contains(lowerCaseQuery);
	}

	/**
	 * Marks the items as coming from this media server (their owner UDN), which lets local
	 * addresses in their URLs be replaced by the server's address later.
	 */
	public void setOwner(MediaServer owner) {
		// Only items get the UDN; containers are left unchanged.
		String udn = owner.getDevice().getIdentity().getUdn().getIdentifierString();
		for (DIDLItem item : getItems())
			item.setOwnerUdn(udn);
	}

	@Override
	public String toString() {
		return "DIDLLite: " + _objects.size() + " objects";
	}
}
