package com.evvera.upnp.utils.didl;

/**
 * ProtocolInfo exception.
 */
public class ProtocolInfoException extends Exception {
	
	/**
	 * instantiates a new ProtocolInfo exception.
	 *
	 * @param s
	 *            the string
	 */
	public ProtocolInfoException(String s) {
		super(s);
	}
}
