/*
 * Reads and rewrites the Linux network configuration files: the per-interface ifcfg files under
 * network-scripts, the global network file, resolv.conf, /etc/hosts, ibmtsa.conf and
 * DB2NODES_FILE. It serves them as an OSGi component through the network admin, health and backup
 * interfaces. Getters parse these files into NetworkInterface, NetworkGlobal and NetworkDns
 * objects. Setters write properties back, mostly through UpdateInterfaceBasics, which merges new
 * values with what the interface file already holds, and then set restartRequired. Most admin
 * methods call checkAlive, so activate must run first. Backup zips the files under backup/network,
 * commit writes the bytes held in content back to disk, and route calls go to a RouteMgr.
 */
package com.ibm.servicestation.platform.internal.network;

import com.ibm.esa.config.IConfigurationAdmin;
import com.ibm.servicestation.backup.IBackupProvider;
import com.ibm.servicestation.health.Health;
import com.ibm.servicestation.health.IHealthConstants;
import com.ibm.servicestation.health.IHealthProvider;
import com.ibm.servicestation.health.MultiHealth;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.network.Assignment;
import com.ibm.servicestation.network.INetworkAdmin;
import com.ibm.servicestation.network.NameServiceType;
import com.ibm.servicestation.network.NetworkDns;
import com.ibm.servicestation.network.NetworkGlobal;
import com.ibm.servicestation.network.NetworkInterface;
import com.ibm.servicestation.network.NetworkRoute;
import com.ibm.servicestation.network.NetworkType;
import com.ibm.servicestation.platform.linux.Messages;
import com.ibm.servicestation.utils.FileHelper;
import com.ibm.servicestation.utils.NativeCommand;
import com.ibm.servicestation.utils.StringHelper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;
import org.osgi.framework.Constants;
import org.osgi.service.component.ComponentContext;

public class NetConfiguration
    implements IHealthProvider, IHealthConstants, INetworkAdmin, IBackupProvider, Constants
{

  static final String COPYRIGHT =
      "Example Corp. Confidential\n" + "Technical Support Appliance Version 2 Release 11 Modification 0\n"
          + "(C) Copyright Example Corp. 2011, 2022";

  /**
   * Prefix for zip entry names in record; the absolute file path is appended to it, so /etc/hosts
   * is stored as backup/network/etc/hosts.
   */
  private static final String NETWORK_BACKUP_PATH = "backup/network";

  /**
   * DEVFILENAME and NETSCRIPTPATH + "ifcfg-" both build the same interface file path once an
   * interface name such as eth0 is appended.
   */
  private static final String DEVFILENAME = "/etc/sysconfig/network-scripts/ifcfg-";
  private static final String NETSCRIPTPATH = "/etc/sysconfig/network-scripts/";

  private static final File NETWORK_SCRIPTS_PATH = new File("/etc/sysconfig/network-scripts");
  /**
   * Used by the file filter in record: names starting with these prefixes are backed up unless
   * they end with OLD_SUFFIX, so ifcfg-eth0 is kept and ifcfg-eth0.old is skipped.
   */
  private static final String IFCFG_ETH_PREFIX = "ifcfg-eth";
  private static final String ROUTE_ETH_PREFIX = "route-eth";
  private static final File ETC_HOSTS_FILE = new File("/etc/hosts");
  private static final File NETWORK_FILE = new File("/etc/sysconfig/network");
  private static final File RESOLV_FILE = new File("/etc/resolv.conf");
  private static final File DB2NODES_FILE = new File("/home/db2inst1/sqllib/db2nodes.cfg");
  private static final File IBMTSA_FILE = new File("/etc/ibmtsa.conf");
  private static final String OLD_SUFFIX = ".old";

  /**
   * Platform line separator, used as the line ending when writing resolv.conf, /etc/hosts and
   * DB2NODES_FILE.
   */
  private static final String NL = System.getProperty("line.separator");

  /**
   * BOOTPROTO values exactly as written in ifcfg files; STATIC uppercased ("STATIC") is also the
   * default NameServiceType constant name in getDns.
   */
  public static final String STATIC = "static";;
  public static final String DHCP = "dhcp";

  /**
   * Keys of the ifcfg and network property files; SEARCH and NAMESERVER are lowercase because they
   * are matched against resolv.conf keywords.
   */
  public static final String HOSTNAME = "HOSTNAME";
  public static final String DHCPHOST = "DHCP_HOSTNAME";
  public static final String IPADDR = "IPADDR";
  public static final String NETMASK = "NETMASK";
  public static final String BOOTPROTO = "BOOTPROTO";
  public static final String ONBOOT = "ONBOOT";
  public static final String DEVICE = "DEVICE";
  public static final String GATEWAY = "GATEWAY";
  public static final String DNS1 = "DNS1";
  public static final String DNS2 = "DNS2";
  public static final String DNS3 = "DNS3";
  public static final String GATEWAYDEV = "GATEWAYDEV";
  /**
   * Key kept in ibmtsa.conf that holds the NameServiceType constant name chosen by setDns.
   */
  public static final String NAMESVCTYPE = "NAMESERVICETYPE";
  public static final String DHCPDNSIFNAME = "DHCPDNSIFNAME";
  public static final String DOMAIN = "DOMAIN";
  public static final String SEARCH = "search";
  public static final String NAMESERVER = "nameserver";
  public static final String PEERDNS = "PEERDNS";

  // These are the properties in /etc/sysconfig/network
  public static final String NETWORKING = "NETWORKING";
  public static final String NOZEROCONF = "NOZEROCONF";
  public static final String IPV6_AUTOCONF = "IPV6_AUTOCONF";

  /**
   * ETH0 is the fallback interface for the gateway, the hostname lookup and /etc/hosts updates;
   * ETH1 gets special handling in setGlobal and updateInterface.
   */
  public static final String ETH0 = ("eth0");
  public static final String ETH1 = ("eth1");
  /**
   * getGlobal takes the whole output of this command as the host name.
   */
  public static final String HOSTNAMECTL_STATUS_STATIC_COMMAND = "hostnamectl status --static";

  private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

  /**
   * Lists adapters from /proc/net/dev in file order. Each trimmed line starting with "eth"
   * contributes its first four characters, trimmed, so "eth0: 1234 ..." yields "eth0". An
   * unreadable file throws IOException to the caller; errors while closing are ignored.
   */
  public static List<String> getAdaptersNameList() throws IOException {
    ArrayList<String> interfaces = new ArrayList<>();
    Reader fr = null;
    BufferedReader br = null;
    try {
      fr = new FileReader("/proc/net/dev");
      br = new BufferedReader(fr);
      String line = br.readLine();
      while (line != null) {
        line = line.trim();
        if (line.startsWith("eth")) {
          interfaces.add(line.substring(0, 4).trim());
        }
        line = br.readLine();
      }
      return interfaces;
    } finally {
      if (br != null) {
        try {
          br.close();
        } catch (IOException e) {
        }
      }
      if (fr != null) {
        try {
          fr.close();
        } catch (IOException e) {
        }
      }
    }
  }

  /**
   * Builds the ifcfg path and rejects names containing '/' or NUL, so the name cannot add a path
   * component. For example, "eth0" gives /etc/sysconfig/network-scripts/ifcfg-eth0 and "../x"
   * throws IllegalArgumentException. A null name is not rejected and yields a file ending in
   * "ifcfg-null".
   */
  private static String ifcfgPath(String name) {
    if (name != null && (name.indexOf('/') >= 0 || name.indexOf('\0') >= 0))
      throw new IllegalArgumentException("Invalid interface name: " + name);
    return NETSCRIPTPATH + "ifcfg-" + name;
  }

  /**
   * Reads one key with java.util.Properties. It returns null when the file is missing, when the
   * key is absent, or when loading fails (the failure is logged). Quotes around a value are not
   * stripped by Properties, so they stay part of the returned string.
   */
  public static String getPropertyFileValue(File f, String name) {
    if (!f.exists())
      return null;
    InputStream is = null;
    Properties props = new Properties();
    try {
      is = new FileInputStream(f);
      props.load(is);
      return props.getProperty(name);
    } catch (Exception e) {
      logger.error("Error loading file: " + f, e);
    } finally {
      if (is != null) {
        try {
          is.close();
        } catch (IOException e) {
        }
      }
    }
    return null;
  }

  /**
   * Dictionary implementations reject null values, so a null value removes the key instead of
   * being stored.
   */
  @SuppressWarnings({"rawtypes", "unchecked"})
  public static void update(Dictionary<String, Object> props, String key, Object value) {
    if (value == null) {
      props.remove(key);
    } else {
      props.put(key, value);
    }
  }

  /**
   * Write the current network setup information to the USB stick.
   */
  public static void writeUSBStick() {

    // Collects eth0's addressing, the host name and the resolv.conf DNS data into
    // ipconfig.properties on the USB device. Nothing is written unless eth0's BOOTPROTO is exactly
    // "static"; for any other value the properties are built and then dropped.
    Properties props = new Properties();

    props.put("DISABLED", "false");

    File f = new File(DEVFILENAME + "eth0");
    String bootproto = getPropertyFileValue(f, BOOTPROTO);

    if (bootproto != null)
      props.put("IPTYPE", bootproto);
    String usbHostname = getPropertyFileValue(NETWORK_FILE, HOSTNAME);
    if (usbHostname != null)
      props.put(HOSTNAME, usbHostname);

    // The static branch copies IPADDR and NETMASK from the eth0 file and GATEWAY from the global
    // network file before reading resolv.conf.
    if (STATIC.equals(bootproto)) {
      props.put(IPADDR, getPropertyFileValue(f, IPADDR));
      props.put(NETMASK, getPropertyFileValue(f, NETMASK));
      props.put(GATEWAY, getPropertyFileValue(NETWORK_FILE, GATEWAY));

      FileWriter fw = null;
      FileReader fr = null;
      BufferedReader rr = null;
      try {
        fr = new FileReader(RESOLV_FILE);
        rr = new BufferedReader(fr);
        ArrayList<String> search = new ArrayList<String>();
        ArrayList<String> nameserver = new ArrayList<String>();
        String s = rr.readLine();
        while (s != null) {
          s = s.trim();
          // Blank lines and lines starting with ';' are skipped. The line is split on single
          // spaces, so a keyword is only recognised when one space follows it; for nameserver
          // lines only the second token is used.
          if ((s.length() > 0) && (!s.startsWith(";"))) {
            String[] parms = s.split(" ");
            if (parms[0].trim().equals(SEARCH)) {
              for (int i = 1; i < parms.length; ++i) {
                search.add(parms[i]);
              }
            } else if (parms[0].trim().equals(NAMESERVER)) {
              nameserver.add(parms[1]);
            }
          }
          s = rr.readLine();
        }
        // Only the first search domain is stored, under the lowercase key "search".
        if (!search.isEmpty())
          props.put(SEARCH, search.get(0));
        // Nameservers are numbered in file order, so three nameserver lines become DNS1, DNS2 and
        // DNS3; a fourth line would become DNS4.
        int i = 1;
        for (String namesvr : nameserver) {
          props.put("DNS" + i, namesvr);
          ++i;
        }

        Runtime rt = Runtime.getRuntime();
        // The properties file is written only when mounting /dev/sdb1 at /tmp/usb exits with 0;
        // the exit code of the later unmount is read but not acted on.
        Process proc = rt.exec("mount /dev/sdb1 /tmp/usb");
        int rc = proc.waitFor();
        if (rc == 0) {
          fw = new FileWriter("/tmp/usb/ipconfig.properties");
          props.store(fw, null);
          fw.close();
          fw = null;

          proc = rt.exec("umount /tmp/usb");
          rc = proc.waitFor();
        }
      } catch (Exception e) {
        logger.debug("Error acquiring DNS information", e);
      } finally {
        try {
          if (fw != null)
            fw.close();
          if (fr != null)
            fr.close();
          if (rr != null)
            rr.close();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Route storage; all route operations below delegate to this manager after checkAlive.
   */
  private RouteMgr routes = new RouteMgr();
  /**
   * Set by activate and cleared by deactivate; checkAlive throws while it is false.
   */
  private boolean alive;
  /**
   * Cache for getDns: once built it is returned as is until setDns replaces it.
   */
  private NetworkDns dns = null;
  /**
   * Map from target file to the bytes commit writes there; commit and rollback both reset it to
   * null.
   */
  private Map<File, byte[]> content;
  private IConfigurationAdmin configAdmin;
  /**
   * Set to true after a setter writes its files successfully; nothing in this class sets it back
   * to false.
   */
  private boolean restartRequired;

  /**
   * alive is set before opening the route manager, so a failed open is only logged and the
   * component still accepts calls.
   */
  protected synchronized void activate(ComponentContext ctx) {
    alive = true;
    try {
      routes.open();
    } catch (Exception e) {
      logger.error("Error activating the route manager", e);
    }
  }

  @Override
  public void addRoute(NetworkRoute route) {
    checkAlive();
    routes.addRoute(route);
  }

  /**
   * Guard used at the start of the admin methods; it throws IllegalStateException naming the
   * runtime class while the component is inactive.
   */
  protected final void checkAlive()
  {
    if (!alive)
      throw new IllegalStateException(NLS.bind(Messages.no_service,
                                               getClass().getName()));
  }

  /**
   * When content is set, it first deletes dhclient's saved resolv.conf copies and then copies each
   * stored byte array to its file. A failed copy is logged and the loop continues with the next
   * file. The finally block always clears content, so a second commit finds nothing to do.
   */
  @Override
  public synchronized void commit()
  {
    if (logger.isDebugEnabled())
      logger.debug(Messages.restore_commit_begin);
    try {
      if (content == null) {
        if (logger.isDebugEnabled())
          logger.debug(Messages.restore_commit_nothing);
      } else {
        deleteResolveBackups();
        for (Map.Entry<File, byte[]> entry : content.entrySet()) {
          File target = entry.getKey();
          if (logger.isDebugEnabled())
            logger.debug(NLS.bind(Messages.backup_copy_local_begin, target,
                                  entry));
          InputStream is = new ByteArrayInputStream(entry.getValue());
          try {
            FileHelper.copy(target, is);
          } catch (Exception e) {
            logger.error(NLS.bind(Messages.backup_copy_dir_file_error, target, e), e);
          }
        }
      }
    } catch (Exception e) {
      logger.error(NLS.bind(Messages.restore_commit_error, e), e);
    } finally {
      content = null;
    }
    if (logger.isDebugEnabled())
      logger.debug(Messages.restore_commit_end);
  }

  /**
   * After this, every method that calls checkAlive throws until activate runs again.
   */
  protected synchronized void deactivate(ComponentContext ctx) {
    if (logger.isDebugEnabled())
      logger.debug(NLS.bind(Messages.service_deactivate, this));
    alive = false;
  }

  /**
   * Deletes one dhclient resolv.conf.predhclient file per eth adapter. The delete result is
   * ignored, so missing files are fine; a failure to list adapters is logged.
   */
  private void deleteResolveBackups() {
    try {
      List<String> interfaceList = getAdaptersNameList();
      for (String iface : interfaceList) {
        File f = new File("/var/lib/dhclient/resolv.conf.predhclient." + iface);
        f.delete();
      }
    } catch (Exception e) {
      logger.error("Error deleting resolve backups", e);
    }
  }

  @Override
  public void deleteRoute(NetworkRoute route) {
    checkAlive();
    routes.deleteRoute(route);
  }

  /**
   * Returns the first interface, in the name order of getInterfaces, whose ifcfg file has PEERDNS
   * exactly "yes". If none has it, it returns "eth0".
   */
  private String getDHCPDNSInterface() {
    List<NetworkInterface> interfaces = getInterfaces();
    for (NetworkInterface iface : interfaces) {
      File f = new File(NETSCRIPTPATH + "ifcfg-" + iface.getName());
      String peerdns = getPropertyFileValue(f, PEERDNS);
      if ("yes".equals(peerdns))
        return iface.getName();
    }
    return "eth0";
  }

  @Override
  public NetworkDns getDns()
  {

    // Returns the cached object without rereading any file.
    if (dns != null)
      return dns;
    dns = new NetworkDns();
    // The ibmtsa.conf value must match a NameServiceType constant name exactly; otherwise
    // Enum.valueOf throws IllegalArgumentException, which this method does not catch. A missing
    // key defaults to "STATIC".
    String namesvctype = getPropertyFileValue(IBMTSA_FILE, NAMESVCTYPE);
    if (namesvctype == null)
      namesvctype = STATIC.toUpperCase();
    dns.setNameServiceType(Enum.valueOf(NameServiceType.class, namesvctype));
    dns.setDhcpIfName(getDHCPDNSInterface());

    // With no resolv.conf, the returned object keeps only the name service type and the DHCP
    // interface name.
    if (RESOLV_FILE.exists()) {
      BufferedReader resolveFileRdr = null;
      Reader fr = null;
      try {
        fr = new FileReader(RESOLV_FILE);
        resolveFileRdr = new BufferedReader(fr);
        ArrayList<String> search = new ArrayList<String>();
        ArrayList<String> nameserver = new ArrayList<String>();
        String s = resolveFileRdr.readLine();
        while (s != null) {
          s = s.trim();
          // Unlike writeUSBStick, this skips any line that contains '#' anywhere, as well as blank
          // lines and lines starting with ';'.
          if ((s.length() > 0) && !(s.startsWith(";")) && !(s.contains("#"))) {
            String[] parms = s.split(" ");
            if (parms[0].trim().equals(SEARCH)) {
              for (int i = 1; i < parms.length; ++i) {
                search.add(parms[i]);
              }
            } else if (parms[0].trim().equals(NAMESERVER)) {
              nameserver.add(parms[1]);
            }
          }
          s = resolveFileRdr.readLine();
        }
        dns.setSearchDomains(search);
        dns.setSearchServers(nameserver);
      } catch (Exception e) {
        logger.debug("Error acquiring DNS information", e);
        return null;
      } finally {
        if (resolveFileRdr != null) {
          try {
            resolveFileRdr.close();
          } catch (IOException e) {
          }
        }
        if (fr != null) {
          try {
            fr.close();
          } catch (IOException e) {
          }
        }
      }
    }
    return dns;
  }

  /**
   * Reads GATEWAY (default empty), GATEWAYDEV (default eth0) and DOMAIN (default localdomain) from
   * the global network file. Any failure, including a missing file, is logged and turned into an
   * IllegalStateException.
   */
  @Override
  public synchronized NetworkGlobal getGlobal()
  {
    InputStream is = null;
    try {
      is = new FileInputStream(NETWORK_FILE);
      NetworkGlobal ng = new NetworkGlobal();
      Properties networkProps = new Properties();
      networkProps.load(is);
      ng.setDefaultGateway(networkProps.getProperty(GATEWAY, ""));
      ng.setDefaultGatewayIfName(
          networkProps.getProperty(GATEWAYDEV, ETH0));
      ng.setDomainName(networkProps.getProperty(DOMAIN, "localdomain"));
      
      // The host name comes from hostnamectl rather than the HOSTNAME key of the network file;
      // null or empty output falls back to "ibmtsa".
      NativeCommand nativeCommand = new NativeCommand();
      nativeCommand.exec(HOSTNAMECTL_STATUS_STATIC_COMMAND);
      String hostname = nativeCommand.getCommandOutput();
      if (hostname == null || hostname.isEmpty())
    	  hostname = "ibmtsa";
      ng.setHostName(hostname);
      return ng;
    } catch (Exception e) {
      logger.error("Error loading global network info", e);
    } finally {
      if (is != null) {
        try {
          is.close();
        } catch (IOException e) {
        }
      }
    }
    throw new IllegalStateException("Global network info could not be acquired!");
  }

  /**
   * getGlobal is called outside the try block, so its IllegalStateException reaches the caller. An
   * empty host name yields a single SEVERE result. Otherwise the result starts with an OK host
   * name entry and gets one entry per interface that has an "address" property; any failure while
   * listing interfaces turns the whole result into SEVERE.
   */
  @Override
  public Health getHealth()
  {
    NetworkGlobal global = getGlobal();
    String hostname = global.getHostName();
    if ((hostname == null) || "".equals(hostname))
      return new Health(Health.SEVERE, "network", 0, Messages.health_network_not_configured,
                        "labelHealthNetworkError", null);
    MultiHealth issues = new MultiHealth("network", 0,
                                         Messages.health_ok, "labelStatusHealthOk", null);
    issues.add(new Health(Health.OK, "network", 0,
                          NLS.bind(Messages.health_hostname, hostname), "labelHealthHostname", StringHelper.strToArray(hostname)));
    NetworkInterface nif;
    try {
      List<NetworkInterface> nifs = getInterfaces();
      for (Iterator<NetworkInterface> i = nifs.iterator(); i.hasNext(); ) {
        nif = i.next();
        String name = nif.getName();
        String address = (String) nif.getProperties().get("address");
        if (address == null)
          continue;
        // DYNAMIC interfaces get the DHCP message and label; every other assignment is reported
        // with the static message.
        if (nif.getAssignment() == Assignment.DYNAMIC) {
          issues.add(new Health(Health.OK, "network", 0,
                                NLS.bind(Messages.health_dhcp_ip, name, address)
                                , "labelHealthDhcpIp",
                                StringHelper.strToArray(name, address)));
          continue;
        }
        issues.add(new Health(Health.OK, "network", 0,
                              NLS.bind(Messages.health_static_ip, name, address)
                              , "labelHealthStaticIp",
                              StringHelper.strToArray(name, address)));
      }
      return issues;
    } catch (Throwable t) {
      return new Health(Health.SEVERE, "network", 0, Messages.health_network_error, t, "labelHealthNetworkError", null);
    }
  }

  /**
   * Parses one ifcfg file. A missing file leaves the properties empty, so BOOTPROTO defaults to
   * dhcp and the interface is DYNAMIC. Any other value, such as "none" or "DHCP", counts as
   * STATIC. The static address and mask are filled only for STATIC, and the network type is always
   * OPEN. Every exception, including the one from ifcfgPath, is logged and rethrown as a
   * RuntimeException.
   */
  @Override
  public NetworkInterface getInterfaceByName(String name)
  {
    checkAlive();
    Reader fr = null;
    try {
      File f = new File(ifcfgPath(name));
      NetworkInterface nif = new NetworkInterface();
      nif.setNetworkType(NetworkType.OPEN);
      Properties props = new Properties();
      if (f.exists()) {
        fr = new FileReader(f);
        props.load(fr);
      }
      if (props.getProperty(BOOTPROTO, DHCP).equals(DHCP))
        nif.setAssignment(Assignment.DYNAMIC);
      else
        nif.setAssignment(Assignment.STATIC);
      nif.setName(name);
      if (nif.getAssignment() == Assignment.STATIC) {
        nif.setStaticAddress(props.getProperty(IPADDR));
        nif.setStaticSubnetMask(props.getProperty(NETMASK));
      }
      return nif;
    } catch (Exception e) {
      logger.error("Error acquiring network interface info for: " + name, e);
      throw new RuntimeException(e);
    } finally {
      if (fr != null) {
        try {
          fr.close();
        } catch (IOException e) {
        }
      }
    }
  }

  /**
   * Builds one NetworkInterface per eth adapter and sorts them with NetworkInterface.OrderByName.
   * If a step fails, the error is logged and the interfaces collected so far are returned,
   * unsorted when the failure happens inside the loop.
   */
  @Override
  public List<NetworkInterface> getInterfaces()
  {
    checkAlive();
    List<NetworkInterface> interfaces = new ArrayList<>();

    try {
      List<String> interfaceNames = getAdaptersNameList();
      for (String name : interfaceNames) {
        interfaces.add(getInterfaceByName(name));
      }
      Collections.sort(interfaces, NetworkInterface.OrderByName);
    } catch (Exception e) {
      logger.error("Error acquiring adapter name list", e);
    }
    return interfaces;
  }

  @Override
  public NetworkRoute getRouteByPid(String pid)
  {
    checkAlive();
    return routes.getRouteEntryByPid(pid);
  }

  @Override
  public List<NetworkRoute> getRoutes()
  {
    checkAlive();
    return routes.getAllRouteEntries();
  }

  @Override
  public boolean isRestartRequired()
  {
    return restartRequired;
  }

  /**
   * Same loading as getPropertyFileValue but returns all properties; null means the file is
   * missing or unreadable. updateInterface relies on that null to keep PEERDNS at "no".
   */
  private Properties loadIfCfg(String adapter)
  {
    File f = new File(ifcfgPath(adapter));
    if (!f.exists())
      return null;
    InputStream is = null;
    Properties returnVal = new Properties();
    try {
      is = new FileInputStream(f);
      returnVal.load(is);
      return returnVal;
    } catch (Exception e) {
      logger.error("Error loading file: " + f, e);
    } finally {
      if (is != null) {
        try {
          is.close();
        } catch (IOException e) {
        }
      }
    }
    return null;
  }

  /**
   * Only logs and reports OK; it does not read the zip or fill content.
   */
  public IStatus prepare(ZipFile zip)
  {
    if (logger.isDebugEnabled())
      logger.debug(Messages.restore_prepare_begin);
    return Status.OK_STATUS;
  }

  /**
   * Adds each existing network file as its own zip entry. Missing files are skipped with a debug
   * message. Each entry is closed in finally, so a failed copy leaves a short entry instead of
   * running into the next one. Errors are logged rather than thrown, despite the throws clause.
   */
  @Override
  public synchronized void record(final ZipOutputStream out) throws Exception {
    if (logger.isDebugEnabled())
      logger.debug(Messages.backup_record_begin);

    try {

      List<File> files = new ArrayList<>();

      // The filter collects matching files itself and returns false, so the array from listFiles
      // is always empty and is ignored.
      NETWORK_SCRIPTS_PATH.listFiles(new FileFilter() {
        @Override
        public boolean accept(File path) {
          String name = path.getName();
          if ((name.startsWith(ROUTE_ETH_PREFIX) || name.startsWith(IFCFG_ETH_PREFIX))
              && !name.endsWith(OLD_SUFFIX)) {
            files.add(path);
          }
          return false;
        }
      });
      files.add(ETC_HOSTS_FILE);
      files.add(NETWORK_FILE);
      files.add(RESOLV_FILE);
      files.add(DB2NODES_FILE);
      files.add(IBMTSA_FILE);

      for (File file : files) {
        if (!file.exists()) {
          if (logger.isDebugEnabled())
            logger.debug("File doesn't exist: " + file);
          continue;
        }
        // The absolute path is appended to the backup prefix, so /etc/resolv.conf becomes the
        // entry backup/network/etc/resolv.conf.
        IPath path = new Path(NETWORK_BACKUP_PATH).append(file.toString());
        if (logger.isDebugEnabled())
          logger.debug("Backing up file: " + path);

        ZipEntry entry = new ZipEntry(path.toPortableString());
        entry.setComment("A network file");
        out.putNextEntry(entry);
        try {
          FileHelper.copy(out, file);
        } catch (Exception e) {
          logger.debug(NLS.bind(Messages.backup_copy_local_error, file, e), e);
        } finally {
          try {
            out.closeEntry();
          } catch (IOException e) {
          }
        }

      }

    } catch (Exception e) {
      logger.error(NLS.bind(Messages.backup_record_error, e));
    }
    if (logger.isDebugEnabled())
      logger.debug(Messages.backup_record_end);
  }

  /**
   * Rewrites the file only when the key was present. A missing file, an absent key or a load error
   * writes nothing. Properties.store rewrites every remaining key in its own order with a
   * timestamp comment, so the original comments and line order are lost.
   */
  public void removePropertyFileValue(File f, String name) {
    if (!f.exists())
      return;
    InputStream is = null;
    Properties props = new Properties();
    try {
      is = new FileInputStream(f);
      props.load(is);
      if (props.remove(name) == null)
        return;
    } catch (Exception e) {
      logger.error("Error loading file: " + f, e);
      return;
    } finally {
      if (is != null) {
        try {
          is.close();
        } catch (IOException e) {
        }
      }
    }

    Writer fw = null;
    try {
      fw = new FileWriter(f);
      props.store(fw, null);
    } catch (Exception e) {
      logger.error("Error storing file: " + f, e);
    } finally {
      if (fw != null) {
        try {
          fw.close();
        } catch (IOException e) {
        }
      }
    }
  }

  /**
   * Drops any pending restore data without touching the files on disk.
   */
  @Override
  public synchronized void rollback()
  {
    if (logger.isDebugEnabled())
      logger.debug(Messages.restore_rollback_begin);

    content = null;
    if (logger.isDebugEnabled())
      logger.debug(Messages.restore_rollback_end);
  }

  /**
   * configAdmin is only stored here and cleared in unsetConfigAdmin; no other method in this class
   * reads it.
   */
  protected synchronized void setConfigAdmin(IConfigurationAdmin admin)
  {
    configAdmin = admin;
  }

  /**
   * For STATIC or a null interface name, the target becomes "", so every interface gets
   * PEERDNS=no. Otherwise only the named one gets yes: DHCP with "eth1" and interfaces eth0 and
   * eth1 writes eth0 no and eth1 yes.
   */
  private void setDHCPDNSInterface(String interfaceName, NameServiceType serviceType) {
    if (serviceType == NameServiceType.STATIC || interfaceName == null)
      interfaceName = "";
    List<NetworkInterface> interfaces = getInterfaces();
    for (NetworkInterface iface : interfaces) {
      String ifName = iface.getName();
      File f = new File(NETSCRIPTPATH + "ifcfg-" + ifName);
      if (ifName.equals(interfaceName))
        setPropertyFileValue(f, PEERDNS, "yes");
      else
        setPropertyFileValue(f, PEERDNS, "no");
    }
  }

  /**
   * The steps run in order: keep the object for getDns, record the type in ibmtsa.conf, reset
   * PEERDNS flags, delete dhclient resolv copies, then rewrite resolv.conf. For DHCP the file gets
   * only a single comment line. Otherwise it gets search and nameserver lines, and DNS1–DNS3 are
   * copied into the DHCP interface's ifcfg file.
   */
  @Override
  public void setDns(NetworkDns dnsObj) {
    checkAlive();
    // hold the object for GET
    dns = dnsObj;
    setPropertyFileValue(IBMTSA_FILE, NAMESVCTYPE, dns.getNameServiceType().toString());
    setDHCPDNSInterface(dns.getDhcpIfName(), dns.getNameServiceType());
    // delete all resolv backups made by dhclient
    deleteResolveBackups();

    Writer resolveWriter = null;
    try {
      // resolv.conf is opened to mode 666 for writing and set back to 644 in finally, whether or
      // not the write succeeded.
      FileHelper.chmod(RESOLV_FILE, "666");
      resolveWriter = new FileWriter(RESOLV_FILE);
      if (dns.getNameServiceType() == NameServiceType.DHCP) {
        resolveWriter.write("; File cleared - should be replaced by DHCP client on restart" + NL);
      } else {
        List<String> domains = dns.getSearchDomains();
        List<String> nameservers = dns.getSearchServers();
        String search = "";
        String dns1 = "";
        String dns2 = "";
        String dns3 = "";
        String netmask = null;
        String gateway = null;
        String domainString = "";
        // All non-empty domains go on one search line, while search ends up holding the last
        // domain that is not localdomain. For example, ["localdomain","a.com","b.com"] writes
        // "search localdomain a.com b.com" and sets search to "b.com".
        for (String s : domains) {
          if (s != null)
            s = s.trim();
          if (s.length() > 0) {
            domainString += s + " ";
            if (!s.equalsIgnoreCase("localdomain"))
              search = s;
          }
        }
        domainString = domainString.trim();
        if (domainString.length() > 0)
          resolveWriter.write("search " + domainString + NL);

        for (String s : nameservers) {
          if (s != null)
            s = s.trim();
          if (s.length() > 0)
            resolveWriter.write("nameserver " + s + NL);
        }
        if (nameservers.size() >= 1) {
          if (!nameservers.get(0).trim().equalsIgnoreCase(""))
            dns1 = nameservers.get(0);
        }
        if (nameservers.size() >= 2 && !nameservers.get(1).trim().equalsIgnoreCase(""))
          dns2 = nameservers.get(1);
        else
          dns2 = "NA";
        if (nameservers.size() >= 3 && !nameservers.get(2).trim().equalsIgnoreCase(""))
          dns3 = nameservers.get(2);
        else
          dns3 = "NA";
        // A null or empty DHCP interface name makes UpdateInterfaceBasics log an error and write
        // nothing.
        UpdateInterfaceBasics(null, dns1, dns2, dns3, gateway, search, netmask, dnsObj.getDhcpIfName());
      }
    } catch (Exception e) {
      logger.error("Error writing file: " + RESOLV_FILE, e);
      // On failure the method returns before restartRequired is set.
      return;
    } finally {
      if (resolveWriter != null) {
        try {
          resolveWriter.close();
        } catch (IOException e) {
        }
      }
      FileHelper.chmod(RESOLV_FILE, "644");
    }

    restartRequired = true;
  }

  /**
   * Builds the global network file from scratch, so keys of the old file other than IPV6_AUTOCONF
   * are not carried over. Missing settings default to gateway "", device eth0, host name "ibmtsa"
   * and domain "localdomain"; newlines are stripped from the host name. The host name is applied
   * to the system and DB2NODES_FILE first, then to the gateway interface file, and the network
   * file is written last.
   */
  @SuppressWarnings("deprecation")
  @Override
  public synchronized void setGlobal(NetworkGlobal settings)
  {
    checkAlive();
    Properties props = new Properties();
    props.put(NOZEROCONF, "yes");
    props.put(NETWORKING, "yes");
    String value = settings.getDefaultGateway();
    if (value == null) {
      value = "";
    }
    String gateway = value;
    props.put(GATEWAY, value);

    String gatewayIfName = settings.getDefaultGatewayIfName();
    if (gatewayIfName == null)
      gatewayIfName = ETH0;
    props.put(GATEWAYDEV, gatewayIfName);

    String hostname = settings.getHostName();
    if (hostname == null)
      hostname = "ibmtsa";
    hostname = hostname.replace("\n", "");
    props.put(HOSTNAME, hostname);

    value = settings.getDomainName();
    if (value == null) {
      value = "localdomain";
    }
    props.put(DOMAIN, value);
    String search = value;

    updateDB2file(hostname);

    // DHCP_HOSTNAME is removed only when the gateway interface's BOOTPROTO is exactly "static". In
    // every other case it is set, which creates the interface file if it does not exist.
    File f = new File(ifcfgPath(gatewayIfName));
    // if the gateway interface is static, drop DHCP_HOSTNAME from its file
    String addrType = getPropertyFileValue(f, BOOTPROTO);
    if (STATIC.equals(addrType))
      removePropertyFileValue(f, DHCPHOST);
    else
      setPropertyFileValue(f, DHCPHOST, hostname);

    // An existing non-empty IPV6_AUTOCONF value is kept; otherwise it is written as "no".
    String ipv6 = getPropertyFileValue(NETWORK_FILE, IPV6_AUTOCONF);
    if (null != ipv6 && !ipv6.equalsIgnoreCase(""))
      props.put(IPV6_AUTOCONF, ipv6);
    else
      props.put(IPV6_AUTOCONF, "no");

    // Pushes the host name, the gateway and the domain (as SEARCH) into the gateway interface's
    // ifcfg file.
    UpdateInterfaceBasics(hostname, null, null, null, gateway, search, null, gatewayIfName);

    // With eth1 as the gateway device the global network file is left unchanged, but
    // restartRequired is still set below.
    if (!gatewayIfName.equalsIgnoreCase(ETH1)) {
      OutputStream os = null;
      try {
        FileHelper.chmod(NETWORK_FILE, "666");
        os = new FileOutputStream(NETWORK_FILE);
        props.store(os, null);
      } catch (Exception e) {
        logger.error("Error writing file: " + NETWORK_FILE, e);
        return;
      } finally {
        if (os != null) {
          try {
            os.close();
          } catch (IOException e) {
          }
        }
        FileHelper.chmod(NETWORK_FILE, "664");
      }
    }

    restartRequired = true;
  }

  /**
   * Rewrites an interface's ifcfg file by merging arguments with its current contents. For
   * DNS1–DNS3, GATEWAY, SEARCH and NETMASK, a non-blank argument wins and otherwise the file's
   * value is kept; "NA" for dns2 or dns3 omits the key. IPADDR, BOOTPROTO, ONBOOT, DEVICE,
   * DHCP_HOSTNAME and PEERDNS are copied from the file, and any other key is dropped. It returns
   * the written properties, or null when nif is blank or the write fails.
   */
  public Properties UpdateInterfaceBasics(String hostName, String dns1, String dns2, String dns3,
      String gateway, String search, String netmask, String nif) {

    if (null != nif && !nif.equalsIgnoreCase("")) {
      String hostNameLocal = "";
      String dns1Local = "";
      String dns2Local = "";
      String dns3Local = "";
      String gatewayLocal = "";
      String searchLocal = "";
      String netmaskLocal = "";

      Properties props = new Properties();
      // The host name is looked up in order: the argument, then the global network file, then this
      // interface's file, then eth0's file.
      if (hostName != null && !hostName.trim().equalsIgnoreCase("")) {
        hostNameLocal = hostName;
      } else
        hostName = getPropertyFileValue(NETWORK_FILE, HOSTNAME);

      if (hostName == null && nif != null && !nif.equalsIgnoreCase("")) {
        File f = new File(ifcfgPath(nif));
        hostName = getPropertyFileValue(f, HOSTNAME);
      }
      if (hostName == null) {
        File f = new File(NETSCRIPTPATH + "ifcfg-" + ETH0);
        hostName = getPropertyFileValue(f, HOSTNAME);
      }
      props.put(HOSTNAME, hostName);

      File f = new File(ifcfgPath(nif));

      String peerdns = getPropertyFileValue(f, PEERDNS);
      if (null != peerdns && !peerdns.trim().equalsIgnoreCase(""))
        props.put(PEERDNS, peerdns);

      if (dns1 != null && !dns1.trim().equalsIgnoreCase(""))
        props.put(DNS1, dns1);
      else {
        dns1Local = getPropertyFileValue(f, DNS1);
        if (dns1Local != null && !dns1Local.trim().equalsIgnoreCase(""))
          props.put(DNS1, dns1Local);
      }
      if (dns2 != null && !dns2.trim().equalsIgnoreCase("")) {
        if (!dns2.equalsIgnoreCase("NA"))
          props.put(DNS2, dns2);
      } else {
        dns2Local = getPropertyFileValue(f, DNS2);
        if (dns2Local != null && !dns2Local.trim().equalsIgnoreCase(""))
          props.put(DNS2, dns2Local);
      }
      if (dns3 != null && !dns3.trim().equalsIgnoreCase("")) {
        if (!dns3.equalsIgnoreCase("NA"))
          props.put(DNS3, dns3);
      } else {
        dns3Local = getPropertyFileValue(f, DNS3);
        if (dns3Local != null && !dns3Local.trim().equalsIgnoreCase(""))
          props.put(DNS3, dns3Local);
      }

      if (gateway != null && !gateway.trim().equalsIgnoreCase(""))
        props.put(GATEWAY, gateway);
      else {
        gatewayLocal = getPropertyFileValue(f, GATEWAY);
        if (gatewayLocal != null && !gatewayLocal.trim().equalsIgnoreCase(""))
          props.put(GATEWAY, gatewayLocal);
      }
      if (search != null && !search.trim().equalsIgnoreCase(""))
        props.put(SEARCH, search);
      else {
        searchLocal = getPropertyFileValue(f, SEARCH);
        if (searchLocal != null && !searchLocal.trim().equalsIgnoreCase(""))
          props.put(SEARCH, searchLocal);
      }
      if (netmask != null && !netmask.trim().equalsIgnoreCase(""))
        props.put(NETMASK, netmask);
      else {
        netmaskLocal = getPropertyFileValue(f, NETMASK);
        if (netmaskLocal != null && !netmaskLocal.trim().equalsIgnoreCase(""))
          props.put(NETMASK, netmaskLocal);
      }

      String ipLocal = getPropertyFileValue(f, IPADDR);
      if (ipLocal != null && !ipLocal.trim().equalsIgnoreCase(""))
        props.put(IPADDR, ipLocal);

      String bootprotoLocal = getPropertyFileValue(f, BOOTPROTO);
      if (bootprotoLocal != null && !bootprotoLocal.trim().equalsIgnoreCase(""))
        props.put(BOOTPROTO, bootprotoLocal);

      String onbootLocal = getPropertyFileValue(f, ONBOOT);
      if (onbootLocal != null && !onbootLocal.trim().equalsIgnoreCase(""))
        props.put(ONBOOT, onbootLocal);

      String deviceLocal = getPropertyFileValue(f, DEVICE);
      if (deviceLocal != null && !deviceLocal.trim().equalsIgnoreCase(""))
        props.put(DEVICE, deviceLocal);

      String BOOTPROTOLocal = getPropertyFileValue(f, BOOTPROTO);
      if (BOOTPROTOLocal != null && !BOOTPROTOLocal.trim().equalsIgnoreCase(""))
        props.put(BOOTPROTO, BOOTPROTOLocal);

      String DHCPHOSTLocal = getPropertyFileValue(f, DHCPHOST);
      if (DHCPHOSTLocal != null && !DHCPHOSTLocal.trim().equalsIgnoreCase(""))
        props.put(DHCPHOST, DHCPHOSTLocal);
      // The network-scripts directory is handed to the current user for the write; finally
      // restores the file to 664, the directory to 755 and its owner to root:root.
      FileHelper.changeOwner(NETSCRIPTPATH, System.getProperty("user.name"), null);

      String fn = ifcfgPath(nif);

      OutputStream os = null;
      try {

        FileHelper.chmod(fn, "666");
        os = new FileOutputStream(fn);
        props.store(os, null);
      } catch (Exception e) {
        logger.error("The interface file has a exception when it try to save: file: " + fn, e);
        return null;
      } finally {
        if (os != null) {
          try {
            os.close();
          } catch (IOException e) {
          }
        }
        FileHelper.chmod(fn, "664");
        FileHelper.chmod(NETSCRIPTPATH, "755");
        FileHelper.changeOwner(NETSCRIPTPATH, "root", "root");
      }

      return props;
    } else {
      logger.error("Error Network Interface name is null");
      return null;
    }
  }

  /**
   * Sets one key, keeping the other keys of an existing file. A missing file is created holding
   * just this key when the value is non-null. Permissions are opened to 666 around both the read
   * and the write, then ibmtsa.conf is left at 644 and every other file at 664. The file and the
   * network-scripts directory end up owned by root:root.
   */
  public void setPropertyFileValue(File f, String name, String value) {

    Properties props = new Properties();
    if (f.exists()) {
      InputStream is = null;
      try {
        FileHelper.chmod(f, "666");
        is = new FileInputStream(f);
        props.load(is);
        props.setProperty(name, value);
      } catch (Exception e) {
        logger.error("Error loading file: " + f, e);
      } finally {
        if (is != null) {
          try {
            is.close();
          } catch (IOException e) {
          }
        }
        if (f.getAbsolutePath().equalsIgnoreCase(IBMTSA_FILE.getAbsolutePath()))
          FileHelper.chmod(f, "644");
        else
          FileHelper.chmod(f, "664");
      }
    } else if (value != null) {
      props.setProperty(name, value);
    }
    // The ownership change applies to the network-scripts directory even when f lies elsewhere,
    // such as ibmtsa.conf.
    FileHelper.changeOwner(NETSCRIPTPATH, System.getProperty("user.name"), null);
    Writer fw = null;
    try {
      FileHelper.chmod(f, "666");
      fw = new FileWriter(f);
      props.store(fw, null);
    } catch (Exception e) {
      logger.error("Error storing file: " + f, e);
    } finally {
      if (fw != null) {
        try {
          fw.close();
        } catch (IOException e) {
        }
      }
      FileHelper.changeOwner(f.getAbsolutePath(), "root", "root");
      FileHelper.chmod(NETSCRIPTPATH, "755");
      FileHelper.changeOwner(NETSCRIPTPATH, "root", "root");
      if (f.getAbsolutePath().equalsIgnoreCase(IBMTSA_FILE.getAbsolutePath())) {
        FileHelper.chmod(f, "644");
      } else {
        FileHelper.chmod(f, "664");
      }
    }
  }

  /**
   * Holds no field values, so the result is always "NetConfiguration []".
   */
  @Override
  public String toString()
  {
    StringBuilder builder = new StringBuilder();
    builder.append("NetConfiguration [");

    builder.append("]");
    return builder.toString();
  }

  protected void unsetConfigAdmin(IConfigurationAdmin admin)
  {
    configAdmin = null;
  }

  /**
   * Runs two sudo commands with the trimmed host name: hostnamectl set-hostname, then the db2iset
   * tool to set DB2SYSTEM. Their exit codes are waited for but not checked. It then overwrites
   * DB2NODES_FILE with one line such as "0 tsahost 0", using the untrimmed name, and finally sets
   * that file to 444 even when an earlier step failed.
   */
  public void updateDB2file(String hostname) {
    Writer fw = null;
    Runtime rt = Runtime.getRuntime();
    try {

      Process proc = rt.exec(new String[] {"sudo", "hostnamectl", "set-hostname", hostname.trim()});
      proc.waitFor();
      proc = rt.exec(new String[] {"sudo", "/opt/ibm/db2/V10.5/instance/db2iset", "-g",
          "DB2SYSTEM=" + hostname.trim()});
      proc.waitFor();

      FileHelper.chmod(DB2NODES_FILE, "666");
      fw = new FileWriter(DB2NODES_FILE);
      fw.write("0 " + hostname + " 0" + NL);
    } catch (Exception e) {
      logger.error("Error updating file: " + DB2NODES_FILE, e);
    } finally {
      if (fw != null) {
        try {
          fw.close();
        } catch (IOException e) {
        }
      }
      FileHelper.chmod(DB2NODES_FILE, "444");
    }
  }

  private void updateHostsFile(java.lang.String hostname, java.lang.String ipaddr,
      boolean staticaddr) {
    FileWriter newFile = null;
    FileHelper.chmod(ETC_HOSTS_FILE, "666");
    try {
      newFile = new FileWriter(ETC_HOSTS_FILE);
      newFile.write("127.0.0.1 localhost " + NL);
      if (staticaddr) {
        newFile.write(ipaddr + " " + hostname + NL);
      }
      logger.info(NLS.bind(Messages.setup_file_updated, ETC_HOSTS_FILE));
    } catch (Exception e) {
      logger.error(NLS.bind(Messages.setup_write_error, ETC_HOSTS_FILE, e), e);
      return;
    } finally {
      if (newFile != null) {
        try {
          newFile.close();
        } catch (Exception e) {
        }
      }
    }
    FileHelper.chmod(ETC_HOSTS_FILE, "644");
  }

  /**
   * Starts from the merge done by UpdateInterfaceBasics, which already writes the file once with
   * its existing values. It then forces DEVICE, ONBOOT=yes, BOOTPROTO, PEERDNS and, for static
   * assignment, IPADDR and NETMASK, and writes the file again. PEERDNS keeps the old file's value,
   * or "no" when there was no file.
   */
  @Override
  public synchronized void updateInterface(NetworkInterface nif)
  {
    checkAlive();
    String name = nif.getName();
    String peerdns = "no";
    String hostname = getPropertyFileValue(NETWORK_FILE, HOSTNAME);
    if (hostname == null) {
      hostname = "ibmtsa";
    }
    Properties oldConfigParms = loadIfCfg(name);
    if (oldConfigParms != null)
      peerdns = oldConfigParms.getProperty(PEERDNS, "no");
    // For a blank name this returns null, so the update continues from empty properties.
    Properties props = UpdateInterfaceBasics(null, null, null, null, null, null, null, name);

    if (props == null)
      props = new Properties();

    // Both branches of these checks store the same value; setProperty and put have the same effect
    // on Properties.
    if (props.get(DEVICE) != null) {
      props.setProperty(DEVICE, name);
    } else {
      props.put(DEVICE, name);
    }

    if (null != props.get(ONBOOT))
      props.setProperty(ONBOOT, "yes");
    else
      props.put(ONBOOT, "yes");

    if (nif.getAssignment() == Assignment.DYNAMIC) {
      if (props.get(BOOTPROTO) != null) {
        props.setProperty(BOOTPROTO, DHCP);
      } else {
        props.put(BOOTPROTO, DHCP);
      }

      // Only eth1 gets this cleanup: switching it to DHCP removes its static address and mask, and
      // switching it to static removes DHCP_HOSTNAME.
      if (nif.getName() != null && nif.getName().equalsIgnoreCase(ETH1)) {
        props.remove(NETMASK);
        props.remove(IPADDR);
      }
    } else {
      if (props.get(BOOTPROTO) != null) {
        props.setProperty(BOOTPROTO, STATIC);
      } else {
        props.put(BOOTPROTO, STATIC);
      }

      if (nif.getName() != null && nif.getName().equalsIgnoreCase(ETH1)) {
        props.remove(DHCPHOST);
      }
    }

    props.put(PEERDNS, peerdns);
    if (nif.getAssignment() == Assignment.STATIC) {
      if (props.get(IPADDR) != null) {
        props.setProperty(IPADDR, nif.getStaticAddress());
      } else {
        props.put(IPADDR, nif.getStaticAddress());
      }
      if (props.get(NETMASK) != null) {
        props.setProperty(NETMASK, nif.getStaticSubnetMask());
      } else {
        props.put(NETMASK, nif.getStaticSubnetMask());
      }

      // Only eth0 affects /etc/hosts. Static eth0 writes an address line with the current host
      // name; dynamic eth0 leaves only localhost and sets DHCP_HOSTNAME to that host name.
      if (name.equals(ETH0))
        updateHostsFile(hostname, nif.getStaticAddress(), true);
    } else if (name.equals(ETH0)) {
      updateHostsFile(null, null, false);
      if (props.get(DHCPHOST) != null) {
        props.setProperty(DHCPHOST, hostname);
      } else {
        props.put(DHCPHOST, hostname);
      }
    }

    // Final write of the merged properties; a failure is logged and leaves restartRequired
    // unchanged.
    String fn = ifcfgPath(nif.getName());

    OutputStream os = null;
    try {
      FileHelper.chmod(fn, "666");
      os = new FileOutputStream(fn);
      props.store(os, null);
    } catch (Exception e) {
      logger.error("Error storing file: " + fn, e);
      return;
    } finally {
      if (os != null) {
        try {
          os.close();
        } catch (IOException e) {
        }
      }
      FileHelper.chmod(fn, "664");
    }
    restartRequired = true;
  }

  /**
   * Any failure from the route manager is logged and rethrown as an unchecked RuntimeException.
   */
  @Override
  public void updateRoute(NetworkRoute route)
  {
    checkAlive();
    try {
      routes.updateRoute(route);
    } catch (Throwable t) {
      logger.error("Error saving route: " + route, t);
      throw new RuntimeException(t);
    }
  }

}
