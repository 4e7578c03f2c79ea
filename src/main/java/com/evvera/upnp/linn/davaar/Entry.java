/*
 * Builds one track from an Entry element, starting with the pull parser positioned on its start
 * tag and leaving it on the matching end tag. It reads Id, Uri and Metadata, where Metadata may be
 * escaped DIDL-Lite text or nested XML. The first DIDL item becomes the result, with its track id
 * set to Id. When no item can be obtained, it creates an empty item holding Uri as its resource.
 */
package com.evvera.upnp.linn.davaar;

import com.evvera.upnp.utils.didl.DIDLItem;
import com.evvera.upnp.utils.didl.DIDLLite;
import com.evvera.upnp.utils.didl.Resource;

import java.io.IOException;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Entry {
    private final static Logger log = Logger.getLogger(Entry.class.getName());

	/**
	 * -1 means no Id was read; the constructor throws if it is still -1 at the end.
	 */
	private int Id = -1;
	private String Uri = "";
	private String Metadata = "";
	public DIDLItem item;

	public Entry() {
	}

    public Entry(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, "", "Entry");
        DIDLLite didl = null;
        while(parser.nextTag() == XmlPullParser.START_TAG ) {
        	try {
                // nextText throws when the element has child elements. That is how nested Metadata
                // XML ends up in the catch block.
                String text = parser.nextText();
                if (parser.getName().equals("Id")) {
                	Id = Integer.parseInt(text);
                } else if (parser.getName().equals("Uri")) {
                	Uri = text;
                } else if (parser.getName().equals("Metadata") || parser.getName().equals("MetaData")) {
                	Metadata = text;
                }
        	} catch (Exception e) {
        		// Nested metadata is accepted only once Id and Uri have been read, so they must
        		// come before Metadata. Any other failure, such as a non-numeric Id, is rethrown.
        		if (Id != -1 && Uri.length() != 0) {
        			// metadata given as nested XML: parse it directly from the stream
        			// and consume the closing tag
        			didl = new DIDLLite(parser);
        			parser.next();
        			continue;
        		}
        		else
        			throw e;
        	}
        }
        parser.require(XmlPullParser.END_TAG, "", "Entry");

    	if (Id == -1)
    		throw new XmlPullParserException("missing Id element in Entry tag");
    	
    	if (didl == null) {
	    	try {
	    		// A failure here is only logged, and the code falls through to creating an empty
	    		// item.
	    		didl = DIDLLite.create(Metadata);
	    	} catch(Exception e) {
	    		log.warning(e + ": could not deserialize metadata: " + Metadata);
	    	}
    	}
    	
    	if (didl == null || didl.getItems().isEmpty()) {
    		log.warning("DIDL-Lite contained no item: creating empty item");
    		item = DIDLItem.createEmptyItem();
    		item.addResource(new Resource(Uri));
    	} else {
    		// Only the first DIDL item is used; any further items are dropped.
    		item = didl.getItems().get(0);
    	}
    	
    	item.setTrackId(Id);
    }
}
