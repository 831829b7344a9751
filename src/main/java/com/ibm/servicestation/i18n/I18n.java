package com.ibm.servicestation.i18n;

import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.security.UserContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.invoke.MethodHandles;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Resolves UI message labels (keys of the {@code /app/i18n/ui/messages_<locale>.properties} resources) to text.
 * Lookup order: the locale's language and country, its language only, then {@code en_US}; a label found in
 * none of them resolves to the label itself.
 */
public final class I18n {

	private static final Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	private static final String BASE = "/app/i18n/ui/messages"; //$NON-NLS-1$

	private static final String SUFFIX = ".properties"; //$NON-NLS-1$

	private static final String DEFAULT_LOCALE = "en_US"; //$NON-NLS-1$

	/** Loaded resources by locale suffix; a resource that does not exist maps to empty properties. */
	private static final Map<String, Properties> CACHE = new ConcurrentHashMap<>();

	private I18n() {
	}

	/**
	 * Resolves a label in the locale of the current thread ({@link UserContext#getLocale()}).
	 *
	 * @param key the label
	 * @return the text, the label itself if it is unknown, or null for a null label
	 */
	public static String bind(String key) {
		return bind(UserContext.getLocale(), key, (Object[]) null);
	}

	/**
	 * Resolves a label and substitutes {@code {0}}, {@code {1}}, ... with the bindings (java.text.MessageFormat).
	 *
	 * @param locale the locale, null for the default locale
	 * @param key the label
	 * @param bindings values for the placeholders, may be null
	 * @return the text, the label itself if it is unknown, or null for a null label
	 */
	public static String bind(Locale locale, String key, Object... bindings) {
		if (key == null) {
			return null;
		}
		// A null locale means the JVM default, not the thread's UserContext locale.
		Locale loc = (locale != null) ? locale : Locale.getDefault();
		String text = lookup(loc, key);
		if (text == null) {
			text = key;
		}
		// Without bindings the text is returned as stored, so quotes and braces are not
		// interpreted by MessageFormat.
		if (bindings == null || bindings.length == 0) {
			return text;
		}
		try {
			// With bindings, single quotes in the text must be doubled to appear. A bad pattern or
			// argument throws IllegalArgumentException, and then the unformatted text is returned.
			return new MessageFormat(text, loc).format(bindings);
		} catch (IllegalArgumentException e) {
			logger.debug("Cannot format message " + key + ": " + e); //$NON-NLS-1$ //$NON-NLS-2$
			return text;
		}
	}

	private static String lookup(Locale locale, String key) {
		// For de_DE the candidates are "de_DE", then "de", then "en_US". A locale without a
		// country yields "de_", which is skipped, as are "_" and "" for an empty language.
		String[] candidates = {
				locale.getLanguage() + '_' + locale.getCountry(),
				locale.getLanguage(),
				DEFAULT_LOCALE };
		for (String suffix : candidates) {
			if (suffix.isEmpty() || suffix.endsWith("_")) { //$NON-NLS-1$
				continue;
			}
			String text = load(suffix).getProperty(key);
			if (text != null) {
				return text;
			}
		}
		return null;
	}

	private static Properties load(String suffix) {
		// Each suffix is read once. A missing resource is cached as empty properties, and after a
		// read failure whatever was read is cached, so neither is retried.
		return CACHE.computeIfAbsent(suffix, s -> {
			Properties props = new Properties();
			String resource = BASE + '_' + s + SUFFIX;
			try (InputStream in = I18n.class.getResourceAsStream(resource)) {
				if (in != null) {
					// Read as UTF-8. Properties.load(InputStream) would assume ISO-8859-1.
					props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
				}
			} catch (IOException | IllegalArgumentException e) {
				logger.warn("Cannot read message resource " + resource, e); //$NON-NLS-1$
			}
			return props;
		});
	}
}
