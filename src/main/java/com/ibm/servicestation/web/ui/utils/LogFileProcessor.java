/*
 * Turns a discovery diagnostics log, made of portscanEntry and connectionEntry blocks, plus the
 * run's PingSensor log, into a localized plain-text report. processLogFile drives the whole job.
 * It parses the blocks into IpEndpoint records kept in a map keyed by IP address, adds endpoints
 * that failed ping, and sets the recommendation flags and the note indexes they shift. It then
 * formats each endpoint into a failed, no-ping or successful section and writes the report as
 * UTF-8. The flags, indexes and map are instance state that is never reset, so a second call on
 * the same instance starts from the first call's results.
 */
package com.ibm.servicestation.web.ui.utils;

import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.utils.FileAccessControlList;
import com.ibm.servicestation.web.IWebContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.invoke.MethodHandles;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Processes the discovery diagnostics log to generate a user-friendly file.
 *
 */
public class LogFileProcessor
{

  private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());
  /**
   * Appended to the sensor log directory to name the folder that holds this run's PingSensor log.
   */
  private String runId_;
  /**
   * Used only through bind, which turns each I18N_ key, optionally with one argument, into report
   * text.
   */
  private IWebContext ctx_;
  /**
   * Keyed by the IP address string, so every report section lists endpoints in lexicographic
   * order; a key starting with "10" comes before one starting with "9".
   */
  private TreeMap<String, IpEndpoint> ipEndpointArray = new TreeMap<String, IpEndpoint>();
  // Ports tested come from the port scan log entries
  private String portsTested_ = null;
  // Ports tested come from PingSensor log entry
  private String pingPortsTested_ = null;
  /**
   * Set when some endpoint has open ports but no successful credential; it becomes recommendation
   * 1.
   */
  private boolean recommendFirewallFailedConnects_ = false;
  /**
   * Set when the PingSensor log reports at least one IP address that failed ping on all ports.
   */
  private boolean recommendFirewallNotDetected_ = false;
  private boolean recommendCredentialsLong_ = false;             // 3 credentials or more
  private boolean recommendCredentialsNotFirst_ = false;         // Successful credential not first in list
  /**
   * This index is also raised by processLogFile for each firewall flag it sets, and when the
   * long-list flag is first set.
   */
  private int recommendCredentialsLongIndex_ = 1;               // Index assumes firewall recommendation is always first
  /**
   * Number cited in endpoint notes for the not-first recommendation. It starts at 1 and is raised
   * once per firewall flag and once when the long-list flag is first set, so with all three set it
   * is 4.
   */
  private int recommendCredentialsNotFirstIndex_ = 1;           // Index assumes firewall recommendation is always first
  private static final String BLANK_TEXT_LINE = "\n";
  private static final String NEW_LINE = "\n";
  private static final String INDENT_1 = "    ";

  /**
   * Entry tags must stand alone on a trimmed line. Value tags are matched by prefix and carry
   * their value on the same line.
   */
  private static final String BEGIN_PORTSCAN_ENTRY_XML_TAG = "<portscanEntry>";
  private static final String END_PORTSCAN_ENTRY_XML_TAG = "</portscanEntry>";
  private static final String BEGIN_CONNECTION_ENTRY_XML_TAG = "<connectionEntry>";
  private static final String END_CONNECTION_ENTRY_XML_TAG = "</connectionEntry>";
  private static final String BEGIN_PORTS_TESTED_XML_TAG = "<portsTested>";
  private static final String BEGIN_PORTS_OPEN_XML_TAG = "<portsOpen>";
  private static final String BEGIN_IP_ADDRESS_XML_TAG = "<ipAddress>";
  private static final String BEGIN_APPLICABLE_CREDENTIAL_NAMES_XML_TAG = "<applicableCredentialNames>";
  private static final String END_APPLICABLE_CREDENTIAL_NAMES_XML_TAG = "</applicableCredentialNames>";
  private static final String BEGIN_SUCCESSFUL_CREDENTIAL_NAME_XML_TAG = "<successfulCredentialName>";

  /**
   * An endpoint with this many applicable credentials or more triggers the long-list
   * recommendation.
   */
  private static final int TOO_MANY_CREDENTIALS = 3;

  /**
   * Message keys resolved through ctx_.bind; every piece of report text comes from one of them.
   */
  private static final String I18N_LOG_HEADER_1 = "diagnosticLogHeader1";
  private static final String I18N_LOG_HEADER_2 = "diagnosticLogHeader2";
  private static final String I18N_LOG_PORTS_TESTED = "diagnosticLogPortsTested";
  private static final String I18N_LOG_PORTS_TESTED_NOTE = "diagnosticLogPortsTestedNote";
  private static final String I18N_LOG_FAILED_CONNECTS_1 = "diagnosticLogFailedConnects1";
  private static final String I18N_LOG_FAILED_CONNECTS_2 = "diagnosticLogFailedConnects2";
  private static final String I18N_LOG_NO_PING_1 = "diagnosticLogNoPing1";
  private static final String I18N_LOG_NO_PING_2 = "diagnosticLogNoPing2";
  private static final String I18N_LOG_NO_PING_3 = "diagnosticLogNoPing3";
  private static final String I18N_LOG_SUCCESS_CONNECTS_1 = "diagnosticLogSuccessConnects1";
  private static final String I18N_LOG_SUCCESS_CONNECTS_2 = "diagnosticLogSuccessConnects2";
  private static final String I18N_LOG_SUCCESS_CONNECT_INDICATOR = "diagnosticLogSuccessConnectIndicator";
  private static final String I18N_LOG_PORTS_INFO = "diagnosticLogPortsInfo";
  private static final String I18N_LOG_ENDPOINT_IP_ADDRESS = "diagnosticLogEndpointIpAddress";
  private static final String I18N_LOG_ENDPOINT_OPEN_PORTS = "diagnosticLogEndpointOpenPorts";
  private static final String I18N_LOG_ENDPOINT_CREDENTIALS = "diagnosticLogEndpointCredentials";
  private static final String I18N_LOG_ENDPOINT_NO_FOUND_CREDENTIAL = "diagnosticLogEndpointNoCredentialsFound";
  private static final String I18N_LOG_RECOMMENDATION_LABEL = "diagnosticLogRecommendationLabel";
  private static final String I18N_LOG_RECOMMENDATION_FIREWALL1 = "diagnosticLogRecommendationFirewall1";
  private static final String I18N_LOG_RECOMMENDATION_FIREWALL2 = "diagnosticLogRecommendationFirewall2";
  private static final String I18N_LOG_RECOMMENDATION_CREDENTIALS1 = "diagnosticLogRecommendationCredentials1";
  private static final String I18N_LOG_RECOMMENDATION_CREDENTIALS2 = "diagnosticLogRecommendationCredentials2";
  private static final String I18N_LOG_RECOMMENDATION_NOTE_LABEL = "diagnosticLogRecommendationNoteLabel";
  private static final String I18N_LOG_SUCCESS_NO_CREDENTIALS_1 = "diagnosticLogSuccessNoCredentials1";
  private static final String I18N_LOG_SUCCESS_NO_CREDENTIALS_2 = "diagnosticLogSuccessNoCredentials2";

  /**
   * runId_ is appended to this path to form the folder searched for the PingSensor log.
   */
  private static final String SENSOR_LOG_DIRECTORY_PATH = "/opt/ibm/taddm/dist/log/sensors/";

  public LogFileProcessor(String runId, IWebContext ctx)
  {
    this.runId_ = runId;
    this.ctx_ = ctx;
  }

  /**
   * Runs in four phases: it parses the source log, adds ping failures, fixes every flag and index,
   * and then formats and writes the report. The phases must stay in this order because
   * formatCredentialRecommendations reads the indexes and expects them to be final.
   */
  public void processLogFile(String sourceFile, String destFile)
      throws IOException
  {
    File source = new File(sourceFile);
    // Runs before the existence check, so it is called even when the source file is absent.
    FileAccessControlList.set(sourceFile, "tsa", "r");

    // A missing source file is not an error. The report then holds only headers, ping failures and
    // the ports note.
    if (source.exists())
    {
      String line = null;
      BufferedReader reader = new BufferedReader(new FileReader(sourceFile));

      while ((line = reader.readLine()) != null)
      {
        String trimmedLine = line.trim();

        // Blank lines between entries are skipped.
        if (trimmedLine.isEmpty())
          continue;

        // Each entry parser consumes lines through its own closing tag, so this loop only sees
        // begin tags. Any other line aborts the whole report with IllegalStateException.
        if (trimmedLine.equals(BEGIN_PORTSCAN_ENTRY_XML_TAG))
          processPortScanEntry(reader);
        else if (trimmedLine.equals(BEGIN_CONNECTION_ENTRY_XML_TAG))
          processConnectionEntry(reader);
        else
          throw new IllegalStateException("Unknown XML tag: " + line);
      }

      reader.close();
    }

    // Find ping sensor file and look for ping failed IP addresses.
    String pingSensorFileName = findPingSensorFilename();
    String pingIpAddress = null;

    // With no PingSensor file found, no ping failures are added and pingPortsTested_ stays null.
    if (pingSensorFileName != null)
    {
      String line = null;
      BufferedReader reader = new BufferedReader(new FileReader(pingSensorFileName));
      while ((line = reader.readLine()) != null)
      {
        // Only lines with both phrases count; findPingIpAddress relies on the "[" that follows "on
        // all ports".
        if (line.contains("Ping failed for IP address") && line.contains("on all ports ["))
        {
          pingIpAddress = findPingIpAddress(line);
          IpEndpoint ipEndpoint = new IpEndpoint();
          ipEndpoint.setIpAddress(pingIpAddress);
          // put replaces any endpoint already stored for this IP with a fresh one that has no open
          // ports, so it lands in the no-ping list.
          ipEndpointArray.put(pingIpAddress, ipEndpoint);

          // Only the first ping failure shifts the indexes; later failures leave them unchanged.
          if (!recommendFirewallNotDetected_)
          {
            recommendFirewallNotDetected_ = true;
            recommendCredentialsLongIndex_++;
            recommendCredentialsNotFirstIndex_++;
          }
        }
      }

      reader.close();
    }

    // Check if there are any failed connects.
    for (Map.Entry<String, IpEndpoint> entry : ipEndpointArray.entrySet())
    {
      IpEndpoint endpoint = entry.getValue();

      // Open ports with no successful credential count as a failed connect. One such endpoint is
      // enough, hence the break.
      if (!endpoint.getPortsOpen().isEmpty() && endpoint.getSuccessfulCredential().isEmpty())
      {
        recommendFirewallFailedConnects_ = true;
        recommendCredentialsLongIndex_++;
        recommendCredentialsNotFirstIndex_++;
        break;
      }
    }

    // Set the long-list flag before any endpoint is formatted, so every note cites final numbers.
    for (IpEndpoint endpoint : ipEndpointArray.values())
    {
      // Endpoints without open ports are skipped because they are never formatted with credential
      // notes. Example: with no firewall flag set, the first endpoint with 3 credentials sets the
      // flag and moves the not-first index from 1 to 2.
      if (!recommendCredentialsLong_ && !endpoint.getPortsOpen().isEmpty()
          && endpoint.numberOfApplicableCredentials() >= TOO_MANY_CREDENTIALS)
      {
        recommendCredentialsLong_ = true;
        recommendCredentialsNotFirstIndex_++;
      }
    }

    StringBuilder result = new StringBuilder();

    result.append(ctx_.bind(I18N_LOG_HEADER_1));
    result.append(ctx_.bind(I18N_LOG_HEADER_2));
    result.append(BLANK_TEXT_LINE);
    result.append(BLANK_TEXT_LINE);

    // Null when no portscan entry carried a portsTested value; the section is then omitted.
    if (portsTested_ != null)
    {
      result.append(ctx_.bind(I18N_LOG_PORTS_TESTED));
      result.append(formatPorts(portsTested_));
      result.append(NEW_LINE);
      result.append(INDENT_1);
      result.append(ctx_.bind(I18N_LOG_PORTS_TESTED_NOTE));
      result.append(NEW_LINE);
      result.append(BLANK_TEXT_LINE);
      result.append(BLANK_TEXT_LINE);
    }

    StringBuilder noPingConnections = new StringBuilder();
    StringBuilder failedConnections = new StringBuilder();
    StringBuilder successfulConnections = new StringBuilder();

    // Each endpoint goes to exactly one list. No open ports means no-ping; otherwise the endpoint
    // is successful if a credential succeeded, and failed if not.
    for (Map.Entry<String, IpEndpoint> entry : ipEndpointArray.entrySet())
    {
      IpEndpoint endpoint = entry.getValue();

      if (endpoint.getPortsOpen().isEmpty())
      {
        noPingConnections.append(endpoint.getIpAddress());
        noPingConnections.append(NEW_LINE);
      }
      else if (!endpoint.getSuccessfulCredential().isEmpty())
      {
        successfulConnections.append(formatSuccessfulEndpoint(endpoint));
        successfulConnections.append(NEW_LINE);
      }
      else
      {
        failedConnections.append(formatFailedEndpoint(endpoint));
        failedConnections.append(NEW_LINE);
      }
    }

    if (failedConnections.length() > 0)
    {
      // The failed section always cites recommendation 1, because the failed-connects firewall
      // recommendation is listed first whenever it is set.
      result.append(ctx_.bind(I18N_LOG_FAILED_CONNECTS_1, "1"));
      result.append(NEW_LINE);
      result.append(ctx_.bind(I18N_LOG_FAILED_CONNECTS_2));
      result.append(NEW_LINE);
      result.append(failedConnections.toString());
      result.append(NEW_LINE);
      result.append(BLANK_TEXT_LINE);
      result.append(BLANK_TEXT_LINE);
    }

    if (noPingConnections.length() > 0)
    {
      String noPingRecommendationNumber = null;

      // Matches the recommendation order: the not-detected firewall recommendation is 2 only when
      // the failed-connects one holds 1.
      if (failedConnections.length() == 0)
        noPingRecommendationNumber = "1";
      else
        noPingRecommendationNumber = "2";

      result.append(ctx_.bind(I18N_LOG_NO_PING_1, noPingRecommendationNumber));
      result.append(NEW_LINE);
      result.append(ctx_.bind(I18N_LOG_NO_PING_2));
      result.append(NEW_LINE);
      result.append(INDENT_1);
      result.append(ctx_.bind(I18N_LOG_NO_PING_3));
      result.append(pingPortsTested_);
      result.append(NEW_LINE);
      result.append(BLANK_TEXT_LINE);
      result.append(noPingConnections.toString());
      result.append(NEW_LINE);
      result.append(BLANK_TEXT_LINE);
      result.append(BLANK_TEXT_LINE);
    }

    if (successfulConnections.length() > 0)
    {
      result.append(ctx_.bind(I18N_LOG_SUCCESS_CONNECTS_1));
      result.append(NEW_LINE);
      result.append(ctx_.bind(I18N_LOG_SUCCESS_CONNECTS_2));
      result.append(NEW_LINE);
      result.append(successfulConnections.toString());
      result.append(NEW_LINE);
      result.append(BLANK_TEXT_LINE);
      result.append(BLANK_TEXT_LINE);
    }

    // Counts up in the same order the index fields were raised, so the numbers cited in endpoint
    // notes match the printed list.
    int recommendationNumber = 1;

    if (recommendFirewallFailedConnects_ || recommendFirewallNotDetected_ || recommendCredentialsLong_
        || recommendCredentialsNotFirst_)
    {
      result.append(ctx_.bind(I18N_LOG_RECOMMENDATION_LABEL));

      if (recommendFirewallFailedConnects_)
      {
        result.append(recommendationNumber);
        result.append(ctx_.bind(I18N_LOG_RECOMMENDATION_FIREWALL1));
        result.append(NEW_LINE);
        result.append(BLANK_TEXT_LINE);
        recommendationNumber++;
      }

      if (recommendFirewallNotDetected_)
      {
        result.append(recommendationNumber);
        result.append(ctx_.bind(I18N_LOG_RECOMMENDATION_FIREWALL2));
        result.append(NEW_LINE);
        result.append(BLANK_TEXT_LINE);
        recommendationNumber++;
      }

      if (recommendCredentialsLong_)
      {
        result.append(recommendationNumber);
        result.append(ctx_.bind(I18N_LOG_RECOMMENDATION_CREDENTIALS1));
        result.append(NEW_LINE);
        result.append(BLANK_TEXT_LINE);
        recommendationNumber++;
      }

      // The last recommendation gets no blank line of its own; the lines after the if-chain close
      // the block.
      if (recommendCredentialsNotFirst_)
      {
        result.append(recommendationNumber);
        result.append(ctx_.bind(I18N_LOG_RECOMMENDATION_CREDENTIALS2));
        result.append(NEW_LINE);
      }

      result.append(NEW_LINE);
      result.append(BLANK_TEXT_LINE);
      result.append(BLANK_TEXT_LINE);
    }

    result.append(ctx_.bind(I18N_LOG_PORTS_INFO));

    FileOutputStream fout = null;
    OutputStreamWriter writer = null;

    File destLogFile = new File(destFile);
    // Creates the file only when missing. The stream below then truncates it, because append is
    // false.
    if (!destLogFile.exists())
      destLogFile.createNewFile();

    try
    {
      fout = new FileOutputStream(destLogFile, false);
      writer = new OutputStreamWriter(fout, StandardCharsets.UTF_8);
      writer.append(result.toString());
    }
    catch (FileNotFoundException fnf)
    {
      logger.error("Unable to find diagnostics log file", fnf); //$NON-NLS-1$
    }
    finally
    {
      // Closing the writer flushes the UTF-8 encoder into fout. fout is closed on its own too,
      // which covers the case where the writer was never created; errors from that second close
      // are ignored.
      if (writer != null)
        writer.close();

      if (fout != null)
      {
        try
        {
          fout.close();
        }
        catch (IOException fnf)
        {
        }
      }
    }

    // Make sure the file is deleted when the VM is exited, so that it doesn't persist beyond the life of the VM.
    destLogFile.deleteOnExit();
  }

  /**
   * Reads lines up to the closing portscanEntry tag and stores one endpoint. Lines with unknown
   * tags are ignored.
   */
  private void processPortScanEntry(BufferedReader reader)
      throws IOException
  {
    String line = null;
    IpEndpoint ipEndpoint = new IpEndpoint();

    String ipAddress = null;

    while ((line = reader.readLine()) != null)
    {
      line = line.trim();

      if (line.equals(END_PORTSCAN_ENTRY_XML_TAG))
        break;

      if (line.startsWith(BEGIN_PORTS_TESTED_XML_TAG))
      {
        // Only the first portsTested value in the whole log is kept for the report header.
        if (portsTested_ == null)
          portsTested_ = getXmlValue(line);
      }
      else if (line.startsWith(BEGIN_IP_ADDRESS_XML_TAG))
      {
        ipAddress = getXmlValue(line);
        ipEndpoint.setIpAddress(ipAddress);
      }
       else if (line.startsWith(BEGIN_PORTS_OPEN_XML_TAG))
      {
        ipEndpoint.setPortsOpen(getXmlValue(line));
      }
    }

    // The IP address is required; an entry without one aborts parsing.
    if (ipAddress == null)
      throw new IllegalStateException("Did not find IP address");

    // A later portscan entry for the same IP replaces the earlier endpoint, together with any
    // credentials it had gathered.
    ipEndpointArray.put(ipAddress, ipEndpoint);
  }

  /**
   * Reads one connection attempt and folds it into the endpoint already created by a portscan
   * entry. The three value checks below require every connection entry to carry an IP address, a
   * credential list and a successful-credential value.
   */
  private void processConnectionEntry(BufferedReader reader)
      throws IOException
  {
    String ipAddress = null;
    String successfulCredential = null;
    ArrayList<String> applicableCredentials = null;
    String line = null;
    IpEndpoint endpoint;

    while ((line = reader.readLine()) != null)
    {
      line = line.trim();

      if (line.equals(END_CONNECTION_ENTRY_XML_TAG))
        break;

      if (line.startsWith(BEGIN_IP_ADDRESS_XML_TAG))
      {
        ipAddress = getXmlValue(line);
      }
      else if (line.startsWith(BEGIN_APPLICABLE_CREDENTIAL_NAMES_XML_TAG))
      {
        // Hands the reader over; getApplicableCredentials consumes lines through the closing tag
        // of the list.
        applicableCredentials = getApplicableCredentials(reader);
      }
      else if (line.startsWith(BEGIN_SUCCESSFUL_CREDENTIAL_NAME_XML_TAG))
      {
        successfulCredential = getXmlValue(line);
      }
    }

    if (ipAddress == null)
      throw new IllegalStateException("Did not find IP address");

    if (applicableCredentials == null)
      throw new IllegalStateException("Did not find applicable credentials");

    // An empty successfulCredential element is accepted and means this attempt did not succeed.
    if (successfulCredential == null)
      throw new IllegalStateException("Did not find successful credential");

    // The portscan entry for this IP must come earlier in the log, or parsing aborts.
    endpoint = ipEndpointArray.get(ipAddress);

    if (endpoint == null)
      throw new IllegalStateException("Unable to find endpoint for IP address: " + ipAddress);

    // Three cases. The first success stores its credential and its own list. A failure before any
    // success merges lists. Once a success is stored, later entries for the IP are ignored.
    if (endpoint.getSuccessfulCredential().isEmpty() && !successfulCredential.isEmpty())
    {
      // Set new credential information
      endpoint.setSuccessfulCredential(successfulCredential);
      endpoint.setApplicableCredentials(applicableCredentials);
    }
    else if (endpoint.getSuccessfulCredential().isEmpty())
    {
      // Merge applicable credential keeping only unique entries
      ArrayList<String> mergedCredentials = getCumulativeApplicableCredentials(
                                                  endpoint.getApplicableCredentials(),
                                                  applicableCredentials);
      endpoint.setApplicableCredentials(mergedCredentials);
    }
  }

  /**
   * Keeps list to include only unique entries.
   */
  private ArrayList<String> getCumulativeApplicableCredentials(
      ArrayList<String> existingCredentialsList, ArrayList<String> newCredentialsList)
  {
    // The result holds each name once, in HashSet iteration order rather than input order. That
    // order decides which name formatCredentials prints first.
    ArrayList<String> mergedList = new ArrayList<String>();
    Set<String> tempList = new HashSet<String>();

    tempList.addAll(existingCredentialsList);
    tempList.addAll(newCredentialsList);

    mergedList.addAll(tempList);

    return mergedList;
  }

  /**
   * Returns one value per line until the closing tag, so a list that closes at once yields an
   * empty list.
   */
  private ArrayList<String> getApplicableCredentials(BufferedReader reader)
      throws IOException
  {
    ArrayList<String> outputList = new ArrayList<String>();
    String line = null;

    while ((line = reader.readLine()) != null)
    {
      line = line.trim();

      if (line.equals(END_APPLICABLE_CREDENTIAL_NAMES_XML_TAG))
        break;

      outputList.add(getXmlValue(line));
    }

    return outputList;
  }

  private String getXmlValue(String s)
  {
    // Takes the text between the first '>' and the last '<'. For "<portsOpen>[443,
    // 22]</portsOpen>" it yields "[443, 22]".
    return s.substring(s.indexOf('>') + 1, s.lastIndexOf('<'));
  }

  /**
   * Layout: the IP line, the indented open ports, the credential block, then any recommendation
   * note, with a blank line at the end.
   */
  private String formatSuccessfulEndpoint(IpEndpoint endpoint)
  {
    StringBuilder sb = new StringBuilder();

    sb.append(ctx_.bind(I18N_LOG_ENDPOINT_IP_ADDRESS));
    sb.append(endpoint.getIpAddress());
    sb.append(NEW_LINE);
    sb.append(INDENT_1);
    sb.append(ctx_.bind(I18N_LOG_ENDPOINT_OPEN_PORTS));
    sb.append(formatPorts(endpoint.getPortsOpen()));
    sb.append(NEW_LINE);
    sb.append(formatCredentials(endpoint));

    String credentialRecommendations = formatCredentialRecommendations(endpoint);
    if (!credentialRecommendations.isEmpty())
      sb.append(credentialRecommendations);

    sb.append(NEW_LINE);

    return sb.toString();
  }

  /**
   * Same layout as formatSuccessfulEndpoint. Its credential block lacks a success marker because
   * no credential succeeded.
   */
  private String formatFailedEndpoint(IpEndpoint endpoint)
  {
    StringBuilder sb = new StringBuilder();

    sb.append(ctx_.bind(I18N_LOG_ENDPOINT_IP_ADDRESS));
    sb.append(endpoint.getIpAddress());
    sb.append(NEW_LINE);
    sb.append(INDENT_1);
    sb.append(ctx_.bind(I18N_LOG_ENDPOINT_OPEN_PORTS));
    sb.append(formatPorts(endpoint.getPortsOpen()));
    sb.append(NEW_LINE);
    sb.append(formatCredentials(endpoint));

    String credentialRecommendations = formatCredentialRecommendations(endpoint);
    if (!credentialRecommendations.isEmpty())
      sb.append(credentialRecommendations);

    sb.append(NEW_LINE);

    return sb.toString();
  }

  /**
   * Change format of ports to 'port, port, port, ...' and sort ports.
   */
  private String formatPorts(String s)
  {
    // Remove brackets from string.
    String[] ports = (s.substring(1, s.length() - 1)).replace(" ", "").split(",");
    // Expects a bracketed list. Example: "[443, 22]" becomes "443,22" after stripping brackets and
    // spaces, sorts to [22, 443], and is returned as "22, 443".
    Integer[] portNumbers = new Integer[ports.length];

    for (int i = 0; i < ports.length; i++)
      portNumbers[i] = Integer.parseInt(ports[i]);

    // Sort ports
    Arrays.sort(portNumbers);

    // Format of ports: '[7, 12, 5666]'
    String output = Arrays.toString(portNumbers);

    // Remove brackets
    return output.substring(1, output.length() - 1);
  }

  /**
   * Prints the first credential on the label line and each further one on its own line, indented
   * to sit under the first. Every name except the last gets a trailing comma, and the successful
   * one gets the success indicator.
   */
  private String formatCredentials(IpEndpoint endpoint)
  {
    StringBuilder sb = new StringBuilder();

    sb.append(INDENT_1);
    sb.append(ctx_.bind(I18N_LOG_ENDPOINT_CREDENTIALS));

    String successfulCredential = endpoint.getSuccessfulCredential();
    String currentCredential = null;

    if (endpoint.numberOfApplicableCredentials() == 0)
    {
      // "n/a" as the successful credential marks a connection that needed no credential, so it
      // gets its own message instead of the not-found message.
      if (successfulCredential.equals("n/a"))
        sb.append(ctx_.bind(I18N_LOG_SUCCESS_NO_CREDENTIALS_1));
      else
        sb.append(ctx_.bind(I18N_LOG_ENDPOINT_NO_FOUND_CREDENTIAL));
    }
    else
    {
      currentCredential = endpoint.getApplicableCredentials(0);
      sb.append(currentCredential);

      if (endpoint.numberOfApplicableCredentials() > 1)
        sb.append(",");

      // The "n/a" message is attached only to the first line; later lines can carry only the
      // success indicator.
      if (currentCredential.equals(successfulCredential))
        sb.append(ctx_.bind(I18N_LOG_SUCCESS_CONNECT_INDICATOR));
      else if (successfulCredential.equals("n/a"))
        sb.append(ctx_.bind(I18N_LOG_SUCCESS_NO_CREDENTIALS_2));

      sb.append(NEW_LINE);

      int numberOfApplicableCredentials = endpoint.numberOfApplicableCredentials();
      // The label's bound length sets the indent. Example: a 13-character label gives 4 + 13 = 17
      // spaces before each further credential.
      int indentLength = INDENT_1.length() + ctx_.bind(I18N_LOG_ENDPOINT_CREDENTIALS).length();

      for (int i = 1; i < numberOfApplicableCredentials; i++)
      {
        currentCredential = endpoint.getApplicableCredentials(i);

        // Indent to match previous string
        sb.append(generateBlankString(indentLength));
        sb.append(currentCredential);

        if (i < numberOfApplicableCredentials - 1)
          sb.append(",");

        if (currentCredential.equals(successfulCredential))
          sb.append(ctx_.bind(I18N_LOG_SUCCESS_CONNECT_INDICATOR));

        sb.append(NEW_LINE);
      }
    }

    return sb.toString();
  }

  /**
   * Builds the note that cites recommendation numbers for this endpoint, for example "1, 3". It
   * returns an empty string when neither condition applies. As a side effect it sets
   * recommendCredentialsNotFirst_, which later decides whether that recommendation is printed.
   */
  private String formatCredentialRecommendations(IpEndpoint endpoint)
  {
    StringBuilder recommendation = new StringBuilder();
    StringBuilder recommendationList = new StringBuilder();

    if (endpoint.numberOfApplicableCredentials() >= TOO_MANY_CREDENTIALS)
    {
      // Index 1 with no firewall flag set, 2 or 3 when one or both of them are set.
      recommendationList.append(recommendCredentialsLongIndex_);

      if (!recommendCredentialsLong_)
      {
        recommendCredentialsLong_ = true;
        recommendCredentialsNotFirstIndex_++;
      }
    }

    // A success with more than one credential listed is flagged when the successful name is not at
    // position 0.
    if (!endpoint.getSuccessfulCredential().isEmpty() && endpoint.numberOfApplicableCredentials() > 1)
    {
      if (!endpoint.getApplicableCredentials(0).equals(endpoint.getSuccessfulCredential()))
      {
        if (recommendationList.length() > 0)
          recommendationList.append(", ");

        recommendationList.append(recommendCredentialsNotFirstIndex_);
        recommendCredentialsNotFirst_ = true;
      }
    }

    if (recommendationList.length() > 0)
    {
      recommendation.append(ctx_.bind(I18N_LOG_RECOMMENDATION_NOTE_LABEL));
      recommendation.append(recommendationList.toString());
    }

    return recommendation.toString();
  }

  /**
   * Returns the canonical path of the first regular file whose path contains "PingSensor-". It
   * returns null when the run's folder is absent or holds no such file.
   */
  private String findPingSensorFilename()
  {
    String pingSensorFilename = null;

    String folderName = SENSOR_LOG_DIRECTORY_PATH + runId_;
    FileAccessControlList.setRecursive(folderName, "tsa", "r");
    File folder = new File(folderName);

    if (folder.exists())
    {
      File[] listOfFiles = folder.listFiles();

      // listFiles gives no ordering guarantee, so with several matching files the one returned is
      // whichever comes first in that listing.
      for (int i = 0; i < listOfFiles.length; i++)
      {
        if (listOfFiles[i].isFile())
        {
          try
          {
            // A file whose canonical path cannot be resolved is skipped.
            String fileName = listOfFiles[i].getCanonicalPath();

            if (fileName.contains("PingSensor-"))
            {
              pingSensorFilename = fileName;
              return pingSensorFilename;
            }
          }
          catch (IOException ioe)
          {
          }
        }
      }
    }

    return pingSensorFilename;
  }

  private String findPingIpAddress(String s)
  {
    String pingIpAddress = null;

    // Only the first ping failure line sets the ports text. It takes everything after the last "["
    // and drops the final character, assumed to be the closing "]", so "[7, 22]" leaves "7, 22".
    if (pingPortsTested_ == null)
    {
      // Find string 'on all ports [PORT, PORT, PORT, ...]'
      pingPortsTested_ = s.substring(s.lastIndexOf("[") + 1, s.length() - 1);
    }

    // Split by spaces
    String[] tokens = s.split(" ");

    // Find index of 'address' token and get value immediately after it
    for (int i = 0; i < tokens.length; i++)
    {
      if (tokens[i].equals("address"))
      {
        // The IP is the space-separated token right after "address" in "Ping failed for IP
        // address".
        pingIpAddress = tokens[i + 1];
        break;
      }
    }

    return pingIpAddress;
  }

  /**
   * Returns the given number of spaces; 0 gives an empty string.
   */
  private String generateBlankString(int length)
  {
    StringBuilder outputBuffer = new StringBuilder(length);

    for (int i = 0; i < length; i++)
      outputBuffer.append(" ");

    return outputBuffer.toString();
  }

  /**
   * Holds one IP's parsed data. Fields default to empty strings and an empty list, so the isEmpty
   * checks elsewhere work for endpoints created by ping failures or by portscan entries without
   * open ports.
   */
  protected class IpEndpoint
  {
    private String ipAddress_ = "";
    private String portsOpen_ = "";
    private String successfulCredential_ = "";
    private ArrayList<String> applicableCredentialsList_ = new ArrayList<String>();

    /**
     * @return the ipAddress_
     */
    public String getIpAddress()
    {
      return ipAddress_;
    }

    /**
     * @param ipAddress the ipAddress_ to set
     */
    public void setIpAddress(String ipAddress)
    {
      this.ipAddress_ = ipAddress;
    }

    /**
     * @return the portsOpen_
     */
    public String getPortsOpen()
    {
      return portsOpen_;
    }

    /**
     * @param portsOpen the portsOpen_ to set
     */
    public void setPortsOpen(String portsOpen)
    {
      this.portsOpen_ = portsOpen;
    }

    /**
     * @return the successfulCredential_
     */
    public String getSuccessfulCredential()
    {
      return successfulCredential_;
    }

    /**
     * @param successfulCredential the successfulCredential_ to set
     */
    public void setSuccessfulCredential(String successfulCredential)
    {
      this.successfulCredential_ = successfulCredential;
    }

    /**
     * @return the applicableCredentialsList_ entry by index
     */
    public String getApplicableCredentials(int index)
    {
      return applicableCredentialsList_.get(index);
    }

    /**
     * @return the applicableCredentialsList_
     */
    public ArrayList<String> getApplicableCredentials()
    {
      // Returns the stored list itself, which processConnectionEntry passes into the merge.
      return applicableCredentialsList_;
    }

    /**
     * @param applicableCredentials the applicableCredentialsList_ to set
     */
    public void setApplicableCredentials(ArrayList<String> applicableCredentials)
    {
      // Stores the given list as-is, replacing the current one.
      this.applicableCredentialsList_ = applicableCredentials;
    }

    /**
     * @return the number of applicable credentials in the list.
     */
    public int numberOfApplicableCredentials()
    {
      return applicableCredentialsList_.size();
    }

    /**
     * Renders every field on one line, with the credential names comma-separated inside brackets.
     */
    @Override
    public String toString()
    {
      StringBuilder sb = new StringBuilder();

      sb.append("LogFileProcessor.IpEndpoint: [");

      sb.append("getIpAddress()=");
      sb.append(getIpAddress());
      sb.append(", getPortsOpen()=");
      sb.append(getPortsOpen());
      sb.append(", getSuccessfulCredential()=");
      sb.append(getSuccessfulCredential());
      sb.append(", getApplicableCredentials(int index)=");

      sb.append("[");

      for (int i = 0; i < applicableCredentialsList_.size(); i++)
      {
        if (i > 0)
          sb.append(", ");

        sb.append(applicableCredentialsList_.get(i));
      }

      sb.append("]");

      sb.append("]");

      return sb.toString();
    }
  }
}
