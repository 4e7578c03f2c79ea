/*
 * Models one DIDL-Lite object (an item or a container) that is read from and written to UPnP
 * content-directory XML. parse() checks the opening tag and reads id and parentID through
 * handleAttributes. It then hands each child element to handleTag, which stores simple fields
 * directly and gathers artist, creator and author entries in a shared ParseContext. commit() then
 * merges those entries into the artist, composer, performer, conductor and album-artist fields.
 * serialize() writes the fields back, with RendererOptions choosing whether extended metadata, an
 * album-art profile attribute and custom desc blocks appear; commit does not clear the
 * ParseContext, so callers reuse it only after clear().
 */
package com.evvera.upnp.utils.didl;

import com.evvera.common.utils.NetFileUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.StringUtils;
import org.seamless.xml.XmlPullParserUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class DIDLObject {

	private static final Logger log = Logger.getLogger(DIDLObject.class.getName());

	public static final String APP_DESC_NAMESPACE_URI = "urn:schemas-bubblesoftapps-com:BubbleUPnP/";

	/**
	 * Buffers role-tagged names while child tags arrive in any order, so they can be merged only
	 * once the whole element has been read; clear() resets every field for the next object.
	 */
	public static class ParseContext {
		public ArrayList<Artist> artists = new ArrayList<Artist>();
		public ArrayList<Creator> creators = new ArrayList<Creator>();
		public ArrayList<Author> authors = new ArrayList<Author>();
		public boolean albumArtistInferred = false; // true if albumArtist did not exist and was inferred

		public void clear() {
			artists.clear();
			creators.clear();
			authors.clear();
			albumArtistInferred = false;
		}
	}

	/**
	 * One upnp:artist entry; a null or empty role marks a plain artist, and each isX test is an
	 * exact, case-sensitive match on the role string.
	 */
	public static class Artist {
		public String role;
		public String name = "";

		public boolean isAlbumArtist() {
			return role != null && role.equals("AlbumArtist");
		}

		public boolean isPerformer() {
			return role != null && role.equals("Performer");
		}

		public boolean isComposer() {
			return role != null && role.equals("Composer");
		}

		public boolean isConductor() {
			return role != null && role.equals("Conductor");
		}

		public boolean hasNoRole() {
			return StringUtils.isEmpty(role);
		}

		public Artist() {
		}

		public Artist(String role, String name) {
			this.role = role;
			this.name = name;
		}

		/**
		 * The role attribute must be read before nextText, because nextText moves the parser to
		 * the end tag, where the start tag's attributes are no longer available.
		 */
		public Artist(XmlPullParser parser) throws IOException, XmlPullParserException {
			role = parser.getAttributeValue(null, "role");
			name = parser.nextText();
		}

		/**
		 * Equality covers both role and name, so the same name under "Composer" and under no role
		 * counts as two entries; handleTag relies on this to drop exact repeats.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (o == null || getClass() != o.getClass()) {
				return false;
			}
			Artist artist = (Artist) o;
			return new EqualsBuilder().append(role, artist.role).append(name, artist.name).isEquals();
		}

		@Override
		public int hashCode() {
			// Built from the same two fields as equals, so equal artists hash alike.
			return new HashCodeBuilder(17, 37).append(role).append(name).toHashCode();
		}
	}

	public static class Creator {
		public String name = "";

		public Creator() {
		}

		/**
		 * Takes the element text as the name; the name stays "" only when this constructor is not
		 * used.
		 */
		public Creator(XmlPullParser parser) throws IOException, XmlPullParserException {
			name = parser.nextText();
		}
	}

	public static class Author {
		public String role;
		public String name;

		public boolean isComposer() {
			return role != null && role.equals("Composer");
		}

		public boolean hasNoRole() {
			return StringUtils.isEmpty(role);
		}

		public Author() {
		}

		/**
		 * Reads the optional role attribute before the text, for the same parser-position reason
		 * as Artist.
		 */
		public Author(XmlPullParser parser) throws IOException, XmlPullParserException {
			role = parser.getAttributeValue(null, "role");
			name = parser.nextText();
		}
	}

	/**
	 * Container ids run from 0 to 4 and item ids from 99 to 102; INVALID_CLASS_ID marks an object
	 * whose class was rejected while parsing.
	 */
	public static final int CONTAINER = 0;
	public static final int CONTAINER_ALBUM_MUSICALBUM = 1;
	public static final int CONTAINER_PERSON_MUSICARTIST = 2;
	public static final int CONTAINER_GENRE_MUSICGENRE = 3;
	public static final int CONTAINER_PLAYLIST = 4;

	public static final int INVALID_CLASS_ID = -1;

	public static final int ITEM = 99;
	public static final int ITEM_MUSIC = 100;
	public static final int ITEM_VIDEO = 101;
	public static final int ITEM_IMAGE = 102;

	protected int _upnpClassId = INVALID_CLASS_ID;
	/**
	 * When set, this overrides only the id used for icons; getIconUpnpClassId falls back to
	 * _upnpClassId while it stays INVALID_CLASS_ID.
	 */
	protected int _iconUpnpClassId = INVALID_CLASS_ID;
	public static String UNKNOWN_ID = "-1";
	protected String _id = UNKNOWN_ID;
	protected String _parentID = UNKNOWN_ID;
	protected String _title = UNKNOWN_TITLE;
	protected String _albumArtURI;
	protected String _albumArtURIThumbnail;
	protected boolean _isAlbumArtURIThumbnailJPEG = true;
	protected String _artist;
	protected String _albumArtist;
	protected String _composer;
	protected String _performer;
	protected String _conductor;
	/**
	 * Starts non-null because the genre case in handleTag calls isEmpty on it and appends later
	 * genres to it.
	 */
	protected String _genre = "";
	protected String _publisher;
	protected String _creator;
	protected String _date;
	protected Integer _year;
	protected String _description;
	protected String _longDescription;
	QobuzMetadata _qobuzMetadata;
	QobuzWorkMetadata _qobuzMetadata2;
	TidalMetadata _tidalMetadata;

	/**
	 * Set by commitArtistInfo when the album artist was derived from other fields; serialize then
	 * leaves it out, so the derived value is not written back as a real album artist.
	 */
	protected boolean _isInferredAlbumArtist = false;

	public boolean isInferredAlbumArtist() {
		return _isInferredAlbumArtist;
	}

	/**
	 * Two class strings map to CONTAINER_ALBUM_MUSICALBUM, so reading is many-to-one while the
	 * reverse map holds one string per id.
	 */
	protected static HashMap<String, Integer> _toContainerUpnpClassId = new HashMap<String, Integer>();
	protected static HashMap<Integer, String> _toContainerUpnpClassString = new HashMap<Integer, String>();

	// link to parent container
	protected DIDLContainer _parent = null;

	static {
		_toContainerUpnpClassId.put("object.container", CONTAINER);
		_toContainerUpnpClassId.put("object.container.album.musicAlbum", CONTAINER_ALBUM_MUSICALBUM);
		_toContainerUpnpClassId.put("object.container.music.musicAlbum", CONTAINER_ALBUM_MUSICALBUM);
		_toContainerUpnpClassId.put("object.container.person.musicArtist", CONTAINER_PERSON_MUSICARTIST);
		_toContainerUpnpClassId.put("object.container.genre.musicGenre", CONTAINER_GENRE_MUSICGENRE);
		_toContainerUpnpClassId.put("object.container.playlistContainer", CONTAINER_PLAYLIST);

		// When two strings share an id, the reverse entry keeps whichever one the loop visits
		// last, and HashMap iteration order does not fix which that is.
		for (Map.Entry<String, Integer> e : _toContainerUpnpClassId.entrySet()) {
			_toContainerUpnpClassString.put(e.getValue(), e.getKey());
		}

	}

	public void setParent(DIDLContainer parent) {
		_parent = parent;
	}

	public DIDLContainer getParent() {
		return _parent;
	}

	public QobuzMetadata getQobuzMetadata() {
		return _qobuzMetadata;
	}

	/**
	 * Returns null when no desc block with id "qobuz2" was parsed.
	 */
	public String getQobuzWork() {
		if(_qobuzMetadata2 == null)
			return null;
		return _qobuzMetadata2.work;
	}

	public boolean isTidalHiRes() {
		return _tidalMetadata != null && _tidalMetadata.hiRes;
	}

	/**
	 * Only setAlbumArtURIFailed writes this flag, and it can only set it to true.
	 */
	private boolean _albumArtURIFailed = false;

	public boolean getAlbumArtURIFailed() {
		return _albumArtURIFailed;
	}

	public void setAlbumArtURIFailed() {
		_albumArtURIFailed = true;
	}

	public String getAlbumArtist() {
		return _albumArtist;
	}

	public String getArtist() {
		return _artist;
	}

	public String getPublisher() {
		return _publisher;
	}

	public void setArtist(String artist) {
		_artist = artist;
	}

	public String getPerformer() {
		return _performer;
	}

	public void setPerformer(String performer) {
		_performer = performer;
	}

	public String getComposer() {
		return _composer;
	}

	public String getConductor() {
		return _conductor;
	}

	public void setConductor(String conductor) {
		_conductor = conductor;
	}

	public String getGenre() {
		return _genre;
	}

	public void setGenre(String genre) {
		_genre = genre;
	}

	public String getId() {
		return _id;
	}

	public void setId(String id) {
		_id = id;
	}

	public String getParentId() {
		return _parentID;
	}

	public void setParentId(String parentId) {
		_parentID = parentId;
	}

	public String getTitle() {
		return _title;
	}

	public String getDescription() {
		return _description;
	}

	public String getLongDescription() {
		return _longDescription;
	}

	/**
	 * Joins both descriptions with a break, but skips the long one when it repeats the short one.
	 * For example, "A" and "B" give "A<br><br>B", "A" and "A" give "A", and two nulls give "".
	 */
	public String getAggregatedDescription() {
		String description = "";

		if (getDescription() != null)
			description += getDescription();

		String longDescription = getLongDescription();
		if (longDescription != null && !longDescription.equals(description)) {
			if (!StringUtils.isEmpty(description))
				description += "<br><br>";
			description += longDescription;
		}

		return description;

	}

	public int getUpnpClassId() {
		return _upnpClassId;
	}

	public int getIconUpnpClassId() {
		return _iconUpnpClassId != INVALID_CLASS_ID ? _iconUpnpClassId : _upnpClassId;
	}

	public void setUpnpClassId(int upnpClassId) {
		_upnpClassId = upnpClassId;
	}

	public void setIconUpnpClassId(int iconUpnpClassId) {
		_iconUpnpClassId = iconUpnpClassId;
	}

	public void setDescription(String description) {
		_description = description;
	}

	public void setLongDescription(String longDescription) {
		_longDescription = longDescription;
	}

	public void setTitle(String title) {
		_title = title;
	}

	/**
	 * Returns false here, so a plain DIDLObject counts as an item; the result decides which branch
	 * getClassStringFromId, getClassIdFromString and commit take.
	 */
	public boolean isContainer() {
		return false;
	}

	public boolean isItem() {
		return !isContainer();
	}

	public boolean isAudioOrVideo() {
		return isAudio() || isVideo();
	}

	/**
	 * Only the exact music id counts, so a generic ITEM or any container is neither audio nor
	 * video.
	 */
	public boolean isAudio() {
		return _upnpClassId == ITEM_MUSIC;
	}

	public boolean isVideo() {
		return _upnpClassId == ITEM_VIDEO;
	}

	public boolean isImage() {
		return _upnpClassId == ITEM_IMAGE;
	}

	@Override
	public String toString() {
		return this._title;
	}

	public String getAlbumArtURI() {
		return _albumArtURI;
	}

	public void setAlbumArtURI(String albumArtURI) {
		_albumArtURI = albumArtURI;
	}

	public String getAlbumArtURIThumbnail() {
		return _albumArtURIThumbnail;
	}

	public boolean isAlbumArtURIThumbnailJPEG() {
		return _isAlbumArtURIThumbnailJPEG;
	}

	public void setAlbumArtURIThumbnail(String albumArtURIThumbnail, boolean isJPEG) {
		_albumArtURIThumbnail = albumArtURIThumbnail;
		_isAlbumArtURIThumbnailJPEG = isJPEG;
	}

	/**
	 * Leaves the JPEG flag as it was; the two-argument overload updates both.
	 */
	public void setAlbumArtURIThumbnail(String albumArtURIThumbnail) {
		_albumArtURIThumbnail = albumArtURIThumbnail;
	}

	/**
	 * Prefers the thumbnail and falls back to the full URI, while the method below takes the
	 * opposite order; either may return null if neither URI is set.
	 */
	public String getLowestResolutionAlbumArtURI() {
		return _albumArtURIThumbnail != null ? _albumArtURIThumbnail : _albumArtURI;
	}

	public String getHighestResolutionAlbumArtURI() {
		return _albumArtURI != null ? _albumArtURI : _albumArtURIThumbnail;
	}

	public boolean hasAlbumArtURIThumbnail() {
		return _albumArtURIThumbnail != null;
	}

	/**
	 * The caller must already have opened the element tag, because attributes can only be written
	 * right after startTag. That is why id, parentID and restricted come before any child element.
	 */
	public void serialize(XmlSerializer serializer, DIDLLite.RendererOptions options) throws IOException {

		serializer.attribute(null, "id", XmlPullParserUtils.removeInvalidXmlChars(_id));
		serializer.attribute(null, "parentID", XmlPullParserUtils.removeInvalidXmlChars(_parentID));
		serializer.attribute(null, "restricted", "1");

		XmlPullParserUtils.serializeIfNotNullOrEmpty(serializer, "urn:schemas-upnp-org:metadata-1-0/upnp/", "class", getClassStringFromId(_upnpClassId));
		XmlPullParserUtils.serializeIfNotNullOrEmpty(serializer, "http://purl.org/dc/elements/1.1/", "title", XmlPullParserUtils.removeInvalidXmlChars(_title));
		// dc:creator falls back to the artist when no creator was stored.
		XmlPullParserUtils.serializeIfNotNullOrEmpty(serializer, "http://purl.org/dc/elements/1.1/", "creator", XmlPullParserUtils.removeInvalidXmlChars(_creator != null ? _creator : _artist));

		// The plain artist is written even when options turn off extended metadata.
		serializeArtist(serializer, null, _artist);

		// Null options mean every optional part is written.
		if (options == null || options.serializeExtendedMetadata) {
			serializeArtist(serializer, "Composer", _composer);
			serializeArtist(serializer, "Conductor", _conductor);
			serializeArtist(serializer, "Performer", _performer);

			if (!_isInferredAlbumArtist) // inferred album artist is not serialized
				serializeArtist(serializer, "AlbumArtist", _albumArtist);

			XmlPullParserUtils.serializeIfNotNullOrEmpty(serializer, "http://purl.org/dc/elements/1.1/", "publisher", XmlPullParserUtils.removeInvalidXmlChars(_publisher));
		}

		// The full-size URI carries a profileID only when the options supply one. The thumbnail
		// below always gets JPEG_TN or PNG_TN, depending on the flag set when it was stored.
		if (!XmlPullParserUtils.isNullOrEmpty(_albumArtURI)) {
			serializer.startTag("urn:schemas-upnp-org:metadata-1-0/upnp/", "albumArtURI");
			if(options != null) {
				String profileId = options.albumArtProfileId;
				if(profileId != null)
					serializer.attribute("urn:schemas-dlna-org:metadata-1-0/", "profileID", profileId);
			}
			serializer.text(XmlPullParserUtils.removeInvalidXmlChars(_albumArtURI));
			serializer.endTag("urn:schemas-upnp-org:metadata-1-0/upnp/", "albumArtURI");
		}

		if (!XmlPullParserUtils.isNullOrEmpty(_albumArtURIThumbnail)) {
			serializer.startTag("urn:schemas-upnp-org:metadata-1-0/upnp/", "albumArtURI");
			if(_isAlbumArtURIThumbnailJPEG)
				serializer.attribute("urn:schemas-dlna-org:metadata-1-0/", "profileID", "JPEG_TN");
			else
				serializer.attribute("urn:schemas-dlna-org:metadata-1-0/", "profileID", "PNG_TN");
			serializer.text(XmlPullParserUtils.removeInvalidXmlChars(_albumArtURIThumbnail));
			serializer.endTag("urn:schemas-upnp-org:metadata-1-0/upnp/", "albumArtURI");
		}

		XmlPullParserUtils.serializeIfNotNullOrEmpty(serializer, "urn:schemas-upnp-org:metadata-1-0/upnp/", "genre", XmlPullParserUtils.removeInvalidXmlChars(_genre));
		XmlPullParserUtils.serializeIfNotNullOrEmpty(serializer, "http://purl.org/dc/elements/1.1/", "date", XmlPullParserUtils.removeInvalidXmlChars(_date));
		XmlPullParserUtils.serializeIfNotNullOrEmpty(serializer, "http://purl.org/dc/elements/1.1/", "description", XmlPullParserUtils.removeInvalidXmlChars(_description));
		XmlPullParserUtils.serializeIfNotNullOrEmpty(serializer, "http://purl.org/dc/elements/1.1/", "longDescription", XmlPullParserUtils.removeInvalidXmlChars(_longDescription));

		// Each custom desc block appears only if it was parsed earlier and has not been removed by
		// clearCustomDesc.
		if(options == null || options.serializeCustomDesc) {
			if (_qobuzMetadata != null) {
				_qobuzMetadata.serialize(serializer);
			}
			if(_qobuzMetadata2!=null) {
				_qobuzMetadata2.serialize(serializer);
			}
			if(_tidalMetadata !=null) {
				_tidalMetadata.serialize(serializer);
			}
		}
	}

	/**
	 * Skips null or empty names, and adds a role attribute only for a non-empty role, so a plain
	 * artist is written without one.
	 */
	private void serializeArtist(XmlSerializer serializer, String role, String artist) throws IOException {
		if (XmlPullParserUtils.isNullOrEmpty(artist))
			return;

		serializer.startTag("urn:schemas-upnp-org:metadata-1-0/upnp/", "artist");
		if (!StringUtils.isEmpty(role)) {
			serializer.attribute(null, "role", XmlPullParserUtils.removeInvalidXmlChars(role));
		}
		serializer.text(XmlPullParserUtils.removeInvalidXmlChars(artist));

		serializer.endTag("urn:schemas-upnp-org:metadata-1-0/upnp/", "artist");
	}

	/**
	 * Containers use the reverse map, which returns null for an id that is not in it. The item
	 * branches read _upnpClassId, the same value serialize passes in as classId.
	 */
	private String getClassStringFromId(int classId) {
		if (isContainer()) {
			return _toContainerUpnpClassString.get(classId);
		} else if (_upnpClassId == ITEM_MUSIC) {
			return "object.item.audioItem.musicTrack";
		} else if (_upnpClassId == ITEM_VIDEO) {
			return "object.item.videoItem";
		} else if (_upnpClassId == ITEM_IMAGE) {
			return "object.item.imageItem";
		} else {
			return "object.item";
		}
	}

	/**
	 * Maps a class string to an id. Inside a container, "object.container.storageFolder" is not in
	 * the map and becomes CONTAINER. For an item, "object.item.audioItem.musicTrack" matches the
	 * audioItem prefix and becomes ITEM_MUSIC, "dummy" becomes INVALID_CLASS_ID, and any other
	 * string becomes ITEM with a warning.
	 */
	private int getClassIdFromString(String upnpClass) {
		if (isContainer()) {
			Integer classId = _toContainerUpnpClassId.get(upnpClass);
			return classId == null ? CONTAINER : classId;
		} else if (upnpClass.startsWith("object.item.audioItem"))
			return ITEM_MUSIC;
		else if (upnpClass.startsWith("object.item.videoItem"))
			return ITEM_VIDEO;
		else if (upnpClass.startsWith("object.item.imageItem"))
			return ITEM_IMAGE;
		else if (upnpClass.equals("dummy")) {
			log.warning("skipping item with invalid class: " + upnpClass);
			return INVALID_CLASS_ID;
		}

		log.warning("getClassIdFromString: unmanaged class id: " + upnpClass);
		return ITEM;
	}

	// parsing utilities

	protected void parse(XmlPullParser parser, ParseContext parseContext, String tagName) throws IOException, XmlPullParserException {

		// Throws unless the parser sits on this tag's start in the DIDL-Lite namespace, so callers
		// must position it first.
		parser.require(XmlPullParser.START_TAG, "urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/", tagName);

		handleAttributes(parser);

		// Tags that handleTag does not recognise are skipped whole, nested children included, so
		// their content cannot break this loop.
		while (nextTag(parser) == XmlPullParser.START_TAG) {
			if (!handleTag(parser, parseContext)) {
				XmlPullParserUtils.skipTag(parser, parser.getName());
			}
		}

		// Merging waits until every child is read, so artist and author tags count no matter what
		// order they came in. The final require then checks that the parser rests on the matching
		// end tag.
		commit(parseContext);

		parser.require(XmlPullParser.END_TAG, "urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/", tagName);
	}

	/**
	 * Unlike the library's nextTag, this accepts one text event of any content between tags. Any
	 * other event type after that throws.
	 */
	private static int nextTag(XmlPullParser parser) throws IOException, XmlPullParserException {
		int eventType = parser.next();
		if (eventType == XmlPullParser.TEXT)
			eventType = parser.next();
		if (eventType != XmlPullParser.START_TAG && eventType != XmlPullParser.END_TAG) {
			throw new XmlPullParserException("expected start or end tag", parser, null);
		}
		return eventType;
	}

	/**
	 * Missing attributes become UNKNOWN_ID, so both ids are non-null after parsing.
	 */
	protected void handleAttributes(XmlPullParser parser) {
		_id = parser.getAttributeValue(null, "id");
		if (_id == null)
			_id = UNKNOWN_ID;

		_parentID = parser.getAttributeValue(null, "parentID");
		if (_parentID == null)
			_parentID = UNKNOWN_ID;
	}

	/**
	 * Records the rank of the profile stored with _albumArtURI, so handleTag can decide whether a
	 * later URI should replace it.
	 */
	private int _albumArtURIProfileId = -1;

	public static int AA_PROFILE_TN = 0;
	public static int AA_PROFILE_SM = 1;
	public static int AA_PROFILE_MED= 2;
	public static int AA_PROFILE_LRG = 3;
	public static int AA_PROFILE_UNKNOWN = 100;

	/**
	 * Ranks a profile by its suffix: "JPEG_TN" gives 0 and "JPEG_LRG" gives 3. A null, empty or
	 * unrecognised profile gives AA_PROFILE_UNKNOWN, which ranks above every known size.
	 */
	private static int getAAProfile(String profileId) {
		if (!StringUtils.isEmpty(profileId)) {
			if (profileId.endsWith("_TN"))
				return AA_PROFILE_TN;
			else if (profileId.endsWith("_SM"))
				return AA_PROFILE_SM;
			else if (profileId.endsWith("_MED"))
				return AA_PROFILE_MED;
			else if (profileId.endsWith("_LRG"))
				return AA_PROFILE_LRG;
		}

		return AA_PROFILE_UNKNOWN;
	}

	protected boolean handleTag(XmlPullParser parser, ParseContext parseContext) throws IOException, XmlPullParserException {
		switch (parser.getName()) {
			case "class":
				_upnpClassId = getClassIdFromString(parser.nextText());
				break;
			case "title": {
				String title = parser.nextText();
				if (!title.isEmpty()) {
					_title = title;
				}
				break;
			}

			// A valid URI replaces the stored one only at a strictly higher rank. For example,
			// JPEG_TN (0) followed by JPEG_LRG (3) keeps the LRG URI, a later URI with no profile
			// (100) replaces it, and a second URI of equal rank leaves the first in place.
			case "albumArtURI": {
				String profileId = parser.getAttributeValue(null, "profileID");
				String thisAlbumArtURI = parser.nextText().trim(); // remove surrounding whitespace

				if (!thisAlbumArtURI.isEmpty()) {

					// skip invalid URLs
					try {
						// The URL is built only to validate the text; a MalformedURLException
						// drops the value before it can set either the full URI or the thumbnail.
						new URL(thisAlbumArtURI);

						int newProfileId = getAAProfile(profileId);
						if (_albumArtURI == null || newProfileId > _albumArtURIProfileId) {
							_albumArtURI = thisAlbumArtURI;
							_albumArtURIProfileId = newProfileId;
						}

						// Only the first _TN URI becomes the thumbnail, and it counts as JPEG only
						// when the profile is exactly "JPEG_TN".
						if (_albumArtURIThumbnail == null) {
							if (newProfileId == AA_PROFILE_TN) {
								_isAlbumArtURIThumbnailJPEG = "JPEG_TN".equals(profileId);
								_albumArtURIThumbnail = thisAlbumArtURI;
							}
						}
					} catch (MalformedURLException e) {
						log.warning("handleTag: invalid URL: " + e);
					}
				}
				break;
			}

			// Turned into an Artist with the AlbumArtist role, so commitArtistInfo handles it
			// together with role-tagged artist entries; unlike the artist case, it is added
			// without a duplicate check.
			case "albumArtist": {
				String name = parser.nextText();
				if (!name.isEmpty()) {
					parseContext.artists.add(new Artist("AlbumArtist", name));
				}
				break;
			}

			case "artist": {
				Artist artist = new Artist(parser);
				// skip duplicate artists
				if(!parseContext.artists.contains(artist))
					parseContext.artists.add(artist);
				break;
			}

			case "creator": {
				parseContext.creators.add(new Creator(parser));
				break;
			}

			case "author": {
				parseContext.authors.add(new Author(parser));
				break;
			}

			// Joins distinct genres with "; ". "Rock" then "Pop" gives "Rock; Pop", and a later
			// "Rock" is dropped. The test finds substrings, so "Rock" after "Folk Rock" is also
			// dropped.
			case "genre": {
				String genre = parser.nextText();
				if (_genre.isEmpty()) {
					_genre = genre;
				} else {
					if (!_genre.contains(genre)) { // skip duplicated genres
						_genre += "; " + genre;
					}
				}
				break;
			}

			// For "2015-06-01", the first four characters give 2015. For "June 2015", "June" does
			// not parse, so the text after the last space gives 2015. A date shorter than four
			// characters leaves _year as it was.
			case "date": {
				String date = parser.nextText();
				if (!date.isEmpty()) {
					_date = date;

                    if(_date.length() >= 4) {
                        _year = NetFileUtils.parseInt(_date.substring(0, 4), false);
                        if (_year == null) { // space separated year at the end, as in "June 2015"
                            int idx = _date.lastIndexOf(' ');
                            if (idx != -1)
                                _year = NetFileUtils.parseInt(_date.substring(idx + 1), false);
                        }
                    }

                    if (_year == null)
						log.warning("cannot extract year from date: " + _date);
				}
				break;
			}

			case "publisher": {
				String publisher = parser.nextText();
				if (!publisher.isEmpty()) {
					_publisher = publisher;
				}
				break;
			}

			case "description":
				_description = parser.nextText();
				break;

			case "longDescription":
				_longDescription = parser.nextText();
				break;

			// Desc blocks without an id, or with an id handleDescTag does not recognise, are not
			// parsed and go straight to skipTag.
			case "desc": {
				String id = parser.getAttributeValue(null, "id");
				if (id != null) {
					handleDescTag(parser, id);
                }
                XmlPullParserUtils.skipTag(parser, "desc");
				break;
			}

			default:
				return false;
		}

		return true;
	}

	/**
	 * Returns true when the id is recognised; a later desc with the same id replaces the earlier
	 * parsed object.
	 */
	protected boolean handleDescTag(XmlPullParser parser, String id) throws IOException, XmlPullParserException {
		if (id == null)
			return false;

		switch(id)
		{
			case "qobuz":
				_qobuzMetadata = new QobuzMetadata(parser);
				return true;

			case "qobuz2":
				_qobuzMetadata2 = new QobuzWorkMetadata(parser);
				return true;

			case "tidal":
				_tidalMetadata = new TidalMetadata(parser);
				return true;

			default:
				return false;
		}
	}

	/**
	 * Only items and music-album containers merge artist data; other containers keep just the
	 * fields handleTag set directly.
	 */
	public void commit(ParseContext parseContext) {
		if (isItem() || _upnpClassId == CONTAINER_ALBUM_MUSICALBUM) {
			commitArtistInfo(parseContext);
		}
	}


	/**
	 * _composer and _performer are reset first, while _artist, _conductor and _albumArtist keep
	 * earlier values and are appended to. For example, entries (no role, "X") and ("Composer",
	 * "Y") with no album artist give artist X, composer Y and an inferred album artist X.
	 */
	public void commitArtistInfo(ParseContext parseContext) {
		_composer = null;
		_performer = null;

		// Repeated roles are joined with ", ", so composers A and B give "A, B"; a later
		// AlbumArtist entry overwrites an earlier one.
		for (Artist artist : parseContext.artists) {

			if (artist.isAlbumArtist()) {
				_albumArtist = artist.name;
			} else if (artist.isComposer()) {
				if (_composer == null)
					_composer = artist.name;
				else
					_composer += ", " + artist.name;
			} else if (artist.isPerformer()) {
				if (_performer == null)
					_performer = artist.name;
				else
					_performer += ", " + artist.name;
			} else if (artist.isConductor()) {
				if (_conductor == null)
					_conductor = artist.name;
				else
					_conductor += ", " + artist.name;
			} else if (artist.hasNoRole()) {
				if (_artist == null)
					_artist = artist.name;
				else
					_artist += ", " + artist.name;
			}
		}

		// Only the first author with the Composer role is used, and only when no artist entry
		// supplied a composer.
		if (_composer == null) {
			for (Author author : parseContext.authors) {
				if (author.isComposer()) {
					_composer = author.name;
					break;
				}
			}
		}

		// Drops any composer whose text contains "Unknown", including one joined from several
		// names.
		if (_composer != null && _composer.contains("Unknown"))
			_composer = null;

		// The artist falls back to the performer first, then to the first creator.
		if (_artist == null && _performer != null)
			_artist = _performer;

		if (_artist == null && !parseContext.creators.isEmpty())
			_artist = parseContext.creators.get(0).name;

		// now use artist as album artist fallback
		if (_albumArtist == null) {
			// Marked on both the object and the shared context, so callers can see the inference
			// after parsing.
			_isInferredAlbumArtist = true;
			parseContext.albumArtistInferred = true;

			_albumArtist = _artist; // fallback to artist
			if (_albumArtist == null) { // fallback to composer
				_albumArtist = _composer;
				if (_albumArtist == null)
					_albumArtist = UNKNOWN_ARTIST;
			}
		}

		if (_artist == null) { // fallback to album artist
			_artist = _albumArtist;
		}

		// don't return composer as artist
		if (_artist.equals(_composer)) {
			_composer = null;
		}
	}

	public static final String UNKNOWN_ARTIST = "";
	public static final String UNKNOWN_TITLE = "Unknown Title";

	/**
	 * Treats a null or empty artist as unknown.
	 */
	public boolean isUnknownArtist() {
		return StringUtils.isEmpty(_artist) || _artist.equals(UNKNOWN_ARTIST);
	}

	public boolean isUnknownTitle() {
		return _title.equals(UNKNOWN_TITLE);
	}

	public boolean isPlayable() {
		return true;
	}

	/**
	 * The first check compares identity with the shared DIDLItem.NullItem instance; a defined item
	 * must also have the music class, an artist and a title other than UNKNOWN_TITLE.
	 */
	public boolean isDefinedMusicItem() {
        return this != DIDLItem.NullItem && _upnpClassId == ITEM_MUSIC && !isUnknownArtist() && !isUnknownTitle();
	}

	public Integer getYear() {
		return _year;
	}

	public void setYear(Integer year) {
		_year = year;
	}

	/**
	 * Only audio items can be explicit; _tidalMetadata is checked before _qobuzMetadata2, so when
	 * both are present only the first decides.
	 */
	public boolean isExplicit() {
		if(isAudio()) {
			if(_tidalMetadata !=null)
				return _tidalMetadata.explicit;
			else if(_qobuzMetadata2!=null)
				return _qobuzMetadata2.explicit;
		}
		return false;
	}

	/**
	 * Afterwards serialize writes no custom desc blocks, and getQobuzWork and isTidalHiRes return
	 * their empty results.
	 */
	protected void clearCustomDesc() {
		_qobuzMetadata = null;
		_qobuzMetadata2 = null;
		_tidalMetadata = null;
	}

	public static class TidalMetadata {
		public boolean hiRes;
		public boolean explicit;

		/**
		 * Reads child elements until the parser reaches the closing tag. Each text goes through
		 * Boolean.parseBoolean, so only "true" in any letter case gives true, and unknown child
		 * tags are consumed but ignored.
		 */
		public TidalMetadata(XmlPullParser parser) throws IOException, XmlPullParserException {
			while (parser.nextTag() == XmlPullParser.START_TAG) {

				String tag = parser.getName();
				boolean field = Boolean.parseBoolean(parser.nextText());

				switch (tag) {
					case "HiRes":
						hiRes = field;
						break;
					case "explicit":
						explicit = field;
						break;
				}
			}
		}

		/**
		 * Writes a desc element whose id matches the one handleDescTag dispatches on, so a
		 * serialised block parses back into this class.
		 */
		public void serialize(XmlSerializer serializer) throws IOException {
			serializer.startTag(null, "desc");
			serializer.attribute(null, "id", "tidal");
			serializer.attribute(null, "nameSpace", DIDLObject.APP_DESC_NAMESPACE_URI);

			XmlPullParserUtils.serializeIfNotEqual(serializer, null, "HiRes", Boolean.valueOf(hiRes), Boolean.valueOf(false));
			XmlPullParserUtils.serializeIfNotEqual(serializer, null, "explicit", Boolean.valueOf(explicit), Boolean.valueOf(false));

			serializer.endTag(null, "desc");
		}
	}

	public static class QobuzMetadata {
		public String maximumSamplingRate;
		public String maximumBitDepth;

		/**
		 * Both values are kept as raw text, with no numeric parsing; unknown child tags are read
		 * and discarded.
		 */
		public QobuzMetadata(XmlPullParser parser) throws IOException, XmlPullParserException {
			while (parser.nextTag() == XmlPullParser.START_TAG) {
				String tag = parser.getName();
				String field = parser.nextText();

				switch (tag) {
					case "maximumSamplingRate":
						maximumSamplingRate = field;
						break;
					case "maximumBitDepth":
						maximumBitDepth = field;
						break;
				}
			}
		}

		public void serialize(XmlSerializer serializer) throws IOException {
			serializer.startTag(null, "desc");
			serializer.attribute(null, "id", "qobuz");
			serializer.attribute(null, "nameSpace", DIDLObject.APP_DESC_NAMESPACE_URI);

			XmlPullParserUtils.serializeIfNotNullOrEmpty(serializer, null, "maximumSamplingRate", maximumSamplingRate);
			XmlPullParserUtils.serializeIfNotNullOrEmpty(serializer, null, "maximumBitDepth", maximumBitDepth);

			serializer.endTag(null, "desc");
		}
	}

	public static class QobuzWorkMetadata {
		public String work;
		public boolean explicit;

		/**
		 * The work title is kept as raw text, and explicit follows Boolean.parseBoolean, so any
		 * text other than "true" in some letter case gives false.
		 */
		public QobuzWorkMetadata(XmlPullParser parser) throws IOException, XmlPullParserException {
			while (parser.nextTag() == XmlPullParser.START_TAG) {
				String tag = parser.getName();
				String field = parser.nextText();

				switch (tag) {
					case "work":
						work = field;
						break;
					case "explicit":
						explicit = Boolean.parseBoolean(field);
						break;
				}
			}
		}

		/**
		 * Writes the id that handleDescTag sends to QobuzWorkMetadata, so getQobuzWork and
		 * isExplicit can read the block back after a round trip.
		 */
		public void serialize(XmlSerializer serializer) throws IOException {
			serializer.startTag(null, "desc");
			serializer.attribute(null, "id", "qobuz2");
			serializer.attribute(null, "nameSpace", DIDLObject.APP_DESC_NAMESPACE_URI);

			XmlPullParserUtils.serializeIfNotNullOrEmpty(serializer, null, "work", work);
			XmlPullParserUtils.serializeIfNotEqual(serializer, null, "explicit", Boolean.valueOf(explicit), Boolean.valueOf(false));

			serializer.endTag(null, "desc");
		}
	}

}
