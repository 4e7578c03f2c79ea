package com.evvera.upnp;

import static java.util.concurrent.TimeUnit.SECONDS;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeoutException;

import org.jupnp.UpnpService;
import org.jupnp.model.message.header.UDNHeader;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.types.UDN;
import org.jupnp.registry.DefaultRegistryListener;
import org.jupnp.registry.Registry;

/** What the UPnP tests share: finding a device on the LAN, and a WAV to serve a renderer. */
public class UpnpTestSupport {

    /** Searches for the device until it is found: it may still be starting. */
    public static RemoteDevice discover(UpnpService upnpService, UDN udn) throws Exception {
        // The listener is added before the first search, so a fast reply is not missed.
        CompletableFuture<RemoteDevice> found = new CompletableFuture<>();
        upnpService.getRegistry().addListener(new DefaultRegistryListener() {
            @Override
            public void remoteDeviceAdded(Registry registry, RemoteDevice device) {
                // Every device added to the registry passes here, and only the wanted UDN
                // completes the future. Later completions are ignored.
                if (device.getIdentity().getUdn().equals(udn))
                    found.complete(device);
            }
        });
        // Up to 15 searches 2 s apart, about 30 s in all, before failing.
        for (int i = 0; i < 15; i++) {
            upnpService.getControlPoint().search(new UDNHeader(udn));
            try {
                return found.get(2, SECONDS);
            } catch (TimeoutException e) {
                // search again
            }
        }
        throw new AssertionError("device not discovered: " + udn);
    }

    /** 16-bit mono 8 kHz WAV of silence */
    public static byte[] silentWav(int seconds) {
        // 8000 samples per second at 2 bytes each, so 60 s gives 960000 bytes.
        int dataSize = 8000 * 2 * seconds;
        ByteBuffer b = ByteBuffer.allocate(44 + dataSize).order(ByteOrder.LITTLE_ENDIAN);
        // A 44-byte header: the RIFF size is 36 plus the data size. The 16-byte fmt chunk gives
        // PCM format 1, 1 channel, 8000 Hz, 16000 bytes/s, block align 2 and 16 bits.
        b.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(dataSize);
        // The data bytes are left at zero from allocate, which is silence in signed 16-bit PCM.
        return b.array();
    }
}
