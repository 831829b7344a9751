/*
 * Reads and rewrites system files through the sysfiles endpoints and compares the results with the
 * files on disk. getSysFiles must list /etc/hosts first, with its current text, then
 * /etc/resolv.conf. Updating /etc/hosts checks the stored text, its permissions and that no
 * temporary file is left. A path outside that list is refused and the file stays unchanged.
 */
package com.ibm.servicestation.web.ui.controllers.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.servicestation.launcher.Program;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;

import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONObject;
import org.junit.Test;

/**
 * Editing /etc/hosts and /etc/resolv.conf of the stand-in through the running program.
 */
public class SysfilesJobsTest {

	@Test
	public void hostsFileIsReadAndReplaced() throws Exception {
		Program p = Program.administrator();
		Path hosts = Paths.get("/etc/hosts");
		String before = Files.readString(hosts);
		JSONArray files = p.v2("GET", "/v2/sysfiles/getSysFiles").getJSONObject("payload").getJSONArray("sysFiles");
		assertEquals("/etc/hosts", files.getJSONObject(0).getString("path"));
		assertEquals(before, files.getJSONObject(0).getString("text"));
		assertEquals("/etc/resolv.conf", files.getJSONObject(1).getString("path"));

		String text = "127.0.0.1 localhost\n192.0.2.99 sysfiles-test\n";
		// The text is posted with CRLF line ends and must be stored with LF only.
		JSONObject res = p.v2("POST", "/v2/sysfiles/ajaxUpdate", "path", "/etc/hosts", "text", text.replace("\n", "\r\n"));
		assertTrue(res.toString(), res.getBoolean("success"));
		assertEquals(text, Files.readString(hosts));
		// The rewritten file has mode rw-r--r--.
		assertEquals("rw-r--r--", PosixFilePermissions.toString(Files.getPosixFilePermissions(hosts)));
		// The temporary file is gone once the update finishes.
		assertFalse(Files.exists(Paths.get("/home/tsa/tsaTmpConfFile.conf")));
		// Restores the original text. The answer is not checked, and the line is not reached if an
		// assertion above fails.
		p.v2("POST", "/v2/sysfiles/ajaxUpdate", "path", "/etc/hosts", "text", before);
	}

	@Test
	public void otherFilesAreRefused() throws Exception {
		JSONObject res = Program.administrator().v2("POST", "/v2/sysfiles/ajaxUpdate", "path", "/etc/passwd", "text", "x");
		assertFalse(res.getBoolean("success"));
		assertEquals("The system file could not be saved.", res.getJSONArray("systemMessages").getJSONObject(0).getString("message"));
		// /etc/passwd must not hold the posted text.
		assertFalse(Files.readString(Paths.get("/etc/passwd")).equals("x"));
	}
}
