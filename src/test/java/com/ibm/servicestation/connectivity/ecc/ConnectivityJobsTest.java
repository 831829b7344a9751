/*
 * Drives the connectivity and entity-ID endpoints through an AdminSession and checks their JSON
 * answers, the audit log and the older connectivity form page. Each test that opens an admin
 * session stores it in the shared field, and the @After method then sets the access path back to
 * direct, so a proxy left by one test does not reach the next. The entity-ID test turns debug mode
 * on before it works with the ID and turns it off again at its end.
 */
package com.ibm.servicestation.connectivity.ecc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static stubs.AdminSession.ok;

import com.ibm.servicestation.launcher.Program;
import com.ibm.servicestation.web.ui.State;

import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

import org.apache.wink.json4j.JSONObject;
import org.junit.After;
import org.junit.Test;

import stubs.AdminSession;

/**
 * The support center connection jobs against the call-home server stand-in: the connection path
 * with its test, and the entity id the server gives the appliance.
 */
public class ConnectivityJobsTest {

	/**
	 * JUnit makes a new instance for each test, so this stays null unless the test assigns it, and
	 * directAgain then has nothing to reset.
	 */
	private AdminSession session;

	@After
	public void directAgain() throws Exception {
		if (session != null) {
			ok(session.v2("/v2/connectivity/ajaxUpdateConnectivity", "access", "direct"));
		}
	}

	@Test
	public void connectionTestGoesThroughTheConfiguredProxy() throws Exception {
		session = new AdminSession();
		// The port of the local server that standIns starts; it is used below as the proxy port.
		int port = AdminSession.standIns();
		// the stand-in answers proxied requests too, so it serves as the proxy
		ok(session.v2("/v2/connectivity/ajaxUpdateConnectivity", "access", "proxy", "address", "127.0.0.1", "port", "" + port));
		JSONObject path = ok(session.v2("/v2/connectivity/getConnectivity"));
		assertEquals("proxy", path.getString("access"));
		assertEquals("" + port, path.getString("port"));
		JSONObject test = ok(session.v2("/v2/connectivity/ajaxTestConnectivity"));
		assertEquals("successful", test.getString("statusTestCon"));
		// The test result names its audit log entry by id, and that entry's message must name the
		// proxy address and port just saved.
		JSONObject entry = ok(session.v2("/v2/logs/getLogEntry", "id", test.getString("auditLogId"))).getJSONObject("entry");
		assertTrue(entry.toString(), entry.getString("message").endsWith(" over a proxy 127.0.0.1:" + port + " connection."));

		// Binding port 0 takes a free port, and closing the socket at once leaves that port
		// unserved, so the next connection test through it is expected to fail.
		int closed;
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		ok(session.v2("/v2/connectivity/ajaxUpdateConnectivity", "access", "proxy", "address", "127.0.0.1", "port", "" + closed));
		test = ok(session.v2("/v2/connectivity/ajaxTestConnectivity"));
		assertEquals("failed", test.getString("statusTestCon"));
		assertEquals("The connection test completed with errors.", test.getString("connTestResult"));

		// 70000 is above 65535, so the update fails, and the port is named in the payload's
		// errors; ok is not used because it would reject this answer.
		JSONObject bad = session.v2("/v2/connectivity/ajaxUpdateConnectivity", "access", "proxy", "address", "127.0.0.1", "port", "70000");
		assertFalse(bad.getBoolean("success"));
		assertTrue(bad.getJSONObject("payload").getJSONObject("errors").has("port"));
	}

	@Test
	public void entityIdIsObtainedAndDeletedInDebugModeOnly() throws Exception {
		int port = AdminSession.standIns();
		// Only when debug mode is off does the generate call have to be refused first.
		if (!State.isDebug()) { // the appliance-wide debug mode opens it to every session
			AdminSession.assertSays("This function is available only in debug mode.",
					new AdminSession().v2("/v2/entityidsettings/ajaxGenerateId"));
		}
		Program anonymous = Program.client();
		assertEquals(302, anonymous.get("/admin/debug/on").statusCode());
		assertFalse(anonymous.v2("GET", "/v2/entityidsettings/getAppId").getBoolean("success"));
		session = new AdminSession();
		assertEquals(302, session.get("/admin/debug/on").statusCode());
		// Any ID left from an earlier run is deleted, so the test always starts from no ID.
		if (ok(session.v2("/v2/entityidsettings/getAppId")).getBoolean("isSet")) {
			ok(session.v2("/v2/entityidsettings/ajaxDeleteId"));
		}
		assertEquals("No entity ID is defined.", ok(session.v2("/v2/entityidsettings/getAppId")).getString("appId"));
		AdminSession.assertSays("A new entity ID was generated.", session.v2("/v2/entityidsettings/ajaxGenerateId"));
		String id = EntityIdProvider.getEccEntityId();
		assertEquals("Entity ID: " + id, ok(session.v2("/v2/entityidsettings/getAppId")).getString("appId"));
		// A 200 from the local server shows that the generated ID reached it; after the delete the
		// same URL answers 404.
		assertEquals(200, code("http://127.0.0.1:" + port + "/entityid/" + id));

		// A second generate while an ID exists does not succeed.
		assertFalse(session.v2("/v2/entityidsettings/ajaxGenerateId").getBoolean("success"));
		ok(session.v2("/v2/entityidsettings/ajaxDeleteId"));
		assertEquals(404, code("http://127.0.0.1:" + port + "/entityid/" + id));
		// An ID is generated again before debug mode is switched off.
		ok(session.v2("/v2/entityidsettings/ajaxGenerateId"));
		session.get("/admin/debug/off");
	}

	@Test
	public void olderConnectivityPageSavesThePath() throws Exception {
		session = new AdminSession();
		assertTrue(session.page("/connectivity").contains("value=\"proxyWithAuth\""));
		// The form's proxyWithAuth access is read back from the v2 endpoint as authproxy.
		assertEquals(302, session.post("/connectivity/update", "access", "proxyWithAuth", "address", "127.0.0.1", "port", "3128", "user",
				"proxyuser", "password", "Proxy-pw1", "password_confirm", "Proxy-pw1").statusCode());
		JSONObject path = ok(session.v2("/v2/connectivity/getConnectivity"));
		assertEquals("authproxy", path.getString("access"));
		assertEquals("proxyuser", path.getString("user"));
		// The password confirmation does not match, so the page is shown again with a reason
		// element.
		assertTrue(session.post("/connectivity/update", "access", "proxyWithAuth", "address", "127.0.0.1", "port", "3128", "password",
				"Proxy-pw1", "password_confirm", "Other-pw2").body().contains("class=\"reason\""));
		assertTrue(session.post("/connectivity/update", "access", "proxy", "address", "127.0.0.1", "port", "abc").body()
				.contains("Enter a value from 0 to 65535."));
	}

	/**
	 * Returns only the HTTP status code, and the finally block disconnects whether getResponseCode
	 * returns or throws.
	 */
	private static int code(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		try {
			return c.getResponseCode();
		} finally {
			c.disconnect();
		}
	}
}
