package com.ibm.servicestation.utils;

/**
 * String helpers.
 */
public final class StringHelper {

	private StringHelper() {
	}

	/**
	 * Gathers strings into a new array, e.g. the arguments of a translatable message. Null
	 * strings become empty strings.
	 *
	 * @param values the strings; a null array gives an empty array
	 * @return a new array
	 */
	public static String[] strToArray(String... values) {
		if (values == null) {
			return new String[0];
		}
		String[] result = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			// Null elements become "", so the result holds no nulls.
			result[i] = values[i] == null ? "" : values[i]; //$NON-NLS-1$
		}
		return result;
	}

	/**
	 * @return true if the string is null or has no characters
	 */
	public static boolean isEmpty(String s) {
		// A string of blanks is not empty here: " " gives false.
		return s == null || s.isEmpty();
	}

	/**
	 * Joins the string forms of objects, e.g. {@code concat(new Object[] {"a", 1}, ",")} gives
	 * "a,1".
	 *
	 * @param values the objects; null gives an empty string
	 * @param separator put between two values
	 * @return the joined text
	 */
	public static String concat(Object[] values, String separator) {
		if (values == null) {
			return ""; //$NON-NLS-1$
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			if (i > 0) {
				sb.append(separator);
			}
			// A null element is written as "null", and so is a null separator.
			sb.append(values[i]);
		}
		return sb.toString();
	}
}
