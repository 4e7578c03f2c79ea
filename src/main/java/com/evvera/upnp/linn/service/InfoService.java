/*
 * Listens to the track-details service and turns each full event into a Details record and a
 * current item. The codec comes from CodecName, or else from the mime type of the first resource
 * in Metadata. Bitrate and bit depth are then normalised, and the same Details object is passed to
 * the renderer on every event. Metatext becomes the item given to onItemChanged. Metadata becomes
 * an item appended to and selected in the attached Playlist. setPlaylist() can attach a playlist
 * after events have arrived, and it replays the last Metadata into it.
 */
package com.evvera.upnp.linn.service;

import com.evvera.common.utils.AudioMimeTypes;
import com.evvera.common.utils.MimeTypes;
import com.evvera.upnp.common.AbstractRenderer;
import com.evvera.upnp.common.EventSubscription;
import com.evvera.upnp.playlist.Playlist;
import com.evvera.upnp.utils.didl.DIDLItem;
import com.evvera.upnp.utils.didl.DIDLLite;
import com.evvera.upnp.utils.didl.MimeTypeInfo;
import com.evvera.upnp.utils.didl.Resource;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.controlpoint.SubscriptionCallback;
import org.jupnp.model.meta.Service;
import org.jupnp.model.state.StateVariableValue;
import org.jupnp.model.types.UnsignedIntegerFourBytes;

public class InfoService extends BaseService {
	private static final Logger logger = Logger.getLogger(InfoService.class.getName());
	
	public InfoService(ControlPoint controlPoint, Service service, AbstractRenderer renderer) {
		super(controlPoint, service, renderer);
	}
	
	public static class Counters {
		public long trackCount = 0;
		public long detailsCount = 0;
		public long metatextCount = 0;
		public final static String fieldNames[] = {"trackCount", "detailsCount", "metatextCount"};
	}
	public static class Details {
		public long duration = 0;
		public long bitrate = -1;
		public long bitdepth = -1;
		public long samplerate = -1;
		public boolean lossless = false;
		public String codec;
		public final static String fieldNames[] = {"duration", "bitrate", "bitdepth", "samplerate", "lossless", "codec"};
		/**
		 * After the first handled event, codec is never null (at least ""), so from then on this
		 * returns false.
		 */
		public boolean isEmpty() { return (duration == 0) && (bitrate == -1) && (bitdepth == -1) && (samplerate == -1) && (codec == null); }
	}
	
	Playlist listener;
	
	public void setPlaylist(Playlist listener) { 
		this.listener = listener;
		// The cast holds because createSubscription() only builds DetailsCallback. The replay uses
		// the metadata saved by the last event.
		if(subscription != null && this.listener != null)
			((DetailsCallback) subscription).notifyListener();
	}
	
	
	class DetailsCallback extends EventSubscription {
		/**
		 * One instance is reused for every event. A field whose variable arrives as null keeps its
		 * earlier value, and the renderer receives the same object each time.
		 */
		final private Details details;
		private String metadata;

        public DetailsCallback(BaseService service) {
            super(service);
            details = new Details();
       }

        @Override
		public void onStateVariables(Map<String, StateVariableValue> values) {
        	// All eight variables must be present, otherwise the event is dropped.
        	if(!hasVariables(values, "Duration", "BitRate", "BitDepth", "SampleRate", "Lossless", "CodecName", "Metatext", "Metadata"))
        		return;

        	metadata = (String) values.get("Metadata").getValue();
        	
			Long duration = ((UnsignedIntegerFourBytes) values.get("Duration").getValue()).getValue();
			if(duration != null)
				details.duration = duration;

			Long bitrate = ((UnsignedIntegerFourBytes) values.get("BitRate").getValue()).getValue();
			if(bitrate != null)
				details.bitrate = bitrate;

			Long bitdepth = ((UnsignedIntegerFourBytes) values.get("BitDepth").getValue()).getValue();
			if(bitdepth != null) {
				details.bitdepth = bitdepth;
				// A zero bit depth or sample rate is stored as -1, the same "unknown" value as the
				// defaults.
				if(details.bitdepth == 0)
					details.bitdepth = -1;
			}

			Long samplerate = ((UnsignedIntegerFourBytes) values.get("SampleRate").getValue()).getValue();
			if(samplerate != null) {
				details.samplerate = samplerate;
				if(details.samplerate == 0)
					details.samplerate = -1;
			}

			Boolean lossless = (Boolean) values.get("Lossless").getValue();
			if(lossless != null)
				details.lossless = lossless;

			
			details.codec = (String) values.get("CodecName").getValue();
			// "UNKNOWN" and empty names count as no codec, so the metadata fallback below can run.
			if("UNKNOWN".equals(details.codec) || "".equals(details.codec))
				details.codec = null;
							
			if(details.codec == null && metadata != null) {
				try {
					DIDLItem item = DIDLItem.fromDIDL(metadata);
					if(item != null) {
						List<Resource> resources = item.getResources();
						if(!resources.isEmpty()) {
							
							Resource resource = resources.get(0);
							MimeTypeInfo info = new MimeTypeInfo(resource.getProtocolInfo());
							String mimeType = info.getMimeType();
							// The format name comes from the mime type of the first resource's
							// protocolInfo. A result of "Unknown" is discarded. Any other name
							// also replaces the Lossless flag with AudioMimeTypes.isLosslessFormat
							// of that name.
							details.codec = MimeTypes.getFormatName(mimeType);
							if("Unknown".equals(details.codec))
								details.codec = null;
							else
								details.lossless = AudioMimeTypes.isLosslessFormat(details.codec);
						}
					}
				} catch (Exception ex) {
					logError("cannot create DIDL item from: " + metadata);
				}

			}

			if(details.codec == null)
				details.codec = "";
			
	        // Integer division: 1411200 becomes 1411, and the unknown value -1 becomes 0.
	        details.bitrate /= 1000; // convert from bps to Kbps

	        if("MP3".equals(details.codec)) {
	        	details.bitdepth = 16;
	        } else if ("FLAC".equals(details.codec)) {
                // A FLAC stream reporting neither sample rate nor bit depth is assumed to be 44100
                // Hz and 16 bits. If only one of them is known, both are left alone.
                if(details.samplerate == -1 && details.bitdepth == -1) {
                	details.samplerate = 44100;
                	details.bitdepth = 16;
                }
	        }

			abstractRenderer.onDetailsChanged(details);
						
			// Metatext

			DIDLItem track = DIDLItem.NullItem;
			String metatext = (String) values.get("Metatext").getValue();
			if(metatext != null) {
				try {					
					DIDLLite didl = DIDLLite.create(metatext);
					if(!didl.getItems().isEmpty())
						track = didl.getItems().get(0);
				} catch(Exception ex) {
					logError(ex + ": could not deserialize metatext: " + metatext);
				}
			}
			
			// The playlist is updated before the renderer hears of the new item.
			notifyListener();
			abstractRenderer.onItemChanged(track);

		}


		/**
		 * Runs only when both a playlist and saved metadata exist. Unparsable or null metadata
		 * still appends and selects NullItem, and every call appends one more item.
		 */
		public void notifyListener() {
			if(listener != null && metadata != null) {
				DIDLItem item = DIDLItem.NullItem;
				try {
					item = DIDLItem.fromDIDL(metadata);
					if(item == null)
						item = DIDLItem.NullItem;
				} catch (Exception ex) {
					logError("cannot create DIDL item from: " + metadata);
				}
				

				listener.appendItems(Collections.<DIDLItem>singletonList(item));

				listener.setSelectedItem(item);
			} 
		}
		

	}

	@Override
	protected SubscriptionCallback createSubscription() {
		return new DetailsCallback(this);
	} 

}
