package com.evvera.upnp.utils.didl;

import com.evvera.common.utils.NetFileUtils;
import com.evvera.common.utils.TimeFormat;
import com.evvera.common.utils.MimeTypes;
import com.evvera.upnp.linn.service.InfoService;
import com.evvera.upnp.utils.DlnaProfileRegistry;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.seamless.xml.XmlPullParserUtils;
import org.jupnp.support.model.dlna.DLNAAttribute;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * The Class Resource.
 */
public class Resource {

	/** The log. */
	static private final Logger log = Logger.getLogger(Resource.class.getName());

	/**
	 *
	 * Invalid uri.
	 */
	static public class InvalidUriException extends Exception {

		/**
		 * Instantiates a new invalid uri exception.
		 *
		 * @param s
		 *            the s
		 */
		public InvalidUriException(String s) {
			super(s);
		}
	}

	/** The image width comparator. */
	static public Comparator<Resource> IMAGE_WIDTH_COMPARATOR = Comparator.comparingInt(Resource::getResolutionWidth);

	/** The URI. */
	private String _uri;

	/**
	 * Instantiates a new resource.
	 */
	public Resource() {
	}

	/**
	 * Instantiates a new resource.
	 *
	 * @param uri
	 *            the uri
	 */
	public Resource(String uri) {
		_uri = uri;
	}

	/**
	 * Instantiates a new resource.
	 *
	 * @param uri
	 *            the uri
	 * @param protocolInfo
	 *            the protocol info
	 * @param duration
	 *            the duration
	 * @param frequency
	 *            the frequency
	 * @param bitrate
	 *            the bitrate
	 * @param sampleDepth
	 *            the sample depth
	 * @param nrChannels
	 *            the nr channels
	 * @param size
	 *            the size
	 * @param width
	 *            the width
	 * @param height
	 *            the height
	 */
	public Resource(String uri, String protocolInfo, long duration, Long frequency, Long bitrate, Long sampleDepth, Long nrChannels, Long size, int width, int height) {
		_uri = uri;
		_protocolInfo = protocolInfo;
		_duration = duration;
		_sampleFrequency = frequency;
		_bitrate = bitrate;
		_bitsPerSample = sampleDepth;
		_nrAudioChannels = nrChannels;
		_size = size;
		_resolutionWidth = width;
		_resolutionHeight = height;
	}

	/**
	 * Clone object.
	 *
	 * @return the resource
	 */
	public Resource cloneObject() {
		return new Resource(_uri, _protocolInfo, _duration, _sampleFrequency, _bitrate, _bitsPerSample, _nrAudioChannels, _size, _resolutionWidth, _resolutionHeight);
	}

	/** The _protocol info. */
	private String _protocolInfo;

	/** The _resolution width. */
	private int _resolutionWidth;

	/** The _resolution height. */
	private int _resolutionHeight;

	/** The _bits per sample. */
	private Long _bitsPerSample;

	/** The _bitrate. */
	private Long _bitrate;

	/** The _sample frequency. */
	private Long _sampleFrequency;

	/** The _nr audio channels. */
	private Long _nrAudioChannels;

	/** The _size. */
	private Long _size;

	/** The _duration. */
	private long _duration = 0;

	/**
	 * Instantiates a new resource.
	 *
	 * @param parser
	 *            the parser
	 * @throws InvalidUriException
	 *             the invalid uri exception
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 * @throws XmlPullParserException
	 *             the xml pull parser exception
	 */
	public Resource(XmlPullParser parser) throws InvalidUriException, IOException, XmlPullParserException {
		// Attributes are read before nextText, because nextText moves the parser past the start
		// tag. Unparseable or out-of-range numeric attributes end up null and do not abort the
		// parse.
		_protocolInfo = parser.getAttributeValue(null, "protocolInfo");
		String strBitsPerSample = parser.getAttributeValue(null, "bitsPerSample");
		if (strBitsPerSample != null) {
			try {
				_bitsPerSample = Long.parseLong(strBitsPerSample);

				// Only depths of 1 to 32 bits are kept; anything else leaves the field null.
				if (_bitsPerSample <= 0 || _bitsPerSample > 32) {
					_bitsPerSample = null;
				}
			} catch (NumberFormatException ex) {
				log.warning("cannot parse bitsPerSample: " + strBitsPerSample);
			}
		}

		String strBitrate = parser.getAttributeValue(null, "bitrate");

		if (strBitrate != null) {
			try {
				_bitrate = Long.parseLong(strBitrate);
				// zero, negative and 0xffffffff bitrates are ignored
				if (_bitrate <= 0 || _bitrate == 0xffffffffL) {
					_bitrate = null;
				} else {
					// Values of 320 or less are treated as kbps and converted to bytes per second,
					// so 320 becomes 40000, while 321 is kept as bytes per second.
					if (_bitrate <= 320) { // small values are taken as kbps
						setBitrateKbps(_bitrate);
					}
				}
			} catch (NumberFormatException ex) {
				log.warning("cannot parse bitrate: " + strBitrate);
			}
		}

		String strSampleFrequency = parser.getAttributeValue(null, "sampleFrequency");

		if (strSampleFrequency != null) {
			try {
				_sampleFrequency = Long.parseLong(strSampleFrequency);
			} catch (NumberFormatException ex) {
				// try to parse a sampleFrequency given in kHz such as "44.1kHz"
				if (strSampleFrequency.endsWith("kHz")) {
					try {
						// A suffix of "kHz" is stripped and the rest scaled, so "44.1kHz" gives
						// 44100. If this fails, the value stays null and a warning is logged
						// below.
						_sampleFrequency = (long) (1000 * Double.parseDouble(strSampleFrequency.substring(0, strSampleFrequency.length() - 3)));
					} catch (NumberFormatException ex2) {
					}
				}

				if (_sampleFrequency == null) {
					log.warning("cannot parse sampleFrequency: " + strSampleFrequency);
				}
			}

			// This range check covers both the plain and the kHz parse paths.
			if (_sampleFrequency != null && (_sampleFrequency <= 0 || _sampleFrequency == 0xffffffffL)) {
				log.warning("invalid sampleFrequency: " + _sampleFrequency);
				_sampleFrequency = null;
			}

		}

		String strNrAudioChannels = parser.getAttributeValue(null, "nrAudioChannels");
		if (strNrAudioChannels != null) {
			try {
				_nrAudioChannels = Long.parseLong(strNrAudioChannels);
				// Only 1 to 16 channels are kept.
				if (_nrAudioChannels <= 0 || _nrAudioChannels > 16) {
					_nrAudioChannels = null;
				}
			} catch (NumberFormatException ex) {
				log.warning("cannot parse nrAudioChannels: " + strNrAudioChannels);
			}
		}

		String strSize = parser.getAttributeValue(null, "size");
		if (strSize != null) {
			try {
				_size = Long.parseLong(strSize);
				if (_size < 0) {
					_size = null;
				}
			} catch (NumberFormatException ex) {
				log.warning("cannot parse size: " + strSize);
			}
		}

		String strDuration = parser.getAttributeValue(null, "duration");
		if (strDuration != null) {
			try {
				_duration = parseDuration(strDuration);
				if (_duration < 0) {
					// A negative duration is clamped to 0, and an unparseable one leaves the
					// previous value of 0.
					_duration = 0;
				}
			} catch (Exception ex) {
				log.warning("could not parse duration: " + strDuration);
			}
		}

		String strResolution = parser.getAttributeValue(null, "resolution");
		if (!StringUtils.isEmpty(strResolution)) {
			String[] p = StringUtils.split(strResolution, 'x');
			// The separator may be a lowercase x or an uppercase X, so both "1920x1080" and
			// "1920X1080" are accepted.
			if (p.length != 2) {
				p = StringUtils.split(strResolution, 'X');
			}
			if (p.length == 2) {
				try {
					_resolutionWidth = Integer.parseInt(p[0]);
					if (_resolutionWidth < 0) {
						_resolutionWidth = 0;
					}
				} catch (NumberFormatException ex) {
					log.warning("cannot parse resolution width: " + strResolution);
				}
				try {
					_resolutionHeight = Integer.parseInt(p[1]);
					if (_resolutionHeight < 0) {
						_resolutionHeight = 0;
					}
				} catch (NumberFormatException ex) {
					log.warning("cannot parse resolution height: " + strResolution);
				}
			} else {
				log.warning("cannot parse resolution: " + strResolution);
			}
		}

		// This consumes the element text, so the parser ends positioned on the closing res tag.
		_uri = parser.nextText().trim();
		// URIs without one of these prefixes are rejected, which aborts construction of this
		// Resource.
		if (!_uri.startsWith("http") && !_uri.startsWith("tidal") && !_uri.startsWith("qobuz") && !_uri.startsWith("oh")) {
			throw new InvalidUriException(_uri);
		}

		// generic protocol info: substitute the mime type guessed from the URI file extension
		if ("http-get:*:*:*".equals(_protocolInfo) || (_protocolInfo != null && _protocolInfo.contains("application/octet-stream"))) {
			String ext = NetFileUtils.getFileExtension(_uri);
			if (ext != null) {
				String mimeType = MimeTypes.toMimeType(ext);
				if (mimeType != null) {
					String oldProtocolInfo = _protocolInfo;
					if ("http-get:*:*:*".equals(_protocolInfo)) {
						_protocolInfo = String.format("http-get:*:%s:*", mimeType);
					} else {
						// Only the octet-stream part is replaced, and the rest of the protocolInfo
						// is kept as it was.
						_protocolInfo = StringUtils.replace(_protocolInfo, "application/octet-stream", mimeType);
					}
					log.warning(String.format("substituted protocolInfo mimeType: %s => %s", oldProtocolInfo, _protocolInfo));
				}
			}
		}

	}

	/**
	 * Gets the protocol info.
	 *
	 * @return the protocol info
	 */
	public String getProtocolInfo() {
		return _protocolInfo;
	}

	/**
	 * Gets the resolution width.
	 *
	 * @return the resolution width
	 */
	public int getResolutionWidth() {
		return _resolutionWidth;
	}

	/**
	 * Gets the resolution height.
	 *
	 * @return the resolution height
	 */
	public int getResolutionHeight() {
		return _resolutionHeight;
	}

	/**
	 * Gets the bits per sample.
	 *
	 * @return the bits per sample
	 */
	public Long getBitsPerSample() {
		return _bitsPerSample;
	}

	/**
	 * Gets the bitrate in bytes per second.
	 *
	 * @return the bitrate
	 */
	public Long getBitrate() {
		return _bitrate;
	}

	/**
	 * Sets the size.
	 *
	 * @param size
	 *            in bytes
	 */
	public void setSize(Long size) {
		_size = size;
	}

	/**
	 * Gets the size.
	 *
	 * @return the size in bytes
	 */
	public Long getSize() {
		return _size;
	}

	/**
	 * Gets the bitrate kbps.
	 *
	 * @return the bitrate in kbps
	 */
	public Long getBitrateKbps() {
		// The result is converted back from bytes per second, so 40000 gives 320. Integer division
		// truncates the result.
		return _bitrate == null ? null : _bitrate * 8 / 1000;
	}

	/**
	 * Sets the bitrate.
	 *
	 * @param bitrate in bytes per second
	 */
	public void setBitrate(Long bitrate) {
		_bitrate = bitrate;
	}

	/**
	 * Sets the nr audio channels.
	 *
	 * @param nrAudioChannels
	 *            the new nr audio channels
	 */
	public void setNrAudioChannels(Long nrAudioChannels) {
		_nrAudioChannels = nrAudioChannels;
	}

	/**
	 * Sets the sample frequency.
	 *
	 * @param sampleFrequency
	 *            the new sample frequency
	 */
	public void setSampleFrequency(Long sampleFrequency) {
		_sampleFrequency = sampleFrequency;
	}

	/**
	 * Sets the bits per sample.
	 *
	 * @param bitsPerSample
	 *            the new bits per sample
	 */
	public void setBitsPerSample(Long bitsPerSample) {
		_bitsPerSample = bitsPerSample;
	}

	/**
	 * Sets the bitrate kbps.
	 *
	 * @param bitrateInKbps the new bitrate kbps
	 */
	public void setBitrateKbps(Long bitrateInKbps) {
		if(bitrateInKbps == null) {
			_bitrate = null;
		} else {
			// For example, 320 kbps becomes 40000 bytes per second.
			_bitrate = (bitrateInKbps * 1000) / 8;
		}
	}

	/**
	 * Gets the sample frequency.
	 *
	 * @return the sample frequency
	 */
	public Long getSampleFrequency() {
		return _sampleFrequency;
	}

	/**
	 * Gets the nr audio channels.
	 *
	 * @return the nr audio channels
	 */
	public Long getNrAudioChannels() {
		return _nrAudioChannels;
	}

	/**
	 * Gets the duration.
	 *
	 * @return the duration
	 */
	public long getDuration() {
		return _duration;
	}

	/**
	 * Sets the duration.
	 *
	 * @param value
	 *            the new duration
	 */
	public void setDuration(long value) {
		_duration = value;
	}

	/**
	 * Parses the duration.
	 *
	 * @param strDurationIn
	 *            the str duration in
	 * @return the number of seconds
	 * @throws Exception
	 *             if the duration cannot be parsed
	 */
	private long parseDuration(String strDurationIn) throws Exception {
		if (strDurationIn == null) {
			throw new Exception();
		}

		// The duration must be in H:M:S form with exactly three parts. Fractional seconds are
		// truncated, so "1:02:03.500" gives 3723.
		String[] p = StringUtils.split(strDurationIn, ':');
		if (p.length != 3) {
			throw new Exception();
		}
		String strSeconds = p[2];
		int ms_index = p[2].indexOf(".");

		if (ms_index != -1) {
			// drop milliseconds
			strSeconds = p[2].substring(0, ms_index);
		}

		return (Integer.parseInt(p[0]) * 3600L + Integer.parseInt(p[1]) * 60L + Integer.parseInt(strSeconds));
	}

	/**
	 * Gets the URI.
	 *
	 * @return the URI
	 */
	public String getURI() {
		return _uri;
	}

	public void setURI(String uri) {
		_uri = uri;
	}

	/**
	 * Filter resources to streamable resources.
	 *
	 * @param resources
	 *            the resources
	 * @return the filtered list
	 */
	static public List<Resource> filterResources(List<Resource> resources) {
		List<Resource> validResources = new ArrayList<Resource>();
		for (Resource res : resources) {

			String uri = res.getURI();
			if (uri == null) {
				continue;
			}

			// qobuz and tidal URIs skip the java.net.URL check, and other URIs must parse as a URL
			// to be kept. A null URI is always dropped.
			if (!uri.startsWith("qobuz") && !uri.startsWith("tidal")) {

				try {
					new URL(uri);

				} catch (MalformedURLException e) {
					log.warning("bad URL: " + uri + ": " + e);
					continue;
				}
			}

			validResources.add(res);
		}
		return validResources;
	}

	/**
	 * Gets the details.
	 *
	 * @return the details
	 */
	public InfoService.Details getDetails() {
		InfoService.Details details = new InfoService.Details();

		details.lossless = false;
		details.codec = null;

		if (_protocolInfo != null) {
			MimeTypeInfo mimeTypeInfo = null;
			try {
				mimeTypeInfo = new MimeTypeInfo(_protocolInfo);
			} catch (Exception e) {
				log.warning(e.toString());
			}

			if(mimeTypeInfo != null) {
				details.codec = MimeTypes.getFormatName(mimeTypeInfo.getMimeType());

				// Codec is reset to null when the format is "Unknown", so callers only ever see a
				// known name or null.
				if (details.codec.equals("Unknown")) {
					details.codec = null;
				}

				details.lossless = MimeTypes.isMediaMime(mimeTypeInfo.getMimeType());
			}
		}

		details.samplerate = _sampleFrequency == null ? -1 : _sampleFrequency;

		if (_bitrate == null) {
			details.bitrate = -1;
		} else {
			// For MP3, a value above 320 kbps is divided by 8. If a non-lossless bitrate is still
			// above 320 after that, it is reported as -1.
			details.bitrate = getBitrateKbps();
			// MP3 bitrates above 320 kbps are divided by 8, lossy bitrates still above 320 kbps are dropped
			if ("MP3".equals(details.codec) && details.bitrate > 320) {
				details.bitrate /= 8;
			}
			if (!details.lossless && details.bitrate > 320) {
				details.bitrate = -1;
			}

		}
		details.bitdepth = _bitsPerSample == null ? -1 : _bitsPerSample;

		return details;
	}

	public void setProtocolInfo(String protocolInfo) {
		_protocolInfo = protocolInfo;
	}

	/**
	 * Nothing is written when the URI is empty. The steps below rewrite only the emitted
	 * protocolInfo copy, never _protocolInfo itself.
	 */
	public void serialize(XmlSerializer s, DIDLLite.RendererOptions rendererOptions, String subtitleUri) throws IOException {
		if(StringUtils.isEmpty(_uri)) {
			log.warning("not serializing resource with empty or null URI");
			return;
		}
		s.startTag(null, "res");
		if (_protocolInfo != null) {
			String protocolInfo = _protocolInfo;

			try {
				if (rendererOptions != null) {
					if (rendererOptions.xbox360) {
						MimeTypeInfo mimeTypeInfo = new MimeTypeInfo(protocolInfo);
						if (mimeTypeInfo.getMimeType().toLowerCase(Locale.ROOT).startsWith("audio/l16")) {
							protocolInfo = "http-get:*:audio/L16:DLNA.ORG_PN=LPCM";
							log.info(String.format("Xbox360: substituted protocolInfo: %s => %s", _protocolInfo, protocolInfo));
						}
					}

					// The exact map, DLNA.ORG_PN, wildcard and flags options are mutually
					// exclusive, and they are checked in this order of precedence.
					if (rendererOptions.useExactProtocolMap && rendererOptions.exactProtocolInfoMap != null) {
						MimeTypeInfo mimeTypeInfo = new MimeTypeInfo(protocolInfo);
						String exactProtocolInfo =  rendererOptions.exactProtocolInfoMap.get(mimeTypeInfo.getKey());
						if(exactProtocolInfo == null) {
							log.info("trying to match a mime-type alias to an exact renderer protocolInfo");
							// If there is no exact match for the protocol key, the mime type's
							// aliases are tried as map keys, skipping the mime type itself.
							for(String alias : MimeTypes.getMimeTypeAliases(mimeTypeInfo.getMimeType())) {
								if(alias.equals(mimeTypeInfo.getMimeType())) {
									continue;
								}

								exactProtocolInfo = rendererOptions.exactProtocolInfoMap.get(alias);
								if(exactProtocolInfo != null) {
									break;
								}
							}
						}
						if (exactProtocolInfo != null) {
							protocolInfo = exactProtocolInfo;
							log.info("using exact renderer protocolInfo: " + protocolInfo);
						}
					} else if (rendererOptions.addDlnaOrgPn) {
						MimeTypeInfo mimeTypeInfo = new MimeTypeInfo(protocolInfo);

						// use wildcard if DLNA.ORG_PN not found
						DLNAAttribute attr = DlnaProfileRegistry.getProtocolInfo(mimeTypeInfo.getMimeType().toLowerCase(Locale.ROOT))
								.getAttribute(DLNAAttribute.Type.DLNA_ORG_PN);
						if (attr == null) {
							mimeTypeInfo.setAdditionalInfo("*");
						}
						else {
							mimeTypeInfo.setAdditionalInfo(String.format("DLNA.ORG_PN=%s", attr.getValue()));
						}
						protocolInfo = mimeTypeInfo.toString();
					} else if(rendererOptions.addWildcardPn) {
						final MimeTypeInfo mimeTypeInfo = new MimeTypeInfo(protocolInfo);
						mimeTypeInfo.setAdditionalInfo("*");
						protocolInfo = mimeTypeInfo.toString();
					} else if (rendererOptions.addDlnaFlags) {
						final MimeTypeInfo mimeTypeInfo = new MimeTypeInfo(protocolInfo);
						final Map<String, String> params = mimeTypeInfo.getParams();
						// Flags and operation parameters are added only when missing, so any
						// existing values are kept.
						if (!params.containsKey("DLNA.ORG_FLAGS")) {
							params.put("DLNA.ORG_FLAGS", "01700000000000000000000000000000");
						}

						if (!params.containsKey("DLNA.ORG_OP")) {
							params.put("DLNA.ORG_OP", "01");
						}

						mimeTypeInfo.setParams(params);

						// use audio/wav instead of audio/x-wav when the renderer lists audio/wav
						if (mimeTypeInfo.getMimeType().toLowerCase(Locale.ROOT).equals("audio/x-wav") && rendererOptions.supportedMimeTypes != null && rendererOptions.supportedMimeTypes.contains("audio/wav")) {
							log.warning("overriding audio/x-wav with audio/wav");
							mimeTypeInfo.setMimeType("audio/wav");
						}


						protocolInfo = mimeTypeInfo.toString();
					}

					// Mime type substitution runs after the rewrites above and parses their
					// result. The first alias the renderer lists is used.
					if (rendererOptions.supportedMimeTypes != null && rendererOptions.substituteMimeType) {
						MimeTypeInfo mimeTypeInfo = new MimeTypeInfo(protocolInfo);
						boolean containsMimeType = rendererOptions.supportedMimeTypes.contains(mimeTypeInfo.getMimeType().toLowerCase(Locale.ROOT));
						if (!containsMimeType) { // maybe the renderer reports an alias
							for (String alias : MimeTypes.getMimeTypeAliases(mimeTypeInfo.getMimeType())) {
								if (rendererOptions.supportedMimeTypes.contains(alias)) {
									log.warning(String.format("substituted protocolInfo mimeType %s => %s", mimeTypeInfo.getMimeType(), alias));
									mimeTypeInfo.setMimeType(alias);
									protocolInfo = mimeTypeInfo.toString();
									break;
								}
							}
						}
					}
				}
			} catch (ProtocolInfoException ex) {
				log.warning("bad protocol info: " + ex);
			}

			s.attribute(null, "protocolInfo", protocolInfo);
		}

		if (subtitleUri != null) {
			s.attribute("http://www.pv.com/pvns/", "subtitleFileType", "SRT");
			s.attribute("http://www.pv.com/pvns/", "subtitleFileUri", subtitleUri);
		}

		if (_bitsPerSample != null) {
			s.attribute(null, "bitsPerSample", String.valueOf(_bitsPerSample));
		}

		if (_bitrate != null) {
			s.attribute(null, "bitrate", String.valueOf(_bitrate));
		}

		if (_sampleFrequency != null) {
			s.attribute(null, "sampleFrequency", String.valueOf(_sampleFrequency));
		}

		if (_nrAudioChannels != null) {
			s.attribute(null, "nrAudioChannels", String.valueOf(_nrAudioChannels));
		}

		// A size of zero is not written out.
		if (_size != null && _size > 0) {
			s.attribute(null, "size", String.valueOf(_size));
		}

		// Resolution is written only when both dimensions are nonzero.
		if (_resolutionWidth != 0 && _resolutionHeight != 0) {
			s.attribute(null, "resolution", String.format(Locale.US, "%dx%d", _resolutionWidth, _resolutionHeight));
		}

		if (_duration > 0) {
			// Duration is emitted with a fixed ".000" fraction, and only when it is positive.
			s.attribute(null, "duration", TimeFormat.formatDuration(_duration, true, true) + ".000");
		}

		s.text(XmlPullParserUtils.removeInvalidXmlChars(_uri));
		s.endTag(null, "res");
	}

	/**
	 * This is true only for exactly 44100 Hz, 16 bits and 2 channels, and every field must be
	 * present.
	 */
	public boolean isStereo_44_16() {
		return _sampleFrequency != null && _sampleFrequency == 44100 &&
				_bitsPerSample != null && _bitsPerSample == 16 &&
				_nrAudioChannels != null && _nrAudioChannels == 2;
	}

	public String toString(boolean includeURI) {
		List<String> fields = new ArrayList<String>();
		InfoService.Details details = getDetails();
		if(details.codec != null) {
			fields.add(details.codec);
		}

		// For a lossy resource the bitrate is shown; for a lossless one the bit depth is shown
		// instead.
		if(!details.lossless) {
			if(details.bitrate != -1) {
				fields.add(String.format(Locale.ROOT, "%d kbps", details.bitrate));
			}
		} else {
			if(details.bitdepth != -1) {
				fields.add(String.format(Locale.ROOT, "%d bits", details.bitdepth));
			}
		}

		if(_nrAudioChannels != null && _nrAudioChannels > 0) {
			if(_nrAudioChannels == 1) {
				fields.add("mono");
			} else if(_nrAudioChannels == 2) {
				fields.add("stereo");
			} else {
				fields.add(String.format(Locale.ROOT, "%d channels", _nrAudioChannels));
			}
		}

		if(details.samplerate != -1) {
			fields.add(String.format(Locale.ROOT, "%d Hz", details.samplerate));
		}

		if(_resolutionHeight != 0 && _resolutionWidth != 0) {
			fields.add(String.format(Locale.ROOT, "%dx%d", _resolutionWidth, _resolutionHeight));
		}

		if(_size != null) {
			fields.add(org.apache.commons.io.FileUtils.byteCountToDisplaySize(_size));
		}

		if(includeURI && _uri != null) {
			fields.add(_uri);
		}

		return StringUtils.join(fields, ", ");
	}
}
