/*
 * Drives the storage device pages and the storage collection settings page through an
 * administrator session, then reads back what the slim service stored. It also runs the database
 * tools to see that the rebuild removes a device's collected data file and the recorded inventory.
 * Host names are made unique with System.nanoTime, so repeated runs against the same workspace do
 * not find each other's devices. Pages are posted through AdminSession, and stored state is read
 * through the ISlimAdmin service that slim() looks up.
 */
package com.ibm.servicestation.slim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static stubs.AdminSession.ok;

import com.ibm.servicestation.model.IDiscoveryRecorder;
import com.ibm.servicestation.model.IModelApi;
import com.ibm.servicestation.model.InventoryObject;
import com.ibm.servicestation.utils.Locations;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import stubs.AdminSession;

/**
 * The storage device pages, the storage collection settings page and the database tools, whose
 * rebuild also removes the storage devices' collected data.
 */
public class SlimJobsTest {

	private static ISlimAdmin slim() {
		return AdminSession.service(ISlimAdmin.class);
	}

	@Test
	public void olderPagesAddEditAndDeleteStorageDevices() throws Exception {
		AdminSession s = new AdminSession();
		String address = "svc" + System.nanoTime() + ".example.com";
		// The same array is kept for the byte-for-byte comparison after the update.
		byte[] key = "-----BEGIN KEY-----\nsvc\n".getBytes(StandardCharsets.US_ASCII);
		// The new-device form must offer the key upload field that the create post fills as C_key.
		assertTrue(s.page("/slimdevices/new").contains("name=\"C_key\""));
		assertEquals(302, s.multipart("/slimdevices/create", "deviceType", "SVC", "hostname", address, "C_username", "svcadmin",
				"C_serialNumber", "SN-1", "C_key", key).statusCode());
		// The device list links each device as /slimdevices/show/<pid> followed by its host name.
		// The quoted address picks out this test's device, and the group captures the pid that
		// every later step uses.
		Matcher m = Pattern.compile("/slimdevices/show/([^\"]+)\">" + Pattern.quote(address)).matcher(s.page("/slimdevices"));
		assertTrue(m.find());
		String pid = m.group(1);
		// The stored key file is named after the pid under keys/, which the check at the end
		// relies on.
		assertTrue(s.page("/slimdevices/show/" + pid).contains("keys/" + pid + ".key"));
		// Creating the same address again, this time without a user name or serial, is answered
		// with the form's error text instead of a redirect.
		assertTrue(s.multipart("/slimdevices/create", "deviceType", "SVC", "hostname", address, "C_key", key).body()
				.contains("The storage device could not be created."));

		// An empty C_key on update keeps the stored key: the model changes to 2145 while the
		// certificate still equals the original bytes.
		assertEquals(302, s.multipart("/slimdevices/update/" + pid, "deviceType", "SVC", "hostname", address, "C_username", "svcadmin",
				"C_model", "2145", "C_key", new byte[0]).statusCode());
		SlimDevice stored = slim().getDeviceByPid(pid);
		assertEquals("2145", stored.getModel());
		assertArrayEquals(key, stored.getCertificate());

		// Deleting removes both the device record and its key file in the workspace.
		assertEquals(302, s.post("/slimdevices/delete/" + pid).statusCode());
		assertEquals(null, slim().getDeviceByPid(pid));
		assertFalse(new File(Locations.getWorkspace(), "slim/keys/" + pid + ".key").exists());
	}

	@Test
	public void olderSettingsPageSavesTheStorageCollectionSettings() throws Exception {
		AdminSession s = new AdminSession();
		// No useTPC field is posted, so it reads false, and the port arrives as text and is stored
		// as the Integer 50000.
		assertEquals(302, s.post("/slimglobal/update", "enable", "true", "tpcDbhost", "tpc.example.com", "tpcDbport", "50000",
				"tpcDbname", "TPCDB", "tpcDbuser", "db2admin").statusCode());
		SlimGlobal global = slim().getGlobal();
		assertTrue(global.isEnable());
		assertFalse(global.isUseTPC());
		assertEquals(Integer.valueOf(50000), global.getTpcDbPort());
		assertTrue(s.page("/slimglobal").contains("value=\"tpc.example.com\""));
		// A port that is not a number fails validation, and the page answers with the range
		// message.
		assertTrue(s.post("/slimglobal/update", "enable", "true", "tpcDbport", "abc").body().contains("Enter a value from 1 to 65535."));
	}

	@Test
	public void rebuildClearsTheInventoryAndTheStorageDeviceData() throws Exception {
		AdminSession s = new AdminSession();
		// An inventory host with a unique name is recorded directly through the discovery
		// recorder, so the rebuild's clearing of the inventory can be observed.
		InventoryObject host = new InventoryObject();
		host.setClassName("LinuxComputerSystem");
		host.setName("rebuild" + System.nanoTime());
		host.getProperties().put(IDiscoveryRecorder.CONTEXT_IP, "192.0.2.202");
		AdminSession.service(IDiscoveryRecorder.class).recordInventoryObject(host);
		SlimDevice device = new SlimDevice();
		device.setDeviceType(DeviceType.DS4000);
		device.setIpAddress("ds" + System.nanoTime() + ".example.com");
		slim().addDevice(device);
		// The collection returns before the data is written, hence the wait for the device's JSON
		// file under slim/data.
		ok(s.v2("/v2/datasnapshot/ajaxRunCollection"));
		File data = new File(Locations.getWorkspace(), "slim/data/" + device.getPid() + ".json");
		AdminSession.await("device data recorded", data::isFile);

		// The three database tools run in this order, and the data file is checked right after the
		// rebuild.
		AdminSession.assertSays("The update of the database statistics was started.", s.v2("/v2/dbtools/ajaxRunstats"));
		AdminSession.assertSays("The database reorganization was started.", s.v2("/v2/dbtools/ajaxReorg"));
		AdminSession.assertSays("The database rebuild was started.", s.v2("/v2/dbtools/ajaxRebuild"));
		// The data file must be gone when the rebuild call returns, whereas the inventory is only
		// awaited.
		assertFalse(data.exists());
		IModelApi model = AdminSession.service(IModelApi.class);
		AdminSession.await("inventory cleared", () -> model.getInventoryObjects(null, "linux_systems", null).stream()
				.noneMatch(o -> host.getName().equals(o.getName())));
		// The test removes the device it added.
		slim().deleteDevice(device);
	}
}
