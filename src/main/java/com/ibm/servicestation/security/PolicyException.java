package com.ibm.servicestation.security;

/**
 * Thrown by {@link IUserAdmin} when a change violates the account policy (for example the password rules).
 * The message is meant to be shown to the user.
 */
public class PolicyException extends Exception {

	private static final long serialVersionUID = 1L;

	public PolicyException(String message) {
		super(message);
	}

	/**
	 * Keeps the underlying failure for logging while the message stays fit to show.
	 */
	public PolicyException(String message, Throwable cause) {
		super(message, cause);
	}
}
