package com.ibm.servicestation.connectivity.ecc;

import org.eclipse.osgi.util.NLS;

/**
 * Messages of the call-home connectivity bundle; NLS fills each field from messages.properties by name.
 */
public class Messages extends NLS {

	private static final String BUNDLE_NAME = "com.ibm.servicestation.connectivity.ecc.messages"; //$NON-NLS-1$

	/**
	 * Each field name must match a key in messages.properties. The static initializer fills them
	 * when the class loads.
	 */
	public static String jobAlreadyRunning;
	public static String testSummary;
	public static String testReached;
	public static String testNotReached;
	public static String testEntityKnown;
	public static String testEntityUnknown;
	public static String testEntityNotChecked;
	public static String healthNotTested;

	static {
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Holds only static fields, so it is never instantiated.
	 */
	private Messages() {
	}
}
