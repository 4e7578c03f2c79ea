/*
 * Parses a URL query string into a multimap of UTF-8 decoded keys and value lists, then writes it
 * back as encoded text. The constructor fills the shared map, which getFirstValue reads and
 * toString re-encodes. Keys keep the order they first appear in, and a repeated key collects its
 * values in order.
 */
package org.seamless.query;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class QueryString {
	protected final Map<String, List<String>> values = new LinkedHashMap<String, List<String>>();

	public QueryString() {
		// empty
	}

	public QueryString(final String query) {
		if (query == null) {
			return;
		}

		// StringUtils.split drops empty tokens, so "a=1&&b=2" yields two pairs; only the first '='
		// splits, so "a=b=c" gives key "a" and value "b=c".
		for (final String keyAndValue : StringUtils.split(query, '&')) {
			String key;
			String value;
			int indexOfEqualsSymbol = keyAndValue.indexOf('=');
			if (indexOfEqualsSymbol == -1) {
				key = URLDecoder.decode(keyAndValue, StandardCharsets.UTF_8);
				// A bare key such as "flag" is stored with a null value, which getFirstValue can
				// then return.
				value = null;
			} else {
				try {
					key = URLDecoder.decode(keyAndValue.substring(0, indexOfEqualsSymbol), "UTF-8");
					value = URLDecoder.decode(keyAndValue.substring(indexOfEqualsSymbol + 1, keyAndValue.length()), "UTF-8");
				} catch (UnsupportedEncodingException e) {
					throw new IllegalStateException("Query string is not UTF-8");
				}
			}

			List<String> list = values.get(key);
			if (list == null) {
				list = new ArrayList<String>();
				values.put(key, list);
			}
			list.add(value);
		}
	}

	public String getFirstValue(final String key) {
		final List<String> keyValues = values.get(key);
		if (keyValues == null) {
			// An absent key and a key with an empty list both read as "".
			return "";
		}

		if (keyValues.size() == 0) {
			return "";
		}

		return keyValues.get(0);
	}

	@Override
	public String toString() {
		final StringBuilder buffer = new StringBuilder();
		for (final Map.Entry<String, List<String>> entry : values.entrySet()) {
			for (final String value : entry.getValue()) {
				// Null and empty values are dropped together with their key, so parsing "flag&x="
				// and printing it gives "".
				if (value == null) {
					continue;
				}

				if (value.length() == 0) {
					continue;
				}

				if (buffer.length() > 0) {
					buffer.append("&");
				}

				buffer.append(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8));
				buffer.append("=");
				buffer.append(URLEncoder.encode(value, StandardCharsets.UTF_8));
			}
		}
		return buffer.toString();
	}
}
