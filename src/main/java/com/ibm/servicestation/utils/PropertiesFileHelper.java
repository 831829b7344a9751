package com.ibm.servicestation.utils;

import com.ibm.servicestation.logging.Log;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.lang.invoke.MethodHandles;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.osgi.framework.InvalidSyntaxException;

/**
 * Reads and edits a properties file in place: the changed lines are rewritten and every other
 * line, comments included, is kept as it is. The file is read when the helper is made and written
 * on each change. Values are written as given (no escaping).
 */
public class PropertiesFileHelper {

	private static final Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	private final File file;
	private final List<String> lines = new ArrayList<String>();
	private final Properties properties = new Properties();

	/**
	 * Reads the file. A missing file reads as empty and is created by the first change.
	 *
	 * @param path the properties file
	 * @throws InvalidSyntaxException if the file is not in properties syntax (e.g. a bad
	 *         {@code \\uXXXX} escape)
	 * @throws UncheckedIOException if the file exists but cannot be read
	 */
	public PropertiesFileHelper(String path) throws InvalidSyntaxException {
		this.file = new File(path);
		if (file.exists()) {
			String text;
			try {
				// ISO-8859-1 is the properties file encoding, and writing with the same charset
				// gives back every byte unchanged.
				text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
			} catch (IOException e) {
				throw new UncheckedIOException("Cannot read " + file, e); //$NON-NLS-1$
			}
			try {
				// properties holds the parsed values and lines the raw text. Every change must
				// update both so they stay in step.
				properties.load(new StringReader(text));
			} catch (IOException | IllegalArgumentException e) {
				throw new InvalidSyntaxException("Invalid properties file: " + e.getMessage(), path, e); //$NON-NLS-1$
			}
			// The limit -1 keeps empty lines at the end, and "\r?\n" drops carriage returns, so a
			// CRLF file is saved with plain line breaks.
			for (String line : text.split("\r?\n", -1)) { //$NON-NLS-1$
				lines.add(line);
			}
			// a final line break leaves an empty last element
			if (!lines.isEmpty() && lines.get(lines.size() - 1).isEmpty()) {
				lines.remove(lines.size() - 1);
			}
		}
	}

	/**
	 * @param key the property name
	 * @return the value, or null if the file does not define the property
	 */
	public String getPropertyValue(String key) {
		return properties.getProperty(key);
	}

	/**
	 * Sets a property: its line is rewritten, or a line is added at the end when the file does
	 * not define it. The file is written.
	 *
	 * @param key the property name
	 * @param value the new value; null is written as empty
	 */
	public void setPropertyValue(String key, String value) {
		String v = value == null ? "" : value; //$NON-NLS-1$
		if (!replace(key, v)) {
			// Appended at the end, so the new definition is the last one and is the one readers
			// see.
			lines.add(key + "=" + v); //$NON-NLS-1$
		}
		// Updated in memory as well, so later reads and updates need no reload.
		properties.setProperty(key, v);
		save();
	}

	/**
	 * Changes a property only if it currently has the expected value (compared without
	 * surrounding blanks). The file is written when the property changed.
	 *
	 * @param key the property name
	 * @param oldValue the expected current value; a property absent from the file is not changed
	 * @param newValue the new value
	 */
	public void updatePropertyValue(String key, String oldValue, String newValue) {
		if (update(key, oldValue, newValue)) {
			save();
		}
	}

	/**
	 * Changes several properties at once, each as {@link #updatePropertyValue(String, String, String)}
	 * does; the arrays are read in step. The file is written once.
	 */
	public void updatePropertyValue(String[] keys, String[] oldValues, String[] newValues) {
		boolean changed = false;
		for (int i = 0; i < keys.length; i++) {
			// The non-short-circuit |= updates every key even after one has changed. The value
			// arrays must be at least as long as keys.
			changed |= update(keys[i], oldValues[i], newValues[i]);
		}
		if (changed) {
			save();
		}
	}

	/**
	 * Adds a property at the end of the file, after a comment line. The file is written.
	 *
	 * @param key the property name
	 * @param value the value; null is written as empty
	 * @param comment the comment; a leading "#" is added if missing; null for none
	 */
	public void appendProperty(String key, String value, String comment) {
		String v = value == null ? "" : value; //$NON-NLS-1$
		if (comment != null) {
			// "added by setup" becomes "# added by setup"; lines already starting with "#" or "!"
			// are kept.
			lines.add(comment.startsWith("#") || comment.startsWith("!") ? comment : "# " + comment); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		lines.add(key + "=" + v); //$NON-NLS-1$
		properties.setProperty(key, v);
		save();
	}

	private boolean update(String key, String oldValue, String newValue) {
		String current = properties.getProperty(key);
		// Compared trimmed, e.g. a file value "on " matches the expected value "on".
		if (current == null || oldValue == null || !current.trim().equals(oldValue.trim())) {
			return false;
		}
		String v = newValue == null ? "" : newValue; //$NON-NLS-1$
		// The same value again counts as no change, so nothing is written.
		if (current.equals(v)) {
			return false;
		}
		replace(key, v);
		properties.setProperty(key, v);
		return true;
	}

	/**
	 * Rewrites the line of every definition of the key (the last one is what readers see). A
	 * value continued on the following lines loses those lines.
	 *
	 * @return true if the key was found
	 */
	private boolean replace(String key, String value) {
		boolean found = false;
		for (int i = 0; i < lines.size(); i++) {
			String line = lines.get(i);
			if (key.equals(keyOf(line))) {
				found = true;
				// Keeps the line's indentation, e.g. "  port : 80" becomes "  port=8080".
				String indent = line.substring(0, line.length() - line.stripLeading().length());
				lines.set(i, indent + key + "=" + value); //$NON-NLS-1$
				// Each removed line is checked in turn, so removal stops after the line that ends
				// the value.
				while (continues(line) && i + 1 < lines.size()) {
					line = lines.remove(i + 1);
				}
			} else {
				// skip the continuation lines of other properties
				while (continues(line) && i + 1 < lines.size()) {
					line = lines.get(++i);
				}
			}
		}
		return found;
	}

	/** The key of a property line, or null for comments and blank lines. */
	private static String keyOf(String line) {
		String s = line.stripLeading();
		if (s.isEmpty() || s.charAt(0) == '#' || s.charAt(0) == '!') {
			return null;
		}
		StringBuilder key = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// A backslash takes the next character as part of the key, e.g. "a\=b=1" has the key
			// "a=b".
			if (c == '\\' && i + 1 < s.length()) {
				key.append(s.charAt(++i));
			} else if (c == '=' || c == ':' || Character.isWhitespace(c)) {
				break;
			} else {
				key.append(c);
			}
		}
		return key.toString();
	}

	/** True if the line ends with an odd number of backslashes, i.e. the value goes on. */
	private static boolean continues(String line) {
		int n = 0;
		for (int i = line.length() - 1; i >= 0 && line.charAt(i) == '\\'; i--) {
			n++;
		}
		// "x=a\" goes on to the next line; "x=a\\" ends in an escaped backslash and does not.
		return n % 2 == 1;
	}

	private void save() {
		StringBuilder sb = new StringBuilder();
		for (String line : lines) {
			sb.append(line).append('\n');
		}
		try {
			// The absolute form gives a bare file name a parent folder.
			File parent = file.getAbsoluteFile().getParentFile();
			if (parent != null && !parent.isDirectory()) {
				parent.mkdirs();
			}
			// The whole file is rewritten each time, every line ending with "\n".
			Files.write(file.toPath(), sb.toString().getBytes(StandardCharsets.ISO_8859_1));
		} catch (IOException e) {
			logger.error("Cannot write " + file, e); //$NON-NLS-1$
			// The change is already in memory when the write fails, so the file and the helper no
			// longer agree.
			throw new UncheckedIOException("Cannot write " + file, e); //$NON-NLS-1$
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Saved " + file); //$NON-NLS-1$
		}
	}
}
