package com.ibm.servicestation.audit;

import java.io.IOException;

/**
 * Thrown when the stored audit log cannot be read or is corrupt.
 */
public class AuditLogReadException extends IOException {

	private static final long serialVersionUID = 1L;

	/**
	 * Being an IOException, it is caught by any catch of IOException.
	 */
	public AuditLogReadException(String message) {
		super(message);
	}

	public AuditLogReadException(String message, Throwable cause) {
		super(message, cause);
	}
}
