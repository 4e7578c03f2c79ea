/*
 * Serves an OpenHome Product service through jUPnP annotations. Each annotated field is a state
 * variable, and the empty action methods have their output arguments bound to those fields by
 * name. The constructor fills the product, model and manufacturer fields from the device details
 * and the given room and name, and keeps an empty-string default wherever a detail is null. One
 * fixed "Playlist" source is described consistently by the source count, index, name, type,
 * visibility and XML fields. setRoom and setName change the room and name later and fire change
 * events; setStandby can pause the player.
 */
package com.evvera.upnp.openhome.service;

import com.evvera.upnp.openhome.OpenHomeRenderer;

import org.jupnp.binding.annotations.UpnpAction;
import org.jupnp.binding.annotations.UpnpInputArgument;
import org.jupnp.binding.annotations.UpnpOutputArgument;
import org.jupnp.binding.annotations.UpnpService;
import org.jupnp.binding.annotations.UpnpServiceId;
import org.jupnp.binding.annotations.UpnpServiceType;
import org.jupnp.binding.annotations.UpnpStateVariable;
import org.jupnp.model.ServiceManager;
import org.jupnp.model.action.ActionException;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.types.UnsignedIntegerFourBytes;

@UpnpService(
		serviceId = @UpnpServiceId(namespace = "av-openhome-org", value = "Product"), 
		serviceType = @UpnpServiceType(namespace = "av-openhome-org", value = "Product"))
	public class ProductService extends OpenHomeService
	{	
		/**
		 * Space-separated list reported by the Attributes action; addAttribute appends to it, so
		 * addAttribute("Sender") yields "Info Time Volume Sender".
		 */
		@UpnpStateVariable
		protected
		String attributes = "Info Time Volume";
		
		@UpnpStateVariable
		protected
		String manufacturerImageUri = "";
		
		/**
		 * Stays null until the constructor copies the final manufacturerName into it.
		 */
		@UpnpStateVariable
		protected
		String manufacturerInfo;
		
		@UpnpStateVariable
		protected
		String manufacturerName = "";
		
		@UpnpStateVariable
		protected
		String manufacturerUrl = "";
		
		@UpnpStateVariable
		protected
		String modelImageUri = "";
		
		@UpnpStateVariable
		protected
		String modelInfo = "";
		
		@UpnpStateVariable
		protected
		String modelName = "";
		
		@UpnpStateVariable
		protected
		String modelUrl = "";
		
		@UpnpStateVariable
		protected
		String productImageUri = "";
		
		@UpnpStateVariable
		protected
		String productInfo = "OpenHome Renderer";

		/**
		 * Room, name and URL have no defaults; the constructor sets them from its arguments and
		 * the manufacturer URL.
		 */
		@UpnpStateVariable
		protected
		String productName;
		
		@UpnpStateVariable
		protected
		String productRoom;
		
		@UpnpStateVariable
		protected
		String productUrl;
		
		/**
		 * One source at index 0, matching the single Source entry in sourceXml.
		 */
		@UpnpStateVariable
		protected
		UnsignedIntegerFourBytes sourceCount = new UnsignedIntegerFourBytes(1l);
		
		@UpnpStateVariable
		protected
		UnsignedIntegerFourBytes sourceIndex = new UnsignedIntegerFourBytes(0l);
		
		/**
		 * These three are not evented; they supply the values that the Source action outputs and
		 * the argument type of SetSourceIndexByName.
		 */
		@UpnpStateVariable(sendEvents = false)
		protected
		String sourceName = "Playlist";
		
		@UpnpStateVariable(sendEvents = false)
		protected
		String sourceType = "Playlist";
		
		@UpnpStateVariable(sendEvents = false)
		protected
		boolean sourceVisible = true;
	
		/**
		 * Must stay consistent with sourceName, sourceType, sourceVisible (encoded here as 1) and
		 * sourceCount.
		 */
		@UpnpStateVariable
		protected
		String sourceXml = 
				"<SourceList><Source>" + 
				"<Name>Playlist</Name>" +
				"<Type>Playlist</Type>" +
				"<Visible>1</Visible>" +
				"</Source></SourceList>";

		/**
		 * Nothing in this class changes sourceXml, so this count stays 0.
		 */
		@UpnpStateVariable(sendEvents = false)
		protected
		UnsignedIntegerFourBytes sourceXmlChangeCount = new UnsignedIntegerFourBytes(0l);
		
		/**
		 * Nothing in this class assigns this, so the Standby action reports false.
		 */
		@UpnpStateVariable
		protected
		boolean standby = false;

		public ProductService(ServiceManager serviceManager, OpenHomeRenderer player, DeviceDetails deviceDetails, String room, String name)
		{
			super(serviceManager, player);

			// Both detail objects are dereferenced without a null check, so deviceDetails must
			// carry model and manufacturer details.
			org.jupnp.model.meta.ModelDetails modelDetails = deviceDetails.getModelDetails();
			org.jupnp.model.meta.ManufacturerDetails manufacturerDetails = deviceDetails.getManufacturerDetails();
			
			productName = name;
			productRoom = room;
			
			// Each check keeps the empty-string default when the device detail is null.
			if (modelDetails.getModelName() != null)
				modelName = modelDetails.getModelName();
			
			if (modelDetails.getModelDescription() != null)
				modelInfo = modelDetails.getModelDescription();
			
			if (modelDetails.getModelURI() != null)
				modelUrl = modelDetails.getModelURI().toString();
			
			if (manufacturerDetails.getManufacturer() != null)
				manufacturerName = manufacturerDetails.getManufacturer();
			
			if (manufacturerDetails.getManufacturerURI() != null)
				manufacturerUrl = manufacturerDetails.getManufacturerURI().toString();
			
			// These copies must run after the fallbacks above so that they pick up the final name
			// and URL, possibly empty strings.
			manufacturerInfo = manufacturerName;
			productUrl = manufacturerUrl;
		}

		public void addAttribute(String attribute)
		{
			// No change event is fired and duplicates are not filtered, so adding the same
			// attribute twice lists it twice.
			attributes = attributes + " " + attribute;
		}

		/**
		 * Empty body: the Value output is bound to the Attributes state variable, i.e. the
		 * attributes field.
		 */
		@UpnpAction(out = {@UpnpOutputArgument(name = "Value", stateVariable = "Attributes")})
		public void attributes()
		{
		}
	
		@UpnpAction(out = {
				@UpnpOutputArgument(name = "Name", stateVariable = "ManufacturerName"),
				@UpnpOutputArgument(name = "Info", stateVariable = "ManufacturerInfo"),
				@UpnpOutputArgument(name = "Url", stateVariable = "ManufacturerUrl"),
				@UpnpOutputArgument(name = "ImageUri", stateVariable = "ManufacturerImageUri")
		})
		public void manufacturer()
		{
		}
		
		@UpnpAction(out = {
				@UpnpOutputArgument(name = "Name", stateVariable = "ModelName"),
		        @UpnpOutputArgument(name = "Info", stateVariable = "ModelInfo"),
				@UpnpOutputArgument(name = "Url", stateVariable = "ModelUrl"),
				@UpnpOutputArgument(name = "ImageUri", stateVariable = "ModelImageUri")
		})
		public void model()
		{
		}
	
		@UpnpAction(out = {
				@UpnpOutputArgument(name = "Room", stateVariable = "ProductRoom"),
				@UpnpOutputArgument(name = "Name", stateVariable = "ProductName"),
				@UpnpOutputArgument(name = "Info", stateVariable = "ProductInfo"),
				@UpnpOutputArgument(name = "Url", stateVariable = "ProductUrl"),
				@UpnpOutputArgument(name = "ImageUri", stateVariable = "ProductImageUri")
		})
		public void product()
		{
		}
	
		@UpnpAction
		public void setSourceIndex(@UpnpInputArgument(name = "Value", stateVariable = "SourceIndex") UnsignedIntegerFourBytes sourceIndex)
		{
		}
	
		@UpnpAction
		public void setSourceIndexByName(@UpnpInputArgument(name = "Value", stateVariable = "SourceName") String sourceName)
		{
		}
		
		/**
		 * Only entering standby does anything: it pauses the player. Leaving standby does nothing,
		 * and the standby field is never updated here.
		 */
		@UpnpAction
		public void setStandby(@UpnpInputArgument(name = "Value", stateVariable = "Standby") boolean standby) throws ActionException
		{
			if (standby) {
				try {
					_player.pause();
				} catch (Exception ex) {
					handlePlayerException(ex);
				}
			}
		}
	
		
		/**
		 * SystemName and Name are both bound to SourceName, so both report "Playlist"; the body
		 * does not read Index.
		 */
		@UpnpAction(out = {
				@UpnpOutputArgument(name = "SystemName", stateVariable = "SourceName"),
				@UpnpOutputArgument(name = "Type", stateVariable = "SourceType"),
				@UpnpOutputArgument(name = "Name", stateVariable = "SourceName"),
				@UpnpOutputArgument(name = "Visible", stateVariable = "SourceVisible")
		})
		public void source(@UpnpInputArgument(name = "Index", stateVariable = "SourceIndex") UnsignedIntegerFourBytes sourceIndex)
		{
		}
		
		@UpnpAction(out = {@UpnpOutputArgument(name = "Value", stateVariable = "SourceCount")})
		public void sourceCount()
		{
		}
	
		@UpnpAction(out = {@UpnpOutputArgument(name = "Value", stateVariable = "SourceIndex")})
		public void sourceIndex()
		{
		}
	
		@UpnpAction(out = {@UpnpOutputArgument(name = "Value", stateVariable = "SourceXml")})
		public void sourceXml()
		{
		}
	
		@UpnpAction(out = {@UpnpOutputArgument(name = "Value", stateVariable = "SourceXmlChangeCount")})
		public void sourceXmlChangeCount()
		{
		}
	
		@UpnpAction(out = {@UpnpOutputArgument(name = "Value", stateVariable = "Standby")})
		public void standby()
		{
		}
	
		/**
		 * Firing "ProductRoom" pushes the new room to event subscribers, which addAttribute does
		 * not do for attributes.
		 */
		public void setRoom(String room) {
			productRoom = room; 
			firePropertyChange("ProductRoom");
		}
		
		public void setName(String name) {
			productName = name; 
			firePropertyChange("ProductName");
		}
		
		
}
