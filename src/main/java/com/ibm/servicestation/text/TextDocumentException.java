package com.ibm.servicestation.text;

/**
 * Thrown when a text document cannot be read or written.
 */
public class TextDocumentException extends Exception {

	/**
	 * The exception carries no state beyond its message and cause.
	 */
	private static final long serialVersionUID = 1L;

	public TextDocumentException(String message) {
		super(message);
	}

	public TextDocumentException(String message, Throwable cause) {
		super(message, cause);
	}

	public TextDocumentException(Throwable cause) {
		super(cause);
	}
}
