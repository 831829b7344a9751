package com.ibm.servicestation.web.ui.migration;

import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.model.IModelApi;
import com.ibm.servicestation.utils.Duration;
import com.ibm.servicestation.web.ui.Messages;

import java.lang.invoke.MethodHandles;
import java.util.Dictionary;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.osgi.util.NLS;
import org.osgi.framework.Constants;
import org.osgi.service.component.ComponentContext;

/**
 * Runs the discovery schedule migration in the background. It reschedules itself every RETRY_DELAY
 * until migrate returns true or the component is deactivated.
 */
public class MigrationJob extends Job
{
	static final String COPYRIGHT = "Example Corp. Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022";
	
	private static MigrationJob instance;
	private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	private volatile boolean alive_;	
	private IModelApi api_;
	
	private static final Duration INITIAL_DELAY = new Duration(0, 0, 0, 15);
	private static final Duration RETRY_DELAY = new Duration(0, 0, 5, 0);

	public MigrationJob()
	{
		super(MigrationJob.class.getSimpleName());
		
		setPriority(Job.BUILD);
		// A system job rather than a user-initiated one.
		setUser(false);
	}
	
	public static synchronized MigrationJob getJob()
	{
		return(instance);
	}

	protected void activate(ComponentContext ctx)
	{
		alive_ = true;
		
		Dictionary<String, Object> props = ctx.getProperties();
		// The name comes from job.name, then the service description, then the class name.
		String name = (String) props.get("job.name");
		if (name == null) {
			name = (String) props.get(Constants.SERVICE_DESCRIPTION);
		}
		if (name == null) {
			name = getClass().getSimpleName();
		}
		
		setName(name);

        // Schedule the job to run after the initial delay
        instance = this;
        schedule(INITIAL_DELAY.getTime());

        logger.debug(NLS.bind(Messages.service_activate, this, props));		
	}
	
	protected void deactivate(ComponentContext ctx)
	{
		if (logger.isDebugEnabled()) {
			logger.debug(NLS.bind(Messages.service_deactivate, this));
		}
		
		alive_ = false;

		instance = null;
		
		// Make sure we're completely shutdown
		// Cancel, then join, so a run already in progress finishes before deactivation returns.
		// Errors from join are ignored.
		cancel();
		try {
			join();
		} catch(Exception e) { }
	}

	protected IStatus run(IProgressMonitor monitor)
	{
		logger.debug("Migration job started: " + this);
		
		// Migrate all the discovery schedules
		boolean migrationSuccessful = false;
		try {
			migrationSuccessful = MigrateDiscoverySchedules.migrate(api_);
			
		} catch(OperationCanceledException e) {
			logger.warn("Migrate operation cancelled", e);
			
		} catch(Exception e) {
			logger.error("Unable to migrate", e);
			
		} finally {
			
			// Reschedule the migration job if not initially successful e.g. TADDM not started
			if (migrationSuccessful == false && alive_) {
				logger.warn("Migration rescheduled");
		    	schedule(RETRY_DELAY.getTime());
			}
		}
		
		logger.debug("Migration job ended");

		// Always OK. Failure is handled by rescheduling, not through the status.
		return(Status.OK_STATUS);
	}
	
	protected void setApi(IModelApi api)
	{
		logger.debug("Set model api: " + api);
		
		api_ = api;
		
		// Only restarts once activated; before that, activate schedules the first run.
		if (alive_) {
			cancel();
			schedule(INITIAL_DELAY.getTime());
		}
	}
	
	protected void unsetApi(IModelApi api)
	{
		logger.debug("Unset model api: " + api);
		
		api_ = null;
		
		// If a run reads api_ after this, migrate gets null, returns false and the job reschedules
		// itself.
		cancel();
	}
}
