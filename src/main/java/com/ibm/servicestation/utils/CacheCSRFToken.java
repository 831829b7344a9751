package com.ibm.servicestation.utils;

import java.io.Serializable;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The CSRF tokens issued to one HTTP session (kept as a session attribute). A token is valid
 * from {@link #put(String)} until it is removed or {@value #EXPIRY_MILLIS} milliseconds have
 * passed.
 */
public class CacheCSRFToken implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Life time of a token: 30 minutes. */
	public static final long EXPIRY_MILLIS = 30L * 60L * 1000L;

	/** Random bytes per token (256 bits). */
	private static final int TOKEN_BYTES = 32;

	private static final SecureRandom RANDOM = new SecureRandom();

	/** Token to the time it was put, in milliseconds. */
	private final Map<String, Long> tokens = new ConcurrentHashMap<String, Long>();

	/**
	 * @return a new random token made of URL-safe characters
	 */
	public static String generateRandomCSRFToken() {
		byte[] bytes = new byte[TOKEN_BYTES];
		RANDOM.nextBytes(bytes);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
	}

	/**
	 * @param token a token sent by the client, may be null
	 * @return true if the token was issued and has not expired nor been removed
	 */
	public boolean get(String token) {
		if (token == null) {
			return false;
		}
		Long created = tokens.get(token);
		if (created == null) {
			return false;
		}
		if (isExpired(created, System.currentTimeMillis())) {
			tokens.remove(token);
			return false;
		}
		return true;
	}

	/** Records a newly issued token. */
	public void put(String token) {
		if (token != null) {
			tokens.put(token, System.currentTimeMillis());
		}
	}

	/** Forgets a token, e.g. once it has been used. */
	public void remove(String token) {
		if (token != null) {
			tokens.remove(token);
		}
	}

	/** Forgets all expired tokens. */
	public void removeExpired() {
		long now = System.currentTimeMillis();
		tokens.values().removeIf(created -> isExpired(created, now));
	}

	private static boolean isExpired(long created, long now) {
		return now - created > EXPIRY_MILLIS;
	}
}
