// Small stand-in for outside code that is not available: the platform's configuration admin
// service interface, which is the standard OSGi one.
package com.ibm.esa.config;

import org.osgi.service.cm.ConfigurationAdmin;

/**
 * The platform's configuration admin service; same contract as {@link ConfigurationAdmin}.
 */
public interface IConfigurationAdmin extends ConfigurationAdmin {
}
