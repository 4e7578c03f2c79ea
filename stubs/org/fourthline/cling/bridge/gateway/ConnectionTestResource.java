/*
 * Replacement for Cling's bridge module (not served anywhere): GET <gateway>/connectiontest answers 200, so an
 * outside checker can tell that the gateway is reachable.
 */
package org.fourthline.cling.bridge.gateway;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("/connectiontest")
public class ConnectionTestResource {

    @GET
    @Produces(MediaType.TEXT_PLAIN)
    public String test() {
        return "OK";
    }
}
