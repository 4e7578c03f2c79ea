/*
 * One entry of a device's source list: name, type, visibility and its position in the list. The
 * parser constructor reads one Source element from its child elements. The type helpers classify
 * the source as playlist, radio, receiver or, for any other type, volume-only.
 */
package com.evvera.upnp.linn.service;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Source {
	private String Name;
	private String Type;
	private String Attributes = "";
	public String getName() { return Name; }
	public String getType() { return Type; }

	private String Visible;
	private long _index;
	public long getIndex() { return _index; }
	public void setIndex(long index) { _index = index; }
	
	
	public boolean isVisible() {
		// Only the text "1" or "true" counts as visible. Any other value, such as "0" or "false",
		// hides the source.
		return Visible.equals("1") || Visible.equals("true");
	}
	
	public Source() {
	}
	
	public Source(String name, String type, String visible, long index) {
		Name = name;
		Type = type;
		Visible = visible;
		_index = index;
	}
	
	public Source(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, "", "Source");
		// Each child must be a text-only element, because nextText() reads it. Unrecognised
		// children are read and ignored, and the loop ends on the Source end tag.
		while(parser.nextTag() == XmlPullParser.START_TAG) {
			String value = parser.nextText();
			if (parser.getName().equals("Name")) 
				Name = value ;
			else if (parser.getName().equals("Type"))
				Type = value ;
			else if (parser.getName().equals("Visible"))
				Visible = value ;
			else if (parser.getName().equals("Attributes"))
				Attributes = value;
		}		
		parser.require(XmlPullParser.END_TAG, "", "Source");	

		// Attributes is optional and defaults to "". Name, Type and Visible must all appear, or
		// parsing fails.
		if(Name == null || Type == null || Visible == null) {
			throw new XmlPullParserException("missing element in Source tag");
		}		
	}
	
	public boolean isPlaylist()
	{
		return Type.equals("Playlist");
	}
	
	public boolean isRadio()
	{
		return Type.equals("Radio");
	}
	
	public boolean isReceiver()
	{
		return Type.equals("Receiver");
	}
	
	public boolean isVolumeOnly()
	{
		// Any type other than the three named ones, including an unfamiliar type string, counts as
		// volume-only.
		return !(isPlaylist() || isRadio() || isReceiver());
	}
}
