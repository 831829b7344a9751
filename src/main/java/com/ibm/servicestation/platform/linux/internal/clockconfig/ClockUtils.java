/*
 * Applies clock settings to the Linux host by running steps as root through sudo. It links
 * /etc/localtime to a zoneinfo file, sets the date and time with timedatectl, and writes ntp.conf
 * before starting or stopping ntpd. mapTimeZone is also used by Clock, so the zone ID given to the
 * JVM matches the file linked into /etc/localtime. Commands run synchronously, and a failed
 * command is logged with its exit code instead of throwing.
 */
package com.ibm.servicestation.platform.linux.internal.clockconfig;

import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.utils.FileHelper;

import java.io.File;
import java.io.FileWriter;
import java.lang.invoke.MethodHandles;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.StringTokenizer;

public class ClockUtils {
	final static String COPYRIGHT
	= "Example Vendor Confidential\n"
			+ "Technical Support Appliance Version 2 Release 11 Modification 0\n"
			+ "(C) Copyright Example Vendor 2011, 2022";
	

	private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	/**
	 * Replacement IDs used only when DST auto-adjust is off. Many targets are Etc/GMT zones, whose
	 * sign is the reverse of the usual notation: Etc/GMT-2 is two hours ahead of UTC.
	 */
	private HashMap<String, String> tzMap_ = new HashMap<String, String>();

	public ClockUtils() {
		tzMap_.put("GB", "GMT");
		tzMap_.put("CET", "Africa/Algiers");
		tzMap_.put("EET", "Etc/GMT-2");
		tzMap_.put("Asia/Amman", "Etc/GMT-2");
		tzMap_.put("Asia/Jerusalem", "Etc/GMT-2");
		tzMap_.put("Asia/Baku", "Etc/GMT-4");
		tzMap_.put("Asia/Dhaka", "Etc/GMT-6");
		tzMap_.put("Australia/Adelaide", "Australia/Darwin");
		tzMap_.put("Australia/Sydney", "Etc/GMT-10");
		tzMap_.put("Pacific/Auckland", "Etc/GMT-12");
		tzMap_.put("Pacific/Fiji", "Etc/GMT-12");
		tzMap_.put("US/Somoa", "Etc/GMT+11");
		tzMap_.put("US/Alaska", "Etc/GMT+9");
		tzMap_.put("PST8PDT", "Etc/GMT+8");
		tzMap_.put("MST7MDT", "MST");
		tzMap_.put("Mexico/BajaSur", "MST");
		tzMap_.put("CST6CDT", "Canada/Saskatchewan");
		tzMap_.put("Mexico/General", "Canada/Saskatchewan");
		tzMap_.put("EST5EDT", "EST");
		tzMap_.put("America/Havana", "EST");
		tzMap_.put("Canada/Atlantic", "America/Puerto_Rico");
		tzMap_.put("Chile/Continental", "America/Puerto_Rico");
		tzMap_.put("Brazil/West", "Etc/GMT+4");
		tzMap_.put("America/Asuncion", "Etc/GMT+4");
		tzMap_.put("Brazil/East", "Etc/GMT+3");
		tzMap_.put("America/Montevideo", "America/Buenos_Aires");
		tzMap_.put("Atlantic/Azores", "Etc/GMT+1");  


	}

	/**
	 * ("EET", false) gives "Etc/GMT-2", ("EET", true) gives "EET", and an ID missing from the map,
	 * such as ("Europe/Paris", false), comes back unchanged.
	 */
	protected String mapTimeZone(String tzValue, boolean dstAutoAdjust) {
		
		String tzReturnVal = null;
		
		if( dstAutoAdjust ) {
			tzReturnVal = tzValue;
		}
		else {
			tzReturnVal = tzMap_.get(tzValue);
			if( null == tzReturnVal ){
				tzReturnVal = tzValue;
			}
		}
		
		return(tzReturnVal);
	}
	
	/**
	 * The mapped ID is resolved under /usr/share/zoneinfo and normalized. An ID that leaves that
	 * directory, such as "../../etc/passwd" or an absolute path, is rejected, as is "." because it
	 * resolves to the directory itself.
	 */
	public void setTimeZone(String tzValue, boolean dstAutoAdjust) {
		final Path zoneDir = Paths.get("/usr/share/zoneinfo");
		final Path zonePath;
		try {
			zonePath = zoneDir.resolve(mapTimeZone(tzValue, dstAutoAdjust)).normalize();
		} catch (InvalidPathException e) {
			logger.error("Invalid time zone: " + tzValue);
			return;
		}
		if (!zonePath.startsWith(zoneDir) || zonePath.equals(zoneDir)) {
			logger.error("Invalid time zone: " + tzValue);
			return;
		}
		String tzFile = zonePath.toString();
		// Drops the previous backup, moves the current /etc/localtime aside as the new backup,
		// then points /etc/localtime at the zone file.
		FileHelper.removeUsingRoot("/etc/localtime.old");
		FileHelper.moveUsingRoot("/etc/localtime.old","/etc/localtime");
		FileHelper.createSymbolicLinkUsingRoot(tzFile, "/etc/localtime");
	}

	/**
	 * Turns an MM/DD/YYYY date and an HH:MM or HH:MM:SS time into "YYYY-MM-DD HH:MM:SS"; "18:25"
	 * becomes "18:25:00". Parts are neither padded nor checked, only the year is trimmed, and
	 * missing tokens throw NoSuchElementException.
	 */
	private String getDateString(String date, String time) {
		// date: 05/15/2012
		// time: 18:25:20 (24 hrs)

		// sudo -u root timedatectl set-time 'YYYY-MM-DD HH:MM:SS' (24 hrs)

		StringTokenizer strTok = new StringTokenizer(date, "/");
		String month = strTok.nextToken();
		String day = strTok.nextToken();
		String year = strTok.nextToken().trim();

		strTok = new StringTokenizer(time, ":");
		String hour = strTok.nextToken();
		String minute = strTok.nextToken();
		String second = "00";
		if (strTok.hasMoreTokens()) {
			second = strTok.nextToken();
		}

		return year + "-" + month + "-" + day + " " + hour + ":"
				+ minute + ":" + second;
	}

	public void setTimeAndDate(String date, String time) {

		String dateString = getDateString(date, time);
		
		// The array form passes the date string, with its space, as one argument without a shell.
		String[] cmd = {"sudo", "-u", "root", "timedatectl", "set-time", dateString};
		runCmdArg(cmd);
	}

	/**
	 * With NTP on, it writes a temporary ntp.conf, moves it into /etc as root, syncs once against
	 * server1 with ntpd stopped, enables both services at boot, then starts ntpd. Any exception is
	 * printed and stops the remaining steps.
	 */
	public void setNTPServer(boolean ntpEnable, String server1, String server2) {
		try {
			final File tempNtpFile;
			FileWriter tempNtpFileWriter;

			if (ntpEnable) {
				tempNtpFile = new File("/home/tsa/ntp.conf");
				if (tempNtpFile.exists()) {
					tempNtpFile.delete();
				}

				tempNtpFileWriter = new FileWriter(tempNtpFile);

				tempNtpFileWriter.write("driftfile /var/lib/ntp/drift\n");
				tempNtpFileWriter
						.write("restrict default kod nomodify notrap nopeer noquery\n");
				tempNtpFileWriter
						.write("restrict -6 default kod nomodify notrap nopeer noquery\n");

				logger.info("Doing NTP server setup.");

				logger.info("NTP is enabled.");

				// Empty or null servers are left out of the file, so it can end up with no server
				// lines.
				if ((server1 != null) && (server1.length() > 0)) {
					tempNtpFileWriter.write("server " + server1 + "\n");
				}
				if ((server2 != null) && (server2.length() > 0)) {
					tempNtpFileWriter.write("server " + server2 + "\n");
				}
				tempNtpFileWriter.write("includefile /etc/ntp/crypto/pw\n");
				tempNtpFileWriter.write("keys /etc/ntp/keys\n");
				// The writer is closed before the move so the whole file is on disk when it is
				// installed.
				tempNtpFileWriter.close();

				// Move the new file to the ntp.conf file - run as root
				FileHelper.moveUsingRoot("/etc/ntp.conf", "/home/tsa/ntp.conf");

				// Stop the NTP service
				runCmd("sudo -u root /etc/init.d/ntpd stop");
				// Sync the time with the NTP server - run as root

				runCmdArg(new String[] {"sudo", "-u", "root", "ntpdate", server1});

				// Set service to auto start the NTP service
				runCmd("sudo -u root chkconfig ntpd on");
				// Enables the one-shot ntpdate service as well as ntpd at boot.
				runCmd("sudo -u root chkconfig ntpdate on");
				// start the NTPD service - run as root
				runCmd("sudo -u root /etc/init.d/ntpd start");
			} else {
				// With NTP off, the configuration file is removed and both services are stopped
				// and disabled at boot.
				logger.info("NTP is disabled.");

				// remove the file - run as root
				FileHelper.removeUsingRoot("/etc/ntp.conf");

				// Stop the NTP service
				runCmd("sudo -u root /etc/init.d/ntpd stop");
				// Set service to not auto start the NTP service
				runCmd("sudo -u root chkconfig ntpd off");
				runCmd("sudo -u root chkconfig ntpdate off");

			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * exec(String) splits the command on whitespace and runs it without a shell. The return code
	 * stays -1 when the process cannot start or the wait is interrupted.
	 */
	private int runCmd(String cmd) {
		Runtime rt;
		Process proc;
		int rc = -1;

		rt = Runtime.getRuntime();
		try {
			proc = rt.exec(cmd);
			rc = proc.waitFor();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (rc != 0) {
			logger.error("Run command failed: " + cmd + "\n***rc = " + rc);
		} else {
			logger.info("Run command completed: " + cmd);
		}
		return rc;
	}

	/**
	 * Same as runCmd, but each array element stays one argument, so values containing spaces, like
	 * the date string, reach the command intact.
	 */
	private int runCmdArg(String[] cmd) {
		Runtime rt;
		Process proc;
		int rc = -1;

		rt = Runtime.getRuntime();
		try {
			proc = rt.exec(cmd);
			rc = proc.waitFor();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (rc != 0) {
			logger.error("Run command failed: " + String.join(" ", cmd) + "\n***rc = " + rc);
		} else {
			logger.info("Run command completed: " + String.join(" ", cmd));
		}
		return rc;
	}
}
