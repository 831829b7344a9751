package com.ibm.servicestation.text.internal;

import com.ibm.servicestation.text.ITextDocument;
import com.ibm.servicestation.text.TextDocument;
import com.ibm.servicestation.text.TextDocumentException;
import com.ibm.servicestation.utils.Locations;

import java.io.File;
import java.util.Map;

/**
 * A text file offered as an {@link ITextDocument} service, for the properties page to edit. The
 * component property {@value #FILE_PROPERTY} names the file, relative to the workspace unless
 * absolute; {@code text.label} and {@code text.requiresRestart} are read by the page. A file not
 * written yet reads as empty text, and writing it creates its folder.
 */
public class FileTextDocument implements ITextDocument {

	/** Component property naming the file. */
	public static final String FILE_PROPERTY = "text.file"; //$NON-NLS-1$

	private File file;

	/**
	 * Resolves the file of the component.
	 */
	protected void activate(Map<String, Object> properties) {
		// A property value that is not a String fails here with ClassCastException, before the
		// null check.
		String name = (String) properties.get(FILE_PROPERTY);
		if (name == null) {
			throw new IllegalArgumentException("No " + FILE_PROPERTY + " property"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		File f = new File(name);
		// A relative name is resolved once, at activation, against the workspace location of that
		// moment.
		file = f.isAbsolute() ? f : new File(Locations.getWorkspace(), name);
	}

	@Override
	public String getText() throws TextDocumentException {
		// A missing file reads as empty text instead of failing, so the page can open a document
		// that has never been written.
		if (!file.exists()) {
			return ""; //$NON-NLS-1$
		}
		return new TextDocument(file.getPath()).getText();
	}

	@Override
	public void setText(String text) throws TextDocumentException {
		File folder = file.getParentFile();
		// isDirectory is checked first because mkdirs returns false for a folder that already
		// exists. mkdirs also creates any missing ancestors.
		if (folder != null && !folder.isDirectory() && !folder.mkdirs()) {
			throw new TextDocumentException("Cannot create folder " + folder); //$NON-NLS-1$
		}
		new TextDocument(file.getPath()).setText(text);
	}

	@Override
	public String toString() {
		return "FileTextDocument [file=" + file + "]"; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
