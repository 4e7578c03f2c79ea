/*
 * Models a DIDL-Lite media item: its album, track number, resources, subtitle link, replay-gain
 * values, external link and owner device. Parsing feeds handleTag and handleDescTag, and commit
 * then normalizes the result: it infers the class from MIME types, prunes resources by class,
 * picks album art, subtitles and the album key. serialize writes the same fields back, and
 * cloneItem copies an item by a serialize/parse round trip. The transport helpers trim a clone
 * down to one resource for a renderer, and replaceIpAddressForRemoteDevice rewrites loopback or
 * private hosts using the registry.
 */
package com.evvera.upnp.utils.didl;

import com.evvera.common.utils.AudioMimeTypes;
import com.evvera.common.utils.ImageMimeTypes;
import com.evvera.common.utils.NetFileUtils;
import com.evvera.common.utils.TimeFormat;
import com.evvera.common.utils.VideoMimeTypes;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.seamless.xml.XmlPullParserUtils;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.meta.RemoteDeviceIdentity;
import org.jupnp.model.types.UDN;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class DIDLItem extends DIDLObject
{
	private static final Logger log = Logger.getLogger(DIDLItem.class.getName());

	final public static String EXTERNAL_LINK_URL_DESC_ID = "externalLinkUrl";
	final public static String UNKNOWN_ALBUM = "";
	final public static String UNPLAYABLE_ID_SUFFIX = "unplayable_item";

	final public static String AUDIO_CAST_OBJECT_ID = "audio_cast";

	/**
	 * Needs both an audio class and this exact id, so an audio item with any other id is not
	 * treated as an audio cast.
	 */
	public boolean isAudioCast()
	{
		return isAudio()  && AUDIO_CAST_OBJECT_ID.equals(getId());
	}

	/**
	 * Shared placeholder with blank artist, title and album; it never goes through commit, so its
	 * album key keeps the field initializer.
	 */
	public static DIDLItem NullItem;

	static {
		NullItem = new DIDLItem();
		NullItem._artist = "";
		NullItem._title = "";
		NullItem._album = "";
	}

	/**
	 * Only _albumKey gets the initializer; _album starts null until parsing, a setter or commit
	 * sets it.
	 */
	protected String _album, _albumKey = UNKNOWN_ALBUM;
	/**
	 * handleTag clamps negative parsed values to -1, and serialize omits the element while it is
	 * -1.
	 */
	protected int _originalTrackNumber = -1; // optional. -1 means undefined.
	/**
	 * The first entry alone drives getFirstURI, getChannelCount, getDuration and getHashCode;
	 * commit may replace this list for image items and trims it.
	 */
	protected ArrayList<Resource> _resources = new ArrayList<Resource>();
	/**
	 * Filled from a CaptionInfoEx tag, a subtitles-support desc, the setter, or by
	 * commitSubtitleURI for video items.
	 */
	protected String _subtitleURI;

	/**
	 * Also drops the replay-gain and external-link data, so neither desc block is written
	 * afterwards; toDIDLAVTransportURI relies on this.
	 */
	@Override
	public void clearCustomDesc()
	{
		super.clearCustomDesc();
		_replayGainMetadata = null;
		_externalLinkUrl = null;
	}
	
	public String getFirstURI() {
		
		if (_resources.isEmpty())
			return "";
		
		return _resources.get(0).getURI();
	}
	
	public Long getChannelCount() {
		
		if (_resources.isEmpty())
			return null;
		
		return _resources.get(0).getNrAudioChannels();
	}	

	public long getDuration() {

		if (_resources.isEmpty())
			return 0;

		return _resources.get(0).getDuration();
	}

	/**
	 * Silently ignored when the item has no resource, because duration lives on the first
	 * resource.
	 */
	public void setDuration(long duration) {

		if (_resources.isEmpty())
			return;

		_resources.get(0).setDuration(duration);
	}

	/**
	 * A zero duration, including the no-resource case, yields an empty string rather than a
	 * formatted zero.
	 */
	public String getDurationString() {

		long msDuration = getDuration();
		return msDuration != 0 ? TimeFormat.format(msDuration) : "";
	}

	@Override
	public String toString() {
		return _title;
	}

	public DIDLItem() {}

	/**
	 * Runs commit with a fresh context so the normal defaults apply, such as a null album becoming
	 * UNKNOWN_ALBUM with a null album key.
	 */
	public static DIDLItem createEmptyItem()
	{
		DIDLItem item = new DIDLItem();
		item.commit(new ParseContext());
		return item;
	}

	public String toDIDL(DIDLLite.RendererOptions rendererOptions) throws  IOException, XmlPullParserException
	{
		DIDLLite didlLite = new DIDLLite();
		didlLite.addObject(this);
		return didlLite.serialize(rendererOptions);		
	}
	

	
	/**
	 * Only the first parsed item is returned; any further items are ignored, and null means the
	 * document had none.
	 */
	public static DIDLItem fromDIDL(String didlString) throws IOException, XmlPullParserException
	{
		DIDLLite didlLite = DIDLLite.create(didlString);
		if (didlLite.getItems().isEmpty())
			return null;
		
		return (DIDLItem) didlLite.getItems().get(0);
	}
	
	/**
	 * Deep copy by serializing with null options and parsing back. _trackId and _parent are copied
	 * by hand because the DIDL form does not carry them. A mismatch on re-serialization is only
	 * logged; the clone is still returned.
	 */
	public DIDLItem cloneItem() throws Exception
	{
		DIDLItem clone = fromDIDL(toDIDL(null));
		if (clone == null)
			throw new Exception("cannot clone didl object");
		
		clone._trackId = _trackId;
		clone._parent = _parent;
		
		// sanity check
        if (!clone.toDIDL(null).equals(toDIDL(null))) {
        	log.warning("cloned item different from original");
        	log.warning(String.format("clone: %s", clone.toDIDL(null)));
        	log.warning(String.format("original: %s", toDIDL(null)));

        }		
		
		return clone;
	}
	
	/**
	 * Works on a clone, so this item is never changed. Null options drop the thumbnail but keep
	 * album art for non-image items.
	 */
	public String toDIDLAVTransportURI(String resourceURI, DIDLLite.RendererOptions rendererOptions) throws Exception
	{
		DIDLItem clone =  cloneItem();
		clone.setOwnerUdn(null);
		clone.setDescription(null);
		clone.setLongDescription(null);
		clone.clearCustomDesc();
		
		if (rendererOptions != null && rendererOptions.stripHashFromTitle) {
			// remove '#' characters from the title
			
			clone.setTitle(StringUtils.remove(clone.getTitle(), '#'));
		}
		
		if (rendererOptions == null || !rendererOptions.sendAlbumArtThumbnail)
			clone.setAlbumArtURIThumbnail(null);

		// Reads as isImage() || (options present && !sendAlbumArt); image items always lose album
		// art, whatever the options.
		if (isImage() || rendererOptions != null && !rendererOptions.sendAlbumArt)
			clone.setAlbumArtURI(null);
		
		// Keeps only the first resource whose URI matches; if none matches, the clone keeps all
		// its resources and a warning is logged.
		ArrayList<Resource> resourceList = new ArrayList<Resource>();

		for (Resource resource : clone.getResources()) {

			if (resourceURI.equals(resource.getURI())) {
				resourceList.add(resource);
				break;
			}
		}

		if (resourceList.isEmpty())
			log.warning("toDIDLAVTransportURI: could not find resource with URL: " + resourceURI);
		else
			clone.setResources(resourceList);

		return clone.toDIDL(rendererOptions);
	}

	/**
	 * Unlike toDIDLAVTransportURI, nothing is stripped; only the resource list of the clone is
	 * replaced with the given one.
	 */
	public String toDIDL(Resource didlResource, DIDLLite.RendererOptions rendererOptions) throws Exception
	{
		DIDLItem clone = cloneItem();
		ArrayList<Resource> resources = new ArrayList<Resource>();
		resources.add(didlResource);
		clone.setResources(resources);
		return clone.toDIDL(rendererOptions);
	}

	
	public void addResource(Resource res)
	{
		_resources.add(res);
	}

	/**
	 * The first resource with a recognized MIME type decides, checked as audio, then video, then
	 * image. Resources whose protocolInfo cannot be parsed are skipped. With no match the class
	 * falls back to ITEM.
	 */
	public void inferClassIdFromMimeType()
	{
		for (Resource resource : _resources) {
			try
			{
				MimeTypeInfo mimeTypeInfo = new MimeTypeInfo(resource.getProtocolInfo());
				String mimeType = mimeTypeInfo.getMimeType();

				if (AudioMimeTypes.isAudioMimeType(mimeType)) {
					_upnpClassId = ITEM_MUSIC;
					return;
				} else if (VideoMimeTypes.isVideoMimeType(mimeType)) {
					_upnpClassId = ITEM_VIDEO;
					return;
				} else if (ImageMimeTypes.isImageMime(mimeType)) {
					_upnpClassId = ITEM_IMAGE;
					return;
				}
			} catch (ProtocolInfoException e) {
			}
		} 

		_upnpClassId = ITEM;
	}
	
	private void commitSubtitleURI()
	{
		if (_subtitleURI != null)
			return;
		
		for (Resource res: _resources) {
			
			String protocolInfo = res.getProtocolInfo();
			if (protocolInfo == null)
				continue;
		
			try
			{
				MimeTypeInfo mti = new MimeTypeInfo(protocolInfo);
				String mt = mti.getMimeType();
				if (!mt.startsWith("text/") && !mt.equals("smi/caption") && !mt.equals("application/x-srt"))
					continue;
				
				
				_subtitleURI = res.getURI();
				return;
				
			} catch (ProtocolInfoException e) {
				continue;
			}
		}		
	}

	public boolean isUnknownAlbum()
	{
		return _album == null || _album.equals(UNKNOWN_ALBUM);
	}

	@Override
	public void commit(ParseContext parseContext)
	{
		if (parseContext == null)
			parseContext = new ParseContext();

		// Only the generic ITEM class is refined, and this happens before super.commit, which then
		// sees the inferred class.
		if (_upnpClassId == ITEM)
			inferClassIdFromMimeType();
		
		super.commit(parseContext);
		
		// Image resources are spotted by a literal protocolInfo prefix and removed after the loop,
		// so the list is not changed while it is being iterated.
		if (_upnpClassId != ITEM && _upnpClassId != ITEM_IMAGE) {

			// Remove image/* resources from non-image items.
			// The first one becomes _albumArtURI if none is set

			Resource firstImageResource = null;
			List<Resource> imageResources = new ArrayList<Resource>();

			for (Resource res : _resources) {

				String pi = res.getProtocolInfo();

				if (pi == null || !pi.startsWith("http-get:*:image/"))
					continue;

				imageResources.add(res);

				if (firstImageResource == null)
					firstImageResource = res;

			}

			// Only the first image found becomes album art, and only when no album art was already
			// set.
			if (firstImageResource != null && _albumArtURI == null)
				_albumArtURI = firstImageResource.getURI();

			for (Resource resource : imageResources) {
				_resources.remove(resource);
				log.warning("removed bogus resource: " + resource.getProtocolInfo());
			}
		}
		
		// Image items keep only resources whose lowercased MIME type is an image; resources with
		// unparsable protocolInfo are dropped too.
		if (_upnpClassId == ITEM_IMAGE) {
			
			// remove non image res
			ArrayList<Resource> imageResources = new ArrayList<Resource>();
			for (Resource res : _resources) {

				try
				{
					MimeTypeInfo mti = new MimeTypeInfo(res.getProtocolInfo());
					String mt = mti.getMimeType();

					if (mt != null && ImageMimeTypes.isImageMime(mt.toLowerCase(Locale.ROOT)))
						imageResources.add(res);
					
				} catch (ProtocolInfoException e) {
				}
			} 

			_resources = imageResources;
			
			if (!_resources.isEmpty()) {
				
				if (_albumArtURI == null)
				{
					// Sorts a copy so the resource order itself is kept. It takes the first entry
					// with a nonzero width, falling back to the first sorted entry when every
					// width is zero.
					List<Resource> resources = new ArrayList<Resource>(_resources);
					
					resources.sort(Resource.IMAGE_WIDTH_COMPARATOR);
					
					Resource imageResource = resources.get(0);
					
					// search for width != 0
					for (Resource res: resources) {
						if (res.getResolutionWidth() != 0) {
							imageResource = res;
							break;
						}
					}
					_albumArtURI = imageResource.getURI();
					
				}
				
				// The first resource in list order whose protocolInfo contains JPEG_TN or PNG_TN
				// becomes the thumbnail; the flag records which format it was.
				if (_albumArtURIThumbnail == null)
				{
					for (Resource res: _resources) {
						
						String protocolInfo = res.getProtocolInfo();
						
						if (protocolInfo == null)
							continue;
						
						if (protocolInfo.contains("JPEG_TN")) {
							_albumArtURIThumbnail = res.getURI();
							_isAlbumArtURIThumbnailJPEG = true;
							break;
						}					
												
						if (protocolInfo.contains("PNG_TN")) {
							_albumArtURIThumbnail = res.getURI();
							_isAlbumArtURIThumbnailJPEG = false;
							break;
						}						
					}
				}
								
			}
		}
		else if (_upnpClassId == ITEM_VIDEO) {
			commitSubtitleURI();
		}

		_resources.trimToSize();

		if (_resources.isEmpty())
			log.warning("item has no resource: " + _title);

		if ("?".equals(_album)) // treat "?" as no album
			_album = null;

		// A missing album gives a null key. With an inferred album artist, the key hashes the
		// album alone; otherwise it hashes album and album artist concatenated.
		if (_album == null) {
			_album = UNKNOWN_ALBUM;
			_albumKey = null;
		} 

		// inferred album artist: key on the album only

		else if (parseContext.albumArtistInferred)
			_albumKey = NetFileUtils.md5Hex(_album); 

		else
			_albumKey = NetFileUtils.md5Hex(_album + _albumArtist);
	}

	@Override
	public void setParent(DIDLContainer parent)
	{
		super.setParent(parent);

		// take album artist and album key from the parent album container
		if (parent != null && parent.getUpnpClassId() == CONTAINER_ALBUM_MUSICALBUM && !StringUtils.isEmpty(parent.getAlbumArtist())) {
			_albumArtist = parent.getAlbumArtist();
			setAlbumKey(NetFileUtils.md5Hex(_album + _albumArtist));
		}
	}

	@Override
	public void setAlbumArtURI(String albumArtURI)
	{
		_albumArtURI = albumArtURI;
	}

	public void setAlbumKey(String albumKey)
	{
		this._albumKey = albumKey;
	}

	/**
	 * Compares with the resource URI as the receiver; findResource compares in the other direction
	 * and so needs a non-null argument instead.
	 */
	public Resource getResourceFromURI(String uri)
	{
		for (Resource resource : _resources)
			if (resource.getURI().equals(uri))
				return resource;

		return null;
	}

	@Override
	public boolean isPlayable()
	{
		return (_upnpClassId == ITEM_MUSIC && !_id.endsWith(UNPLAYABLE_ID_SUFFIX)) || _upnpClassId == ITEM_VIDEO || _upnpClassId == ITEM_IMAGE;
	}

	public String getAlbumKey()
	{
		return _albumKey;
	}

	public List<Resource> getResources()
	{
		return _resources;
	}

	/**
	 * Stores the given list itself, so later changes by the caller show through.
	 */
	public void setResources(ArrayList<Resource> resources)
	{
		_resources = resources;
	}

	/**
	 * Not written to DIDL, which is why cloneItem copies it by hand; -1 is the default.
	 */
	protected long _trackId = -1;

	public long getTrackId()
	{
		return _trackId;
	}

	public void setTrackId(long trackId)
	{
		this._trackId = trackId;
	}

	public String getSubtitleURI()
	{
		return _subtitleURI;
	}

	public void setSubtitleURI(String subtitleURI)
	{
		this._subtitleURI = subtitleURI;
	}

	public String getAlbum()
	{
		return _album;
	}

	public void setAlbum(String album)
	{
		this._album = album;
	}

	public int getOriginalTrackNumber()
	{
		return _originalTrackNumber;
	}

	public void setOriginalTrackNumber(int originalTrackNumber)
	{
		this._originalTrackNumber = originalTrackNumber;
	}

	/**
	 * Replay-gain values carried in a custom desc block; either value stays null when its element
	 * is absent.
	 */
	public static class ReplayGainMetadata {

		public Double trackGain, trackPeak;

		public ReplayGainMetadata(XmlPullParser parser) throws IOException, XmlPullParserException
		{

			// Reads consecutive child elements until the next event is not a start tag. Unknown
			// names are consumed and ignored.
			while (parser.nextTag() == XmlPullParser.START_TAG) {

				String name = parser.getName();
				String text = parser.nextText();

				Double value = NetFileUtils.parseDouble(text);
				switch (name) {
				case "track_gain":
					trackGain = value;
					break;

				case "track_peak":
					trackPeak = value;
					break;
				}
			}
		}

		public ReplayGainMetadata(double trackGain, double trackPeak) {
			this.trackGain = trackGain;
			this.trackPeak = trackPeak;
		}

		/**
		 * handleDescTag discards the object unless both values are present.
		 */
		public boolean isComplete()
		{
			return trackGain != null && trackPeak != null;
		}

		/**
		 * Both values go through Double.toString, so this expects a complete object, as
		 * handleDescTag and the double constructor ensure.
		 */
		public void serialize(XmlSerializer ser) throws IOException
		{
			ser.startTag(null, "desc");
			ser.attribute(null, "id", "replaygain");
			ser.attribute(null, "nameSpace", "urn:schemas-bubblesoftapps-com:BubbleUPnP/");

			XmlPullParserUtils.serializeIfNotNullOrEmpty(ser, null, "track_gain", Double.toString(trackGain));
			XmlPullParserUtils.serializeIfNotNullOrEmpty(ser, null, "track_peak", Double.toString(trackPeak));

			ser.endTag(null, "desc");
		}
	};

	private ReplayGainMetadata _replayGainMetadata;

	public ReplayGainMetadata getReplayGainMetadata()
	{
		return _replayGainMetadata;
	}

	public void setReplayGainMetadata(double trackGain, double trackPeak)
	{
		_replayGainMetadata = new ReplayGainMetadata(trackGain, trackPeak);
	}
	
	private String _externalLinkUrl;

	public String getExternalLinkUrl() {
		return _externalLinkUrl;
	}

	public void setExternalLinkUrl(String externalLinkUrl) {
		_externalLinkUrl = externalLinkUrl;
	}

	public void setOwnerUdn(String ownerUdn)
	{
		this._ownerUdn = ownerUdn;
	}

	public String getOwnerUdn()
	{
		return _ownerUdn;
	}

	/**
	 * Names the device whose registry entry replaceIpAddressForRemoteDevice uses for host
	 * rewriting; it is cleared for transport metadata.
	 */
	protected String _ownerUdn;

	public DIDLItem(XmlPullParser parser, ParseContext parseContext) throws IOException,
			XmlPullParserException
	{
		parse(parser, parseContext, "item");
	}

	@Override
	public void serialize(XmlSerializer ser, DIDLLite.RendererOptions rendererOptions) throws IOException
	{
		ser.startTag("urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/", "item");

		super.serialize(ser, rendererOptions);

		XmlPullParserUtils.serializeIfNotNullOrEmpty(ser, "urn:schemas-upnp-org:metadata-1-0/upnp/", "album", XmlPullParserUtils.removeInvalidXmlChars(_album));
		XmlPullParserUtils.serializeIfNotEqual(ser, "urn:schemas-upnp-org:metadata-1-0/upnp/", "originalTrackNumber", _originalTrackNumber,
				-1);

		// A rejected owner UDN is logged and skipped so the rest of the item still serializes.
		try {
			XmlPullParserUtils.serializeIfNotNullOrEmpty(ser, null, "ownerUdn", _ownerUdn);
		} catch (IllegalArgumentException e) {
			log.warning("failed to serialize ownerUdn: " + e);

		}
		// Subtitles are written when the options are absent or allow them and a subtitle URI
		// exists.
		boolean outputSubtitles = true;
		if (rendererOptions != null && !rendererOptions.sendSubtitles)
			outputSubtitles = false;
		else if (_subtitleURI == null)
			outputSubtitles = false;

		if (outputSubtitles) {
			// Samsung CaptionInfo tags

			ser.startTag("http://www.sec.co.kr/", "CaptionInfoEx");
			ser.attribute("http://www.sec.co.kr/", "type", "srt");
			ser.text(_subtitleURI);
			ser.endTag("http://www.sec.co.kr/", "CaptionInfoEx");

			ser.startTag("http://www.sec.co.kr/", "CaptionInfo");
			ser.attribute("http://www.sec.co.kr/", "type", "srt");
			ser.text(_subtitleURI);
			ser.endTag("http://www.sec.co.kr/", "CaptionInfo");
		}

		// Each resource gets the subtitle URI. If none of them is the subtitle file itself, an
		// extra res is added afterwards, e.g. protocolInfo "http-get:*:smi/caption:*" when
		// useSmiCaptionMimeType is set, else "http-get:*:text/srt:*".
		boolean subtitleURIFound = false;
		for (Resource resource : _resources) {
						
			resource.serialize(ser, rendererOptions, outputSubtitles ? _subtitleURI : null);
			
			if (outputSubtitles) {

				if (!subtitleURIFound)
					subtitleURIFound = resource.getURI().equals(_subtitleURI);
			}

		}
		
		if (outputSubtitles && !subtitleURIFound) {
			
			Resource resource = new Resource(_subtitleURI);
			String mt = "text/srt";
			if (rendererOptions != null && rendererOptions.useSmiCaptionMimeType)
				mt = "smi/caption";

			String protocolInfo = String.format("http-get:*:%s:*", mt);
			resource.setProtocolInfo(protocolInfo);
			resource.serialize(ser, null, null);
		}

		// Replay gain is written when the options are absent or allow it.
		if (_replayGainMetadata != null && (rendererOptions == null || rendererOptions.sendReplayGain))
			_replayGainMetadata.serialize(ser);
		
		if (_externalLinkUrl != null)
		{
			ser.startTag(null,"desc");
			ser.attribute(null, "id", EXTERNAL_LINK_URL_DESC_ID);
			ser.attribute(null, "nameSpace", "urn:schemas-bubblesoftapps-com:BubbleUPnP/");
				
			XmlPullParserUtils.serializeIfNotNullOrEmpty(ser, null, "url", _externalLinkUrl);		

			ser.endTag(null,"desc");			
		}
		
		ser.endTag("urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/", "item");
	}

	@Override
	protected boolean handleTag(XmlPullParser parser, ParseContext parseContext)
			throws IOException, XmlPullParserException
	{
		if (super.handleTag(parser, parseContext))
			return true;

		switch (parser.getName()) {
		case "album":
			// Empty album text is ignored, keeping any earlier value.
			String album = parser.nextText();
			if (album.length() > 0)
				_album = album;
			break;

		case "originalTrackNumber":
			String text = parser.nextText();

			try {
				// Negative numbers become -1; unparsable text keeps the previous value and is only
				// logged.
				_originalTrackNumber = Integer.parseInt(text);
				if (_originalTrackNumber < 0)
					_originalTrackNumber = -1;

			} catch (NumberFormatException e) {
				log.warning("cannot parse track number: " + text);
			}

			break;

		case "res":
			
			try
			{
				// A resource with an invalid URI is skipped, so the item may end up with fewer
				// resources than the XML lists.
				_resources.add(new Resource(parser));
			} catch (Resource.InvalidUriException e) {
				log.warning("skipping unsupported resource: " + e.getMessage());
			}
			break;

		case "ownerUdn":
			_ownerUdn = parser.nextText();
			break;

		case "CaptionInfoEx":
			String str = parser.nextText();
			if (str.length() > 0)
				_subtitleURI = str;
			break;

		default:
			return false;
		}
		return true;
	}

	@Override
	protected boolean handleDescTag(XmlPullParser parser, String id) throws IOException,
			XmlPullParserException
	{
		if (super.handleDescTag(parser, id))
			return true;

		if ("subtitles-support".equals(id)) {

			// Only the first child element is checked, and only srt subtitle text is kept.
			parser.nextTag();
			if (parser.getName().equals("subtitle")) {
				String fileType = parser.getAttributeValue(null, "subtitleFileType");

				if ("srt".equals(fileType)) {

					String str = parser.nextText();
					if (str.length() > 0)
						_subtitleURI = str;
				}
			}
			return true;
		}

		else if ("replaygain".equals(id)) {

			// An incomplete replay-gain block is dropped entirely.
			_replayGainMetadata = new ReplayGainMetadata(parser);
			if (!_replayGainMetadata.isComplete())
				_replayGainMetadata = null;

			return true;
		}
		else if ("externalLinkUrl".equals(id))
		{
			// The link is read as the text of the first child element.
			parser.nextTag();
			_externalLinkUrl = parser.nextText();
			return true;
		}

		return false;
	}

	public void replaceIpAddressForRemoteDevice(org.jupnp.registry.Registry registry)
	{
		if ((_ownerUdn == null) || registry == null)
			return;

		RemoteDevice rd = registry.getRemoteDevice(UDN.valueOf(_ownerUdn), true);
		if (rd == null)
			return;

		RemoteDeviceIdentity identity = rd.getIdentity();

		URL url = identity.getDescriptorURL();
		if (url == null)
			return;

		String host = url.getHost();
		if (host == null)
			return;
		// replace 127.0.0.1 or private IP addresses with the device host
		
		for (Resource resource : _resources) {
			if (isReplaceableURI(resource.getURI()))
				resource.setURI(DIDLItem.replaceURLHost(resource.getURI(), host));
		}

		
		if (isReplaceableURI(_albumArtURI))
			_albumArtURI = replaceURLHost(_albumArtURI, host);
		
		if (isReplaceableURI(_albumArtURIThumbnail))
			_albumArtURIThumbnail = replaceURLHost(_albumArtURIThumbnail, host);

		if (isReplaceableURI(_subtitleURI))
			_subtitleURI = replaceURLHost(_subtitleURI, host);
	}

	private boolean isReplaceableURI(String str) {
		
		if (str == null)
			return false;
		
		try {
			
			URI uri = new URI(str);
			if (uri.getScheme() == null || !uri.getScheme().startsWith("http"))
				return false;
			
			String host = new URI(str).getHost();
			
			return "127.0.0.1".equals(host) || NetFileUtils.isPrivateIp(host);
			
		} catch (Exception e) {
			log.severe("Bad URI: " + e);
			return false;
		}
	}

	private static String replaceURLHost(String str, String host)
	{
		try
		{
			URL url = new URL(str);
			url = new URL(url.getProtocol(), host, url.getPort(), url.getFile());
			return url.toString();
		} catch (MalformedURLException e) {
			log.warning("replaceURLHost failed: " + e);
			return str;
		}
	}

	/**
	 * Prefers the explicit track number. Otherwise it parses a number from the title through
	 * DIDLUtils, and returns -1 when none is found.
	 */
	public int inferTrackNumber()
	{
		if (_originalTrackNumber != -1)
			return _originalTrackNumber;

		Integer res = DIDLUtils.parseNumberWithSeparators(_title);
		return res == null ? -1 : (int) res;
	}

	/**
	 * Hashes title, album artist, artist, album and track number as one string, plus the first
	 * resource's duration when there is one.
	 */
	public int getHashCode()
	{
		String str = _title + _albumArtist + _artist + _album + _originalTrackNumber;
		if (!_resources.isEmpty())
			str += _resources.get(0).getDuration();

		return str.hashCode();
	}

	public Resource findResource(String resourceUrl) {
		
		for (Resource resource : getResources()) {
			if (resourceUrl.equals(resource.getURI()))
				return resource;
		}
		
		return null;
	}

	/**
	 * Matches only these two exact, case-sensitive spellings of the album name.
	 */
	public boolean isSHOUTcast() {
		
		return SHOUTCAST_ALBUM_NAME.equals(_album) || "Shoutcast".equals(_album);
	}
	
	final public static String SHOUTCAST_ALBUM_NAME = "SHOUTcast";
}
