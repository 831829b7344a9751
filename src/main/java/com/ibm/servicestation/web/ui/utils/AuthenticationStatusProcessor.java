package com.ibm.servicestation.web.ui.utils;

import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.utils.FileAccessControlList;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Compares and stores the most recent authentication status, given a list of log files.
 */
@SuppressWarnings({"javadoc", "nls"})
public class AuthenticationStatusProcessor {
  // Never read within this class.
  static final String COPYRIGHT = "IBM Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright IBM Corp. 2011, 2022"; //$NON-NLS-1$

  private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

  // The log file and path containing authentication resolution results
  private static final String TADDM_LOGS_DIRECTORY_PATH = "/opt/ibm/taddm/dist/log"; //$NON-NLS-1$
  private static final String CONNECTION_TRACKER_PATH = TADDM_LOGS_DIRECTORY_PATH + "/tracker";

  // Stores the endpoints found in the connection tracker files, keyed by IP address
  private TreeMap<String, IpEndpoint> ipEndpointArray_;

  // Stores the first list of ports tested that was found
  private String portsTested_ = null;

  // Stores the timestamp for this connection tracker file
  private String timeStamp_;

  // --------------------------------------------------------------------------
  // Below is the list of XML tags managed by this class.
  // --------------------------------------------------------------------------
  private static final String BEGIN_PORTSCAN_ENTRY_XML_TAG = "<portscanEntry>";
  private static final String END_PORTSCAN_ENTRY_XML_TAG = "</portscanEntry>";

  private static final String BEGIN_CONNECTION_ENTRY_XML_TAG = "<connectionEntry>";
  private static final String END_CONNECTION_ENTRY_XML_TAG = "</connectionEntry>";

  private static final String BEGIN_PORTS_TESTED_XML_TAG = "<portsTested>";

  private static final String BEGIN_PORTS_OPEN_XML_TAG = "<portsOpen>";

  private static final String BEGIN_IP_ADDRESS_XML_TAG = "<ipAddress>";

  private static final String BEGIN_APPLICABLE_CREDENTIAL_NAMES_XML_TAG =
      "<applicableCredentialNames>";
  private static final String END_APPLICABLE_CREDENTIAL_NAMES_XML_TAG =
      "</applicableCredentialNames>";

  private static final String BEGIN_SUCCESSFUL_CREDENTIAL_NAME_XML_TAG =
      "<successfulCredentialName>";
  // --------------------------------------------------------------------------

  public AuthenticationStatusProcessor() {
  }

  /**
   * Returns a list of endpoints with authentication issues.
   *
   * @return The endpoints whose last attempt was not the last successful one.
   */
  public List<IpEndpoint> process() {
    // Rebuilt on every call, so results from an earlier run never carry over into this one.
    ipEndpointArray_ = new TreeMap<String, IpEndpoint>();

    // If the tracker file does not exist or has not been generated in the past, do nothing
    final File directory = new File(CONNECTION_TRACKER_PATH);
    if (!directory.exists()) {
      logger.info("Tracker file does not exist - no authentication status to display");
      return new ArrayList<IpEndpoint>();
    }
    // Grants the tsa account read and execute on the whole tracker tree before its files are
    // listed and opened.
    FileAccessControlList.setRecursive(CONNECTION_TRACKER_PATH, "tsa", "rx"); //$NON-NLS-1$ //$NON-NLS-2$
    // Get the log files as array
    final File[] filesArray = directory.listFiles();
    final List<File> files = Arrays.asList(filesArray);

    // Sort in reverse chronological order by last modified timestamp so that
    // the most recent connection tracker file gets processed first
    final Map<File, Long> staticLastModifiedTimes = new HashMap<File, Long>();
    for (final File f : files) {
      staticLastModifiedTimes.put(f, Long.valueOf(f.lastModified()));
    }
    // Sorts newest first. Collections.sort is stable, so files with equal times keep their listed
    // order. Every rule in processConnectionEntry depends on this order.
    Collections.sort(files, new Comparator<File>() {
      @Override
      public int compare(final File f1, final File f2) {
        // The result is reversed: with f1 at 200 and f2 at 100, value is 1, so -1 is returned and
        // f1 comes first.
        final int value =
            staticLastModifiedTimes.get(f1).compareTo(staticLastModifiedTimes.get(f2));
        if (value > 0) {
          return -1;
        } else if (value < 0) {
          return 1;
        } else {
          return 0;
        }
      }
    });

    // Process each log file
    for (final File f : files) {
      // A bad file is logged and skipped, and the remaining files are still read. Entries already
      // taken from the failing file stay in the map.
      try {
        processLogFile(f);
      } catch (final Exception e) {
        logger.error("Unable to open file: " + f, e);
      }
    }

    final Collection<IpEndpoint> ipEndpoints = ipEndpointArray_.values();

    final List<IpEndpoint> problemEndpoints = new ArrayList<>();

    for (final IpEndpoint ipEndpoint : ipEndpoints) {
      if (ipEndpoint.getLastSuccessful() != ipEndpoint.getLastAttempt()) {
        problemEndpoints.add(ipEndpoint);
      }
    }

    return problemEndpoints;
  }

  public IpEndpoint getEndpoint(final String ipAddress) {
    return ipEndpointArray_.get(ipAddress);
  }

  /**
   * Process a log file, looking for resolution status.
   *
   * @throws IOException
   */
  private void processLogFile(final File source) throws IOException {
    if (source.exists()) {
      // Every entry in this file is stamped with the name-derived timestamp. It must be set before
      // any entry is parsed.
      timeStamp_ = getTimeStamp(source.getName());
      final BufferedReader reader = new BufferedReader(new FileReader(source));

      String line = null;
      while ((line = reader.readLine()) != null) {
        final String trimmedLine = line.trim();
        if (trimmedLine.isEmpty()) {
          // NO OP
          continue;
        }

        // Only these two tags may open a top-level line, and each must stand alone after trimming.
        // Any other non-blank line throws, and the rest of the file is abandoned.
        if (trimmedLine.equals(BEGIN_PORTSCAN_ENTRY_XML_TAG)) {
          processPortScanEntry(reader);
        } else if (trimmedLine.equals(BEGIN_CONNECTION_ENTRY_XML_TAG)) {
          processConnectionEntry(reader);
        } else {
          throw new IllegalStateException("Unknown XML tag: " + line);
        }
      }
      reader.close();
    }
  }

  /**
   * Process a portscanEntry XML tree in the connection tracker log file.
   *
   * @throws IOException
   */
  private void processPortScanEntry(final BufferedReader reader) throws IOException {
    String line = null;

    // -------------------------------------------------------------------
    // Get the values of a portscan entry. Save the first 'portsTested'
    // value found. Then the ipAddress and portsOpen for the entry.
    // -------------------------------------------------------------------
    String ipAddress = null;
    String portsOpen = null;
    while ((line = reader.readLine()) != null) {
      line = line.trim();
      if (line.equals(END_PORTSCAN_ENTRY_XML_TAG)) {
        break;
      }

      if (line.startsWith(BEGIN_PORTS_TESTED_XML_TAG)) {
        // Only the first value across all files is kept. Since the newest file is read first, it
        // comes from the most recent scan.
        if (portsTested_ == null) {
          portsTested_ = getXmlValue(line);
        }
        continue;
      }

      if (line.startsWith(BEGIN_IP_ADDRESS_XML_TAG)) {
        ipAddress = getXmlValue(line);
        continue;
      }

      if (line.startsWith(BEGIN_PORTS_OPEN_XML_TAG)) {
        // Any other line inside the entry is ignored.
        portsOpen = getXmlValue(line);
      }
    }

    // An entry without an IP aborts the whole file, not just this entry.
    if (ipAddress == null) {
      throw new IllegalStateException("Did not find IP address");
    }

    // The first scan found for an IP wins, so ports from older files never overwrite newer ones.
    IpEndpoint endpoint = ipEndpointArray_.get(ipAddress);
    if (endpoint == null) {
      endpoint = new IpEndpoint();
      endpoint.setIpAddress(ipAddress);
      endpoint.setPortsOpen(portsOpen);
      ipEndpointArray_.put(ipAddress, endpoint);
    }
  }

  /**
   * Process a connectionEntry XML tree in the connection tracker log file.
   *
   * @throws IOException
   */
  private void processConnectionEntry(final BufferedReader reader) throws IOException {
    // -------------------------------------------------------------------
    // Get the values of the connectionEntry - ipAddress, applicableCredentialNames,
    // and successfulCredentialName.
    // -------------------------------------------------------------------
    String ipAddress = null;
    String successfulCredential = null;
    ArrayList<String> applicableCredentials = null;
    String line = null;
    while ((line = reader.readLine()) != null) {
      line = line.trim();
      if (line.equals(END_CONNECTION_ENTRY_XML_TAG)) {
        break;
      }

      if (line.startsWith(BEGIN_IP_ADDRESS_XML_TAG)) {
        ipAddress = getXmlValue(line);

        continue;
      }

      if (line.startsWith(BEGIN_APPLICABLE_CREDENTIAL_NAMES_XML_TAG)) {
        // This consumes lines up to and including the closing applicableCredentialNames tag.
        applicableCredentials = getApplicableCredentials(reader);
        continue;
      }

      if (line.startsWith(BEGIN_SUCCESSFUL_CREDENTIAL_NAME_XML_TAG)) {
        successfulCredential = getXmlValue(line);
      }
    }

    // All three values are required. An empty successful name, from a tag with no value, is
    // allowed and marks a failed attempt.
    if (ipAddress == null) {
      throw new IllegalStateException("Did not find IP address");
    }
    if (applicableCredentials == null) {
      throw new IllegalStateException("Did not find applicable credentials");
    }
    if (successfulCredential == null) {
      throw new IllegalStateException("Did not find successful credential");
    }

    // The endpoint must have been found in a port scan entry first
    final IpEndpoint endpoint = ipEndpointArray_.get(ipAddress);
    if (endpoint == null) {
      throw new IllegalStateException("Unable to find endpoint for IP address: " + ipAddress);
    }

    // If the last successful timestamp is not empty, then this endpoint has
    // already been determined to be successfully authenticated. Do nothing.
    if (endpoint.getLastSuccessful().length() > 0) {
      return;
    }

    // Connection has not yet been successfully authenticated.

    // The current timestamp is used as the 'last attempt' time if there hasn't been one yet
    if (endpoint.getLastAttempt().length() == 0) {
      endpoint.setLastAttempt(timeStamp_);
    }

    // -------------------------------------------------------------------
    // Determine if this entry is the first successful authentication
    // found. A successful authentication can only be really successful if it
    // is the most recent one (i.e. first found as we parse).
    // If this is the most recent success, record the last success timestamp and successful credential name.
    // -------------------------------------------------------------------

    // Last attempt was a success
    if (endpoint.getSuccessfulCredential().isEmpty() && !successfulCredential.isEmpty()) {
      endpoint.setSuccessfulCredential(successfulCredential);
      endpoint.setApplicableCredentials(applicableCredentials);
      endpoint.setLastSuccessful(timeStamp_);
    } else if (endpoint.getSuccessfulCredential().isEmpty()) {
      // There has been no successful credential authentication since the beginning of the process of the logs
      // Get the cumulative total of the applicable credentials identified to fail.
      final ArrayList<String> mergedCredentials = getCumulativeApplicableCredentials(
          endpoint.getApplicableCredentials(), applicableCredentials);
      endpoint.setApplicableCredentials(mergedCredentials);
    }
  }

  /**
   * Get cumulative applicable credentials from the two passed arrays. Only unique names are added
   * to the return list.
   *
   * @param existingCredentialsList
   * @param newCredentialsList
   * @return The merged list of unique credential names.
   */
  private ArrayList<String> getCumulativeApplicableCredentials(
      final ArrayList<String> existingCredentialsList,
      final ArrayList<String> newCredentialsList) {
    // The HashSet drops duplicates but does not keep order: [a, b] plus [b, c] gives a, b and c in
    // unspecified order.
    final ArrayList<String> mergedList = new ArrayList<String>();
    final Set<String> tempList = new HashSet<String>();
    tempList.addAll(existingCredentialsList);
    tempList.addAll(newCredentialsList);
    mergedList.addAll(tempList);
    return mergedList;
  }

  /**
   * Get the list of applicable credential names given a buffered reader.
   *
   * @param reader
   * @return The credential names read until the closing tag.
   * @throws IOException
   */
  private ArrayList<String> getApplicableCredentials(final BufferedReader reader)
      throws IOException {
    final ArrayList<String> outputList = new ArrayList<String>();

    String line = null;
    while ((line = reader.readLine()) != null) {
      line = line.trim();
      if (line.equals(END_APPLICABLE_CREDENTIAL_NAMES_XML_TAG)) {
        break;
      }

      // Every line up to the closing tag must hold one <tag>value</tag>. If the closing tag is
      // missing, the rest of the file is consumed here.
      outputList.add(getXmlValue(line));
    }
    return outputList;
  }

  /**
   * Given an XML string, return the value portion.
   *
   * @param s A string containing leading and trailing XML tags.
   * @return The value string. For example, given "<tag>value</tag>" will return "value".
   */
  private String getXmlValue(final String s) {
    return s.substring(s.indexOf('>') + 1, s.lastIndexOf('<'));
  }

  /**
   * Given a connection tracker filename, return just the timestamp portion.
   *
   * @param s A connection tracker file name such as tracker_&lt;timestamp&gt;.xml.
   * @return The timestamp portion of the name.
   */
  private String getTimeStamp(final String s) {
    // "tracker_12345.xml" gives "12345". Every occurrence of either text is removed, not just a
    // prefix or suffix.
    return s.replace("tracker_", "").replace(".xml", "");
  }

  // ---------------------------------------------------------------------------
  // Details with all the connection information for a single endpoint.
  // ---------------------------------------------------------------------------
  public class IpEndpoint {
    /**
     * An empty string means "not yet set". The processor tests lastAttempt, lastSuccessful and
     * successfulCredential for emptiness.
     */
    private String ipAddress_ = "";
    private String portsOpen_ = "";
    private String successfulCredential_ = "";
    private String lastAttempt_ = "";
    private String lastSuccessful_ = "";
    private ArrayList<String> applicableCredentialsList_ = new ArrayList<String>();

    public IpEndpoint() {
    }

    public String getIpAddress() {
      return ipAddress_;
    }

    public void setIpAddress(final String ipAddress) {
      ipAddress_ = ipAddress;
    }

    public String getPortsOpen() {
      return portsOpen_;
    }

    public void setPortsOpen(final String portsOpen) {
      portsOpen_ = portsOpen;
    }

    public String getSuccessfulCredential() {
      return successfulCredential_;
    }

    public void setSuccessfulCredential(final String successfulCredential) {
      successfulCredential_ = successfulCredential;
    }

    public String getLastAttempt() {
      return lastAttempt_;
    }

    public void setLastAttempt(final String lastAttempt) {
      lastAttempt_ = lastAttempt;
    }

    public String getLastSuccessful() {
      return lastSuccessful_;
    }

    public void setLastSuccessful(final String lastSuccessful) {
      lastSuccessful_ = lastSuccessful;
    }

    public String getApplicableCredentials(final int index) {
      return applicableCredentialsList_.get(index);
    }

    public ArrayList<String> getApplicableCredentials() {
      return applicableCredentialsList_;
    }

    /**
     * Stores the given list itself, not a copy.
     */
    public void setApplicableCredentials(final ArrayList<String> applicableCredentials) {
      applicableCredentialsList_ = applicableCredentials;
    }

    public int numberOfApplicableCredentials() {
      return applicableCredentialsList_.size();
    }

    @Override
    public String toString() {
      final StringBuilder sb = new StringBuilder();
      sb.append("LogFileProcessor.IpEndpoint: [");
      sb.append("getIpAddress()=");
      sb.append(getIpAddress());
      sb.append(", getPortsOpen()=");
      sb.append(getPortsOpen());
      sb.append(", getSuccessfulCredential()=");
      sb.append(getSuccessfulCredential());
      sb.append(", getLastAttempt()=");
      sb.append(getLastAttempt());
      sb.append(", getLastSuccessful()=");
      sb.append(getLastSuccessful());
      sb.append(", getApplicableCredentials(int index)=");
      sb.append("[");
      for (int i = 0; i < numberOfApplicableCredentials(); i++) {
        if (i > 0) {
          sb.append(", ");
        }
        sb.append(getApplicableCredentials(i));
      }
      sb.append("]");
      sb.append("]");
      return sb.toString();
    }

  }
}
