/*
 * Reads OAuth token status from a UPnP service and hands it to the renderer. On each event that
 * carries UpdateId, the callback runs GetServiceStatus, parses its JSON into a ServiceStatusResult
 * with Gson, stores the result and forwards it through onServiceStatus. The SupportedServices
 * variable is parsed once into supportedServices. That step keeps only allow-listed ids and, for
 * tidalhifi.com, only on devices that pass the LinnDS capability checks.
 * findValidShortLivedTokenForUsername then lets callers pick a usable short-lived token out of a
 * parsed result.
 */
package com.evvera.upnp.linn.davaar;

import com.evvera.common.json.JsonArrayReader;
import com.evvera.common.json.JsonParseException;
import com.evvera.upnp.common.AbstractRenderer;
import com.evvera.upnp.common.EventSubscription;
import com.evvera.upnp.linn.LinnDS;
import com.evvera.upnp.linn.service.BaseService;
import com.evvera.upnp.utils.action.OutputArgumentResult;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.controlpoint.SubscriptionCallback;
import org.jupnp.model.action.ActionException;
import org.jupnp.model.meta.Service;
import org.jupnp.model.state.StateVariableValue;

public class DavaarOAuthService extends BaseService {
	public DavaarOAuthService(ControlPoint controlPoint, Service service, AbstractRenderer renderer) {
		super(controlPoint, service, renderer);
	}
	
	/**
	 * One service entry of the GetServiceStatus JSON. Gson fills its fields by matching JSON keys
	 * to the field names.
	 */
	public static class ServiceStatusService {
		public String id;
		public int shortLivedMax;
		public Collection<ServiceStatusShortLivedToken> shortLivedTokens;
		public int longLivedMax;
		public boolean visible = true;
		
		public ServiceStatusService(String id, int shortLivedMax, Collection<ServiceStatusShortLivedToken> shortLivedTokens) {
			this.id = id;
			this.shortLivedMax = shortLivedMax;
			this.shortLivedTokens = shortLivedTokens;
		}
	}
	
	public static class ServiceStatusShortLivedToken {
		public String id;
		public String username;
		public boolean isValid;
		
		public ServiceStatusShortLivedToken() {
		}
		
		/**
		 * Copies id, isValid and username from any token, including subclass instances.
		 */
		public <T extends ServiceStatusShortLivedToken>ServiceStatusShortLivedToken(T rel) {
			this.id = rel.id;
			this.isValid = rel.isValid;
			this.username = rel.username;
		}
		
		public String getId() {
			return id;
		}
		
		public boolean isValid() {
			return isValid;
		}
		
	}
	
	/**
	 * Top-level object of the GetServiceStatus JSON. updateId and services are matched to JSON
	 * keys of the same names.
	 */
	public static class ServiceStatusResult {
		public long updateId;
		public Collection<ServiceStatusService> services;

		public ServiceStatusResult(long updateId, Collection<ServiceStatusService> services) {
			this.updateId = updateId;
			this.services = services;
		}
		
		/**
		 * Finds the first valid short-lived token of the given service for the given username.
		 * 
		 * @param renderer         renderer
		 * @param serviceId        user service id
		 * @param username         username
		 * @return found token or null
		 */
		public ServiceStatusShortLivedToken findValidShortLivedTokenForUsername(AbstractRenderer renderer, String serviceId, String username) {
			
			// A null username returns null before the services are inspected.
			if (username == null)
				return null;
			
			if (services == null) {
				renderer.logWarning("OAuth: findValidShortLivedTokenForUsername: services array is null");
				return null;
			}
			
			for (ServiceStatusService service : services) {
				// serviceId must be non-null or this throws NullPointerException. Several services
				// with the same id are each searched, in collection order.
				if (!serviceId.equals(service.id))
					continue;

				if (service.shortLivedTokens == null) {
					renderer.logWarning("OAuth: findValidShortLivedTokenForUsername: shortLivedTokens array is null");
					continue;
				}
				
				for (ServiceStatusShortLivedToken entry : service.shortLivedTokens) {
					// A token qualifies only when its username matches exactly, isValid is true
					// and its id is non-empty. The first qualifying token in iteration order is
					// returned.
					if (!username.equals(entry.username))
						continue;
					
					if (!entry.isValid)
						continue;
					
					if (StringUtils.isEmpty((CharSequence) entry.id))
						continue;
					
					return entry;
				}
			}

			return null;
		}
	}
	
	private Gson gson = new Gson();
	
	private static final List<String> supportedIds = Collections.singletonList("tidalhifi.com");
	/**
	 * Null until a SupportedServices value has been parsed.
	 */
	List<String> supportedServices;
	
	private void parseSupportedServices(String xagentsJson) {
		// The list is replaced before parsing begins. On bad JSON it keeps whatever was added
		// before the failure, and because it is no longer null it is not parsed again.
		supportedServices = new ArrayList<String>();
		
		try {
			JsonArrayReader r = new JsonArrayReader(xagentsJson);
			for (int i = 0; i < r.length(); i++) {
				String xagent = r.getString(i);
				if (!supportedIds.contains(xagent))
					continue;
				if ("tidalhifi.com".equals(xagent)) {
					LinnDS linnDs = ((LinnDS)abstractRenderer);
					// tidalhifi.com is dropped only when all four checks fail. For example, a
					// proxy device keeps it whatever its software version, while a plain device
					// needs version 4.81.405 or later.
					if (!linnDs.isOpenHomeProxy() && !linnDs.isThirdPartyDevice() && !linnDs.isEmulatedDevice() && !linnDs.isSoftwareVersionAtLeast("4.81.405")) {
						logInfo(String.format("OAuth::extractSupportedServices: %s: discarded unsupported %s", linnDs.getFriendlyName(), xagent));
						continue;
					}
				}

				supportedServices.add(xagent);
			}
		} catch (JsonParseException ex) {
			logWarning("OAuth::extractSupportedServices: bad json: " + xagentsJson);
			return;
		}

		logInfo(String.format("OAuth::extractSupportedServices: supported services: %s", supportedServices));
	}
	
	/**
	 * Refers to the most recently created subscription callback.
	 */
	OAuthSubscriptionCallback callback;	

	class OAuthSubscriptionCallback extends EventSubscription {
		
		public OAuthSubscriptionCallback(BaseService baseService) {
			super(baseService);
		}

		/**
		 * Overwritten on every fetch, including with null when Gson yields nothing.
		 */
		ServiceStatusResult statusResult;
		
		@Override
		public void onStateVariables(
				Map<String, StateVariableValue> values) {
			logInfo("OAuth::eventReceived = " + values);

			StateVariableValue supportedServicesSV = values.get("SupportedServices");
					
			// Parsed only while supportedServices is null, so later values are ignored.
			if (supportedServices == null && supportedServicesSV != null && supportedServicesSV.getValue() != null)
				parseSupportedServices((String)supportedServicesSV.getValue());
			
			StateVariableValue updateIdSV = values.get("UpdateId");
			
			// Only events that carry UpdateId trigger a status fetch.
			if (updateIdSV == null || updateIdSV.getValue() == null)
				return;

			try {
				statusResult = getServiceStatus();
				// Gson returns null for empty input. That case is logged and not forwarded to the
				// renderer.
				if (statusResult == null) {
					logError("OAuth::eventReceived: getServiceStatusAction: failed to parse json");
					return;
				}

				// The renderer must be a LinnDS, or the cast throws ClassCastException.
				DavaarOAuthService.this.abstractRenderer.onServiceStatus((LinnDS) DavaarOAuthService.this.abstractRenderer, statusResult);
			}
			catch(ActionException e) {
				logError("OAuth::eventReceived: getServiceStatusAction failed: " + e);
			}
		}
	}
	
	@Override
	protected SubscriptionCallback createSubscription() {
		callback = new OAuthSubscriptionCallback(this);
		return callback;
	}
	
    public ServiceStatusResult getServiceStatus() throws ActionException {

        OutputArgumentResult<String> action = new OutputArgumentResult<String>(controlPoint, upnpService, "GetServiceStatus");

        String jsonStatus = action.getResult();
        logInfo("OAuth getServiceStatusAction: " + jsonStatus);
        
        // Returns null when jsonStatus is null or empty.
        return gson.fromJson(jsonStatus, ServiceStatusResult.class);
    }
    
}
