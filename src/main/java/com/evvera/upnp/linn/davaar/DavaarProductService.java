package com.evvera.upnp.linn.davaar;

import com.evvera.upnp.utils.action.SyncActionCallback;

import org.fourthline.cling.c.a.c_2;

public class DavaarProductService extends com.evvera.upnp.linn.service.VolumeControl {

	public static class ProductResult {
		public static final String[] fieldNames = new String[] {"room", "name", "info", "url", "imageUrl"};
		
		public String room;
		public String name;
		public String info;
		public String url;
		public String imageUrl;
	}
	
	/**
	 * State variable names this service uses for source index and standby.
	 */
	@Override
	protected String getSourceIndexKey() {
		return "SourceIndex";
	}

	@Override
	protected String getStandbyKey() {
		return "Standby";
	}
	
	@Override
	public void setSourceIndex(long value) throws c_2 {

		SyncActionCallback action = new SyncActionCallback(service, serviceId, "SetSourceIndex");
		
		// The index is sent in its decimal string form.
		action.addArgument("Value", value + "");
		action.executeSynchronously();
	}
	
	@Override
	public void setStandby(boolean value) throws c_2 {
		SyncActionCallback action = new SyncActionCallback(service, serviceId, "SetStandby");
		
		action.addArgument("Value", value);
		action.executeSynchronously();
	}
	
}
