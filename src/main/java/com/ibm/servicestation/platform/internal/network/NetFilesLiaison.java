/*
 * Keeps one in-memory Properties table that mirrors the eth0 interface settings and the resolver
 * settings, and writes it back out as configuration files. The constructor reads resolv.conf and
 * then ifcfg-eth0 into the table. Callers change it through fromNetif, setConfig or setProperty,
 * and any real change sets the dirty flag. writeFiles then writes resolv.conf, ifcfg-eth0,
 * /etc/hosts and db2nodes.cfg, sets the live hostname and flags that a network restart is needed.
 * The getters build NetworkInterface, NetworkGlobal and NetworkDns views from the same table, so
 * the views always reflect the latest edits, whether or not they have been written yet.
 */
package com.ibm.servicestation.platform.internal.network;

import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.network.Assignment;
import com.ibm.servicestation.network.NameServiceType;
import com.ibm.servicestation.network.NetworkDns;
import com.ibm.servicestation.network.NetworkGlobal;
import com.ibm.servicestation.network.NetworkInterface;
import com.ibm.servicestation.network.NetworkType;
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
import java.util.ArrayList;
import java.util.Date;
import java.util.Dictionary;
import java.util.List;
import java.util.Properties;

import org.eclipse.osgi.util.NLS;

/**
 * Liaison for all the network-related configuration settings.
 * We read two configuration data files:
 * 
 * /etc/sysconfig/network-scripts/ifcfg-eth0
 * /etc/resolv.conf
 * 
 * and write these plus /etc/hosts and the db2nodes.cfg file.
 */
public class NetFilesLiaison implements Cloneable {
static final String COPYRIGHT = "Example Corp Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022"; //$NON-NLS-1$
private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

// Fully qualified filenames
private static final String IFCFG_ETH0_FN = "/etc/sysconfig/network-scripts/ifcfg-eth0"; //$NON-NLS-1$
private static final String RESOLV_CONF_FN = "/etc/resolv.conf";    //$NON-NLS-1$
/**
 * Copy of resolv.conf kept under the dhclient directory; writeResolvFile deletes it before writing
 * a new resolv.conf.
 */
private static final String RESOLV_CONF_FN_BACKUP = "/var/lib/dhclient/resolv.conf.predhclient.eth0";    //$NON-NLS-1$
private static final String ETC_HOSTS_FN = "/etc/hosts"; //$NON-NLS-1$
/**
 * Rewritten by writeHostname with a single line that holds the new hostname.
 */
private static final String DB2NODES_FN = "/home/db2inst1/sqllib/db2nodes.cfg"; //$NON-NLS-1$

// Property keys which match /etc/sysconfig/network-scripts/ifcfg-eth0
public static final String YES = "yes"; //$NON-NLS-1$
public static final String ETH0 = "eth0"; //$NON-NLS-1$
public static final String STATIC = "static"; //$NON-NLS-1$
public static final String DHCP = "dhcp"; //$NON-NLS-1$
public static final String HOSTNAME = "HOSTNAME"; //$NON-NLS-1$
public static final String DHCPHOST = "DHCP_HOSTNAME"; //$NON-NLS-1$
public static final String IPADDR = "IPADDR"; //$NON-NLS-1$
public static final String NETMASK = "NETMASK"; //$NON-NLS-1$
public static final String BOOTPROTO = "BOOTPROTO"; //$NON-NLS-1$
public static final String GATEWAY = "GATEWAY"; //$NON-NLS-1$

// Property keys which match /etc/resolv.conf
public static final String DOMAIN = "search"; //$NON-NLS-1$
/**
 * Keyword as it appears in resolv.conf; inside the table each server is stored under a numbered
 * key from NAMESERVERS.
 */
public static final String NAMESERVER = "nameserver"; //$NON-NLS-1$
public static final String NAMESERVER1 = "nameserver1"; //$NON-NLS-1$
public static final String NAMESERVER2 = "nameserver2"; //$NON-NLS-1$
public static final String NAMESERVER3 = "nameserver3"; //$NON-NLS-1$
public static final String ONBOOT = "ONBOOT";    //$NON-NLS-1$
public static final String DEVICE = "DEVICE";    //$NON-NLS-1$

private static final String NL = System.getProperty("line.separator");
/**
 * Order matters: getDns and the resolv.conf writer treat nameserver1 as the first server, and only
 * these three slots are ever read back.
 */
private static String[] NAMESERVERS = { NAMESERVER1, NAMESERVER2, NAMESERVER3 };

/**
 * Writes two comment lines: the given header text, then the current date and time.
 */
private static void header(FileWriter fw, String header) throws IOException {
    fw.write("# "+header+NL);
    fw.write("# "+new Date()+NL);
}

/**
 * Does nothing when the file does not exist yet; a copy failure is only logged, so the caller goes
 * on to overwrite the file anyway.
 */
private static void makeBackup(File file) {
    String fileName = null;
    if (file.exists()) {
        try {
            fileName = file.getCanonicalPath();
            File old = new File(fileName+".old");
            FileHelper.copy(old, file);
        } catch (IOException e) {
            logger.error("Unexpected error making backup of: "+fileName, e);
        }
    }
}

/**
 * If the file's parent directory doesn't exist, create it.
 */
private static void makePath(File file) {
    // getParentFile returns null for a bare name, and in that case nothing is created.
    File parent = file.getParentFile();
    if (parent != null) {
        if (parent.exists() == false) {
            parent.mkdirs();
        }
    }
}

/**
 * Skips null or blank values, so an unset name server or domain produces no line at all.
 */
private static void println(FileWriter fw, String name, String value) throws IOException {
    if (null != value && value.trim().length()>0)
        fw.write(name+" "+value+NL);
}

/** The final values */
private Properties properties = new Properties();

/** If the properties were modified by external code. */
private boolean dirty;

/** If a restart of the network services is required. */
private boolean restartRequired;

/**
 * Reading happens at construction, so a new instance always starts from the files as they are now
 * on disk.
 */
public NetFilesLiaison() {
    readFiles();
}
/**
 * super.clone copies the dirty and restartRequired flags, and the Properties table is cloned so
 * that edits to the copy do not reach this instance. The Error is never reached because the class
 * implements Cloneable.
 */
@Override
public Object clone() {
    try {
        NetFilesLiaison that = (NetFilesLiaison) super.clone();
        that.properties = (Properties) this.properties.clone();
        return that;
    } catch (CloneNotSupportedException e) {
        throw new Error();
    }
}

/**
 * Copies the netif.* entries into the table and hands the same dictionary back to the caller
 * unchanged. Any entry that is missing arrives as null and is skipped by setProperty, so the value
 * already in the table stays in place.
 */
public Dictionary fromNetif(Dictionary props) {
    Boolean dhcp = (Boolean) props.get("netif.dhcp.enable"); //$NON-NLS-1$
    String host = (String) props.get("netif.hostname"); //$NON-NLS-1$
    String address = (String) props.get("netif.static.address"); //$NON-NLS-1$
    String netmask = (String) props.get("netif.static.subnetmask"); //$NON-NLS-1$
    String gateway = (String) props.get("netif.static.gateway"); //$NON-NLS-1$
    String domain = (String) props.get("netif.dns.domain"); //$NON-NLS-1$
    String dns1 = (String) props.get("netif.dns.server1"); //$NON-NLS-1$
    String dns2 = (String) props.get("netif.dns.server2"); //$NON-NLS-1$
    String dns3 = (String) props.get("netif.dns.server3"); //$NON-NLS-1$

    setProperty(ONBOOT, YES);
    setProperty(DEVICE, ETH0);
    
    // A missing or false netif.dhcp.enable selects static mode; only in static mode are the
    // address, netmask and gateway stored.
    if (Boolean.TRUE.equals(dhcp)) {
        setProperty(BOOTPROTO, DHCP);
        setProperty(DHCPHOST, host);
    } else {
        setProperty(BOOTPROTO, STATIC);
        setProperty(HOSTNAME, host);
        setProperty(IPADDR, address);
        setProperty(NETMASK, netmask);
        setProperty(GATEWAY, gateway);
    }

    setProperty(DOMAIN,     domain);
    setProperty(NAMESERVER1, dns1);
    setProperty(NAMESERVER2, dns2);
    setProperty(NAMESERVER3, dns3);

    return props;
}

/**
 * In DHCP mode no address is set on the result, even though readIfCfgEth0 may have stored the live
 * local address under IPADDR.
 */
public NetworkInterface getEth0() {
    boolean dhcp = DHCP.equals(getProperty(BOOTPROTO));
    NetworkInterface netif = new NetworkInterface();
    netif.setName(ETH0);
    netif.setNetworkType(NetworkType.OPEN);

    if (dhcp) {
        netif.setAssignment(Assignment.DYNAMIC);
    } else {
        netif.setAssignment(Assignment.STATIC);
        netif.setStaticAddress(getProperty(IPADDR));
        netif.setStaticSubnetMask(getProperty(NETMASK));
    }
    return netif;
}

public NetworkGlobal getGlobal() {
    NetworkGlobal global = new NetworkGlobal();
    global.setHostName(getProperty(HOSTNAME));
    global.setDomainName(getProperty(DOMAIN));
    global.setDefaultGatewayIfName(ETH0);
    global.setDefaultGateway(getProperty(GATEWAY));
    return global;
}

/**
 * Servers are collected in slot order and unset slots are skipped; for example, with only
 * nameserver1 and nameserver3 set, the list holds those two in that order.
 */
public NetworkDns getDns() {
    NetworkDns dns = new NetworkDns();

    List<String> servers = new ArrayList<String>();
    for (String ns : NAMESERVERS) {
        String server = getProperty(ns);
        if (server != null) {
            servers.add(server);
        }
    }
    dns.setSearchServers(servers);

    boolean dhcp = DHCP.equals(getProperty(BOOTPROTO));
    if (dhcp) {
        dns.setNameServiceType(NameServiceType.DHCP);
    } else {
        dns.setNameServiceType(NameServiceType.STATIC);
    }

    return dns;
}

public String getProperty(String key) {
    return properties.getProperty(key);
}

public boolean isDirty() {
    return dirty;
}

public boolean isRestartRequired() {
    return restartRequired;
}

/**
 * Modify /etc/hosts to reflect recent changes in host and domain names, and
 * static versus dhcp assignment.
 */
private void modifyEtcHost(String hostname, String ipaddress, String domain, boolean dhcp) { 
    // The file is rebuilt from scratch with the two loopback lines, so any other entries that were
    // in it before are dropped.
    File file = new File(ETC_HOSTS_FN);
    makePath(file);
    makeBackup(file);

    FileWriter newFile = null;
    try {
        newFile = new FileWriter(file);
        newFile.write("127.0.0.1 localhost localhost.localdomain localhost4 localhost4.localdomain4"+NL); //$NON-NLS-1$
        newFile.write("::1 localhost localhost.localdomain localhost6 localhost4.localdomain6"+NL); //$NON-NLS-1$

        if (!dhcp)
            newFile.write(ipaddress+" "+hostname+" "+hostname+"."+domain+NL); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

        logger.info(NLS.bind(Messages.setup_file_updated, file));
        
    } catch (Exception e) {
        logger.error(NLS.bind(Messages.setup_write_error, file, e), e);
        return;
    } finally {
        if (newFile != null) { try { newFile.close(); } catch (Exception e2) { }}
    }

    // Skipped when the write fails, because the catch block returns before reaching this point.
    String cmd = "chmod 644 " + file; //$NON-NLS-1$
    try {
        Runtime rt = Runtime.getRuntime();
        Process proc = rt.exec(cmd);
        proc.waitFor();
    } catch (Exception e) {
        logger.error(NLS.bind(Messages.setup_command_error, cmd, e), e);
    }
}

private void readFiles() {
    if (logger.isDebugEnabled())
        logger.debug("Reading config files."); //$NON-NLS-1$
    // ifcfg-eth0 is loaded second, so if both files hold the same key, the value from ifcfg-eth0
    // wins.
    readResolvFile();
    readIfCfgEth0();
}

private void readIfCfgEth0() {
    File file = new File(IFCFG_ETH0_FN);
    if (file.exists() == false) {
        if (logger.isDebugEnabled())
            logger.debug(NLS.bind(Messages.setup_file_not_found, file));
    } else {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            // Properties.load adds to the existing table without clearing it, so the resolver keys
            // that were read first stay in place.
            properties.load(fis);

            // With DHCP, replace the IP address with the live local address.

            if (DHCP.equals(properties.getProperty(BOOTPROTO))) {
                // Resolves the local host name; if that fails, the exception is caught below and
                // logged, while the keys already loaded are kept.
                InetAddress addr = InetAddress.getLocalHost();
                properties.put(IPADDR, addr.getHostAddress());
            }
            
        } catch (Exception e) {
            logger.error(NLS.bind(Messages.setup_read_error, file, e), e);
        } finally {
            if (fis != null) { try { fis.close(); } catch (Exception e) { }}
        }
    }
}

private void readResolvFile() {
    File file= new File(RESOLV_CONF_FN);
    if (file.exists() == false) {
        if (logger.isDebugEnabled())
            logger.debug(NLS.bind(Messages.setup_file_not_found, file));
    } else {
        BufferedReader buf = null;
    
        try {
            buf = new BufferedReader(new FileReader(file));
    
            // Numbers the nameserver lines in file order: the first becomes nameserver1, the
            // second nameserver2, and so on. A fourth line becomes nameserver4, which nothing in
            // this class reads.
            int nameserverCount=1;
    
            String line = buf.readLine();
            while (line != null) {
                line = line.trim();
                if (line.length() != 0 && !line.startsWith("#")) { //$NON-NLS-1$
                    // Splits on single spaces only, so lines with tabs, repeated spaces or more
                    // than one value, such as "search a b", fail the length check and are ignored.
                    String[] parts = line.split(" "); //$NON-NLS-1$
                    if (parts.length==2) {
                        String keyword = parts[0];
                        String value = parts[1];
                        if (keyword.equals(NAMESERVER)) {
                            keyword = keyword + nameserverCount++;
                        }
                        properties.put(keyword, value);
                    }
                }
                line = buf.readLine();
            }
    
        } catch (Exception e) {
            logger.error(NLS.bind(Messages.setup_read_error, file, e), e);
        } finally {
            if (buf != null) { try { buf.close(); } catch (Exception e) { }}
        }
    }
}

/**
 * Starts from the values already in the table, and each argument that is non-null overrides only
 * the fields it carries. Values that end up null are skipped by setProperty, so the stored value
 * is kept.
 */
public void setConfig(NetworkGlobal global, NetworkInterface netif, NetworkDns dns) {
    String host = getProperty(HOSTNAME);
    String domain = getProperty(DOMAIN);
    String address = getProperty(IPADDR);
    String netmask = getProperty(NETMASK);
    String gateway = getProperty(GATEWAY);

    boolean dhcp = DHCP.equals(getProperty(BOOTPROTO));

    
    // The domain is taken from global whatever the gateway interface is; only the gateway itself
    // depends on the interface being eth0.
    if (global != null) {
        host = global.getHostName();

        // The default gateway is only taken when it belongs to eth0.

        String gatewayIf = global.getDefaultGatewayIfName();
        if (ETH0.equals(gatewayIf))
            gateway = global.getDefaultGateway();
        domain = global.getDomainName();
    }

    // Servers are applied only for STATIC name service. Any list beyond the third entry is cut
    // off, and slots that were not filled stay null, so setProperty skips them.
    if (dns != null && dns.getNameServiceType() == NameServiceType.STATIC) {
        String[] dnsServers = new String[3];
        int i = 0;
        for (String server : dns.getSearchServers()) {
            if (i >= dnsServers.length)
                break;
            dnsServers[i++] = server;
        }
        setProperty(NAMESERVER1, dnsServers[0]);
        setProperty(NAMESERVER2, dnsServers[1]);
        setProperty(NAMESERVER3, dnsServers[2]);
    }

    if (netif != null) {
        Assignment assign = netif.getAssignment();
        // Any assignment other than DYNAMIC, including null, turns DHCP off, but address and
        // netmask are replaced only for STATIC.
        dhcp = (assign == Assignment.DYNAMIC);
        if (assign == Assignment.STATIC) {
            address = netif.getStaticAddress();
            netmask = netif.getStaticSubnetMask();
        }
    }

    setProperty(ONBOOT,       YES);
    setProperty(DEVICE,       ETH0);
    
    // In DHCP mode the host name goes under DHCP_HOSTNAME, which is also the key that writeFiles
    // uses for /etc/hosts and the live hostname.
    if (dhcp) {
        setProperty(BOOTPROTO, DHCP);
        setProperty(DHCPHOST, host);
        setProperty(DOMAIN,     domain);
    } else {
        setProperty(BOOTPROTO, STATIC);
        setProperty(HOSTNAME, host);
        setProperty(DOMAIN,     domain);
        setProperty(IPADDR,     address);
        setProperty(NETMASK, netmask);
        setProperty(GATEWAY, gateway);
    }
}

/**
 * A null value is ignored, so this method can never remove a key.
 */
public void setProperty(String key, String value) {
    if (value != null) {
        // Values are written one per line into ifcfg-eth0, resolv.conf and /etc/hosts, so an
        // embedded line break is refused here before it can reach the table.
        if (value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0) {
            logger.error("Ignoring multi-line value for: " + key); //$NON-NLS-1$
            return;
        }
        String old = properties.getProperty(key);
        // The dirty flag is raised only on a real change: setting BOOTPROTO to "dhcp" when it
        // already holds "dhcp" leaves the flag as it was.
        if (old == null || !value.equals(old)) {
            properties.setProperty(key, value);
            dirty = true;
        }
    }
}

/**
 * Writes resolv.conf, ifcfg-eth0 and /etc/hosts, and sets the hostname.
 */
public void writeFiles() {
    if (logger.isDebugEnabled())
        logger.debug("Writing config files. props=" + properties); //$NON-NLS-1$
    try {
        // Each write helper catches and logs its own failure, so a failure in one file does not
        // stop the files that follow.
        writeResolvFile();
        writeIfCfgEth0();
        String bootp = getProperty(BOOTPROTO);
        boolean dhcp = DHCP.equals(bootp);

        String host = null;
        if (dhcp)
            host = getProperty(DHCPHOST);
        else
            host = getProperty(HOSTNAME);

        String ipaddr = getProperty(IPADDR);
        String domain = getProperty(DOMAIN);
        modifyEtcHost(host, ipaddr, domain, dhcp);
        // With no host name in the table, the hostname command and db2nodes.cfg are both skipped.
        if (host != null)
            writeHostname(host);

        dirty = false;
        logger.info("Writing config files complete");
    } catch (Exception e) {
        // Only logged; a restart is flagged regardless.
        logger.info("Error writing config files: "+e, e);
    }
    // Set outside the try block, so a restart is flagged even after a failed write.
    restartRequired = true;
}

/**
 * First sets the running hostname, then rewrites db2nodes.cfg; the second step runs even if the
 * first one fails.
 */
private void writeHostname(String hostname) {      
    // The set hostname command - Dynamically 

    String cmd = "hostname "+hostname;
    try {
        Runtime rt = Runtime.getRuntime();
        // The array form of exec passes the hostname as a single argument without splitting it on
        // spaces; cmd is used only in the error message.
        Process proc = rt.exec(new String[] { "hostname", hostname });
        proc.waitFor();
        int rc = proc.exitValue();
        if (rc == 0)
            logger.info("Set hostname to: " + hostname);
        else
            logger.error("Set hostname failed, rc: " + rc);
    } catch (Exception e) {
        logger.error(NLS.bind(Messages.setup_command_error, cmd, e), e);
    }

    // The db2nodes.cfg file - Statically

    File file= new File(DB2NODES_FN);
    makePath(file);
    makeBackup(file);

    FileWriter fw = null;
    try {
        fw = new FileWriter(file);
        // The whole file is replaced by one line of the form "0 host 0".
        fw.write("0 "+hostname+" 0"+NL);
        logger.info(NLS.bind(Messages.setup_file_updated2, file, hostname));
    } catch (Exception e) {
        logger.error(NLS.bind(Messages.setup_write_error, file, e), e);
    } finally {
        if (fw != null) { try { fw.close(); } catch (Exception e) { }}
    }
}

/**
 * Needed because Properties throws on null values; a key that is unset is left out instead.
 */
private static void putIfSet(Properties props, String key, Object value) {
    if (value != null)
        props.put(key, value);
}

/**
 * Builds a new table instead of storing the main one, so resolver keys and keys for the other boot
 * mode never reach ifcfg-eth0.
 */
private void writeIfCfgEth0() {
    Properties outProps = new Properties();
    outProps.put(DEVICE, ETH0);
    outProps.put(ONBOOT, YES);
    // Properties rejects null values, so a key that is unset here is left out of the file.
    putIfSet(outProps, BOOTPROTO, properties.get(BOOTPROTO));
    // In DHCP mode only DHCP_HOSTNAME is kept, and the static address, netmask and gateway are
    // left out of the file.
    if (DHCP.equals(properties.get(BOOTPROTO))) {
        putIfSet(outProps, DHCPHOST, properties.get(DHCPHOST));
    } else {
        putIfSet(outProps, HOSTNAME, properties.get(HOSTNAME));
        putIfSet(outProps, IPADDR, properties.get(IPADDR));
        putIfSet(outProps, NETMASK, properties.get(NETMASK));
        putIfSet(outProps, GATEWAY, properties.get(GATEWAY));
    }

    File file= new File(IFCFG_ETH0_FN);
    makePath(file);

    FileOutputStream fos = null;
    try {
        fos = new FileOutputStream(file);
        // store also writes a timestamp comment and escapes special characters, so the file can be
        // read back with Properties.load.
        outProps.store(fos, Messages.setup_file_header);
        logger.info(NLS.bind(Messages.setup_file_updated, file));
    } catch (Exception e) {
        logger.error(NLS.bind(Messages.setup_write_error, file, e), e);
    } finally {
        if (fos != null) { try { fos.close(); } catch (Exception e) { }}
    }
}
/**
 * Builds resolv.conf from the domain and the three nameserver slots in the table.
 */
private void writeResolvFile() {
    String domain = properties.getProperty(DOMAIN);
    String dns1   = properties.getProperty(NAMESERVER1);
    String dns2   = properties.getProperty(NAMESERVER2);
    String dns3   = properties.getProperty(NAMESERVER3);

    File file= new File(RESOLV_CONF_FN);
    makePath(file);

    // Ensure /etc/resolv.conf.old is removed.
    File old=new File("/etc/resolv.conf.old");
    // Both copies are deleted before the new file is written, and the result of delete is not
    // checked.
    if (old.exists()) {
        logger.debug("Deleted " + old.getAbsolutePath());
        old.delete();
    }

    // Ensure the resolv.conf backup in /var/lib/dhclient is removed
    File bku = new File(RESOLV_CONF_FN_BACKUP);
    if (bku.exists()) {
        logger.debug("Deleted " + RESOLV_CONF_FN_BACKUP);
        bku.delete();
    }


    FileWriter fw = null;
    try {
        fw = new FileWriter(file);

        // The file is truncated and always begins with the two header comment lines.
        header(fw, Messages.setup_file_header);
        // The search line and all three nameserver lines are written only inside this check on the
        // domain.
        if (null != domain && domain.trim().length()!=0) {
            println(fw, DOMAIN, domain);
            println(fw, NAMESERVER, dns1);
            println(fw, NAMESERVER, dns2);
            println(fw, NAMESERVER, dns3);
        }
        
        logger.info(NLS.bind(Messages.setup_file_updated, file));
        
    } catch (Exception e) {
        logger.error(NLS.bind(Messages.setup_write_error, file, e), e);
    } finally {
        if (fw != null) { try { fw.close(); } catch (Exception e) { }}
    }
}

}
