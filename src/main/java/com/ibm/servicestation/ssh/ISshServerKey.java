package com.ibm.servicestation.ssh;

/**
 * The SSH server key pair of the appliance, published as a service.
 */
public interface ISshServerKey {

	/**
	 * Name of the user on whose behalf the current thread works with the key; recorded in the
	 * audit log when a key is generated. Callers set it before and remove it after the call.
	 */
	ThreadLocal<String> USER_THREAD_LOCAL = new ThreadLocal<>();
}
