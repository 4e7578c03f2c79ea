/*
 * Parses an XML list whose root tag name is given by type, creating one Entry per child element in
 * document order. getItems returns their items in that same order. The one-argument constructor
 * expects a "TrackList" root; ChannelList passes "ChannelList".
 */
package com.evvera.upnp.linn.davaar;

import com.evvera.upnp.utils.didl.DIDLItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.seamless.xml.XmlPullParserUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TrackList {
	private final List<Entry> _entries;
	
    public List<DIDLItem> getItems() {
    	List<DIDLItem> ret = new ArrayList<DIDLItem>();
    	
    	for (Entry entry: _entries) {
    		if (entry.item != null)
    			ret.add(entry.item);
    	}
    	return ret;
    }

    public TrackList(String xml) throws IOException, XmlPullParserException {
       this("TrackList", xml);
    }
    
    public TrackList(String type, String xml) throws IOException, XmlPullParserException {    	
    	_entries = new ArrayList<Entry>();

    	XmlPullParser parser = XmlPullParserUtils.createParser(xml);
    	
    	// Moves to the root start tag; require then throws if its name is not type.
    	parser.nextTag();
    	
    	parser.require(XmlPullParser.START_TAG, "", type);
        Entry entry = null;
        // Each child must be an Entry element, since Entry's constructor requires that tag and
        // throws otherwise.
        while(parser.nextTag() == XmlPullParser.START_TAG ) {
            entry = new Entry(parser);
            _entries.add(entry);
        }
        parser.require(XmlPullParser.END_TAG, "", type);
    }
}
