// Plain stand-in for the discovery server that examines the machines of the network (the real one can't be had): it contacts no machine; the network it "sees" is the device list in its etc folder.
package com.ibm.servicestation.discovery.standin;

import com.ibm.servicestation.discovery.IDiscoveryServer;
import com.ibm.servicestation.discovery.ScopeSetSshKeyManager;
import com.ibm.servicestation.discovery.SensorProperties;
import com.ibm.servicestation.discovery.SensorProperties.SensorProperty;
import com.ibm.servicestation.model.AccessEntry;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;

/**
 * Answers for the discovery server from a list of devices, {@value #DEVICES_FILE}, a properties
 * file of entries <code>device.&lt;address&gt;.&lt;key&gt;</code>:
 * <ul>
 * <li><code>type</code>: linux, aix, windows, vios, hmc, vmware, snmp or storage (required);</li>
 * <li><code>hostname</code>: the name the device reports;</li>
 * <li><code>ports</code>: its open TCP ports, comma separated (161 stands for SNMP);</li>
 * <li><code>logins</code>: the logins it accepts, "user:password" separated by blanks, "user:*"
 * for a login with any readable private key (SSH for unix systems, HMC and VIOS, Windows logins
 * for Windows, the web service for VMware);</li>
 * <li><code>communities</code>: its SNMP v1/v2c communities, comma separated;
 * <code>snmpv3</code>: "user:authpassword:privpassword" entries separated by blanks;</li>
 * <li><code>manages</code>: for an HMC or VMware server, "kind:address" entries separated by
 * blanks (kind aix, linux, vios or windows);</li>
 * <li>any other key: an attribute of the discovered object.</li>
 * </ul>
 * An address without an entry does not answer. A port scan tries ports 22, 135, 161, 443, 445 and
 * those of the SMI-S providers in the sensor settings. A run writes the server's connection tracker
 * log (<code>log/tracker/tracker_&lt;run id&gt;.xml</code>) and sensor logs
 * (<code>log/sensors/&lt;run id&gt;/</code>) below {@value #SERVER_HOME}, in the formats the
 * appliance reads.
 */
public class DiscoveryServer implements IDiscoveryServer {

	/** Home of the discovery server. */
	public static final String SERVER_HOME = "/opt/ibm/taddm/dist"; //$NON-NLS-1$

	/** The devices this stand-in answers for. */
	public static final String DEVICES_FILE = SERVER_HOME + "/etc/standin-devices.properties"; //$NON-NLS-1$

	/** The ports a port scan tries besides those of the SMI-S providers (from the sensor settings). */
	private static final List<Integer> BASE_PORTS = Arrays.asList(22, 135, 161, 443, 445);

	private static final int SSH_PORT = 22;
	private static final int WINDOWS_PORT = 135;
	private static final int SNMP_PORT = 161;
	private static final int HTTPS_PORT = 443;

	private static final String PING = "PingSensor"; //$NON-NLS-1$
	private static final String PORT = "PortSensor"; //$NON-NLS-1$
	private static final String SESSION = "SessionSensor"; //$NON-NLS-1$

	/** Per device type: the sensor that identifies it, the class of what it finds. */
	private static final Map<String, String[]> TYPES = new LinkedHashMap<>();

	static {
		TYPES.put("linux", new String[] { "LinuxComputerSystemSensor", "LinuxComputerSystem" }); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		TYPES.put("aix", new String[] { "AixComputerSystemSensor", "AixComputerSystem" }); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		TYPES.put("windows", new String[] { "WindowsComputerSystemSensor", "WindowsComputerSystem" }); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		TYPES.put("vios", new String[] { "ViosSensor", "ViosComputerSystem" }); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		TYPES.put("hmc", new String[] { "HmcSensor", "HmcComputerSystem" }); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		TYPES.put("vmware", new String[] { "VmwareSensor", "VmwareServer" }); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		TYPES.put("snmp", new String[] { "SnmpMibSensor", "SnmpDevice" }); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		TYPES.put("storage", new String[] { "StorageSmisSensor", "StorageSubsystem" }); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Override
	public String getServerId() {
		return "discovery-server-stand-in"; //$NON-NLS-1$
	}

	@Override
	public List<Endpoint> discover(String runId, List<Target> targets, List<AccessEntry> credentials, Collection<String> sensors,
			IProgressMonitor monitor) throws IOException {
		Properties devices = loadDevices();
		List<Integer> portsTested = portsTested();
		List<Endpoint> endpoints = new ArrayList<>(targets.size());
		StringBuilder tracker = new StringBuilder();
		StringBuilder ping = new StringBuilder();
		File sensorFolder = new File(SERVER_HOME + "/log/sensors/" + runId); //$NON-NLS-1$
		for (Target target : targets) {
			if (monitor != null && monitor.isCanceled()) {
				throw new OperationCanceledException();
			}
			Endpoint endpoint = new Endpoint(target);
			endpoints.add(endpoint);
			String address = target.getAddress();
			String type = device(devices, address, "type"); //$NON-NLS-1$
			if (type == null) {
				String line = "Ping failed for IP address " + address + " on all ports " + portsTested; //$NON-NLS-1$ //$NON-NLS-2$
				ping.append(stamp()).append(' ').append(line).append('\n');
				if (sensors.contains(PING)) {
					endpoint.getSensorLogs().add(new SensorLog(PING, "failed", line)); //$NON-NLS-1$
				}
				continue;
			}
			endpoint.setReached(true);
			endpoint.getOpenPorts().addAll(ports(device(devices, address, "ports"))); //$NON-NLS-1$
			String line = "Ping succeeded for IP address " + address; //$NON-NLS-1$
			ping.append(stamp()).append(' ').append(line).append('\n');
			if (sensors.contains(PING)) {
				endpoint.getSensorLogs().add(new SensorLog(PING, "success", line)); //$NON-NLS-1$
			}
			if (sensors.contains(PORT)) {
				endpoint.getSensorLogs().add(new SensorLog(PORT, "success", "Open ports of " + address + ": " + endpoint.getOpenPorts())); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			tracker.append("<portscanEntry>\n  <portsTested>").append(portsTested).append("</portsTested>\n  <ipAddress>") //$NON-NLS-1$ //$NON-NLS-2$
					.append(address).append("</ipAddress>\n"); //$NON-NLS-1$
			if (!endpoint.getOpenPorts().isEmpty()) {
				tracker.append("  <portsOpen>").append(endpoint.getOpenPorts()).append("</portsOpen>\n"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			tracker.append("</portscanEntry>\n"); //$NON-NLS-1$
			if (sensors.contains(SESSION)) {
				login(devices, type, endpoint, credentials);
				tracker.append("<connectionEntry>\n  <ipAddress>").append(address).append("</ipAddress>\n  <applicableCredentialNames>\n"); //$NON-NLS-1$ //$NON-NLS-2$
				for (String name : endpoint.getTriedCredentials()) {
					tracker.append("    <credentialName>").append(xml(name)).append("</credentialName>\n"); //$NON-NLS-1$ //$NON-NLS-2$
				}
				tracker.append("  </applicableCredentialNames>\n  <successfulCredentialName>") //$NON-NLS-1$
						.append(xml((endpoint.getSuccessfulCredential() == null) ? "" : endpoint.getSuccessfulCredential())) //$NON-NLS-1$
						.append("</successfulCredentialName>\n</connectionEntry>\n"); //$NON-NLS-1$
				endpoint.getSensorLogs().add(new SensorLog(SESSION, (endpoint.getSuccessfulCredential() != null) ? "success" : "failed", //$NON-NLS-1$ //$NON-NLS-2$
						"Credentials tried on " + address + ": " + endpoint.getTriedCredentials() + "; logged in with: " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
								+ endpoint.getSuccessfulCredential()));
				identify(devices, type, endpoint, sensors);
			}
			for (SensorLog log : endpoint.getSensorLogs()) {
				if (!PING.equals(log.getSensorName())) {
					write(new File(sensorFolder, log.getSensorName() + "-" + address + ".log"), //$NON-NLS-1$ //$NON-NLS-2$
							stamp() + " " + log.getStatus() + ": " + log.getText() + "\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				}
			}
		}
		write(new File(SERVER_HOME + "/log/tracker/tracker_" + runId + ".xml"), tracker.toString()); //$NON-NLS-1$ //$NON-NLS-2$
		write(new File(sensorFolder, PING + "-" + runId + ".log"), ping.toString()); //$NON-NLS-1$ //$NON-NLS-2$
		return endpoints;
	}

	/**
	 * Tries the credentials that apply to the address, in order, until one logs in.
	 */
	private static void login(Properties devices, String type, Endpoint endpoint, List<AccessEntry> credentials) {
		String address = endpoint.getTarget().getAddress();
		for (AccessEntry credential : credentials) {
			String restriction = credential.getScopeRestrictionPid();
			if (restriction != null && !restriction.equals(endpoint.getTarget().getScopeSetPid())) {
				continue;
			}
			String protocol = protocolOf(credential.getAuthClassSimpleName(), type, endpoint.getOpenPorts());
			if (protocol == null) {
				continue;
			}
			endpoint.getTriedCredentials().add(credential.getName());
			Map<String, String> secrets = new LinkedHashMap<>();
			secrets.put(SECRET_USER, credential.getUserName());
			secrets.put(SECRET_PASSWORD, text(credential.getProperty("password", null))); //$NON-NLS-1$
			secrets.put(SECRET_COMMUNITY, text(credential.getProperty("communitystring", null))); //$NON-NLS-1$
			secrets.put(SECRET_PRIVACY_PASSWORD, text(credential.getProperty("privpassword", null))); //$NON-NLS-1$
			if ("authType_pki".equals(credential.getProperty("authtype", null)) && credential.getScopeRestriction() != null) { //$NON-NLS-1$ //$NON-NLS-2$
				File key = ScopeSetSshKeyManager.getScopeSetPrivateKey(credential.getScopeRestriction());
				secrets.put(SECRET_KEY_FILE, (key == null) ? null : key.getPath());
			}
			if (accepts(devices, address, protocol, secrets)) {
				endpoint.setSuccessfulCredential(credential.getName());
				return;
			}
		}
	}

	/**
	 * @return the protocol a credential type logs in with on a device, or null when it does not
	 *         apply (wrong kind of device, port closed)
	 */
	private static String protocolOf(String credentialType, String deviceType, List<Integer> openPorts) {
		if ("SnmpAuth".equals(credentialType)) { //$NON-NLS-1$
			return openPorts.contains(SNMP_PORT) ? PROTOCOL_SNMP : null;
		}
		if ("SnmpV3Auth".equals(credentialType)) { //$NON-NLS-1$
			return openPorts.contains(SNMP_PORT) ? PROTOCOL_SNMPV3 : null;
		}
		if ("WindowsHostAuth".equals(credentialType)) { //$NON-NLS-1$
			return ("windows".equals(deviceType) && openPorts.contains(WINDOWS_PORT)) ? PROTOCOL_WINDOWS : null; //$NON-NLS-1$
		}
		if ("HostAuth".equals(credentialType)) { //$NON-NLS-1$
			if ("vmware".equals(deviceType)) { //$NON-NLS-1$
				return openPorts.contains(HTTPS_PORT) ? PROTOCOL_VMWARE : null;
			}
			return (!"windows".equals(deviceType) && openPorts.contains(SSH_PORT)) ? PROTOCOL_SSH : null; //$NON-NLS-1$
		}
		return null;
	}

	/**
	 * Fills in what the device's sensor finds, when the login succeeded and the profile runs it.
	 */
	private static void identify(Properties devices, String type, Endpoint endpoint, Collection<String> sensors) {
		String[] kind = TYPES.get(type);
		if (kind == null || endpoint.getSuccessfulCredential() == null || !sensors.contains(kind[0])) {
			return;
		}
		String address = endpoint.getTarget().getAddress();
		String prefix = "device." + address + "."; //$NON-NLS-1$ //$NON-NLS-2$
		endpoint.setClassName(kind[1]);
		endpoint.setName(device(devices, address, "hostname")); //$NON-NLS-1$
		for (String key : new TreeSet<>(devices.stringPropertyNames())) {
			if (key.startsWith(prefix)) {
				String name = key.substring(prefix.length());
				if (!Arrays.asList("type", "ports", "logins", "communities", "snmpv3", "manages").contains(name)) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
					endpoint.getProperties().put(name, devices.getProperty(key).trim());
				}
			}
		}
		String manages = device(devices, address, "manages"); //$NON-NLS-1$
		if (manages != null) {
			for (String entry : manages.trim().split("\\s+")) { //$NON-NLS-1$
				int colon = entry.indexOf(':');
				if (colon > 0) {
					endpoint.getManagedAddresses().computeIfAbsent(entry.substring(0, colon), k -> new ArrayList<>()).add(entry.substring(colon + 1));
				}
			}
		}
		endpoint.getSensorLogs().add(new SensorLog(kind[0], "success", //$NON-NLS-1$
				"Found " + kind[1] + " " + endpoint.getName() + " at " + address + " " + endpoint.getProperties() //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
						+ (endpoint.getManagedAddresses().isEmpty() ? "" : ", managing " + endpoint.getManagedAddresses()))); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @return the ports to scan: the base ports and the SMI-S providers' HTTP and HTTPS ports of
	 *         the sensor settings
	 */
	private static List<Integer> portsTested() {
		TreeSet<Integer> ports = new TreeSet<>(BASE_PORTS);
		SensorProperties settings = new SensorProperties();
		for (SensorProperty property : new SensorProperty[] { SensorProperty.EMC_SMIS_HTTP_PORTS, SensorProperty.EMC_SMIS_HTTPS_PORTS }) {
			String value = settings.getValueOf(property);
			ports.addAll(ports((value == null || value.isEmpty()) ? settings.getDefaultValueOf(property) : value));
		}
		return new ArrayList<>(ports);
	}

	@Override
	public boolean testLogin(String protocol, String address, Map<String, String> secrets) {
		Properties devices = loadDevices();
		String type = device(devices, address, "type"); //$NON-NLS-1$
		if (type == null) {
			return false;
		}
		List<Integer> ports = ports(device(devices, address, "ports")); //$NON-NLS-1$
		boolean reachable;
		switch (protocol) {
		case PROTOCOL_SNMP:
		case PROTOCOL_SNMPV3:
			reachable = ports.contains(SNMP_PORT);
			break;
		case PROTOCOL_WINDOWS:
			reachable = "windows".equals(type) && ports.contains(WINDOWS_PORT); //$NON-NLS-1$
			break;
		case PROTOCOL_VMWARE:
			reachable = "vmware".equals(type) && ports.contains(HTTPS_PORT); //$NON-NLS-1$
			break;
		default:
			reachable = !"windows".equals(type) && ports.contains(SSH_PORT); //$NON-NLS-1$
		}
		return reachable && accepts(devices, address, protocol, secrets);
	}

	/**
	 * @return true when the device's list holds the login
	 */
	private static boolean accepts(Properties devices, String address, String protocol, Map<String, String> secrets) {
		if (PROTOCOL_SNMP.equals(protocol)) {
			String community = secrets.get(SECRET_COMMUNITY);
			String communities = device(devices, address, "communities"); //$NON-NLS-1$
			return community != null && communities != null && Arrays.asList(communities.trim().split("\\s*,\\s*")).contains(community); //$NON-NLS-1$
		}
		String user = secrets.get(SECRET_USER);
		if (user == null) {
			return false;
		}
		if (PROTOCOL_SNMPV3.equals(protocol)) {
			String wanted = user + ":" + secrets.get(SECRET_PASSWORD) + ":" + secrets.get(SECRET_PRIVACY_PASSWORD); //$NON-NLS-1$ //$NON-NLS-2$
			return entries(device(devices, address, "snmpv3")).contains(wanted); //$NON-NLS-1$
		}
		List<String> logins = entries(device(devices, address, "logins")); //$NON-NLS-1$
		String keyFile = secrets.get(SECRET_KEY_FILE);
		if (keyFile != null) {
			return PROTOCOL_SSH.equals(protocol) && logins.contains(user + ":*") && new File(keyFile).canRead(); //$NON-NLS-1$
		}
		return logins.contains(user + ":" + secrets.get(SECRET_PASSWORD)); //$NON-NLS-1$
	}

	private static Properties loadDevices() {
		Properties devices = new Properties();
		File file = new File(DEVICES_FILE);
		if (file.isFile()) {
			try (InputStream in = Files.newInputStream(file.toPath())) {
				devices.load(in);
			} catch (IOException e) {
				throw new UncheckedIOException("Cannot read " + file, e); //$NON-NLS-1$
			}
		}
		return devices;
	}

	private static String device(Properties devices, String address, String key) {
		String value = devices.getProperty("device." + address + "." + key); //$NON-NLS-1$ //$NON-NLS-2$
		return (value == null || value.trim().isEmpty()) ? null : value.trim();
	}

	private static List<Integer> ports(String text) {
		TreeSet<Integer> ports = new TreeSet<>();
		if (text != null) {
			for (String port : text.split("\\s*,\\s*")) { //$NON-NLS-1$
				if (port.trim().matches("\\d{1,5}")) { //$NON-NLS-1$
					ports.add(Integer.valueOf(port.trim()));
				}
			}
		}
		return new ArrayList<>(ports);
	}

	private static List<String> entries(String text) {
		return (text == null) ? new ArrayList<>() : Arrays.asList(text.trim().split("\\s+")); //$NON-NLS-1$
	}

	private static String text(Object value) {
		return (value == null) ? null : value.toString();
	}

	private static String xml(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
	}

	private static String stamp() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date()); //$NON-NLS-1$
	}

	private static void write(File file, String text) throws IOException {
		Files.createDirectories(file.getParentFile().toPath());
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
