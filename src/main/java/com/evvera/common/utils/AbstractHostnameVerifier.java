/*
 * Implements HostnameVerifier by taking the first peer certificate and extracting its subject CNs
 * and DNS-type alternative names. It passes them to the subclass's verify, and any SSLException or
 * non-X.509 certificate makes the check return false. verifyHostname is the shared matcher that
 * subclasses call with their chosen strictness. DNS alternative names take precedence over the CN,
 * matching ignores case, and a leading "*." wildcard is the only pattern recognized.
 */
package com.evvera.common.utils;

import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

/**
 * Checks the host name of a TLS peer against the CN and DNS subject alternative names of its
 * certificate; subclasses choose how strictly a wildcard matches.
 */
public abstract class AbstractHostnameVerifier implements HostnameVerifier {

    public abstract void verify(String host, String[] cns, String[] subjectAlts) throws SSLException;

    @Override
    public boolean verify(String host, SSLSession session) {
        try {
            // getPeerCertificates throws SSLPeerUnverifiedException, an SSLException, when the
            // peer is unverified, which yields false. Index 0 is the peer's own certificate.
            Certificate[] certs = session.getPeerCertificates();
            X509Certificate x509 = (X509Certificate) certs[0];
            verify(host, getCNs(x509), getDNSSubjectAlts(x509));
            return true;
        } catch (SSLException | ClassCastException e) {
            return false;
        }
    }

    public void verifyHostname(String host, String[] cns, String[] subjectAlts, boolean strictWithSubDomains)
            throws SSLException {
        List<String> names = new ArrayList<>();
        // When any DNS alternative name exists, the CN is ignored; otherwise only the first CN is
        // tried.
        if (subjectAlts != null && subjectAlts.length > 0) {
            names.addAll(List.of(subjectAlts));
        } else if (cns != null && cns.length > 0) {
            names.add(cns[0]);
        }
        if (names.isEmpty()) {
            throw new SSLException("Certificate for <" + host + "> doesn't contain CN or DNS subjectAlt");
        }
        // The host is trimmed and lowercased, while each name is only lowercased.
        String hostName = host.trim().toLowerCase(Locale.ROOT);
        for (String name : names) {
            if (matches(hostName, name.toLowerCase(Locale.ROOT), strictWithSubDomains)) {
                return;
            }
        }
        throw new SSLException("hostname in certificate didn't match: <" + host + "> != " + names);
    }

    private static boolean matches(String host, String name, boolean strict) {
        if (!name.startsWith("*.")) {
            return host.equals(name);
        }
        // For "*.example.com" the suffix is ".example.com". The host "a.b.example.com" ends with
        // it and leaves "a.b", which passes only when not strict. The host "example.com" fails the
        // endsWith test, so a wildcard never matches the bare domain.
        String suffix = name.substring(1);
        if (!host.endsWith(suffix) || host.length() == suffix.length()) {
            return false;
        }
        // strict: the wildcard stands for exactly one label
        return !strict || host.substring(0, host.length() - suffix.length()).indexOf('.') < 0;
    }

    private static String[] getCNs(X509Certificate cert) throws SSLException {
        List<String> cns = new ArrayList<>();
        try {
            // The subject is parsed into RDNs, and every CN attribute is collected, not just one.
            for (Rdn rdn : new LdapName(cert.getSubjectX500Principal().getName()).getRdns()) {
                if ("CN".equalsIgnoreCase(rdn.getType())) {
                    cns.add(rdn.getValue().toString());
                }
            }
        } catch (InvalidNameException e) {
            throw new SSLException(e);
        }
        return cns.toArray(new String[0]);
    }

    private static String[] getDNSSubjectAlts(X509Certificate cert) throws SSLException {
        List<String> alts = new ArrayList<>();
        try {
            Collection<List<?>> entries = cert.getSubjectAlternativeNames();
            // null means the certificate has no alternative-name extension, which gives an empty
            // array.
            if (entries != null) {
                for (List<?> entry : entries) {
                    // Type 2 is dNSName in the general-name encoding; IP addresses and other types
                    // are skipped.
                    if (Integer.valueOf(2).equals(entry.get(0))) {
                        alts.add((String) entry.get(1));
                    }
                }
            }
        } catch (CertificateParsingException e) {
            throw new SSLException(e);
        }
        return alts.toArray(new String[0]);
    }
}
