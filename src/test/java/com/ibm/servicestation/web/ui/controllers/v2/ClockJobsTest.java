package com.ibm.servicestation.web.ui.controllers.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.servicestation.launcher.Program;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.apache.wink.json4j.JSONObject;
import org.junit.Test;

/**
 * The clock jobs, through the running program: the settings go through Config Admin to the
 * platform's clock configuration, which applies them to the files and commands of the stand-in.
 * The time zone used is UTC, so the program's default time zone stays as the other tests expect.
 */
public class ClockJobsTest {

	private static final Path NTP_CONF = Paths.get("/etc/ntp.conf");

	private static JSONObject payload(JSONObject res) throws Exception {
		assertTrue(res.toString(), res.getBoolean("success"));
		return res.getJSONObject("payload");
	}

	/** @return the target of a link, the text of a file, or "" if there is none */
	private static String read(Path file) throws IOException {
		// A link's target path is returned, not the file it points to, so /etc/localtime compares
		// as a zoneinfo path.
		if (Files.isSymbolicLink(file)) {
			return Files.readSymbolicLink(file).toString();
		}
		// A missing file reads as "", so the wait loops can poll before the file is written.
		return Files.exists(file) ? Files.readString(file) : "";
	}

	/** The clock is set on Config Admin's thread after the call returns: waits for the text. */
	private static String waitFor(Path file, String text) throws Exception {
		// Waits at most 100 × 100 ms = 10 s. The text is returned even when the wait runs out, so
		// the caller's assertion reports the failure.
		for (int i = 0; i < 100 && !read(file).contains(text); i++) {
			Thread.sleep(100);
		}
		return read(file);
	}

	@Test
	public void timeServerAndTimeZoneReachTheSystem() throws Exception {
		Program p = Program.administrator();
		// oldAssignment "manual" with assignment "ntp" is a switch from manual time to time
		// servers.
		JSONObject res = p.v2("POST", "/v2/clock/ajaxUpdate", "timezone", "UTC", "dst", "manual", "assignment", "ntp",
				"server1", "127.0.0.1", "server2", "localhost", "oldAssignment", "manual");
		assertTrue(payload(res).getBoolean("reboot"));

		// The wait is on the second server line, the last one written. The check then also covers
		// the order and the newlines.
		assertTrue(waitFor(NTP_CONF, "server localhost").contains("server 127.0.0.1\nserver localhost\n"));
		assertEquals("/usr/share/zoneinfo/UTC", waitFor(Paths.get("/etc/localtime"), "/UTC"));
		assertTrue(waitFor(Paths.get("/etc/appliance-os/chkconfig"), "ntpdate on").contains("ntpd on"));
		assertTrue(waitFor(Paths.get("/etc/appliance-os/ntpd.pid"), " 127.0.0.1 localhost").contains(" 127.0.0.1 localhost"));

		JSONObject clock = payload(p.v2("GET", "/v2/clock/getClock"));
		assertEquals("ntp", clock.getString("assignment"));
		assertEquals("UTC", clock.getString("timezone"));
		assertEquals("localhost", clock.getString("server2"));
	}

	@Test
	public void manualTimeSetsTheClockAndStopsTheTimeServer() throws Exception {
		Program p = Program.administrator();
		JSONObject clock = payload(p.v2("GET", "/v2/clock/getClock"));
		// Three days ahead, so the offset is far from any drift of this machine's clock.
		LocalDateTime wanted = LocalDateTime.now().plusDays(3);
		JSONObject res = p.v2("POST", "/v2/clock/ajaxUpdate", "timezone", "UTC", "dst", "manual", "assignment", "manual",
				"date", wanted.format(DateTimeFormatter.ofPattern("MM/dd/yyyy")), "time", wanted.format(DateTimeFormatter.ofPattern("HH:mm:ss")),
				"oldDate", clock.getString("oldDate"), "oldTime", clock.getString("oldTime"), "oldAssignment", clock.getString("oldAssignment"));
		assertTrue(payload(res).getBoolean("reboot"));

		// timedatectl keeps the time set as an offset in seconds from this machine's clock
		Path offsetFile = Paths.get("/etc/appliance-os/clock");
		// 3 days = 259200 s. The prefixes "2591" and "2592" accept 259100 to 259299, since a few
		// seconds pass between computing the wanted time and setting it.
		for (int i = 0; i < 100 && !read(offsetFile).startsWith("2591") && !read(offsetFile).startsWith("2592"); i++) {
			Thread.sleep(100);
		}
		// If the wait runs out on an empty file, parseLong throws and the test fails there.
		long offset = Long.parseLong(read(offsetFile).trim());
		// Within 120 s of 259200 s, allowing for the time the request takes.
		assertTrue("offset " + offset, Math.abs(offset - 3 * 86400) < 120);
		// Choosing manual time removes the time server configuration, so the file is expected to
		// disappear.
		for (int i = 0; i < 100 && Files.exists(NTP_CONF); i++) {
			Thread.sleep(100);
		}
		assertFalse(Files.exists(NTP_CONF));
		assertEquals("manual", payload(p.v2("GET", "/v2/clock/getClock")).getString("assignment"));
	}

	@Test
	public void badDateTimeAndDaylightSavingOutsideItsZoneAreRefused() throws Exception {
		JSONObject res = Program.administrator().v2("POST", "/v2/clock/ajaxUpdate", "timezone", "UTC", "dst", "auto",
				"assignment", "manual", "date", "02/30/2026", "time", "24:00:00", "oldDate", "01/01/2026", "oldTime", "00:00:00");
		assertFalse(res.getBoolean("success"));
		JSONObject errors = res.getJSONObject("payload").getJSONObject("errors");
		assertEquals("Enter the time in the form HH:MM:SS (24-hour clock).", errors.getString("time"));
		assertEquals("Enter the date in the form MM/DD/YYYY.", errors.getString("date"));
		assertEquals("The time zone UTC does not use daylight saving time. Select manual adjustment.", errors.getString("dst"));
	}

	@Test
	public void rebootNeedsItsMode() throws Exception {
		// No mode parameter is sent, so the call is refused.
		JSONObject res = Program.administrator().v2("POST", "/v2/clock/ajaxReboot");
		assertFalse(res.getBoolean("success"));
		assertEquals("The request has no data. (reboot)", res.getJSONArray("systemMessages").getJSONObject(0).getString("message"));
	}
}
