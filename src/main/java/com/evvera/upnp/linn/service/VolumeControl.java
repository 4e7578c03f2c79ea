package com.evvera.upnp.linn.service;

import com.evvera.upnp.common.AbstractRenderer;
import com.evvera.upnp.common.EventSubscription;
import com.evvera.upnp.linn.LinnDS;
import com.evvera.upnp.utils.action.OutputArgumentResult;

import java.util.Map;

import org.fourthline.cling.c.c.i;
import org.fourthline.cling.c.d.o;
import org.fourthline.cling.c.h.ah;

public abstract class VolumeControl extends BaseService {
	protected SourceList sourceList;
	protected Source currentSource;
	protected String productType;
	protected String productName;

	public VolumeControl(org.fourthline.cling.b.b_2 service, o serviceId, AbstractRenderer renderer) {
		super(service, serviceId, renderer);
	}

	public String getProductType() {
		return productType;
	}

	public String getProductName() {
		return productName;
	}

	/**
	 * Subclasses override these keys to match their own state variable names.
	 */
	protected String getSourceIndexKey() {
		return "ProductSourceIndex";
	}

	protected String getStandbyKey() {
		return "ProductStandby";
	}

	class SourceIndexCallback extends EventSubscription {

		private long lastIndex = -1;
		private Boolean lastStandby;

		public SourceIndexCallback(BaseService service) {
			super(service);

			// sourceList must be set before the subscription is created. If the read fails,
			// lastIndex stays -1, so the first event selects the source.
			try {
				lastIndex = getSourceIndex();
				currentSource = sourceList.getByIndex(lastIndex);

				// notify listener
				((LinnDS) renderer).selectSource(currentSource);
			} catch (org.fourthline.cling.c.a.c_2 | IndexOutOfBoundsException ex) {
				logError("could not get initial source: " + ex);
			}

		}

		@Override
		protected void onFailure(org.fourthline.cling.c.b.b_2 invocation, i operation, Exception defaultMsg,
				String internalErrorString) {
			logError(internalErrorString);
		}

		@Override
		public void onStateVariables(Map<String, org.fourthline.cling.c.g.d> values) {
			// Both keys must be present, or the whole event is ignored.
			if (!hasVariables(values, getSourceIndexKey(), getStandbyKey()))
				return;

			// Source index

			ah sourceIndex = (ah) values.get(getSourceIndexKey()).b();

			long longValue = sourceIndex.b();

			// Only a changed index reselects the source; getByIndex throws if the index is past
			// the end of the list.
			if (longValue != lastIndex) {
				currentSource = sourceList.getByIndex(longValue);

				// notify listener
				((LinnDS) renderer).selectSource(currentSource);
			}
			lastIndex = longValue;

			// Standby

			boolean standbyList = (Boolean) values.get(getStandbyKey()).b();

			// lastStandby starts null, so the first event always forwards standby.
			if (lastStandby == null || standbyList != lastStandby)
				renderer.setStandby(standbyList);

			lastStandby = standbyList;
		}

	}

	@Override
	protected org.fourthline.cling.b.d createSubscription() {
		return new SourceIndexCallback(this);
	}

	public void selectSource(Source source) throws org.fourthline.cling.c.a.c_2 {
		setSourceIndex(source.getIndex());
	}

	public abstract void setSourceIndex(long index) throws org.fourthline.cling.c.a.c_2;

	/**
	 * Reads the SourceIndex output argument; the cast expects a Long.
	 */
	public long getSourceIndex() throws org.fourthline.cling.c.a.c_2 {
		OutputArgumentResult sourceIndexResult = new OutputArgumentResult<>(service, serviceId,
				"SourceIndex");

		sourceIndexResult.setMode(OutputArgumentResult.DEFAULT_MODE);

		return (Long) sourceIndexResult.getResult();
	}

	public abstract void setStandby(boolean standby) throws org.fourthline.cling.c.a.c_2;

	public SourceList getSourceList() {
		return sourceList;
	}

}
