/*
 * Volume service built on DsControl, plus a Characteristics holder whose fields default to fixed
 * values when they are not overwritten.
 */
package com.evvera.upnp.linn.davaar;

import com.evvera.upnp.common.AbstractRenderer;
import com.evvera.upnp.linn.service.DsControl;

import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.model.meta.Service;

public class DavaarVolumeService extends DsControl {
	public DavaarVolumeService(ControlPoint controlPoint, Service service, AbstractRenderer renderer) {
		super(controlPoint, service, renderer);
	}

	public static class Characteristics {
		public static final String[] fieldNames = new String[] {"volumeMax", "volumeUnity", 
            "volumeSteps", "volumeMilliDbPerStep", "balanceMax", "fadeMax"};
		
		 /**
		  * These defaults apply to every new instance. For example, volumeUnity starts at 80
		  * against a volumeMax of 100.
		  */
		 public long volumeMax = 100, volumeUnity = 80, volumeSteps = 100,
				 volumeMilliDbPerStep = 1024, balanceMax = 15, fadeMax = 0;
	 }
	
}
