/*
 * Base for the OpenHome UPnP services. It holds the service manager and player, raises the
 * property-change events that carry UPnP state updates, runs commands through the service manager,
 * and prefixes log messages with the device's friendly name.
 */
package com.evvera.upnp.openhome.service;

import com.evvera.common.utils.TaskRunner;
import com.evvera.upnp.openhome.OpenHomeRenderer;

import org.jupnp.internal.compat.java.beans.PropertyChangeSupport;
import java.util.logging.Logger;

import org.jupnp.model.action.ActionException;
import org.jupnp.model.meta.Device;
import org.jupnp.model.ModelUtil;
import org.jupnp.model.types.ErrorCode;
import org.jupnp.model.ServiceManager;

public class OpenHomeService {
    protected final ServiceManager<?> _serviceManager;
    protected final OpenHomeRenderer _player;
    protected final PropertyChangeSupport _propertyChangeSupport;
    private static final Logger log = Logger.getLogger(OpenHomeService.class.getName());

	public OpenHomeService(ServiceManager serviceManager, OpenHomeRenderer player) {
        _serviceManager = serviceManager;
        _propertyChangeSupport = new PropertyChangeSupport(this);
        _player = player;
    }

    public PropertyChangeSupport getPropertyChangeSupport() {
        return _propertyChangeSupport;
    }

    protected void firePropertyChange(String property) {
        firePropertyChange(property, null);
    }

    protected void firePropertyChange(String property, Object value) {
        // The old value is always null, so no event is dropped as equal to a previous value. The
        // property name may list several variables separated by commas, as subclasses pass.
        getPropertyChangeSupport().firePropertyChange(property, null, value);
    }

    /**
     * One runner per service instance, used only off Android.
     */
    TaskRunner _executor = TaskRunner.create();

    /**
     * Runs the command under the service manager's lock. It runs inline on the Android runtime
     * (ModelUtil.ANDROID_RUNTIME) and otherwise on a background runner. Errors are logged and not rethrown.
     */
    protected void execute(final Runnable r) {
        Runnable finalRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // The lambda ignores the service it receives and just runs r.
                    _serviceManager.execute(service -> r.run());
                } catch (Exception e) {
                    log.warning("error executing command: " + e);
                }
            }
        };

        if (ModelUtil.ANDROID_RUNTIME) {
            finalRunnable.run();
        } else {
            _executor.runLater(finalRunnable);
        }
    }

    protected void logUnimplementedAction(String action) {
        log.warning(prefixMessage(String.format("unimplemented %s service action: %s", getClass().getSimpleName(), action)));
    }

    protected void logi(String message) {
        log.info(prefixMessage(message));
    }

    protected void logw(String message) {
        log.warning(prefixMessage(message));
    }

    protected void logf(String message) {
        log.fine(prefixMessage(message));
    }

    protected String prefixMessage(String message) {
        String friendlyName = getFriendlyName();
        // With a device named "Kitchen" the result is "Kitchen: message"; with no device the
        // message is unchanged.
        return friendlyName == null ? message : String.format("%s: %s", friendlyName, message);
    }

    protected String getFriendlyName() {
        Device device = _serviceManager.getService().getDevice();
        return device == null ? null : device.getDetails().getFriendlyName();
    }

    /**
     * Passes an ActionException through unchanged and wraps anything else as ACTION_FAILED with
     * its message, so callers always get an ActionException.
     */
    protected void handlePlayerException(Exception e) throws ActionException {
        if (e instanceof ActionException)
            throw (ActionException) e;
        throw new ActionException(ErrorCode.ACTION_FAILED, e.getMessage(), e);
    }
}
