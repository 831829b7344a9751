package com.ibm.servicestation.utils;

/**
 * IPv4 address helpers.
 */
public final class IPUtils {

	private IPUtils() {
	}

	/**
	 * Converts a dotted IPv4 address to its 32-bit value, e.g. "10.0.0.1" gives 167772161.
	 *
	 * @param ip the address, surrounding blanks allowed
	 * @return the value, 0 to 4294967295
	 * @throws IllegalArgumentException if the text is not a dotted IPv4 address
	 */
	public static long ipToLong(String ip) {
		if (ip == null) {
			throw new IllegalArgumentException("No IPv4 address"); //$NON-NLS-1$
		}
		String[] parts = ip.trim().split("\\.", -1); //$NON-NLS-1$
		if (parts.length != 4) {
			throw new IllegalArgumentException("Not an IPv4 address: " + ip); //$NON-NLS-1$
		}
		long value = 0;
		for (String part : parts) {
			int octet;
			try {
				octet = Integer.parseInt(part);
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException("Not an IPv4 address: " + ip, e); //$NON-NLS-1$
			}
			if (octet < 0 || octet > 255 || part.isEmpty() || !Character.isDigit(part.charAt(0))) {
				throw new IllegalArgumentException("Not an IPv4 address: " + ip); //$NON-NLS-1$
			}
			value = (value << 8) | octet;
		}
		return value;
	}
}
