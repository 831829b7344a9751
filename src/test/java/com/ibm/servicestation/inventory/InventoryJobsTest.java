/*
 * Records inventory objects with the IDiscoveryRecorder service and reads them back through the v2
 * JSON endpoints, the older HTML pages and the archive downloads in CSV and XML. Names and
 * addresses are built from System.nanoTime, so each run looks for objects of its own in a store
 * that earlier runs may already have filled. For that reason entries are looked up by name or
 * address with find, and pages are requested with 500 entries, instead of relying on positions.
 * The cleanup test ends with the cleanup disabled and the expiry age set to 60.
 */
package com.ibm.servicestation.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static stubs.AdminSession.ok;

import com.ibm.servicestation.model.IDiscoveryRecorder;
import com.ibm.servicestation.model.IModelApi;
import com.ibm.servicestation.model.InventoryObject;
import com.ibm.servicestation.model.ResultsProperties;

import java.nio.charset.StandardCharsets;

import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONObject;
import org.junit.Test;

import stubs.AdminSession;

/**
 * The inventory jobs over the model store: the inventory summary and its reports, the unknown
 * devices, the inventory cleanup with its settings, and the cleanup archives. The objects are
 * recorded as discovery records them.
 */
public class InventoryJobsTest {

	/** Records an object and returns its PID. */
	private static String record(String className, String name, String ip) throws Exception {
		// The serial number is SN- plus the name, which the tests later look for on the summary,
		// details and report pages.
		InventoryObject o = new InventoryObject();
		o.setClassName(className);
		o.setName(name);
		o.getProperties().put(IDiscoveryRecorder.CONTEXT_IP, ip);
		o.getProperties().put("manufacturer", "Example Systems");
		o.getProperties().put("serialNumber", "SN-" + name);
		AdminSession.service(IDiscoveryRecorder.class).recordInventoryObject(o);
		// The list is chosen from the class name: LinuxComputerSystem is looked up in
		// linux_systems and any other class in unknown_ips, so a class stored in some other list
		// ends in the AssertionError below.
		for (InventoryObject stored : AdminSession.service(IModelApi.class).getInventoryObjects(null,
				"LinuxComputerSystem".equals(className) ? "linux_systems" : "unknown_ips", new ResultsProperties())) {
			if (name.equals(stored.getName())) {
				return stored.getPid();
			}
		}
		throw new AssertionError("not recorded: " + name);
	}

	/** Runs the summary (twice: a run right after an inventory clearing only zeroes the counts). */
	private static String summarize(AdminSession s) throws Exception {
		// The first run's output is discarded, for the reason given above.
		s.get("/inventorysummary/run");
		return new String(s.get("/inventorysummary/run").body(), StandardCharsets.UTF_8);
	}

	/**
	 * Returns the first object whose key matches; an object without the key is passed over,
	 * because value.equals on null is false.
	 */
	private static JSONObject find(JSONArray array, String key, String value) throws Exception {
		for (int i = 0; i < array.size(); i++) {
			if (value.equals(array.getJSONObject(i).optString(key))) {
				return array.getJSONObject(i);
			}
		}
		throw new AssertionError(value + " not in " + array);
	}

	@Test
	public void summaryCountsTheRecordedInventoryByType() throws Exception {
		AdminSession s = new AdminSession();
		// The nanoTime suffix keeps the host name distinct from the hosts of earlier runs.
		String host = "sum" + System.nanoTime();
		String pid = record("LinuxComputerSystem", host, "192.0.2.210");
		String text = summarize(s);
		assertTrue(text, text.contains(host) && text.contains("SN-" + host));

		JSONObject servers = find(ok(s.v2("/v2/inventorysummary/getInventory")).getJSONArray("inventoryGroups"), "name", "servers");
		assertTrue(find(servers.getJSONArray("types"), "name", "linux_systems").getString("label").startsWith("Linux systems ("));
		JSONArray entries = ok(s.v2("/v2/inventorysummary/getType/linux_systems", "page", "1", "entriesPerPage", "500"))
				.getJSONArray("entries");
		assertEquals(pid, find(entries, "displayName", host).getString("pid"));
		// An unknown type name is answered with an error message instead of an empty list.
		AdminSession.assertSays("The inventory objects of this type could not be read.",
				s.v2("/v2/inventorysummary/getType/no_such_type", "page", "1", "entriesPerPage", "10"));
		JSONObject details = ok(s.v2("/v2/inventorysummary/getInfo/" + pid)).getJSONObject("object");
		assertEquals("SN-" + host, details.getString("serialNumber"));
		assertEquals("192.0.2.210", details.getString("contextIp"));

		assertTrue(s.page("/reports").contains("/reports/type/linux_systems\">Linux systems</a>"));
		assertTrue(s.page("/reports/type/linux_systems?pgsz=500").contains("/reports/info/" + pid + "\">" + host + "</a>"));
		assertTrue(s.page("/reports/info/" + pid).contains("SN-" + host));
	}

	@Test
	public void unknownDevicesAreListedWithTheirProperties() throws Exception {
		AdminSession s = new AdminSession();
		// For a non-negative nanoTime the last octet is from 20 to 219; for example a nanoTime
		// ending in 437 gives 37 + 20 = 57.
		String address = "198.51.100." + (System.nanoTime() % 200 + 20);
		String pid = record("UnknownIpAddress", address, address);
		JSONArray entries = ok(s.v2("/v2/unknowndevices/getList", "page", "1", "entriesPerPage", "500", "orderBy", "address",
				"ascending", "true")).getJSONArray("entries");
		assertEquals(pid, find(entries, "address", address).getString("pid"));
		JSONArray properties = ok(s.v2("/v2/unknowndevices/getInfo/" + pid)).getJSONObject("object").getJSONArray("properties");
		assertEquals(address, find(properties, "name", "contextIp").getString("value"));
		assertTrue(s.page("/unknowndevices?pgsz=500").contains("/unknowndevices/info/" + pid + "\">" + address + "</a>"));
		assertTrue(s.page("/unknowndevices/info/" + pid).contains("SN-" + address));
	}

	@Test
	public void cleanupRemovesOnlyObjectsOlderThanTheExpiryAge() throws Exception {
		AdminSession s = new AdminSession();
		String host = "keep" + System.nanoTime();
		record("LinuxComputerSystem", host, "192.0.2.211");
		// With an expiry age of 0, starting the cleanup is refused with the message below.
		ok(s.v2("/v2/inventorysettings/ajaxUpdate", "enable", "false", "expiryAge", "0"));
		AdminSession.assertSays("Enter a number of days greater than zero.", s.v2("/v2/inventorysettings/ajaxRunInventoryCleanUp"));

		ok(s.v2("/v2/inventorysettings/ajaxUpdate", "enable", "true", "weekday", "1", "monthday", "1", "hour", "5", "minute", "0",
				"expiryAge", "30"));
		// The same age is shown with its unit in the settings and as a bare number in the job
		// info.
		assertEquals("30 days", ok(s.v2("/v2/inventorysettings/getSettings")).getString("expiryAge"));
		assertEquals("30", ok(s.v2("/v2/inventorysettings/getJobInfo")).getJSONObject("jobInfo").getString("expiryAge"));
		AdminSession.assertSays("The inventory cleanup was started.", s.v2("/v2/inventorysettings/ajaxRunInventoryCleanUp"));
		// The cleanup runs on its own, so the test waits until the first log entry reports it.
		AdminSession.await("cleanup logged", () -> ok(s.v2("/v2/logs/getLogEntries")).getJSONArray("entries").getJSONObject(0)
				.getString("message").contains(" removed the objects not changed for 30 days."));
		// The host was recorded moments ago, so it is not older than 30 days and is still counted
		// after the cleanup.
		assertTrue(summarize(s).contains(host));
		// Disables the cleanup again and sets the age to 60, the value expiryAge gives when none
		// is set.
		ok(s.v2("/v2/inventorysettings/ajaxUpdate", "enable", "false", "expiryAge", "60"));
	}

	@Test
	public void cleanupArchivesAreListedAndDownloaded() throws Exception {
		AdminSession s = new AdminSession();
		// a root element even before the first archive
		assertTrue(s.page("/inventorycleanuparchive/download.xml").startsWith("<InventoryCleanupArchives>"));
		String address = "203.0.113." + (System.nanoTime() % 200 + 20);
		record("UnknownIpAddress", address, address);
		// archived as a cleanup does for objects past their age
		AdminSession.service(IModelApi.class).deleteCDMObjectsExceedingAge(-1, new String[] { "UnknownIpAddress" }, null);

		// The deleted object must show up by name in the archive list, the CSV download and the
		// XML download.
		JSONArray archives = ok(s.v2("/v2/inventorycleanuparchive/getArchiveList")).getJSONArray("icaList");
		assertTrue(archives.toString(), archives.toString().contains("\"name\":\"" + address + "\""));
		String csv = s.page("/inventorycleanuparchive/download.csv");
		// The CSV starts with its header row, and the object appears as a row with its class and
		// name.
		assertTrue(csv, csv.startsWith("CleanupTime,Archive,Class,Name,Id,LastModified\n"));
		assertTrue(csv.contains(",UnknownIpAddress," + address + ","));
		String xml = s.page("/inventorycleanuparchive/download.xml");
		assertTrue(xml, xml.startsWith("<InventoryCleanupArchives>\n<InventoryCleanupArchive "));
		assertTrue(xml.contains("name=\"" + address + "\""));
	}

	@Test
	public void expiryAgeIsADayCountAboveZeroWith60WhenUnset() {
		// Null or blank text gives 60 and surrounding spaces are trimmed; zero, a negative number
		// and a non-number each throw IllegalArgumentException, while the AssertionError thrown on
		// acceptance is not caught and fails the test.
		assertEquals(60, InventoryAdmin.expiryAge(null));
		assertEquals(60, InventoryAdmin.expiryAge(" "));
		assertEquals(7, InventoryAdmin.expiryAge(" 7 "));
		for (String bad : new String[] { "0", "-3", "seven" }) {
			try {
				InventoryAdmin.expiryAge(bad);
				throw new AssertionError("accepted " + bad);
			} catch (IllegalArgumentException expected) {
				// refused
			}
		}
	}
}
