/*
 * Stand-in for the vendor's update server (not rebuilt here): an XML-RPC server whose method
 * update.getAppDescription returns the description of the latest server version as a struct with version (string),
 * versionCode (int), changelog and downloadURL (strings), the struct the server's update check reads into an
 * AppDescription. The server reaches it through its -updateCheckUrl setting, e.g. http://10.77.0.2:58061/ for the
 * stand-in started as:
 *
 *   java -cp <program classpath> updateserver.UpdateServerStandIn -address 10.77.0.2 [-port 58061]
 *        -version 1.1 -versionCode 97 [-changelog text] [-downloadURL url]
 */
package updateserver;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.server.PropertyHandlerMapping;
import org.apache.xmlrpc.webserver.WebServer;

public class UpdateServerStandIn {

    /** the description every call returns */
    private static volatile Map<String, Object> description;

    private final WebServer server;

    public UpdateServerStandIn(InetAddress address, int port, String version, int versionCode, String changelog,
                               String downloadURL) throws XmlRpcException {
        Map<String, Object> d = new HashMap<>();
        d.put("version", version);
        d.put("versionCode", versionCode);
        d.put("changelog", changelog);
        d.put("downloadURL", downloadURL);
        description = d;

        server = new WebServer(port, address);
        PropertyHandlerMapping handlers = new PropertyHandlerMapping();
        handlers.addHandler("update", Update.class);
        server.getXmlRpcServer().setHandlerMapping(handlers);
    }

    /** the XML-RPC handler "update"; XML-RPC makes one per call */
    public static class Update {
        public Map<String, Object> getAppDescription() {
            return description;
        }
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>();
        options.put("-port", "58061");
        options.put("-changelog", "");
        options.put("-downloadURL", "");
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (!args[i].startsWith("-"))
                throw new IllegalArgumentException("unknown argument: " + args[i]);
            options.put(args[i], args[i + 1]);
        }
        if (!options.containsKey("-address") || !options.containsKey("-version") || !options.containsKey("-versionCode"))
            throw new IllegalArgumentException("usage: -address <ip> [-port p] -version v -versionCode n [-changelog t] [-downloadURL u]");
        UpdateServerStandIn updateServer = new UpdateServerStandIn(InetAddress.getByName(options.get("-address")),
                Integer.parseInt(options.get("-port")), options.get("-version"),
                Integer.parseInt(options.get("-versionCode")), options.get("-changelog"), options.get("-downloadURL"));
        updateServer.start();
        Runtime.getRuntime().addShutdownHook(new Thread(updateServer::stop));
        Thread.currentThread().join();
    }

    public void start() throws Exception {
        server.start();
    }

    public void stop() {
        server.shutdown();
    }
}
