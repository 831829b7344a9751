package com.ibm.servicestation.control.internal;

import com.ibm.servicestation.audit.AuditLog;
import com.ibm.servicestation.control.IControl;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.utils.NativeCommand;

import java.lang.invoke.MethodHandles;
import java.util.Calendar;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.Job;

/**
 * The life cycle of the appliance. A restart or shutdown is carried out after its delay by the operating
 * system's power command ({@code sudo -u root shutdown -r now} or {@code -h now}); a new request replaces the
 * pending one, whether restart or shutdown. Each request is recorded in the activity
 * log. Suspending holds all jobs of the program (scheduled discoveries, collections, cleanups...) until they are
 * resumed; the pending restart or shutdown is not held. The "restart required" mark lasts until the appliance
 * restarts.
 */
public class Control implements IControl {

	private static final Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	private static final String[] RESTART_COMMAND = { "sudo", "-u", "root", "shutdown", "-r", "now" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
	private static final String[] SHUTDOWN_COMMAND = { "sudo", "-u", "root", "shutdown", "-h", "now" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$

	private static final String AUDIT_RESTART = "labelAuditLifecycleRestart"; //$NON-NLS-1$
	private static final String AUDIT_SHUTDOWN = "labelAuditLifecycleShutdown"; //$NON-NLS-1$

	private ScheduledExecutorService executor;

	private ScheduledFuture<?> restart;
	private Calendar restartTime;
	private ScheduledFuture<?> shutdown;
	private Calendar shutdownTime;

	private volatile boolean restartRequired;

	/**
	 * DS activation.
	 */
	protected synchronized void activate() {
		// A single daemon thread runs the power commands one at a time and never keeps the JVM
		// alive.
		executor = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "Appliance power control"); //$NON-NLS-1$
			t.setDaemon(true);
			return t;
		});
	}

	/**
	 * DS deactivation: drops the pending restart or shutdown.
	 */
	protected synchronized void deactivate() {
		// Cancels queued tasks and interrupts a command that is already running.
		executor.shutdownNow();
		restart = null;
		restartTime = null;
		shutdown = null;
		shutdownTime = null;
	}

	@Override
	public synchronized void restart(String user, long delay) {
		// A restart replaces a pending shutdown, so at most one of the two is ever pending.
		if (shutdown != null) {
			shutdown.cancel(false);
			shutdown = null;
			shutdownTime = null;
		}
		if (restart != null) {
			// cancel(false) does not interrupt a power command that has already started.
			restart.cancel(false);
		}
		Calendar time = at(delay);
		restartTime = time;
		// A negative delay runs at once. at() applies the same clamp, so restartTime matches the
		// actual schedule.
		restart = executor.schedule(() -> power(true, time), Math.max(0L, delay), TimeUnit.MILLISECONDS);
		logger.info("Restart requested by " + user + " for " + restartTime.getTime()); //$NON-NLS-1$ //$NON-NLS-2$
		AuditLog.instance().log(IStatus.OK, AUDIT_RESTART, user);
	}

	@Override
	public synchronized void shutdown(String user, long delay) {
		if (restart != null) {
			restart.cancel(false);
			restart = null;
			restartTime = null;
		}
		if (shutdown != null) {
			shutdown.cancel(false);
		}
		Calendar time = at(delay);
		shutdownTime = time;
		shutdown = executor.schedule(() -> power(false, time), Math.max(0L, delay), TimeUnit.MILLISECONDS);
		logger.info("Shutdown requested by " + user + " for " + shutdownTime.getTime()); //$NON-NLS-1$ //$NON-NLS-2$
		AuditLog.instance().log(IStatus.OK, AUDIT_SHUTDOWN, user);
	}

	private static Calendar at(long delay) {
		Calendar c = Calendar.getInstance();
		// For example, a delay of 60000 gives one minute from now, and -5 gives now.
		c.setTimeInMillis(System.currentTimeMillis() + Math.max(0L, delay));
		return c;
	}

	/**
	 * Carries out the pending restart (or shutdown) through the power command.
	 *
	 * @param time the time of the request, which ends being pending unless another request replaced it
	 */
	private void power(boolean reboot, Calendar time) {
		NativeCommand cmd = new NativeCommand();
		// Runs outside the lock so that getters and new requests are not blocked while the command
		// runs.
		int rc = cmd.exec(reboot ? RESTART_COMMAND : SHUTDOWN_COMMAND);
		synchronized (this) {
			// The check compares the Calendar by identity. A replacing request stores a new
			// Calendar, so a replaced task leaves the newer request's fields alone.
			if (reboot && restartTime == time) {
				restart = null;
				restartTime = null;
			} else if (!reboot && shutdownTime == time) {
				shutdown = null;
				shutdownTime = null;
			}
			// The mark is cleared only when the restart command succeeded.
			if (reboot && rc == 0) {
				restartRequired = false;
			}
		}
		if (rc == 0) {
			logger.info((reboot ? "Restart" : "Shutdown") + " of the appliance started."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		} else {
			logger.error((reboot ? "Restart" : "Shutdown") + " of the appliance failed (exit code " + rc + "): " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					+ cmd.getCommandOutput());
		}
	}

	@Override
	public void suspend() {
		// This holds Eclipse jobs only. The power executor is not a job, so a pending restart or
		// shutdown still runs.
		Job.getJobManager().suspend();
		logger.info("Jobs suspended."); //$NON-NLS-1$
	}

	@Override
	public void resume() {
		Job.getJobManager().resume();
		logger.info("Jobs resumed."); //$NON-NLS-1$
	}

	@Override
	public void markRestartRequired() {
		// Volatile, so no lock is needed for this flag.
		restartRequired = true;
	}

	@Override
	public boolean isRestartRequired() {
		return restartRequired;
	}

	@Override
	public synchronized Calendar getRestartTime() {
		// Returns a copy so callers cannot move the pending time.
		return (restartTime != null) ? (Calendar) restartTime.clone() : null;
	}

	@Override
	public synchronized Calendar getShutdownTime() {
		return (shutdownTime != null) ? (Calendar) shutdownTime.clone() : null;
	}
}
