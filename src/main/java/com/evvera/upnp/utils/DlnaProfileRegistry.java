package com.evvera.upnp.utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.jupnp.model.meta.Device;
import org.jupnp.support.model.Protocol;
import org.jupnp.support.model.dlna.DLNAProfiles;
import org.jupnp.support.model.dlna.DLNAProtocolInfo;

/**
 * Maps a mime type to its DLNA media format profile (DLNA.ORG_PN) and to the DLNA protocolInfo
 * an http-get resource of that type is announced with.
 */
public class DlnaProfileRegistry {

	/**
	 * Image profiles get IMAGE_FLAGS and every other profiled type gets MEDIA_FLAGS; the choice is
	 * made in getProtocolInfo.
	 */
	private static final String MEDIA_FLAGS = "DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000";
	private static final String IMAGE_FLAGS = "DLNA.ORG_OP=00;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=00f00000000000000000000000000000";

	/**
	 * Lower-case mime type without parameters to profile. Video and other formats whose profile
	 * depends on codec or resolution are left out: they get "*".
	 */
	private static final Map<String, DLNAProfiles> profilesByMimeType = new HashMap<>();

	static {
		profilesByMimeType.put("audio/mpeg", DLNAProfiles.MP3);
		profilesByMimeType.put("audio/l16", DLNAProfiles.LPCM);
		profilesByMimeType.put("audio/x-ms-wma", DLNAProfiles.WMAFULL);
		profilesByMimeType.put("audio/vnd.dlna.adts", DLNAProfiles.AAC_ADTS_320);
		profilesByMimeType.put("audio/mp4", DLNAProfiles.AAC_ISO_320);
		profilesByMimeType.put("image/jpeg", DLNAProfiles.JPEG_LRG);
		profilesByMimeType.put("image/png", DLNAProfiles.PNG_LRG);
	}

	public static class MimeTypeChecks {
		/**
		 * DLNA LPCM: audio/L16, with or without rate/channels parameters.
		 */
		public static boolean isLpcm(String mimeType) {
			// Matching goes through baseType, so "Audio/L16;rate=44100;channels=2" counts as LPCM
			// as well.
			return mimeType != null && baseType(mimeType).equals("audio/l16");
		}

		public static boolean isLpcm(org.jupnp.util.MimeType mimeType) {
			return mimeType != null && isLpcm(mimeType.toStringNoParameters());
		}

		public static boolean isLpcm(org.seamless.util.MimeType mimeType) {
			return mimeType != null && isLpcm(mimeType.getBaseType());
		}
	}

	private static String baseType(String mimeType) {
		int semicolon = mimeType.indexOf(';');
		// Cuts at the first ';', then trims and lower-cases, e.g. " Audio/L16 ;rate=44100" becomes
		// "audio/l16". Locale.ROOT keeps the result the same under every default locale.
		return (semicolon == -1 ? mimeType : mimeType.substring(0, semicolon)).trim().toLowerCase(Locale.ROOT);
	}

	/**
	 * The protocolInfo "http-get:*:&lt;mimeType&gt;:&lt;DLNA.ORG_PN and flags&gt;"; the fourth field is
	 * "*" when the mime type has no profile. mimeType keeps its parameters in the third field.
	 */
	public static DLNAProtocolInfo getProtocolInfo(String mimeType) {
		// mimeType must not be null, because baseType dereferences it. The lookup uses the base
		// type, while the third field below keeps mimeType exactly as given, parameters and case
		// included.
		DLNAProfiles profile = profilesByMimeType.get(baseType(mimeType));
		String additionalInfo = "*";
		if (profile != null) {
			// Only image types get IMAGE_FLAGS; audio/l16 with parameters still gets MEDIA_FLAGS.
			additionalInfo = "DLNA.ORG_PN=" + profile.getCode() + ";"
					+ (baseType(mimeType).startsWith("image/") ? IMAGE_FLAGS : MEDIA_FLAGS);
		}
		return new DLNAProtocolInfo(Protocol.HTTP_GET, "*", mimeType, additionalInfo);
	}

	/**
	 * Called for each device that joins the network. The profiles are those of the DLNA
	 * guidelines, not learnt from devices, so there is nothing to record.
	 */
	public static void register(Device device) {
	}
}
