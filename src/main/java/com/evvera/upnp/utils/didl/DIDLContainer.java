/*
 * Represents one container node of a DIDL-Lite tree: it holds its child objects in a DIDLLite list
 * and links back to its parent for path lookups. Adding children re-sorts them when sorting is
 * enabled, and the parent is set only when reparenting is requested. Marking the container
 * unloaded clears its children, and clear also resets the cached duration. It reads
 * container-specific XML attributes and desc tags on top of DIDLObject parsing. It can infer
 * whether the container is a music album and choose a sort order from the kinds of children it
 * holds.
 */
package com.evvera.upnp.utils.didl;

import com.evvera.common.utils.NetFileUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class DIDLContainer extends DIDLObject
{
	private static final Logger log = Logger.getLogger(DIDLContainer.class.getName());

	public static final String REQUIRES_READ_EXT_STORAGE_PERM_DESC_ID = "requiresReadExternaStoragePermission";

	protected DIDLLite _children = new DIDLLite();
	protected boolean _isLoaded = false;
	protected boolean _isSorted = false;
	/**
	 * Tracks whether the current child order is reversed; clear sets it back to false.
	 */
	private boolean _isReversed = false;	// tells if list is reversed
	/**
	 * -1 means not yet computed. getDuration fills it in and clear resets it.
	 */
	protected long   _duration  = -1;
	/**
	 * Taken from the childCount XML attribute; it stays -1 when the attribute is absent or not an
	 * integer, and it is not tied to the number of children actually held.
	 */
	public int    _childCount = -1;
	protected boolean _isDynamic = false;

	public final boolean isDynamic() {
		return _isDynamic;
	}

	public void setDynamic(boolean isDynamic) {
		this._isDynamic = isDynamic;
	}

	public static final String ID_PREFIX_SEPARATOR = "separator/";

	public boolean isLoaded() {
		return _isLoaded;
	}

	public boolean isPartiallyLoaded() {
		// True once fully loaded, or as soon as any child has been added, even if more children
		// have yet to be fetched.
		return  isLoaded() || _children.getCount() > 0;
	}

	public void setLoaded(boolean isLoaded) {
		_isLoaded = isLoaded;
		if (!_isLoaded) {
			// clear children if container has to be reloaded
			clear();
		}
	}

	/**
	 * Descendants are marked first, then this container's own list is cleared through
	 * setLoaded(false).
	 */
	public void setUnloadedRec() {
		for (DIDLContainer child: _children.getContainers())
			child.setUnloadedRec();
		setLoaded(false);
	}

	public DIDLContainer(String name) {
		_id = name;
		_upnpClassId = CONTAINER;
	}

	public DIDLContainer() {
	}

	public boolean isSeparator() {
		return _id.startsWith(ID_PREFIX_SEPARATOR);
	}

	/**
	 * For an id such as "separator/3", the split gives ["separator", "3"] and parts[1] goes to
	 * parseIntOrNull. For a non-separator id, or one with no second segment, the result is null
	 * and a warning is logged.
	 */
	public Integer getSeparatorType() {
		Integer type = null;
		
		if (isSeparator()) {
			String parts[] = _id.split("/");
			if (parts.length > 1) {
				type =  NetFileUtils.parseIntOrNull(parts[1]);
			}
		}
		
		if (type == null)
			log.warning("Cannot get DIDL separator type: " + _id);
		return type;
	}

	/**
	 * Enabling sorts the children at once; disabling leaves the current order as it is.
	 */
	public void setSorted(boolean sort) {
		_isSorted = sort;
		sort();
	}

	/**
	 * Returns false when already in the requested state. For example, reverse(true) called twice
	 * reverses the list once and returns false the second time.
	 */
	public boolean reverse(boolean reverse) {

		if(reverse == _isReversed)
			return false;

		_isReversed = reverse;
		Collections.reverse(getChildren().getObjects());
		return true;
	}

	protected void sort() {
		if (_isSorted) {
			_children.sort();
		}
	}

	public int getChildCount() {
		return _childCount; 
	}

	public DIDLLite getChildren() {
		return _children;
	}	

	@Override
	public boolean isContainer() {
		return true;
	}

    public boolean isVirtual() {
        return false;
    }

	protected boolean _isEditable = false;

	public final boolean isEditable() {
		return _isEditable;
	}

	public void setEditable(boolean b) {
		_isEditable = b;
	}
	
	/**
	 * Album inference runs only when the class is plain CONTAINER on entry. With artists [A (album
	 * artist), B, C (album artist)], A sets MUSICALBUM, B is skipped, and C resets the class to
	 * CONTAINER and stops the loop.
	 */
	@Override
	public void commit(ParseContext context) {		
        if (_upnpClassId == CONTAINER) {
            // if not already set, detect if container could be an album: need an album artist for it
            for (DIDLObject.Artist artist: context.artists) {
                if (!artist.isAlbumArtist())
                    continue;
                if (_upnpClassId == CONTAINER_ALBUM_MUSICALBUM) {
                    // more than 1 album artist: cancel album inference for this album
                    _upnpClassId = CONTAINER;
                    break;
                }
                _upnpClassId = CONTAINER_ALBUM_MUSICALBUM;
            }
        }

		super.commit(context);
		sort();
	}

	public void clear() {
		_children.clear();
		_isLoaded = false;
		_isReversed = false;
		_duration = -1;
	}

	public void addObject(DIDLObject obj, boolean reparent) {
		_children.addObject(obj);
		sort();

		if (reparent)
			obj.setParent(this);
	}

	/**
	 * When sorting is on, the sort that follows can move obj away from the requested position.
	 */
	public void addObjectAtPosition(DIDLObject obj, int position, boolean reparent) {
		_children.addObject(obj, position);
		sort();
		
		if (reparent)
			obj.setParent(this);		
	}

	/**
	 * Removal does not re-sort or touch the object's parent.
	 */
	public void removeObject(DIDLObject obj) {
		_children.removeObject(obj);
	}
	
	public void removeObjectAtPosition(int position) {
		_children.removeObjectAtPosition(position);
	}

	public void moveObject(int oldPosition, int newPosition) {
		_children.moveObject(oldPosition, newPosition);
	}


	public void addChildren(DIDLLite children) {
		addChildren(children, true);
    }

	public void addChildren(DIDLLite children, boolean reparent) {
		_children.addAll(children);
		sort();

		if (reparent) {
			for (DIDLObject child: children.getObjects()) {
				child.setParent(this);
			}
		}
	}


	public void reparentChildren() {
		for (DIDLObject object: _children.getObjects()) {
			object.setParent(this);
		}
	}
	
	/**
	 * Contains the ids from the topmost non-root ancestor down to this container; the root's own
	 * id is excluded. For root > A > B, B returns [A, B], and the root itself returns an empty
	 * list.
	 */
	public ArrayList<String> getPath() {
		ArrayList<String> path = new ArrayList<String>();
		
		for (DIDLContainer obj = this; !obj.isRoot(); obj = obj.getParent()) {
			path.add(0, obj.getId());
		}
		
		return path;
	}

	/**
	 * Unlike getPath, this includes the root and ends with this container.
	 */
	public ArrayList<DIDLContainer> getPathContainers() {
		ArrayList<DIDLContainer> path = new ArrayList<DIDLContainer>();
		
		for (DIDLContainer obj = this;obj != null; obj = obj.getParent()) {
			path.add(0, obj);
		}
		
		return path;
	}

	/**
	 * The first id is matched among this container's direct children, not against this container's
	 * own id. Every id except the last must name a container, or the cast below fails.
	 */
	public DIDLObject getObjectByPath(List<String> path) {
		if (path == null || path.isEmpty())
			return null;
		String ourId = path.get(0);
		List<String> childPath = path.subList(1, path.size());
		DIDLObject obj = _children.getObjectById(ourId);
		
		if (obj == null || childPath.isEmpty())
			return obj;
		
		return ((DIDLContainer) obj).getObjectByPath(childPath);
	}

	public boolean isRoot() {
		return _parent == null;
	}

	/**
	 * Checks the id "0", whereas isRoot checks for a missing parent.
	 */
	public boolean isRootID() {
		return "0".equals(_id);
	}
	
	public boolean inferIsMusicAlbum() {
		
		if (_upnpClassId == CONTAINER_ALBUM_MUSICALBUM) {
			log.info("inferIsMusicAlbum: already a music album");
			return true;
		}

		if (_upnpClassId != CONTAINER) {
			log.info("inferIsMusicAlbum: has a specific container type");
			return false;
		}

		if (!containsItemsOnly()) {
			log.info("inferIsMusicAlbum: not containing items only");
			return false;
		}
		
		// Only music items are kept, so any other items are ignored when album keys are compared.
		List<DIDLItem> items = DIDLUtils.filterItemsByClass(_children.getItems(), ITEM_MUSIC);
		
		if (items.isEmpty()) {
			log.info("inferIsMusicAlbum: no music items");
			return false;
		}
		
		String albumKey = items.get(0).getAlbumKey();

		// When the first music item has no album key, no comparison is made and the container
		// counts as an album.
		if (albumKey != null) {			
			for (DIDLItem item: items) {
				if (albumKey.equals(item.getAlbumKey()))
					continue;
				return false;
			}
		}

		log.info("inferIsMusicAlbum: inferred music album");
		return true;
	}

	public boolean isEmpty() {
		return _children.getCount() == 0;
	}

	/**
	 * addChildren reparents, so each matched object's parent becomes the new VirtualContainer.
	 */
	public DIDLContainer search(String query) {
		DIDLContainer container = new VirtualContainer(query);
		container.setUpnpClassId(_upnpClassId);
		container.addChildren(_children.search(query));
		
		container.setLoaded(true);
		
		return container;
	}
	
	/**
	 * For loaded children with durations of 120 and 180, the first call stores and returns 300;
	 * later calls return the cached value until clear resets it to -1.
	 */
	public long getDuration() {
		
		if (!isLoaded())
			return -1;
		if (_duration != -1)
			return _duration;

		_duration = 0;
		
		for (DIDLItem item:_children.getItems()) {
			_duration += item.getDuration();
		}
		
		return _duration;
	}

	public boolean containsItemsOnly() {
		return _children.getContainers().isEmpty() && containsItems();
	}

	public boolean containsItems() {
		return !_children.getItems().isEmpty();
	}	

	public boolean containsContainerOnly() {
		return !_children.getContainers().isEmpty() && _children.getItems().isEmpty(); 
	}

	public boolean containsItemsOnly(int upnpClassId) {
		return containsItemsOnly() && containsItemsOfOnlyClass(upnpClassId);
	}

	/**
	 * An empty container returns false, not a vacuous true.
	 */
	public boolean containsItemsOfOnlyClass(int upnpClassId) {

		if (!containsItems())
			return false;
		
		for (DIDLItem item:_children.getItems()) {
			if (item.getUpnpClassId() != upnpClassId) {
				return false;
			}
		}

		return true;
	}
	
	protected boolean isSmartReorderable() {
		return true;
	}

	/**
	 * Containers-only sorts alphabetically except at the root. Items-only sorts by track number
	 * for an inferred album, and alphabetically when all items are music or all are video. Mixed
	 * content, and any playlist, keeps its order.
	 */
	public void smartReorder() {

		if (!isSmartReorderable()) {
			log.info("smartReorder: not smart reorderable: no sorting");			
			return;
		}

		if (_upnpClassId == CONTAINER_PLAYLIST) {
			log.info("smartReorder: playlist: no sorting");
			return;
		}

		if (containsContainerOnly()) {
			// do not sort root
			if (isRoot()) {
				log.info("smartReorder: containers only, not sorting root folder");				
			} else {
				_children.sort();
				log.info("smartReorder: containers only, alpha sort");
			}
		} else if (containsItemsOnly()) {
			if (inferIsMusicAlbum()) {
				// A false result leaves the order unchanged; only the log message differs.
				if (_children.sortByTrackNumber()) {
					log.info("smartReorder: inferred music album: tracknumber sort");
				} else {
					log.info("smartReorder: inferred music album, no track numbers or duplicate track numbers: no sorting");
				}
			} else {
				if (DIDLUtils.allHaveUpnpClass(_children.getItems(), ITEM_MUSIC)) {
					log.info("smartReorder: non-playlist, music items only: alpha sort");
					_children.sort();
				} else if (DIDLUtils.allHaveUpnpClass(_children.getItems(), ITEM_VIDEO)) {
					log.info("smartReorder: non-playlist, video items only: alpha sort");
					_children.sort();
				} else {
					log.info("smartReorder: items only: no sorting");
				}
			}
		}
		else
			log.info("smartReorder: mixed items and containers: no sorting");					
	}

	/**
	 * Also true when parent is this container itself.
	 */
	public boolean hasParent(DIDLContainer parent) {

		DIDLContainer obj = this;
		while (obj != null) {
			if (obj == parent)
				return true;
			obj = obj.getParent();
		}
		return false;
	}

	public DIDLContainer getRootParent() {
		DIDLContainer obj = this;
		while (obj.getParent() != null) {
			obj = obj.getParent();
		}
		return obj;
	}

	@Override
	protected void handleAttributes(XmlPullParser xml) {
		super.handleAttributes(xml);
	    // A malformed value is ignored and _childCount keeps its previous value.
	    String childCount = xml.getAttributeValue(null, "childCount");
	    if(childCount != null){
	        try{
		    	_childCount = Integer.parseInt(childCount);
	        }catch(NumberFormatException e){
	        }
        }
	}

	@Override
	protected boolean handleDescTag(XmlPullParser xml, String tag) throws IOException, XmlPullParserException {

		if (super.handleDescTag(xml, tag))
			return true;

		// Matches the same text as REQUIRES_READ_EXT_STORAGE_PERM_DESC_ID.
		if ("requiresReadExternaStoragePermission".equals(tag)) {
			_requiresReadExternalStoragePermission = true;
			return  true;
		}

		return false;
	}

	private boolean _requiresReadExternalStoragePermission;
	public boolean requiresReadExternalStoragePermission() {
		return _requiresReadExternalStoragePermission;
	}

	/**
	 * Parsing and commit happen through parse, with "container" as the element tag.
	 */
	public DIDLContainer(XmlPullParser xml, ParseContext context) throws IOException, XmlPullParserException {
		parse(xml, context, "container");
	}

	@Override
	public void serialize(XmlSerializer xml, DIDLLite.RendererOptions options) throws IOException {
		xml.startTag("urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/", "container");
		super.serialize(xml, options);
		xml.endTag("urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/", "container");
	}	
	
	/**
	 * The search starts with this container, so its own id can match; it returns null when no
	 * ancestor has the id.
	 */
	public DIDLContainer getParentById(String id)
    {
    	DIDLContainer found = null;
    	DIDLContainer container = this;

    	while (container != null)
    	{
    		if (container.getId().equals(id))
    		{
    			found = container;
    			break;
    		}
    		container = container.getParent();
    	}
    	
    	return found;
    }

	public void setAlbumArtist(String artist) {
		_albumArtist = artist;

	}
}
