/*
 * Checks credentials by handing each one to the bound discovery server as a protocol name, the
 * device address and a map of secrets keyed by the server's constants. Every public check builds
 * that map and ends in test(), which asks the server to try the login. verifyCredentials only
 * picks between the Windows and SSH checks. The server reference is set and cleared by the service
 * binding methods, and while it is unbound every check returns false without contacting the
 * device.
 */
package com.ibm.servicestation.credentials.internal;

import com.ibm.servicestation.credentials.ICredentialsTest;
import com.ibm.servicestation.discovery.IDiscoveryServer;
import com.ibm.servicestation.logging.Log;

import java.lang.invoke.MethodHandles;
import java.util.HashMap;
import java.util.Map;

/**
 * Tests credentials by having the discovery server try the login on the device, as discovery
 * would. Without a discovery server every test fails.
 */
public class CredentialsTest implements ICredentialsTest {

	private static final Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	/** Authentication type of a login with a private key. */
	private static final String AUTH_TYPE_PKI = "authType_pki"; //$NON-NLS-1$

	/** Credential type of a Windows login. */
	private static final String WINDOWS_HOST_AUTH = "WindowsHostAuth"; //$NON-NLS-1$

	private volatile IDiscoveryServer server;

	protected void setServer(IDiscoveryServer server) {
		this.server = server;
	}

	/**
	 * A new server may be bound before the old one is unbound, so the field is cleared only if it
	 * still holds the server being removed.
	 */
	protected void unsetServer(IDiscoveryServer server) {
		if (this.server == server) {
			this.server = null;
		}
	}

	@Override
	public boolean testSnmpV1Credentials(String communityString, String ipAddress) {
		Map<String, String> secrets = new HashMap<>();
		secrets.put(IDiscoveryServer.SECRET_COMMUNITY, communityString);
		return test(IDiscoveryServer.PROTOCOL_SNMP, ipAddress, secrets);
	}

	@Override
	public boolean testSnmpV3Credentials(String user, String password, String privatePassword, String authenticationProtocol,
			String ipAddress) {
		Map<String, String> secrets = new HashMap<>();
		secrets.put(IDiscoveryServer.SECRET_USER, user);
		secrets.put(IDiscoveryServer.SECRET_PASSWORD, password);
		secrets.put(IDiscoveryServer.SECRET_PRIVACY_PASSWORD, privatePassword);
		secrets.put(IDiscoveryServer.SECRET_AUTH_PROTOCOL, authenticationProtocol);
		return test(IDiscoveryServer.PROTOCOL_SNMPV3, ipAddress, secrets);
	}

	@Override
	public boolean verifyCredentials(String user, String password, String sshKeyPath, String ipAddress, String credentialType,
			String authType) {
		// Windows is chosen only on an exact match, so a null or any other credential type falls
		// through to the SSH check.
		if (WINDOWS_HOST_AUTH.equals(credentialType)) {
			return verifyDynamicWindowsCredentials(user, password, ipAddress);
		}
		return verifyDynamicSshCredentials(user, password, sshKeyPath, ipAddress, authType);
	}

	@Override
	public boolean verifyDynamicSshCredentials(String user, String password, String keyPath, String ipAddress, String authType) {
		Map<String, String> secrets = new HashMap<>();
		secrets.put(IDiscoveryServer.SECRET_USER, user);
		secrets.put(IDiscoveryServer.SECRET_PASSWORD, password);
		// The key file is added only when a path is given and the authentication type starts with
		// the key prefix; otherwise it is a password login. The password is sent either way, since
		// it doubles as the key's passphrase.
		if (keyPath != null && authType != null && authType.startsWith(AUTH_TYPE_PKI)) {
			secrets.put(IDiscoveryServer.SECRET_KEY_FILE, keyPath);
		}
		return test(IDiscoveryServer.PROTOCOL_SSH, ipAddress, secrets);
	}

	@Override
	public boolean verifyDynamicVmwareCredentials(String user, String password, String ipAddress) {
		Map<String, String> secrets = new HashMap<>();
		secrets.put(IDiscoveryServer.SECRET_USER, user);
		secrets.put(IDiscoveryServer.SECRET_PASSWORD, password);
		return test(IDiscoveryServer.PROTOCOL_VMWARE, ipAddress, secrets);
	}

	@Override
	public boolean verifyDynamicWindowsCredentials(String user, String password, String ipAddress) {
		Map<String, String> secrets = new HashMap<>();
		secrets.put(IDiscoveryServer.SECRET_USER, user);
		secrets.put(IDiscoveryServer.SECRET_PASSWORD, password);
		return test(IDiscoveryServer.PROTOCOL_WINDOWS, ipAddress, secrets);
	}

	private boolean test(String protocol, String address, Map<String, String> secrets) {
		// The field is read once into a local, so an unbinding after the null check cannot null
		// the server before testLogin is called.
		IDiscoveryServer current = server;
		if (current == null) {
			logger.error("No discovery server: the " + protocol + " login to " + address + " is not tested"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			return false;
		}
		boolean accepted = current.testLogin(protocol, address, secrets);
		logger.info("Credential test (" + protocol + ") of " + secrets.get(IDiscoveryServer.SECRET_USER) + " at " + address //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+ (accepted ? " accepted" : " refused")); //$NON-NLS-1$ //$NON-NLS-2$
		return accepted;
	}
}
