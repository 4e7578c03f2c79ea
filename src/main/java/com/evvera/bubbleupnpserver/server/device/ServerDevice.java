/*
 * Builds the local UPnP device that publishes MainService. The service metadata is read from
 * MainService's annotations and given an EagerServiceManager that creates the MainService
 * instance. The device, with its identity, type, descriptive details and this one service, is
 * assembled once in the constructor and exposed through getLocalDevice. The constructor throws
 * ValidationException when jUPnP rejects the service or the device model.
 */
package com.evvera.bubbleupnpserver.server.device;

import com.evvera.bubbleupnpserver.server.Constants;
import com.evvera.upnp.common.EagerServiceManager;

import java.util.logging.Logger;

import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.model.ValidationException;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.meta.ModelDetails;
import org.jupnp.model.types.DeviceType;
import org.jupnp.model.types.UDN;

public class ServerDevice {
    private final static Logger log = Logger.getLogger(ServerDevice.class.getName());

    /** the type of this device, in the namespace of its service */
    public static final DeviceType DEVICE_TYPE = new DeviceType("bubblesoftapps-com", "Main", 1);

    protected final LocalDevice localDevice;

    public LocalDevice getLocalDevice() {
        return localDevice;
    }

    public ServerDevice() throws ValidationException {
        LocalService mainService = new AnnotationLocalServiceBinder().read(MainService.class);

        // The anonymous manager overrides createServiceInstance so that each instance it creates
        // is a new MainService.
        mainService.setManager(new EagerServiceManager(mainService) {
            protected MainService createService() {
                return new MainService();
            }

            @Override
            protected Object createServiceInstance() {
                return createService();
            }
        });

        final String name = "BubbleUPnP Server Services";
        // The UDN is generated from the application package plus this class's name.
        localDevice = new LocalDevice(
                new DeviceIdentity(UDN.uniqueSystemIdentifier(Constants.APP_PACKAGE + getClass().getName())),
                DEVICE_TYPE,
                new DeviceDetails(name,
                        new ManufacturerDetails("Acme Apps", "http://acme-apps.example/bubbleupnpserver/"),
                        new ModelDetails(name, name, Constants.APP_VERSION)),
                new LocalService[]{mainService}
        );

    }
}
