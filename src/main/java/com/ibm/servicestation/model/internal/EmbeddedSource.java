package com.ibm.servicestation.model.internal;

import com.ibm.servicestation.model.IModelApiProvider;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.component.ComponentContext;

/**
 * The model source embedded in the appliance: the discovery manager whose store is
 * {@link ModelStore}. It registers itself as an {@link IModelApiProvider} under the PID
 * {@value ModelStore#EMBEDDED_SOURCE_PID}, with the source properties of its component
 * (source.name, source.host, source.port...); as the managed service of that PID it takes over
 * the settings saved under it into those service properties.
 */
public class EmbeddedSource implements IModelApiProvider, ManagedService {

	private final Hashtable<String, Object> defaults = new Hashtable<>();
	private ServiceRegistration<IModelApiProvider> registration;

	protected void activate(ComponentContext ctx) {
		Dictionary<String, Object> properties = ctx.getProperties();
		for (Enumeration<String> keys = properties.keys(); keys.hasMoreElements();) {
			String key = keys.nextElement();
			// Only the source.* keys and the PID are copied. The other component properties stay
			// off the registered service.
			if (key.startsWith("source.") || Constants.SERVICE_PID.equals(key)) { //$NON-NLS-1$
				defaults.put(key, properties.get(key));
			}
		}
		registration = ctx.getBundleContext().registerService(IModelApiProvider.class, this, new Hashtable<>(defaults));
	}

	protected void deactivate(ComponentContext ctx) {
		if (registration != null) {
			registration.unregister();
			registration = null;
		}
	}

	/**
	 * Sets the service properties to the component's, overridden by the saved source settings.
	 */
	@Override
	public synchronized void updated(Dictionary<String, ?> settings) {
		Hashtable<String, Object> properties = new Hashtable<>(defaults);
		if (settings != null) {
			for (Enumeration<String> keys = settings.keys(); keys.hasMoreElements();) {
				String key = keys.nextElement();
				if (key.startsWith("source.")) { //$NON-NLS-1$
					properties.put(key, settings.get(key));
				}
			}
		}
		if (registration != null) {
			// Each update starts again from the component's own properties, so a key dropped from
			// the saved settings falls back to its component value. Only source.* keys are taken,
			// so a saved service.pid never replaces the registered one. Null settings (no saved
			// configuration) restore the defaults. Before activation nothing is registered, and
			// these settings are not kept.
			registration.setProperties(properties);
		}
	}
}
