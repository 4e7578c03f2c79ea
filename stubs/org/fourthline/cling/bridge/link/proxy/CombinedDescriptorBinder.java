/*
 * Replacement for Cling's bridge module (not served anywhere): a combined descriptor holds what a proxy of a device
 * is made of, in one XML document: the UDN of the proxy and of the original device, the device descriptor and the
 * descriptor of each of its services (UPnP 1.0, as the UPnP stack writes and reads them). Icons and embedded devices
 * are not proxied.
 */
package org.fourthline.cling.bridge.link.proxy;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.fourthline.cling.bridge.link.Endpoint;
import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceConfiguration;
import org.jupnp.binding.xml.DescriptorBindingException;
import org.jupnp.model.ValidationException;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.meta.RemoteDeviceIdentity;
import org.jupnp.model.meta.RemoteService;
import org.jupnp.model.meta.Service;
import org.jupnp.model.profile.RemoteClientInfo;
import org.jupnp.model.types.UDN;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class CombinedDescriptorBinder {

    private static final String ROOT = "combinedDescriptor";
    private static final String DEVICE = "deviceDescriptor";
    private static final String SERVICE = "serviceDescriptor";

    private final UpnpServiceConfiguration configuration;
    private volatile UpnpService upnpService;

    public CombinedDescriptorBinder(UpnpServiceConfiguration configuration) {
        this.configuration = configuration;
    }

    /** @param upnpService the service whose control point executes the actions of the proxies read from now on */
    public void setUpnpService(UpnpService upnpService) {
        this.upnpService = upnpService;
    }

    public String write(Device device, String tag) throws DescriptorBindingException {
        try {
            Document document = newDocumentBuilderFactory().newDocumentBuilder().newDocument();
            Element root = document.createElement(ROOT);
            document.appendChild(root);
            UDN originalUdn = device.getIdentity().getUdn();
            root.setAttribute("udn", UDN.uniqueSystemIdentifier(tag + originalUdn.getIdentifierString()).getIdentifierString());
            root.setAttribute("originalUdn", originalUdn.getIdentifierString());

            Element deviceDescriptor = document.createElement(DEVICE);
            deviceDescriptor.setTextContent(configuration.getDeviceDescriptorBinderUDA10()
                    .generate(device, new RemoteClientInfo(), configuration.getNamespace()));
            root.appendChild(deviceDescriptor);
            for (Service<?, ?> service : device.getServices()) {
                Element serviceDescriptor = document.createElement(SERVICE);
                serviceDescriptor.setAttribute("serviceId", service.getServiceId().toString());
                serviceDescriptor.setTextContent(configuration.getServiceDescriptorBinderUDA10().generate(service));
                root.appendChild(serviceDescriptor);
            }

            StringWriter out = new StringWriter();
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
            javax.xml.transform.Transformer transformer = transformerFactory.newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            transformer.transform(new DOMSource(document), new StreamResult(out));
            return out.toString();
        } catch (DescriptorBindingException e) {
            throw e;
        } catch (Exception e) {
            throw new DescriptorBindingException("cannot write combined descriptor: " + e, e);
        }
    }

    /**
     * @param descriptor a combined descriptor
     * @param endpoint   the link the proxy belongs to
     * @return the proxy, not yet registered
     */
    public ProxyLocalDevice read(String descriptor, Endpoint endpoint) throws DescriptorBindingException, ValidationException {
        if (descriptor == null || descriptor.isEmpty())
            throw new DescriptorBindingException("no combined descriptor");
        Element root;
        try {
            root = newDocumentBuilderFactory().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(descriptor))).getDocumentElement();
        } catch (Exception e) {
            throw new DescriptorBindingException("cannot parse combined descriptor: " + e, e);
        }
        if (!ROOT.equals(root.getTagName()) || root.getElementsByTagName(DEVICE).getLength() != 1)
            throw new DescriptorBindingException("not a combined descriptor: " + root.getTagName());
        UDN udn = UDN.valueOf(root.getAttribute("udn"));
        UDN originalUdn = UDN.valueOf(root.getAttribute("originalUdn"));

        // read as the UPnP stack reads the descriptors of a device it discovered
        RemoteDevice prototype = new RemoteDevice(new RemoteDeviceIdentity(originalUdn, 0,
                endpoint.getCallback(), null, null));
        RemoteDevice device = configuration.getDeviceDescriptorBinderUDA10()
                .describe(prototype, root.getElementsByTagName(DEVICE).item(0).getTextContent());
        NodeList serviceDescriptors = root.getElementsByTagName(SERVICE);
        ProxyLocalService[] services = new ProxyLocalService[device.getServices().length];
        for (int i = 0; i < services.length; i++) {
            RemoteService service = device.getServices()[i];
            String serviceDescriptor = null;
            for (int j = 0; j < serviceDescriptors.getLength(); j++) {
                Element element = (Element) serviceDescriptors.item(j);
                if (service.getServiceId().toString().equals(element.getAttribute("serviceId")))
                    serviceDescriptor = element.getTextContent();
            }
            if (serviceDescriptor == null)
                throw new DescriptorBindingException("no descriptor of service " + service.getServiceId());
            services[i] = new ProxyLocalService(configuration.getServiceDescriptorBinderUDA10()
                    .describe(service, serviceDescriptor), this, originalUdn);
        }
        return new ProxyLocalDevice(udn, originalUdn, endpoint, device, services);
    }

    UpnpService getUpnpService() {
        return upnpService;
    }

    private static DocumentBuilderFactory newDocumentBuilderFactory() throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        factory.setExpandEntityReferences(false);
        return factory;
    }
}
