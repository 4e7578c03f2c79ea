/*
 * Hostname verifier that hands every check to the inherited verifyHostname with its last flag
 * false, and names itself BROWSER_COMPATIBLE.
 */
package com.evvera.common.utils;

import javax.net.ssl.SSLException;

public class BrowserCompatHostnameVerifier extends AbstractHostnameVerifier {
	
	@Override
	public final void verify(final String host, final String[] cns, final String[] subjectAlts) throws SSLException {
		verifyHostname(host, cns, subjectAlts, false);
	}

	@Override
	public final String toString() {
		return "BROWSER_COMPATIBLE";
	}
}
