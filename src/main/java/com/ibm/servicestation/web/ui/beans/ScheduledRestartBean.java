/*
 * Bridges the scheduled-restart settings form and the configuration stored under a service PID.
 * populate reads the schedule of the persistent job under the default PID and fills the form
 * through ScheduleBean. update stores the enable flag and the schedule in its external form
 * through put, or clears the schedule when it is disabled.
 */
package com.ibm.servicestation.web.ui.beans;

import com.ibm.servicestation.jobs.Schedule;
import com.ibm.servicestation.web.ui.forms.Form;

/**
 * Presentation wrapper for the scheduled restart settings.
 */
public class ScheduledRestartBean extends ConfigAdminDesignateBean
{
    static final String COPYRIGHT = 
            "IBM Confidential\n" +
            "Technical Support Appliance Version 2 Release 11 Modification 0\n" +
            "(C) Copyright IBM Corp. 2011, 2022"; 

	private static final String DEFAULT_SCHEDULED_RESTART_PID = "com.ibm.servicestation.schedrestart"; //$NON-NLS-1$
	private static final String ENABLE = "enable";
	
	public static ScheduledRestartBean getScheduledRestartSettings()
	{
		return new ScheduledRestartBean(DEFAULT_SCHEDULED_RESTART_PID);
	}
	
	/**
	 * Answers new instance for the given service <code>pid</code>
	 * @param pid service pid
	 */
	public ScheduledRestartBean(String pid)
	{
		super(pid);
	}
	@Override
	public void populate(Form form)
	{
		// Always reads the job of the default PID, whatever pid was passed to the constructor.
		JobBean job = JobBean.getPersistentJob(DEFAULT_SCHEDULED_RESTART_PID);
		ScheduleBean bean = new ScheduleBean(job.getSchedule());
		bean.populate(form);
	}

	@Override
	public void update(Form form)
	{
		// Stored as the raw form string; ScheduleBean also reads this field and treats only
		// "true", in any case, as enabled.
		put(ENABLE, form.getString(ENABLE));
		ScheduleBean bean = new ScheduleBean(form);
		Schedule s = bean.getSchedule();
		// getSchedule returns null when the form is not enabled, and the stored schedule is then
		// set to null.
		if (s != null)
		{
			put("job.schedule", s.toExternal());
		} else
		{
			// Unload schedule
			put("job.schedule", null);
		}
	}
}
