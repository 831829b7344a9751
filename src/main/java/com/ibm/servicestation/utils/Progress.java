package com.ibm.servicestation.utils;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * Progress monitor helpers.
 */
public final class Progress {

	private Progress() {
	}

	/**
	 * @return the monitor, or a monitor that does nothing when it is null
	 */
	public static IProgressMonitor monitorFor(IProgressMonitor monitor) {
		// Lets callers use the result without a null check.
		return monitor == null ? new NullProgressMonitor() : monitor;
	}

	/**
	 * A monitor for a part of a task: whatever work the part reports in its own units fills
	 * {@code ticks} units of the parent's task.
	 *
	 * @param monitor the parent, after its beginTask; may be null
	 * @param ticks the parent's units the part stands for
	 * @return the monitor of the part
	 */
	@SuppressWarnings("deprecation")
	public static IProgressMonitor subMonitorFor(IProgressMonitor monitor, int ticks) {
		if (monitor == null) {
			return new NullProgressMonitor();
		}
		// A SubMonitor hands out its own child, e.g. a parent begun with 100 and ticks 25: the
		// part's whole work moves the parent by 25.
		if (monitor instanceof SubMonitor) {
			return ((SubMonitor) monitor).newChild(ticks);
		}
		// Any other monitor is wrapped in the deprecated SubProgressMonitor, which needs beginTask
		// already called on the parent.
		return new SubProgressMonitor(monitor, ticks);
	}

	/**
	 * @throws OperationCanceledException if the monitor has been canceled
	 */
	public static void checkCanceled(IProgressMonitor monitor) {
		if (monitor != null && monitor.isCanceled()) {
			throw new OperationCanceledException();
		}
	}
}
