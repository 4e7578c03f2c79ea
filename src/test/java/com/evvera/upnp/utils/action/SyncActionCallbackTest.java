/*
 * The action helpers run a real jUPnP action (a local service, no network) through a control point.
 */
package com.evvera.upnp.utils.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.Test;
import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.binding.annotations.UpnpAction;
import org.jupnp.binding.annotations.UpnpInputArgument;
import org.jupnp.binding.annotations.UpnpOutputArgument;
import org.jupnp.binding.annotations.UpnpService;
import org.jupnp.binding.annotations.UpnpServiceId;
import org.jupnp.binding.annotations.UpnpServiceType;
import org.jupnp.binding.annotations.UpnpStateVariable;
import org.jupnp.controlpoint.ActionCallback;
import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.action.ActionException;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.types.ErrorCode;

class SyncActionCallbackTest {

    /**
     * A real annotated service bound locally, so its action runs without any network.
     */
    @UpnpService(serviceId = @UpnpServiceId("Echo"), serviceType = @UpnpServiceType("Echo"))
    public static class Echo {
        @UpnpStateVariable(sendEvents = false)
        private String text;
        @UpnpStateVariable(sendEvents = false)
        private String result;

        @UpnpAction(out = @UpnpOutputArgument(name = "Result"))
        public String echo(@UpnpInputArgument(name = "Text") String text) throws ActionException {
            // Input "fail" raises ARGUMENT_VALUE_INVALID with the message "refused", which
            // actionFailureIsThrown expects; any other text comes back upper-cased, e.g. "hello"
            // gives "HELLO".
            if ("fail".equals(text))
                throw new ActionException(ErrorCode.ARGUMENT_VALUE_INVALID, "refused");
            return text.toUpperCase();
        }
    }

    /**
     * Daemon threads, so this pool, which nothing shuts down, cannot keep the JVM alive after the
     * tests.
     */
    static final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r);
        thread.setDaemon(true);
        return thread;
    });

    static LocalService<Echo> service() throws Exception {
        LocalService<Echo> service = new AnnotationLocalServiceBinder().read(Echo.class);
        // Without a manager the service has no Echo instance to invoke; DefaultServiceManager
        // creates one from the class.
        service.setManager(new DefaultServiceManager<>(service, Echo.class));
        return service;
    }

    /**
     * A ControlPoint made by a dynamic proxy. Every call takes its first argument as an
     * ActionCallback, so only execute(ActionCallback) is handled. The callback gets the proxy as
     * its control point and runs on the pool, and the caller receives the pool's Future.
     */
    static ControlPoint controlPoint() {
        return (ControlPoint) Proxy.newProxyInstance(ControlPoint.class.getClassLoader(), new Class<?>[] {ControlPoint.class},
                (proxy, method, args) -> {
                    ActionCallback callback = (ActionCallback) args[0];
                    callback.setControlPoint((ControlPoint) proxy);
                    return executor.submit(callback);
                });
    }

    @Test
    void resultOfTheFirstOutputArgument() throws Exception {
        // Each test builds a fresh service and control point, so no state carries over between
        // tests.
        OutputArgumentResult<String> action = new OutputArgumentResult<>(controlPoint(), service(), "Echo");
        action.setInput("Text", "hello");

        assertEquals("HELLO", action.getResult());
    }

    @Test
    void actionFailureIsThrown() throws Exception {
        OutputArgumentResult<String> action = new OutputArgumentResult<>(controlPoint(), service(), "Echo");
        action.addArgument("Text", "fail");

        // The service's ActionException comes out of getResult with its message kept.
        ActionException e = assertThrows(ActionException.class, action::getResult);
        assertTrue(e.getMessage().contains("refused"), e.getMessage());
    }

    @Test
    void unknownActionIsRefused() {
        // The constructor itself rejects a name the service does not declare, before any call is
        // made.
        assertThrows(SyncActionCallback.ActionNotFoundException.class, () -> new SyncActionCallback(controlPoint(), service(), "Nope"));
    }
}
