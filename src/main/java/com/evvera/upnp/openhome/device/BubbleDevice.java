/*
 * Builds an OpenHome proxy device that mirrors an existing UPnP renderer, wrapping it in an
 * AVPlayer and republishing it under new details. create() derives the proxy UDN, rewrites the
 * descriptor through rebuildDescriptor, and copies or downloads each icon through loadIcons and
 * fetchIconData. It then passes everything to the OpenHomeDevice constructor. The same AVPlayer
 * instance goes to the superclass and into a field, so the setters can later tune its eventing,
 * polling and FFmpeg options.
 */
package com.evvera.upnp.openhome.device;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import com.evvera.common.utils.HttpUtils;
import com.evvera.common.utils.ImageMimeTypes;
import com.evvera.common.utils.NetFileUtils;
import com.evvera.upnp.openhome.OpenHomeDevice;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.Icon;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.meta.ModelDetails;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.model.ValidationException;
import org.jupnp.model.types.UDN;

public class BubbleDevice extends OpenHomeDevice {
	
	private final static Logger logger = Logger.getLogger(BubbleDevice.class.getName());	

	/**
	 * This is the same object passed to super; it is held with its concrete type so the forwarding
	 * setters can reach AVPlayer-specific options.
	 */
	final AVPlayer player;

	
	/**
	 * Protected so that instances come through create(), which assembles the identity, descriptor,
	 * icons and player first.
	 */
	protected BubbleDevice(UDN deviceId, DeviceDetails descriptor, Icon[] icons, String room, String name, AVPlayer player, RendererBase rendererBase, CredentialsStore credentialsStore) throws ValidationException {
    	super(deviceId, descriptor, icons, room, name, player, rendererBase, credentialsStore);    	
    	this.player = player;
	}

	/**
	 * Arguments are evaluated left to right, so the descriptor is built and all icons are fetched
	 * over HTTP before the AVPlayer is constructed; any exception from those steps propagates to
	 * the caller.
	 */
	public static BubbleDevice create(ControlPoint controlPoint, Device upnpDevice, String openhomeName, String room, String name, String openhomeModelNumber, String rendererFriendlyName, RendererBase rendererBase, CredentialsStore credentialsStore, HttpClient httpClient) throws Exception
	{

		// The proxy's UDN is derived from the source device's UDN and this host's MAC address, so it
		// differs from the source's.
		return new BubbleDevice(
			UDN.uniqueSystemIdentifier(upnpDevice.getIdentity().getUdn().getIdentifierString()),
			rebuildDescriptor(upnpDevice.getDetails(), openhomeName, "Example Vendor", "http://forum.example/showthread.php?t=1", openhomeModelNumber),
			loadIcons(upnpDevice, httpClient),
			room, name,
			new AVPlayer(controlPoint, upnpDevice, rendererFriendlyName, rendererBase), rendererBase, credentialsStore
		);										
	}
	
	/**
	 * The setters below forward to the AVPlayer created in create().
	 */
	public void setUseEventing(boolean value) {
		player.setUseEventing(value);
	}

	public void setPollInterval(int value) {
		player.setPollInterval(value);
	}

	public void setFFmpegMaxSamplerate(int value) {
		player.setMaxSamplerate(value);
	}
	
	public void setFFmpegConvert24BitTo16Bit(boolean value) {
		player.setConvert24BitTo16Bit(value);
	}
	
	public void setFFmpegDownmixMultichannelToStereo(boolean value) {
		player.setDownmixToStereo(value);
	}
	
	public void setFFmpegReplayGainMode(String value) {
		player.setReplayGain(value);
	}
	
	public void setFFmpegAudioFilter(String value) {
		player.setAudioFilter(value);
	}

	/**
	 * The int is passed unchanged as the player's transcode mode; its meaning is defined by
	 * AVPlayer.
	 */
	public void setFFmpegAudioDecoding(int value) {
		player.setTranscodeMode(value);
	}
	
	/**
	 * Despite the setter's name, this sets the player's WAV mode.
	 */
	public void setFFmpegTranscodeFormat(int value) {
		player.setWavMode(value);
	}

	static private Icon[] loadIcons(Device upnpDevice, HttpClient httpClient)
	{
		Icon[] upnpIcons = upnpDevice.getIcons();
				
		List<Icon> icons = new ArrayList<Icon>();

		// Icons whose data cannot be obtained are dropped, so the result may hold fewer icons than
		// the source device, or none at all.
		for(Icon icon: upnpIcons) {
			byte[] data = fetchIconData(icon, httpClient);
			if(data == null)
				continue;
			try {
				// icon is served locally, so keep only the relative path and query
				URI newUri = new URI(null, null, icon.getUri().getPath().substring(1), icon.getUri().getQuery(), null);
				icon = new Icon(icon.getMimeType().toString(), icon.getWidth(), icon.getHeight(), icon.getDepth(), newUri.toString(), data);
				icons.add(icon);					
			} catch (URISyntaxException e) {
				logger.warning(String.format("cannot create icon URI from %s: %s", icon.getUri(), e));
			}				
		}
		Icon[] outputIcons = new Icon[icons.size()];
		icons.toArray(outputIcons);
		
		return outputIcons;
	}
	
	/**
	 * Embedded bytes win. Otherwise only icons of a RemoteDevice can be downloaded, because their
	 * URI has to be resolved against that device's base URL. Any failure returns null rather than
	 * throwing.
	 */
	protected static byte[] fetchIconData(Icon icon, HttpClient httpClient) {
		if(icon.getData() != null)
			return icon.getData();

		if(!(icon.getDevice() instanceof RemoteDevice)) {
			logger.warning("Can't retrieve icon data of: " + icon.getDevice());
			return null;
		}
		
		String iconURL = ((RemoteDevice)icon.getDevice()).normalizeURI(icon.getUri()).toString();
		HttpGet req = null;
		
    	try {
        	// The content type is probed first, with a 5000 timeout, so that non-image resources
        	// are never downloaded.
        	String contentType = HttpUtils.getContentType(httpClient, iconURL, null, 5000);
        	
        	// A value without a slash, or whose major type is not image, is treated as missing; a
        	// type that fails to parse falls into the catch block.
        	if(contentType != null && !contentType.contains("/"))
        		contentType = null;
        	
        	if (contentType != null && !org.seamless.util.MimeType.parse(contentType).getType().equals("image"))
        		contentType = null;
        	
        	if(contentType == null) { // if no mime type, try to infer it from the file extension          	
            	// Fallback: for ".../icon.PNG" the extension is lowercased before the
            	// ImageMimeTypes lookup; an unknown extension leaves the type null.
            	String ext = NetFileUtils.getFileExtension(iconURL);
            	if(ext != null) {
	            	contentType = ImageMimeTypes.getMimeType(ext.toLowerCase(Locale.ROOT));
	            	if(contentType != null) 
	            		logger.fine("inferred icon content-type from URL extension: " + iconURL);
            	}
        	}

        	if (contentType == null) {
        		logger.warning("retrieving icon data of '" + iconURL + "' failed, no image content type: " + contentType);
        		return null;
        	}        	        	
        	
        	req = HttpUtils.createGetRequest(iconURL);
        	// The whole response body is read into memory and becomes the icon data.
        	byte[] data = httpClient.execute(req, new HttpUtils.ByteArrayResponseHandler());
        	return data;
        	
        } catch(Exception e) {
	    	logger.warning("retrieving icon data of '" + iconURL + "' failed: " + org.seamless.util.Throwables.getRootCause(e));        	        	
        	return null;
        } finally {
        	// Runs on every path, including the early return after the probe, when req is still
        	// null.
        	HttpUtils.releaseRequest(req, null);
        }
	}	

	/**
	 * Used for the friendly name, model name and description; for example, "Kitchen" becomes
	 * "Kitchen (OpenHome)".
	 */
	static public String decorateName(String s) {
		return formatName(s, "OpenHome");
	}
	
	static private String formatName(String s, String suffix) {
		return String.format("%s (%s)", s, suffix);
	}
	
	static private DeviceDetails rebuildDescriptor(DeviceDetails upnpDescriptor, String name, String manufacturer, String manufacturerURL, String modelNumber)
	{
		// A null name falls back to the source device's friendly name, which is then decorated
		// like any other name.
		if (name == null)
			name = upnpDescriptor.getFriendlyName();
			
		String upnpModelNumber = upnpDescriptor.getModelDetails().getModelNumber();
		String upnpManufacturer = upnpDescriptor.getManufacturerDetails().getManufacturer();
		
		// Manufacturer and model number are kept as given when they match the source. Otherwise
		// the source value is shown with the given one in parentheses: model number "100" against
		// "2" becomes "100 (2)". The manufacturer and modelNumber arguments must not be null,
		// since equals is called on them.
		return new DeviceDetails(
			decorateName(name),
			new ManufacturerDetails(manufacturer.equals(upnpManufacturer) ? manufacturer : formatName(upnpManufacturer, manufacturer), manufacturerURL),
			new ModelDetails(
				decorateName(upnpDescriptor.getModelDetails().getModelName()), decorateName(upnpDescriptor.getModelDetails().getModelDescription()),
				modelNumber.equals(upnpModelNumber) ? modelNumber : formatName(upnpModelNumber, modelNumber),
				upnpDescriptor.getModelDetails().getModelURI()));		
	}
	
		
}
