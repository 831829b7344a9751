package stubs;

import static org.junit.Assert.assertTrue;

import com.ibm.servicestation.launcher.Program;
import com.ibm.servicestation.updatebase.UpdateAdmin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONObject;
import org.osgi.framework.BundleContext;

import stubs.callhome.CallHomeServer;
import stubs.update.UpdateServer;

/**
 * The call-home and update server stand-ins, started once for the test run on free loopback ports that the
 * program is pointed at, and an administrator's browser session that sends and receives files as bytes.
 */
public final class AdminSession {

	private static int callHomePort;

	private final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager())
			.followRedirects(HttpClient.Redirect.NEVER).build();

	/**
	 * Starts the stand-ins (once) and logs the administrator in.
	 */
	public AdminSession() throws Exception {
		standIns();
		Program.administrator();
		post("/admin/login", "username", Program.ADMIN, "password", Program.ADMIN_PASSWORD);
	}

	/**
	 * @return the port of the call-home server stand-in
	 */
	public static synchronized int standIns() throws Exception {
		if (callHomePort == 0) {
			callHomePort = CallHomeServer.start(0);
			System.setProperty("servicestation.callhome.url", "http://127.0.0.1:" + callHomePort + "/");
			int updates = UpdateServer.start(0, new File("stubs/update-server"));
			System.setProperty(UpdateAdmin.URL_PROPERTY, "http://127.0.0.1:" + updates + "/");
		}
		return callHomePort;
	}

	/**
	 * @return the running program's OSGi context, for fixtures
	 */
	public static BundleContext context() {
		return Program.main().getFramework().getBundleContext();
	}

	/**
	 * @return a service of the running program, for fixtures
	 */
	public static <T> T service(Class<T> type) {
		BundleContext ctx = context();
		return ctx.getService(ctx.getServiceReference(type));
	}

	private static URI uri(String path) {
		return URI.create("http://127.0.0.1:" + Program.main().getPort() + path);
	}

	/**
	 * @return the response to a GET, its body as bytes
	 */
	public HttpResponse<byte[]> get(String path) throws Exception {
		return client.send(HttpRequest.newBuilder(uri(path)).GET().build(), HttpResponse.BodyHandlers.ofByteArray());
	}

	/**
	 * @return the text of a page
	 */
	public String page(String path) throws Exception {
		return new String(get(path).body(), StandardCharsets.UTF_8);
	}

	/**
	 * POST of form parameters given as name, value, ...
	 */
	public HttpResponse<String> post(String path, String... params) throws Exception {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i + 1 < params.length; i += 2) {
			form.append(form.length() > 0 ? "&" : "").append(java.net.URLEncoder.encode(params[i], StandardCharsets.UTF_8))
					.append('=').append(java.net.URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
		}
		return client.send(HttpRequest.newBuilder(uri(path)).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form.toString())).build(), HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * A v2 call with a fresh CSRF token.
	 */
	public JSONObject v2(String path, String... params) throws Exception {
		String[] all = java.util.Arrays.copyOf(params, params.length + 2);
		all[params.length] = "CSRFToken";
		all[params.length + 1] = token();
		return new JSONObject(post(path, all).body());
	}

	/**
	 * A multipart POST with a fresh CSRF token: parts given as name, value; a byte[] value is sent as a file.
	 */
	public HttpResponse<String> multipart(String path, Object... parts) throws Exception {
		String boundary = "----part" + System.nanoTime();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		Object[] all = java.util.Arrays.copyOf(parts, parts.length + 2);
		all[parts.length] = "CSRFToken";
		all[parts.length + 1] = token();
		for (int i = 0; i + 1 < all.length; i += 2) {
			String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + all[i] + "\""
					+ ((all[i + 1] instanceof byte[]) ? "; filename=\"" + all[i] + "\"\r\nContent-Type: application/octet-stream" : "")
					+ "\r\n\r\n";
			body.write(head.getBytes(StandardCharsets.UTF_8));
			body.write((all[i + 1] instanceof byte[]) ? (byte[]) all[i + 1] : all[i + 1].toString().getBytes(StandardCharsets.UTF_8));
			body.write("\r\n".getBytes(StandardCharsets.UTF_8));
		}
		body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		return client.send(HttpRequest.newBuilder(uri(path)).header("Content-Type", "multipart/form-data; boundary=" + boundary)
				.POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(), HttpResponse.BodyHandlers.ofString());
	}

	private String token() throws Exception {
		HttpResponse<String> t = client.send(HttpRequest.newBuilder(uri("/v2/i18n/getI18nBasicLabels?CSRFTokenRequired=true")).GET()
				.build(), HttpResponse.BodyHandlers.ofString());
		return new JSONObject(t.body()).getString("csrfToken");
	}

	/**
	 * Asserts that a v2 answer succeeded.
	 *
	 * @return its payload
	 */
	public static JSONObject ok(JSONObject answer) throws Exception {
		assertTrue(answer.toString(), answer.getBoolean("success"));
		return answer.getJSONObject("payload");
	}

	/**
	 * @return the messages of a v2 answer, joined by new lines
	 */
	public static String messages(JSONObject answer) throws Exception {
		StringBuilder sb = new StringBuilder();
		JSONArray messages = answer.getJSONArray("systemMessages");
		for (int i = 0; i < messages.size(); i++) {
			sb.append(messages.getJSONObject(i).getString("message")).append('\n');
		}
		return sb.toString();
	}

	/**
	 * Asserts that a v2 answer carries the message (among others, such as a pending restart's).
	 */
	public static void assertSays(String message, JSONObject answer) throws Exception {
		assertTrue(answer.toString(), messages(answer).contains(message + '\n'));
	}

	/**
	 * Waits until the condition holds, at most 20 s.
	 */
	public static void await(String what, java.util.concurrent.Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200; i++) {
			if (Boolean.TRUE.equals(condition.call())) {
				return;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("not reached: " + what);
	}
}
