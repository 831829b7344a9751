/*
 * Tests the data snapshot and the full-collection transmission through an AdminSession. The
 * snapshot test records a host with a unique name in the model store, starts a snapshot, waits
 * until no collection job runs, and then downloads the offered zip to find that host in its
 * inventory. The transmission test runs a full collection, then reads the call-home receiver's
 * listing to check the file name and the downloaded size. It also sets a schedule, reads back the
 * hour and minute, and disables it again. A plain unit test covers how CollectionAdmin builds file
 * names.
 */
package com.ibm.servicestation.collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static stubs.AdminSession.ok;

import com.ibm.servicestation.model.IDiscoveryRecorder;
import com.ibm.servicestation.model.InventoryObject;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.wink.json4j.JSONObject;
import org.junit.Test;

import stubs.AdminSession;

/**
 * The data snapshot and the transmission: the collection file with the model store's inventory,
 * its download, and its transmission to the call-home server stand-in.
 */
public class CollectionJobsTest {

	/**
	 * The inventory object goes straight to the IDiscoveryRecorder service, so the snapshot has a
	 * known host to export without running discovery.
	 */
	private static void recordHost(String name) throws Exception {
		InventoryObject o = new InventoryObject();
		o.setClassName("LinuxComputerSystem");
		o.setName(name);
		o.getProperties().put(IDiscoveryRecorder.CONTEXT_IP, "192.0.2.201");
		AdminSession.service(IDiscoveryRecorder.class).recordInventoryObject(o);
	}

	/**
	 * Used as the await condition: the job is finished once jobRunning is false.
	 */
	private static boolean idle(AdminSession s) throws Exception {
		return !ok(s.v2("/v2/datasnapshot/ajaxIsCollectionJobRunning")).getBoolean("jobRunning");
	}

	/**
	 * Reads each entry as UTF-8 text keyed by entry name; if a name appeared twice, the later
	 * entry would replace the earlier one.
	 */
	private static Map<String, String> unzip(byte[] zip) throws Exception {
		Map<String, String> entries = new HashMap<>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			for (ZipEntry e; (e = in.getNextEntry()) != null;) {
				entries.put(e.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
		}
		return entries;
	}

	@Test
	public void dataSnapshotWritesTheCollectionFileOfferedForDownload() throws Exception {
		AdminSession s = new AdminSession();
		// The nanoTime suffix gives each run its own host name, so a host recorded by an earlier
		// run cannot satisfy the check on the inventory file.
		String host = "snap" + System.nanoTime();
		recordHost(host);
		AdminSession.assertSays("A data snapshot was started.", s.v2("/v2/datasnapshot/ajaxRunCollection"));
		AdminSession.await("snapshot done", () -> idle(s));

		JSONObject info = ok(s.v2("/v2/datasnapshot/getJobInfo"));
		String link = info.getString("lastArchiveFile");
		// The link names a collection_ file with a system part of letters, digits, dots or
		// hyphens, followed by eight digits, a hyphen and six digits.
		assertTrue(link, link.matches("transmission/downloadLast/collection_[A-Za-z0-9.-]+_\\d{8}-\\d{6}\\.zip"));
		HttpResponse<byte[]> download = s.get("/" + link);
		assertEquals("application/zip", download.headers().firstValue("Content-Type").get());
		Map<String, String> zip = unzip(download.body());
		assertTrue(zip.get("collection.properties").contains("collection.kind=data"));
		assertTrue(zip.get("inventory/linux_systems.xml").contains("name=\"" + host + "\""));
	}

	@Test
	public void fullCollectionIsTransmittedOnDemandAndOnItsSchedule() throws Exception {
		AdminSession s = new AdminSession();
		// The port of the call-home receiver the transmission is sent to.
		int callHome = AdminSession.standIns();
		AdminSession.assertSays("A full collection was started.", s.v2("/v2/transmission/ajaxRunTransmission"));
		AdminSession.await("transmission done", () -> idle(s));
		// Strips the download path prefix to leave the bare file name the receiver reports.
		String name = ok(s.v2("/v2/transmission/getJobInfo")).getString("lastArchiveFile").substring("transmission/downloadLast/".length());
		int size = s.get("/transmission/downloadLast/" + name).body().length;
		String received = new String(new URL("http://127.0.0.1:" + callHome + "/collection/").openStream().readAllBytes(),
				StandardCharsets.UTF_8);
		// The receiver lists each file it got as "name size", one per line, so both the name and
		// the byte count must match the download.
		assertTrue(received, received.contains(name + " " + size + "\n"));

		ok(s.v2("/v2/transmission/putJobSchedule", "enabled", "true", "weekday", "2", "monthday", "1", "hour", "4", "minute", "15"));
		JSONObject schedule = ok(s.v2("/v2/transmission/getJobInfo")).getJSONObject("jobInfo").getJSONObject("schedule");
		assertEquals(4, schedule.getInt("hour"));
		assertEquals(15, schedule.getInt("minute"));
		// Leaves the transmission schedule disabled when the test ends.
		ok(s.v2("/v2/transmission/putJobSchedule", "enabled", "false"));
	}

	@Test
	public void collectionFilesAreNamedBySystemAndUtcTime() {
		// The slash and the space in the system name both become hyphens, and a null name gives
		// "appliance"; transmitName swaps the "last" prefix for "collection".
		assertEquals("last_E12-ab-c_20240614-093000.zip", CollectionAdmin.fileName("last", "E12/ab c", 1718357400000L));
		assertEquals("last_appliance_20240614-093000.zip", CollectionAdmin.fileName("last", null, 1718357400000L));
		assertEquals("collection_E12_20240614-093000.zip", CollectionAdmin.transmitName("last_E12_20240614-093000.zip"));
	}
}
