package com.ibm.servicestation.jobs.internal;

import com.ibm.servicestation.jobs.IJob;
import com.ibm.servicestation.jobs.IJobConstants;
import com.ibm.servicestation.jobs.IJobHistorian;
import com.ibm.servicestation.jobs.RepeatedDateSchedule;
import com.ibm.servicestation.jobs.Schedule;
import com.ibm.servicestation.logging.Log;

import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Dictionary;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.component.ComponentContext;

/**
 * A job that runs on the schedules saved under its pid through Config Admin (the UI's
 * {@code JobBean.update()}), registered as {@link IJob} and {@link ManagedService} with that {@code service.pid}.
 * <p>
 * Each enabled schedule is timed to its next performance; at that time the job runs with the initiator
 * {@value #SYSTEM} and is timed again. {@link #runNow(String)} runs it at once. A run starts the job that does
 * the work ({@link #start(String, RepeatedDateSchedule)}, mostly through another service) and is recorded by the
 * {@link JobHistorian} from its start to its result; the started job carries the run's history entry and an
 * id as properties ({@link IJobConstants}).
 * <p>
 * The settings of a job with one schedule: {@value #SCHEDULE} holds its external form, and {@value #STATE}
 * {@value #DISABLED} turns it off.
 */
public abstract class PersistentJob implements IJob, ManagedService, IJobConstants {

	/**
	 * The shared appliance log; the entries name this class as their source.
	 */
	private static final Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	/** Symbolic name of the bundle of these services, the plug-in of their statuses. */
	public static final String PLUGIN_ID = "com.ibm.servicestation.platform.services"; //$NON-NLS-1$

	/** Initiator of the runs the schedule starts. */
	public static final String SYSTEM = "System"; //$NON-NLS-1$

	/** Setting holding the external form of the schedule. */
	public static final String SCHEDULE = "job.schedule"; //$NON-NLS-1$

	/** Setting holding "enabled" or {@value #DISABLED}. */
	public static final String STATE = "state"; //$NON-NLS-1$

	/** Value of {@value #STATE} that turns the schedule off. */
	public static final String DISABLED = "disabled"; //$NON-NLS-1$

	/** Result of a run whose service is missing: the English text of its label. */
	static final String NOT_AVAILABLE = "The service that runs this job is not available."; //$NON-NLS-1$

	/** A trigger that wakes up this much before its time waits again. */
	private static final long EARLY = 1000L;

	private BundleContext context;
	private String pid;
	private JobHistorian historian;

	/** The schedules, in the order shown. */
	private List<RepeatedDateSchedule> schedules = Collections.emptyList();

	/** Timers of the enabled schedules. */
	private final List<Trigger> triggers = new ArrayList<>();

	private Dictionary<String, ?> settings;
	private boolean active;

	/**
	 * @return the name of the job's runs, an English text the UI translates
	 */
	protected abstract String getName();

	/**
	 * Starts the work of one run.
	 *
	 * @param initiator who runs it
	 * @param schedule the schedule that is due, or null when the job is run now
	 * @return the started job, or null if the service that does the work is missing
	 */
	protected abstract Job start(String initiator, RepeatedDateSchedule schedule);

	/**
	 * DS activation.
	 */
	protected synchronized void activate(ComponentContext cc) {
		context = cc.getBundleContext();
		pid = (String) cc.getProperties().get(Constants.SERVICE_PID);
		// updated() may arrive before activation and only stores the settings; they are planned
		// here, once pid and the context are set.
		active = true;
		plan();
	}

	/**
	 * DS deactivation: stops the timers.
	 */
	protected synchronized void deactivate() {
		active = false;
		stopTriggers();
	}

	/**
	 * DS bind of the job historian.
	 */
	public void setHistorian(IJobHistorian historian) {
		this.historian = (JobHistorian) historian;
	}

	/**
	 * @return the pid of the job
	 */
	public String getPid() {
		return pid;
	}

	@Override
	public synchronized void updated(Dictionary<String, ?> properties) {
		settings = properties;
		// Before activation the settings are only kept, since pid is still unknown.
		if (active) {
			plan();
		}
	}

	private void plan() {
		List<RepeatedDateSchedule> list;
		try {
			// No settings means no schedules. A malformed schedule also leaves none, so the old
			// timers below still stop.
			list = (settings == null) ? Collections.<RepeatedDateSchedule>emptyList() : parse(settings);
		} catch (IllegalArgumentException e) {
			logger.error("Invalid schedule of " + pid + ": " + e.getMessage(), e); //$NON-NLS-1$ //$NON-NLS-2$
			list = Collections.emptyList();
		}
		schedules = Collections.unmodifiableList(list);
		// Old timers stop before new ones start, so changed settings never leave two timers
		// running for one schedule.
		stopTriggers();
		// One moment for all schedules, so each is timed from the same now.
		Calendar now = Calendar.getInstance();
		for (RepeatedDateSchedule s : list) {
			if (s.isEnabled()) {
				Trigger t = new Trigger(s);
				triggers.add(t);
				t.plan(now);
			}
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Schedules of " + pid + ": " + list); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	private void stopTriggers() {
		for (Trigger t : triggers) {
			t.stop();
		}
		triggers.clear();
	}

	/**
	 * Reads the schedules from the settings: by default the one schedule {@value #SCHEDULE}, enabled unless
	 * {@value #STATE} is {@value #DISABLED}.
	 *
	 * @param properties the settings, not null
	 * @return the schedules
	 * @throws IllegalArgumentException if a schedule is malformed
	 */
	protected List<RepeatedDateSchedule> parse(Dictionary<String, ?> properties) {
		Object external = properties.get(SCHEDULE);
		// A missing schedule, or one that is not a String, gives no schedules rather than an
		// error.
		if (!(external instanceof String)) {
			return Collections.emptyList();
		}
		RepeatedDateSchedule s = new RepeatedDateSchedule((String) external);
		// Any state but DISABLED, a missing one included, leaves the schedule enabled.
		s.setEnabled(Boolean.valueOf(!DISABLED.equals(properties.get(STATE))));
		return Collections.singletonList(s);
	}

	/**
	 * @return the schedule if it is enabled, else null
	 */
	@Override
	public synchronized Schedule getSchedule() {
		// The first enabled schedule in the shown order; later ones are only in getScheduleList().
		for (RepeatedDateSchedule s : schedules) {
			if (s.isEnabled()) {
				return s;
			}
		}
		return null;
	}

	@Override
	public synchronized ArrayList<Schedule> getScheduleList() {
		// A new list on each call, so the caller may change it without touching the schedules.
		return new ArrayList<>(schedules);
	}

	@Override
	public void runNow(String initiator) {
		run(initiator, null, System.currentTimeMillis());
	}

	/**
	 * One run: recorded, then started.
	 *
	 * @param initiator who runs it
	 * @param schedule the due schedule, or null
	 * @param scheduled when it was due (ms)
	 * @return the started job, or null if it could not start
	 */
	Job run(String initiator, RepeatedDateSchedule schedule, long scheduled) {
		String name = (schedule != null && schedule.getScheduleName() != null) ? schedule.getScheduleName() : getName();
		HistoryEntry entry = new HistoryEntry(pid, name, initiator, scheduled);
		// Recorded before the start, so a run that cannot start still appears in the history,
		// completed with its failure.
		record(entry);
		Job job;
		IStatus failure = null;
		try {
			job = start(initiator, schedule);
			if (job == null) {
				failure = new Status(IStatus.ERROR, PLUGIN_ID, NOT_AVAILABLE);
			}
		} catch (RuntimeException e) {
			job = null;
			// String.valueOf turns a missing message into the text "null". A RuntimeException from
			// start() becomes the run's result instead of reaching the timer or the caller.
			failure = new Status(IStatus.ERROR, PLUGIN_ID, String.valueOf(e.getMessage()), e);
		}
		if (failure != null) {
			logger.error("Job " + pid + " did not start: " + failure.getMessage(), failure.getException()); //$NON-NLS-1$ //$NON-NLS-2$
			// The historian is told only when completed() returns true.
			if (entry.completed(System.currentTimeMillis(), failure)) {
				changed(entry);
			}
			return null;
		}
		logger.info("Job " + pid + " (" + job.getName() + ") started by " + initiator); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		track(job, entry);
		return job;
	}

	private void track(Job job, HistoryEntry entry) {
		entry.setJobName(job.getName());
		job.setProperty(JOB_HISTORY_ENTRY_QN, entry);
		// An id the started job already carries is kept.
		if (job.getProperty(JOB_ID_QN) == null) {
			job.setProperty(JOB_ID_QN, UUID.randomUUID().toString());
		}
		job.addJobChangeListener(new JobChangeAdapter() {
			@Override
			public void running(IJobChangeEvent event) {
				if (entry.started(System.currentTimeMillis())) {
					changed(entry);
				}
			}

			@Override
			public void done(IJobChangeEvent event) {
				if (entry.completed(System.currentTimeMillis(), event.getResult())) {
					changed(entry);
				}
			}
		});
		// the job may have started or ended before the listener was added
		int state = job.getState();
		IStatus result = job.getResult();
		// RUNNING means running() was missed. NONE with a result means done() was missed. A job
		// still waiting has neither and is left to the listener.
		if (state == Job.RUNNING) {
			if (entry.started(System.currentTimeMillis())) {
				changed(entry);
			}
		} else if (state == Job.NONE && result != null) {
			if (entry.completed(System.currentTimeMillis(), result)) {
				changed(entry);
			}
		}
	}

	private void record(HistoryEntry entry) {
		// With no historian bound, runs still happen but are not recorded.
		if (historian != null) {
			historian.add(entry);
		}
	}

	private void changed(HistoryEntry entry) {
		if (historian != null) {
			historian.changed(entry);
		}
	}

	/**
	 * Calls a service, if it is registered.
	 *
	 * @param type the service interface
	 * @param call what to do with the service
	 * @return the call's job, or null if the service is missing
	 */
	protected <T> Job withService(Class<T> type, Function<T, Job> call) {
		// Read once, so the check and the calls below use the same context.
		BundleContext ctx = context;
		ServiceReference<T> ref = (ctx != null) ? ctx.getServiceReference(type) : null;
		if (ref == null) {
			return null;
		}
		// getService gives null if the service went away after the reference was taken.
		T service = ctx.getService(ref);
		try {
			return (service != null) ? call.apply(service) : null;
		} finally {
			// Released even when the call throws.
			ctx.ungetService(ref);
		}
	}

	/**
	 * @return the bundle context, null while inactive
	 */
	protected BundleContext getContext() {
		return context;
	}

	/**
	 * Timer of one schedule: sleeps until the schedule's next performance, runs the job and sleeps again.
	 */
	private final class Trigger extends Job {

		private final RepeatedDateSchedule schedule;
		private Calendar due;
		private boolean stopped;

		Trigger(RepeatedDateSchedule schedule) {
			super("Schedule " + pid); //$NON-NLS-1$
			this.schedule = schedule;
			// A system job, kept out of the user's progress views.
			setSystem(true);
		}

		/**
		 * Times the first performance after a moment.
		 */
		synchronized void plan(Calendar from) {
			if (stopped) {
				return;
			}
			due = schedule.getNextPerformance(from);
			if (due != null) {
				// A due time already past runs at once.
				schedule(Math.max(0L, due.getTimeInMillis() - System.currentTimeMillis()));
				if (logger.isDebugEnabled()) {
					logger.debug("Job " + pid + " runs next at " + due.getTime()); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		}

		synchronized void stop() {
			stopped = true;
			// cancel() cannot stop a run already under way, so run() and plan() check stopped as
			// well.
			cancel();
		}

		@Override
		public boolean belongsTo(Object family) {
			// All timers share the family PersistentJob.class, so the job manager can find or
			// cancel them together.
			return family == PersistentJob.class;
		}

		@Override
		protected IStatus run(IProgressMonitor monitor) {
			Calendar time;
			synchronized (this) {
				if (stopped || due == null) {
					return Status.CANCEL_STATUS;
				}
				long wait = due.getTimeInMillis() - System.currentTimeMillis();
				// Woken more than EARLY (1000 ms) before the due time, e.g. 5000 ms early, the
				// timer sleeps the remaining 5000 ms instead of running early.
				if (wait > EARLY) {
					schedule(wait);
					return Status.OK_STATUS;
				}
				time = due;
			}
			// Runs outside the lock, so stop() is not held up by a slow start().
			PersistentJob.this.run(SYSTEM, schedule, time.getTimeInMillis());
			// The next time is planned from this due time, not from now. If that time has already
			// passed, plan() runs it at once.
			plan(time);
			return Status.OK_STATUS;
		}
	}
}
