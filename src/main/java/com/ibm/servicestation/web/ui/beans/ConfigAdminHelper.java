package com.ibm.servicestation.web.ui.beans;

import com.ibm.esa.config.IConfigurationAdmin;
import com.ibm.servicestation.web.ui.Activator;
import com.ibm.servicestation.web.ui.Messages;

import java.io.IOException;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.eclipse.osgi.util.NLS;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Utility class to obtain values from an {@link IConfigurationAdmin}
 * configuration instance.
 * 
 */
@SuppressWarnings("unchecked")
public class ConfigAdminHelper extends ServiceTracker<IConfigurationAdmin, IConfigurationAdmin> implements ConfigurationAdmin {

	static final String COPYRIGHT = "Example Corp Confidential\n" + //$NON-NLS-1$
			"Technical Support Appliance Version 2 Release 11 Modification 0\n" + //$NON-NLS-1$
			"(C) Copyright Example Corp. 2011, 2022"; //$NON-NLS-1$

	/**
	 * Filter template for matching a configuration by service.pid. The pid is inserted as is, so a
	 * pid that breaks the filter syntax makes findConfiguration return null.
	 */
	private static final String PID_FILTER = "(service.pid={0})"; //$NON-NLS-1$

	/**
	 * Obtains the properties for a configuration pid.
	 * 
	 * @param pid
	 * 		the pid of interest
	 * @return map of property name/value pairs, or null if no configuration was
	 * found for the given pid
	 * @exception IOException
	 * 		if an error occured reading the configuration
	 */
	public static Map<String,Object> fetchConfiguration(String pid) throws IOException {
		// Each static call opens its own tracker and closes it in the finally block, so no service
		// reference outlives the call.
		ConfigAdminHelper cm = new ConfigAdminHelper();
		cm.open();

		try {
			// Uses a search rather than getConfiguration, so reading never creates an empty
			// configuration for an unknown pid.
			Configuration config = cm.findConfiguration(pid);
			if (config == null) return null;

			Dictionary d = config.getProperties();
			// A configuration that exists but has never been updated has no properties, which is
			// treated like no configuration.
			if (d == null) return null;

			// The caller gets a copy of the key set. Changing the map does not reach ConfigAdmin
			// until updateConfiguration is called.
			Map<String,Object> map = new HashMap<String,Object>();
			Enumeration<String> e = d.keys();
			while (e.hasMoreElements()) {
				String key = e.nextElement();
				map.put(key,d.get(key));
			}

			return map;
		} finally {
			cm.close();
		}
	}

	/**
	 * Simple utility method to perform updates on a ConfigAdmin configuration
	 * instance.
	 * 
	 * @return true if config changed, false if data in props did not require config update
	 */
	public static boolean updateConfiguration(String pid, Map<String,Object> props) throws IOException {
		return updateConfiguration(pid,props,false);
	}

	/**
	 * Simple utility method to perform updates on a ConfigAdmin configuration
	 * instance. A null entry in the props map will cause the matching entry
	 * in the ConfigAdmin cache to be removed.
	 * 
	 * @param pid
	 * 			the configuration pid of interest
	 * @param props
	 * 			a sparse map of properties that are to be updated in the
	 * 			config. A null value will remove the matching key from the config.
	 * @param force
	 * 			not used
	 * @return true if config changed, false if data in props did not
	 * 		   require a config update
	 * @exception IOException
	 * 			if an error occured attempting to update ConfigAdmin
	 */
	public static boolean updateConfiguration(String pid, Map<String,Object> props, boolean force) throws IOException {
		boolean dirty = false;
		ConfigAdminHelper cm = new ConfigAdminHelper();
		cm.open();

		try {
			// getConfiguration creates the configuration if it is missing. Its properties are then
			// null, hence the empty Hashtable below.
			Configuration config = cm.getConfiguration(pid);

			Dictionary d = config.getProperties();

			if (d == null) {
				d = new Hashtable();
			}

			Iterator<Entry<String,Object>> i = props.entrySet().iterator();
			while(i.hasNext()) {
				Entry<String,Object> entry = i.next();
				String key = entry.getKey();
				Object value = entry.getValue();
				// A null value means "remove". It must not reach Hashtable.put, which rejects null
				// values.
				if (value == null) {
					if (d.remove(key) != null) {
						dirty = true;
					}
				} else {
					Object old = d.put(key,value);
					// put returns null for a new key, so adding a key always marks the config
					// dirty. Values are compared with equals, so arrays compare by identity and
					// always count as changed.
					if (!value.equals(old)) {
						dirty = true;
					}
				}
			}
			// Updating only when something changed avoids sending a configuration update to
			// listeners when nothing changed.
			if (dirty) {
				config.update(d);
			}
		} finally {
			cm.close();
		}

		return dirty;
	}

	public ConfigAdminHelper() {
		// Activator.context must already be set, which means the bundle must be started, before
		// any helper is created.
		super(Activator.context,IConfigurationAdmin.class.getName(),null);
	}

	/**
	 * @see org.osgi.service.cm.ConfigurationAdmin#createFactoryConfiguration(java.lang.String)
	 */
	public Configuration createFactoryConfiguration(String factoryPid) throws IOException {
		return getAdmin().createFactoryConfiguration(factoryPid);
	}

	/**
	 * @see org.osgi.service.cm.ConfigurationAdmin#createFactoryConfiguration(java.lang.String, java.lang.String)
	 */
	public Configuration createFactoryConfiguration(String factoryPid, String location) throws IOException {
		return getAdmin().createFactoryConfiguration(factoryPid,location);
	}

	/**
	 * Function to find configurations that match a service pid, without having
	 * to worry about exceptions that can be thrown.
	 * 
	 * @param pid
	 * 		pid to find a configuration object for
	 * @return a configuration instance, or null if there were no matches
	 * @exception IOException
	 * 		if an error occurs performing the search
	 */
	public Configuration findConfiguration(String pid) throws IOException {
		try {
			Configuration[] configs = listConfigurations(NLS.bind(PID_FILTER,pid));
			if (configs==null || configs.length<=0) return null;
			// Only the first match is used; a pid is expected to match at most one configuration.
			return configs[0];
		} catch (InvalidSyntaxException e) {
			return null;
		}
	}

	/*
	 * Returns the tracked ConfigurationAdmin, failing if none is available.
	 */
	private ConfigurationAdmin getAdmin() {
		ConfigurationAdmin ca = getService();
		// getService is null when no admin service is registered or the tracker is not open.
		if (ca == null) {
			throw new IllegalStateException(Messages.no_config_admin_found);
		}

		return ca;
	}

	/**
	 * @see org.osgi.service.cm.ConfigurationAdmin#getConfiguration(java.lang.String)
	 */
	public Configuration getConfiguration(String pid) throws IOException {
		return getAdmin().getConfiguration(pid);
	}

	/**
	 * @see org.osgi.service.cm.ConfigurationAdmin#getConfiguration(java.lang.String, java.lang.String)
	 */
	public Configuration getConfiguration(String pid, String location) throws IOException {
		return getAdmin().getConfiguration(pid,location);
	}

	/**
	 * @see org.osgi.service.cm.ConfigurationAdmin#listConfigurations(java.lang.String)
	 */
	public Configuration[] listConfigurations(String filter) throws IOException, InvalidSyntaxException {
		return getAdmin().listConfigurations(filter);
	}
}
