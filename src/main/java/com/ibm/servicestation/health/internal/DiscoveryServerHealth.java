package com.ibm.servicestation.health.internal;

import com.ibm.servicestation.health.Health;
import com.ibm.servicestation.health.IHealthProvider;
import com.ibm.servicestation.model.IModelApi;

import org.eclipse.core.runtime.IStatus;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Health of the discovery server (type "source"): "OK" while the {@link IModelApi} service is registered and
 * reports its store and server as OK; severe when it is missing or reports a problem. The backup and restore
 * run only while it is OK.
 */
public class DiscoveryServerHealth implements IHealthProvider {

	static final String TYPE = "source"; //$NON-NLS-1$

	/** English texts of the labels. */
	static final String OK = "OK"; //$NON-NLS-1$
	static final String NOT_AVAILABLE = "The discovery server is not available."; //$NON-NLS-1$

	private static final String LABEL_OK = "labelStatusHealthOk"; //$NON-NLS-1$
	private static final String LABEL_NOT_AVAILABLE = "labelHealthDiscoveryServerNotAvailable"; //$NON-NLS-1$
	private static final String LABEL_FAILED = "labelHealthDiscoveryServerFailed"; //$NON-NLS-1$

	private BundleContext context;

	/**
	 * DS activation.
	 */
	protected void activate(BundleContext bundleContext) {
		this.context = bundleContext;
	}

	@Override
	public Health getHealth() {
		BundleContext ctx = context;
		// Before activation there is no context, and the server reports as not available.
		ServiceReference<IModelApi> ref = (ctx != null) ? ctx.getServiceReference(IModelApi.class) : null;
		IModelApi api = (ref != null) ? ctx.getService(ref) : null;
		if (api == null) {
			return new Health(Health.SEVERE, TYPE, 0, NOT_AVAILABLE, LABEL_NOT_AVAILABLE, null);
		}
		try {
			IStatus status = api.getStatus(null);
			// No status, OK or INFO all count as OK. IStatus WARNING maps to MINOR; ERROR and
			// CANCEL map to SEVERE.
			if (status == null || status.getSeverity() <= IStatus.INFO) {
				return new Health(Health.OK, TYPE, 0, OK, LABEL_OK, null);
			}
			int severity = (status.getSeverity() == IStatus.WARNING) ? Health.MINOR : Health.SEVERE;
			return new Health(severity, TYPE, status.getCode(), status.getMessage(), status.getException(), LABEL_FAILED,
					new String[] { status.getMessage() });
		} catch (RuntimeException e) {
			// A failing status call becomes a severe item instead of an exception to the caller.
			return new Health(Health.SEVERE, TYPE, 0, String.valueOf(e), e, LABEL_FAILED, new String[] { String.valueOf(e) });
		} finally {
			// Balances getService. It is only reached once api is non-null, so ctx and ref are
			// set.
			ctx.ungetService(ref);
		}
	}
}
