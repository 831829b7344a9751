package com.ibm.servicestation.text;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * A text document kept in a file, read and written as UTF-8.
 */
public class TextDocument implements ITextDocument {

	private final String path;

	/**
	 * @param path path of the file; it need not exist until the text is read
	 */
	public TextDocument(String path) {
		this.path = path;
	}

	/**
	 * @return the path of the file
	 */
	public String getPath() {
		return path;
	}

	/**
	 * @throws TextDocumentException if the file does not exist or cannot be read
	 */
	@Override
	public String getText() throws TextDocumentException {
		try {
			// The whole file is read into memory. Bytes that are not valid UTF-8 become
			// replacement characters, since this String constructor never throws on them.
			return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new TextDocumentException("Cannot read " + path, e); //$NON-NLS-1$
		}
	}

	/**
	 * Writes the text to the file, creating or truncating it.
	 *
	 * @throws TextDocumentException if the file cannot be written
	 */
	@Override
	public void setText(String text) throws TextDocumentException {
		try {
			// With no open options the file is created or truncated. A missing parent folder makes
			// the write fail, so FileTextDocument creates the folder first.
			Files.write(Paths.get(path), text.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new TextDocumentException("Cannot write " + path, e); //$NON-NLS-1$
		}
	}

	@Override
	public String toString() {
		return "TextDocument [path=" + path + "]"; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
