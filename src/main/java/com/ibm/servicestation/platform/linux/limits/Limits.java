/*
 * Keeps /etc/security/limits.conf in line with a copy packaged in the bundle, run through the
 * static load method. load sets an access-control entry for tsa with "r" on the target. It then
 * installs the bundled file when the target is missing or its first line differs from the
 * bundle's; only first lines are compared. Installing copies the bundle resource to
 * /home/tsa/limits.conf and moves it into /etc/security with root rights, after which mode 644 and
 * root ownership are set. Failures along the way are logged, not thrown.
 */
package com.ibm.servicestation.platform.linux.limits;

import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.platform.linux.Activator;
import com.ibm.servicestation.utils.FileAccessControlList;
import com.ibm.servicestation.utils.FileHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.invoke.MethodHandles;
import java.net.URL;

public class Limits {

    static final String COPYRIGHT = "Acme Confidential\n"
            + "Technical Support Appliance Version 2 Release 11 Modification 0\n"
            + "(C) Copyright Acme Ltd. 2011, 2022";

    private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

    private static final String ETC_SECURITY_DIRECTORY_PATH = File.separator + "etc" + File.separator + "security";
    private static final String LIMITS_FILE = "limits.conf";
    private static final String ETC_SECURITY_LIMITS_FILE_PATH = ETC_SECURITY_DIRECTORY_PATH + File.separator + LIMITS_FILE;
    private static final String HOME_TSA_LIMITS_FILE_PATH = "/home/tsa/limits.conf";
    private static final String LIMITS_BUNDLES_PATH = "/data/etc-security-limits.conf";
    /**
     * Resolved once when the class loads, through the Activator's bundle context; a missing
     * resource gives null, which surfaces as a logged failure in getBundleFirstLine.
     */
    private static final URL SOURCE_URL = Activator.getContext().getBundle().getResource(LIMITS_BUNDLES_PATH);


    public static void load() {
        logger.debug("Limits.load() starting");

        // Runs before the file is checked or replaced.
        FileAccessControlList.set(ETC_SECURITY_LIMITS_FILE_PATH, "tsa", "r");

        File file = new File(ETC_SECURITY_LIMITS_FILE_PATH);

        if (!file.exists()) {
            copyFileToEtcSecurity();
            logger.debug("Copy " + LIMITS_FILE);
            chmod(ETC_SECURITY_LIMITS_FILE_PATH, "644");
            chown(ETC_SECURITY_LIMITS_FILE_PATH, "root", "root");
        } else {
            String bundleFirstLine = getBundleFirstLine();
            String fileFirstLine = getLimitsFileFirstLine();

            // A failed read yields "", so a failed bundle read against a readable file triggers a
            // reinstall, while two failed reads compare equal and leave the file alone.
            if (!bundleFirstLine.equals(fileFirstLine)) {
                copyFileToEtcSecurity();
                logger.info(LIMITS_FILE + " is out-of-date");
                chmod(ETC_SECURITY_LIMITS_FILE_PATH, "644");
                chown(ETC_SECURITY_LIMITS_FILE_PATH, "root", "root");
            } else {
                logger.info(LIMITS_FILE + " is up-to-date");
            }
        }

        logger.debug("Limits.load() finished");
    }

    /**
     * Any Throwable, including a null SOURCE_URL, is logged, and the result stays "".
     */
    private static String getBundleFirstLine() {
        String firstLine = "";
        BufferedReader br = null;
        try {
            InputStream source = SOURCE_URL.openStream();
            br = new BufferedReader(new InputStreamReader(source));

            firstLine = getFirstLine(br);
        } catch (Throwable t) {
            logger.error("Error getting limits bundle first line", t);
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (Throwable ignore) {
                }
            }
        }
        return firstLine;
    }

    /**
     * Reads the installed file directly, without root; any failure is logged and gives "".
     */
    private static String getLimitsFileFirstLine() {
        String firstLine = "";
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(ETC_SECURITY_LIMITS_FILE_PATH));

            firstLine = getFirstLine(br);
        } catch (Throwable t) {
            logger.error("Error getting limits file first line", t);
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (Throwable ignore) {
                }
            }
        }
        return firstLine;
    }
    
	/**
	 * An empty stream logs and returns "", so an empty file matches a bundle whose first line is
	 * blank.
	 */
	private static String getFirstLine(BufferedReader br) throws IOException {
		String fileText;
		fileText = br.readLine();

		if (fileText != null) {
			return fileText;
		} else {
			logger.error("Unexpected EOF");
			return "";
		}
	}

    /**
     * Returns after logging if the copy or the move fails; load then still runs chmod and chown on
     * whatever is at the target path.
     */
    private static void copyFileToEtcSecurity() {

        URL sourceURL = Activator.getContext().getBundle().getResource(LIMITS_BUNDLES_PATH);

        try {
            FileHelper.copy(new File(HOME_TSA_LIMITS_FILE_PATH), sourceURL);
        } catch (Exception e) {
            logger.error("copyFileToEtcSecurity() - Copy failed for limits.conf", e);
            return;
        }
        // Destination first, staged copy second.
        boolean moveSuccess = FileHelper.moveUsingRoot(ETC_SECURITY_LIMITS_FILE_PATH, HOME_TSA_LIMITS_FILE_PATH);

        if (!moveSuccess) {
            logger.error("copyFileToEtcSecurity() - unable to move file using root");
            return;
        }
    }

    /**
     * Logs a nonzero exit from FileHelper.chmod instead of throwing.
     */
    private static void chmod(String filePath, String permissions) {
        int chmodExitCode = FileHelper.chmod(filePath, permissions);
        if (chmodExitCode != 0) {
            logger.error("Unable to set permissions - file: " + filePath + "   permissions: " + permissions);
        }
    }

    /**
     * Logs a false result from FileHelper.changeOwner instead of throwing.
     */
    private static void chown(String filePath, String newOwner, String newGroup) {
        boolean success = FileHelper.changeOwner(filePath, newOwner, newGroup);
        if (!success) {
            logger.error("Unable to change owner - file: " + filePath + "   new owner: " + newOwner);
        }
    }
}
