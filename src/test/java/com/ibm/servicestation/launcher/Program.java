package com.ibm.servicestation.launcher;

import java.io.IOException;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.StringJoiner;

/**
 * The program started once per test run, as its start does, and a browser-like client of it
 * (cookies kept, redirects not followed).
 */
public final class Program {

	private static Main main;

	private final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager())
			.followRedirects(HttpClient.Redirect.NEVER).build();

	/**
	 * @return a new client (a new session) of the running program
	 */
	public static synchronized Program client() throws Exception {
		if (main == null) {
			main = Main.start(0);
			Runtime.getRuntime().addShutdownHook(new Thread(main::stop));
		}
		return new Program();
	}

	/**
	 * @return the running program
	 */
	public static Main main() {
		return main;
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
		StringJoiner form = new StringJoiner("&");
		for (int i = 0; i + 1 < params.length; i += 2) {
			form.add(URLEncoder.encode(params[i], StandardCharsets.UTF_8) + "=" + URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
		}
		return client.send(HttpRequest.newBuilder(uri(path)).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form.toString())).build(), HttpResponse.BodyHandlers.ofString());
	}

	private static URI uri(String path) {
		return URI.create("http://127.0.0.1:" + main.getPort() + path);
	}
}
