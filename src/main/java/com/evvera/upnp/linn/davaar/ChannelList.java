package com.evvera.upnp.linn.davaar;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Expected scheme:
 * <pre>
 * &lt;ChannelList&gt;
 *  &lt;Entry&gt;
 *   &lt;Id&gt;101&lt;/Id&gt;
 *   &lt;Uri&gt;http://10.1.0.13:9000/stream/101&lt;/Uri&gt;
 *   &lt;Metadata &gt;DIDL-Lite string&lt;/Metadata&gt;
 *  &lt;/Entry&gt;
 * &lt;/ChannelList&gt;
 * </pre>
 */
public class ChannelList extends TrackList  {
	/**
	 * Parses the same Entry layout as TrackList; only the root element name differs, here
	 * ChannelList.
	 */
	public ChannelList(String xml) throws IOException, XmlPullParserException {
		super("ChannelList", xml);
	}
}
