package com.ibm.servicestation.launcher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.StringJoiner;

import org.apache.wink.json4j.JSONObject;

/**
 * The program started once per test run, as its start does (on a fresh test workspace), and a
 * browser-like client of it: cookies kept, redirects not followed, v2 calls sent with a CSRF token.
 */
public final class Program {

	/** The first administrator, from the settings the start reads. */
	public static final String ADMIN = System.getProperty("servicestation.admin.user", "admin");

	/** The administrator's password once the first login has changed it. */
	public static final String ADMIN_PASSWORD = "Changed-" + System.getProperty("servicestation.admin.password");

	/**
	 * Null until the first client() call; every Program instance then talks to this one started
	 * program.
	 */
	private static Main main;

	/**
	 * Becomes true once the first login has changed the administrator password. From then on, only
	 * ADMIN_PASSWORD works.
	 */
	private static boolean adminReady;

	/**
	 * Each instance has its own cookie jar, so each is a separate session. Redirects are left
	 * unfollowed so tests can see the 302 answers themselves.
	 */
	private final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager())
			.followRedirects(HttpClient.Redirect.NEVER).build();

	/**
	 * @return a new client (a new session) of the running program
	 */
	public static synchronized Program client() throws Exception {
		// The method is synchronized, so the workspace is cleared and the program started at most
		// once per JVM, whichever test comes first.
		if (main == null) {
			File workspace = new File(System.getProperty("servicestation.workspace"));
			// The contents are deleted only when the directory exists and is named test-workspace.
			// Any other setting is left untouched.
			if (workspace.isDirectory() && "test-workspace".equals(workspace.getName())) {
				// the log stays: it may be open already
				File logs = new File(workspace, "logs");
				// Reverse order puts children before their parents, since File.delete does not
				// remove a non-empty directory. The workspace itself and everything under logs,
				// including logs itself, are kept.
				Files.walk(workspace.toPath()).sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile)
						.filter(f -> !f.equals(workspace) && !f.toPath().startsWith(logs.toPath())).forEach(File::delete);
			}
			main = Main.start(0);
			// No test stops the program, so it is stopped when the JVM exits.
			Runtime.getRuntime().addShutdownHook(new Thread(main::stop));
		}
		return new Program();
	}

	/**
	 * @return a client logged in as the administrator, whose first login (password change,
	 *         licence) has been done once through the UI's own calls
	 */
	public static synchronized Program administrator() throws Exception {
		Program p = client();
		// Order matters: log in with the original password, change it, accept the licence, then
		// fetch the wizard. If any step throws, adminReady stays false and the next caller starts
		// again with the original password.
		if (!adminReady) {
			p.login(ADMIN, System.getProperty("servicestation.admin.password"));
			p.v2("POST", "/v2/password/ajaxUpdate", "currPassword", System.getProperty("servicestation.admin.password"),
					"password", ADMIN_PASSWORD, "password_confirm", ADMIN_PASSWORD);
			p.v2("POST", "/v2/license/ajaxAccept");
			// the UI then asks for the setup wizard, which ends the session's redirect to it
			p.v2("GET", "/v2/setupwizard/getSetupWizard");
			adminReady = true;
			return p;
		}
		// Later sessions only log in, with the changed password.
		p.login(ADMIN, ADMIN_PASSWORD);
		return p;
	}

	/**
	 * @return the running program
	 */
	public static Main main() {
		return main;
	}

	/**
	 * Logs in through the login page.
	 * 
	 * @return the login response (a redirect when accepted)
	 */
	public HttpResponse<String> login(String user, String password) throws IOException, InterruptedException {
		return post("/admin/login", "username", user, "password", password);
	}

	/**
	 * A v2 call as the UI sends it: with a fresh CSRF token of this session.
	 * 
	 * @param method GET or POST
	 * @param path the path, e.g. <code>/v2/clock/ajaxUpdate</code>
	 * @param params name, value, name, value...
	 * @return the JSON answer
	 */
	public JSONObject v2(String method, String path, String... params) throws Exception {
		String[] all = new String[params.length + 2];
		System.arraycopy(params, 0, all, 0, params.length);
		all[params.length] = "CSRFToken";
		// Each call fetches its own token first, so every v2 call costs one extra GET. The token
		// is always the last field.
		all[params.length + 1] = token();
		// For GET, all fields, including the token, go into the query string.
		HttpResponse<String> res = "GET".equals(method) ? get(path + "?" + form(all)) : post(path, all);
		// Anything but 200, redirects included, is thrown together with the body.
		if (res.statusCode() != 200) {
			throw new IOException(path + " answered " + res.statusCode() + ": " + res.body());
		}
		return new JSONObject(res.body());
	}

	/**
	 * GET of a path such as <code>/v2/main/getSysSummary</code>.
	 */
	public HttpResponse<String> get(String path) throws IOException, InterruptedException {
		return client.send(HttpRequest.newBuilder(uri(path)).GET().build(), HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * POST of form parameters given as name, value, name, value...
	 */
	public HttpResponse<String> post(String path, String... params) throws IOException, InterruptedException {
		return client.send(HttpRequest.newBuilder(uri(path)).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form(params))).build(), HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * GET of a path, the body as bytes (downloads).
	 */
	public HttpResponse<byte[]> getBytes(String path) throws IOException, InterruptedException {
		return client.send(HttpRequest.newBuilder(uri(path)).GET().build(), HttpResponse.BodyHandlers.ofByteArray());
	}

	/**
	 * POST of a multipart form with a fresh CSRF token: parts given as name, value; a byte[] value
	 * is sent as an uploaded file.
	 */
	public HttpResponse<String> multipart(String path, Object... parts) throws Exception {
		String boundary = "----part" + System.nanoTime();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		Object[] all = Arrays.copyOf(parts, parts.length + 2);
		all[parts.length] = "CSRFToken";
		all[parts.length + 1] = token();
		// A trailing name without a value is dropped.
		for (int i = 0; i + 1 < all.length; i += 2) {
			// A byte[] value becomes a file part whose filename is the field name. Other values
			// are sent as their toString().
			boolean file = all[i + 1] instanceof byte[];
			String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + all[i] + "\""
					+ (file ? "; filename=\"" + all[i] + "\"\r\nContent-Type: application/octet-stream" : "") + "\r\n\r\n";
			body.write(head.getBytes(StandardCharsets.UTF_8));
			body.write(file ? (byte[]) all[i + 1] : all[i + 1].toString().getBytes(StandardCharsets.UTF_8));
			body.write("\r\n".getBytes(StandardCharsets.UTF_8));
		}
		// The closing delimiter ends with "--" after the boundary.
		body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		return client.send(HttpRequest.newBuilder(uri(path)).header("Content-Type", "multipart/form-data; boundary=" + boundary)
				.POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(), HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * @return a fresh CSRF token of this session
	 */
	private String token() throws Exception {
		// The token comes from the labels call only when CSRFTokenRequired=true is asked for.
		return new JSONObject(get("/v2/i18n/getI18nBasicLabels?CSRFTokenRequired=true").body()).getString("csrfToken");
	}

	private static String form(String... params) {
		StringJoiner form = new StringJoiner("&");
		// Pairs are taken two at a time, and an odd last name is ignored. For example, ("a", "x
		// y", "b") gives "a=x+y".
		for (int i = 0; i + 1 < params.length; i += 2) {
			form.add(URLEncoder.encode(params[i], StandardCharsets.UTF_8) + "=" + URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
		}
		return form.toString();
	}

	private static URI uri(String path) {
		// Always the loopback address at the started program's port. client() must have run first,
		// or main is null.
		return URI.create("http://127.0.0.1:" + main.getPort() + path);
	}
}
