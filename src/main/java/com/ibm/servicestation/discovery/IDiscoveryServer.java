package com.ibm.servicestation.discovery;

import com.ibm.servicestation.model.AccessEntry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * The discovery server: the engine that examines the machines of the network, registered as a
 * service. The appliance tells it which addresses to discover with which credentials and sensors
 * and records what it answers; the server keeps its own logs (connection tracker, sensor logs)
 * under the run id.
 */
public interface IDiscoveryServer {

	/** Family of the jobs that work on the discovery server or its database. */
	String JOB_FAMILY = "com.ibm.servicestation.discovery.server"; //$NON-NLS-1$

	/** Protocol of {@link #testLogin}: an SSH login (user, password, or key and passphrase). */
	String PROTOCOL_SSH = "ssh"; //$NON-NLS-1$

	/** Protocol of {@link #testLogin}: a Windows login (user, password). */
	String PROTOCOL_WINDOWS = "windows"; //$NON-NLS-1$

	/** Protocol of {@link #testLogin}: a VMware server login (user, password). */
	String PROTOCOL_VMWARE = "vmware"; //$NON-NLS-1$

	/** Protocol of {@link #testLogin}: SNMP v1/v2c (community). */
	String PROTOCOL_SNMP = "snmp"; //$NON-NLS-1$

	/** Protocol of {@link #testLogin}: SNMP v3 (user, password, privacy password, protocol). */
	String PROTOCOL_SNMPV3 = "snmpv3"; //$NON-NLS-1$

	/** Secret of {@link #testLogin}: the user name. */
	String SECRET_USER = "user"; //$NON-NLS-1$

	/** Secret of {@link #testLogin}: the password, or the passphrase of a key. */
	String SECRET_PASSWORD = "password"; //$NON-NLS-1$

	/** Secret of {@link #testLogin}: the path of a private key file. */
	String SECRET_KEY_FILE = "keyFile"; //$NON-NLS-1$

	/** Secret of {@link #testLogin}: the SNMP community. */
	String SECRET_COMMUNITY = "community"; //$NON-NLS-1$

	/** Secret of {@link #testLogin}: the SNMP v3 privacy password. */
	String SECRET_PRIVACY_PASSWORD = "privacyPassword"; //$NON-NLS-1$

	/** Secret of {@link #testLogin}: the SNMP v3 authentication protocol. */
	String SECRET_AUTH_PROTOCOL = "authProtocol"; //$NON-NLS-1$

	/**
	 * @return the id of this server, recorded with each run
	 */
	String getServerId();

	/**
	 * Discovers addresses.
	 *
	 * @param runId       the run id the server files its logs under
	 * @param targets     the addresses, each with the scope set it comes from
	 * @param credentials the credentials to try, in the order to try them; a credential
	 *                    restricted to a scope set is only tried on the addresses of that set
	 * @param sensors     the names of the sensors the run's profile enables
	 * @param monitor     a progress monitor, may be null
	 * @return one result per target, in the same order
	 * @throws IOException when the server cannot run the discovery
	 */
	List<Endpoint> discover(String runId, List<Target> targets, List<AccessEntry> credentials, Collection<String> sensors,
			IProgressMonitor monitor) throws IOException;

	/**
	 * Tries one login.
	 *
	 * @param protocol one of the PROTOCOL_ constants
	 * @param address  the IP address of the device
	 * @param secrets  the SECRET_ values the protocol needs
	 * @return true when the device accepted the login
	 */
	boolean testLogin(String protocol, String address, Map<String, String> secrets);

	/**
	 * An address to discover.
	 */
	final class Target {

		/**
		 * Both fields are set once in the constructor, so a target never changes after it is
		 * built; null is not rejected.
		 */
		private final String address;
		private final String scopeSetPid;

		/**
		 * @param address     an IP address
		 * @param scopeSetPid the PID of the scope set the address belongs to
		 */
		public Target(String address, String scopeSetPid) {
			this.address = address;
			this.scopeSetPid = scopeSetPid;
		}

		public String getAddress() {
			return address;
		}

		public String getScopeSetPid() {
			return scopeSetPid;
		}

		@Override
		public String toString() {
			// Gives the address and the scope set PID joined by '@', with "null" in place of a
			// missing part.
			return address + "@" + scopeSetPid; //$NON-NLS-1$
		}
	}

	/**
	 * The log of one sensor run on an address.
	 */
	final class SensorLog {

		/**
		 * All three values are fixed by the constructor.
		 */
		private final String sensorName;
		private final String status;
		private final String text;

		/**
		 * @param sensorName the sensor
		 * @param status     the outcome
		 * @param text       the text of the log
		 */
		public SensorLog(String sensorName, String status, String text) {
			this.sensorName = sensorName;
			this.status = status;
			this.text = text;
		}

		public String getSensorName() {
			return sensorName;
		}

		public String getStatus() {
			return status;
		}

		public String getText() {
			return text;
		}
	}

	/**
	 * What the server found at one address.
	 */
	final class Endpoint {

		private final Target target;
		/**
		 * Stays false until the server calls setReached(true), so a fresh endpoint counts as not
		 * reached.
		 */
		private boolean reached;
		/**
		 * The collections below are final and created empty, so their getters never return null.
		 * The server fills them in place through those getters, since there are no setters for
		 * them.
		 */
		private final List<Integer> openPorts = new ArrayList<>();
		private final List<String> triedCredentials = new ArrayList<>();
		/**
		 * Stays null while no credential has logged in.
		 */
		private String successfulCredential;
		private String className;
		private String name;
		/**
		 * The linked maps keep the order in which the server adds the attributes and the managed
		 * kinds.
		 */
		private final Map<String, String> properties = new LinkedHashMap<>();
		private final List<SensorLog> sensorLogs = new ArrayList<>();
		private final Map<String, List<String>> managedAddresses = new LinkedHashMap<>();

		/**
		 * @param target the address examined
		 */
		public Endpoint(Target target) {
			// Only the target is fixed here. All findings start empty, false or null, and the
			// server fills them in.
			this.target = target;
		}

		public Target getTarget() {
			return target;
		}

		/**
		 * @return true when the address answered on at least one port
		 */
		public boolean isReached() {
			return reached;
		}

		public void setReached(boolean reached) {
			this.reached = reached;
		}

		/**
		 * @return the open TCP ports found, ascending; modifiable
		 */
		public List<Integer> getOpenPorts() {
			// This returns the list itself, not a copy, so additions go straight into this
			// endpoint.
			return openPorts;
		}

		/**
		 * @return the names of the credentials tried, in order; modifiable
		 */
		public List<String> getTriedCredentials() {
			return triedCredentials;
		}

		/**
		 * @return the name of the credential that logged in, or null when none did
		 */
		public String getSuccessfulCredential() {
			return successfulCredential;
		}

		public void setSuccessfulCredential(String successfulCredential) {
			this.successfulCredential = successfulCredential;
		}

		/**
		 * @return the inventory class of what was found, or null when nothing was identified
		 */
		public String getClassName() {
			return className;
		}

		public void setClassName(String className) {
			this.className = className;
		}

		/**
		 * @return the name of what was found (its host name), or null
		 */
		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		/**
		 * @return the attributes of what was found; modifiable
		 */
		public Map<String, String> getProperties() {
			return properties;
		}

		/**
		 * @return the logs of the sensors run on the address; modifiable
		 */
		public List<SensorLog> getSensorLogs() {
			return sensorLogs;
		}

		/**
		 * @return for a management server (HMC, VMware server): the addresses of the systems it
		 *         manages by kind ("aix", "linux", "vios", "windows"); modifiable
		 */
		public Map<String, List<String>> getManagedAddresses() {
			return managedAddresses;
		}
	}
}
