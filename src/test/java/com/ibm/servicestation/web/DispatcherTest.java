/*
 * Sends requests to the running program's dispatcher through Program.client without logging in. It
 * checks which v2 calls answer anonymous users, the heartbeat's CSRF token rule, not-found
 * answers, the v2 page and its security header, action redirects with a flash message, and file
 * downloads. v2 calls answer JSON with a success flag and systemMessages, which json and
 * firstMessage unpack. Tests that rely on session state, such as the token or the flash, send
 * every request through one client.
 */
package com.ibm.servicestation.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ibm.servicestation.launcher.Program;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.file.Files;

import org.apache.wink.json4j.JSONObject;
import org.eclipse.core.runtime.Platform;
import org.junit.Test;

/**
 * The program's start, its dispatcher and the v2 calls that need no login.
 */
public class DispatcherTest {

	private static JSONObject json(HttpResponse<String> res) throws Exception {
		// The body is the failure message, so a non-200 answer shows what the server sent.
		assertEquals(res.body(), 200, res.statusCode());
		return new JSONObject(res.body());
	}

	private static String firstMessage(JSONObject json) throws Exception {
		// Needs at least one message, because getJSONObject(0) on an empty array throws.
		return json.getJSONArray("systemMessages").getJSONObject(0).getString("message");
	}

	@Test
	public void basicLabelsNeedNoLogin() throws Exception {
		JSONObject res = json(Program.client().get("/v2/i18n/getI18nBasicLabels"));
		assertTrue(res.getBoolean("success"));
		JSONObject labels = res.getJSONObject("payload").getJSONObject("i18nBasicLabels");
		assertEquals("OK", labels.getString("labelOK"));
		// Image paths are delivered among the labels too.
		assertEquals("images/status/info16.png", labels.getString("imageStatusInfo16"));
	}

	@Test
	public void allLabelsRefusedWithoutLogin() throws Exception {
		JSONObject res = json(Program.client().get("/v2/i18n/getI18nLabels"));
		assertFalse(res.getBoolean("success"));
		// The full label set is refused, with a message naming the action.
		assertEquals("You are not authorized to run the action i18n/getI18nLabels.", firstMessage(res));
	}

	@Test
	public void heartbeatTakesPostWithTokenOnly() throws Exception {
		Program client = Program.client();
		// CSRFTokenRequired=true makes the basic labels call also return a token.
		JSONObject first = json(client.get("/v2/i18n/getI18nBasicLabels?CSRFTokenRequired=true"));
		String token = first.getString("csrfToken");

		// A GET is refused even with a valid token, because the heartbeat accepts only POST.
		JSONObject get = json(client.get("/v2/main/ajaxHeartbeat?CSRFToken=" + token));
		assertFalse(get.getBoolean("success"));
		assertTrue(firstMessage(get).endsWith(" Http method \"GET\" not allowed."));

		// A forged token fails without using up the real one, which succeeds on the next line.
		assertFalse(json(client.post("/v2/main/ajaxHeartbeat", "CSRFToken", "forged")).getBoolean("success"));
		assertTrue(json(client.post("/v2/main/ajaxHeartbeat", "CSRFToken", token)).getBoolean("success"));
		// the token is used up by the successful call
		assertFalse(json(client.post("/v2/main/ajaxHeartbeat", "CSRFToken", token)).getBoolean("success"));
	}

	@Test
	public void unknownCommandOrControllerIsNotFound() throws Exception {
		Program client = Program.client();
		// An unknown v2 command and an unknown controller both answer a plain 404.
		assertEquals(404, client.get("/v2/main/getNoSuchThing").statusCode());
		assertEquals(404, client.get("/nosuchpage/index").statusCode());
	}

	@Test
	public void v2WithoutCommandRendersItsPage() throws Exception {
		HttpResponse<String> res = Program.client().get("/v2");
		assertEquals(200, res.statusCode());
		assertEquals("<html><body>TSA</body></html>", res.body());
		// The page is sent with a Content-Security-Policy whose script-src starts with self.
		assertTrue(res.headers().firstValue("Content-Security-Policy").get().startsWith("script-src 'self'"));
	}

	@Test
	public void actionRedirectsAndItsFlashShowsOnceOnTheNextPage() throws Exception {
		Program client = Program.client();
		// The action redirects to main/index and leaves its message for the next request.
		HttpResponse<String> res = client.get("/admin/debug/on");
		assertEquals(302, res.statusCode());
		assertTrue(res.headers().firstValue("Location").get().endsWith("/main/index"));

		JSONObject next = json(client.get("/v2/i18n/getI18nBasicLabels"));
		// The flash appears on the next response and is gone from the one after.
		assertEquals("Debug mode is on.", firstMessage(next));
		JSONObject after = json(client.get("/v2/i18n/getI18nBasicLabels"));
		assertEquals(0, after.getJSONArray("systemMessages").length());
	}

	@Test
	public void fileIsSentWithoutLayout() throws Exception {
		Program client = Program.client();
		// The zip is written into the platform location for the download and deleted in finally,
		// so the second download finds it missing.
		File zip = new File(Platform.getLocation().toFile(), "doc/TSADocumentation.zip");
		zip.getParentFile().mkdirs();
		Files.write(zip.toPath(), "PK-documentation".getBytes());
		try {
			HttpResponse<String> res = client.get("/documentation/download");
			assertEquals(200, res.statusCode());
			assertEquals("application/zip", res.headers().firstValue("Content-Type").get());
			assertEquals("PK-documentation", res.body());
		} finally {
			zip.delete();
		}
		HttpResponse<String> missing = client.get("/documentation/download");
		// A missing file redirects and leaves an error flash instead of an error page.
		assertEquals(302, missing.statusCode());
		assertNotNull(missing.headers().firstValue("Location").get());
		assertEquals("The file could not be opened.", firstMessage(json(client.get("/v2/i18n/getI18nBasicLabels"))));
	}
}
