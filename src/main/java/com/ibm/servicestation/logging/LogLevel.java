package com.ibm.servicestation.logging;

import java.util.Locale;

/**
 * Severity levels of {@link Log}, from the most detailed to the most severe. A logger writes an
 * entry when the entry's level is at or above the global level.
 */
public enum LogLevel {
	TRACE, DEBUG, INFO, WARN, ERROR;

	/**
	 * @return the name of this level as written in the log and stored in settings, e.g. "INFO"
	 */
	public String getName() {
		return name();
	}

	/**
	 * Finds a level by its name, ignoring case and surrounding blanks.
	 *
	 * @param name a level name such as "debug"
	 * @return the level, or {@link #INFO} when the name is null, blank or unknown
	 */
	public static LogLevel forName(String name) {
		if (name != null) {
			// Locale.ROOT keeps the upper-casing independent of the default locale; under a
			// Turkish locale "info" would otherwise not become "INFO".
			String key = name.trim().toUpperCase(Locale.ROOT);
			for (LogLevel level : values()) {
				if (level.name().equals(key)) {
					return level;
				}
			}
		}
		// Null, blank and unknown names all fall back to INFO.
		return INFO;
	}
}
