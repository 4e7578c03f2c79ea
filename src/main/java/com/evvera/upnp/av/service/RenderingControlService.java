/*
 * Wraps a renderer's UPnP RenderingControl service for the Master channel of instance 0. It sets
 * and reads volume and mute with synchronous actions and passes changes to the renderer. With
 * eventing, LastChange events drive setVolume and onMuteChanged on the renderer; without it,
 * startMonitoring reads both values once and nothing polls afterwards.
 */
package com.evvera.upnp.av.service;

import com.evvera.upnp.av.AvRenderer;
import com.evvera.upnp.common.BadXmlException;
import com.evvera.upnp.linn.service.BaseService;
import com.evvera.upnp.utils.action.OutputArgumentResult;
import com.evvera.upnp.utils.action.SyncActionCallback;

import java.util.Locale;

import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.controlpoint.SubscriptionCallback;
import org.jupnp.model.action.ActionException;
import org.jupnp.model.gena.RemoteGENASubscription;
import org.jupnp.model.meta.Service;

public class RenderingControlService extends BaseService {
  public RenderingControlService(ControlPoint controlPoint, Service service, AvRenderer renderer) {
    super(controlPoint, service, renderer);
  }

  @Override
  protected SubscriptionCallback createSubscription() {
    return new LastChangeSubscription(this) {
      // The initial -1 and null make the first reported values always count as changes.
      private long volume = -1L;
      private Boolean mute = null;
      private boolean firstUpdate = true;

      @Override
      public void onVariablesChanged() {
        Long newVolume = getLongVariable("Volume");
        if (newVolume != null && newVolume != volume) {
          // A 0 is accepted on the first update or from renderers outside the checked family.
          // Otherwise it is dropped and volume keeps its old value: 30, then 0, leaves 30
          // forwarded.
          if (firstUpdate || newVolume != 0L || !abstractRenderer.isBoseFamily()) {
            abstractRenderer.setVolume(newVolume);
            volume = newVolume;
          } else
            logError("ignoring bogus Volume=0 from Bose renderer");

          firstUpdate = false;
        }

        Boolean newMute = getBooleanVariable("Mute");
        // Autoboxing yields the cached Boolean.TRUE or Boolean.FALSE, so != compares values here.
        if (newMute != null && newMute != mute) {
          abstractRenderer.onMuteChanged(newMute);
          mute = newMute;
        }
      }

      @Override
      protected void onEventFailed(RemoteGENASubscription subscription, String lastChange, Exception e) {
        abstractRenderer.reportError(new BadXmlException(service.getUpnpService().getDevice(), e, "RenderingControlService event", lastChange));
      }

      @Override
      protected void onParseError(String lastChange, Exception e, String name) {
        // parse errors are ignored for this service
      }
    };
  }

  @Override
  public void startMonitoring() {
    // With eventing, the initial values come from the subscription's events instead.
    if (useEventing) {
      super.startMonitoring();
      return;
    }

    try {
      AvRenderer renderer = (AvRenderer) abstractRenderer;
      // If GetVolume fails, the exception skips the remaining steps, so mute is not read either.
      long volume = getVolume();
      // Bose workaround: GetVolume returned 0 while the renderer has no volume yet
      if (renderer.isBoseFamily() && volume == 0 && renderer.getVolume() == -1) {
        // The value used is the renderer's default volume, not a volume read from the device.
        volume = renderer.getDefaultVolume();
        logInfo(String.format(Locale.ROOT, "workaround Bose volume bug: set initial volume to %d", volume));
      }

      abstractRenderer.setVolume(volume);
      abstractRenderer.onMuteChanged(getMute());
    } catch (ActionException e) {
      logWarning("can't get initial state: " + e);
    }
  }

  public void setVolume(long desiredVolume) throws ActionException {
    SyncActionCallback action = new SyncActionCallback(controlPoint, upnpService, "SetVolume");
    action.addArgument("InstanceID", "0");
    action.addArgument("Channel", "Master");
    // Sent as a decimal string; the range is not checked here.
    action.addArgument("DesiredVolume", Long.toString(desiredVolume));
    action.executeSynchronously();
  }

  public void setMute(boolean desiredMute) throws ActionException {
    SyncActionCallback action = new SyncActionCallback(controlPoint, upnpService, "SetMute");
    action.addArgument("InstanceID", "0");
    action.addArgument("Channel", "Master");
    action.addArgument("DesiredMute", desiredMute);
    action.executeSynchronously();
  }

  /**
   * No timeout is set, so OutputArgumentResult's default applies to both getters.
   */
  public long getVolume() throws ActionException {
    OutputArgumentResult<Long> result = new OutputArgumentResult<>(controlPoint, upnpService, "GetVolume");

    result.addArgument("InstanceID", "0");
    result.addArgument("Channel", "Master");

    return result.getResult();
  }

  public boolean getMute() throws ActionException {
    OutputArgumentResult<Boolean> result = new OutputArgumentResult<>(controlPoint, upnpService, "GetMute");

    result.addArgument("InstanceID", "0");
    result.addArgument("Channel", "Master");

    return result.getResult();
  }
}
