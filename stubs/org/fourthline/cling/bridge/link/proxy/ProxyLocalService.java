/*
 * Replacement for Cling's bridge module (not served anywhere): a service of a proxy device, with the actions and
 * state variables of the original service. An action is executed on the original device found in the registry,
 * through the control point, with the interceptors of the original action, as a request of the client that called
 * the proxy. Its events are the original's (OriginalEventRelay).
 */
package org.fourthline.cling.bridge.link.proxy;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.fourthline.cling.bridge.ActionInterceptors;
import org.fourthline.cling.bridge.gateway.ActionResource;
import org.jupnp.UpnpService;
import org.jupnp.model.ValidationException;
import org.jupnp.model.action.ActionArgumentValue;
import org.jupnp.model.action.ActionException;
import org.jupnp.model.action.ActionExecutor;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.action.RemoteActionInvocation;
import org.jupnp.model.meta.Action;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.Service;
import org.jupnp.model.meta.StateVariable;
import org.jupnp.model.profile.ClientInfo;
import org.jupnp.model.state.StateVariableAccessor;
import org.jupnp.model.types.ErrorCode;
import org.jupnp.model.types.InvalidValueException;
import org.jupnp.model.types.ServiceId;
import org.jupnp.model.types.UDN;

@SuppressWarnings({"rawtypes", "unchecked"})
public class ProxyLocalService extends LocalService {

    public ProxyLocalService(Service original, CombinedDescriptorBinder binder, UDN originalUdn) throws ValidationException {
        super(original.getServiceType(), original.getServiceId(), executors(original, binder, originalUdn),
                stateVariables(original), Collections.emptySet(), false);
        setManager(new OriginalEventRelay(this, binder, originalUdn, original.getServiceId()));
    }

    private static Map<Action, ActionExecutor> executors(Service original, CombinedDescriptorBinder binder, UDN originalUdn) {
        Map<Action, ActionExecutor> executors = new LinkedHashMap<>();
        for (Action action : original.getActions())
            executors.put(action.deepCopy(), new OriginalActionExecutor(binder, originalUdn, original.getServiceId()));
        return executors;
    }

    private static Map<StateVariable, StateVariableAccessor> stateVariables(Service original) {
        Map<StateVariable, StateVariableAccessor> stateVariables = new LinkedHashMap<>();
        for (StateVariable stateVariable : original.getStateVariables())
            stateVariables.put(stateVariable.deepCopy(), null);
        return stateVariables;
    }

    static class OriginalActionExecutor implements ActionExecutor {

        private final CombinedDescriptorBinder binder;
        private final UDN originalUdn;
        private final ServiceId serviceId;

        OriginalActionExecutor(CombinedDescriptorBinder binder, UDN originalUdn, ServiceId serviceId) {
            this.binder = binder;
            this.originalUdn = originalUdn;
            this.serviceId = serviceId;
        }

        @Override
        public void execute(ActionInvocation<LocalService> invocation) {
            String actionName = invocation.getAction().getName();
            UpnpService upnpService = binder.getUpnpService();
            Device device = upnpService == null ? null : upnpService.getRegistry().getDevice(originalUdn, false);
            Service service = device == null ? null : device.findService(serviceId);
            Action action = service == null ? null : service.getAction(actionName);
            if (action == null) {
                invocation.setFailure(new ActionException(ErrorCode.ACTION_FAILED,
                        "proxied device " + originalUdn + " cannot execute " + actionName + " now"));
                return;
            }

            // the client that called the proxy, when it called over HTTP
            ClientInfo clientInfo = invocation instanceof RemoteActionInvocation
                    ? ((RemoteActionInvocation) invocation).getRemoteClientInfo() : invocation.getClientInfo();
            ActionInvocation originalInvocation = new ActionInvocation(action, clientInfo);
            try {
                for (ActionArgumentValue value : invocation.getInput())
                    originalInvocation.setInput(value.getArgument().getName(), value.getValue());
                ActionResource.runForRequest(clientInfo,
                        () -> ActionInterceptors.execute(originalInvocation, upnpService.getControlPoint()));
                if (originalInvocation.getFailure() != null) {
                    invocation.setFailure(originalInvocation.getFailure());
                    return;
                }
                for (ActionArgumentValue value : originalInvocation.getOutput())
                    invocation.setOutput(value.getArgument().getName(), value.getValue());
            } catch (InvalidValueException e) {
                invocation.setFailure(new ActionException(ErrorCode.ARGUMENT_VALUE_INVALID, e.getMessage()));
            }
        }
    }
}
