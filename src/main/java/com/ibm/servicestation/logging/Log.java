package com.ibm.servicestation.logging;

import com.ibm.servicestation.utils.Locations;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

/**
 * Logger of the appliance. Every logger writes to the one log file
 * {@code <workspace>/logs/esa0.log}, one entry per line in the form
 * <pre>yyyy.MM.dd_HH.mm.ss_z [thread] LEVEL (source): message</pre>
 * followed by the stack trace lines of the throwable, if any. This is the form the log viewer
 * parses. When the file grows past {@value #MAX_FILE_SIZE} bytes it is renamed to esa1.log (the
 * older ones shift up, at most {@value #MAX_FILES} files are kept). When the file cannot be
 * written the entries go to {@code System.err}.
 * <p>
 * One level, global to all loggers, decides what is written. It starts as the value of the system
 * property {@value #LEVEL_PROPERTY} if set, else as the level stored by the last
 * {@link #setGlobalLogLevel(LogLevel)} in {@code <workspace>/logs/loglevel.properties}, else INFO.
 */
public final class Log {

	/** System property that sets the global level at start, e.g. {@code -Dservicestation.log.level=DEBUG}. */
	public static final String LEVEL_PROPERTY = "servicestation.log.level"; //$NON-NLS-1$

	private static final String LOG_FOLDER = "logs"; //$NON-NLS-1$
	private static final String LOG_FILE_PREFIX = "esa"; //$NON-NLS-1$
	private static final String LOG_FILE_SUFFIX = ".log"; //$NON-NLS-1$
	private static final String LEVEL_FILE = "loglevel.properties"; //$NON-NLS-1$
	private static final String LEVEL_KEY = "level"; //$NON-NLS-1$

	/** Size in bytes above which the log file is rolled over. */
	private static final long MAX_FILE_SIZE = 10L * 1024L * 1024L;
	/** Number of log files kept, esa0.log being the current one. */
	private static final int MAX_FILES = 5;
	/** After a failure to open the log file, milliseconds before the next attempt. */
	private static final long RETRY_DELAY = 60000L;

	private static final String NL = System.lineSeparator();

	/** Guards the date format and the output state below. */
	private static final Object LOCK = new Object();
	/**
	 * SimpleDateFormat is not thread-safe, so it is only used under LOCK.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy.MM.dd_HH.mm.ss_z"); //$NON-NLS-1$
	private static Writer out;
	private static long outSize;
	private static long lastOpenFailure;

	/**
	 * Computed at class init from the workspace level file, so Locations must already know the
	 * workspace.
	 */
	private static volatile LogLevel globalLevel = initialLevel();

	/** The name shown as source of the entries: the class name without its package. */
	private final String source;

	private Log(String source) {
		this.source = source;
	}

	/**
	 * @param clazz the class whose code logs
	 * @return a logger whose entries name the class as source
	 */
	public static Log getLog(Class<?> clazz) {
		String name = clazz == null ? "?" : clazz.getName(); //$NON-NLS-1$
		// "com.ibm.x.Foo" gives "Foo". A name without a dot stays whole (-1 + 1 = 0). A nested
		// class keeps its "Outer$Inner" form.
		return new Log(name.substring(name.lastIndexOf('.') + 1));
	}

	/**
	 * @return the level below which entries are not written
	 */
	public static LogLevel getGlobalLogLevel() {
		return globalLevel;
	}

	/**
	 * Changes the level of all loggers and stores it so that it is used again after a restart.
	 *
	 * @param level the new level; null means INFO
	 */
	public static void setGlobalLogLevel(LogLevel level) {
		LogLevel newLevel = level == null ? LogLevel.INFO : level;
		LogLevel old = globalLevel;
		// Set before storing, so the level takes effect even if the file cannot be written.
		globalLevel = newLevel;
		Log logger = getLog(Log.class);
		try {
			storeLevel(newLevel);
		} catch (IOException e) {
			logger.error("Cannot store the log level: " + e, e); //$NON-NLS-1$
		}
		if (old != newLevel) {
			// Written past the level check, so the change is recorded even when the new level is
			// above INFO.
			logger.write(LogLevel.INFO, "Log level changed from " + old + " to " + newLevel, null); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	public boolean isDebugEnabled() {
		return isEnabled(LogLevel.DEBUG);
	}

	public boolean isTraceEnabled() {
		return isEnabled(LogLevel.TRACE);
	}

	public void trace(String message) {
		log(LogLevel.TRACE, message, null);
	}

	public void trace(String message, Throwable t) {
		log(LogLevel.TRACE, message, t);
	}

	public void debug(String message) {
		log(LogLevel.DEBUG, message, null);
	}

	public void debug(String message, Throwable t) {
		log(LogLevel.DEBUG, message, t);
	}

	public void info(String message) {
		log(LogLevel.INFO, message, null);
	}

	public void info(String message, Throwable t) {
		log(LogLevel.INFO, message, t);
	}

	/**
	 * Writes the message followed by a detail, e.g. {@code info("Check failed.", e.getMessage())}
	 * gives "Check failed. &lt;detail&gt;". A Throwable detail is written with its stack trace.
	 */
	public void info(String message, Object detail) {
		if (detail instanceof Throwable) {
			log(LogLevel.INFO, message, (Throwable) detail);
		} else {
			log(LogLevel.INFO, message + " " + detail, null); //$NON-NLS-1$
		}
	}

	public void warn(String message) {
		log(LogLevel.WARN, message, null);
	}

	public void warn(String message, Throwable t) {
		log(LogLevel.WARN, message, t);
	}

	public void error(String message) {
		log(LogLevel.ERROR, message, null);
	}

	public void error(String message, Throwable t) {
		log(LogLevel.ERROR, message, t);
	}

	@Override
	public String toString() {
		return "Log [source=" + source + ", level=" + globalLevel + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	private static boolean isEnabled(LogLevel level) {
		// Enabled when the level is not below the global one in LogLevel's order.
		return level.compareTo(globalLevel) >= 0;
	}

	private void log(LogLevel level, String message, Throwable t) {
		if (isEnabled(level)) {
			write(level, message, t);
		}
	}

	/** Formats one entry and appends it, whatever the global level. */
	private void write(LogLevel level, String message, Throwable t) {
		StringBuilder sb = new StringBuilder(128);
		String thread = Thread.currentThread().getName();
		String trace = null;
		// The stack trace is formatted before taking LOCK, so other threads wait only for the
		// append.
		if (t != null) {
			StringWriter sw = new StringWriter();
			t.printStackTrace(new PrintWriter(sw));
			trace = sw.toString();
		}
		synchronized (LOCK) {
			// The date is taken under LOCK, which SimpleDateFormat needs and which keeps entries
			// in time order.
			sb.append(DATE_FORMAT.format(new Date()));
			sb.append(" [").append(thread).append("] "); //$NON-NLS-1$ //$NON-NLS-2$
			sb.append(level.getName());
			sb.append(" (").append(source).append("): "); //$NON-NLS-1$ //$NON-NLS-2$
			sb.append(message);
			sb.append(NL);
			if (trace != null) {
				sb.append(trace);
			}
			append(sb.toString());
		}
	}

	/** Appends text to the log file, or to System.err when the file cannot be written. Holds LOCK. */
	private static void append(String text) {
		// lastOpenFailure starts at 0, so the first entry opens the file. After a failure, entries
		// go to System.err for RETRY_DELAY (60000 ms) instead of trying to open the file for each
		// one.
		if (out == null && System.currentTimeMillis() - lastOpenFailure > RETRY_DELAY) {
			open();
		}
		if (out != null) {
			try {
				out.write(text);
				out.flush();
				// Counted in UTF-8, the writer's encoding, so outSize follows the file length. The
				// entry that crosses 10 MiB stays in the file, which can therefore exceed
				// MAX_FILE_SIZE by one entry.
				outSize += text.getBytes(StandardCharsets.UTF_8).length;
				if (outSize > MAX_FILE_SIZE) {
					rollOver();
				}
				return;
			} catch (IOException e) {
				close();
				// Counts as an open failure, so the next attempt waits RETRY_DELAY; this entry
				// goes to System.err.
				lastOpenFailure = System.currentTimeMillis();
				System.err.println("Cannot write the log file: " + e); //$NON-NLS-1$
			}
		}
		System.err.print(text);
	}

	private static File getLogFolder() {
		return new File(Locations.getWorkspace(), LOG_FOLDER);
	}

	private static File getLogFile(int generation) {
		return new File(getLogFolder(), LOG_FILE_PREFIX + generation + LOG_FILE_SUFFIX);
	}

	/** Opens esa0.log for appending. Holds LOCK. */
	private static void open() {
		try {
			File file = getLogFile(0);
			File folder = file.getParentFile();
			if (!folder.isDirectory() && !folder.mkdirs()) {
				throw new IOException("Cannot create folder " + folder); //$NON-NLS-1$
			}
			OutputStream os = new FileOutputStream(file, true);
			out = new OutputStreamWriter(os, StandardCharsets.UTF_8);
			// The file is appended to, so its existing length counts toward the roll-over.
			outSize = file.length();
		} catch (IOException | RuntimeException e) {
			out = null;
			lastOpenFailure = System.currentTimeMillis();
			System.err.println("Cannot open the log file, logging to System.err: " + e); //$NON-NLS-1$
		}
	}

	private static void close() {
		if (out != null) {
			try {
				out.close();
			} catch (IOException e) {
				// nothing more can be done
			}
			out = null;
		}
	}

	/** Renames esa0.log to esa1.log (shifting the older files up) and opens a new esa0.log. Holds LOCK. */
	private static void rollOver() {
		close();
		// With MAX_FILES 5, esa4.log is dropped, then esa3 moves to esa4 and so on down to esa0
		// moving to esa1. Going downward means no rename lands on a file that has not moved yet.
		File oldest = getLogFile(MAX_FILES - 1);
		if (oldest.exists()) {
			oldest.delete();
		}
		for (int i = MAX_FILES - 2; i >= 0; i--) {
			File f = getLogFile(i);
			if (f.exists()) {
				f.renameTo(getLogFile(i + 1));
			}
		}
		// If this open fails, entries go to System.err until the retry delay passes.
		open();
	}

	/** The level at start: system property, else stored level, else INFO. */
	private static LogLevel initialLevel() {
		String name = System.getProperty(LEVEL_PROPERTY);
		if (name == null || name.trim().isEmpty()) {
			try {
				name = loadLevel();
			} catch (IOException | RuntimeException e) {
				System.err.println("Cannot read the stored log level: " + e); //$NON-NLS-1$
			}
		}
		// A null name means neither the property nor the stored file gave a level.
		return LogLevel.forName(name);
	}

	private static File getLevelFile() {
		return new File(getLogFolder(), LEVEL_FILE);
	}

	private static String loadLevel() throws IOException {
		File file = getLevelFile();
		if (!file.isFile()) {
			return null;
		}
		Properties props = new Properties();
		try (InputStream is = new FileInputStream(file)) {
			props.load(is);
		}
		return props.getProperty(LEVEL_KEY);
	}

	private static void storeLevel(LogLevel level) throws IOException {
		File file = getLevelFile();
		File folder = file.getParentFile();
		if (!folder.isDirectory() && !folder.mkdirs()) {
			throw new IOException("Cannot create folder " + folder); //$NON-NLS-1$
		}
		Properties props = new Properties();
		props.setProperty(LEVEL_KEY, level.getName());
		// Replaces the whole file; only the last level is kept.
		try (OutputStream os = new FileOutputStream(file)) {
			props.store(os, "Global log level"); //$NON-NLS-1$
		}
	}
}
