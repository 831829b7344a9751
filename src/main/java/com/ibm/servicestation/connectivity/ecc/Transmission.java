package com.ibm.servicestation.connectivity.ecc;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Sends the appliance's collection files to the support center's call-home server, over the configured
 * connection path.
 */
public final class Transmission {

	/** Path of the collections below the server's base URL; {@code collection/<name>} names one file. */
	static final String COLLECTION_PATH = "collection/"; //$NON-NLS-1$

	private Transmission() {
	}

	/**
	 * Sends a collection file.
	 *
	 * @param file the file
	 * @param name the name under which the server keeps it
	 * @return the server's answer
	 * @throws IOException when the server cannot be reached or refuses the file
	 */
	public static String transmit(File file, String name) throws IOException {
		// Read once, so the request and the error message both name the same connection path.
		CallHome.Settings settings = CallHome.settings();
		// The whole file is read into memory before sending. The name is encoded into the path
		// segment.
		CallHome.Response r = CallHome.request(settings, "PUT", COLLECTION_PATH + CallHome.encode(name), //$NON-NLS-1$
				Files.readAllBytes(file.toPath()), "application/zip"); //$NON-NLS-1$
		if (!r.isOk()) {
			throw new IOException("The call-home server " + CallHome.baseUrl() + " over a " + settings.describe() //$NON-NLS-1$ //$NON-NLS-2$
					+ " connection refused " + name + ": HTTP " + r.code + ' ' + r.body); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// The body is returned trimmed of surrounding whitespace.
		return r.body.trim();
	}
}
