package com.evvera.upnp.openhome.service;

import com.evvera.upnp.openhome.OpenHomeRenderer;

import org.fourthline.cling.a.a.e;
import org.fourthline.cling.a.a.f;
import org.fourthline.cling.a.a.g;
import org.fourthline.cling.a.a.h;
import org.fourthline.cling.a.a.i;
import org.fourthline.cling.a.a.j;
import org.fourthline.cling.c.a.c_2;
import org.fourthline.cling.c.d.d;
import org.fourthline.cling.c.h.ah;

@g(
		a = @h(a = "av-openhome-org", b = "Product"), 
		b = @i(a = "av-openhome-org", b = "Product"))
	public class ProductService extends OpenHomeService
	{	
		@j
		protected
		String attributes = "Info Time Volume";
		
		@j
		protected
		String manufacturerImageUri = "";
		
		@j
		protected
		String manufacturerInfo;
		
		@j
		protected
		String manufacturerName = "";
		
		@j
		protected
		String manufacturerUrl = "";
		
		@j
		protected
		String modelImageUri = "";
		
		@j
		protected
		String modelInfo = "";
		
		@j
		protected
		String modelName = "";
		
		@j
		protected
		String modelUrl = "";
		
		@j
		protected
		String productImageUri = "";
		
		@j
		protected
		String productInfo = "OpenHome Renderer";

		@j
		protected
		String productName;
		
		@j
		protected
		String productRoom;
		
		@j
		protected
		String productUrl;
		
		@j
		protected
		ah sourceCount = new ah(1l);
		
		@j
		protected
		ah sourceIndex = new ah(0l);
		
		/**
		 * These three have events turned off and are read only through the source action below.
		 */
		@j(i = false)
		protected
		String sourceName = "Playlist";
		
		@j(i = false)
		protected
		String sourceType = "Playlist";
		
		@j(i = false)
		protected
		boolean sourceVisible = true;
	
		/**
		 * Describes exactly one source, which agrees with sourceCount 1, sourceIndex 0 and the
		 * Playlist name and type fields; changing one means changing the others.
		 */
		@j
		protected
		String sourceXml = 
				"<SourceList><Source>" + 
				"<Name>Playlist</Name>" +
				"<Type>Playlist</Type>" +
				"<Visible>1</Visible>" +
				"</Source></SourceList>";

		@j(i = false)
		protected
		ah sourceXmlChangeCount = new ah(0l);
		
		@j
		protected
		boolean standby = false;

		/**
		 * Empty model or manufacturer fields from the device details keep their defaults, so state
		 * variables never hold null except the ones copied from arguments.
		 */
		public ProductService(org.fourthline.cling.c.j service, OpenHomeRenderer upnpService, d deviceDetails, String room, String name)
		{
			super(service, upnpService);

			org.fourthline.cling.c.d.j modelDetails = deviceDetails.d();
			org.fourthline.cling.c.d.i manufacturerDetails = deviceDetails.c();
			
			productName = name;
			productRoom = room;
			
			if (modelDetails.a() != null)
				modelName = modelDetails.a();
			
			if (modelDetails.b() != null)
				modelInfo = modelDetails.b();
			
			if (modelDetails.d() != null)
				modelUrl = modelDetails.d().toString();
			
			if (manufacturerDetails.a() != null)
				manufacturerName = manufacturerDetails.a();
			
			if (manufacturerDetails.b() != null)
				manufacturerUrl = manufacturerDetails.b().toString();
			
			// ManufacturerInfo and ProductUrl reuse values resolved above, so this must stay after
			// the null checks; moving it earlier would copy the defaults.
			manufacturerInfo = manufacturerName;
			productUrl = manufacturerUrl;
		}

		/**
		 * Appends with a single space separator and no duplicate check; adding the same attribute
		 * twice lists it twice, as in "Info Time Volume Foo Foo".
		 */
		public void addAttribute(String attribute)
		{
			attributes = attributes + " " + attribute;
		}

		@org.fourthline.cling.a.a.d(b = {@f(a = "Value", b = "Attributes")})
		public void attributes()
		{
		}
	
		@org.fourthline.cling.a.a.d(b = {
				@f(a = "Name", b = "ManufacturerName"),
				@f(a = "Info", b = "ManufacturerInfo"),
				@f(a = "Url", b = "ManufacturerUrl"),
				@f(a = "ImageUri", b = "ManufacturerImageUri")
		})
		public void manufacturer()
		{
		}
		
		@org.fourthline.cling.a.a.d(b = {
				@f(a = "Name", b = "ModelName"),
		        @f(a = "Info", b = "ModelInfo"),
				@f(a = "Url", b = "ModelUrl"),
				@f(a = "ImageUri", b = "ModelImageUri")
		})
		public void model()
		{
		}
	
		@org.fourthline.cling.a.a.d(b = {
				@f(a = "Room", b = "ProductRoom"),
				@f(a = "Name", b = "ProductName"),
				@f(a = "Info", b = "ProductInfo"),
				@f(a = "Url", b = "ProductUrl"),
				@f(a = "ImageUri", b = "ProductImageUri")
		})
		public void product()
		{
		}
	
		@org.fourthline.cling.a.a.d
		public void setSourceIndex(@e(a = "Value", c = "SourceIndex") ah sourceIndex)
		{
		}
	
		@org.fourthline.cling.a.a.d
		public void setSourceIndexByName(@e(a = "Value", c = "SourceName") String sourceName)
		{
		}
		
		/**
		 * Only entering standby does anything: it stops the player. Leaving standby does nothing,
		 * and the standby field is never updated here.
		 */
		@org.fourthline.cling.a.a.d
		public void setStandby(@e(a = "Value", c = "Standby") boolean standby) throws c_2
		{
			if (standby) {
				try {
					_player.stop();
				} catch (Exception ex) {
					handlePlayerException(ex);
				}
			}
		}
	
		
		/**
		 * SystemName and Name both map to SourceName because only one source exists, and the index
		 * argument is not used.
		 */
		@org.fourthline.cling.a.a.d(b = {
				@f(a = "SystemName", b = "SourceName"),
				@f(a = "Type", b = "SourceType"),
				@f(a = "Name", b = "SourceName"),
				@f(a = "Visible", b = "SourceVisible")
		})
		public void source(@e(a = "Index", c = "SourceIndex") ah sourceIndex)
		{
		}
		
		@org.fourthline.cling.a.a.d(b = {@f(a = "Value", b = "SourceCount")})
		public void sourceCount()
		{
		}
	
		@org.fourthline.cling.a.a.d(b = {@f(a = "Value", b = "SourceIndex")})
		public void sourceIndex()
		{
		}
	
		@org.fourthline.cling.a.a.d(b = {@f(a = "Value", b = "SourceXml")})
		public void sourceXml()
		{
		}
	
		@org.fourthline.cling.a.a.d(b = {@f(a = "Value", b = "SourceXmlChangeCount")})
		public void sourceXmlChangeCount()
		{
		}
	
		@org.fourthline.cling.a.a.d(b = {@f(a = "Value", b = "Standby")})
		public void standby()
		{
		}
	
		/**
		 * The change is evented to subscribers after the field is updated, so listeners read the
		 * new room.
		 */
		public void setRoom(String room) {
			productRoom = room; 
			firePropertyChange("ProductRoom");
		}
		
		/**
		 * Same ordering as setRoom: assign first, then fire the change event.
		 */
		public void setName(String name) {
			productName = name; 
			firePropertyChange("ProductName");
		}
		
		
}
