package com.ibm.servicestation.discovery;

import com.ibm.servicestation.logging.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.lang.invoke.MethodHandles;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Settings of the discovery sensors that the appliance lets the user override. The overrides
 * are kept in the sensor properties file the discovery engine reads; a setting that is not in
 * the file has its default value. Other entries and comments of the file are left untouched
 * when a setting is written.
 */
public class SensorProperties {

	/** The sensor properties file read by the discovery engine. */
	public static final String SENSOR_PROPERTIES_FILE = "/opt/ibm/taddm/dist/osgi/plugins/serviceStationSensor.properties"; //$NON-NLS-1$

	/** Prefix of the keys of the sensor settings in the file. */
	private static final String KEY_PREFIX = "com.ibm.servicestation.taddm.sensors."; //$NON-NLS-1$

	private static final Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	/** Serialises the read-modify-write cycles on the file within this process. */
	private static final Object FILE_LOCK = new Object();

	/**
	 * The sensor settings that can be overridden.
	 */
	public enum SensorProperty {

		/** Whether the storage sensor looks for SMI-S providers with SLP: "enabled" or "disabled". */
		SLP_DISCOVERY("slp.discovery", "enabled"), //$NON-NLS-1$ //$NON-NLS-2$

		/** Comma separated HTTP ports of the SMI-S providers, used when SLP is disabled. */
		EMC_SMIS_HTTP_PORTS("emcsmis.http.ports", "5988"), //$NON-NLS-1$ //$NON-NLS-2$

		/** Comma separated HTTPS ports of the SMI-S providers, used when SLP is disabled. */
		EMC_SMIS_HTTPS_PORTS("emcsmis.https.ports", "5989"); //$NON-NLS-1$ //$NON-NLS-2$

		private final String key;
		private final String defaultValue;

		SensorProperty(String keySuffix, String defaultValue) {
			// For example, SLP_DISCOVERY gets the key
			// "com.ibm.servicestation.taddm.sensors.slp.discovery".
			this.key = KEY_PREFIX + keySuffix;
			this.defaultValue = defaultValue;
		}

		/**
		 * @return the key of the setting in the sensor properties file
		 */
		public String getKey() {
			return key;
		}
	}

	private final Path file;

	/**
	 * Works on the sensor properties file of the discovery engine.
	 */
	public SensorProperties() {
		this(new File(SENSOR_PROPERTIES_FILE));
	}

	/**
	 * @param file the sensor properties file to work on
	 */
	public SensorProperties(File file) {
		this.file = file.toPath();
	}

	/**
	 * @param property a setting
	 * @return the value the setting has when it is not overridden
	 */
	public String getDefaultValueOf(SensorProperty property) {
		return property.defaultValue;
	}

	/**
	 * @param property a setting
	 * @return the value in effect: the overriding value, else the default
	 */
	public String getValueOf(SensorProperty property) {
		String value = load().getProperty(property.getKey());
		// A key present with an empty value counts as an override, and the empty string is
		// returned, not the default.
		return (value != null) ? value : property.defaultValue;
	}

	/**
	 * @param property a setting
	 * @return true when the file holds a value for the setting
	 */
	public boolean isValueOverriddenFor(SensorProperty property) {
		// The file is read again on every call, so edits made by other processes are seen without
		// a restart.
		return load().getProperty(property.getKey()) != null;
	}

	/**
	 * Writes a value for a setting into the file, creating the file when needed.
	 *
	 * @param property a setting
	 * @param value    the new value; null removes the override, so the default applies again
	 * @throws UncheckedIOException when the file cannot be written
	 */
	public void overrideValueOf(SensorProperty property, String value) {
		// A static lock, shared by all instances whatever their file. It orders writers within
		// this JVM only.
		synchronized (FILE_LOCK) {
			try {
				// Read as ISO-8859-1, the charset Properties.load(InputStream) uses, so every byte
				// maps to one char and all lines except the replaced entry are written back
				// unchanged.
				List<String> lines = Files.exists(file) ? Files.readAllLines(file, StandardCharsets.ISO_8859_1) : new ArrayList<>();
				List<String> updated = replaceEntry(lines, property.getKey(), value);
				write(updated);
				if (logger.isDebugEnabled()) {
					logger.debug("Sensor setting " + property.getKey() + (value == null ? " reset to default" : " set to \"" + value + "\"")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				}
			} catch (IOException e) {
				logger.error("Cannot write sensor setting " + property.getKey() + " to " + file, e); //$NON-NLS-1$ //$NON-NLS-2$
				throw new UncheckedIOException(e);
			}
		}
	}

	/**
	 * Reads the file; a file that is missing or cannot be read counts as holding no overrides.
	 */
	private Properties load() {
		Properties properties = new Properties();
		synchronized (FILE_LOCK) {
			if (!Files.exists(file)) {
				return properties;
			}
			try (InputStream in = Files.newInputStream(file)) {
				properties.load(in);
			} catch (IOException | IllegalArgumentException e) {
				logger.warn("Cannot read sensor settings from " + file, e); //$NON-NLS-1$
			}
		}
		return properties;
	}

	/**
	 * Replaces the first entry for the key by the new value, drops later entries for it, and
	 * appends an entry when there was none. Entries span continuation lines.
	 */
	private static List<String> replaceEntry(List<String> lines, String key, String value) {
		List<String> result = new ArrayList<>(lines.size() + 1);
		boolean written = false;
		int i = 0;
		while (i < lines.size()) {
			// Collect one logical line: physical lines joined while they end in an odd number
			// of backslashes.
			int end = i;
			// The bound stops at the last line: a trailing continuation there has nothing to join,
			// so the entry ends with the file.
			while (end < lines.size() - 1 && endsWithContinuation(lines.get(end))) {
				end++;
			}
			List<String> entry = lines.subList(i, end + 1);
			i = end + 1;
			// Joining with "\n" lets keyOf parse the entry as Properties would. For example,
			// "a=1\" followed by "  2" gives key "a".
			if (!key.equals(keyOf(String.join("\n", entry)))) { //$NON-NLS-1$
				result.addAll(entry);
			} else if (!written && value != null) {
				result.add(key + "=" + escapeValue(value)); //$NON-NLS-1$
				written = true;
			}
		}
		if (!written && value != null) {
			result.add(key + "=" + escapeValue(value)); //$NON-NLS-1$
		}
		return result;
	}

	private static boolean endsWithContinuation(String line) {
		int count = 0;
		for (int i = line.length() - 1; i >= 0 && line.charAt(i) == '\\'; i--) {
			count++;
		}
		// An even run is escaped backslashes. "x\\" ends in two, so no continuation; "x\\\" ends
		// in three, so it continues.
		return (count % 2) == 1;
	}

	/**
	 * @return the key of a logical line, or null for a blank or comment line
	 */
	private static String keyOf(String logicalLine) {
		String trimmed = logicalLine.stripLeading();
		// Properties treats these as comment lines, so they never match a key.
		if (trimmed.isEmpty() || trimmed.charAt(0) == '#' || trimmed.charAt(0) == '!') {
			return null;
		}
		Properties single = new Properties();
		try {
			// The key is parsed by Properties itself, so escapes and the '=', ':' or whitespace
			// separators are read exactly as the engine reads them.
			single.load(new StringReader(logicalLine));
		} catch (IOException | IllegalArgumentException e) {
			// A line that cannot be parsed matches no key and is kept as it is.
			return null;
		}
		return single.isEmpty() ? null : (String) single.keys().nextElement();
	}

	/**
	 * Escapes a value the way {@link Properties#store} does for an ISO-8859-1 file.
	 */
	private static String escapeValue(String value) {
		StringBuilder sb = new StringBuilder(value.length() + 8);
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '\\':
				sb.append("\\\\"); //$NON-NLS-1$
				break;
			case '\t':
				sb.append("\\t"); //$NON-NLS-1$
				break;
			case '\n':
				sb.append("\\n"); //$NON-NLS-1$
				break;
			case '\r':
				sb.append("\\r"); //$NON-NLS-1$
				break;
			case '\f':
				sb.append("\\f"); //$NON-NLS-1$
				break;
			case ' ':
				// Only a leading space would be lost when the value is read back.
				sb.append((i == 0) ? "\\ " : " "); //$NON-NLS-1$ //$NON-NLS-2$
				break;
			default:
				if (c < 0x20 || c > 0x7e) {
					sb.append(String.format("\\u%04X", (int) c)); //$NON-NLS-1$
				} else {
					sb.append(c);
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Writes the lines to a temporary file next to the file, then moves it over the file.
	 */
	private void write(List<String> lines) throws IOException {
		Path dir = file.toAbsolutePath().getParent();
		Files.createDirectories(dir);
		// The temporary file is created in the same directory, so the move is a rename within one
		// file system.
		Path temp = Files.createTempFile(dir, file.getFileName().toString(), ".tmp"); //$NON-NLS-1$
		try {
			Files.write(temp, lines, StandardCharsets.ISO_8859_1);
			try {
				// A new file is readable by all, as the discovery engine may run as another user.
				Files.setPosixFilePermissions(temp, Files.exists(file) ? Files.getPosixFilePermissions(file)
						: PosixFilePermissions.fromString("rw-r--r--")); //$NON-NLS-1$
			} catch (UnsupportedOperationException e) {
				// Not a POSIX file system: the temporary file keeps its permissions.
			}
			try {
				Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
			} catch (AtomicMoveNotSupportedException e) {
				// Falls back to a plain replace, which readers may see half done.
				Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
			}
		} finally {
			// After a successful move the temporary file is gone. This only removes it after a
			// failure.
			Files.deleteIfExists(temp);
		}
	}
}
