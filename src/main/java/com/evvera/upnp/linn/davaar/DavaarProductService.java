/*
 * Adapts a product service to the VolumeControl base class. It supplies the state-variable names
 * for the source index and standby, runs the two setters as synchronous actions, and reads the
 * room, the product name and the source list from the device. readProductInfo issues two actions
 * in order and fills shared base-class fields from them.
 */
package com.evvera.upnp.linn.davaar;

import com.evvera.upnp.common.AbstractRenderer;
import com.evvera.upnp.linn.service.SourceList;
import com.evvera.upnp.utils.action.BeanActionResult;
import com.evvera.upnp.utils.action.OutputArgumentResult;
import com.evvera.upnp.utils.action.SyncActionCallback;

import java.io.IOException;

import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.model.action.ActionException;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.ErrorCode;
import org.xmlpull.v1.XmlPullParserException;

public class DavaarProductService extends com.evvera.upnp.linn.service.VolumeControl {
	public DavaarProductService(ControlPoint controlPoint, Service service, AbstractRenderer renderer) {
		super(controlPoint, service, renderer);
	}

	/**
	 * Holds the result of the "Product" action. Only room and name are used here.
	 */
	public static class ProductResult {
		public static final String[] fieldNames = new String[] {"room", "name", "info", "url", "imageUrl"};
		
		public String room;
		public String name;
		public String info;
		public String url;
		public String imageUrl;
	}
	
	@Override
	protected String getSourceIndexKey() {
		return "SourceIndex";
	}

	@Override
	protected String getStandbyKey() {
		return "Standby";
	}
	
	@Override
	public void setSourceIndex(long value) throws ActionException {

		SyncActionCallback action = new SyncActionCallback(controlPoint, upnpService, "SetSourceIndex");
		
		// The index is sent as its decimal string. For example, 3 becomes "3".
		action.addArgument("Value", value + "");
		action.executeSynchronously();
	}
	
	@Override
	public void setStandby(boolean value) throws ActionException {
		SyncActionCallback action = new SyncActionCallback(controlPoint, upnpService, "SetStandby");
		
		action.addArgument("Value", value);
		action.executeSynchronously();
	}

	@Override
	protected void readProductInfo() throws ActionException {
		// If the Product action throws, no field is changed and SourceXml is not requested.
		ProductResult product = new BeanActionResult<ProductResult>(controlPoint, upnpService, "Product", ProductResult.class).getResult();
		room = product.room;
		productName = product.name;

		String sourceXml = new OutputArgumentResult<String>(controlPoint, upnpService, "SourceXml").getResult();
		try {
			sourceList = new SourceList(sourceXml);
		} catch (IOException | XmlPullParserException e) {
			// Parse errors are rewrapped as an ACTION_FAILED ActionException, so callers handle a
			// single exception type. By this point room and productName are already updated.
			throw new ActionException(ErrorCode.ACTION_FAILED, "cannot parse SourceXml: " + e);
		}
	}

}
