package org.topbraid.javax.util;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Stand-in for the host application's URI helpers.
 */
public class URIs {

	/**
	 * @return true for an absolute URI (one with a scheme) that java.net.URI accepts
	 */
	public static boolean isBaseURI(String uri) {
		try {
			return new URI(uri).isAbsolute();
		}
		catch (URISyntaxException ex) {
			return false;
		}
	}
}
