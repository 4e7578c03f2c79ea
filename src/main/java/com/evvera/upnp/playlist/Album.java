/*
 * Groups a run of playlist items under an album name, totals their durations, and takes its lookup
 * key from its first item.
 */
package com.evvera.upnp.playlist;

import com.evvera.upnp.utils.didl.DIDLItem;
import com.evvera.upnp.utils.didl.DIDLUtils;

import java.util.List;

public class Album {    
    private final String albumName;
    private final List<DIDLItem> items;
    private int duration = 0;
    private final String key;
    
    
    public Album(String albumName, List<DIDLItem> items) {
        this.albumName = albumName;
        this.items = items;
        for(DIDLItem item: items)
            duration += item.getDuration();            

        key = DIDLUtils.commonComposer(items);
    }

	public List<DIDLItem> getItems() {
		return items;
	}
	
    public String getAlbumKey() {
    	// Returns null for an empty album, and otherwise the first item's key, which Playlist uses
    	// as the map key.
    	if(items.isEmpty())
    		return null;
    	
    	return items.get(0).getAlbumKey();
    }
}
