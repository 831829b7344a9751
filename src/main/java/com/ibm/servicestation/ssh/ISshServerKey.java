package com.ibm.servicestation.ssh;

import java.io.File;
import java.io.IOException;

/**
 * The SSH server key pair of the appliance, published as a service.
 */
public interface ISshServerKey {

	/**
	 * Name of the user on whose behalf the current thread works with the key; recorded in the
	 * audit log when a key is generated. Callers set it before and remove it after the call.
	 */
	ThreadLocal<String> USER_THREAD_LOCAL = new ThreadLocal<>();

	/**
	 * Generates a new key pair and stores it in place of the current one, which is kept if the
	 * generation fails.
	 *
	 * @param passphrase the passphrase protecting the private key; empty for none
	 * @throws IOException if the key pair could not be generated or stored
	 */
	void generate(String passphrase) throws IOException;

	/**
	 * @return the content of the stored public key, or null if no key is stored
	 * @throws IOException if the key cannot be read
	 */
	byte[] getPublicKey() throws IOException;

	/**
	 * @return the file of the private key (whether it exists or not)
	 */
	File getPrivateKeyFile();

	/**
	 * @return true if a key pair is stored
	 */
	boolean isStored();
}
