/*
 * Models a media type as a type, a subtype and a read-only parameter map, parses it from
 * "type/subtype;name=value" text, and matches types that use "*" wildcards. parse splits off the
 * parameter text and hands it to parseParameter. parseParameter uses findParameterEnd to find each
 * name and returns the offset where the next parameter starts. accepts, equals and hashCode
 * compare type and subtype without regard to case, while equals and hashCode compare parameter
 * names and values exactly.
 */
package org.seamless.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Collections.EMPTY_MAP is a raw map, so assigning it to the typed parameters field needs the
 * unchecked suppression.
 */
@SuppressWarnings("unchecked")
public class MimeType {

	private String type;

	private String subtype;

	private Map<String, String> parameters;

	public MimeType() {
		this("*", "*");
	}

	public MimeType(final String type, final String subtype, final Map<String, String> parameters) {
		// A null type or subtype becomes the wildcard "*", so neither field is null after
		// construction.
		this.type = (type == null) ? "*" : type;
		this.subtype = (subtype == null) ? "*" : subtype;

		// A supplied map is copied into an unmodifiable map, so later changes to the caller's map
		// do not reach this instance, and getParameters cannot be used to change it.
		if (parameters == null) {
			this.parameters = Collections.EMPTY_MAP;
		} else {
			final Map<String, String> copy = new LinkedHashMap<String, String>();
			for (final Map.Entry<String, String> entry : parameters.entrySet()) {
				copy.put(entry.getKey(), entry.getValue());
			}
			this.parameters = Collections.unmodifiableMap(copy);
		}
	}

	public MimeType(final String type, final String subtype) {
		this(type, subtype, Collections.EMPTY_MAP);
	}

	public String getType() {
		return type;
	}

	public String getSubtype() {
		return subtype;
	}

	public Map<String, String> getParameters() {
		return parameters;
	}

	/**
	 * Determine if the current type is acceptable; i.e. the supplied type is the same or is a subtype/type.
	 *
	 * @param otherType
	 *            some other type
	 * @return true if the supplied mimetype is acceptable for this type. Null values are not acceptable.
	 */
	public boolean accepts(final MimeType otherType) {
		if (otherType == null) {
			return false;
		}

		if (type.equals("*") || otherType.type.equals("*")) {
			return true;
		}

		if (type.equalsIgnoreCase(otherType.type) && (subtype.equals("*") || otherType.subtype.equals("*"))) {
			return true;
		}

		if (type.equalsIgnoreCase(otherType.type) && subtype.equalsIgnoreCase(otherType.subtype)) {
			return true;
		}

		return false;
	}

	/**
	 * Parses a "type/subtype" string with optional ";"-separated parameters.
	 */
	public static MimeType parse(String string) {
		if (string == null) {
			throw new IllegalArgumentException("String value is null");
		}

		String parameterText = null;
		// Everything after the first ';' is treated as parameter text and the rest as the type
		// part.
		int parameterOffset = string.indexOf(";");
		if (parameterOffset > -1) {
			parameterText = string.substring(parameterOffset + 1).trim();
			string = string.substring(0, parameterOffset);
		}

		// format is type/subtype
		final String[] typeAndSubtype = StringUtils.split(string, '/');
		String type = null, subtype = null;

		if ((typeAndSubtype.length < 2) && string.equals("*")) {
			type = "*";
			subtype = "*";
		} else if (typeAndSubtype.length == 2) {
			type = typeAndSubtype[0].trim();
			subtype = typeAndSubtype[1].trim();
		} else if (typeAndSubtype.length != 2) {
			throw new IllegalArgumentException("Error parsing string: " + string);
		}

		if ((parameterText != null) && (parameterText.length() > 0)) {
			final Map<String, String> parameters = new HashMap<String, String>();
			// Each call returns an offset greater than the one it was given, so the loop always
			// ends at the text length.
			for (int offset = 0; offset < parameterText.length();) {
				offset = parseParameter(parameters, parameterText, offset);
			}
			return new MimeType(type, subtype, parameters);
		} else {
			return new MimeType(type, subtype);
		}
	}

	public static int parseParameter(final Map<String, String> parameters, final String parameterText,
			final int offset) {

		boolean insideQuotes = false;
		boolean insideEscape = false;

		// The name runs up to the first '=' or ';'. When ';' comes first, the value loop starts on
		// that ';' and stores the name with an empty value, so "a;b=1" gives a="" and then b="1".
		int index = findParameterEnd(parameterText, offset);
		final String name = parameterText.substring(offset, index).trim();

		// skip past the equal sign
		if ((index < parameterText.length()) && (parameterText.charAt(index) == '=')) {
			index++;
		}

		final StringBuilder value = new StringBuilder(parameterText.length() - index);
		for (; index < parameterText.length(); index++) {
			final char ch = parameterText.charAt(index);
			// For charset="utf-8"; q=0.5 the name is "charset" and the quotes toggle state without
			// being kept. The ';' at index 15 ends the value "utf-8" and the call returns 16; the
			// next call reads q="0.5" and returns 22, the text length.
			switch (ch) {
			// A preceding backslash makes a quote or backslash literal, and while inside quotes a
			// ';' is kept as part of the value.
			case '\"':
				if (insideEscape) {
					insideEscape = false;
					value.append(ch);
				} else {
					insideQuotes = !insideQuotes;
				}
				break;
			case ';':
				if (!insideQuotes) {
					parameters.put(name, value.toString().trim());
					return index + 1;
				}
				insideEscape = false;
				value.append(ch);
				break;
			case '\\':
				if (insideEscape) {
					insideEscape = false;
					value.append(ch);
				} else {
					insideEscape = true;
				}
				break;
			default:
				insideEscape = false;
				value.append(ch);
			}
		}

		parameters.put(name, value.toString().trim());
		return index;
	}

	protected static int findParameterEnd(final String text, final int offset) {
		// Returns the nearer of the next '=' and ';' at or after offset, or the text length when
		// neither remains.
		final int equalsIndex = text.indexOf('=', offset);
		final int semiColonIndex = text.indexOf(';', offset);

		if ((equalsIndex == -1) && (semiColonIndex == -1)) {
			return text.length();
		} else if (equalsIndex == -1) {
			return semiColonIndex;
		} else if (semiColonIndex == -1) {
			return equalsIndex;
		} else {
			return equalsIndex < semiColonIndex ? equalsIndex : semiColonIndex;
		}
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if ((o == null) || (getClass() != o.getClass())) {
			return false;
		}

		final MimeType mimeType = (MimeType) o;
		if (parameters != null ? !parameters.equals(mimeType.parameters) : mimeType.parameters != null) {
			return false;
		}
		if (!subtype.equalsIgnoreCase(mimeType.subtype)) {
			return false;
		}
		if (!type.equalsIgnoreCase(mimeType.type)) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		// Type and subtype are lowercased so that instances equal under the case-insensitive
		// equals also hash alike.
		int result = type.toLowerCase().hashCode();
		result = 31 * result + subtype.toLowerCase().hashCode();
		result = 31 * result + ((parameters != null) ? parameters.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		final StringBuilder buffer = new StringBuilder();
		buffer.append(getType()).append("/").append(getSubtype());
		if ((getParameters() != null) || (getParameters().size() > 0)) {
			for (final String key : getParameters().keySet()) {
				buffer.append(";").append(key).append("=").append(getParameters().get(key));
			}
		}
		return buffer.toString();
	}

	/**
	 * Get the base type, as a String
	 *
	 * @return the base type;&nbsp;i.e. type and subtype, but no parameters
	 */
	public String getBaseType() {
		return getType() + "/" + getSubtype();
	}
}
