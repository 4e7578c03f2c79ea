/*
 * Presents every media server known to BridgeProxyDiscovery as one local MediaServer device. Its
 * root holds one container per server with id "<UDN>|0". Browse and Search on an id below that
 * split off the UDN, send the rest to that server through a MediaServer wrapper cached per Device
 * object, and prefix the ids of the answer with the UDN again. Root Search asks every server and
 * pages over the joined answers. InterceptingBinder wraps each ContentDirectory action so that it
 * runs as a request of the calling client, and passes Browse and Search output through a
 * ResultRewriter built per call from Main's bridge.
 */
package com.evvera.bubbleupnpserver.server.mediaserver;

import com.evvera.bubbleupnpserver.server.BridgeProxyDiscovery;
import com.evvera.bubbleupnpserver.server.Main;
import com.evvera.bubbleupnpserver.server.ResultRewriter;
import com.evvera.bubbleupnpserver.server.model.MediaServerClientDevice;
import com.evvera.upnp.mediaserver.MediaServer;
import com.evvera.upnp.utils.action.SyncActionCallback;
import com.evvera.upnp.utils.didl.DIDLContainer;
import com.evvera.upnp.utils.didl.DIDLLite;
import com.evvera.upnp.utils.didl.DIDLObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.fourthline.cling.bridge.gateway.ActionResource;
import org.jupnp.binding.LocalServiceBindingException;
import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.ValidationException;
import org.jupnp.model.action.ActionExecutor;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.action.RemoteActionInvocation;
import org.jupnp.model.meta.Action;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.meta.ModelDetails;
import org.jupnp.model.meta.StateVariable;
import org.jupnp.model.state.StateVariableAccessor;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;
import org.jupnp.support.connectionmanager.ConnectionManagerService;
import org.jupnp.support.contentdirectory.AbstractContentDirectoryService;
import org.jupnp.support.contentdirectory.ContentDirectoryErrorCode;
import org.jupnp.support.contentdirectory.ContentDirectoryException;
import org.jupnp.support.model.BrowseFlag;
import org.jupnp.support.model.BrowseResult;
import org.jupnp.support.model.SortCriterion;

/**
 * The aggregate media server: a local MediaServer device whose root container holds one container
 * per media server BridgeProxyDiscovery knows. Browse and Search below a server's container go to
 * that server through the MediaServer wrapper; object ids are "<server UDN>|<server's id>". The
 * answers are rewritten by ResultRewriter like those of the bridged servers.
 */
public class SuperMediaServer {
    private static final Logger log = Logger.getLogger(SuperMediaServer.class.getName());

    /**
     * The ContentDirectory root id. A server's own root is also "0", so its container is
     * "<UDN>|0".
     */
    static final String ROOT_ID = "0";
    static final String ID_SEPARATOR = "|";

    private final BridgeProxyDiscovery discovery;
    private final String friendlyName;
    private final LocalDevice device;
    /**
     * Wrappers keyed by the discovered Device object. The map is concurrent so actions on several
     * threads can share it.
     */
    private final Map<Device, MediaServer> mediaServers = new ConcurrentHashMap<>();

    @SuppressWarnings({"rawtypes", "unchecked"})
    public SuperMediaServer(BridgeProxyDiscovery discovery, String friendlyName) throws ValidationException {
        this.discovery = discovery;
        this.friendlyName = friendlyName;

        // ContentDirectory is an inner class, so the manager builds it here with this
        // SuperMediaServer as its outer instance.
        LocalService cds = new InterceptingBinder().read(ContentDirectory.class);
        cds.setManager(new DefaultServiceManager(cds, ContentDirectory.class) {
            @Override
            protected Object createServiceInstance() {
                return new ContentDirectory();
            }
        });
        LocalService cms = new AnnotationLocalServiceBinder().read(ConnectionManagerService.class);
        cms.setManager(new DefaultServiceManager(cms, ConnectionManagerService.class));

        // The UDN comes from uniqueSystemIdentifier with a fixed salt, so it depends on the system
        // rather than being random per start.
        device = new LocalDevice(new DeviceIdentity(UDN.uniqueSystemIdentifier("SuperMediaServer")),
                new UDADeviceType("MediaServer", 1),
                new DeviceDetails(friendlyName, new ManufacturerDetails("Acme Apps"),
                        new ModelDetails("Super Media Server", "Media servers of the network in one")),
                new LocalService[]{cds, cms});
    }

    public LocalDevice getLocalDevice() {
        return device;
    }

    public Device getDevice() {
        return device;
    }

    /**
     * Binds the ContentDirectory so that its actions run as requests of the calling client, and
     * Browse and Search answers go through ResultRewriter.
     */
    static class InterceptingBinder extends AnnotationLocalServiceBinder {
        @Override
        protected Map<Action, ActionExecutor> readActions(Class<?> clazz, Map<StateVariable, StateVariableAccessor> stateVariables,
                                                          Set<Class> stringConvertibleTypes) throws LocalServiceBindingException {
            Map<Action, ActionExecutor> executors = super.readActions(clazz, stateVariables, stringConvertibleTypes);
            // Each executor is replaced in place by a wrapper that calls the one bound by the
            // superclass.
            for (Map.Entry<Action, ActionExecutor> entry : executors.entrySet()) {
                final ActionExecutor executor = entry.getValue();
                // Only Browse and Search results are rewritten; other actions are just run for the
                // client.
                final boolean rewrite = "Browse".equals(entry.getKey().getName()) || "Search".equals(entry.getKey().getName());
                // A remote call carries the requesting client in getRemoteClientInfo; otherwise
                // getClientInfo is used.
                entry.setValue(invocation -> ActionResource.runForRequest(
                        invocation instanceof RemoteActionInvocation ? ((RemoteActionInvocation) invocation).getRemoteClientInfo()
                                : invocation.getClientInfo(), () -> {
                            executor.execute(invocation);
                            // The rewrite runs after the executor, so it works on output arguments
                            // that are already set.
                            if (rewrite)
                                rewriter().afterExecute((ActionInvocation) invocation);
                        }));
            }
            return executors;
        }
    }

    static ResultRewriter rewriter() {
        // Needs Main's bridge to exist when an action runs; a new rewriter is made for each Browse
        // or Search.
        return ResultRewriter.create(Main.getInstance().getBridge().getUrlCache(), Main.getInstance().getOptions());
    }

    private List<MediaServerClientDevice> getServers() {
        return discovery.getMediaServers();
    }

    private MediaServerClientDevice findServer(String udn) {
        // A linear search by UDN identifier string over the current list. It gives null for a
        // server no longer known, which the callers turn into NO_SUCH_OBJECT.
        for (MediaServerClientDevice server : getServers()) {
            if (server.getDevice().getIdentity().getUdn().getIdentifierString().equals(udn))
                return server;
        }
        return null;
    }

    private MediaServer getMediaServer(MediaServerClientDevice server) throws ContentDirectoryException {
        MediaServer mediaServer = mediaServers.get(server.getDevice());
        // a server discovered again is another device object, with the services of its new description
        if (mediaServer == null || mediaServer.getDevice() != server.getDevice()) {
            try {
                mediaServer = new MediaServer(discovery.getUpnpService().getControlPoint(), server.getDevice());
            } catch (Exception e) {
                // A wrapper that cannot be built becomes CANNOT_PROCESS for the client.
                throw new ContentDirectoryException(ContentDirectoryErrorCode.CANNOT_PROCESS, e.getMessage());
            }
            mediaServers.put(server.getDevice(), mediaServer);
        }
        return mediaServer;
    }

    private static String serialize(DIDLLite didl) throws ContentDirectoryException {
        DIDLLite.RendererOptions options = new DIDLLite.RendererOptions();
        options.serverMode = true;
        try {
            return didl.serialize(options);
        } catch (Exception e) {
            throw new ContentDirectoryException(ContentDirectoryErrorCode.CANNOT_PROCESS, "cannot serialize DIDL-Lite: " + e);
        }
    }

    private static String sortCriteria(SortCriterion[] orderBy) {
        List<String> criteria = new ArrayList<>();
        if (orderBy != null) {
            for (SortCriterion criterion : orderBy)
                criteria.add(criterion.toString());
        }
        // A null or empty array gives the empty string.
        return String.join(",", criteria);
    }

    /** Puts the server's UDN in front of the ids of its objects; its root's parent becomes our root. */
    private static void prefixIds(DIDLLite didl, String udn) {
        for (DIDLObject o : didl.getObjects()) {
            o.setId(udn + ID_SEPARATOR + o.getId());
            String parentId = o.getParentId();
            // For example, with UDN u, object "12" in parent "5" becomes "u|12" in "u|5". A
            // missing or unknown parent, as on the server's root, becomes our root "0".
            o.setParentId(parentId == null || DIDLObject.UNKNOWN_ID.equals(parentId) ? ROOT_ID : udn + ID_SEPARATOR + parentId);
        }
    }

    private DIDLContainer serverContainer(MediaServerClientDevice server) {
        DIDLContainer container = new DIDLContainer(server.getDevice().getIdentity().getUdn().getIdentifierString() + ID_SEPARATOR + ROOT_ID);
        container.setParentId(ROOT_ID);
        container.setTitle(server.getFriendlyName());
        return container;
    }

    public class ContentDirectory extends AbstractContentDirectoryService {

        public ContentDirectory() {
            // Wildcard search and sort capabilities, since criteria are passed on to the servers.
            super(Collections.singletonList(CAPS_WILDCARD), Collections.singletonList(CAPS_WILDCARD));
        }

        @Override
        public BrowseResult browse(String objectID, BrowseFlag browseFlag, String filter, long firstResult, long maxResults,
                                   SortCriterion[] orderby) throws ContentDirectoryException {
            if (ROOT_ID.equals(objectID)) {
                DIDLLite didl = new DIDLLite();
                // Metadata of the root is the root alone: one object, one match, parent unknown.
                if (browseFlag == BrowseFlag.METADATA) {
                    DIDLContainer root = new DIDLContainer(ROOT_ID);
                    root.setParentId(DIDLObject.UNKNOWN_ID);
                    root.setTitle(friendlyName);
                    didl.addObject(root);
                    return new BrowseResult(serialize(didl), 1, 1, getSystemUpdateID().getValue());
                }
                List<MediaServerClientDevice> servers = getServers();
                // A maxResults of 0 means all. For example, with 5 servers, firstResult 2 and
                // maxResults 2 give end 4 and the containers 2 and 3; a firstResult past the end
                // gives none.
                long end = maxResults == 0 ? servers.size() : Math.min(servers.size(), firstResult + maxResults);
                for (long i = firstResult; i < end; i++)
                    didl.addObject(serverContainer(servers.get((int) i)));
                // The count is what was returned; the total is the number of servers.
                return new BrowseResult(serialize(didl), didl.getCount(), servers.size(), getSystemUpdateID().getValue());
            }

            // The split is at the first separator, so the server's own id keeps any separators it
            // contains.
            int pos = objectID.indexOf(ID_SEPARATOR);
            MediaServerClientDevice server = pos == -1 ? null : findServer(objectID.substring(0, pos));
            if (server == null)
                throw new ContentDirectoryException(ContentDirectoryErrorCode.NO_SUCH_OBJECT, objectID);
            String udn = objectID.substring(0, pos);
            MediaServer mediaServer = getMediaServer(server);
            try {
                // Paging is passed through to the server unchanged, and DIRECT_CHILDREN selects
                // children rather than metadata.
                MediaServer.BrowseResult r = mediaServer.browse(udn, mediaServer.getName(), objectID.substring(pos + 1),
                        browseFlag == BrowseFlag.DIRECT_CHILDREN, filter, firstResult, maxResults, sortCriteria(orderby),
                        SyncActionCallback.defaultTimeoutMillis);
                prefixIds(r.didl, udn);
                // The server's own match count and update id are passed on, with prefixed ids.
                return new BrowseResult(serialize(r.didl), r.didl.getCount(), r.totalMatches, r.updateID);
            } catch (Exception e) {
                log.warning(String.format("%s: Browse failed: %s", mediaServer.getName(), e));
                throw new ContentDirectoryException(ContentDirectoryErrorCode.CANNOT_PROCESS, mediaServer.getName() + ": " + e.getMessage());
            }
        }

        /**
         * Below a server's container the search goes to that server; at the root it goes to every
         * server and the answers are put one after the other.
         */
        @Override
        public BrowseResult search(String containerId, String searchCriteria, String filter, long firstResult, long maxResults,
                                   SortCriterion[] orderBy) throws ContentDirectoryException {
            List<MediaServerClientDevice> servers = new ArrayList<>();
            // A root search starts at each server's own root "0".
            String serverContainerId = ROOT_ID;
            if (ROOT_ID.equals(containerId)) {
                servers.addAll(getServers());
            } else {
                int pos = containerId.indexOf(ID_SEPARATOR);
                MediaServerClientDevice server = pos == -1 ? null : findServer(containerId.substring(0, pos));
                if (server == null)
                    throw new ContentDirectoryException(ContentDirectoryErrorCode.NO_SUCH_OBJECT, containerId);
                servers.add(server);
                serverContainerId = containerId.substring(pos + 1);
            }

            DIDLLite didl = new DIDLLite();
            long totalMatches = 0;
            for (MediaServerClientDevice server : servers) {
                String udn = server.getDevice().getIdentity().getUdn().getIdentifierString();
                MediaServer mediaServer = getMediaServer(server);
                try {
                    // One server gets the client's paging as is. With several, each is asked for
                    // results 0 up to firstResult plus maxResults, so the joined list covers the
                    // page; a maxResults of 0 still means all. For example, firstResult 10 and
                    // maxResults 5 ask each server for up to 15.
                    MediaServer.BrowseResult r = mediaServer.search(udn, mediaServer.getName(), serverContainerId, searchCriteria, filter,
                            servers.size() == 1 ? firstResult : 0, servers.size() == 1 || maxResults == 0 ? maxResults : firstResult + maxResults,
                            sortCriteria(orderBy), SyncActionCallback.defaultTimeoutMillis);
                    prefixIds(r.didl, udn);
                    didl.addAll(r.didl);
                    // The total is the sum of the servers' totals, not the size of the joined
                    // list.
                    totalMatches += r.totalMatches;
                } catch (Exception e) {
                    log.warning(String.format("%s: Search failed: %s", mediaServer.getName(), e));
                    // With several servers, a failing one is only logged and the others still
                    // answer; a lone server's failure is an error.
                    if (servers.size() == 1)
                        throw new ContentDirectoryException(ContentDirectoryErrorCode.CANNOT_PROCESS, mediaServer.getName() + ": " + e.getMessage());
                }
            }
            if (servers.size() > 1) {
                List<DIDLObject> objects = new ArrayList<>(didl.getObjects());
                didl.clear();
                // Pages over the joined list as root Browse does. For example, 3 servers with 15
                // results each give 45, and firstResult 10 with maxResults 5 keeps entries 10 to
                // 14.
                long end = maxResults == 0 ? objects.size() : Math.min(objects.size(), firstResult + maxResults);
                for (long i = firstResult; i < end; i++)
                    didl.addObject(objects.get((int) i));
            }
            // The update id is this service's own, including for a search below one server.
            return new BrowseResult(serialize(didl), didl.getCount(), totalMatches, getSystemUpdateID().getValue());
        }
    }
}
