package com.evvera.common.utils;

import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import com.evvera.common.utils.crypto.PasswordCodec;

/**
 * The key stores of the HTTPS connector: one from the user's PEM files, or a default one holding a
 * key and self-signed certificate made at start.
 */
public class KeyStoreUtils {
    /**
     * Every store made here keeps its only key entry under this alias, so code reading the key
     * back must use the same name.
     */
    private static final String ALIAS = "server";

    // the password of the key stores made here, chosen afresh at each start and kept encoded
    public static final byte[] OBFUSCATED_KEYSTORE_PASSWORD = PasswordCodec.encode(UUID.randomUUID().toString());

    public static KeyStore createKeyStore(List<String> certPemFiles, String keyPemFile, String password)
            throws IOException, GeneralSecurityException {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        List<Certificate> chain = new ArrayList<>();
        // Each file may hold several certificates, and they are appended in list order. A KeyStore
        // key entry expects the chain to start with the key's own certificate, so that certificate
        // must be read first. Surrounding spaces in file names are ignored.
        for (String file : certPemFiles) {
            try (InputStream is = new FileInputStream(file.trim())) {
                chain.addAll(cf.generateCertificates(is));
            }
        }
        if (chain.isEmpty()) {
            throw new GeneralSecurityException("no certificate in " + certPemFiles);
        }
        Object pem;
        // Only the first PEM object of the key file is read. A PEMKeyPair (traditional form) or a
        // PrivateKeyInfo (PKCS#8) is accepted; any other object, an encrypted key included, is
        // refused below.
        try (PEMParser parser = new PEMParser(new FileReader(keyPemFile))) {
            pem = parser.readObject();
        }
        JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
        PrivateKey key;
        if (pem instanceof PEMKeyPair) {
            key = converter.getKeyPair((PEMKeyPair) pem).getPrivate();
        } else if (pem instanceof PrivateKeyInfo) {
            key = converter.getPrivateKey((PrivateKeyInfo) pem);
        } else {
            throw new GeneralSecurityException("no unencrypted private key in " + keyPemFile);
        }
        return newKeyStore(key, chain.toArray(new Certificate[0]), password);
    }

    public static KeyStore createDefaultKeyStore() throws IOException, GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();
        X500Name name = new X500Name("CN=localhost");
        long now = System.currentTimeMillis();
        Certificate cert;
        try {
            // Valid from one day before now, so a slightly late client clock still accepts it, for
            // ten years: 10 * 365 * 86400000 = 315360000000 ms, computed in long. The random
            // 64-bit serial keeps successive certificates distinct; issuer and subject are both
            // CN=localhost.
            cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
                    new BigInteger(64, new SecureRandom()), new Date(now - 86400000L),
                    new Date(now + 10 * 365 * 86400000L), name, keyPair.getPublic())
                    .build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
        } catch (OperatorCreationException e) {
            throw new GeneralSecurityException(e);
        }
        return newKeyStore(keyPair.getPrivate(), new Certificate[] { cert },
                PasswordCodec.decode(OBFUSCATED_KEYSTORE_PASSWORD));
    }

    private static KeyStore newKeyStore(PrivateKey key, Certificate[] chain, String password)
            throws IOException, GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with a null stream initializes an empty store. Without it, setKeyEntry would
        // throw because the store is not initialized.
        keyStore.load(null, null);
        keyStore.setKeyEntry(ALIAS, key, password.toCharArray(), chain);
        return keyStore;
    }
}
