/*
 * Base for a device's product-level service: product details, the source list, the current source,
 * standby, and commands to change them. startMonitoring() calls createSubscription(), which first
 * reads product info and then builds SourceIndexCallback. That callback queries the current source
 * index, maps it through sourceList, and tells the renderer. Later events update the source and
 * standby only when they change. Subclasses supply the action-based setSourceIndex, setStandby and
 * readProductInfo, and can rename the two evented variables.
 */
package com.evvera.upnp.linn.service;

import com.evvera.upnp.common.AbstractRenderer;
import com.evvera.upnp.common.EventSubscription;
import com.evvera.upnp.linn.LinnDS;
import com.evvera.upnp.utils.action.OutputArgumentResult;
import com.evvera.upnp.utils.action.SyncActionCallback;

import java.util.Map;

import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.controlpoint.SubscriptionCallback;
import org.jupnp.model.action.ActionException;
import org.jupnp.model.gena.GENASubscription;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Service;
import org.jupnp.model.state.StateVariableValue;
import org.jupnp.model.types.UnsignedIntegerFourBytes;

public abstract class VolumeControl extends BaseService {
	protected SourceList sourceList;
	protected Source currentSource;
	protected String productType;
	protected String productName;
	protected String room;

	public VolumeControl(ControlPoint controlPoint, Service service, AbstractRenderer renderer) {
		super(controlPoint, service, renderer);
	}

	public String getProductType() {
		return productType;
	}

	public String getName() {
		return productName;
	}

	public String getRoom() {
		return room;
	}

	/**
	 * Subclasses may override this and getStandbyKey when the service names its variables
	 * differently. The event handler looks values up only through these two methods.
	 */
	protected String getSourceIndexKey() {
		return "ProductSourceIndex";
	}

	protected String getStandbyKey() {
		return "ProductStandby";
	}

	class SourceIndexCallback extends EventSubscription {

		/**
		 * Seeded from the device in the constructor, so the first event with the same index does
		 * not select the source again.
		 */
		private long lastIndex = -1;
		private Boolean lastStandby;

		public SourceIndexCallback(BaseService service) {
			super(service);

			// The initial source is fetched and sent to the renderer before any event arrives. A
			// failed action, or an index beyond the source list, is logged and leaves lastIndex at
			// -1.
			try {
				lastIndex = getSourceIndex();
				currentSource = sourceList.getByIndex(lastIndex);

				// notify listener
				((LinnDS) abstractRenderer).selectSource(currentSource);
			} catch (ActionException | IndexOutOfBoundsException ex) {
				logError("could not get initial source: " + ex);
			}

		}

		@Override
		protected void failed(GENASubscription invocation, UpnpResponse operation, Exception defaultMsg,
				String internalErrorString) {
			logError(internalErrorString);
		}

		@Override
		public void onStateVariables(Map<String, StateVariableValue> values) {
			if (!hasVariables(values, getSourceIndexKey(), getStandbyKey()))
				return;

			// Source index

			UnsignedIntegerFourBytes sourceIndex = (UnsignedIntegerFourBytes) values.get(getSourceIndexKey()).getValue();

			long longValue = sourceIndex.getValue();

			// On a change, the new index is looked up in sourceList and passed to the renderer,
			// which must be a LinnDS for the cast to succeed.
			if (longValue != lastIndex) {
				currentSource = sourceList.getByIndex(longValue);

				// notify listener
				((LinnDS) abstractRenderer).selectSource(currentSource);
			}
			lastIndex = longValue;

			// Standby

			boolean standbyList = (Boolean) values.get(getStandbyKey()).getValue();

			// lastStandby starts null, so the first standby value is always forwarded.
			if (lastStandby == null || standbyList != lastStandby)
				abstractRenderer.onStandbyChanged(standbyList);

			lastStandby = standbyList;
		}

	}

	@Override
	protected SubscriptionCallback createSubscription() {
		// A failed product-info read is only logged, and the callback is still created with
		// whatever sourceList already holds.
		try {
			readProductInfo();
		} catch (ActionException e) {
			logWarning("could not read product info: " + e);
		}
		return new SourceIndexCallback(this);
	}

	public void setSource(Source source) throws ActionException {
		// The index is the source's position assigned by SourceList.
		setSourceIndex(source.getIndex());
	}

	public abstract void setSourceIndex(long index) throws ActionException;

	/**
	 * Reads room, name and source list from the device. Called before the subscription is
	 * created, which needs the source list.
	 */
	protected void readProductInfo() throws ActionException {
	}

	public void setLoudness(boolean loudness) throws ActionException {
		// Sends the SetLoudness action with its Value argument and waits for it to finish.
		// Failures surface as ActionException.
		SyncActionCallback action = new SyncActionCallback(controlPoint, upnpService, "SetLoudness");
		action.addArgument("Value", loudness);
		action.executeSynchronously();
	}

	public long getSourceIndex() throws ActionException {
		// Runs the SourceIndex action and returns its output argument, which must arrive as a Long
		// for the cast to succeed.
		OutputArgumentResult sourceIndexResult = new OutputArgumentResult<>(controlPoint, upnpService,
				"SourceIndex");

		sourceIndexResult.setMode(OutputArgumentResult.DEFAULT_MODE);

		return (Long) sourceIndexResult.getResult();
	}

	public abstract void setStandby(boolean standby) throws ActionException;

	public SourceList getSourceList() {
		return sourceList;
	}

}
