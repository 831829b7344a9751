package com.ibm.servicestation.connectivity.ecc;

import com.ibm.servicestation.audit.AuditLog;
import com.ibm.servicestation.audit.AuditLogReadException;
import com.ibm.servicestation.audit.AuditLogRecord;
import com.ibm.servicestation.audit.IAuditLogEntry;
import com.ibm.servicestation.health.Health;
import com.ibm.servicestation.health.IHealthProvider;
import com.ibm.servicestation.logging.Log;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;

/**
 * Health of the connection to the support center's call-home server, and the connection test: it connects to the
 * server over the configured connection path, records the outcome in the audit log and keeps it as the health
 * (registered as the health provider with {@code service.function=connectivity}).
 */
public class ConnectivityConfiguration implements IHealthProvider {

	private static final Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	private static final String TYPE = "connectivity"; //$NON-NLS-1$

	/** Path of the connection test below the server's base URL. */
	static final String TEST_PATH = "connectivity/test"; //$NON-NLS-1$

	/** Code of a status that carries no test result. */
	private static final int NO_RESULT = -1;

	private final AtomicBoolean running = new AtomicBoolean();

	private volatile IStatus lastResult;

	/**
	 * Outcome of a connection test: its status (code -1 when no test was run) and the id of its audit log entry.
	 */
	public static class TestConnectivityResult {
		private final IStatus results;
		private final String auditLogId;

		TestConnectivityResult(IStatus results, String auditLogId) {
			this.results = results;
			this.auditLogId = auditLogId;
		}

		/** @return the status of the test; ERROR when the server was not reached, WARNING when partly */
		public IStatus getResults() {
			return results;
		}

		/** @return id of the audit log entry of the test, or null */
		public String getAuditLogId() {
			return auditLogId;
		}
	}

	/**
	 * Tests the connection to the call-home server: reaches its test URL over the configured connection path and,
	 * when the appliance has an entity id, asks the server whether it knows it. Only one test runs at a time; a call
	 * during a test returns at once with a code -1 status saying so.
	 *
	 * @param user the user who runs the test, for the audit log
	 * @return the result
	 */
	public TestConnectivityResult testConnectivity(String user) {
		// Only one test runs at a time. A call made during a test gets a WARNING with code -1 and
		// no audit id, and it leaves lastResult unchanged.
		if (!running.compareAndSet(false, true)) {
			return new TestConnectivityResult(
					new Status(IStatus.WARNING, Activator.PLUGIN_ID, NO_RESULT, Messages.jobAlreadyRunning, null), null);
		}
		try {
			// Taken before the test so that findAuditEntry only considers audit entries written
			// during this call.
			long start = System.currentTimeMillis();
			IStatus result = runTest(user);
			// Stored before the audit write so that getHealth, which may run on another thread,
			// sees the newest outcome.
			lastResult = result;
			logger.info(result.getMessage() + " Severity " + result.getSeverity()); //$NON-NLS-1$
			AuditLog.instance().log(new AuditLogRecord(result));
			// The audit entry is found by its label, which is the status message. This works
			// because tests never overlap, so the newest matching entry since start belongs to
			// this test.
			return new TestConnectivityResult(result, findAuditEntry(result.getMessage(), start));
		} finally {
			// Cleared in finally so that an exception in runTest or in the audit write does not
			// block every later test.
			running.set(false);
		}
	}

	private static IStatus runTest(String user) {
		String base = CallHome.baseUrl();
		CallHome.Settings settings;
		try {
			settings = CallHome.settings();
		} catch (IOException e) {
			// Without settings the connection path shows as "?". The single ERROR child makes the
			// whole result an ERROR.
			MultiStatus result = new MultiStatus(Activator.PLUGIN_ID, 0,
					NLS.bind(Messages.testSummary, new Object[] { user, base, "?" }), null); //$NON-NLS-1$
			result.add(error(NLS.bind(Messages.testNotReached, e.getMessage()), e));
			return result;
		}
		// A MultiStatus takes the highest severity of its children: ERROR when the server is not
		// reached, WARNING when the entity is unknown or could not be checked, OK otherwise.
		MultiStatus result = new MultiStatus(Activator.PLUGIN_ID, 0,
				NLS.bind(Messages.testSummary, new Object[] { user, base, settings.describe() }), null);
		try {
			CallHome.Response r = CallHome.request(settings, "GET", TEST_PATH, null); //$NON-NLS-1$
			// A non-OK HTTP answer ends the test here, so the entity check is skipped.
			if (!r.isOk()) {
				result.add(error(NLS.bind(Messages.testNotReached, "HTTP " + r.code), null)); //$NON-NLS-1$
				return result;
			}
			result.add(new Status(IStatus.OK, Activator.PLUGIN_ID, NLS.bind(Messages.testReached, r.code)));
		} catch (IOException e) {
			result.add(error(NLS.bind(Messages.testNotReached, e.toString()), e));
			return result;
		}
		// Without a cached entity id, only reachability is tested.
		String entityId = EntityIdProvider.getEccEntityId();
		if (entityId != null) {
			try {
				CallHome.Response r = CallHome.request(settings, "GET", //$NON-NLS-1$
						EntityIdProvider.ENTITY_PATH + CallHome.encode(entityId), null);
				if (r.isOk()) {
					result.add(new Status(IStatus.OK, Activator.PLUGIN_ID, NLS.bind(Messages.testEntityKnown, entityId)));
				} else {
					result.add(new Status(IStatus.WARNING, Activator.PLUGIN_ID,
							NLS.bind(Messages.testEntityUnknown, entityId)));
				}
			} catch (IOException e) {
				result.add(new Status(IStatus.WARNING, Activator.PLUGIN_ID,
						NLS.bind(Messages.testEntityNotChecked, entityId, e.toString()), e));
			}
		}
		return result;
	}

	private static IStatus error(String message, Throwable t) {
		return new Status(IStatus.ERROR, Activator.PLUGIN_ID, message, t);
	}

	/** The id of the newest audit entry with the given label written since start, or null. */
	private static String findAuditEntry(String label, long start) {
		try {
			for (IAuditLogEntry entry : AuditLog.instance().getAllEntriesList(null)) {
				// Entries are expected newest first. The first entry older than start ends the
				// search, and one created in the same millisecond as start still counts.
				if (entry.getCreated() < start) {
					break;
				}
				if (label.equals(entry.getLabel())) {
					return entry.getId();
				}
			}
		} catch (AuditLogReadException e) {
			logger.warn("Cannot read the audit log entry of the connection test", e); //$NON-NLS-1$
		}
		return null;
	}

	/**
	 * The health is the outcome of the last connection test (INFO when none has run since the start).
	 */
	@Override
	public Health getHealth() {
		IStatus last = lastResult;
		// Null until the first test completes on this instance.
		if (last == null) {
			return new Health(Health.INFO, TYPE, 0, Messages.healthNotTested, "labelSummaryIbmConn", null); //$NON-NLS-1$
		}
		switch (last.getSeverity()) {
		case IStatus.OK:
			return new Health(Health.OK, TYPE, 0, last.getMessage(), "labelConncheckCompleteSuccess", null); //$NON-NLS-1$
		case IStatus.WARNING:
			return new Health(Health.MINOR, TYPE, 0, last.getMessage(), "labelConncheckCompletepartial", null); //$NON-NLS-1$
		// ERROR, and any other severity besides OK and WARNING, maps to SEVERE.
		default:
			return new Health(Health.SEVERE, TYPE, 0, last.getMessage(), "labelConnCheckCompleteErrors", null); //$NON-NLS-1$
		}
	}
}
