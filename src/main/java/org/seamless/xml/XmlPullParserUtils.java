package org.seamless.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * XmlPull helpers: namespace-aware parsers and serializers (kXML 2), tag skipping and
 * conditional element writing.
 */
public class XmlPullParserUtils {

	private static final String FEATURE_INDENT_OUTPUT = "http://xmlpull.org/v1/doc/features.html#indent-output";

	public static XmlPullParser createParser() throws XmlPullParserException {
		XmlPullParser parser = new KXmlParser();
		// XmlPullParser features can only be set before input is given, so the overloads below
		// call setInput only after this.
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		return parser;
	}

	public static XmlPullParser createParser(String xml) throws XmlPullParserException {
		XmlPullParser parser = createParser();
		parser.setInput(new StringReader(xml));
		return parser;
	}

	/**
	 * The encoding is taken from the XML declaration, UTF-8 when there is none.
	 */
	public static XmlPullParser createParser(InputStream inputStream) throws XmlPullParserException {
		XmlPullParser parser = createParser();
		parser.setInput(inputStream, null);
		return parser;
	}

	public static XmlSerializer createSerializer() {
		return new KXmlSerializer();
	}

	/**
	 * kXML only knows on/off indentation: any positive value turns it on.
	 */
	public static void setSerializerIndentation(XmlSerializer serializer, int indentation) {
		serializer.setFeature(FEATURE_INDENT_OUTPUT, indentation > 0);
	}

	/**
	 * Moves the parser to the end tag of the element tag it stands on (start tag) or in (text or a
	 * child's end tag, after a handler read part of it). Does nothing when the parser is already on
	 * the end tag of tag, for example after a handler consumed the element's children.
	 */
	public static void skipTag(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
		int eventType = parser.getEventType();
		if (eventType == XmlPullParser.END_TAG && tag.equals(parser.getName()))
			return;

		int depth = parser.getDepth();
		if (eventType == XmlPullParser.END_TAG)
			depth--; // on the end tag of a child: the element's own end tag is one level up
		while (eventType != XmlPullParser.END_DOCUMENT) {
			eventType = parser.next();
			// An END_TAG reports the same depth as its START_TAG, so the first end tag at depth
			// closes the element and deeper children are passed over. On <a> at depth 2, a child's
			// </b> reports 3 and is skipped, and </a> reports 2.
			if (eventType == XmlPullParser.END_TAG && parser.getDepth() == depth)
				return;
		}
		// next() keeps returning END_DOCUMENT once it is reached, so a truncated document ends the
		// loop here instead of spinning.
		throw new XmlPullParserException("end of document while skipping " + tag, parser, null);
	}

	public static void serializeIfNotNullOrEmpty(XmlSerializer serializer, String ns, String tag, String value) throws IOException {
		if (isNullOrEmpty(value))
			return;

		serializer.startTag(ns, tag);
		serializer.text(value);
		serializer.endTag(ns, tag);
	}

	/**
	 * Writes the element only when value is set and differs from forbiddenValue (a default that
	 * need not be written).
	 */
	public static void serializeIfNotEqual(XmlSerializer serializer, String ns, String tag, Object value, Object forbiddenValue) throws IOException {
		if (value == null || value.equals(forbiddenValue))
			return;

		// A value whose toString() is empty also writes nothing, through the check in
		// serializeIfNotNullOrEmpty.
		serializeIfNotNullOrEmpty(serializer, ns, tag, value.toString());
	}

	public static boolean isNullOrEmpty(String s) {
		return s == null || s.isEmpty();
	}

	/**
	 * Escapes each '&amp;' that does not start an entity or character reference.
	 */
	public static String fixXMLEntities(String xml) {
		StringBuilder fixed = new StringBuilder(xml.length());
		for (int i = 0; i < xml.length(); i++) {
			char ch = xml.charAt(i);
			if (ch == '&' && !startsReference(xml, i)) {
				fixed.append("&amp;");
			} else {
				fixed.append(ch);
			}
		}
		return fixed.toString();
	}

	private static boolean startsReference(String xml, int ampersand) {
		int semicolon = xml.indexOf(';', ampersand);
		// Only a ';' at most 10 characters after the '&' can close a reference. In "a & b;" the
		// name is " b", which fails the pattern, so the '&' is escaped; "&lt;" is kept.
		if (semicolon == -1 || semicolon - ampersand > 10)
			return false;

		String name = xml.substring(ampersand + 1, semicolon);
		return name.matches("lt|gt|amp|apos|quot|#[0-9]+|#x[0-9a-fA-F]+");
	}

	/**
	 * Drops the characters XML 1.0 does not allow (control characters, lone surrogates, U+FFFE
	 * and U+FFFF), which the serializer would otherwise write out as a broken document. Null
	 * stays null.
	 */
	public static String removeInvalidXmlChars(String s) {
		if (s == null)
			return null;

		// valid stays null until the first invalid character, so an input with nothing to drop is
		// returned as the same string.
		StringBuilder valid = null;
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			boolean ok;
			// A well-formed surrogate pair is kept as a unit. A lone surrogate falls through to
			// the check below and is dropped.
			if (Character.isHighSurrogate(ch) && i + 1 < s.length() && Character.isLowSurrogate(s.charAt(i + 1))) {
				if (valid != null)
					valid.append(ch).append(s.charAt(i + 1));
				i++;
				continue;
			}
			// The upper bound of 0xFFFD excludes U+FFFE and U+FFFF.
			ok = ch == 0x9 || ch == 0xA || ch == 0xD || (ch >= 0x20 && ch <= 0xFFFD && !Character.isSurrogate(ch));
			if (!ok && valid == null) {
				valid = new StringBuilder(s.length());
				// The prefix before the first invalid character was all valid, so it is copied in
				// one step.
				valid.append(s, 0, i);
			} else if (ok && valid != null) {
				valid.append(ch);
			}
		}
		return valid == null ? s : valid.toString();
	}
}
