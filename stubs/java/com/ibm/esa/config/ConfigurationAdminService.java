// Small stand-in for outside code that is not available: the platform's configuration admin
// service, handing every call on to the framework's OSGi Configuration Admin.
package com.ibm.esa.config;

import java.io.IOException;

import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

/**
 * {@link IConfigurationAdmin} over the OSGi Configuration Admin. Configurations it creates are
 * visible to every bundle ("?" location), so a managed service of any bundle gets its PID.
 */
public class ConfigurationAdminService implements IConfigurationAdmin {

	private static final String ANY_BUNDLE = "?"; //$NON-NLS-1$

	private ConfigurationAdmin admin;

	/**
	 * DS bind of the OSGi Configuration Admin.
	 */
	public void setConfigurationAdmin(ConfigurationAdmin admin) {
		this.admin = admin;
	}

	@Override
	public Configuration createFactoryConfiguration(String factoryPid) throws IOException {
		return admin.createFactoryConfiguration(factoryPid, ANY_BUNDLE);
	}

	@Override
	public Configuration createFactoryConfiguration(String factoryPid, String location) throws IOException {
		return admin.createFactoryConfiguration(factoryPid, location);
	}

	@Override
	public Configuration getConfiguration(String pid) throws IOException {
		return admin.getConfiguration(pid, ANY_BUNDLE);
	}

	@Override
	public Configuration getConfiguration(String pid, String location) throws IOException {
		return admin.getConfiguration(pid, location);
	}

	@Override
	public Configuration[] listConfigurations(String filter) throws IOException, InvalidSyntaxException {
		return admin.listConfigurations(filter);
	}
}
