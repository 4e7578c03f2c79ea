/*
 * Service id in the OpenHome namespace, with a pattern for its URN form.
 */
package com.evvera.upnp.openhome.service;

import java.util.regex.Pattern;

import org.jupnp.model.types.ServiceId;

public class OpenHomeServiceId extends ServiceId {
    final static public String DEFAULT_NAMESPACE = "av-openhome-org";

    /**
     * Matches e.g. "urn:av-openhome-org:serviceId:Info", capturing an id of 1–64 letters, digits
     * or _ - : . characters.
     */
    final static public Pattern PATTERN = Pattern.compile("urn:" + DEFAULT_NAMESPACE + ":serviceId:([a-zA-Z_0-9\\-:\\.]{1,64})");

    public OpenHomeServiceId(String id) {
        super(DEFAULT_NAMESPACE, id);
    }
}
