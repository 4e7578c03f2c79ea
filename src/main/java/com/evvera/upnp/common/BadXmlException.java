/*
 * A device exception that also keeps the XML text it could not handle, and appends that text after
 * the base description in toString.
 */
package com.evvera.upnp.common;

public class BadXmlException extends DeviceException {

    String xml;

    public BadXmlException(org.jupnp.model.meta.Device descriptor, Exception cause, String message, String xml) {
        super(descriptor, cause, message);
        this.xml = xml;
    }

    @Override
    public String toString() {
        String msg = super.toString();
        return msg + String.format("bad XML: %s", xml);
    }
}
