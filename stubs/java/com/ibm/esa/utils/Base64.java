// Small stand-in for outside code that is not available: the platform's Base64 helper, handing
// on to java.util.Base64.
package com.ibm.esa.utils;

/**
 * Base64 decoding.
 */
public final class Base64 {

	private Base64() {
	}

	/**
	 * Decodes Base64 text, also in its URL-safe alphabet ('-' and '_'); line separators and other
	 * characters outside the alphabet are ignored.
	 *
	 * @param text the encoded text
	 * @return the decoded bytes
	 * @throws IllegalArgumentException if the text is not valid Base64
	 */
	public static byte[] decode(String text) {
		return java.util.Base64.getMimeDecoder().decode(text.replace('-', '+').replace('_', '/'));
	}
}
