package com.ibm.servicestation.web.ui.utils;

import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.model.InventoryObject;
import com.ibm.servicestation.model.ModelApiException;
import com.ibm.servicestation.model.ResultsProperties;
import com.ibm.servicestation.web.IWebContext;
import com.ibm.servicestation.web.ui.beans.ModelApiHelper;
import com.ibm.servicestation.web.ui.jobs.InventorySummaryJob;
import com.ibm.servicestation.web.ui.reports.InventoryGroup;
import com.ibm.servicestation.web.ui.reports.InventoryObjectsModel;
import com.ibm.servicestation.web.ui.reports.InventoryType;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.invoke.MethodHandles;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;

/**
 * Runs the inventory summary and writes the inventory summary details to a text file.
 */
@SuppressWarnings("nls")
public class InventorySummaryDetailsExportProcessor {
  /**
   * Never read within this class.
   */
  static final String COPYRIGHT = "IBM Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright IBM Corp. 2011, 2022"; //$NON-NLS-1$

  private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

  // Blank line in the inventory summary details export text file
  private static final String BLANK_TEXT_LINE = "\n";

  // New line in the inventory summary details export text file
  private static final String NEW_LINE = "\n";

  // Indent of Level 1
  private static final String INDENT_1 = "    ";

  private static final String INDENT_DEVICE = "                                 ";

  private static final String I18N_LOG_HEADER_1 = "inventorySummaryHeader1";
  private static final String I18N_LOG_HEADER_2 = "inventorySummaryHeader2";
  private static final String I18N_SUMMARY_GENERATED_LABEL = "inventorySummaryGeneratedLabel";
  private static final String I18N_GROUP_LABEL = "inventorySummaryGroupLabel";

  private static final String I18N_NAME_COLUMN_HEADING = "inventorySummaryNameColumnHeading";
  private static final String I18N_CONTEXT_IP_HEADING = "labelInventorySummaryDetailsContextIp";
  private static final String I18N_MANUFACTURER_COLUMN_HEADING =
      "inventorySummaryManufacturerColumnHeading";
  private static final String I18N_MODEL_COLUMN_HEADING = "inventorySummaryModelColumnHeading";
  private static final String I18N_SERIAL_NUMBER_COLUMN_HEADING =
      "inventorySummarySerialLabelColumnHeading";

  /**
   * Generate an inventory summary details file from a run of the inventory summary job.
   *
   * @param userName User's name passed to the job run
   */
  public void processInventorySummary(
      final IWebContext ctx, final String userName, final String destFile) throws IOException {
    // Get the summary job
    final InventorySummaryJob job = InventorySummaryJob.getJob();
    // The assert runs only with assertions enabled. Otherwise a missing job fails at runNow.
    assert job != null;

    // Perform a run now
    job.runNow(userName);

    // Wait for the requested pass to complete. The job reschedules itself after each pass, so only
    // a pass still waiting or running is waited for; the state is read once the listener is added,
    // so the end of that pass is not missed.
    final CountDownLatch finished = new CountDownLatch(1);
    final JobChangeAdapter listener = new JobChangeAdapter() {
      @Override
      public void done(final IJobChangeEvent event) {
        finished.countDown();
      }
    };
    job.addJobChangeListener(listener);
    try {
      // If interrupted, the report is built from whatever summary the job holds at that point.
      final int state = job.getState();
      if (state == Job.WAITING || state == Job.RUNNING) {
        finished.await();
      }
    } catch (final InterruptedException e) {
      // Do nothing
    } finally {
      job.removeJobChangeListener(listener);
    }

    // Generate the log
    final StringBuilder result = new StringBuilder();

    // Header 1 and Header 2
    result.append(ctx.bind(I18N_LOG_HEADER_1));
    result.append(ctx.bind(I18N_LOG_HEADER_2));

    // Generated Label
    final InventoryObjectsModel summary = job.getSummary();
    result.append(NEW_LINE);
    result.append(ctx.bind(I18N_SUMMARY_GENERATED_LABEL));
    result.append(" "); //$NON-NLS-1$
    result.append(summary.getCollectedOnTS());

    // Start generating the list of devices for each group
    final List<InventoryGroup> groupList = summary.getGroups();
    for (final InventoryGroup group : groupList) {
      // Add group
      result.append(NEW_LINE);
      result.append(NEW_LINE);
      final String groupLabel = group.getLabel();
      // Group labels have the form ${i18n.key} and are stripped to the key before binding.
      final String groupName = ctx.bind(getMessageLabel(groupLabel));

      result.append(ctx.bind(I18N_GROUP_LABEL));
      result.append(" "); //$NON-NLS-1$
      result.append(groupName);
      result.append(NEW_LINE);

      final List<InventoryType> typeList = group.getTypes();

      // true once the column header has been printed for this group
      boolean headerPrinted = false;

      // Loop through list of inventory types for this group
      for (final InventoryType type : typeList) {
        final int count = type.getCount();
        final String typeLabel = type.getLabel();

        // Only add to the details if object count is not 0
        if (count > 0) {
          // The column header is printed at most once per group, and only if the group has at
          // least one type with objects. Otherwise the group gets just its label line.
          if (!headerPrinted) {
            // Add header
            final String nameColumnHeading = ctx.bind(I18N_NAME_COLUMN_HEADING);
            final String contextIpColumnHeading = ctx.bind(I18N_CONTEXT_IP_HEADING);
            final String manufacturerColumnHeading = ctx.bind(I18N_MANUFACTURER_COLUMN_HEADING);
            final String modelColumnHeading = ctx.bind(I18N_MODEL_COLUMN_HEADING);
            final String serialNumberColumnHeading = ctx.bind(I18N_SERIAL_NUMBER_COLUMN_HEADING);

            result.append(INDENT_DEVICE);
            result.append(nameColumnHeading);
            result.append(generateBlanks(64));
            result.append(contextIpColumnHeading);
            result.append(generateBlanks(4));
            result.append(manufacturerColumnHeading);
            result.append(generateBlanks(12));
            result.append(modelColumnHeading);
            result.append(generateBlanks(19));
            result.append(serialNumberColumnHeading);
            result.append(NEW_LINE);

            result.append(INDENT_DEVICE);
            result.append(generateCharacters('-', nameColumnHeading.length()));
            result.append(generateBlanks(64));
            result.append(generateCharacters('-', contextIpColumnHeading.length()));
            result.append(generateBlanks(4));
            result.append(generateCharacters('-', manufacturerColumnHeading.length()));
            result.append(generateBlanks(12));
            result.append(generateCharacters('-', modelColumnHeading.length()));
            result.append(generateBlanks(19));
            result.append(generateCharacters('-', serialNumberColumnHeading.length()));
            result.append(NEW_LINE);

            headerPrinted = true;
          }

          // Add inventory type
          final String typeName = ctx.bind(getMessageLabel(typeLabel));
          result.append(INDENT_1);
          result.append(typeName);
          result.append(" - "); //$NON-NLS-1$
          result.append(count);
          result.append(NEW_LINE);

          // Add list of all devices of this type
          final ResultsProperties props = new ResultsProperties();
          // The fetch size equals the count, so one call is meant to return every object of the
          // type.
          props.setFetchSize(count);
          final ModelApiHelper api = new ModelApiHelper();
          // Each type opens its own session, closed in finally. On ModelApiException the type line
          // and count are still written, but no device rows.
          api.open();
          List<InventoryObject> inventoryObjectList = new ArrayList<InventoryObject>();
          try {
            inventoryObjectList = api.getInventoryObjects(null, type.getDatasetName(), props);
          } catch (final ModelApiException e) {
            logger.error("Unable to get inventory object list", e); //$NON-NLS-1$
          } finally {
            api.close();
          }

          for (final InventoryObject inventoryObject : inventoryObjectList) {
            result.append(INDENT_DEVICE);

            final Map<String, String> inventoryObjectProperties = inventoryObject.getProperties();

            String deviceName = null;
            // Use fqdn as the name for the SVC Subsystem
            if (groupLabel.equals("${i18n.labelInventorySummaryStorage}")
                && typeLabel.equals("${i18n.labelInventorySummaryStorageSubsystemSVC}")) {
              final String fqdn = inventoryObjectProperties.get("fqdn");
              if (fqdn != null) {
                deviceName = fqdn;
              } else {
                deviceName = inventoryObject.getName();
              }
            } else {
              deviceName = inventoryObject.getDisplayName();
            }

            // After the device indent each row is fixed width: name 64, IP 18, then manufacturer,
            // model and serial at 20 each. Each field is followed by 4 blanks, 162 characters in
            // all.
            result.append(fitField(deviceName, 64));
            result.append(generateBlanks(4));

            String contextIp = inventoryObjectProperties.get("contextIp"); //$NON-NLS-1$
            // "NULL_CONTEXT" is shown as an empty IP column.
            if (contextIp == null || contextIp.equals("NULL_CONTEXT")) {
              contextIp = "";
            }
            result.append(fitField(contextIp, 18));
            result.append(generateBlanks(4));

            result.append(fitField(inventoryObjectProperties.get("manufacturer"), 20));
            result.append(generateBlanks(4));

            result.append(fitField(inventoryObjectProperties.get("model"), 20));
            result.append(generateBlanks(4));

            result.append(fitField(inventoryObjectProperties.get("serialNumber"), 20));
            result.append(generateBlanks(4));

            result.append(NEW_LINE);
          }

          result.append(BLANK_TEXT_LINE);
        }
      }
    }

    // Write the output string to the destination file
    FileOutputStream fout = null;
    OutputStreamWriter writer = null;
    final File destLogFile = new File(destFile);
    // The file is created if absent. Opening it with append false then truncates any old content.
    if (!destLogFile.exists()) {
      destLogFile.createNewFile();
    }

    try {
      // Do not append
      fout = new FileOutputStream(destLogFile, false);
      writer = new OutputStreamWriter(fout, StandardCharsets.UTF_8);
      writer.append(result.toString());
    } catch (final FileNotFoundException e) {
      logger.error("Unable to find diagnostics log file", e); //$NON-NLS-1$
    } finally {
      if (writer != null) {
        // Closing the writer flushes the UTF-8 text to fout. An IOException from it propagates,
        // while one from fout.close is ignored.
        writer.close();
      }

      if (fout != null) {
        try {
          fout.close();
        } catch (final IOException e) {
          // Do nothing
        }
      }
    }

    // Ensure the file is deleted on exit
    destLogFile.deleteOnExit();
  }

  /**
   * Given a group label, parse out the label.
   *
   * @param s
   * @return Example, '${i18n.groupLabelCredentials}' becomes 'groupLabelCredentials'
   */
  private String getMessageLabel(final String s) {
    // '${i18n.a.b}' gives 'a.b' because the first '.' is used. With no '.' the label starts at 0,
    // and with no '}' it runs to the end, so 'plain' is unchanged.
    int startIndex = s.indexOf('.');
    if (startIndex == -1) {
      startIndex = 0;
    } else {
      startIndex++; // Do not include '.'
    }

    int endIndex = s.indexOf('}');
    if (endIndex == -1) {
      endIndex = s.length();
    }

    return s.substring(startIndex, endIndex);
  }

  /**
   * Set the field length to fixed length. This method either truncates the value (adding '...' at
   * the end) or adds blanks as appropriate.
   *
   * @param s The string to be truncated or padded with spaces.
   * @param size The fixed length of the return string.
   * @return The resulting fixed length string.
   */
  private String fitField(final String s, final int size) {
    // A null value becomes all blanks, so later columns stay aligned.
    if (s == null) {
      return generateBlanks(size);
    }

    final int stringLen = s.length();
    // fitField("abc", 5) gives "abc  ". A 25-character value at size 20 gives its first 17
    // characters plus "...". Truncation needs size of at least 3.
    if (stringLen < size) {
      // Pad with spaces to the right (left justify)
      return s + generateBlanks((size - stringLen));
    } else if (stringLen > size) {
      // Truncate the string leaving room for '...'
      return s.substring(0, size - 3) + "...";
    } else { // When (stringLen == size)
      return s; // No padding
    }
  }

  /**
   * Generate a string of spaces of the given length.
   *
   * @param size
   * @return A string containing 'size' spaces.
   */
  private String generateBlanks(final int size) {
    return generateCharacters(' ', size);
  }

  /**
   * Generate a string of 'ch' of the given length.
   *
   * @param size
   * @return A string containing 'size' copies of 'ch'.
   */
  private String generateCharacters(final char ch, final int size) {
    // A size of 0 gives "". A negative size throws NegativeArraySizeException.
    final char[] characterArray = new char[size];
    Arrays.fill(characterArray, ch);
    return new String(characterArray);
  }
}
