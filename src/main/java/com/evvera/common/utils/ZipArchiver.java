/*
 * Writes files or input streams into a ZIP archive on a caller-supplied output stream, one entry
 * per input. writeFilesToZip opens every file first and then passes the streams to
 * writeStreamsToZip. That method wraps the output in a ZipOutputStream, copies each stream into
 * the entry named at the same index and closes the ZIP stream, which also closes the given output
 * stream.
 */
package com.evvera.common.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;

public class ZipArchiver {
	private final static Logger logger = Logger.getLogger(ZipArchiver.class.getName());
	
	public static void writeFilesToZip(OutputStream os, List<File> files, List<String> entryNames) throws IOException {
		List<InputStream> streams = new ArrayList<>();

		List<String> localEntryNames = null;
		// With null entryNames, each entry takes the file's own name, collected in step with the
		// opened streams.
		if (entryNames == null) {
			localEntryNames = new ArrayList<>();
			entryNames = localEntryNames;
		}
		
		for (File file : files) {
			try {
				streams.add(new FileInputStream(file));
			} catch (IOException e) {
				// If a file cannot be opened, the streams already opened are closed before
				// rethrowing, so nothing is written.
				for (InputStream is : streams)
					IOUtils.closeQuietly(is);
				throw e;
			}
			if (localEntryNames != null) {
				localEntryNames.add(file.getName());
			}
		}
		
		writeStreamsToZip(os, streams, entryNames);
		
}
	
	/**
	 * entryNames needs at least as many items as streams; every input stream is closed on return,
	 * even after a failure.
	 */
	public static void writeStreamsToZip(OutputStream os, List<InputStream> streams, List<String> entryNames) throws IOException {
		ZipOutputStream zos = new ZipOutputStream(os);
		
		try {
			for (int i = 0; i < streams.size(); i++) {
				writeEntry(entryNames.get(i), zos, streams.get(i));
			}
			zos.close();
		} finally {
			for (InputStream is : streams)
				IOUtils.closeQuietly(is);
		}
	}
	
	protected static void writeEntry(String entryName, ZipOutputStream zos, InputStream is) throws IOException {

		byte[] buffer = new byte[1024];

		ZipEntry zipEntry = new ZipEntry(entryName);
		zos.putNextEntry(zipEntry);
		int len;
		while ((len = is.read(buffer)) > 0) {
			zos.write(buffer, 0, len);
		}
		zos.closeEntry();
		IOUtils.closeQuietly(is);
		logger.info("added to zip: " + entryName);
	}	
}
