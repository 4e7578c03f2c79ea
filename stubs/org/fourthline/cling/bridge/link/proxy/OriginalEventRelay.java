/*
 * Replacement for Cling's bridge module (not served anywhere): the events of a proxy's service are those of the
 * original service. When a client first subscribes to the proxy, the relay subscribes to the original service
 * through the control point; the original's events become the state of the proxy's service, sent to its
 * subscribers. The relay's subscription ends with the original's, or at the first event after the proxy left the
 * registry.
 */
package org.fourthline.cling.bridge.link.proxy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.jupnp.UpnpService;
import org.jupnp.controlpoint.SubscriptionCallback;
import org.jupnp.internal.compat.java.beans.PropertyChangeSupport;
import org.jupnp.model.Command;
import org.jupnp.model.ServiceManager;
import org.jupnp.model.gena.CancelReason;
import org.jupnp.model.gena.GENASubscription;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.Service;
import org.jupnp.model.meta.StateVariable;
import org.jupnp.model.state.StateVariableValue;
import org.jupnp.model.types.InvalidValueException;
import org.jupnp.model.types.ServiceId;
import org.jupnp.model.types.UDN;

@SuppressWarnings({"rawtypes", "unchecked"})
class OriginalEventRelay implements ServiceManager {

    private static final Logger log = Logger.getLogger(OriginalEventRelay.class.getName());

    /** how long the first subscriber waits for the original's initial event, per subscription to the original */
    static final long INITIAL_EVENT_TIMEOUT_SECONDS = 1;

    static final int SUBSCRIPTION_ATTEMPTS = 5;

    private final LocalService service;
    private final CombinedDescriptorBinder binder;
    private final UDN originalUdn;
    private final ServiceId serviceId;
    private final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

    private final Map<String, Object> values = new LinkedHashMap<>();
    private SubscriptionCallback subscription;
    private CountDownLatch initialEvent;

    OriginalEventRelay(LocalService service, CombinedDescriptorBinder binder, UDN originalUdn, ServiceId serviceId) {
        this.service = service;
        this.binder = binder;
        this.originalUdn = originalUdn;
        this.serviceId = serviceId;
    }

    @Override
    public LocalService getService() {
        return service;
    }

    @Override
    public Object getImplementation() {
        return null; // the implementation is the original service
    }

    @Override
    public void execute(Command command) throws Exception {
        command.execute(this);
    }

    @Override
    public PropertyChangeSupport getPropertyChangeSupport() {
        return propertyChangeSupport;
    }

    @Override
    public Collection<StateVariableValue> getCurrentState() throws Exception {
        for (int attempt = 0; attempt < SUBSCRIPTION_ATTEMPTS; attempt++) {
            CountDownLatch latch;
            SubscriptionCallback current;
            synchronized (this) {
                if (!values.isEmpty())
                    return toProxyValues(values);
                if (subscription == null)
                    subscribe();
                latch = initialEvent;
                current = subscription;
            }
            latch.await(INITIAL_EVENT_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            synchronized (this) {
                if (!values.isEmpty())
                    return toProxyValues(values);
            }
            // no initial event: it can reach the UPnP stack before the subscription does and be refused, so
            // subscribe anew
            if (current != null) {
                subscriptionEnded(current);
                current.end();
            }
        }
        throw new IllegalStateException("no event from the original service " + serviceId + " of " + originalUdn);
    }

    private void subscribe() {
        UpnpService upnpService = binder.getUpnpService();
        Device device = upnpService == null ? null : upnpService.getRegistry().getDevice(originalUdn, false);
        Service original = device == null ? null : device.findService(serviceId);
        if (original == null)
            throw new IllegalStateException("proxied device " + originalUdn + " is not available");

        CountDownLatch latch = new CountDownLatch(1);
        initialEvent = latch;
        subscription = new SubscriptionCallback(original) {
            @Override
            protected void established(GENASubscription s) {
            }

            @Override
            protected void failed(GENASubscription s, UpnpResponse response, Exception e, String message) {
                log.warning("cannot subscribe to " + serviceId + " of " + originalUdn + ": " + message);
                subscriptionEnded(this);
                latch.countDown();
            }

            @Override
            protected void ended(GENASubscription s, CancelReason reason, UpnpResponse response) {
                subscriptionEnded(this);
            }

            @Override
            protected void eventReceived(GENASubscription s) {
                relay(this, s.getCurrentValues());
                latch.countDown();
            }

            @Override
            protected void eventsMissed(GENASubscription s, int numberOfMissedEvents) {
            }
        };
        // on this thread, as the caller waits for the first event
        subscription.setControlPoint(upnpService.getControlPoint());
        subscription.run();
    }

    private synchronized void subscriptionEnded(SubscriptionCallback callback) {
        if (subscription == callback) {
            subscription = null;
            values.clear();
        }
    }

    private void relay(SubscriptionCallback callback, Map<String, StateVariableValue> event) {
        UpnpService upnpService = binder.getUpnpService();
        if (upnpService.getRegistry().getLocalDevice(service.getDevice().getIdentity().getUdn(), true) == null) {
            callback.end(); // the proxy is gone
            return;
        }
        Map<String, Object> changed = new LinkedHashMap<>();
        for (StateVariableValue value : event.values())
            changed.put(value.getStateVariable().getName(), value.getValue());
        Collection<StateVariableValue> proxyValues;
        synchronized (this) {
            values.putAll(changed);
            proxyValues = toProxyValues(changed);
        }
        propertyChangeSupport.firePropertyChange(EVENTED_STATE_VARIABLES, null, proxyValues);
    }

    private Collection<StateVariableValue> toProxyValues(Map<String, Object> originalValues) {
        List<StateVariableValue> proxyValues = new ArrayList<>();
        for (Map.Entry<String, Object> value : originalValues.entrySet()) {
            StateVariable stateVariable = service.getStateVariable(value.getKey());
            if (stateVariable == null)
                continue;
            try {
                proxyValues.add(new StateVariableValue(stateVariable, value.getValue()));
            } catch (InvalidValueException e) {
                log.warning("event value of " + value.getKey() + " not relayed: " + e);
            }
        }
        return proxyValues;
    }
}
