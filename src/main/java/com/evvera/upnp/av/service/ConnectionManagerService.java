/*
 * Wraps a renderer's UPnP ConnectionManager service only to read its protocol info through
 * GetProtocolInfo; no event subscription is created, since createSubscription returns null.
 */
package com.evvera.upnp.av.service;

import com.evvera.upnp.common.AbstractRenderer;
import com.evvera.upnp.linn.service.BaseService;
import com.evvera.upnp.utils.action.BeanActionResult;

import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.controlpoint.SubscriptionCallback;
import org.jupnp.model.action.ActionException;
import org.jupnp.model.meta.Service;

public class ConnectionManagerService extends BaseService {
  public ConnectionManagerService(ControlPoint controlPoint, Service service, AbstractRenderer renderer) {
    super(controlPoint, service, renderer);
  }

  /**
   * source and sink carry the GetProtocolInfo output arguments of the same names.
   */
  public static class ProtocolInfo {
    public static final String[] fieldNames = { "source", "sink" };

    public String source;
    public String sink;

  }

  public ProtocolInfo getProtocolInfo() throws ActionException {
    BeanActionResult<ProtocolInfo> result = new BeanActionResult<>(controlPoint, upnpService, "GetProtocolInfo", ProtocolInfo.class);
    // GetProtocolInfo takes no input arguments, so only a longer timeout is set.
    result.setTimeout(BeanActionResult.LONG_TIMEOUT);

    return result.getResult();
  }

  @Override
  protected SubscriptionCallback createSubscription() {
    return null;
  }
}
