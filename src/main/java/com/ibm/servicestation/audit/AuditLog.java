package com.ibm.servicestation.audit;

import com.ibm.servicestation.i18n.I18n;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.utils.Locations;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.lang.invoke.MethodHandles;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

/**
 * Persistent activity (audit) log of user actions, shown on the activity log page.
 * <p>
 * Entries are appended to {@code <workspace>/audit/audit.log}, one JSON object per line with the fields
 * {@code id}, {@code created} (ms), {@code severity}, {@code label}, {@code bindings} (strings),
 * {@code throwable} (optional: class, message, printed stack trace) and {@code children} (nested objects of the
 * same shape without id and created). Messages are resolved from the label and bindings when the entries are
 * read, in the locale of the reader (see {@link I18n}).
 */
public final class AuditLog {

	private static final Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	private static final AuditLog INSTANCE = new AuditLog();

	private static final String DIR = "audit"; //$NON-NLS-1$
	private static final String FILE = "audit.log"; //$NON-NLS-1$

	private static final String ID = "id"; //$NON-NLS-1$
	private static final String CREATED = "created"; //$NON-NLS-1$
	private static final String SEVERITY = "severity"; //$NON-NLS-1$
	private static final String LABEL = "label"; //$NON-NLS-1$
	private static final String BINDINGS = "bindings"; //$NON-NLS-1$
	private static final String THROWABLE = "throwable"; //$NON-NLS-1$
	private static final String CLASS = "class"; //$NON-NLS-1$
	private static final String MESSAGE = "message"; //$NON-NLS-1$
	private static final String STACK = "stack"; //$NON-NLS-1$
	private static final String CHILDREN = "children"; //$NON-NLS-1$

	private AuditLog() {
	}

	/**
	 * @return the audit log
	 */
	public static AuditLog instance() {
		return INSTANCE;
	}

	/**
	 * Appends an entry. Failures to write are logged, not thrown, so that auditing never breaks the audited
	 * action.
	 *
	 * @param severity an org.eclipse.core.runtime.IStatus severity (OK = 0)
	 * @param label message label, a key of the UI messages
	 * @param bindings values for the placeholders of the message; stored as strings
	 */
	public void log(int severity, String label, Object... bindings) {
		log(new AuditLogRecord(severity, label, bindings));
	}

	/**
	 * Appends a record with its nested records. Failures to write are logged, not thrown.
	 *
	 * @param record the record
	 */
	public void log(AuditLogRecord record) {
		if (record == null) {
			return;
		}
		try {
			// Only the top-level object gets an id and a time. Nested records take theirs from the
			// parent when they are read; see toEntry.
			JSONObject json = toJSON(record);
			json.put(ID, UUID.randomUUID().toString());
			json.put(CREATED, System.currentTimeMillis());
			// Each entry must stay on one line, because readAll parses the file line by line.
			String line = json.toString() + '\n';
			// This is the same monitor as readAll and clear, so a reader never sees half a line
			// and clear never races an append. The JSON is built outside the lock to keep it
			// short.
			synchronized (this) {
				File file = getFile();
				File dir = file.getParentFile();
				// mkdirs returns false when the directory already exists, so it is only called
				// when the directory is missing.
				if (!dir.isDirectory() && !dir.mkdirs()) {
					throw new IOException("Cannot create directory " + dir); //$NON-NLS-1$
				}
				// CREATE with APPEND makes the file on the first entry and never truncates it. The
				// file is opened once per entry, so after a clear the next entry simply starts a
				// new file.
				try (Writer w = new OutputStreamWriter(Files.newOutputStream(file.toPath(),
						StandardOpenOption.CREATE, StandardOpenOption.APPEND), StandardCharsets.UTF_8)) {
					w.write(line);
				}
			}
			if (logger.isDebugEnabled()) {
				logger.debug("Audit: " + line.trim()); //$NON-NLS-1$
			}
		} catch (IOException | JSONException | RuntimeException e) {
			logger.error("Cannot write audit log entry " + record.getLabel(), e); //$NON-NLS-1$
		}
	}

	/**
	 * Reads all entries, newest first.
	 *
	 * @param locale locale of the messages, null for the default locale
	 * @return a new, modifiable list
	 * @throws AuditLogReadException when the log cannot be read or an entry is corrupt
	 */
	public List<IAuditLogEntry> getAllEntriesList(Locale locale) throws AuditLogReadException {
		List<IAuditLogEntry> entries = new ArrayList<>();
		for (JSONObject json : readAll()) {
			// A null id makes toEntry take the id and time from the JSON.
			entries.add(toEntry(json, null, 0, locale));
		}
		// Lines are in the order they were written, oldest first, so reversing gives newest first.
		Collections.reverse(entries);
		return entries;
	}

	/**
	 * Reads one entry (top-level or nested).
	 *
	 * @param locale locale of the messages, null for the default locale
	 * @param id id of the entry
	 * @return the entry, or null if there is none with that id
	 * @throws AuditLogReadException when the log cannot be read or an entry is corrupt
	 */
	public IAuditLogEntry getEntry(Locale locale, String id) throws AuditLogReadException {
		if (id == null) {
			return null;
		}
		// readAll parses the whole file first, so a corrupt line anywhere fails the lookup, even
		// one after the match.
		for (JSONObject json : readAll()) {
			// Nested ids are derived: abc.1.0 is the first child of the second child of abc. That
			// is why the whole tree is searched.
			IAuditLogEntry found = find(toEntry(json, null, 0, locale), id);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * The search is depth first, a parent before its children, and the first match wins.
	 */
	private static IAuditLogEntry find(IAuditLogEntry entry, String id) {
		if (id.equals(entry.getId())) {
			return entry;
		}
		for (IAuditLogEntry child : entry.getChildren()) {
			IAuditLogEntry found = find(child, id);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Removes all entries.
	 *
	 * @throws UncheckedIOException when the log cannot be removed
	 */
	public synchronized void clear() {
		try {
			// A missing file is not an error, and the next log call creates the file again.
			Files.deleteIfExists(getFile().toPath());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static File getFile() {
		return new File(new File(Locations.getWorkspace(), DIR), FILE);
	}

	/**
	 * Synchronized with log, so no line is read while it is being appended.
	 */
	private synchronized List<JSONObject> readAll() throws AuditLogReadException {
		List<JSONObject> result = new ArrayList<>();
		File file = getFile();
		try (BufferedReader r = new BufferedReader(
				new InputStreamReader(Files.newInputStream(file.toPath()), StandardCharsets.UTF_8))) {
			String line;
			int number = 0;
			while ((line = r.readLine()) != null) {
				// Blank lines are counted too, so the number in the error is the line of the file.
				number++;
				if (line.trim().isEmpty()) {
					continue;
				}
				try {
					result.add(new JSONObject(line));
				} catch (JSONException | RuntimeException e) {
					// One corrupt line fails the whole read; no entry is skipped.
					throw new AuditLogReadException("Corrupt audit log entry at line " + number + " of " + file, e); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		} catch (FileNotFoundException | java.nio.file.NoSuchFileException e) {
			return result;
		} catch (AuditLogReadException e) {
			throw e;
		} catch (IOException e) {
			throw new AuditLogReadException("Cannot read audit log " + file, e); //$NON-NLS-1$
		}
		return result;
	}

	private static JSONObject toJSON(AuditLogRecord record) throws JSONException {
		JSONObject json = new JSONObject();
		json.put(SEVERITY, record.getSeverity());
		// A null label is stored as JSON null, which toEntry reads back as null.
		json.put(LABEL, (record.getLabel() != null) ? record.getLabel() : JSONObject.NULL);
		JSONArray bindings = new JSONArray();
		for (Object o : record.getBindings()) {
			// Bindings are kept as strings only, so their types are lost; null stays null.
			bindings.add((o != null) ? String.valueOf(o) : JSONObject.NULL);
		}
		json.put(BINDINGS, bindings);
		Throwable t = record.getThrowable();
		// Only the class name, the message and the printed trace are kept, and the trace includes
		// causes as printStackTrace prints them.
		if (t != null) {
			JSONObject jt = new JSONObject();
			jt.put(CLASS, t.getClass().getName());
			jt.put(MESSAGE, (t.getMessage() != null) ? t.getMessage() : JSONObject.NULL);
			StringWriter sw = new StringWriter();
			try (PrintWriter pw = new PrintWriter(sw)) {
				t.printStackTrace(pw);
			}
			jt.put(STACK, sw.toString());
			json.put(THROWABLE, jt);
		}
		JSONArray children = new JSONArray();
		for (AuditLogRecord child : record.getChildren()) {
			children.add(toJSON(child));
		}
		json.put(CHILDREN, children);
		return json;
	}

	/**
	 * @param id id of a nested entry, null for a top-level entry (id and creation time come from the JSON)
	 * @param created creation time of a nested entry (that of its top-level entry)
	 */
	private static Entry toEntry(JSONObject json, String id, long created, Locale locale)
			throws AuditLogReadException {
		try {
			Entry e = new Entry();
			// For a top-level entry, id and time are required; if either is missing, the entry is
			// corrupt.
			if (id == null) {
				e.id = json.getString(ID);
				e.created = json.getLong(CREATED);
			} else {
				e.id = id;
				e.created = created;
			}
			e.severity = json.getInt(SEVERITY);
			e.label = json.isNull(LABEL) ? null : json.getString(LABEL);
			// Missing bindings or children are read as empty arrays, never null.
			JSONArray bindings = json.optJSONArray(BINDINGS);
			int n = (bindings != null) ? bindings.length() : 0;
			e.bindings = new Object[n];
			for (int i = 0; i < n; i++) {
				e.bindings[i] = bindings.isNull(i) ? null : bindings.getString(i);
			}
			JSONObject jt = json.optJSONObject(THROWABLE);
			if (jt != null) {
				// A missing class is read as java.lang.Throwable. A missing stack is read as
				// empty, which RecordedThrowable prints as its toString.
				e.throwable = new RecordedThrowable(jt.optString(CLASS, Throwable.class.getName()),
						jt.isNull(MESSAGE) ? null : jt.optString(MESSAGE), jt.optString(STACK, "")); //$NON-NLS-1$
			}
			// The message is resolved at read time, in the requested locale; the file holds only
			// the label and the bindings.
			e.message = I18n.bind(locale, e.label, e.bindings);
			JSONArray children = json.optJSONArray(CHILDREN);
			int m = (children != null) ? children.length() : 0;
			e.children = new IAuditLogEntry[m];
			for (int i = 0; i < m; i++) {
				// Child i gets the id <parent id>.i and the parent's time, e.g. abc.0 and abc.1.
				e.children[i] = toEntry(children.getJSONObject(i), e.id + '.' + i, e.created, locale);
			}
			return e;
		} catch (JSONException | RuntimeException ex) {
			throw new AuditLogReadException("Corrupt audit log entry " + json, ex); //$NON-NLS-1$
		}
	}

	/**
	 * Entry read back from the file; nested entries have the id {@code <parent id>.<index>} and the creation
	 * time of their parent.
	 */
	private static final class Entry implements IAuditLogEntry {
		String id;
		long created;
		int severity;
		String label;
		Object[] bindings;
		String message;
		Throwable throwable;
		IAuditLogEntry[] children;

		@Override
		public String getId() {
			return id;
		}

		@Override
		public long getCreated() {
			return created;
		}

		@Override
		public int getSeverity() {
			return severity;
		}

		@Override
		public String getLabel() {
			return label;
		}

		@Override
		public Object[] getBindings() {
			// Returns a copy, so a caller cannot change the entry's array.
			return bindings.clone();
		}

		@Override
		public String getMessage() {
			return message;
		}

		@Override
		public Throwable getThrowable() {
			return throwable;
		}

		@Override
		public IAuditLogEntry[] getChildren() {
			return children.clone();
		}

		@Override
		public String toString() {
			return id + ' ' + severity + ' ' + message;
		}
	}

	/**
	 * Stand-in for an exception read back from the log: prints the recorded stack trace and names the
	 * original class.
	 */
	private static final class RecordedThrowable extends Throwable {

		private static final long serialVersionUID = 1L;

		private final String className;
		private final String stack;

		RecordedThrowable(String className, String message, String stack) {
			// No suppression and no writable stack trace: nothing of the reading code's stack is
			// captured, and the recorded text is printed instead.
			super(message, null, false, false);
			this.className = className;
			this.stack = stack;
		}

		@Override
		public String toString() {
			String msg = getLocalizedMessage();
			// Uses the recorded class name, in the format of Throwable.toString.
			return (msg != null) ? className + ": " + msg : className; //$NON-NLS-1$
		}

		@Override
		public void printStackTrace(PrintWriter s) {
			// Without a recorded trace this prints one line, as for a throwable with no frames.
			s.print(stack.isEmpty() ? toString() + System.lineSeparator() : stack);
		}

		@Override
		public void printStackTrace(PrintStream s) {
			// Both overloads are needed, since printStackTrace() with no argument prints to
			// System.err through this one.
			s.print(stack.isEmpty() ? toString() + System.lineSeparator() : stack);
		}
	}
}
