package com.evvera.upnp.av.service;

import com.evvera.upnp.common.AbstractRenderer;
import com.evvera.upnp.linn.service.BaseService;
import com.evvera.upnp.utils.action.BeanActionResult;

import org.fourthline.cling.b.b_2;
import org.fourthline.cling.b.d;
import org.fourthline.cling.c.a.c_2;
import org.fourthline.cling.c.d.o;

/**
 * Wraps the UPnP ConnectionManager service, used to read supported protocols.
 */
public class ConnectionManagerService extends BaseService {
  public ConnectionManagerService(b_2 registry, o serviceAction, AbstractRenderer renderer) {
    super(registry, serviceAction, renderer);
  }

  public static class ProtocolInfo {
    public static final String[] fieldNames = { "source", "sink" };

    public String source;
    public String sink;

  }

  public ProtocolInfo getProtocolInfo() throws c_2 {
    BeanActionResult<ProtocolInfo> result = new BeanActionResult<>(controlPoint, upnpService, "GetProtocolInfo", ProtocolInfo.class);
    // Uses the long timeout, since some devices answer slowly.
    result.setTimeout(BeanActionResult.LONG_TIMEOUT);

    return result.getValue();
  }

  @Override
  protected d createSubscriptionCallback() {
    // No subscription: this service is only queried.
    return null;
  }
}
