/*
 * Parses a metadata track list whose XML root element is named MetaDataList.
 */
package com.evvera.upnp.linn.cara;

import com.evvera.upnp.linn.davaar.TrackList;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class MetadataList extends TrackList {
    public MetadataList(String s) throws IOException, XmlPullParserException {
        super("MetaDataList", s);
    }
}
