package com.ibm.servicestation.jobs.internal;

import com.ibm.servicestation.control.IControl;
import com.ibm.servicestation.control.IScheduledRestartAdmin;
import com.ibm.servicestation.jobs.AbstractJob;
import com.ibm.servicestation.jobs.RepeatedDateSchedule;
import com.ibm.servicestation.utils.Duration;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * The scheduled restart of the appliance (pid {@code com.ibm.servicestation.schedrestart}). Each run is a restart
 * job that asks the {@link IControl} service to restart the appliance after {@link #DELAY}, the warning time the
 * shutdown page gives too.
 */
public class ScheduledRestart extends PersistentJob implements IScheduledRestartAdmin {

	/** Time between the run and the restart. */
	static final Duration DELAY = new Duration(0, 0, 0, 30);

	/** Result of a run that requested the restart: the English text of its label. */
	static final String REQUESTED = "The restart of the appliance was requested."; //$NON-NLS-1$

	private static final String NAME = "Scheduled restart"; //$NON-NLS-1$

	@Override
	protected String getName() {
		return NAME;
	}

	@Override
	protected Job start(String initiator, RepeatedDateSchedule schedule) {
		// The schedule is ignored: every run is the same restart.
		return startRestart(initiator);
	}

	@Override
	public Job[] getRestartJobs() {
		// Finds the restart jobs through their family, which belongsTo() sets to RestartJob.class.
		return Job.getJobManager().find(RestartJob.class);
	}

	@Override
	public Job startRestart(String initiator) {
		Job job = new RestartJob(initiator);
		job.schedule();
		return job;
	}

	/**
	 * Asks for the restart.
	 */
	private final class RestartJob extends AbstractJob {

		private final String initiator;

		RestartJob(String initiator) {
			super(NAME);
			this.initiator = initiator;
			// A user job, shown in the user's progress views.
			setUser(true);
		}

		@Override
		public boolean belongsTo(Object family) {
			return family == RestartJob.class;
		}

		@Override
		protected IStatus run(IProgressMonitor monitor) {
			BundleContext ctx = getContext();
			ServiceReference<IControl> ref = (ctx != null) ? ctx.getServiceReference(IControl.class) : null;
			IControl control = (ref != null) ? ctx.getService(ref) : null;
			if (control == null) {
				// The historian records this error result through the run's done() event.
				return new Status(IStatus.ERROR, PLUGIN_ID, NOT_AVAILABLE);
			}
			try {
				// The appliance restarts DELAY after this request; the OK result only means the
				// restart was requested.
				control.restart(initiator, DELAY.getTime());
				return new Status(IStatus.OK, PLUGIN_ID, REQUESTED);
			} finally {
				// Released even when restart() throws.
				ctx.ungetService(ref);
			}
		}
	}
}
