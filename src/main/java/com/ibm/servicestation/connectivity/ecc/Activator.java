package com.ibm.servicestation.connectivity.ecc;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Lifecycle of the call-home connectivity bundle; keeps its bundle context for service look-ups.
 */
public class Activator implements BundleActivator {

	/** Symbolic name of the bundle. */
	public static final String PLUGIN_ID = "com.ibm.servicestation.connectivity.ecc"; //$NON-NLS-1$

	/** The bundle context while the bundle is active, else null. */
	public static BundleContext context;

	@Override
	public void start(BundleContext bundleContext) throws Exception {
		// CallHome reads this field. While the bundle is stopped it is null, and connections fall
		// back to a direct path.
		context = bundleContext;
	}

	@Override
	public void stop(BundleContext bundleContext) throws Exception {
		context = null;
	}
}
