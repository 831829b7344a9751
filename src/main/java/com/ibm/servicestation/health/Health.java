package com.ibm.servicestation.health;

import java.util.Collections;
import java.util.List;

/**
 * Health of an area of the appliance: a severity ({@link #OK}, {@link #INFO}, {@link #MINOR} or
 * {@link #SEVERE}), the area type, a code, a message and the message label with its arguments for the UI.
 */
public class Health {

	/** Everything is fine. */
	public static final int OK = 0;
	/** Information only. */
	public static final int INFO = 1;
	/** A problem that needs attention. */
	public static final int MINOR = 2;
	/** A serious problem. */
	public static final int SEVERE = 3;

	private final int severity;
	private final String type;
	private final int code;
	private final String message;
	private final Throwable exception;
	private final String label;
	private final String[] labelArgs;

	/**
	 * @param severity one of the severity constants
	 * @param type the area, e.g. "clock"
	 * @param code provider-specific code
	 * @param message text in the default language
	 * @param label message label for the UI
	 * @param labelArgs arguments of the label, may be null
	 */
	public Health(int severity, String type, int code, String message, String label, String[] labelArgs) {
		this(severity, type, code, message, null, label, labelArgs);
	}

	/**
	 * @param severity one of the severity constants
	 * @param type the area, e.g. "clock"
	 * @param code provider-specific code
	 * @param message text in the default language
	 * @param exception cause of the problem, may be null
	 * @param label message label for the UI
	 * @param labelArgs arguments of the label, may be null
	 */
	public Health(int severity, String type, int code, String message, Throwable exception, String label,
			String[] labelArgs) {
		this.severity = severity;
		this.type = type;
		this.code = code;
		this.message = message;
		this.exception = exception;
		this.label = label;
		// Copied here and in getLabelArgs, so neither the caller's array nor a returned array can
		// change this item.
		this.labelArgs = (labelArgs != null) ? labelArgs.clone() : null;
	}

	public int getSeverity() {
		return severity;
	}

	public String getType() {
		return type;
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * @return the cause of the problem, or null
	 */
	public Throwable getException() {
		return exception;
	}

	public String getLabel() {
		return label;
	}

	/**
	 * @return a copy of the label arguments, or null
	 */
	public String[] getLabelArgs() {
		return (labelArgs != null) ? labelArgs.clone() : null;
	}

	/**
	 * @return the nested health items; empty for a single item
	 */
	public List<Health> getChildren() {
		// A single item has no children. MultiHealth overrides this.
		return Collections.emptyList();
	}

	public boolean isOk() {
		// These checks call getSeverity() rather than the field, so subclasses that compute their
		// severity, like MultiHealth, are honoured.
		return getSeverity() == OK;
	}

	public boolean isInfo() {
		return getSeverity() == INFO;
	}

	public boolean isMinor() {
		return getSeverity() == MINOR;
	}

	/**
	 * @return whether the severity is {@link #SEVERE} or higher
	 */
	public boolean isSevere() {
		// Any value above SEVERE also counts as severe, while the other checks match exactly.
		return getSeverity() >= SEVERE;
	}

	@Override
	public String toString() {
		// Uses the computed severity; a null type prints as "null".
		return type + '[' + getSeverity() + "] " + message; //$NON-NLS-1$
	}
}
