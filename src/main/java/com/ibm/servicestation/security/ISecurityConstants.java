package com.ibm.servicestation.security;

/**
 * Constants of the security package; currently an empty marker implemented by the login controller.
 */
public interface ISecurityConstants {
	// no constants
}
