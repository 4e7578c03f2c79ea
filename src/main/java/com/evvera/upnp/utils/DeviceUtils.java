package com.evvera.upnp.utils;

import java.net.URI;

import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.Icon;
import org.jupnp.model.meta.RemoteDevice;

public class DeviceUtils {

	/**
	 * The URL of the device's largest icon, absolute for a remote device; null when it has none.
	 */
	public static String getIconURL(Device device) {
		// Null and icon-less devices both give null, so callers need only one check.
		if (device == null || !device.hasIcons())
			return null;

		Icon best = null;
		for (Icon icon : device.getIcons()) {
			// Icons without a URI are never chosen. The strict ">" keeps the first of several
			// icons of equal width.
			if (icon.getUri() != null && (best == null || icon.getWidth() > best.getWidth()))
				best = icon;
		}
		if (best == null)
			return null;

		URI uri = best.getUri();
		// Only a remote device's icon URI is resolved against its base URL; a local device's URI
		// is returned as it stands.
		if (device instanceof RemoteDevice)
			return ((RemoteDevice) device).normalizeURI(uri).toString();
		return uri.toString();
	}
}
