/*
 * Holds an ordered list of DIDL items, an index from track id to item, the selected item and the
 * transport state, and notifies listeners of changes to each. Every change to the items rebuilds a
 * grouping into albums, and in shuffle mode adds a shuffled copy of the new items to a separate
 * list. A listener gets the current items, the selected item and the state as soon as it is added.
 */
package com.evvera.upnp.playlist;

import com.evvera.upnp.linn.LinnPlayback.TransportState;
import com.evvera.upnp.utils.didl.DIDLItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.logging.Logger;

/**
 * This class is used to maintain the playlist state in com.evvera.upnp.common.AbstractRenderer.
 */
public class Playlist {
	private static final Logger logger = Logger.getLogger(Playlist.class.getName());
	/**
	 * The methods do nothing by default, so a subclass overrides only the events it needs.
	 */
	public static class Listener {
		public void onItemsChanged(List<DIDLItem> items) {
		}

        public void onSelectedItemChanged(DIDLItem selectedItem) {
		}
        
        public void onStateChanged(TransportState state) {
        }            
    }

	
	protected List<Listener> listeners = new ArrayList<Listener>();	
	/**
	 * Limits only appendItems; setItems does not check it.
	 */
	private int maxSize = Integer.MAX_VALUE;
	
	/**
	 * Listeners are notified even when the state has not changed.
	 */
	public void setState(TransportState state) {
		this.state = state;
		notifyStateChanged(state);
	}
	
	TransportState state = TransportState.Stopped;
	
    protected List<DIDLItem> items = new ArrayList<DIDLItem>();
	/**
	 * Keeps insertion order; a later item with the same track id replaces the earlier one.
	 */
	protected LinkedHashMap<Long, DIDLItem> itemsByTrackId = new LinkedHashMap<Long, DIDLItem>();
	
	/**
	 * NullItem stands for "nothing selected" so that listeners normally get an object rather than
	 * null.
	 */
	protected DIDLItem selectedItem = DIDLItem.NullItem;

	protected boolean albumsEnabled = true;
	
	protected boolean busy = false;
	
	public void setBusy(boolean busy) {
		this.busy = busy;
	}
	
	protected boolean changing = false;

	public void setChanging(boolean changing) {
		this.changing = changing;
	}
	
	public int size() {
		return items.size();
	}

	public DIDLItem getItem(int position) {
		return items.get(position);
	}

    /**
     * Even a listener that is already registered is sent the current items, the selected item and
     * the state.
     */
    public void addListener(Listener listener) {
        if(!listeners.contains(listener))
        	listeners.add(listener);

		listener.onItemsChanged(items);        
        listener.onSelectedItemChanged(selectedItem);
        listener.onStateChanged(state);
    }
    
    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }
	
	private void notifyStateChanged(TransportState state) {
		for(Listener listener: listeners)
			listener.onStateChanged(state);		
	}
	
	private void notifyItemsChanged(List<DIDLItem> changedItems) {
		// Both flags are set to true before the listeners run and stay true until a caller clears
		// them with setBusy or setChanging.
		setBusy(true);
		setChanging(true);
		for(Listener listener: listeners)
			listener.onItemsChanged(changedItems);		
	}
	
	private void notifySelectedItem(DIDLItem selectedItem) {
		for(Listener listener: listeners)
			listener.onSelectedItemChanged(selectedItem);		
	}

	
    public DIDLItem getSelectedItem() {
        return selectedItem;
    }

    /**
     * A null is logged but is still stored and passed on to the listeners.
     */
    public void setSelectedItem(DIDLItem newSelected) {
        if(newSelected == null)
        	logger.warning("WTF setSelectedItem: null");
        
        selectedItem = newSelected;
        notifySelectedItem(selectedItem);
    }
	
	/**
	 * An unknown id selects NullItem. The exception is id 0 with a non-empty list: the previous
	 * selection is kept, or the first item is used if there was none. Listeners are notified in
	 * every case.
	 */
	public void selectByTrackId(long trackId) {
		
		DIDLItem old = selectedItem;
		
		selectedItem = itemsByTrackId.get(trackId);

		
		if(selectedItem == null) {
			logger.warning("couldn't find item trackId = " + trackId);
			selectedItem = DIDLItem.NullItem;
			
			if(trackId == 0 && !isEmpty()) {
				selectedItem = old;				
				if(selectedItem == DIDLItem.NullItem)
					selectedItem = getItem(0);
			}
		} else
			logger.info("selected item (track id): " + selectedItem);
		
		notifySelectedItem(selectedItem);
		
	}

	public boolean selectIndex(int position) {		
		// A position past the end returns false without notifying anyone; a null element is
		// replaced by NullItem.
		if(position >= items.size())
			return false;
		
		selectedItem = items.get(position);
		
		if(selectedItem == null) {
			logger.warning("couldn't find item item at pos " + position);
			selectedItem = DIDLItem.NullItem;
		} else
			logger.info("selected item: " + selectedItem);
		
		notifySelectedItem(selectedItem);
		
		return true;
	}

    /**
     * Rebuilt by rebuildAlbums; albumEntries holds each Album followed by its own items, in
     * playlist order.
     */
    protected List<Album> albums = new ArrayList();
    protected HashMap<String, Album> albumsByKey = new HashMap();
    protected List<Object> albumEntries = new ArrayList(); // list containing both Album and DIDLItems

    /**
     * Consecutive items with equal, non-null album keys share an album. For keys A, A, B the
     * result is [A, A] and [B]. Items that are not adjacent form separate albums (A, B, A gives
     * three), and each item with a null key forms an album of its own.
     */
    public void rebuildAlbums() {
        if (!albumsEnabled)
            return;

        albums.clear();
        albumsByKey.clear();
        albumEntries.clear();

        if (items.isEmpty())
            return;


        String prevAlbumName = items.get(0).getAlbum();
        String prevAlbumKey = items.get(0).getAlbumKey();

        List<DIDLItem> currentAlbumItems = new ArrayList();
        for (int i = 0; i < items.size(); i++) {
            DIDLItem item = items.get(i);
            boolean sameAlbum = false;

            if (item.getAlbumKey() != null && item.getAlbumKey().equals(prevAlbumKey))
                sameAlbum = true;


            // An item with a null key on the first pass has no album before it to close.
            if (!sameAlbum && !currentAlbumItems.isEmpty()) {
                // new album
                addAlbum(new Album(prevAlbumName, currentAlbumItems));

                prevAlbumName = item.getAlbum();
                prevAlbumKey = item.getAlbumKey();
                currentAlbumItems = new ArrayList();
            }

            currentAlbumItems.add(item);
        }

        addAlbum(new Album(prevAlbumName, currentAlbumItems));

    }


    /**
     * If two albums share a key, the later one replaces the earlier one in albumsByKey; albums and
     * albumEntries keep both.
     */
    private void addAlbum(Album album) {
        albumEntries.add(album);
        albumEntries.addAll(album.getItems());
        albums.add(album);

        albumsByKey.put(album.getAlbumKey(), album);
    }
    
    public boolean isEmpty() {
    	return items.isEmpty();
    }


	/**
	 * The items are copied, so the caller's list is not kept. shuffledItems is emptied before the
	 * shuffled copy is added, and listeners get the caller's list.
	 */
	public void setItems(List<DIDLItem> items) {
		this.items = new ArrayList<DIDLItem>(items);
		shuffledItems.clear();
		for(DIDLItem item: items)
			this.itemsByTrackId.put(item.getTrackId(), item);

		if(shuffle) {			
			shuffleItems(items);
		}		
		
		rebuildAlbums();
		
	    notifyItemsChanged(items);
	}
	
	/**
	 * Stops as soon as the playlist reaches maxSize, and returns only the items actually added:
	 * with maxSize 10 and 8 items, appending 5 adds 2. Empty input returns at once without
	 * notifying, and a playlist that was empty selects its first item after the listeners are
	 * told.
	 */
	public List<DIDLItem> appendItems(List<DIDLItem> items) {
		List<DIDLItem> appendedItems = new ArrayList();

		if(items.isEmpty())
			return appendedItems;
		
		boolean wasEmpty = isEmpty();

		int position = size();
		for(int i = 0; i < items.size() && this.items.size() < maxSize; i++) {
			DIDLItem item = items.get(i);
			this.items.add(position++, item);

			itemsByTrackId.put(item.getTrackId(), item);

			appendedItems.add(item);
		}

		if(shuffle)
			shuffleItems(appendedItems);
		rebuildAlbums();

		notifyItemsChanged(appendedItems);			

		if(wasEmpty)
			selectIndex(0);

		return appendedItems;
	}	


	
    /**
     * The list passed in and items are left unchanged; a shuffled copy is added to the end of
     * shuffledItems.
     */
    public void shuffleItems(List<DIDLItem> items) {
        ArrayList<DIDLItem> toShuffle = new ArrayList<DIDLItem>(items);
        Collections.shuffle(toShuffle);
		this.shuffledItems.addAll(toShuffle);
        
    }

    protected boolean shuffle = false;    
    protected boolean dirty = false;
    protected List<DIDLItem> shuffledItems = new ArrayList<DIDLItem>();
	int currentIndex = -1;

}
