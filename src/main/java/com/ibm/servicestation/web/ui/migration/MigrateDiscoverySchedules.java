package com.ibm.servicestation.web.ui.migration;

import com.ibm.servicestation.jobs.RepeatedDateSchedule;
import com.ibm.servicestation.jobs.Schedule;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.model.IModelApi;
import com.ibm.servicestation.model.ScopeSet;
import com.ibm.servicestation.web.ui.beans.JobBean;

import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MigrateDiscoverySchedules 
{
	static final String COPYRIGHT = "Example Corp. Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022";
	
	private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	private static final String JOB_PID = "com.ibm.servicestation.DiscoverySchedule";

    // Name pattern of hidden dynamic scope sets for HMC partitions
    protected static final String REGEX_HMC_DYNAMIC_SCOPE_SET_PARTITION_SUFFIX = "(.*)_LINUX_HMCCrt_|(.*)_AIX_HMCCrt_|(.*)_VIOS_HMCCrt_"; 
    
    // Name pattern of hidden dynamic scope sets for VMware virtual machines
    protected static final String REGEX_VMWARE_DYNAMIC_SCOPE_SET_VIRTUAL_MACHINE_SUFFIX = "(.*)_LINUX_VmwareCrt_|(.*)_WINDOWS_VmwareCrt_";	

	/**
	 * Returns false only when there is no API or the scope sets cannot be read, so the caller
	 * retries later. It returns true even if some schedule updates failed.
	 */
	public static boolean migrate(IModelApi api)
	{
		logger.debug("Discovery schedule migration started");
		
		// Bail out if no API
		if (api == null) {
			logger.error("Unable to access API");
			return false;
		}
				
		// Read the existing scope sets
		HashMap<String, ScopeSet> scopeSetMap = new HashMap<String, ScopeSet>();
		try {
			List<ScopeSet> scopeSetList = api.getScopeSetsUserThread(false);
			for (ScopeSet scopeSet : scopeSetList) {
				// Keyed by pid so each pid in a schedule is looked up directly. If a pid appears
				// twice, the last scope set wins.
				scopeSetMap.put(scopeSet.getPid(), scopeSet);
			}
			
		// Expect to get an exception if TADDM not started
		} catch(Throwable t) {
			logger.debug("Discovery schedule migration unable to access TADDM");
			return(false);
		}
		
		// Update the scope sets in the repeated date schedules
		JobBean job = JobBean.getPersistentJob(JOB_PID);
		ArrayList<Schedule> scheduleList = job.getScheduleList();
		for (Schedule schedule : scheduleList) {
			
			ArrayList<String> validPidsList = new ArrayList<String>();
			
			// Assumes every schedule of this job is a RepeatedDateSchedule. Any other type throws
			// ClassCastException out of migrate.
			RepeatedDateSchedule discoverySchedule = (RepeatedDateSchedule) schedule;
			String discoverySchedulePids = discoverySchedule.getDiscoveryScopesets();
			
			// Leave full discovery schedules unchanged
			if (!discoverySchedule.getDiscoveryScopesets().equals("Full Discovery")) {
				
				// Loop around each scope set in the discovery schedule
				String[] discoverySchedulePidsArray = discoverySchedulePids.split(",");
				// Example: "a,b,c" with b deleted and c hidden becomes "a". If every pid is
				// dropped, the schedule is saved with an empty string.
				for (String pid : discoverySchedulePidsArray) {
					ScopeSet scopeSet = scopeSetMap.get(pid);
					
					// Skip if the scope set no longer exists
					if (scopeSet != null) {
					
						// Skip hidden dynamic scope sets
						String scopeSetName = scopeSet.getName();
						// matches() must cover the whole name, so a name counts as hidden only
						// when it ends with one of the suffixes.
						if (!(scopeSetName.matches(REGEX_HMC_DYNAMIC_SCOPE_SET_PARTITION_SUFFIX)) && 
						    !(scopeSetName.matches(REGEX_VMWARE_DYNAMIC_SCOPE_SET_VIRTUAL_MACHINE_SUFFIX)))
						{ 
							// Add the scope set pid to the list
							validPidsList.add(pid); 
						} else {
							logger.debug("Removing hidden dynamic scope set: " + scopeSetName);
						}
							
					} else {
						logger.debug("Skipping deleted PID: " + pid);
					}
				}
			
				// Update the repeated date schedule with the valid pids
				String validPidsString = String.join(",", validPidsList);
				
				discoverySchedule.setDiscoveryScopes(validPidsString);
				// The same job bean is reused for every schedule in the loop, so the schedule and
				// its id are set again before each update.
				job.setSchedule(discoverySchedule);
				job.setScheduleId(discoverySchedule.getScheduleId());
				
				try {
					job.update();
					logger.debug("Schedule migrated: " + discoverySchedule.getScheduleName());
					
				} catch (Throwable t) {
					// The failure is only logged and the loop moves on. This schedule is not
					// retried, because migrate still returns true.
					logger.error("Unable to update discovery schedule: " + schedule.toString(), t);
				}	
				
			} else {
				logger.debug("Skipping full discovery schedule");
			}
		}
		
		return(true);
	}
}
