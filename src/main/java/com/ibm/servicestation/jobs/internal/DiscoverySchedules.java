package com.ibm.servicestation.jobs.internal;

import com.ibm.servicestation.discovery.IDiscoveryAdmin;
import com.ibm.servicestation.jobs.RepeatedDateSchedule;
import com.ibm.servicestation.jobs.Schedule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.List;

import org.eclipse.core.runtime.jobs.Job;

/**
 * The discovery schedules (pid {@code com.ibm.servicestation.DiscoverySchedule}). The settings hold any number
 * of schedules, each under its id: {@code <id>} its name, {@code <id>.schedule} its external form,
 * {@code <id>.pids} the comma-separated pids of the scope sets it discovers ("Full Discovery" for all) and
 * {@code <id>.enabled} whether it runs (it does when the setting is missing). A due schedule starts a scheduled discovery of its scope sets through the
 * {@link IDiscoveryAdmin} service; running the job now starts a full discovery. The schedules are listed by name.
 */
public class DiscoverySchedules extends PersistentJob {

	private static final String SCHEDULE_SUFFIX = ".schedule"; //$NON-NLS-1$
	private static final String PIDS_SUFFIX = ".pids"; //$NON-NLS-1$
	private static final String ENABLED_SUFFIX = ".enabled"; //$NON-NLS-1$

	@Override
	protected String getName() {
		return "Discovery"; //$NON-NLS-1$
	}

	@Override
	protected List<RepeatedDateSchedule> parse(Dictionary<String, ?> properties) {
		List<RepeatedDateSchedule> list = new ArrayList<>();
		for (Enumeration<String> keys = properties.keys(); keys.hasMoreElements();) {
			String key = keys.nextElement();
			// Only keys of the form <id>.schedule name a discovery schedule. The SCHEDULE key
			// itself is skipped.
			if (!key.endsWith(SCHEDULE_SUFFIX) || key.equals(SCHEDULE)) {
				continue;
			}
			// The id is the key without the suffix, e.g. "weekly.schedule" gives "weekly".
			String id = key.substring(0, key.length() - SCHEDULE_SUFFIX.length());
			Object external = properties.get(key);
			// Non-string values are skipped without notice.
			if (!(external instanceof String)) {
				continue;
			}
			// A malformed external form throws IllegalArgumentException out of parse.
			RepeatedDateSchedule s = new RepeatedDateSchedule((String) external);
			s.setScheduleId(id);
			Object name = properties.get(id);
			// Falling back to the id keeps the name non-null. The case-insensitive comparator
			// below cannot take null.
			s.setScheduleName((name != null) ? name.toString() : id);
			Object pids = properties.get(id + PIDS_SUFFIX);
			s.setDiscoveryScopes((pids != null) ? pids.toString() : null);
			Object enabled = properties.get(id + ENABLED_SUFFIX);
			// A missing setting means enabled. Any text other than "true" (ignoring case)
			// disables.
			s.setEnabled(Boolean.valueOf(enabled == null || Boolean.parseBoolean(enabled.toString())));
			list.add(s);
		}
		// Dictionary keys come in no fixed order. Sorting by name, then by id, gives the same
		// order on every read.
		Collections.sort(list, Comparator.comparing(RepeatedDateSchedule::getScheduleName, String.CASE_INSENSITIVE_ORDER)
				.thenComparing(RepeatedDateSchedule::getScheduleId));
		return list;
	}

	/**
	 * @return null: the discovery schedules are only listed
	 */
	@Override
	public Schedule getSchedule() {
		return null;
	}

	@Override
	protected Job start(String initiator, RepeatedDateSchedule schedule) {
		// A null schedule means the job was started now, so it runs a full discovery of
		// everything.
		if (schedule == null) {
			return withService(IDiscoveryAdmin.class, admin -> admin.startFullDiscoveryJob(initiator));
		}
		return withService(IDiscoveryAdmin.class,
				admin -> admin.startScheduledDiscoveryJob(initiator, schedule.getScheduleName(), schedule.getDiscoveryScopesets()));
	}
}
