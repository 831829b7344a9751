/*
 * Serves as the OSGi managed service for network settings: the configuration admin calls updated,
 * which reconciles the supplied dictionary with the host's settings through SetupUtils and keeps a
 * NetworkInterface service in step. The first update pushes the host's current settings to the
 * admin when they differ and sets waitForUpdate_ so the echo is ignored. Later updates write
 * changed settings to the host's files. activate must run first, since updated does nothing until
 * alive_ is set.
 */
package com.ibm.servicestation.platform.linux.internal.netconfig;

import com.ibm.esa.config.IConfigurationAdmin;
import com.ibm.esa.config.IManagedService;
import com.ibm.servicestation.health.Health;
import com.ibm.servicestation.health.IHealthConstants;
import com.ibm.servicestation.health.IHealthProvider;
import com.ibm.servicestation.health.MultiHealth;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.platform.linux.Messages;
import com.ibm.servicestation.utils.StringHelper;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.util.Dictionary;

import org.eclipse.osgi.util.NLS;
import org.osgi.framework.Constants;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.component.ComponentContext;

public class NetworkConfiguration implements IManagedService, IHealthProvider, IHealthConstants {
	static final String COPYRIGHT = "Acme Confidential\n" //
			+ "Technical Support Appliance Version 2 Release 11 Modification 0\n" //
			+ "(C) Copyright Acme Corp. 2011, 2022";

	private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());
	/**
	 * Set by activate and cleared by deactivate. updated ignores calls while it is false.
	 */
	private boolean alive_;
	private String pid_;
	private String desc_;
	private NetworkInterface netif_;
	private IConfigurationAdmin configAdmin_;
	/**
	 * True from pushing a configuration to the admin until the next updated call, which is then
	 * dropped.
	 */
	private boolean waitForUpdate_;

	protected void activate(ComponentContext ctx) {
		alive_ = true;
		Dictionary<?, ?> properties = ctx.getProperties();
		pid_ = (String) properties.get(Constants.SERVICE_PID);
		desc_ = (String) properties.get(Constants.SERVICE_DESCRIPTION);
	}

	/**
	 * Throws IllegalStateException naming the pid before activation or after deactivation.
	 */
	protected final void checkAlive() {
		if (!alive_)
			throw new IllegalStateException(NLS.bind(Messages.no_service, pid_));
	}

	protected void deactivate(ComponentContext ctx) {
		if (logger.isDebugEnabled())
			logger.debug(NLS.bind(Messages.service_deactivate, this));

		alive_ = false;

		// Closing the interface unregisters its service, so other bundles stop seeing it.
		if (netif_ != null) {
			netif_.close();
			netif_ = null;
		}
	}

	public Health getHealth() {
		// Reported until the first updated call has created the interface.
		if (netif_ == null)
			return new Health(Health.SEVERE, "network", 0, Messages.health_network_not_configured,
					"labelHealthNetworkNotConfigured", null);

		MultiHealth issues = new MultiHealth("network", 0, Messages.health_ok);

		issues.add(new Health(Health.OK, "network", 0, NLS.bind(Messages.health_hostname, netif_.getHostName()), "labelHealthHostname", StringHelper.strToArray( netif_.getHostName())));
		if (netif_.isDhcp())
			issues.add(new Health(Health.OK, "network", 0, NLS.bind(Messages.health_dhcp_ip, netif_.getAddress()), "labelHealthDhcpIp", StringHelper.strToArray(netif_.getAddress())));
		else
			issues.add(new Health(Health.OK, "network", 0, NLS.bind(Messages.health_static_ip, netif_.getAddress()), "labelHealthStaticIp", StringHelper.strToArray(netif_.getAddress())));

		return issues;
	}

	protected void setConfigAdmin(IConfigurationAdmin admin) {
		configAdmin_ = admin;
	}

	@SuppressWarnings("nls")
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("NetworkConfiguration [pid_=");
		builder.append(pid_);
		builder.append("]");
		return builder.toString();
	}

	protected void unsetConfigAdmin(IConfigurationAdmin admin) {
		configAdmin_ = null;
	}

	public synchronized void updated(Dictionary props) throws ConfigurationException {
		if (!alive_)
			return;

		if (logger.isDebugEnabled())
			logger.debug(NLS.bind(Messages.service_updated, this, props));

		if (netif_ == null) // Still need config data
		{
			// Stays true when props is null, so with no stored configuration the current settings
			// are pushed to the admin whenever one is present.
			boolean updateConfig = true;

			SetupUtils current = new SetupUtils();

			if (props != null) {
				// Applies the proposed values to a clone of the current settings. isDirty then
				// shows whether the proposal changes anything.
				SetupUtils proposed = (SetupUtils) current.clone();
				proposed.fromNetif(props);
				updateConfig = proposed.isDirty();

				if (logger.isDebugEnabled())
					logger.debug("Proposed: " + proposed.toNetif(null));
			}

			// From here on, props is the result of toNetif on the current host settings. That
			// result goes to the admin and to the interface.
			props = current.toNetif(props);

			if (!updateConfig) {
				if (logger.isDebugEnabled())
					logger.debug("Current config and proposed config are same. No update required.");
			} else if (configAdmin_ == null)
				logger.warn("No configuration admin present.");
			else {
				if (logger.isDebugEnabled())
					logger.debug("Updating configuration admin: " + props);
				try {
					Configuration config = configAdmin_.getConfiguration(pid_);
					config.update(props);
					// The admin calls updated again with this data. The flag makes that call
					// return early instead of rewriting files.
					waitForUpdate_ = true;
				} catch (IOException e) {
					logger.error("Unexpected error updating configuration admin: " + e, e);
				}
			}
		} else {
			if (waitForUpdate_) {
				if (logger.isDebugEnabled())
					logger.debug("Wait for update recieved");
				waitForUpdate_ = false;
				// Returning here skips the interface refresh, so the echoed dictionary is not
				// applied to netif_.
				return;
			}

			SetupUtils setup = new SetupUtils();
			setup.fromNetif(props);

			if (setup.isDirty()) {
				if (logger.isDebugEnabled())
					logger.debug("Writing network configuration");
				setup.writeFiles();
			} else
				logger.debug("Not writing network configuration, nothing changed.");
		}

		if (desc_ != null) {
			props.put(Constants.SERVICE_DESCRIPTION, desc_);
		}

		// The interface is created on the first update, even when the admin write was skipped or
		// failed.
		if (netif_ == null)
			netif_ = new NetworkInterface(pid_, props);
		else
			netif_.setProperties(props);
	}
}
