package com.ibm.servicestation.model;

/**
 * Checked exception thrown by the model API. Besides the message it carries a numeric error
 * code that the user interface maps to a localised text; the codes it knows are the constants
 * below, any other code falls back to a generic message.
 */
public class ModelApiException extends Exception {

	private static final long serialVersionUID = 1L;

	/** No error code was given. */
	public static final int UNSPECIFIED = 0;

	/** A discovery was asked for, but no discovery scope is defined. */
	public static final int NO_DISCOVERY_SCOPES_DEFINED = 10;

	/** An access entry (credential) with the same name already exists. */
	public static final int DUPLICATE_ACCESS_ENTRY = 11;

	/** A scope set with the same name already exists. */
	public static final int DUPLICATE_SCOPE_SET = 12;

	/** The scope element already exists in the target scope set. */
	public static final int DUPLICATE_SCOPE = 13;

	/** The scope element or scope set is not known. */
	public static final int UNKNOWN_SCOPE = 17;

	/** The operation needs the embedded model store. */
	public static final int NOT_EMBEDDED = 20;

	/**
	 * Final: every constructor ends in the four-argument one, which sets it once.
	 */
	private final int errorCode;

	/**
	 * @param message the detail message
	 */
	public ModelApiException(String message) {
		// Constructors without a code give UNSPECIFIED.
		this(UNSPECIFIED, message, null);
	}

	/**
	 * @param message the detail message
	 * @param cause   the underlying failure
	 */
	public ModelApiException(String message, Throwable cause) {
		this(UNSPECIFIED, message, cause);
	}

	/**
	 * @param errorCode one of the error code constants
	 * @param message   the detail message
	 */
	public ModelApiException(int errorCode, String message) {
		this(errorCode, message, null);
	}

	/**
	 * @param errorCode one of the error code constants
	 * @param message   the detail message
	 * @param cause     the underlying failure
	 */
	public ModelApiException(int errorCode, String message, Throwable cause) {
		// The cause may be null; it is passed on as given.
		super(message, cause);
		this.errorCode = errorCode;
	}

	/**
	 * @return the error code, {@link #UNSPECIFIED} when none was given
	 */
	public int getErrorCode() {
		return errorCode;
	}
}
