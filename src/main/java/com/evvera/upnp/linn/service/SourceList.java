/*
 * Parses a SourceList XML document into Source objects in document order. It keeps all sources,
 * the visible ones, and the first Playlist and Radio source. Each Source's index is its zero-based
 * position, and getByIndex uses that index to map a device source index back to its entry.
 */
package com.evvera.upnp.linn.service;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.seamless.xml.XmlPullParserUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SourceList {
	protected static final Logger log = Logger.getLogger(SourceList.class.getName());
	private final List<Source> _sources = new ArrayList<Source>();	
	private final List<Source> _visibleOnlySources = new ArrayList<Source>();	

	private Source _playlistSource;
	private Source _radioSource;
	
	public List<Source> getList() { return _sources; }

	public List<Source> getVisibleOnlySources() { return _visibleOnlySources; }


	public Source getPlaylistSource() { return _playlistSource; }
	public Source getRadioSource() { return _radioSource; }

	public SourceList()
	{
	}
	
	public SourceList(String sourceListXMLText) throws IOException, XmlPullParserException {
		XmlPullParser parser = XmlPullParserUtils.createParser(sourceListXMLText);

		long currentIndex = 0;
		
		parser.nextTag();
		parser.require(XmlPullParser.START_TAG, "", "SourceList");
		// Each START_TAG child is handed to Source's constructor, which consumes it through its
		// end tag.
		while(parser.nextTag() == XmlPullParser.START_TAG) {
			Source source = new Source(parser);
			
			// The index counts every parsed source, hidden ones included, so it matches the
			// position in getList().
			source.setIndex(currentIndex++);
			addSource(source);
		} 
		parser.require(XmlPullParser.END_TAG, "", "SourceList");
	}
	
	public void addSource(Source source)
	{
		_sources.add(source);
		
		// Only the first source of each type is kept. A later Playlist or Radio entry is listed
		// but never becomes the shortcut.
		if(_playlistSource == null && "Playlist".equals(source.getType()))
			_playlistSource = source;
		else if (_radioSource == null && "Radio".equals(source.getType()))
			_radioSource = source;	
		
		if(source.isVisible())
			_visibleOnlySources.add(source);
	}
	public Source getByIndex(long index) {
		// The index is narrowed to int, and List.get throws IndexOutOfBoundsException outside
		// 0..size-1. VolumeControl catches that during its initial read.
		return _sources.get((int) index);
	}
	
	/**
	 * Returns the first source whose name matches exactly, or null when none does.
	 */
	public Source findFromName(String name) {
		for(Source source: _sources) {
			if(source.getName().equals(name))
				return source;
		}
		return null;
	}
}
