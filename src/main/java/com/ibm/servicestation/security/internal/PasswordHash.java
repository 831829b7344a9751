package com.ibm.servicestation.security.internal;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.KeySpec;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Salted password hashes as the user store keeps them: PBKDF2 with HMAC-SHA256, written as
 * <code>pbkdf2-sha256$&lt;iterations&gt;$&lt;salt&gt;$&lt;hash&gt;</code> (salt and hash in Base64).
 */
final class PasswordHash {

	private static final String SCHEME = "pbkdf2-sha256"; //$NON-NLS-1$

	private static final String ALGORITHM = "PBKDF2WithHmacSHA256"; //$NON-NLS-1$

	private static final String SEPARATOR = "$"; //$NON-NLS-1$

	private static final int ITERATIONS = 100000;

	private static final int SALT_BYTES = 16;

	private static final int HASH_BITS = 256;

	/**
	 * One shared instance; SecureRandom may be used by several threads at once.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	private PasswordHash() {
	}

	/**
	 * @param password the plain password, not null
	 * @return the encoded hash of the password with a new random salt
	 */
	static String encode(String password) {
		byte[] salt = new byte[SALT_BYTES];
		RANDOM.nextBytes(salt);
		Base64.Encoder b64 = Base64.getEncoder();
		// For example "pbkdf2-sha256$100000$" followed by 24 Base64 characters of salt, then "$"
		// and 44 characters of hash. The Base64 alphabet has no '$', so matches() can split on it.
		return SCHEME + SEPARATOR + ITERATIONS + SEPARATOR + b64.encodeToString(salt) + SEPARATOR
				+ b64.encodeToString(derive(password, salt, ITERATIONS, HASH_BITS));
	}

	/**
	 * @param password the plain password to check, may be null
	 * @param encoded a hash made by {@link #encode(String)}, may be null
	 * @return whether the password is the one the hash was made from; false for a null or malformed hash
	 */
	static boolean matches(String password, String encoded) {
		if (password == null || encoded == null) {
			return false;
		}
		String[] parts = encoded.split("\\$"); //$NON-NLS-1$
		// split drops trailing empty strings, so a hash ending in "$" has fewer than four parts
		// and is refused.
		if (parts.length != 4 || !SCHEME.equals(parts[0])) {
			return false;
		}
		try {
			// Iterations and length come from the stored hash. Existing hashes therefore keep
			// verifying after ITERATIONS or HASH_BITS change, and only new hashes use the new
			// values.
			int iterations = Integer.parseInt(parts[1]);
			byte[] salt = Base64.getDecoder().decode(parts[2]);
			byte[] expected = Base64.getDecoder().decode(parts[3]);
			byte[] actual = derive(password, salt, iterations, expected.length * 8);
			// Compares in time independent of where the bytes differ, so the timing does not
			// reveal how much of the hash matched.
			return MessageDigest.isEqual(expected, actual);
		} catch (IllegalArgumentException e) {
			// Covers a non-numeric iteration count, bad Base64, and a zero or negative count,
			// length or empty salt that PBEKeySpec refuses.
			return false;
		}
	}

	private static byte[] derive(String password, byte[] salt, int iterations, int bits) {
		KeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, bits);
		try {
			return SecretKeyFactory.getInstance(ALGORITHM).generateSecret(spec).getEncoded();
		} catch (GeneralSecurityException e) {
			// Unchecked and not caught by matches(), so a missing algorithm fails every call
			// instead of looking like a wrong password.
			throw new IllegalStateException(ALGORITHM, e);
		}
	}
}
