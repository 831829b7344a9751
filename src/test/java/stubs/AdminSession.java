package stubs;

import static org.junit.Assert.assertTrue;

import com.ibm.servicestation.launcher.Program;
import com.ibm.servicestation.updatebase.UpdateAdmin;

import java.io.File;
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

	private final Program program;

	/**
	 * Starts the stand-ins (once) and logs the administrator in.
	 */
	public AdminSession() throws Exception {
		standIns();
		program = Program.administrator();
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

	/**
	 * @return the response to a GET, its body as bytes
	 */
	public HttpResponse<byte[]> get(String path) throws Exception {
		return program.getBytes(path);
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
		return program.post(path, params);
	}

	/**
	 * A v2 call with a fresh CSRF token.
	 */
	public JSONObject v2(String path, String... params) throws Exception {
		return program.v2("POST", path, params);
	}

	/**
	 * A multipart POST with a fresh CSRF token: parts given as name, value; a byte[] value is sent as a file.
	 */
	public HttpResponse<String> multipart(String path, Object... parts) throws Exception {
		return program.multipart(path, parts);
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
