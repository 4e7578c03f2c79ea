/*
 * Tracks the credential status of each supported account id on a UPnP service and reports changes
 * to the renderer. The subscription callback polls the "Get" action for each supported id whenever
 * an event carries a SequenceNumber, and forwards a Status only when it differs from the last one
 * forwarded for that id. The supported-id list is filled lazily, either from the first "Ids" event
 * value or by the "GetIds" action in isSupported, and is filtered against a fixed allow-list. Once
 * set, that list is never re-read. Ids marked true in enabledById are skipped by the callback and
 * refused by canEnable.
 */
package com.evvera.upnp.linn.davaar;

import com.evvera.upnp.common.AbstractRenderer;
import com.evvera.upnp.common.EventSubscription;
import com.evvera.upnp.linn.LinnDS;
import com.evvera.upnp.linn.service.BaseService;
import com.evvera.upnp.utils.action.BeanActionResult;
import com.evvera.upnp.utils.action.OutputArgumentResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.controlpoint.SubscriptionCallback;
import org.jupnp.model.action.ActionException;
import org.jupnp.model.meta.Service;
import org.jupnp.model.state.StateVariableValue;

public class DavaarCredentialsService extends BaseService {
	public DavaarCredentialsService(ControlPoint controlPoint, Service service, AbstractRenderer renderer) {
		super(controlPoint, service, renderer);
		// Starts empty, so isEnabled returns false for every id until an entry is added.
		enabledById = new HashMap<String, Boolean>();
	}

	/**
	 * Holds the result of the "Get" action. Its equals and hashCode cover all five fields, which
	 * lets the callback skip statuses it has already reported.
	 */
	public static class Status {
		public static final String[] fieldNames = new String[] {"username", "password", "enabled", "status", "data"};
		
		public String username;
		public byte[] password;
		public boolean enabled;
		public String status;
		public String data;
		
		@Override
		public String toString() {
			// Prints username, password and data only as "set" or "unset", so logging a Status
			// never shows their contents.
			return String.format("username: %s, password: %s, enabled: %s, status: %s, data: %s",
					StringUtils.isEmpty((CharSequence) username) ? "unset" : "set",
					org.apache.commons.lang3.ArrayUtils.isEmpty(password) ? "unset" : "set",
					enabled, 
					status, StringUtils.isEmpty((CharSequence) data) ? "unset" :"set");
		}

		@Override
		public int hashCode() {
			return new org.apache.commons.lang3.builder.HashCodeBuilder(17, 31).
            append(username).
            append(password).
            append(enabled).append(status).append(data).toHashCode();
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof Status))
				return false;
			if (obj == this)
				return true;
			Status other = (Status) obj;
			// EqualsBuilder compares the password byte arrays element by element, so two Get
			// results with the same bytes count as equal.
			return new org.apache.commons.lang3.builder.EqualsBuilder().
					append(username, other.username).
					append(password, other.password).append(enabled, other.enabled).
					append(status, other.status).
					append(data, other.data).isEquals();
		}
	}
	
	Map<String, Boolean> enabledById;
	/**
	 * Null means the supported ids have not been read yet. After the first parse or fetch it holds
	 * a possibly empty list.
	 */
	List<String> ids;

	/**
	 * Only ids in this list survive parseSupportedIds; with one entry, ids can hold at most that
	 * id (once per occurrence in the input).
	 */
	private static final List<String> supportedIds = Collections.singletonList("qobuz.com");
	
	class CredentialsSubscriptionCallback extends EventSubscription {

		/**
		 * Last status forwarded per id. A failed Get leaves the previous entry in place, so the
		 * next successful Get is compared against it.
		 */
		Map<String, Status> lastStatuses = new HashMap<String, Status>();
		
		public CredentialsSubscriptionCallback(BaseService baseService) {
			super(baseService);
		}

		@Override
		public void onStateVariables(
				Map<String, StateVariableValue> values) {
			StateVariableValue idsSV = values.get("Ids");
			
			// Parsed only while ids is null, so later "Ids" values in events are ignored.
			if (ids == null && idsSV != null && idsSV.getValue() != null)
				parseSupportedIds((String)idsSV.getValue());
			
			if (ids == null || ids.isEmpty())
				return;

			StateVariableValue sequenceNumberSV = values.get("SequenceNumber");
			
			// Only events that carry a SequenceNumber trigger a poll; other events end here after
			// the id check.
			if (sequenceNumberSV == null || sequenceNumberSV.getValue() == null)
				return;

			for(String id: ids) {
				if (isEnabled(id))
					continue;
				
				try {
					Status status = getStatus(id);
					// equals returns false for a null argument, so the first status seen for an id
					// is always forwarded.
					if (status.equals(lastStatuses.get(id)))
						continue;
					logInfo(String.format("CredentialsSubscriptionCallback.getAction(%s): %s", id, status));

					// The renderer must be a LinnDS; otherwise the cast throws ClassCastException.
					DavaarCredentialsService.this.abstractRenderer.onDavaarStatus((LinnDS) DavaarCredentialsService.this.abstractRenderer, id, status);
					// Recorded only after the forward returns, so a status is not marked as seen
					// unless it reached the renderer.
					lastStatuses.put(id, status);
				}
				catch(ActionException e) {
					logError("CredentialsService::Get action failed: " + e);
				}
			}
		}
	}
	
	@Override
	protected SubscriptionCallback createSubscription() {
		return new CredentialsSubscriptionCallback(this);
	}

	protected boolean isEnabled(String id) {
		Boolean b = enabledById.get(id);
		return b != null && b.booleanValue();
	}

	public boolean canEnable(String id) {
		return !isEnabled(id) && isSupported(id);
	}

	private void parseSupportedIds(String idsJson) {
		ids = new ArrayList<String>();
		// StringUtils.split splits on whitespace, so the value is read as separate tokens. For
		// example, "a qobuz.com b" yields [qobuz.com].
		for (String id : StringUtils.split(idsJson)) {
			if (supportedIds.contains(id))
				ids.add(id);
		}

		logInfo(String.format("Credentials: supported ids: %s", ids));
	}
	
	public boolean isSupported(String id) {
		if (ids == null) {
			try {
				parseSupportedIds(fetchIds());
			}
			catch(ActionException e) {
				logWarning("Credentials: Ids action failed: " + e);
				// An empty list is stored on failure, so later calls neither retry GetIds nor
				// return true.
				ids = new ArrayList<String>();
			}
		}
		return ids.contains(id);
	}
	
    public Status getStatus(String id) throws ActionException {
        BeanActionResult<Status> action = new BeanActionResult<Status>(controlPoint, upnpService, "Get", Status.class);
        action.addArgument("Id", id);
        return action.getResult();
    }
		    
    
    public String fetchIds() throws ActionException {
        OutputArgumentResult<String> action = new OutputArgumentResult<String>(controlPoint, upnpService, "GetIds");
        // Uses the short timeout, since isSupported calls this synchronously.
        action.setTimeout(BeanActionResult.SHORT_TIMEOUT);
        return action.getResult();
    }
    
}
