/*
 * Keeps the eth0 network settings in one in-memory Properties table and writes them back out to
 * the system files. The constructor loads the table from the resolver file and the ifcfg-eth0
 * script. Callers exchange values through fromNetif and toNetif, which translate between netif.*
 * dictionary keys and the file keys, while setProperty records changes and raises the dirty flag.
 * writeFiles regenerates the resolver file, the ifcfg script, the hosts file, the system hostname
 * and a DB2 nodes file from the table, in that order. Each writer logs its own write failure and
 * returns, so the next file is still attempted.
 */
package com.ibm.servicestation.platform.linux.internal.netconfig;

import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.platform.linux.Messages;
import com.ibm.servicestation.utils.FileHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.net.InetAddress;
import java.util.Date;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Properties;

import org.eclipse.osgi.util.NLS;

/**
 * Utility to help set up the necessary configuration files.
 */

@SuppressWarnings("restriction")
public class SetupUtils implements Cloneable {
	static final String COPYRIGHT =
			"IBM Confidential"
			+ "\nTechnical Support Appliance Version 2 Release 11 Modification 0"
			+ "\n(C) Copyright IBM Corp. 2011, 2022";
	private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	private static final String IFCFG_ETH0_FN = "/etc/sysconfig/network-scripts/ifcfg-eth0";
	private static final String RESOLV_CONF_FN = "/etc/resolv.conf";
	/**
	 * Deleted by writeResolvFile before the resolver file is rewritten, so no earlier copy is left
	 * beside the new one.
	 */
	private static final String RESOLV_CONF_FN_BACKUP = "/var/lib/dhclient/resolv.conf.predhclient.eth0";
	private static final String ETC_HOSTS_FN = "/etc/hosts";
	/**
	 * Rewritten by writeHostname with a single node line whenever a hostname is known.
	 */
	private static final String DB2NODES_FN = "/home/db2inst1/sqllib/db2nodes.cfg";

	public static final String YES = "yes";
	public static final String ETH0 = "eth0";

	public static final String STATIC = "static";     // BOOTPROTO
	public static final String DHCP   = "dhcp";       // BOOTPROTO

	public static final String HOSTNAME     = "HOSTNAME";       // Static only
	public static final String DHCPHOST     = "DHCP_HOSTNAME";  // DHCP only
	public static final String IPADDR       = "IPADDR";
	public static final String NETMASK      = "NETMASK";
	public static final String BOOTPROTO    = "BOOTPROTO";
	public static final String GATEWAY      = "GATEWAY";        // Static only
	/**
	 * The resolv.conf keyword doubles as the in-memory key, so reading and writing use the same
	 * string.
	 */
	public static final String DOMAIN       = "search";
	public static final String NAMESERVER   = "nameserver";
	/**
	 * These three keys exist only in memory: readResolvFile builds them by appending a counter to
	 * "nameserver", and writeResolvFile writes them back as plain "nameserver" lines.
	 */
	public static final String NAMESERVER1  = "nameserver1";
	public static final String NAMESERVER2  = "nameserver2";
	public static final String NAMESERVER3  = "nameserver3";
	public static final String ONBOOT       = "ONBOOT";
	public static final String DEVICE       = "DEVICE";

	private static final String NL = System.getProperty("line.separator");

    /**
     * A null value removes the key, so a stale entry already in the caller's dictionary does not
     * survive the copy.
     */
    private static void cp(Dictionary props, String key, String value) {
    	if (value == null) {
    		props.remove(key);
    	} else {
    		props.put(key, value);
    	}
    }

	/**
	 * Writes two comment lines, the given header and the current date, each prefixed with "# ".
	 */
	private static void header(FileWriter fw, String header) throws IOException {
		fw.write("# " + header + NL);
		fw.write("# " + new Date() + NL);
	}

	/**
	 * Does nothing when the file is absent, and a copy failure is only logged, so the caller still
	 * overwrites the file.
	 */
	private static void makeBackup(File file) {
		String fileName = null;
		if (file.exists()) {
			try {
				fileName = file.getCanonicalPath();
				File old = new File(fileName + ".old");
				FileHelper.copy(old, file);
			} catch (IOException e) {
				logger.error("Unexpected error making backup of: " + fileName, e);
			}
		}
	}

	/**
	 * Make any directory in the parent path.
	 * @param file - a file name in the path to create.
	 */
	private static void makePath(File file) {
		// The result of mkdirs is not checked; if the directory cannot be made, the failure shows
		// up when the writer opens the file.
		File parent = file.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
	}

	/**
	 * Skips null or blank values entirely, so an unset nameserver produces no line rather than an
	 * empty keyword.
	 */
	private static void println(FileWriter fw, String name, String value) throws IOException {
		if (null != value && value.trim().length() > 0) {
			fw.write(name + " " + value + NL);
		}
	}

    /**
     * Holds keys from both the ifcfg script (upper-case names) and resolv.conf ("search",
     * "nameserverN") in a single table.
     */
    private Properties properties = new Properties();
    /**
     * Set by setProperty when a value actually changes; it is not cleared by writeFiles.
     */
    private boolean dirty;

    public SetupUtils() {
    	// A missing file is only logged at debug level, so its keys stay absent from the table.
    	readFiles();
    }

    @Override
	public Object clone () {
		try {
			// super.clone copies the dirty flag and the field references; replacing properties
			// with its own clone lets setProperty on the copy leave the original's table
			// untouched.
			SetupUtils that = (SetupUtils) super.clone();
			that.properties = (Properties) this.properties.clone();
			return that;
		} catch (CloneNotSupportedException e) {
			//this shouldn't happen, since we are Cloneable
			throw new Error ();
		}
	}

    @SuppressWarnings("unchecked")
	public Dictionary fromNetif(Dictionary props) {
		// Each value is cast directly, so a value of another type raises ClassCastException;
		// absent keys give null.
		Boolean  dhcp        = (Boolean)props.get("netif.dhcp.enable");
		String   host        = (String) props.get("netif.hostname");
		String   address     = (String) props.get("netif.static.address");
		String   netmask     = (String) props.get("netif.static.subnetmask");
		String   gateway     = (String) props.get("netif.static.gateway");
		String   domain      = (String) props.get("netif.dns.domain");
		String   dns1        = (String) props.get("netif.dns.server1");
		String   dns2        = (String) props.get("netif.dns.server2");
		String   dns3        = (String) props.get("netif.dns.server3");

		// Values go through setProperty, so a null input is skipped and the value loaded from the
		// files is kept; the input dictionary itself is returned unmodified.
		setProperty(ONBOOT, YES);
		setProperty(DEVICE, ETH0);

		// A missing or null dhcp flag is treated as static mode.
		if (Boolean.TRUE.equals(dhcp)) {
			setProperty(BOOTPROTO, DHCP);
			setProperty(DHCPHOST, host);
		} else {
			// In static mode the DHCP hostname key is left as it was, and in DHCP mode the static
			// keys are left as they were; writeIfCfgEth0 later writes only the set for the current
			// mode.
			setProperty(BOOTPROTO, STATIC);
			setProperty(HOSTNAME, host);
			setProperty(IPADDR, address);
			setProperty(NETMASK, netmask);
			setProperty(GATEWAY, gateway);
		}
		setProperty(DOMAIN, domain);
		setProperty(NAMESERVER1, dns1);
		setProperty(NAMESERVER2, dns2);
		setProperty(NAMESERVER3, dns3);

		return props;
    }

	public String getProperty(String key) {
		return properties.getProperty(key);
	}

	public boolean isDirty() {
		return dirty;
	}

	/**
	 * Rewrite the /etc/hosts file with the hostname and IP.
	 * @param hostname - hostname, not fully qualified
	 * @param ipaddress - address for static mode, ignored for DHCP
	 * @param domain - domain for hostname
	 * @param dhcp - <code>true</code> to use DHCP
	 */
	private void modifyEtcHost(String hostname, String ipaddress, String domain, boolean dhcp) {
		// The hosts file is replaced completely, keeping only the two loopback lines plus, in
		// static mode, one line for this host.
		File file = new File(ETC_HOSTS_FN);
		makePath(file);
		makeBackup(file);
		FileWriter newFile = null;
		try {
			newFile = new FileWriter(file);
			newFile.write("127.0.0.1 localhost localhost.localdomain localhost4 localhost4.localdomain4"+ NL);
			newFile.write("::1 localhost localhost.localdomain localhost6 localhost4.localdomain6"+ NL);
			if (! dhcp) {
				newFile.write(ipaddress + " " + hostname  + " " + hostname + "." + domain + NL);
			}
			logger.info(NLS.bind(Messages.setup_file_updated, file));
		} catch (Exception e) {
			logger.error(NLS.bind(Messages.setup_write_error,file,e),e);
			return;
		} finally {
			if (newFile != null) {
				try {
					newFile.close();
				} catch (Exception e) { }
			}
		}

		// Reached only when the write succeeded, because the catch block returns first.
		String cmd = "chmod 644 " + file;
		try  {
			Runtime rt = Runtime.getRuntime();
			Process proc = rt.exec(cmd);
			proc.waitFor();
		} catch (Exception e) {
			logger.error(NLS.bind(Messages.setup_command_error, cmd, e), e);
		}
	}

	/**
	 * Read the config files for real.
	 */
	private void readFiles() {
		if (logger.isDebugEnabled()) {
			logger.debug("Reading config files.");
		}
		// The resolver file is read first and the ifcfg script second; both load into the same
		// table.
		readResolvFile();
		readIfCfgEth0();
	}

	/**
	 * Read <code>/etc/sysconfig/network-scripts/ifcfg-eth0</code>
	 */
	private void readIfCfgEth0() {
		File file = new File(IFCFG_ETH0_FN);
		if (!file.exists()) {
			if (logger.isDebugEnabled()) {
				logger.debug(NLS.bind(Messages.setup_file_not_found, file));
			}
			return;
		}
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			properties.load(fis);
			// In DHCP mode the file's IPADDR is replaced by the address resolved for the local
			// host name, so toNetif reports the current address rather than a stored one.
			if (DHCP.equals(properties.getProperty(BOOTPROTO))) {
				InetAddress addr = InetAddress.getLocalHost();
				properties.put(IPADDR, addr.getHostAddress());
			}
		} catch (Exception e) {
			logger.error(NLS.bind(Messages.setup_read_error,file,e),e);
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Read the resolv.conf file.
	 */
	private void readResolvFile() {
		File file = new File(RESOLV_CONF_FN);
		if (! file.exists()) {
			if (logger.isDebugEnabled()) {
				logger.debug(NLS.bind(Messages.setup_file_not_found,file));
			}
			return;
		}
		BufferedReader buf = null;
		try {
			buf = new BufferedReader(new FileReader(file));
			String line = buf.readLine();
			// Counts nameserver lines in file order, so the first becomes nameserver1, the second
			// nameserver2, and so on.
			int nameserverCount = 1;
			while (line != null) {
				line = line.trim();
				if (line.length() != 0 && !line.startsWith("#")) {
					String[] parts = line.split(" ");
					// Only lines with exactly two single-space-separated tokens are used; "search
					// a.com b.com" splits into three parts and is skipped, as is a line separated
					// by a tab.
					if (parts.length == 2) {
						String keyword = parts[0];
						String value   = parts[1];
						if (keyword.equals(NAMESERVER)) {
							keyword = keyword + nameserverCount++;
						}
						properties.put(keyword, value);
					}
				}
				line = buf.readLine();
			}
		} catch (Exception e) {
			logger.error(NLS.bind(Messages.setup_read_error,file,e),e);
		} finally {
			if (buf != null) {
				try {
					buf.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Set the property in memory only.
	 * The properties are not written back until the file is updated.
	 * @param key
	 * @param value
	 */
	public void setProperty(String key, String value) {
		// A null value is ignored, so this method cannot clear a key; dirty is raised only on a
		// real change, e.g. setting "dhcp" when BOOTPROTO is already "dhcp" leaves it unchanged.
		if (value != null) {
			String old = properties.getProperty(key);
			if (   old == null
			    || ! value.equals(old)) {
				properties.setProperty(key, value);
				dirty = true;
			}
		}
	}

	@SuppressWarnings("unchecked")
	public Dictionary toNetif(Dictionary props) {
		if (props == null) {
			// With no dictionary given, a new Hashtable is filled and returned; otherwise the
			// caller's dictionary is updated in place.
			props = new Hashtable();
		}

		String bootp = getProperty(BOOTPROTO);
		// DHCP mode removes the subnet mask and gateway entries; any other or missing BOOTPROTO is
		// reported as static.
		if (DHCP.equals(bootp)) {
			props.put("netif.dhcp.enable", Boolean.TRUE);
			cp(props, "netif.hostname",          getProperty(DHCPHOST));
			cp(props, "netif.static.address",    getProperty(IPADDR));
			cp(props, "netif.static.subnetmask", null);
			cp(props, "netif.static.gateway",    null);
		} else {
			props.put("netif.dhcp.enable", Boolean.FALSE);
			cp(props, "netif.hostname",          getProperty(HOSTNAME));
			cp(props, "netif.static.address",    getProperty(IPADDR));
			cp(props, "netif.static.subnetmask", getProperty(NETMASK));
			cp(props, "netif.static.gateway",    getProperty(GATEWAY));
		}
		cp(props, "netif.dns.domain",  getProperty(DOMAIN));
		cp(props, "netif.dns.server1", getProperty(NAMESERVER1));
		cp(props, "netif.dns.server2", getProperty(NAMESERVER2));
		cp(props, "netif.dns.server3", getProperty(NAMESERVER3));

		return props;
    }

	/**
	 * Write all the config files to match the in-memory variables.
	 */
	public void writeFiles() {
		if (logger.isDebugEnabled()) {
			logger.debug("Writing config files. props=" + properties);
		}
		try {
			// The resolver and ifcfg files come first, then the hosts file and the hostname, which
			// are derived from the same table values.
			writeResolvFile();
			writeIfCfgEth0();

			String bootp = getProperty(BOOTPROTO);
			boolean dhcp = DHCP.equals(bootp);
			String  host = null;
			if (dhcp) {
				host = getProperty(DHCPHOST);
			} else {
				host = getProperty(HOSTNAME);
			}
			String ipaddr = getProperty(IPADDR);
			String domain = getProperty(DOMAIN);
			modifyEtcHost(host, ipaddr, domain, dhcp);

			// With no hostname for the current mode, the hostname command and the DB2 nodes file
			// are skipped, though the hosts file is still written.
			if (host != null) {
				writeHostname(host);
			}
			logger.info("Writing config files complete");
		} catch (Exception e) {
			// Check for unexpected error.
			logger.info("Error writing config files: " + e, e);
		}
	}

	/**
	 * Set the Linux hostname and write it, without a DNS domain, to the
	 * {@code db2inst1/sqllib/db2nodes.cfg} file.
	 * The format of the file is this:
	 * <code>nodenum hostname logical-port-number</code>
	 */
	private void writeHostname(String hostname) {
		String cmd = "hostname " + hostname;
		try  {
			Runtime rt = Runtime.getRuntime();
			// The array form passes the hostname as one argument, so no shell splitting takes
			// place.
			Process proc = rt.exec(new String[] {"hostname", hostname});
			proc.waitFor();
			int rc = proc.exitValue();
			if (rc == 0) {
				logger.info("Set hostname to: " + hostname);
			} else {
				logger.error("Set hostname failed, rc: " + rc);
			}
		} catch (Exception e) {
			logger.error(NLS.bind(Messages.setup_command_error, cmd, e), e);
		}

		// The nodes file is written even when the hostname command failed or returned a non-zero
		// code.
		File file = new File(DB2NODES_FN);
		makePath(file);
		makeBackup(file);
		FileWriter fw = null;
		try {
			fw = new FileWriter(file);
			// Example: hostname "tsa" produces the line "0 tsa 0".
			fw.write("0 " + hostname + " 0" + NL);
			logger.info(NLS.bind(Messages.setup_file_updated2,file,hostname));
		} catch (Exception e) {
			logger.error(NLS.bind(Messages.setup_write_error,file,e),e);
			return;
		} finally {
			if (fw != null) {
				try {
					fw.close();
				} catch (Exception e) { }
			}
		}
	}

	/**
	 * Write the <code>/etc/sysconfig/network-scripts/ifcfg-eth0</code> file.
	 */
	private void writeIfCfgEth0() {
		// A fresh table carries only the keys listed here, so resolver entries in the shared table
		// are not written into the script. Hashtable rejects null values, so BOOTPROTO and the
		// keys for the current mode must be set; otherwise a NullPointerException escapes to
		// writeFiles, which skips the hosts and hostname steps.
		Properties outProps = new Properties();
		outProps.put(DEVICE,   ETH0);
		outProps.put(ONBOOT,   YES);
		outProps.put(BOOTPROTO, properties.get(BOOTPROTO)); // Required
		if (DHCP.equals(properties.get(BOOTPROTO))) {
			outProps.put(DHCPHOST, properties.get(DHCPHOST));
		} else {
			// Static IP
			outProps.put(HOSTNAME, properties.get(HOSTNAME));
			outProps.put(IPADDR,   properties.get(IPADDR));
			outProps.put(NETMASK,  properties.get(NETMASK));
			outProps.put(GATEWAY,  properties.get(GATEWAY));
		}

		File file = new File(IFCFG_ETH0_FN);
		makePath(file);
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			// Properties.store adds the header and a date as comment lines and escapes special
			// characters in keys and values.
			outProps.store(fos, Messages.setup_file_header);
			logger.info(NLS.bind(Messages.setup_file_updated,file));
		} catch (Exception e) {
			logger.error(NLS.bind(Messages.setup_write_error,file,e),e);
			return;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) { }
			}
		}
	}

	/**
	 * Write the resolv.conf file.
	 */
	private void writeResolvFile() {
		String domain = properties.getProperty(DOMAIN);
		String dns1 = properties.getProperty(NAMESERVER1);
		String dns2 = properties.getProperty(NAMESERVER2);
		String dns3 = properties.getProperty(NAMESERVER3);

		File file = new File(RESOLV_CONF_FN);
		makePath(file);

		// Remove the old copy and the dhclient backup of resolv.conf.
		String oldPath = RESOLV_CONF_FN + ".old";
		File old = new File(oldPath);
		if (old.exists()) {
			logger.debug("Deleted " + oldPath);
			old.delete();
		}
		File _bku = new File(RESOLV_CONF_FN_BACKUP);
		if (_bku.exists()) {
			logger.debug("Deleted " + _bku.getAbsolutePath());
			_bku.delete();
		}
		FileWriter fw = null;
		try {
			// Opening the writer truncates the existing resolver file; no backup is kept, since
			// the older copies were just deleted.
			fw = new FileWriter(file);
			header(fw, Messages.setup_file_header);
			// The domain line is written only when a non-blank domain is set.
			if (null != domain && domain.trim().length() != 0) {
				println(fw, DOMAIN,     domain);
			}
			// Each nameserver slot is written only if set, so with only nameserver1 present the
			// file has a single nameserver line.
			println(fw, NAMESERVER, dns1);
			println(fw, NAMESERVER, dns2);
			println(fw, NAMESERVER, dns3);

			logger.info(NLS.bind(Messages.setup_file_updated,file));
		} catch (Exception e) {
			logger.error(NLS.bind(Messages.setup_write_error,file,e),e);
			return;
		} finally {
			if (fw != null) {
				try {
					fw.close();
				} catch (Exception e) { }
			}
		}
	}
}
