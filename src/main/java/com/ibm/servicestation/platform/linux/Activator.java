/*
 * Bundle activator for the Linux platform plugin. start keeps the bundle context and this instance
 * in static fields, logs the start, and runs init, which loads the iptables configuration and then
 * the limits. stop clears both static fields before the superclass stop. Other code reaches the
 * plugin through getDefault and getContext, which return null before start and after stop.
 */
package com.ibm.servicestation.platform.linux;

import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.platform.linux.internal.netconfig.IptablesConfiguration;
import com.ibm.servicestation.platform.linux.limits.Limits;

import java.io.File;
import java.lang.invoke.MethodHandles;

import org.eclipse.core.runtime.Plugin;
import org.eclipse.osgi.util.NLS;
import org.osgi.framework.BundleContext;

public class Activator extends Plugin {

	static final String COPYRIGHT = //
			"Acme Confidential\n" + //
					"Technical Support Appliance Version 2 Release 11 Modification 0\n" + //
					"(C) Copyright Acme Corp. 2011, 2022";

	private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	/**
	 * Set in start and cleared in stop; shared by every caller of the static getters.
	 */
	private static BundleContext context_;
	private static Activator plugin_;
	
	public static final String PLUGIN_ID = "com.ibm.servicestation.platform.linux";

    /**
     * With a forward-slash separator this is /opt/startup, so the version file is
     * /opt/startup/version.properties.
     */
    public static final String STARTUP_DIRECTORY =  File.separator + "opt" + File.separator + "startup";
    public static final String VERSION_PROPERTIES_FILE = STARTUP_DIRECTORY + File.separator + "version.properties";

	public static Activator getDefault() {
		return plugin_;
	}

	public static BundleContext getContext() {
		return context_;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// The statics are set before init, so code run from init can already use getDefault and
		// getContext.
		context_ = context;
		plugin_ = this;
		if (logger.isDebugEnabled()) logger.debug(NLS.bind(Messages.plugin_starting, context.getBundle().getSymbolicName()));

		// init runs inside start on the calling thread, so the bundle is not reported as started
		// until both loads return.
		init();

		if (logger.isDebugEnabled()) logger.debug(NLS.bind(Messages.plugin_started, context.getBundle().getSymbolicName()));
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		if (logger.isDebugEnabled()) logger.debug(NLS.bind(Messages.plugin_stopping, context.getBundle().getSymbolicName()));
		// Cleared before super.stop, so a getDefault call from this point on returns null.
		context_ = null;
		plugin_ = null;
		super.stop(context);
		if (logger.isDebugEnabled()) logger.debug(NLS.bind(Messages.plugin_stopped, context.getBundle().getSymbolicName()));
	}
	
	private void init() {
		logger.info("plugin-in init started");
		IptablesConfiguration.loadTable();
		Limits.load();
		logger.info("plugin-in init completed");
	}

}
