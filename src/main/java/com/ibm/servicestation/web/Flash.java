package com.ibm.servicestation.web;

/**
 * One message for the user, shown on the next page rendered; it survives a redirect.
 */
public class Flash {

	/**
	 * Severity of a flash message.
	 */
	public enum Severity {
		/** Information. */
		INFO,
		/** Warning. */
		WARNING,
		/** Error. */
		ERROR
	}

	/**
	 * All three fields are null until a message is set, and each setter replaces all three. A
	 * flash therefore holds only the last message.
	 */
	private Severity severity;

	private String message;

	private Throwable cause;

	/**
	 * Sets an informational message.
	 */
	public Flash info(String msg) {
		return set(Severity.INFO, msg, null);
	}

	/**
	 * Sets a warning message.
	 */
	public Flash warning(String msg) {
		return set(Severity.WARNING, msg, null);
	}

	/**
	 * Sets an error message.
	 */
	public Flash error(String msg) {
		return set(Severity.ERROR, msg, null);
	}

	/**
	 * Sets an error message with its cause.
	 */
	public Flash error(String msg, Throwable t) {
		return set(Severity.ERROR, msg, t);
	}

	private Flash set(Severity sev, String msg, Throwable t) {
		this.severity = sev;
		this.message = msg;
		// A message set without a cause clears any earlier cause.
		this.cause = t;
		return this;
	}

	/**
	 * @return the message, or null when nothing has been flashed
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * @return the cause of an error, or null
	 */
	public Throwable getCause() {
		return cause;
	}

	/**
	 * @return the severity, or null when nothing has been flashed
	 */
	public Severity getSeverity() {
		return severity;
	}
}
