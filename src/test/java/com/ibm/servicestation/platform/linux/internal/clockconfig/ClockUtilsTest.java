package com.ibm.servicestation.platform.linux.internal.clockconfig;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;

/**
 * The rules of the time zone setting: zones without daylight saving time are mapped when the
 * adjustment is manual, and the zone file must lie under the zone folder.
 */
public class ClockUtilsTest {

	@Test
	public void manualAdjustmentMapsToZoneWithoutDaylightSaving() {
		ClockUtils utils = new ClockUtils();
		// Etc zone names invert the sign, so Etc/GMT+9 is nine hours behind UTC with no daylight
		// saving time.
		assertEquals("Etc/GMT+9", utils.mapTimeZone("US/Alaska", false));
		assertEquals("US/Alaska", utils.mapTimeZone("US/Alaska", true));
		// A zone without daylight saving time is kept as it is.
		assertEquals("Asia/Tokyo", utils.mapTimeZone("Asia/Tokyo", false));
	}

	@Test
	public void zoneOutsideTheZoneFolderIsRefused() throws Exception {
		ClockUtils utils = new ClockUtils();
		Path localtime = Paths.get("/etc/localtime");
		// A known link is set first, so the next check shows the refused zone changed nothing.
		utils.setTimeZone("UTC", false);
		assertEquals("/usr/share/zoneinfo/UTC", Files.readSymbolicLink(localtime).toString());

		// This name climbs out of the zone folder through "..".
		utils.setTimeZone("../../../etc/shadow", false);
		assertEquals("/usr/share/zoneinfo/UTC", Files.readSymbolicLink(localtime).toString());
	}
}
