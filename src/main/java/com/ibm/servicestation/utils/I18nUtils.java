package com.ibm.servicestation.utils;

import com.ibm.servicestation.logging.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.invoke.MethodHandles;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * Helpers for the translated labels of the user interface.
 */
public final class I18nUtils {

	private static final Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	/** The English label files searched by {@link #resolveI18nLabelByMessage(String)}. */
	private static final String[] LABEL_RESOURCES = {
		"/app/i18n/ui/messages_en_US.properties", //$NON-NLS-1$
		"/app/i18n/help/messages_en_US.properties", //$NON-NLS-1$
		"/com/ibm/servicestation/web/I18N.properties", //$NON-NLS-1$
	};

	private static final String PROPERTIES_SUFFIX = ".properties"; //$NON-NLS-1$

	/** The locale used for each language the user interface is translated to. */
	private static final Map<String, Locale> DEFAULT_LOCALES = new HashMap<String, Locale>();
	static {
		for (Locale l : new Locale[] { Locale.US, Locale.GERMANY, Locale.FRANCE, Locale.ITALY, Locale.JAPAN,
				Locale.KOREA, Locale.SIMPLIFIED_CHINESE, new Locale("es", "ES"), //$NON-NLS-1$ //$NON-NLS-2$
				new Locale("pt", "BR"), new Locale("cs", "CZ"), new Locale("hu", "HU"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
				new Locale("pl", "PL"), new Locale("ru", "RU") }) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			DEFAULT_LOCALES.put(l.getLanguage(), l);
		}
	}

	/** English text to label name, built on first use. */
	private static volatile Map<String, String> labelsByText;

	private I18nUtils() {
	}

	/**
	 * Finds the label whose English text is the given message, so that the message can be shown
	 * translated, e.g. "Data collection" gives the name of the label with that text.
	 *
	 * @param message an English message, e.g. a job name
	 * @return the label name; the very same message object when no label has that text (callers
	 *         compare with ==); null for null
	 */
	public static String resolveI18nLabelByMessage(String message) {
		if (message == null) {
			return null;
		}
		String label = getLabelsByText().get(message.trim());
		return label != null ? label : message;
	}

	/**
	 * The name of a locale's properties resource, e.g. ("/app/i18n/ui/messages", de_DE) gives
	 * "/app/i18n/ui/messages_de_DE.properties".
	 *
	 * @param baseName the resource name without locale and suffix
	 * @param locale the locale
	 * @return the resource name
	 */
	public static String resolveNameProperties(String baseName, Locale locale) {
		String suffix = locale == null || locale.toString().isEmpty() ? "" : "_" + locale; //$NON-NLS-1$ //$NON-NLS-2$
		return baseName + suffix + PROPERTIES_SUFFIX;
	}

	/**
	 * The locale whose translation is used for a locale's language, whatever its country: e.g.
	 * de_AT gives de_DE, en_GB gives en_US. Chinese of Taiwan and Hong Kong gives zh_TW, other
	 * Chinese zh_CN.
	 *
	 * @param locale the requested locale
	 * @return the locale of the translation; en_US for a null locale or a language without one
	 */
	public static Locale getDefaultLocaleByLanguage(Locale locale) {
		if (locale == null) {
			return Locale.US;
		}
		String language = locale.getLanguage();
		if (Locale.CHINESE.getLanguage().equals(language)) {
			String country = locale.getCountry();
			return "TW".equals(country) || "HK".equals(country) ? Locale.TRADITIONAL_CHINESE : Locale.SIMPLIFIED_CHINESE; //$NON-NLS-1$ //$NON-NLS-2$
		}
		Locale l = DEFAULT_LOCALES.get(language);
		return l != null ? l : Locale.US;
	}

	private static Map<String, String> getLabelsByText() {
		Map<String, String> map = labelsByText;
		if (map == null) {
			synchronized (I18nUtils.class) {
				map = labelsByText;
				if (map == null) {
					map = loadLabelsByText();
					labelsByText = map;
				}
			}
		}
		return map;
	}

	/**
	 * Reads the label files. When several labels have the same text, a name starting with
	 * "label" is preferred, then the first name in alphabetical order.
	 */
	private static Map<String, String> loadLabelsByText() {
		Map<String, String> map = new HashMap<String, String>();
		for (String resource : LABEL_RESOURCES) {
			Properties props = new Properties();
			try (InputStream in = I18nUtils.class.getResourceAsStream(resource)) {
				if (in == null) {
					continue;
				}
				props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
			} catch (IOException | IllegalArgumentException e) {
				logger.error("Cannot read " + resource, e); //$NON-NLS-1$
				continue;
			}
			for (String name : props.stringPropertyNames()) {
				String text = props.getProperty(name).trim();
				if (text.isEmpty()) {
					continue;
				}
				String known = map.get(text);
				if (known == null || isBetter(name, known)) {
					map.put(text, name);
				}
			}
		}
		return Collections.unmodifiableMap(map);
	}

	private static boolean isBetter(String name, String known) {
		boolean label = name.startsWith("label"); //$NON-NLS-1$
		boolean knownLabel = known.startsWith("label"); //$NON-NLS-1$
		if (label != knownLabel) {
			return label;
		}
		return name.compareTo(known) < 0;
	}
}
