package com.ibm.servicestation.jobs;

import org.eclipse.core.runtime.QualifiedName;

/**
 * Keys of the properties that job services set on their org.eclipse.core.runtime.jobs.Job instances
 * (see {@code Job.getProperty(QualifiedName)}).
 */
public interface IJobConstants {

	/** Property holding the id (String) that identifies a running job. */
	QualifiedName JOB_ID_QN = new QualifiedName(IJobConstants.class.getPackageName(), "id"); //$NON-NLS-1$

	/** Property holding "true" (String) while the job is being canceled. */
	QualifiedName JOB_CANCELED_QN = new QualifiedName(IJobConstants.class.getPackageName(), "canceled"); //$NON-NLS-1$

	/** Property holding the {@link IJobHistoryEntry} of the current run. */
	QualifiedName JOB_HISTORY_ENTRY_QN = new QualifiedName(IJobConstants.class.getPackageName(), "historyEntry"); //$NON-NLS-1$
}
