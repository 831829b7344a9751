package com.ibm.servicestation.credentials;

/**
 * Service that checks credentials against a real device before they are saved. Each method
 * returns true when the device accepted the credential, false when it refused it or could not
 * be reached.
 */
public interface ICredentialsTest {

	/**
	 * @param communityString the SNMP v1/v2c community
	 * @param ipAddress       the device address
	 */
	boolean testSnmpV1Credentials(String communityString, String ipAddress);

	/**
	 * @param user                   the SNMP v3 user
	 * @param password               the authentication password
	 * @param privatePassword        the privacy password
	 * @param authenticationProtocol the authentication protocol (for example MD5 or SHA)
	 * @param ipAddress              the device address
	 */
	boolean testSnmpV3Credentials(String user, String password, String privatePassword, String authenticationProtocol,
			String ipAddress);

	/**
	 * Checks a host login (SSH, or Windows for a Windows credential type).
	 *
	 * @param user           the user name
	 * @param password       the password, or the passphrase of the key
	 * @param sshKeyPath     the path of a private key file, null for password login
	 * @param ipAddress      the host address
	 * @param credentialType the credential type, "HostAuth" or "WindowsHostAuth"
	 * @param authType       the authentication type ("authType_pki" for a key)
	 */
	boolean verifyCredentials(String user, String password, String sshKeyPath, String ipAddress, String credentialType,
			String authType);

	/**
	 * Checks an SSH login of a dynamic scope set (HMC, VIOS, AIX or Linux host).
	 *
	 * @param user      the user name
	 * @param password  the password, or the passphrase of the key
	 * @param keyPath   the path of a private key file, null for password login
	 * @param ipAddress the host address
	 * @param authType  the authentication type ("authType_pki" for a key)
	 */
	boolean verifyDynamicSshCredentials(String user, String password, String keyPath, String ipAddress, String authType);

	/**
	 * Checks a login to a VMware server.
	 *
	 * @param user      the user name
	 * @param password  the password
	 * @param ipAddress the server address
	 */
	boolean verifyDynamicVmwareCredentials(String user, String password, String ipAddress);

	/**
	 * Checks a Windows login.
	 *
	 * @param user      the user name
	 * @param password  the password
	 * @param ipAddress the host address
	 */
	boolean verifyDynamicWindowsCredentials(String user, String password, String ipAddress);
}
