package com.ibm.servicestation.web;

import java.io.IOException;
import java.io.InputStream;

/**
 * One part of a multipart request: a plain form field or an uploaded file.
 */
public interface IFormPart {

	/**
	 * The kind of a part.
	 */
	enum Type {
		/** An uploaded file. */
		FILE,
		/** A plain form field. */
		PARAM
	}

	/**
	 * @return whether this part is a file or a plain field
	 */
	Type getPartType();

	/**
	 * @return the part's content as text (UTF-8)
	 * @throws IOException if the part cannot be read
	 */
	String getValue() throws IOException;

	/**
	 * @return the part's content
	 * @throws IOException if the part cannot be read
	 */
	InputStream getInputStream() throws IOException;
}
