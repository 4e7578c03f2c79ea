/*
 * Assembles a jUPnP LocalDevice of type Source from annotation-bound OpenHome services, each given
 * a manager whose factory builds the implementation around the shared OpenHomeRenderer and, for
 * info, playlist, credentials and OAuth, the RendererBase. The constructor binds the services in a
 * fixed order, then tries to set up an RSA decipher. Only when that succeeds are the credentials
 * and OAuth services bound, advertised as product attributes and hooked into the renderer as a URL
 * rewriter. After construction, the public setters mostly forward to the product or playlist
 * implementation or to the renderer, and shutdown stops the renderer before the playlist.
 */
package com.evvera.upnp.openhome;

import com.evvera.common.utils.crypto.PasswordCodec;
import com.evvera.upnp.common.AbstractRenderer;
import com.evvera.upnp.common.EagerServiceManager;
import com.evvera.upnp.common.XmlPayload;
import com.evvera.upnp.media.TranscodeClient;
import com.evvera.upnp.openhome.service.CredentialsService;
import com.evvera.upnp.openhome.service.InfoService;
import com.evvera.upnp.openhome.service.OAuthService;
import com.evvera.upnp.openhome.service.PlaylistService;
import com.evvera.upnp.openhome.service.ProductService;
import com.evvera.upnp.openhome.service.RadioService;
import com.evvera.upnp.openhome.service.ReceiverService;
import com.evvera.upnp.openhome.service.SenderService;
import com.evvera.upnp.openhome.service.TimeService;
import com.evvera.upnp.openhome.service.TransportService;
import com.evvera.upnp.openhome.service.VolumeService;

import java.io.StringReader;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.RSAPrivateKeySpec;
import java.util.logging.Logger;

import javax.crypto.Cipher;

import org.apache.commons.io.IOUtils;
import org.jupnp.model.ServiceManager;
import org.jupnp.model.ValidationException;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.Icon;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.types.DeviceType;
import org.jupnp.model.types.UDN;

/**
 * Builds an OpenHome source device from annotated services, each created lazily through a
 * EagerServiceManager bound to the shared renderer.
 */
public class OpenHomeDevice {
    private static final Logger LOG = Logger.getLogger(OpenHomeDevice.class.getName());

    /**
     * Declared as the plain ServiceManager type though it holds an EagerServiceManager. The
     * constructor calls getImplementation on it to add the Credentials and OAuth attributes, and
     * setRoom and setName reach the product through it.
     */
    final ServiceManager<ProductService> productService;
    /**
     * Kept as a field, unlike most managers, so transport, shutdown and the playlist setters can
     * reach the one playlist implementation.
     */
    final EagerServiceManager<PlaylistService> playlistService;
    /**
     * Both stay null unless initRsaCipher succeeded; the URL rewriter and setAudioQuality test
     * them for null before use.
     */
    ServiceManager<CredentialsService> credentialsService;
    ServiceManager<OAuthService> oauthService;

    /**
     * Built last in the constructor, after every service manager it lists has been attached.
     */
    protected final LocalDevice device;
    protected final OpenHomeRenderer renderer;

    ConfigPersister configPersister;

    /**
     * Supplies the renderer-specific URL building, FFmpeg sources, request profile and external
     * proxy URLs that the info and playlist services and the stream providers need.
     */
    public abstract static class RendererBase extends AbstractRenderer.Factory {
        public RendererBase(org.jupnp.model.meta.Device deviceInfo) {
            super(deviceInfo);
        }
        /**
         * Abstract per-renderer hooks; this class only hands the instance to the info, playlist,
         * credentials and OAuth service factories and calls none of them itself.
         */
        public abstract String buildUrl(String url, int upnpClassId, String mimeType, String format);
        public abstract TranscodeClient.FfmpegService getFfmpegService();
        public abstract TranscodeClient.FfmpegService getRadioSource();
        public abstract String getRequestProfile();
        public abstract String makeExternalProxyUrl(String url, String mimeType);
    }

    /**
     * Pairs a credential name with its raw bytes; the constructor stores the array reference as
     * given, without copying it.
     */
    public static class Credentials {
        public String name;
        public byte[] data;

        public Credentials(String name, byte[] data) {
            this.name = name;
            this.data = data;
        }
    }

    /**
     * Persistence for credentials keyed by the manfid string; it is handed to the credentials and
     * OAuth services and never called directly in this class.
     */
    public interface CredentialsStore {
        Credentials loadCredentials(String manfid);
        void saveCredentials(String manfid, String name, byte[] credsBytes);
        void clearCredentials(String manfid);
    }

    // encoded PEM of the RSA private key used to decrypt credentials (placeholder)
    private static final byte[] privateKeyBlob = {};

    /**
     * Set by initRsaCipher and passed as one shared instance to both the credentials and OAuth
     * services; it stays null if setup failed.
     */
    Cipher rsaCipher;

    // sets up the RSA decipher; credentials and OAuth services are only offered when this succeeds
    private boolean initRsaCipher() {
        // Declared outside the try so the finally block can close it; closeQuietly ignores the
        // null reader left when construction itself fails.
        org.bouncycastle.util.io.pem.PemReader pemReader = null;
        try {
            // The hidden blob is decoded to PEM text, readPemObject returns its first PEM object,
            // and that object's content is parsed as a PKCS#1 RSAPrivateKey structure.
            pemReader = new org.bouncycastle.util.io.pem.PemReader(new StringReader(PasswordCodec.decodeHidden(privateKeyBlob)));
            org.bouncycastle.asn1.pkcs.RSAPrivateKey rsa = org.bouncycastle.asn1.pkcs.RSAPrivateKey.getInstance(pemReader.readPemObject().getContent());

            // Only the modulus and private exponent are carried into the JCE key spec, so the CRT
            // parameters in the PKCS#1 structure are not used for decryption.
            BigInteger modulus = rsa.getModulus();
            BigInteger privateExponent = rsa.getPrivateExponent();
            KeyFactory factory = KeyFactory.getInstance("RSA");
            PrivateKey prv = factory.generatePrivate(new RSAPrivateKeySpec(modulus, privateExponent));

            // The transformation requests OAEP padding with SHA-1 and MGF1, and the cipher is
            // initialised for decryption only.
            rsaCipher = Cipher.getInstance("RSA/None/OAEPWithSHA1AndMGF1Padding");
            rsaCipher.init(Cipher.DECRYPT_MODE, prv);
            return true;
        } catch (Exception e) {
            LOG.warning("failed to init RSA decipher");
            LOG.warning(org.seamless.util.Throwables.getRootMessage(e));
            return false;
        } finally {
            IOUtils.closeQuietly(pemReader);
        }
    }

    public OpenHomeDevice(UDN udn, DeviceDetails details, Icon[] icons, final String room,
                          final String name, final OpenHomeRenderer openHomeRenderer, final RendererBase rendererBase,
                          final CredentialsStore credentialsStore) throws ValidationException {

        // shutdown and the gapless and stop setters use this field, while the factories below
        // capture the constructor parameter directly.
        renderer = openHomeRenderer;

        // One binder reads the annotations of each service class into a LocalService, which then
        // gets its manager attached through setManager.
        org.jupnp.binding.LocalServiceBinder annotationServiceBinder = new org.jupnp.binding.annotations.AnnotationLocalServiceBinder();

        LocalService<ProductService> productLocalService = annotationServiceBinder.read(ProductService.class);
        // The anonymous subclass supplies the factory; the product instance also receives the
        // manager itself, the device details and the initial room and name.
        productService = new EagerServiceManager<ProductService>(productLocalService) {
            @Override
            protected ProductService createServiceInstance() {
                return new ProductService(this, openHomeRenderer, details, room, name);
            }
        };
        productLocalService.setManager(productService);

        LocalService<VolumeService> volumeLocalService = annotationServiceBinder.read(VolumeService.class);
        volumeLocalService.setManager(new EagerServiceManager<VolumeService>(volumeLocalService) {
            @Override
            protected VolumeService createServiceInstance() {
                return new VolumeService(this, openHomeRenderer);
            }

            // Overrides the manager's lock timeout with 2000, the same value credentials and OAuth
            // use, against 10000 for playlist; the other services keep the manager's default.
            @Override
            protected int getLockTimeoutMillis() {
                return 2000;
            }
        });

        LocalService<TimeService> timeService = annotationServiceBinder.read(TimeService.class);
        timeService.setManager(new EagerServiceManager<TimeService>(timeService) {
            @Override
            protected TimeService createServiceInstance() {
                return new TimeService(this, openHomeRenderer);
            }
        });

        LocalService<InfoService> infoService = annotationServiceBinder.read(InfoService.class);
        infoService.setManager(new EagerServiceManager<InfoService>(infoService) {
            @Override
            protected InfoService createServiceInstance() {
                return new InfoService(this, openHomeRenderer, rendererBase);
            }
        });

        // This local LocalService shadows the playlistService field, which is why the field is
        // written with this. here and reached as OpenHomeDevice.this.playlistService in the
        // transport factory.
        LocalService<PlaylistService> playlistService = annotationServiceBinder.read(PlaylistService.class);
        this.playlistService = new EagerServiceManager<PlaylistService>(playlistService) {
            @Override
            protected PlaylistService createServiceInstance() {
                return new PlaylistService(this, openHomeRenderer, rendererBase);
            }
            @Override
            protected int getLockTimeoutMillis() {
                return 10000;
            }
        };
        // The same manager object is attached to the bound service and kept in the field.
        playlistService.setManager(this.playlistService);

        LocalService<TransportService> transportService = annotationServiceBinder.read(TransportService.class);
        transportService.setManager(new EagerServiceManager<TransportService>(transportService) {
            @Override
            protected TransportService createServiceInstance() {
                // Transport is built around the playlist implementation, so creating the transport
                // instance first obtains the playlist through its manager.
                return new TransportService(this, openHomeRenderer, OpenHomeDevice.this.playlistService.getImplementation());
            }
        });

        LocalService<RadioService> radioService = annotationServiceBinder.read(RadioService.class);
        radioService.setManager(new EagerServiceManager<RadioService>(radioService) {
            @Override
            protected RadioService createServiceInstance() {
                return new RadioService(this, openHomeRenderer);
            }
        });

        LocalService<SenderService> senderService = annotationServiceBinder.read(SenderService.class);
        senderService.setManager(new EagerServiceManager<SenderService>(senderService) {
            @Override
            protected SenderService createServiceInstance() {
                return new SenderService(this, openHomeRenderer);
            }
        });

        LocalService<ReceiverService> receiverService = annotationServiceBinder.read(ReceiverService.class);
        receiverService.setManager(new EagerServiceManager<ReceiverService>(receiverService) {
            @Override
            protected ReceiverService createServiceInstance() {
                return new ReceiverService(this, openHomeRenderer);
            }
        });

        // These stay null when the RSA cipher cannot be set up, and they are then left out of the
        // service array passed to the device below.
        LocalService<CredentialsService> credentialsServiceLocalService = null;
        // Example: with the cipher ready the device lists eight services; if initRsaCipher returns
        // false, both locals stay null and are filtered out, leaving product, volume, time, info,
        // playlist and transport.
        LocalService<OAuthService> oauthServiceLocalService = null;
        // Both optional services depend on the cipher; on failure neither is bound or advertised,
        // and no URL rewriter is installed on the renderer.
        if (initRsaCipher()) {
            credentialsServiceLocalService = annotationServiceBinder.read(CredentialsService.class);
            credentialsService = new EagerServiceManager<CredentialsService>(credentialsServiceLocalService) {
                @Override
                protected CredentialsService createServiceInstance() {
                    // The same PEM public key text and the shared cipher go to both the
                    // credentials and the OAuth service.
                    return new CredentialsService(this, rendererBase, credentialsStore,
                            "-----BEGIN RSA PUBLIC KEY-----\nMIIBCgKCAQEAzvHsHjGanuEupVJsosRvuZ6376Me4GaLvNcAgiQ18LuamEiZbfPQ\nhVQTY535TWWZctYtmc5+yxzntoIMDkRhaqT+iFendJhVzoZ/wo7CW+voKP4uHC5M\nG+0w3FktI5/C0Guq7keR3zXTvB9hjxTLKD12Yo2FncpV1x6l0fw1jfSLAbBds0s+\n8Hex73q14pguEGqDK/dPruvlhMJwN8xf7LbwHd9aBlZK+VQR3Z7HuvZ4WG8fFmKV\nBIWI7y5/Wi+DnzdsxLAfB8nclOpXxl8XS9dpQzcaJStjaU0AuMHn2c12nAIpLCyo\ntGQIfT8NUS/VPM914ZYUPIAyqmA4bR6jHQIDAQAB\n-----END RSA PUBLIC KEY-----",
                            rsaCipher);
                }
                @Override
                protected int getLockTimeoutMillis() {
                    return 2000;
                }
            };
            credentialsServiceLocalService.setManager(credentialsService);
            // Calling getImplementation here makes the product implementation available during
            // construction so it can advertise Credentials.
            productService.getImplementation().addAttribute("Credentials");

            oauthServiceLocalService = annotationServiceBinder.read(OAuthService.class);
            oauthService = new EagerServiceManager<OAuthService>(oauthServiceLocalService) {
                @Override
                protected OAuthService createServiceInstance() {
                    return new OAuthService(this, rendererBase, credentialsStore,
                            "-----BEGIN RSA PUBLIC KEY-----\nMIIBCgKCAQEAzvHsHjGanuEupVJsosRvuZ6376Me4GaLvNcAgiQ18LuamEiZbfPQ\nhVQTY535TWWZctYtmc5+yxzntoIMDkRhaqT+iFendJhVzoZ/wo7CW+voKP4uHC5M\nG+0w3FktI5/C0Guq7keR3zXTvB9hjxTLKD12Yo2FncpV1x6l0fw1jfSLAbBds0s+\n8Hex73q14pguEGqDK/dPruvlhMJwN8xf7LbwHd9aBlZK+VQR3Z7HuvZ4WG8fFmKV\nBIWI7y5/Wi+DnzdsxLAfB8nclOpXxl8XS9dpQzcaJStjaU0AuMHn2c12nAIpLCyo\ntGQIfT8NUS/VPM914ZYUPIAyqmA4bR6jHQIDAQAB\n-----END RSA PUBLIC KEY-----",
                            rsaCipher);
                }
                @Override
                protected int getLockTimeoutMillis() {
                    return 2000;
                }
            };
            oauthServiceLocalService.setManager(oauthService);
            // Attributes follow binding order, so Credentials is added before OAuth.
            productService.getImplementation().addAttribute("OAuth");

            // OAuth rewriting takes precedence, credentials rewriting is the fallback
            openHomeRenderer.setUrlRewriter((renderer, url, metadata) -> {
                // The lambda's renderer parameter shadows the field and is whatever renderer the
                // caller passes in.
                XmlPayload urlMetadata = null;
                if (oauthService != null) {
                    urlMetadata = oauthService.getImplementation().rewriteUrlMetadata(renderer, url, metadata);
                }
                // If neither service rewrites the URL, null is returned to the renderer.
                if (urlMetadata == null && credentialsService != null) {
                    urlMetadata = credentialsService.getImplementation().rewriteUrlMetadata(renderer, url, metadata);
                }
                return urlMetadata;
            });
        }

        // Radio, sender and receiver are bound but left out of this array: they declare no actions,
        // and the product service lists the Playlist source alone.
        device = new LocalDevice(new DeviceIdentity(udn), new DeviceType("linn-co-uk", "Source", 1), details, icons,
                java.util.stream.Stream.of(productLocalService, volumeLocalService, timeService, infoService, playlistService, credentialsServiceLocalService, oauthServiceLocalService, transportService).filter(java.util.Objects::nonNull).toArray(LocalService[]::new));
    }

    /**
     * Returns the device built in the constructor, the same instance on every call.
     */
    public LocalDevice getDevice() {
        return device;
    }

    public void shutdown() {
        // The renderer is stopped before the playlist implementation is shut down.
        renderer.shutdown();

        // Uses peekImplementation() and checks for null instead of getImplementation(), so shutdown does not depend
        // on a playlist implementation already existing.
        PlaylistService implementation = playlistService.peekImplementation();
        if (implementation != null) {
            implementation.shutdown();
        }
    }

    /**
     * Room and name changes go to the product implementation.
     */
    public void setRoom(String room) {
        productService.getImplementation().setRoom(room);
    }

    public void setName(String name) {
        productService.getImplementation().setName(name);
    }

    /**
     * Delegates to the playlist implementation and returns its result unchanged.
     */
    public boolean load(String urlPath, org.jupnp.registry.Registry router) {
        return playlistService.getImplementation().load(urlPath, router);
    }

    public void setTrackId(long trackId) {
        playlistService.getImplementation().setTrackId(trackId);
    }

    /**
     * Gapless and external-stop settings pass straight to the renderer without involving the
     * playlist.
     */
    public void setGaplessEnabled(boolean value) {
        renderer.setGaplessEnabled(value);
    }

    public boolean isGaplessSupported() {
        return renderer.isGaplessSupported();
    }

    public void setDetectExternalStop(boolean value) {
        renderer.setDetectExternalStop(value);
    }

    /**
     * Handed to the playlist implementation by setConfigPersister; this class itself calls none of
     * these methods.
     */
    public interface ConfigPersister {
        String getPlaylistFilePath();
        void saveTrackId(long trackId);
        void saveShuffle(boolean value);
        void saveRepeat(boolean value);
    }

    /**
     * Shuffle and repeat go to the playlist implementation, not to the renderer.
     */
    public void setShuffle(boolean value) {
        playlistService.getImplementation().setShuffle(value);
    }

    public void setRepeat(boolean value) {
        playlistService.getImplementation().setRepeat(value);
    }

    /**
     * The persister is kept in the field and forwarded at once to the playlist implementation.
     */
    public void setConfigPersister(ConfigPersister configPersister) {
        this.configPersister = configPersister;
        playlistService.getImplementation().setConfigPersister(configPersister);
    }

    /**
     * Credentials get the first try, and OAuth is asked only when credentials are not bound or
     * setCredentialsAudioQuality returns false, the reverse of the URL rewriter's order. When
     * neither service is bound, the call does nothing.
     */
    public void setAudioQuality(String id, String audioQuality) {
        if (credentialsService != null) {
            if (credentialsService.getImplementation().setCredentialsAudioQuality(id, audioQuality)) {
                return;
            }
        }
        if (oauthService != null) {
            oauthService.getImplementation().setCredentialsAudioQuality(id, audioQuality);
        }
    }
}
