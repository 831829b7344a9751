/*
 * Runs the update check, licence and installation jobs with the installed version set to 2.11.0,
 * and tests compareVersions directly. Before each test, including the compareVersions one, the
 * Before step skips the test unless APPLIANCE_OS_INSIDE is ready. It then saves the version file's
 * bytes, overwrites them and clears the download and licence folders; After writes the saved bytes
 * back and clears the folders again. The background install is followed through audit log counts
 * by label and through the version file's text.
 */
package com.ibm.servicestation.updatebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;
import static stubs.AdminSession.ok;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.AdminSession;

/**
 * The update jobs against the update server stand-in, which offers the package 2.11.1.0 of
 * stubs/update-server: the check, the licence of the update, which must be accepted before the
 * update installs, and the installation into the appliance's version file.
 */
public class UpdateJobsTest {

	private static final String FEATURE = "com.ibm.servicestation.update.servicestation";
	/**
	 * The path comes from UpdateAdmin, so the test edits the same file the update writes.
	 */
	private static final File VERSIONS = new File(UpdateAdmin.VERSION_FILE);

	private byte[] saved;

	@Before
	public void installedVersionIs2110() throws Exception {
		assumeTrue("needs the appliance-OS stand-in", "ready".equals(System.getenv("APPLIANCE_OS_INSIDE")));
		// Saved before it is overwritten, so restore can put the real contents back.
		saved = Files.readAllBytes(VERSIONS.toPath());
		// ISO-8859-1 is the charset of Java properties files.
		Files.write(VERSIONS.toPath(), "product.version=2.11.0\npatch.level=0\n".getBytes(StandardCharsets.ISO_8859_1));
		cleanDownloads();
	}

	@After
	public void restore() throws Exception {
		Files.write(VERSIONS.toPath(), saved);
		cleanDownloads();
	}

	/** The downloads and the licence copied from them stay behind no test. */
	private static void cleanDownloads() {
		for (String dir : new String[] { UpdateAdmin.DOWNLOAD_DIR, "/opt/ibm/servicestation/workspace/tsalicense" }) {
			// Only plain files are listed, and listFiles returns null for a missing folder, which
			// the loop condition allows for.
			File[] files = new File(dir).listFiles(File::isFile);
			for (int i = 0; files != null && i < files.length; i++) {
				files[i].delete();
			}
		}
	}

	private static String version() throws Exception {
		return new String(Files.readAllBytes(VERSIONS.toPath()), StandardCharsets.ISO_8859_1);
	}

	private static int logged(AdminSession s, String label) throws Exception {
		JSONArray entries = ok(s.v2("/v2/logs/getLogEntries")).getJSONArray("entries");
		int n = 0;
		for (int i = 0; i < entries.size(); i++) {
			// Counts entries with exactly this label; comparing with a count taken earlier detects
			// a new entry whatever the log held before.
			n += label.equals(entries.getJSONObject(i).getString("label")) ? 1 : 0;
		}
		return n;
	}

	@Test
	public void updateInstallsOnlyOnceItsLicenceIsAccepted() throws Exception {
		AdminSession s = new AdminSession();
		int refused = logged(s, "labelAuditUpdateLicenseNotAccepted");
		int installed = logged(s, "labelAuditUpdateCompleted");
		ok(s.v2("/v2/license/ajaxAccept")); // the licence of the installed 2.11.0.0

		JSONObject check = ok(s.v2("/v2/update/getUpdate"));
		assertEquals("2.11.1", check.getJSONObject("updates").getString("version"));
		assertEquals("Fix pack 2.11.1", check.getJSONObject("updates").getJSONArray("readmeDetails").getJSONObject(0).getString("heading"));
		// The update carries its own licence, which is not yet accepted here.
		assertTrue(check.getBoolean("licenseRequired"));
		assertEquals("2.11.1", ok(s.v2("/v2/update/ajaxViewLicense")).getString("updateLicenseVRM"));
		assertTrue(ok(s.v2("/v2/updatelicense/getLicenseData")).getString("baseLicense").contains("package 2.11.1 (LA_en)"));

		// Performing before acceptance shows only as a new refusal entry in the audit log, and the
		// version stays 2.11.0.
		ok(s.v2("/v2/update/ajaxPerform"));
		AdminSession.await("refusal logged", () -> logged(s, "labelAuditUpdateLicenseNotAccepted") > refused);
		assertTrue(version().contains("product.version=2.11.0\n"));

		ok(s.v2("/v2/updatelicense/ajaxAccept"));
		// Once accepted, the check no longer sends licenseRequired at all.
		assertFalse(ok(s.v2("/v2/update/getUpdate")).has("licenseRequired"));
		assertTrue(ok(s.v2("/v2/licenseview/getLicenseData")).getString("baseLicense").contains("package 2.11.1 (LA_en)"));
		ok(s.v2("/v2/update/ajaxPerform"));
		// The install runs in the background, so the test waits for the version file to read
		// 2.11.1.
		AdminSession.await("update installed", () -> version().contains("product.version=2.11.1\n"));
		// With 2.11.1 installed, the check offers no further update.
		assertFalse(ok(s.v2("/v2/update/getUpdate")).has("updates"));
		// This install adds exactly one completed entry.
		assertEquals(installed + 1, logged(s, "labelAuditUpdateCompleted"));
	}

	@Test
	public void olderUpdatePageFindsTheNewerPackage() throws Exception {
		AdminSession s = new AdminSession();
		assertTrue(s.page("/update").contains("formaction=\"/update/check\""));
		String check = s.page("/update/check");
		assertTrue(check, check.contains("<td>2.11.1.0</td>"));
		assertTrue(check.contains("Appliance fix pack 2.11.1"));
		// The older check also downloads the package into DOWNLOAD_DIR, named by feature and
		// version.
		assertTrue(new File(UpdateAdmin.DOWNLOAD_DIR, FEATURE + "_2.11.1.0.zip").isFile());
	}

	@Test
	public void versionsCompareNumberByNumber() {
		// Missing trailing parts count as zero, so 2.11 equals 2.11.0.0. Parts compare as numbers:
		// 10 > 9 and 9 < 11, unlike a text comparison.
		assertEquals(0, UpdateAdmin.compareVersions("2.11", "2.11.0.0"));
		assertTrue(UpdateAdmin.compareVersions("2.11.0.10", "2.11.0.9") > 0);
		assertTrue(UpdateAdmin.compareVersions("2.9", "2.11") < 0);
		assertTrue(UpdateAdmin.compareVersions("2.11.0.0", "2.11.1") < 0);
		// A non-numeric part like beta compares equal to 0.
		assertEquals(0, UpdateAdmin.compareVersions("2.11.0.beta", "2.11.0.0"));
	}
}
