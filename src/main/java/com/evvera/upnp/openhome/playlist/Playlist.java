/*
 * Keeps an ordered playlist and indexes each entry three ways: by list position, by numeric id and
 * by identifier string. insertItem and deleteItem update all three, keep each item's stored index
 * equal to its list position, and notify listeners. loadPlaylist reads a saved playlist file and
 * rebuilds the list by chaining inserts. exportToFile writes the items' metadata back out.
 * getIdsAsBytes packs the ids in list order for callers that need them as raw bytes.
 */
package com.evvera.upnp.openhome.playlist;

import com.evvera.common.utils.NetFileUtils;
import com.evvera.common.utils.Stopwatch;
import com.evvera.upnp.utils.didl.DIDLItem;
import com.evvera.upnp.utils.didl.DIDLLite;
import com.evvera.upnp.utils.didl.DidlFileWriter;
import com.evvera.upnp.utils.didl.LinnPlaylist;
import com.evvera.upnp.utils.didl.Resource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.jupnp.registry.Registry;

public class Playlist {
	private static final Logger log = Logger.getLogger(Playlist.class.getName());

	public interface PlaylistListener {
		public void onPlaylistChanged(boolean isLargeChange);

		public void onPlaylistCleared();

		public void onPlaylistItemDeleted(PlaylistItem playlistItem);

		public void onPlaylistItemInserted(PlaylistItem playlistItem);
	}

	/**
	 * Three views of the same items that every mutator must keep in step; an item's getIndex()
	 * must always match its position in items. A later insert with an existing identifier replaces
	 * that identifier's map entry.
	 */
	Map<Long, PlaylistItem> itemsById = new HashMap<Long, PlaylistItem>();
	ArrayList<PlaylistItem> items = new ArrayList<PlaylistItem>();
	Map<String, PlaylistItem> itemsByIdentifier = new HashMap<String, PlaylistItem>();

	/**
	 * nextId pre-increments, so the first id is 1 and 0 is never assigned; insertItem relies on
	 * this to read afterId 0 as "insert at the head". clearPlaylist does not reset this counter,
	 * so ids stay unique across clears.
	 */
	long lastId = 0;

	List<PlaylistListener> listeners = new ArrayList<PlaylistListener>();

	public void addListener(PlaylistListener listener) {
		listeners.add(listener);
	}

	/**
	 * Returns the backing list itself, so any change made through it skips the index and map
	 * bookkeeping.
	 */
	public ArrayList<PlaylistItem> getItems() {
		return items;
	}

	public PlaylistItem getFirstItem() {
		if (items.isEmpty())
			return null;
		return items.get(0);
	}

	private long nextId() {
		lastId++;
		return lastId;
	}

	/**
	 * Returns false without logging when the file is missing, and logs then returns false when it
	 * cannot be read or parsed. Otherwise it replaces the current contents and returns true, even
	 * if some entries were skipped.
	 */
	public boolean loadPlaylist(String fileName, Registry router) {
		LinnPlaylist playlist;
		try {
			String strPlaylist = NetFileUtils.readStreamToString(new FileInputStream(fileName));
			playlist = new LinnPlaylist(strPlaylist);
		} catch (Exception e) {
			if (!(e instanceof FileNotFoundException)) {
				log.warning("could not load playlist: " + e);
			}

			return false;
		}

		List<DIDLItem> playlistItems = playlist.getItems();

		// Addresses are rewritten before the items are serialized, so the stored metadata already
		// holds the rewritten form.
		if (router != null) {
			for (DIDLItem item : playlistItems) {
				item.replaceIpAddressForRemoteDevice(router);
			}
		}

		clearPlaylist();

		// Each insert returns the new id, which becomes the next afterId, so file order is kept:
		// the first item goes to index 0 after id 0, and the second goes after that item's id at
		// index 1.
		long afterId = 0;

		for (DIDLItem item : playlistItems) {
			List<Resource> resources = item.getResources();
			// Entries without a resource are skipped. For the rest, the first resource's URI
			// becomes the identifier.
			if (resources.isEmpty())
				continue;

			Resource res = resources.get(0);
			DIDLLite resDidl = new DIDLLite();
			resDidl.addObject(item);
			try {
				afterId = insertItem(afterId, res.getURI(), resDidl.serialize(null));
			} catch (Exception e) {
				log.warning("could not serialize item: " + item.getTitle());
			}
		}

		return true;
	}

	/**
	 * Items whose metadata cannot be parsed are logged and left out. The method returns false only
	 * when saving fails.
	 */
	public boolean exportToFile(String fileName) {
		DidlFileWriter file = new DidlFileWriter(new File(fileName), null);

		for (PlaylistItem item : items) {
			try {
				DIDLLite didlItem = DIDLLite.create(item.getMetadata());
				file.addChildren(didlItem, false);
			} catch (Exception e) {
				log.warning("cannot create DIDL from: " + item.getMetadata());
			}
		}

		try {
			file.save();
		} catch (Exception e) {
			log.warning("could not save " + fileName + ": " + e);
			return false;
		}

		return true;
	}

	protected void firePlaylistChanged(boolean isLargeChange) {
		for (PlaylistListener listener : listeners) {
			listener.onPlaylistChanged(isLargeChange);
		}
	}

	protected void firePlaylistCleared() {
		for (PlaylistListener listener : listeners) {
			listener.onPlaylistCleared();
		}
	}

	protected void firePlaylistItemDeleted(PlaylistItem playlistItem) {
		for (PlaylistListener listener : listeners) {
			listener.onPlaylistItemDeleted(playlistItem);
		}
	}

	protected void firePlaylistItemInserted(PlaylistItem playlistItem) {
		for (PlaylistListener listener : listeners) {
			listener.onPlaylistItemInserted(playlistItem);
		}
	}

	/**
	 * Tracks the time between inserts, so an insert after a pause counts as a large change.
	 */
	Stopwatch stopwatch = new Stopwatch();

	/**
	 * With afterId 0 the item goes to index 0. An unknown afterId returns null and changes
	 * nothing.
	 */
	public Long insertItem(long afterId, String identifier, String metadata) {
		int newItemIndex;

		if (afterId == 0)
			newItemIndex = 0;
		else {
			PlaylistItem afterItem = itemsById.get(afterId);
			if (afterItem == null)
				return null;

			newItemIndex = afterItem.getIndex() + 1;
		}

		long id = nextId();

		PlaylistItem item = new PlaylistItem(id, newItemIndex, identifier, metadata);
		itemsById.put(id, item);
		itemsByIdentifier.put(identifier, item);
		items.add(newItemIndex, item);

		// Shifts the stored indexes of the items after the new one. For example, inserting after
		// the item at index 2 of five items places the new item at 3, and the former items at 3
		// and 4 become 4 and 5.
		for (int i = newItemIndex + 1; i < items.size(); i++) {
			PlaylistItem _item = items.get(i);
			_item.setIndex(_item.getIndex() + 1);
		}
		firePlaylistItemInserted(item);

		// The change is large when more than 2000 ms have passed on the stopwatch since its last
		// reset. The reset here makes the next insert measure from this one.
		boolean isLargeChange = stopwatch.getElapsedMillis() > 2000;
		stopwatch.reset();
		firePlaylistChanged(isLargeChange);

		return id;
	}

	public boolean deleteItem(long deletedId) {
		PlaylistItem item = itemsById.get(deletedId);
		if (item == null)
			return false;

		// Listeners are told before anything is removed, so they still see the item in the list at
		// its index.
		firePlaylistItemDeleted(item);

		// The deleted item's own index is left unchanged, so the removal on the next step uses its
		// true position.
		for (int i = item.getIndex() + 1; i < items.size(); i++) {
			PlaylistItem _item = items.get(i);
			_item.setIndex(_item.getIndex() - 1);
		}

		items.remove(item.getIndex());
		itemsByIdentifier.remove(item.getIdentifier());
		itemsById.remove(deletedId);

		firePlaylistChanged(false);

		return true;
	}

	/**
	 * An empty playlist returns early and fires no events.
	 */
	public void clearPlaylist() {
		if (itemsById.isEmpty())
			return;

		itemsById.clear();
		itemsByIdentifier.clear();
		items.clear();

		firePlaylistCleared();
		firePlaylistChanged(true);
	}

	/**
	 * Writes four bytes per item, most significant first, using the low 32 bits of each id; id 258
	 * becomes 00 00 01 02.
	 */
	public byte[] getIdsAsBytes() {
		byte[] buffer = new byte[items.size() * 4];
		int idx = 0;
		for (PlaylistItem item : items) {
			long id = item.getId();
			buffer[idx++] = (byte) ((id & 0XFF000000) >> 24);
			buffer[idx++] = (byte) ((id & 0XFF0000) >> 16);
			buffer[idx++] = (byte) ((id & 0XFF00) >> 8);
			buffer[idx++] = (byte) (id & 0XFF);
		}
		return buffer;
	}

	public PlaylistItem getItemById(long id) {
		return itemsById.get(id);
	}

	/**
	 * Returns null for any index outside the list rather than throwing.
	 */
	public PlaylistItem getItemAt(int index) {
		if (index >= 0 && index < items.size())
			return items.get(index);
		return null;
	}

	public int getCount() {
		return items.size();
	}

}
