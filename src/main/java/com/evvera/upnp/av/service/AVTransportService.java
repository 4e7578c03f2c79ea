/*
 * Controls a renderer's UPnP AVTransport service. It sends transport actions (Play, Pause, Stop,
 * Seek, SetAVTransportURI, SetNextAVTransportURI) synchronously and follows the transport state in
 * one of two ways: LastChange eventing, or a repeating GetTransportInfo poller. Both paths end in
 * applyTransportState, which stores the newest PositionInfo, sets the playlist state and reports
 * the playing resource's details. gaplessTrackUri is set by setNextAVTransportURI and cleared by
 * setAVTransportURI or once it is detected; while it is set, both paths report a simulated STOPPED
 * when the renderer moves to the queued track by itself.
 */
package com.evvera.upnp.av.service;

import com.evvera.common.utils.Cancellable;
import com.evvera.common.utils.PollingTask;
import com.evvera.common.utils.TimeFormat;
import com.evvera.upnp.av.AvRenderer;
import com.evvera.upnp.common.BadXmlException;
import com.evvera.upnp.linn.LinnPlayback;
import com.evvera.upnp.linn.service.BaseService;
import com.evvera.upnp.playlist.Playlist;
import com.evvera.upnp.servlets.Config;
import com.evvera.upnp.utils.action.SyncActionCallback;
import com.evvera.upnp.utils.action.BeanActionResult;
import com.evvera.upnp.utils.didl.DIDLItem;
import com.evvera.upnp.utils.didl.DIDLLite;
import com.evvera.upnp.utils.didl.Resource;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.StringUtils;
import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.controlpoint.SubscriptionCallback;
import org.jupnp.model.ModelUtil;
import org.jupnp.model.action.ActionException;
import org.jupnp.model.gena.RemoteGENASubscription;
import org.jupnp.model.meta.Service;
import org.jupnp.support.model.TransportAction;

public class AVTransportService extends BaseService {
  /**
   * True when the service description declares SetNextAVTransportURI; fixed at construction.
   */
  final boolean nextUriSupported;

  final AvRenderer renderer;

  public AVTransportService(ControlPoint controlPoint, Service service, AvRenderer renderer) {
    super(controlPoint, service, renderer);
    this.renderer = renderer;

    nextUriSupported = service.getAction("SetNextAVTransportURI") != null;
  }

  /**
   * None of the action methods in this class take this lock themselves, so a sequence is exclusive
   * only against other callers that also use lock() and unlock().
   */
  private final ReentrantLock transportLock = new ReentrantLock();

  /**
   * Held by a caller across a sequence of transport actions (e.g. Stop, SetAVTransportURI, Play) so
   * that no other sequence interleaves with it.
   */
  public void lock() {
    transportLock.lock();
  }

  /**
   * Must be called by the thread that called lock(), once for each lock() call; otherwise
   * ReentrantLock throws IllegalMonitorStateException.
   */
  public void unlock() {
    transportLock.unlock();
  }

  public boolean getNextUriSupported() {
    return nextUriSupported;
  }

  @Override
  public void startMonitoring() {
    if (useEventing)
      super.startMonitoring();
    else {
      // The running check stops a second call from starting a second poller beside the first.
      if (transportStateTask != null && transportStateTask.isRunning()) {
        logWarning("GetTransportStateTask already started");
        return;
      }

      transportStateTask = new GetTransportStateTask();
      transportStateTask.start();
    }
  }

  @Override
  public void stopMonitoring() {
    // Cleared so that getCachedPositionInfo returns null until monitoring delivers a new value.
    positionInfo = null;

    if (useEventing)
      super.stopMonitoring();
    else {
      if (transportStateTask == null) {
        logWarning("GetTransportStateTask already stopped");
        return;
      }

      transportStateTask.stop();
      // Set to null so that the next startMonitoring builds a fresh task instead of finding a
      // stopped one.
      transportStateTask = null;
    }
  }

  /**
   * poll returns true only when the transport state differs from the last one seen or a gapless
   * track change is found; onChanged then forwards this task's state and position to
   * applyTransportState.
   */
  private class GetTransportStateTask extends PollingTask {
    private String lastTransportState = null;
    // positionInfo can be null
    private PositionInfo positionInfo = null;
    private boolean gaplessStopped = false;

    @Override
    public boolean isRepeating() {
      return true;
    }

    public GetTransportStateTask() {
      super(String.format("GetTransportStateTask: %s", renderer.getFriendlyName()));

      setMaxErrors(5);

      setInterval(2000L);
    }

    @Override
    protected boolean poll() throws InterruptedException, URISyntaxException, ActionException {
      // Reset on every poll, so true reaches onChanged only for the poll that simulated STOPPED.
      gaplessStopped = false;

      try {

        // A gapless change need not change TransportState, so while a next URI is queued and the
        // last state was PLAYING, the current track URI is checked first; a failure of this
        // request leaves poll by exception.
        if (gaplessTrackUri != null && "PLAYING".equals(lastTransportState)) {
          positionInfo = getPositionInfo(6000);

          String actualTrackUri = gaplessTrackUri;

          if (!StringUtils.isEmpty(positionInfo.trackURI) && positionInfo.trackURI.startsWith("/") && abstractRenderer.isUsbAudioPlayer()) {
            actualTrackUri = new URI(actualTrackUri).getPath().substring(1).replace('+', ' ');
          }

          // On a match, gaplessTrackUri is cleared so the simulated stop fires once per queued
          // track. The next poll sees the real PLAYING differ from "STOPPED" and reports it.
          if (actualTrackUri.equals(positionInfo.trackURI)) {
            logInfo("GAPLESS: Simulate STOPPED on track change");
            lastTransportState = "STOPPED";
            gaplessStopped = true;
            gaplessTrackUri = null;
            return true;
          }
        }

        TransportInfo transportInfo = getTransportInfo(6000);
        String transportState = transportInfo.transportState;

        // Forces STOPPED when the position is exactly one unit short of the duration, e.g.
        // duration 240 and position 239; at 238 or 240 nothing changes.
        if (renderer.hasTrackAdvanceBug() && "PLAYING".equals(transportState)) {
          long duration = renderer.getDuration();
          if (duration > 0 && duration - renderer.getPosition() == 1) {
            logWarning("Bose track advance workaround: force STOPPED");
            transportState = "STOPPED";
          }

        }

        // A null state reports no change and keeps lastTransportState.
        if (transportState == null)
          return false;

        if (lastTransportState == null || !lastTransportState.equals(transportState)) {
          lastTransportState = transportState;
          if (ModelUtil.ANDROID_RUNTIME)
            logInfo("TransportState polling: " + lastTransportState);

          try {
            // Position info is fetched only when the state changes; a failure here is logged and
            // null is passed on, so the state change is still reported.
            positionInfo = getPositionInfo(6000);
          } catch (Exception e2) {
            logWarning("getPositionInfo: " + e2);
            positionInfo = null;
          }

          return true;
        }
      } catch (SyncActionCallback.InterruptedActionException ie) {
        // Turned into a plain InterruptedException, which poll declares.
        throw new InterruptedException();
      }
      return false;
    }

    @Override
    protected void onChanged() {
      // The task itself is the guard, so a cancelled task does not set the playlist state.
      applyTransportState(lastTransportState, positionInfo, this, gaplessStopped);
    }
  }

  /**
   * Non-null only between startMonitoring and stopMonitoring in polling mode.
   */
  GetTransportStateTask transportStateTask;

  /**
   * Volatile because action callers set it while the poller or the event handler reads and clears
   * it, possibly on other threads.
   */
  volatile String gaplessTrackUri = null;

  public static class PositionInfo {
    public static final String[] fieldNames = { "track", "trackDuration", "trackMetadata",
        "trackURI", "relTime", "absTime", "relCount", "absCount" };

    /**
     * Starts at -1 rather than 0.
     */
    public long track = -1L;
    public String trackDuration;
    public String trackMetadata;
    public String trackURI;
    public String relTime;
    public String absTime;
    public int relCount;
    public long absCount;
  }

  /**
   * A timeout of zero or less keeps BeanActionResult's default; the request always targets
   * InstanceID 0.
   */
  public PositionInfo getPositionInfo(int timeout) throws ActionException {
    BeanActionResult<PositionInfo> result = new BeanActionResult<>(controlPoint, upnpService, "GetPositionInfo", PositionInfo.class);
    result.addArgument("InstanceID", "0");

    if (timeout > 0)
      result.setTimeout(timeout);

    return result.getResult();
  }

  public static class TransportInfo {
    public static final String[] fieldNames = { "transportState", "transportStatus", "speed" };

    public String transportState;
    public String transportStatus;
    public String speed;
  }

  public TransportInfo getTransportInfo(int timeout) throws ActionException {
    BeanActionResult<TransportInfo> result = new BeanActionResult<>(controlPoint, upnpService, "GetTransportInfo", TransportInfo.class);
    result.addArgument("InstanceID", "0");

    if (timeout > 0)
      result.setTimeout(timeout);

    return result.getResult();
  }

  /**
   * Last PositionInfo passed to applyTransportState; null before the first update, after
   * stopMonitoring, or after a failed GetPositionInfo.
   */
  PositionInfo positionInfo;
  public static class TransportSettings {
    /**
     * Field names in the order of the GetTransportSettings output arguments.
     */
    public static final String[] fieldNames = { "playMode", "reqQualityMode" };

    public String playMode;
    public String reqQualityMode;
  }

  @Override
  protected SubscriptionCallback createSubscription() {
    return new LastChangeSubscription(this) {
      // Last TransportState received by event; it only gates gapless detection. A simulated stop
      // leaves it at PLAYING.
      String transportState;

      @Override
      public void onVariablesChanged() {
        // Forwarded whenever the event carries it, independent of the state handling below.
        String currentTransportActions = getVariable("CurrentTransportActions");
        if (currentTransportActions != null) {
          TransportAction[] transportActions =
              TransportAction.valueOfCommaSeparatedList(currentTransportActions);
          abstractRenderer.onActionsChanged(transportActions);
        }

        String receivedTransportState = null;
        boolean gaplessStopped = false;

        // gapless track change detection takes precedence over the reported TransportState
        if (gaplessTrackUri != null && "PLAYING".equals(transportState)) {
          // Exact string comparison, without the USB path reduction that the polling path applies.
          String trackUri = getVariable("CurrentTrackURI");

          if (gaplessTrackUri.equals(trackUri)) {
            logInfo("GAPLESS: Simulate STOPPED on track change (eventing): " + trackUri);
            receivedTransportState = "STOPPED";
            gaplessTrackUri = null;
            gaplessStopped = true;
          }
        }

        // After a simulated stop, any TransportState in the same event is ignored.
        if (receivedTransportState == null) {
          receivedTransportState = getVariable("TransportState");
          if (receivedTransportState != null)
            transportState = receivedTransportState;
        }

        // Events without TransportState (and without a gapless match) change neither the playlist
        // state nor the position info.
        if (receivedTransportState != null) {
          String finalNewTransportState = receivedTransportState;
          boolean finalGaplessStopped = gaplessStopped;

          // execute getPositionInfo in async
          Config.INSTANCE.getTaskExecutor().execute(
              "AVTransportService-GetPositionInfo", () -> {

                if (isCancelled())
                  return;

                PositionInfo getPositionInfo = null;
                try {
                  getPositionInfo = getPositionInfo(5000);
                } catch (Exception e2) {
                  logError("getPositionInfo: " + e2);
                  getPositionInfo = null;
                }

                final PositionInfo positionInfo2 = getPositionInfo;

                executor.run(() -> {
                  if (isCancelled())
                    return;

                  applyTransportState(finalNewTransportState, positionInfo2, this, finalGaplessStopped);

                  // after the simulated stop, report the next track as playing
                  if (finalGaplessStopped) {
                    // Polling gets the same effect one cycle later, when the real PLAYING differs
                    // from the simulated STOPPED.
                    applyTransportState("PLAYING", positionInfo2, this, false);
                  }
                });
              });
        }
      }

      @Override
      protected void onEventFailed(RemoteGENASubscription subscription, String lastChange, Exception e) {
        abstractRenderer.reportError(new BadXmlException(service.getUpnpService().getDevice(), e, "AVTransportService event", lastChange));
      }

      @Override
      protected void onParseError(String lastChange, Exception e, String name) {
        logError(new BadXmlException(service.getUpnpService().getDevice(), e, name, lastChange).toString());
      }
    };
  }

  /**
   * newTransportState must be non-null. The position info and the gapless flag are stored before
   * the guard is checked, so they change even when the guard is cancelled.
   */
  private void applyTransportState(String newTransportState, PositionInfo newPositionInfo, Cancellable guard,
      boolean gaplessStopped) {

    positionInfo = newPositionInfo;

    Playlist playlist = abstractRenderer.getPlaybackInfo();
    // Locale.ROOT keeps upper-casing independent of the default locale, so "playing" maps the same
    // as "PLAYING".
    LinnPlayback.TransportState state = AvRenderer.toTransportState(newTransportState.toUpperCase(Locale.ROOT));

    renderer.setGaplessStopped(gaplessStopped);

    // An unknown state is only logged; the metadata below is still processed.
    if (state == null) {
      logWarning("unmanaged TransportState: " +
          newTransportState);
    } else {
      if (guard.isCancelled())
        return;
      playlist.setState(state);
    }

    // "NOT_IMPLEMENTED" is the UPnP AV value for a variable the renderer does not support, so
    // there is nothing to parse.
    if (newPositionInfo == null || newPositionInfo.trackMetadata == null ||
        newPositionInfo.trackMetadata.equals("NOT_IMPLEMENTED"))
      return;

    try {
      DIDLLite didlLite = DIDLLite.create(newPositionInfo.trackMetadata);

      // Only the first DIDL object is used. If it is not a DIDLItem, the cast fails and the catch
      // below logs it as a parse failure.
      if (didlLite.getCount() > 0) {
        DIDLItem item = (DIDLItem) didlLite.getObjectAtPosition(0);

        // When playback starts with an empty playlist, the renderer's own track becomes the
        // selected item.
        if (state == LinnPlayback.TransportState.Playing && playlist.isEmpty())
          playlist.setSelectedItem(item);

        // Unless the renderer check on this line is true, the resource is looked up in the
        // playlist's selected item rather than in the parsed metadata item.
        if (!abstractRenderer.isBubbleUpnp())
          item = playlist.getSelectedItem();

        // Details are reported only when a resource matches the reported trackURI.
        Resource resource = item.getResourceFromURI(newPositionInfo.trackURI);
        if (resource != null)
          abstractRenderer.onDetailsChanged(resource.getDetails());
      } else {
        logWarning("getPositionInfo: empty TrackMetadata");
      }
    } catch (Exception e2) {
      logWarning("cannot parse DIDLite: " + newPositionInfo.trackMetadata);
    }
  }

  /**
   * Each action below targets InstanceID 0 and blocks until the renderer answers; failures surface
   * as ActionException.
   */
  public void pause() throws ActionException {
    SyncActionCallback action = new SyncActionCallback(controlPoint, upnpService, "Pause");
    action.addArgument("InstanceID", "0");
    action.executeSynchronously();
  }

  public void play() throws ActionException {
    SyncActionCallback action = new SyncActionCallback(controlPoint, upnpService, "Play");
    action.addArgument("InstanceID", "0");
    action.addArgument("Speed", "1");
    action.executeSynchronously();
  }

  public void seek(long positionMillis) throws ActionException {
    SyncActionCallback action = new SyncActionCallback(controlPoint, upnpService, "Seek");

    action.addArgument("InstanceID", "0");
    action.addArgument("Unit", "REL_TIME");
    // Milliseconds are truncated to whole seconds before formatting, so 90500 and 90999 both seek
    // to 90 seconds.
    action.addArgument("Target", TimeFormat.formatDuration(positionMillis / 1000, true, true));

    action.executeSynchronously();
  }

  public void setAVTransportURI(String uri, String didl) throws ActionException {
    SyncActionCallback action = new SyncActionCallback(controlPoint, upnpService, "SetAVTransportURI");

    // One retry and a timeout of 20000, longer than the other actions here.
    action.setRetryCount(1);
    action.setTimeout(20000);

    action.addArgument("InstanceID", "0");

    action.addArgument("CurrentURI", uri);

    action.addArgument("CurrentURIMetaData", didl);

    action.executeSynchronously();
    // Cleared only after success, because a new current URI replaces any queued next track; if the
    // action throws, the queued URI stays.
    gaplessTrackUri = null;
  }

  public void setNextAVTransportURI(String uri, String didl) throws ActionException {
    SyncActionCallback action = new SyncActionCallback(controlPoint, upnpService, "SetNextAVTransportURI");

    action.addArgument("InstanceID", "0");
    action.addArgument("NextURI", uri);
    action.addArgument("NextURIMetaData", didl);
    action.executeSynchronously();
    logInfo("GAPLESS: setNextAVTransportURIAction: " + uri);

    // Stored only after the renderer accepts it; gapless detection compares the renderer's track
    // URI against this exact string.
    gaplessTrackUri = uri;
  }

  public void stop() throws ActionException {
    SyncActionCallback action = new SyncActionCallback(controlPoint, upnpService, "Stop");
    action.addArgument("InstanceID", "0");
    action.executeSynchronously();
  }

  public PositionInfo getCachedPositionInfo() {
    return positionInfo;
  }
}
