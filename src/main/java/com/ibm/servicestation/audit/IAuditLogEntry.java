package com.ibm.servicestation.audit;

/**
 * An entry read back from the {@link AuditLog}, with its message resolved for a locale.
 */
public interface IAuditLogEntry {

	/**
	 * @return unique id of the entry
	 */
	String getId();

	/**
	 * @return creation time in ms since the epoch
	 */
	long getCreated();

	/**
	 * @return severity, an org.eclipse.core.runtime.IStatus severity (OK, INFO, WARNING, ERROR, CANCEL)
	 */
	int getSeverity();

	/**
	 * @return the message label (key of the UI messages)
	 */
	String getLabel();

	/**
	 * @return the values substituted into the message, as strings; may be empty
	 */
	Object[] getBindings();

	/**
	 * @return the message resolved from the label and bindings; the label itself when it is not a known key
	 */
	String getMessage();

	/**
	 * @return the recorded exception, or null
	 */
	Throwable getThrowable();

	/**
	 * @return nested entries; empty when there are none
	 */
	IAuditLogEntry[] getChildren();
}
