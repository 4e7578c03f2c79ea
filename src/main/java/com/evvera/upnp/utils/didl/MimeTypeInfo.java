package com.evvera.upnp.utils.didl;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A UPnP protocolInfo "protocol:network:contentFormat:additionalInfo", for example
 * "http-get:*:audio/L16;rate=44100;channels=2:DLNA.ORG_PN=LPCM;DLNA.ORG_OP=01".
 */
public class MimeTypeInfo {

	private String protocol;
	private String network;
	private String mimeType;
	/**
	 * Content format parameters, such as ";rate=44100;channels=2", kept as written.
	 */
	private String mimeTypeParams;
	private String additionalInfo;

	public MimeTypeInfo(String protocolInfo) throws ProtocolInfoException {
		if (protocolInfo == null)
			throw new ProtocolInfoException("null protocolInfo");

		// The limit of 4 keeps any further ':' in the fourth field. For example,
		// "http-get:*:audio/mpeg:DLNA.ORG_PN=MP3" splits into http-get, *, audio/mpeg and
		// DLNA.ORG_PN=MP3.
		String[] fields = protocolInfo.trim().split(":", 4);
		// Network and additionalInfo may be empty; protocol and content format may not.
		if (fields.length != 4 || fields[0].isEmpty() || fields[2].isEmpty())
			throw new ProtocolInfoException("invalid protocolInfo: " + protocolInfo);

		protocol = fields[0];
		network = fields[1];
		int semicolon = fields[2].indexOf(';');
		mimeType = (semicolon == -1 ? fields[2] : fields[2].substring(0, semicolon)).trim();
		// The leading ';' is kept, so getContentType can simply append the parameters.
		mimeTypeParams = semicolon == -1 ? "" : fields[2].substring(semicolon);
		additionalInfo = fields[3];

		// Besides "*", the mime type needs a '/' after at least one character, so "/mpeg" and
		// "audio" are rejected.
		if (!mimeType.equals("*") && mimeType.indexOf('/') <= 0)
			throw new ProtocolInfoException("invalid mime-type in protocolInfo: " + protocolInfo);
	}

	/**
	 * The mime type without parameters, e.g. "audio/L16".
	 */
	public String getMimeType() {
		return mimeType;
	}

	/**
	 * The stored parameters stay and are appended to the new type by getContentType.
	 */
	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	/**
	 * The full third field: mime type with its parameters, e.g. "audio/L16;rate=44100;channels=2".
	 */
	public String getContentType() {
		return mimeType + mimeTypeParams;
	}

	public String getAdditionalInfo() {
		return additionalInfo;
	}

	public void setAdditionalInfo(String additionalInfo) {
		this.additionalInfo = additionalInfo;
	}

	/**
	 * Key matching a resource to a renderer protocolInfo: the lower-case mime type, so that mime
	 * type aliases can be looked up under the same keys.
	 */
	public String getKey() {
		return mimeType.toLowerCase(Locale.ROOT);
	}

	/**
	 * The name=value pairs of the fourth field (DLNA.ORG_PN, DLNA.ORG_OP, ...), in order; empty
	 * for "*". The map is a copy: write changes back with setParams.
	 */
	public Map<String, String> getParams() {
		Map<String, String> params = new LinkedHashMap<>();
		if (additionalInfo.equals("*") || additionalInfo.isEmpty())
			return params;

		for (String param : additionalInfo.split(";")) {
			int eq = param.indexOf('=');
			// Pieces without '=' or with an empty name are dropped. A repeated name keeps its last
			// value in the first name's position.
			if (eq > 0)
				params.put(param.substring(0, eq).trim(), param.substring(eq + 1).trim());
		}
		return params;
	}

	public void setParams(Map<String, String> params) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> param : params.entrySet()) {
			if (sb.length() > 0)
				sb.append(';');
			sb.append(param.getKey()).append('=').append(param.getValue());
		}
		// An empty map writes "*", which getParams reads back as empty.
		additionalInfo = sb.length() == 0 ? "*" : sb.toString();
	}

	@Override
	public String toString() {
		return protocol + ":" + network + ":" + getContentType() + ":" + additionalInfo;
	}
}
