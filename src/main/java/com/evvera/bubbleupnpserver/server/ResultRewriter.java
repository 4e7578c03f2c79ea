/*
 * Rewrites the DIDL-Lite Result of a completed media-server action, after the bridge executes it,
 * so that every URL in it points to this server's stream proxy. The host chosen depends on whether
 * the caller is remote. For music items, extra transcoded resources are also advertised: LPCM,
 * WAV, a resampled FLAC and, for the aggregate server, a bitrate-capped stream. Parsing, rewriting
 * and serializing happen in sequence. Any failure marks the invocation as failed instead of
 * passing the original answer through.
 */
package com.evvera.bubbleupnpserver.server;

import com.evvera.bubbleupnpserver.server.servlets.StreamProxyServlet;
import com.evvera.common.utils.AudioMimeTypes;
import com.evvera.common.utils.MimeTypes;
import com.evvera.common.utils.NetFileUtils;
import com.evvera.common.utils.ProxyUrlResolver;
import com.evvera.common.utils.WavUtils;
import com.evvera.jacra.ACRA;
import com.evvera.upnp.common.BadXmlException;
import com.evvera.upnp.common.DeviceException;
import com.evvera.upnp.linn.service.InfoService;
import com.evvera.upnp.utils.DlnaProfileRegistry;
import com.evvera.upnp.utils.didl.DIDLItem;
import com.evvera.upnp.utils.didl.DIDLLite;
import com.evvera.upnp.utils.didl.DIDLObject;
import com.evvera.upnp.utils.didl.Resource;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import org.fourthline.cling.bridge.ActionInterceptor;
import org.fourthline.cling.bridge.gateway.ActionResource;
import org.jupnp.model.action.ActionArgumentValue;
import org.jupnp.model.action.ActionException;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.ErrorCode;
import org.jupnp.support.model.ProtocolInfo;

public class ResultRewriter implements ActionInterceptor {
	private static final Logger log = Logger.getLogger(ResultRewriter.class.getName());
	/**
	 * Supplies the HTTP port, context path, host names and the transcoding preferences read during
	 * the rewrite.
	 */
	final Options options;

	final ProxyUrlResolver urlBuilder;

	/** The aggregate media server's rewriter, which applies its audio bitrate cap. */
	boolean superServer;

	/**
	 * Package-private; outside code gets an instance through create, which also sets superServer.
	 */
	ResultRewriter(ProxyUrlResolver urlBuilder, Options options) {
		this.urlBuilder = urlBuilder;
		this.options = options;
	}

	/**
	 * A rewriter for answers that are not executed through the bridge (the aggregate media server).
	 */
	public static ResultRewriter create(ProxyUrlResolver urlBuilder, Options options) {
		ResultRewriter rewriter = new ResultRewriter(urlBuilder, options);
		rewriter.superServer = true;
		return rewriter;
	}

	/**
	 * Builds the proxy URL for one original URL, placed under the /stream context path in the
	 * virtual folder (audio, image, video or subtitle). For DSD audio the original file extension
	 * is kept: if the original ends in .dsf and the built URL has another extension, that
	 * extension is replaced by .dsf. The result can be null, which callers treat as "drop this
	 * resource".
	 */
	private String makeStreamUrl(String hostname, String originalUrl, String virtualName, String mimeType) {
        String finalUrl = urlBuilder.buildUrl(hostname, options.getHttpPort(), String.format("%s/%s", options.makeContextPath("/stream"), virtualName),
                originalUrl, mimeType, false);

		if (mimeType != null && AudioMimeTypes.isDsdMimeType(mimeType)) {
			String extension = NetFileUtils.getFileExtension(originalUrl);
			if (extension != null && !extension.equals(NetFileUtils.getFileExtension(finalUrl))) {
				finalUrl = String.format("%s.%s", NetFileUtils.removeFileExtension(finalUrl), extension);
			}
		}

		return finalUrl;

	}

	@Override
	public void beforeExecute(ActionInvocation<Service> invocation) {
		// do nothing
	}

	@Override
	public void afterExecute(ActionInvocation<Service> invocation) {
		// Actions that already failed are left untouched.
		if (invocation.getFailure() != null) {
			return;
		}

		String actionName = invocation.getAction().getName();

		// Only actions with a Result output are rewritten; without it the action is turned into an
		// ACTION_FAILED error and reported silently.
		ActionArgumentValue<Service> result = invocation.getOutput("Result");
		if (result == null) {
			final String error = String.format("Action %s: cannot find argument Result", invocation.getAction().getName());
			log.warning(error);
			ACRA.handleSilentException(new DeviceException(invocation.getAction().getService().getDevice(), null, error));
			invocation.setFailure(new ActionException(ErrorCode.ACTION_FAILED, String.format("%s action: cannot find Result output argument", actionName)));
			return;
		}

		// Remote callers get the WAN host name, LAN callers the LAN IP address, so the stream URLs
		// are reachable from where the request came.
		boolean isRemoteIPAddress = options.isRemoteIPAddress(ActionResource.getRemoteIPAddress());

		String hostname;
        if(isRemoteIPAddress) {
            hostname = options.getWANHostname();
        }
		else
        {
            hostname = options.getLANIPAddress();
        }

		boolean isSamsungDMPAction = ActionResource.isSamsungTV();

		// Some clients, or the numeric-URL option, need an IP address instead of a name; if
		// resolution fails the host name is kept unchanged.
		if(isSamsungDMPAction || options.getUseNumericIpInStreamURL()) {
			try {
				InetAddress inetAddress = InetAddress.getByName(hostname);
				hostname = inetAddress.getHostAddress();
			} catch (UnknownHostException e) {
				log.warning("failed to resolve hostname: " + e);
			}
		}

		String DIDL = (String) result.getValue();

		DIDLLite didlLite;
		try {
			didlLite = DIDLLite.create(DIDL);
		} catch (Throwable e) {
			// Errors that are not Exceptions are wrapped so BadXmlException can take them, and in
			// that case the raw DIDL is not attached.
			if (!(e instanceof Exception)) {
				e = new Exception("DIDLLite.create(): " + e);
				DIDL = null;
			}
			final BadXmlException be = new BadXmlException(invocation.getAction().getService().getDevice(),  (Exception) e, String.format("%s action", invocation.getAction().getName()), DIDL);
			log.warning(be.toString());
			invocation.setFailure(new ActionException(ErrorCode.ACTION_FAILED, String.format("%s action: cannot parse DIDL-Lite", actionName)));
			return;
		}

		boolean isPS3Action = ActionResource.isPS3Action();

		// Objects are changed in place, and didlLite is serialized afterwards. Only items with
		// resources get URL and transcode rewriting; album art is handled for every object.
		for (DIDLObject o : didlLite.getObjects()) {
			if (o.isItem()) {
				DIDLItem item = (DIDLItem) o;
				List<Resource> resources = item.getResources();

				if (resources != null) {
					if (item.getSubtitleURI() != null) {
						item.setSubtitleURI(makeStreamUrl(hostname, item.getSubtitleURI(), "subtitle", null));
					}

					// Resources whose stream URL comes back null are left out of this list, so an
					// item can end with fewer resources than it had.
					ArrayList<Resource> newResources = new ArrayList<Resource>(resources.size());
					boolean lpcmStereoPresent = false;
					boolean WAVStereoPresent = false;

					for (Resource resource : resources) {
						String virtualName;

						// The virtual folder depends on the item class and is the same for each
						// resource of an item; unknown classes fall into "audio".
						switch (o.getUpnpClassId()) {
							case DIDLObject.ITEM_MUSIC:
								virtualName = "audio";
								break;
							case DIDLObject.ITEM_IMAGE:
								virtualName = "image";
								break;
							case DIDLObject.ITEM_VIDEO:
								virtualName = "video";
								break;
							default:
								virtualName = "audio";
						}

						ProtocolInfo protocolInfo = new ProtocolInfo(resource.getProtocolInfo());

						org.jupnp.util.MimeType mimeType = null;

						// getContentFormatMimeType throws on an unparsable protocol info; the
						// URL-based guess is used then, and the mime type stays null if that fails
						// too.
						try {
							 mimeType = protocolInfo.getContentFormatMimeType();
						}
						catch (IllegalArgumentException e) {
                            // fall back to the mime type derived from the resource URI
                            String URI = resource.getURI();
                            String URIMime = MimeTypes.getMimeTypeFromUrl(URI);
                            if(URIMime != null) {
                                try {
                                    mimeType = org.jupnp.util.MimeType.valueOf(URIMime);
                                }
                                catch (IllegalArgumentException ignored) {
                                }
                            }
                        }

						String streamUrl = makeStreamUrl(hostname, resource.getURI(), virtualName,
                                mimeType == null ? null : mimeType.toStringNoParameters());

						if(streamUrl == null) {
							continue;
						}

						// A protocol info whose fourth field is "*" is replaced by the DLNA
						// profile the registry gives for the full mime type.
						if (mimeType != null && "*".equals(protocolInfo.getAdditionalInfo())) {
							resource.setProtocolInfo(DlnaProfileRegistry.getProtocolInfo(mimeType.toString()).toString());
						}

						if (DlnaProfileRegistry.MimeTypeChecks.isLpcm(mimeType)) {
							Map<String, String> parameters = mimeType.getParameters();
							// Any stereo 44.1 kHz 16-bit LPCM or WAV resource sets these flags, and a
							// later one that is not keeps them set.
							lpcmStereoPresent |= "44100".equals(parameters.get("rate")) && "2".equals(parameters.get("channels")) || resource.isStereo_44_16();
						} else if (mimeType != null && ("audio/wav".equals(mimeType.toStringNoParameters()) || "audio/x-wav".equals(mimeType.toStringNoParameters()))) {
							WAVStereoPresent |= resource.isStereo_44_16();
						}


						// The resource is changed in place, so from here on firstResource.getURI()
						// is already a proxy URL, and the format query parameters below are
						// appended to it.
						resource.setURI(streamUrl);

						newResources.add(resource);
					}

					// All generated resources are derived from the first surviving resource: its
					// duration, its sample rate and its bits per sample.
					if (o.getUpnpClassId() == DIDLObject.ITEM_MUSIC && !newResources.isEmpty()) {
						// LPCM fallback

						Resource firstResource = newResources.get(0);
						// 44100 Hz × 2 channels × 2 bytes per sample gives the byte rate of 16-bit
						// stereo CD audio.
						int bytesPerSecond = WavUtils.getBytesPerSecond(44100, 2,
                                2);
						// LPCM is added only when no 44.1 kHz stereo LPCM resource exists, and it
						// goes to the end of the list.
						if(!lpcmStereoPresent) {
							Resource r = new Resource(String.format("%s?format=s16be", firstResource.getURI()),
                                    "http-get:*:audio/L16;rate=44100;channels=2:DLNA.ORG_PN=LPCM;DLNA.ORG_OP=01;DLNA.ORG_CI=1",
							   firstResource.getDuration(),
							   44100L,
							   (long)bytesPerSecond,
							   16L,
							   2L,
							   null, 0, 0
							);
							newResources.add(r);
						}

						// The WAV fallback likewise goes to the end, and only when no 16-bit 44.1
						// kHz stereo WAV resource was found.
						if(!WAVStereoPresent) {
							String protocolInfo = String.format("http-get:*:%s:*", "audio/wav");

							Resource r = new Resource(String.format("%s?format=wav", firstResource.getURI()),
									protocolInfo,
									firstResource.getDuration(),
									44100L,
									(long)bytesPerSecond,
									16L,
									2L,
									null, 0, 0
							);
							newResources.add(r);
						}

						// add resource

						Long firstResourceSampleFrequency = firstResource.getSampleFrequency();
						if (firstResourceSampleFrequency != null) {
							int maxHiResRate = 0;
							// The rate is halved until it fits the cap. With a 48 kHz cap, 176400
							// becomes 88200 and then 44100; with a 96 kHz cap, 192000 becomes
							// 96000. A mode of 0 disables the cap.
							int highResAudioTranscodeMode = Main.getInstance().getOptions().getHighResAudioTranscodeMode();
							if (highResAudioTranscodeMode == Options.HIGH_RES_AUDIO_TRANSCODE_48) {
								maxHiResRate = 48000;
							} else if (highResAudioTranscodeMode == Options.HIGH_RES_AUDIO_TRANSCODE_96) {
								maxHiResRate = 96000;
							}

							if (maxHiResRate > 0) {
								while (firstResourceSampleFrequency > maxHiResRate) {
									firstResourceSampleFrequency /= 2;
								}
							}

							ProtocolInfo protocolInfo = new ProtocolInfo(firstResource.getProtocolInfo());
							boolean isDSF = false;

							try {
								if (protocolInfo.getContentFormatMimeType() != null)
									isDSF = AudioMimeTypes.isDsdMimeType(protocolInfo.getContentFormatMimeType().toString());
							} catch (IllegalArgumentException ignored) {
							}

							// Conversion to 16-bit applies only to DSD or 24-bit sources, and only
							// when the option is enabled.
							boolean convertTo16BitPCM = (isDSF ||
									(firstResource.getBitsPerSample() != null && firstResource.getBitsPerSample() == 24L)) &&
									Main.getInstance().getOptions().getHighResAudioTranscodeConvertTo16Bit();

							// The FLAC resource is added only when the bit depth or the sample
							// rate actually changes. Its bits are 16 when converting, 24 for DSD,
							// and otherwise the source's bits. Its byte rate is computed from
							// rate, 2 channels and bytes per sample, and stays null when the bits
							// are unknown.
							if (convertTo16BitPCM || firstResourceSampleFrequency.intValue() != firstResource.getSampleFrequency().intValue()) {
								long channels = 2L;
								Long bits = convertTo16BitPCM ? Long.valueOf(16L) :
										isDSF ? Long.valueOf(24L) : firstResource.getBitsPerSample();

								String flacUrl = String.format(Locale.ROOT, "%s?format=flac&samplerate=%d&convert16bit=%s", firstResource.getURI(),
										firstResourceSampleFrequency, convertTo16BitPCM);

								Resource r = new Resource(flacUrl, "http-get:*:audio/x-flac:*", firstResource.getDuration(),
										(long) firstResourceSampleFrequency,
										bits == null ? null :
												(long) WavUtils.getBytesPerSecond(firstResourceSampleFrequency.intValue(), (int) channels, bits.intValue() / 8),
										bits, channels, null, 0, 0);
								// Inserted at position 0 so that renderers see the resampled FLAC
								// before the original.
								newResources.add(0, r);
							}
						}

						// Audio above the aggregate media server's cap (in kbps; lossless audio is always above it,
						// lossy audio of unknown bitrate never) gets the capped transcode first.
						int maxBitrate = options.getSuperServerMaxAudioBitrate();
						// This applies only to the aggregate server and only when the cap is a
						// valid proxy bitrate. It is inserted at position 0, ahead of any FLAC
						// resource. At 64 kbps or below, Ogg is used if available and MP3
						// otherwise; the byte rate is kbps × 1000 / 8, so 128 gives 16000.
						if (superServer && StreamProxyServlet.VALID_BITRATES.contains(maxBitrate)) {
							InfoService.Details details = firstResource.getDetails();
							if (details.lossless || !options.getSuperServerMaxAudioBitrateLosslessOnly() && details.bitrate > maxBitrate)
								newResources.add(0, new Resource(String.format(Locale.ROOT, "%s?bitrate=%d", firstResource.getURI(), maxBitrate),
										String.format("http-get:*:%s:*", maxBitrate <= 64 && options.isOggTranscodingAvailable() ? "audio/x-ogg" : "audio/mpeg"),
										firstResource.getDuration(), null, maxBitrate * 1000L / 8, null, null, null, 0, 0));
						}
					}

					item.setResources(newResources);
				}
			}

			String albumArtURI = o.getAlbumArtURI();
			if (albumArtURI != null) {
				String streamUrl = makeStreamUrl(hostname, albumArtURI, "image", null);
				String finalAlbumArtUrl = streamUrl;

				// Some clients get no album art at all, although the thumbnail below is still set
				// from streamUrl. Remote calls from one specific app get a 500-pixel-wide image.
				if(isPS3Action) {
					finalAlbumArtUrl = null;
				} else if(isRemoteIPAddress && ActionResource.isAndroidBubbleUPnPAction()) {
					finalAlbumArtUrl = streamUrl + "?w=500";
				}

				o.setAlbumArtURI(finalAlbumArtUrl);

				// The thumbnail asks the proxy for a given width, for example streamUrl?w=160 when
				// the width is 160; a width of 0 or less adds no thumbnail.
				if (options.getThumbnailWidth() > 0) {
					String thumbnailProxyUrl = String.format(Locale.ROOT, "%s?w=%d", streamUrl, options.getThumbnailWidth(), true);
					o.setAlbumArtURIThumbnail(thumbnailProxyUrl);
				}
			}
		}

		// Client-specific serialization flags are taken from the current request.
		DIDLLite.RendererOptions rendererOptions = new DIDLLite.RendererOptions();
		rendererOptions.xbox360 = ActionResource.isXbox360Action();
		rendererOptions.samsungTV = isSamsungDMPAction;
		rendererOptions.serverMode = true;

		String finalResult;
		try {
			finalResult = didlLite.serialize(rendererOptions);
		} catch (Throwable e) {
			if (!(e instanceof Exception)) {
				e = new Exception("DIDLLite.serialize(): " + e);
			}
			log.warning("failed to serialize DIDL: " + e);
			ACRA.handleSilentException(new BadXmlException(invocation.getAction().getService().getDevice(), (Exception) e, String.format(
                    "%s action, serialization", invocation.getAction().getName()), DIDL));

			invocation.setFailure(new ActionException(ErrorCode.ACTION_FAILED, String.format("%s action: cannot serialize DIDL-Lite", actionName)));
			return;
		}

		// The Result output is replaced, keeping the original argument definition.
		invocation.setOutput(new ActionArgumentValue<>(result.getArgument(), finalResult));
	}
}
