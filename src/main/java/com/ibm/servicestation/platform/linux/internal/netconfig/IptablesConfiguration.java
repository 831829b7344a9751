/*
 * Keeps the host firewall rules in step with the iptables rule file packaged in the bundle's data
 * directory. loadTable treats /etc/sysconfig/iptables as current only if it exists and its first
 * "# Completed on " line matches the bundled copy's. Otherwise it stages the bundled file under
 * /home/tsa, moves it into /etc/sysconfig through FileHelper, sets root ownership and pipes it to
 * iptables-restore. All state is static.
 */
package com.ibm.servicestation.platform.linux.internal.netconfig;

import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.platform.linux.Activator;
import com.ibm.servicestation.utils.FileAccessControlList;
import com.ibm.servicestation.utils.FileHelper;
import com.ibm.servicestation.utils.NativeCommand;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.invoke.MethodHandles;
import java.net.URL;

public class IptablesConfiguration {
	static final String COPYRIGHT = "Acme Confidential\n" //
			+ "Technical Support Appliance Version 2 Release 11 Modification 0\n" //
			+ "(C) Copyright Acme Corp. 2011, 2022";

	private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());
	private static final String ETC_SYSCONFIG_IPTABLES_FILE = "/etc/sysconfig/iptables";
	private static final String HOME_TSA_IPTABLES_FILE = "/home/tsa/iptables";
	private static final String IPTABLES_BUNDLE = "/data/iptables";
	/**
	 * The whole matching line, timestamp included, is used as the version stamp of a rule file.
	 */
	private static final String END_DATE_PREFIX = "# Completed on ";

	/**
	 * Resolved once at class initialisation, so the Activator bundle context must already be
	 * available when this class is first used.
	 */
	private static final URL SOURCE_URL = Activator.getContext().getBundle().getResource(IPTABLES_BUNDLE);

	public static void loadTable() {
		logger.debug("loading iptables....");

		boolean loadTable = false;
		// This runs before the existence check, so it applies whether or not the file is about to
		// be replaced.
		FileAccessControlList.set(ETC_SYSCONFIG_IPTABLES_FILE, "tsa", "r");
		File iptablesFile = new File(ETC_SYSCONFIG_IPTABLES_FILE);
		if (!iptablesFile.exists()) {
			copyFileToEtcSysconfig();
			loadTable = true;
			logger.info("iptables file does not exist; file copied");
		} else { // make sure the iptables file is up-to-date
			String bundleDate = getBundleIptableDate();
			String fileDate = getIptableFileDate();
			// If bundle line "# Completed on A" and file line "# Completed on B" differ, the file
			// is replaced. A failed read yields "", so a readable bundle still forces a copy. If
			// neither file has the line, both are "" and the file counts as current.
			if (!bundleDate.equals(fileDate)) {
				copyFileToEtcSysconfig();
				loadTable = true;
				logger.info("iptables is out-of-date");
			} else {
				logger.info("iptables is up-to-date");
			}
		}

		if (loadTable) {
			// load iptables
			String[] commandArgs = { "/bin/sh", "-c", "cat /etc/sysconfig/iptables | sudo -u root iptables-restore" };
			NativeCommand nativeCommand = new NativeCommand();
			int rc = nativeCommand.exec(commandArgs);
			logger.info("Load iptables - rc: " + rc);
		}

		logger.debug("iptables load complete....");
	}

	private static String getBundleIptableDate() {
		String dateText = "";
		BufferedReader br = null;

		try {
			InputStream source = SOURCE_URL.openStream();
			br = new BufferedReader(new InputStreamReader(source));
			dateText = getIptableDate(br);
		} catch (Throwable t) {
			logger.error("Error getting iptables bundle date", t);
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (Throwable t) {
				}
			}
		}

		return dateText;
	}

	private static String getIptableFileDate() {
		String dateText = "";
		BufferedReader br = null;

		try {
			br = new BufferedReader(new FileReader(ETC_SYSCONFIG_IPTABLES_FILE));
			dateText = getIptableDate(br);
		} catch (Throwable t) {
			logger.error("Error getting iptables file date", t);
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (Throwable t) {
				}
			}
		}

		return dateText;
	}

	/**
	 * Returns the first line starting with END_DATE_PREFIX, whole and untrimmed, or "" if the
	 * reader ends without one. Lines after the match are not read.
	 */
	private static String getIptableDate(BufferedReader br) throws IOException {
		String dateText = "";
		String fileText;
		while ((fileText = br.readLine()) != null) {
			if (fileText.startsWith(END_DATE_PREFIX)) {
				dateText = fileText;
				break;
			}
		}
		return dateText;
	}

	private static void copyFileToEtcSysconfig() {
		URL sourceURL = Activator.getContext().getBundle().getResource(IPTABLES_BUNDLE);
		try {
			FileHelper.copy(new File(HOME_TSA_IPTABLES_FILE), sourceURL);
		} catch (IOException ex) {
			logger.error("copyFileToEtcSysconfig() - Copy failed for iptables");
			return;
		}

		// Each step returns on failure. A failed move leaves the staged copy in /home/tsa and
		// skips the ownership change.
		boolean success = FileHelper.moveUsingRoot(ETC_SYSCONFIG_IPTABLES_FILE, HOME_TSA_IPTABLES_FILE);
		if (!success) {
			logger.error("copyFileToEtcSysconfig() - Unable to move file using root");
			return;
		}

		success = FileHelper.changeOwner(ETC_SYSCONFIG_IPTABLES_FILE, "root", "root");
		if (!success) {
			logger.error("copyFileToEtcSysconfig() - Unable to change user using root");
			return;
		}
	}
}
