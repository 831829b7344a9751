package com.ibm.servicestation.text;

/**
 * An editable text document. Published as a service, it may carry the service properties
 * {@code text.label} (tab label) and {@code text.requiresRestart} (Boolean).
 */
public interface ITextDocument {

	/**
	 * @return the whole text
	 * @throws TextDocumentException if the text cannot be read
	 */
	String getText() throws TextDocumentException;

	/**
	 * Replaces the whole text.
	 *
	 * @param text the new text
	 * @throws TextDocumentException if the text cannot be stored
	 */
	void setText(String text) throws TextDocumentException;
}
