package com.ibm.servicestation.web;

import org.eclipse.osgi.util.NLS;

/**
 * Texts and image paths of the web framework, from <code>I18N.properties</code> beside this class.
 */
public class I18N extends NLS {

	private static final String BUNDLE_NAME = "com.ibm.servicestation.web.I18N"; //$NON-NLS-1$

	/**
	 * NLS fills each public static String field from the key of the same name, so renaming a field
	 * also needs the key renamed in I18N.properties.
	 */
	public static String imageStatusOk16;

	public static String imageStatusWarn16;

	public static String imageStatusError16;

	public static String imageStatusInfo16;

	public static String imageStatusUnknown16;

	public static String imageTsaIcon;

	static {
		// This runs once when the class is first used, and it fills the fields above.
		NLS.initializeMessages(BUNDLE_NAME, I18N.class);
	}

	/**
	 * The class only holds static fields and is never instantiated.
	 */
	private I18N() {
	}
}
