package com.evvera.upnp.common;

public class XmlPayload {
    public final String name;
    public String xml;

    public XmlPayload(String name, String xml) {
        this.name = name;
        this.xml = xml;
    }

    public void stripOwnerUdn() {
        // The greedy .* removes everything from the first opening tag to the last closing tag,
        // including any text between several owner elements.
        xml = xml.replaceAll("<ownerUdn>.*</ownerUdn>", "");
    }
}
