// Small stand-in for outside code that is not available: the platform's managed service
// interface, which is the standard OSGi one.
package com.ibm.esa.config;

import org.osgi.service.cm.ManagedService;

/**
 * A service configured by the platform's configuration admin; same contract as
 * {@link ManagedService}.
 */
public interface IManagedService extends ManagedService {
}
