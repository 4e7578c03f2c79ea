package com.evvera.upnp.utils.didl;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.seamless.xml.XmlPullParserUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * The Class LinnPlaylist.
 */
public class LinnPlaylist {

    public List<DIDLItem> getItems() {
        return _items;
    }

    /**
     * Instantiates a new linn playlist.
     */
    public LinnPlaylist() {

    }

    /**
     * Instantiates a new linn playlist.
     *
     * @param items the items
     */
    public LinnPlaylist(List<DIDLItem> items) {
        _items = items;
    }

    protected String _version = "3";

    private static final String NS_LINN = "urn:linn-co-uk/playlist";

    /**
     * Serialize.
     *
     * @return the string
     * @throws IOException          Signals that an I/O exception has occurred.
     * @throws XmlPullParserException the xml pull parser exception
     */
    public String serialize() throws IOException, XmlPullParserException {
        // Each call builds its own serializer and buffer, so serialize can be called repeatedly on
        // the same playlist without sharing writer state.
        XmlSerializer serializer = XmlPullParserUtils.createSerializer();
        StringWriter w = new StringWriter(8192);
        serializer.setOutput(w);
        XmlPullParserUtils.setSerializerIndentation(serializer, 2);

        serializer.startDocument("UTF-8", null);
        serializer.setPrefix("linn", NS_LINN);
        // The root element and its version attribute live in the linn namespace, so the prefix has
        // to be bound before the first tag is opened.
        serializer.startTag(NS_LINN, "Playlist");
        serializer.attribute(NS_LINN, "version", _version);

        for (DIDLItem item: _items) {
            serializeItem(serializer, item);
        }
        serializer.endTag(NS_LINN, "Playlist");
        serializer.endDocument();
        return w.toString();
    }

    private void serializeItem(XmlSerializer serializer, DIDLItem item) throws IOException {
        serializer.startTag(NS_LINN, "Track");

        // Each track wraps a complete DIDL-Lite document holding exactly one item, rather than one
        // shared document for the whole playlist.
        DIDLLite doc = new DIDLLite();
        doc.addObject(item);
        doc.serialize(serializer, null);

        serializer.endTag(NS_LINN, "Track");
    }

    /**
     * Instantiates a new linn playlist.
     *
     * @param xml          the xml
     * @throws IOException          Signals that an I/O exception has occurred.
     * @throws XmlPullParserException the xml pull parser exception
     */
    public LinnPlaylist(String xml) throws IOException, XmlPullParserException {
        parse(XmlPullParserUtils.createParser(xml));
    }

    /**
     * Instantiates a new linn playlist.
     *
     * @param inputStream the inputStream
     * @throws IOException          Signals that an I/O exception has occurred.
     * @throws XmlPullParserException the xml pull parser exception
     */
    public LinnPlaylist(InputStream inputStream) throws IOException, XmlPullParserException {
        parse(XmlPullParserUtils.createParser(inputStream));
    }

    /**
     * Every "item" start tag anywhere in the document becomes a DIDLItem, whatever its depth, and
     * the Track wrapper itself is not checked. The loop stops only at END_DOCUMENT.
     */
    private void parse(XmlPullParser xpp) throws  IOException, XmlPullParserException {
        DIDLObject.ParseContext ctx = new DIDLObject.ParseContext();
        int type;
        do {
            type = xpp.next();
            if (type == XmlPullParser.START_TAG) {
                String name = xpp.getName();
                if (name.equals("item")) {
                    // The parse context is reset before each item so that state from the previous
                    // track does not leak into the next one.
                    ctx.clear();
                        DIDLItem item = new DIDLItem(xpp, ctx);
                        _items.add(item);

                }
            }
        } while (type != XmlPullParser.END_DOCUMENT);
    }

    /**
     * A list passed to the constructor is kept as given, and parsed items are appended to this
     * same list.
     */
    List<DIDLItem> _items = new ArrayList<DIDLItem>();

}
