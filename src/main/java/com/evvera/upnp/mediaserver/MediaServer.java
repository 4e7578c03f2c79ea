/*
 * Wraps one UPnP media server device for a jUPnP control point and invokes its ContentDirectory
 * and ConnectionManager actions. The constructor refuses two vendor root device types and any
 * device without ContentDirectory. It then starts a background task that fills the supported MIME
 * type list from the ConnectionManager source protocol info. Browse and search send their inputs
 * through a BeanActionResult and turn the returned DIDL-Lite XML into a DIDLLite bound to this
 * server. Search capabilities are queried only when fetchSearchCapabilities is first called, and
 * the result is kept for later calls.
 */
package com.evvera.upnp.mediaserver;

import com.evvera.upnp.common.BadXmlException;
import com.evvera.upnp.servlets.Config;
import com.evvera.upnp.utils.action.BeanActionResult;
import com.evvera.upnp.utils.action.OutputArgumentResult;
import com.evvera.upnp.utils.action.SyncActionCallback;
import com.evvera.upnp.utils.didl.DIDLContainer;
import com.evvera.upnp.utils.didl.DIDLLite;
import com.evvera.upnp.utils.didl.MimeTypeInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UDAServiceType;
import org.jupnp.model.types.DeviceType;
import org.jupnp.model.types.ServiceType;
import org.jupnp.model.types.UDADeviceType;

public class MediaServer {

    private final static Logger logger = Logger.getLogger(MediaServer.class.getName());

    private final ControlPoint controlPoint;
    private final Device device;

    /**
     * Filled by the task the constructor starts. Each fetch first replaces it with a new empty
     * list, so readers see an empty list until the fetch finishes. It stays empty if there is no
     * ConnectionManager or the call fails.
     */
    private List<String> supportedMimeTypes = new ArrayList<String>();

    private final Service connectionManagerService;
    private final Service contentDirectoryService;
    private final Service mediaReceiverRegistrarService;  // not by all media servers

    /**
     * Object ID "0" is the ContentDirectory root in UPnP AV.
     */
    private DIDLContainer rootContainer = new DIDLContainer("0");

    public Device getDevice() {
        return device;
    }

    /**
     * Throws to reject a device. The background task is submitted only after controlPoint and
     * device are assigned, because fetchSupportedMimeTypes reads both.
     */
    public MediaServer(ControlPoint controlPoint, Device device) throws Exception {

        // These vendor root device types are refused before any service lookup.
        if (device.getType().implementsVersion(new UDADeviceType("ZonePlayer", 1)))
            throw new Exception("excluding Sonos ZonePlayer root device");

        if (device.getType().implementsVersion(new DeviceType("schemas-denon-com", "AiosDevice", 1)))
            throw new Exception("excluding Denon AIOS root device");

        String deviceName = device.getDetails().getFriendlyName();

        // accept minimal compliant UPnP AV device

        contentDirectoryService = device.findService(new UDAServiceType("ContentDirectory"));
        // ContentDirectory is required because browse, search and querySearchCapabilities use it
        // with no null check.
        if (contentDirectoryService == null)
            throw new Exception(deviceName + ": cannot find service ContentDirectory");


        connectionManagerService = device.findService(new UDAServiceType("ConnectionManager"));
        // A missing ConnectionManager only logs a warning. getProtocolInfo then returns null and
        // supportedMimeTypes stays empty.
        if (connectionManagerService == null) {
            logger.warning(deviceName + ": cannot find service ConnectionManager");
        }

        mediaReceiverRegistrarService = device.findService(new ServiceType("microsoft.com", "X_MS_MediaReceiverRegistrar", 1));

        this.controlPoint = controlPoint;
        this.device = device;

        // Runs asynchronously, so the constructor returns without waiting for the MIME types.
        Config.INSTANCE.getTaskExecutor().execute("MediaServer-FetchSupportedMimeType", this::fetchSupportedMimeTypes);

        logger.info(deviceName + ": constructed successfully");
    }

    /**
     * Null means not yet fetched. An empty list means fetched, with either no capabilities or a
     * failed query.
     */
    private List<String> searchCapabilities = null;

    public void fetchSearchCapabilities() {
        // Once set, even to an empty list after a failure, the query is never repeated.
        if (searchCapabilities != null)
            return;
        String deviceName = device.getDetails().getFriendlyName();
        String searchCapabilitiesString = null;

        try {
            logger.info(deviceName + ": getting search capabilities");
            searchCapabilitiesString = querySearchCapabilities();
            logger.info(deviceName + ": search capabilities: " + searchCapabilitiesString);
        } catch (Exception ce) {
            logger.warning(deviceName + ": error getting search capabilities: " + ce);
        }

        if (searchCapabilitiesString == null)
            searchCapabilities = new ArrayList<String>();
        else
            searchCapabilities = Arrays.asList(StringUtils.split(searchCapabilitiesString, ','));
    }

    public boolean hasSearchCapabilities() {
        // False both before the first fetch and after a fetch that found nothing.
        return searchCapabilities != null && !searchCapabilities.isEmpty();
    }

    public List<String> getSearchCapabilities() {
        return searchCapabilities;
    }

    @Override
    public String toString() {
        return device.getDetails().getFriendlyName();
    }

    public static class CurrentConnectionInfo {
        /**
         * fieldNames repeats the names of the public fields below. ProtocolInfo and BrowseResult
         * carry a matching array too.
         */
        public static final String[] fieldNames = { "rcsID", "avTransportID", "protocolInfo", "peerConnectionManager", "peerConnectionID", "direction", "status" };
        public int rcsID, avTransportID, peerConnectionID;
        public String protocolInfo, peerConnectionManager;
        public String direction, status;
    }

    public static class ProtocolInfo {
        public static final String[] fieldNames = { "source", "sink" };
        /**
         * Both fields default to empty strings. fetchSupportedMimeTypes still checks source for
         * null after the action result fills it.
         */
        public String source = "";
        public String sink = "";
    }

    public ProtocolInfo getProtocolInfo() throws org.jupnp.model.action.ActionException {
        // Returns null rather than throwing when the device lacks ConnectionManager. Callers must
        // check for null.
        if (connectionManagerService == null)
            return null;

        BeanActionResult<ProtocolInfo> a = new BeanActionResult<>(controlPoint, connectionManagerService, "GetProtocolInfo", ProtocolInfo.class);
        a.setTimeout(SyncActionCallback.DEFAULT_WAIT_MILLIS);
        return a.getResult();
    }

    public static class BrowseResult {
        /**
         * Only the four action outputs are named here. didl is filled locally by browse and search
         * after the call.
         */
        public static final String[] fieldNames = {"didlXML", "numberReturned", "totalMatches", "updateID" };
        public String didlXML;
        public long numberReturned, totalMatches;
        public long updateID;

        public DIDLLite didl;
        public long startingIndex;
    }

    public boolean isFoobar2000Server() {
        String modelDescription = device.getDetails().getModelDetails().getModelDescription();
        // A missing model description counts as no match. The check is a substring match, while
        // isMediaMonkeyServer needs an exact match.
        if (modelDescription == null)
            return false;
        return modelDescription.contains("foobar2000");
    }

    public boolean isMediaMonkeyServer() {
        return "MediaMonkey Media Server".equals(device.getDetails().getModelDetails().getModelDescription());
    }

    public BrowseResult browse(final String deviceId, final String deviceName, final String ObjectID,
            final boolean browseDirectChildren, final String Filter, final long StartingIndex, final long RequestedCount, final String SortCriteria,
            final int timeoutMillis) throws BadXmlException, org.jupnp.model.action.ActionException {

        BeanActionResult<BrowseResult> a = new BeanActionResult<>(controlPoint, contentDirectoryService, "Browse", BrowseResult.class);
        a.setInput("ObjectID", ObjectID);
        // One flag picks between listing the children of ObjectID and fetching the metadata of
        // ObjectID itself.
        a.setInput("BrowseFlag", browseDirectChildren ? "BrowseDirectChildren" : "BrowseMetadata");
        a.setInput("Filter", Filter);
        // The numeric inputs go out as decimal strings, so StartingIndex 25 is sent as "25".
        a.setInput("StartingIndex", "" + StartingIndex);
        a.setInput("RequestedCount", "" + RequestedCount);
        a.setInput("SortCriteria", SortCriteria);

        a.setTimeout(timeoutMillis);
        a.getContext().setDeviceId(deviceId);
        a.getContext().setDeviceName(deviceName);

        BrowseResult r = a.getResult();

        // XML is parsed only when items are reported and text is present. Otherwise an empty
        // DIDLLite is set, so r.didl is never null on return.
        if (r.numberReturned > 0 && !StringUtils.isEmpty(r.didlXML)) {
            try {
                r.didl = DIDLLite.create(r.didlXML);
                r.didl.setOwner(this);
            }
            catch (Exception e) {
                // Any parse error is wrapped with the device and the raw XML so the failing
                // payload can be inspected.
                throw new BadXmlException(device, e, "Browse action", r.didlXML);
            }
        } else { // nothing returned or didlXML is empty, make it an empty DIDL Lite
            r.didl = new DIDLLite();
        }

        // A mismatch is only logged and the result is returned unchanged. For example,
        // NumberReturned 10 with 9 parsed entries logs "10 != 9".
        if (r.numberReturned != r.didl.getCount()) {
            logger.warning(String.format(Locale.ROOT, "NumberReturned != DIDL item count (%d != %d)", r.numberReturned, r.didl.getCount()));
        }

        return r;
    }

    /**
     * Follows browse, but scopes the query by ContainerID and SearchCriteria. It does not compare
     * NumberReturned with the parsed count.
     */
    public BrowseResult search(final String deviceId, final String deviceName, final String ContainerID,
                               final String SearchCriteria, final String Filter, final long StartingIndex, final long RequestedCount, final String SortCriteria,
                               final int timeoutMillis) throws BadXmlException, org.jupnp.model.action.ActionException {

        BeanActionResult<BrowseResult> a = new BeanActionResult<>(controlPoint, contentDirectoryService, "Search", BrowseResult.class);
        a.setInput("ContainerID", ContainerID);
        a.setInput("SearchCriteria", SearchCriteria);
        a.setInput("Filter", Filter);
        a.setInput("StartingIndex", "" + StartingIndex);
        a.setInput("RequestedCount", "" + RequestedCount);
        a.setInput("SortCriteria", SortCriteria);

        a.setTimeout(timeoutMillis);
        a.getContext().setDeviceId(deviceId);
        a.getContext().setDeviceName(deviceName);

        BrowseResult r = a.getResult();

        if (r.numberReturned > 0 && !StringUtils.isEmpty(r.didlXML)) {
            try {
                r.didl = DIDLLite.create(r.didlXML);
                r.didl.setOwner(this);
            }
            catch (Exception e) {
                throw new BadXmlException(device, e, "Search Action", r.didlXML);
            }
        } else { // nothing returned or didlXML is empty, make it an empty DIDL Lite
            r.didl = new DIDLLite();
        }

        return r;
    }

    public String querySearchCapabilities() throws org.jupnp.model.action.ActionException {
        OutputArgumentResult<String> result = new OutputArgumentResult<>(controlPoint, contentDirectoryService, "GetSearchCapabilities");
        // A fixed 5000 ms timeout, unlike browse and search, where the caller chooses it.
        result.setTimeout(5000);

        return result.getResult();
    }

    public void fetchSupportedMimeTypes() {
        // The list is reset first, so each early return below leaves it empty rather than holding
        // entries from an earlier fetch.
        supportedMimeTypes = new ArrayList<String>();

        String deviceName = device.getDetails().getFriendlyName();
        String sourceProtocolInfos;
        try {
            ProtocolInfo pi = getProtocolInfo();
            if (pi == null) {
                logger.warning(deviceName + ": cannot get ProtocolInfo: no ConnectionManager service");
                return;
            }
            sourceProtocolInfos = pi.source;
            if (sourceProtocolInfos == null) {
                logger.warning(deviceName + ": cannot get ProtocolInfo: null source value");
                return;
            }

        } catch (org.jupnp.model.action.ActionException ce) {
            logger.warning(deviceName + ": cannot get ProtocolInfo: " + ce);
            return;
        }

        // Each comma-separated protocolInfo entry is parsed on its own. A malformed entry is
        // logged and skipped while the rest are kept, and duplicate MIME types are not removed.
        for (String protoInfoString : StringUtils.split(sourceProtocolInfos, ',')) {
            try {
                MimeTypeInfo mimeTypeInfo = new MimeTypeInfo(protoInfoString);
                supportedMimeTypes.add(mimeTypeInfo.getMimeType());
            } catch (Exception e) {
                logger.warning(deviceName + ": cannot get ProtocolInfo: " + e);
            }
        }

        // Logs the final list, which may be partial if some entries failed to parse.
        logger.info(device.getDetails().getFriendlyName() + " supported mime-types: " + supportedMimeTypes);
    }

    /**
     * human-readable name of media server
     */
    public String getName() {
        return device.getDetails().getFriendlyName();
    }
}
