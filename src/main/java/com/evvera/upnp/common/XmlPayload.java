package com.evvera.upnp.common;

public class XmlPayload {
    public final String name;
    public String xml;

    public XmlPayload(String name, String xml) {
        this.name = name;
        this.xml = xml;
    }

    public void stripOwnerUdn() {
        // The reluctant .*? removes each owner element alone, keeping any text between them.
        xml = xml.replaceAll("<ownerUdn>.*?</ownerUdn>", "");
    }
}
