package com.evvera.upnp.utils.didl;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.seamless.xml.XmlPullParserUtils;
import org.xmlpull.v1.XmlSerializer;

/**
 * A container saved as a playlist file in the Linn playlist format that LinnPlaylist reads:
 * one Track element per item, each holding a DIDL-Lite document with that item.
 */
public class DidlFileWriter extends DIDLContainer {

	private static final String NS_LINN = "urn:linn-co-uk/playlist";

	private final File file;
	private final DIDLLite.RendererOptions options;

	/**
	 * @param options how the items are serialized; null writes all metadata
	 */
	public DidlFileWriter(File file, DIDLLite.RendererOptions options) {
		super(file.getName());
		this.file = file;
		this.options = options;
	}

	/**
	 * Writes the items (containers are not playlist entries) to a temporary file first, so a
	 * failed save leaves the previous file intact.
	 */
	public void save() throws IOException {
		// The temporary file sits next to the target, so the move stays on one file system.
		File tmpFile = new File(file.getPath() + ".tmp");
		try (OutputStream out = Files.newOutputStream(tmpFile.toPath())) {
			XmlSerializer serializer = XmlPullParserUtils.createSerializer();
			serializer.setOutput(out, "UTF-8");
			serializer.startDocument("UTF-8", null);
			serializer.setPrefix("linn", NS_LINN);
			serializer.startTag(NS_LINN, "Playlist");
			serializer.attribute(NS_LINN, "version", "3");
			for (DIDLItem item : getChildren().getItems()) {
				serializer.startTag(NS_LINN, "Track");
				// Each item gets its own DIDL-Lite document, so each Track can be read on its own.
				// options is resolved again on every call.
				DIDLLite doc = new DIDLLite();
				doc.addObject(item);
				doc.serialize(serializer, options);
				serializer.endTag(NS_LINN, "Track");
			}
			serializer.endTag(NS_LINN, "Playlist");
			serializer.endDocument();
		}
		// Runs only after try-with-resources has closed the stream without error. A failure before
		// this leaves the old file untouched and the .tmp file behind.
		Files.move(tmpFile.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}
