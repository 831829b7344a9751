package com.ibm.servicestation.connectivity.ecc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Dictionary;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.util.tracker.ServiceTracker;

/**
 * HTTP requests to the call-home server, over the connection path the administrator configured (direct, proxy or
 * proxy with authentication, Config Admin PID {@value #PATH_PID}).
 */
final class CallHome {

	/** System property with the base URL of the call-home server. */
	static final String URL_PROPERTY = "servicestation.callhome.url"; //$NON-NLS-1$

	/** Base URL used when the property is not set. */
	static final String DEFAULT_URL = "http://127.0.0.1:8099/"; //$NON-NLS-1$

	/** The PID of the primary connection path, as the connectivity page saves it. */
	static final String PATH_PID = "com.ibm.servicestation.PrimaryConnectivityPath"; //$NON-NLS-1$

	/**
	 * Values stored under path.type.
	 */
	static final String DIRECT = "direct"; //$NON-NLS-1$
	static final String PROXY = "proxy"; //$NON-NLS-1$
	static final String AUTH_PROXY = "authproxy"; //$NON-NLS-1$

	/**
	 * In milliseconds: 10 s to connect, 20 s to read.
	 */
	private static final int CONNECT_TIMEOUT = 10000;
	private static final int READ_TIMEOUT = 20000;

	private CallHome() {
	}

	/**
	 * @return the base URL of the call-home server, ending with a slash
	 */
	static String baseUrl() {
		String base = System.getProperty(URL_PROPERTY, DEFAULT_URL).trim();
		return base.endsWith("/") ? base : base + '/'; //$NON-NLS-1$
	}

	/**
	 * @param segment a path segment
	 * @return the segment, URL-encoded
	 */
	static String encode(String segment) {
		// URLEncoder does form encoding and writes a space as "+". A literal "+" is already %2B at
		// this point, so only spaces are rewritten. For example, "a b" becomes a%20b, which is
		// valid in a path segment.
		return URLEncoder.encode(segment, StandardCharsets.UTF_8).replace("+", "%20"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Reads the connection path settings.
	 *
	 * @return the settings; a direct connection when none are stored or Config Admin is not available
	 * @throws IOException when the settings cannot be read
	 */
	static Settings settings() throws IOException {
		Settings s = new Settings();
		BundleContext ctx = Activator.context;
		if (ctx == null) {
			return s;
		}
		ServiceTracker<ConfigurationAdmin, ConfigurationAdmin> st = new ServiceTracker<>(ctx,
				ConfigurationAdmin.class, null);
		st.open();
		try {
			ConfigurationAdmin cm = st.getService();
			if (cm == null) {
				return s;
			}
			Configuration[] configs = cm.listConfigurations("(service.pid=" + PATH_PID + ")"); //$NON-NLS-1$ //$NON-NLS-2$
			if (configs == null || configs.length == 0 || configs[0].getProperties() == null) {
				return s;
			}
			Dictionary<String, Object> d = configs[0].getProperties();
			// string() treats empty values as missing, so an empty path.type means direct.
			s.type = string(d.get("path.type"), DIRECT); //$NON-NLS-1$
			s.host = string(d.get("path.proxy.host"), null); //$NON-NLS-1$
			String port = string(d.get("path.proxy.port"), null); //$NON-NLS-1$
			// No port gives 0. A non-numeric port raises NumberFormatException, which is reported
			// below as an IOException.
			s.port = (port != null) ? Integer.parseInt(port) : 0;
			s.user = string(d.get("path.proxy.user"), null); //$NON-NLS-1$
			// Defaults to "" so authenticator() can call toCharArray without a null check.
			s.password = string(d.get("path.proxy.password"), ""); //$NON-NLS-1$
			return s;
		} catch (InvalidSyntaxException | NumberFormatException e) {
			throw new IOException("Bad connection path settings: " + e.getMessage(), e); //$NON-NLS-1$
		} finally {
			st.close();
		}
	}

	private static String string(Object value, String def) {
		return (value == null || value.toString().isEmpty()) ? def : value.toString();
	}

	/**
	 * Sends a request to the call-home server.
	 *
	 * @param method HTTP method
	 * @param path path below the base URL
	 * @param form form fields to send url-encoded, or null for no body
	 * @return the response
	 * @throws IOException when the server cannot be reached
	 */
	static Response request(String method, String path, Map<String, String> form) throws IOException {
		return request(settings(), method, path, form);
	}

	/**
	 * Sends a request to the call-home server over the given connection path.
	 *
	 * @param settings the connection path
	 * @param method HTTP method
	 * @param path path below the base URL
	 * @param form form fields to send url-encoded, or null for no body
	 * @return the response
	 * @throws IOException when the server cannot be reached
	 */
	static Response request(Settings settings, String method, String path, Map<String, String> form)
			throws IOException {
		if (form == null) {
			return request(settings, method, path, null, null);
		}
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> e : form.entrySet()) {
			if (body.length() > 0) {
				body.append('&');
			}
			// Null values are sent as empty fields. Fields go in the map's iteration order.
			body.append(encode(e.getKey())).append('=')
					.append(encode(e.getValue() != null ? e.getValue() : "")); //$NON-NLS-1$
		}
		return request(settings, method, path, body.toString().getBytes(StandardCharsets.UTF_8),
				"application/x-www-form-urlencoded; charset=UTF-8"); //$NON-NLS-1$
	}

	/**
	 * Sends a request with a body to the call-home server over the given connection path.
	 *
	 * @param settings the connection path
	 * @param method HTTP method
	 * @param path path below the base URL
	 * @param body the body, or null for none
	 * @param contentType the type of the body
	 * @return the response
	 * @throws IOException when the server cannot be reached
	 */
	static Response request(Settings settings, String method, String path, byte[] body, String contentType)
			throws IOException {
		URL url = new URL(baseUrl() + path);
		// NO_PROXY for a direct path also bypasses any system-wide proxy settings.
		HttpURLConnection c = (HttpURLConnection) url.openConnection(settings.proxy());
		try {
			// The authenticator is set on this connection only, and only for authproxy with a
			// user.
			if (AUTH_PROXY.equals(settings.type) && settings.user != null) {
				c.setAuthenticator(settings.authenticator());
			}
			c.setConnectTimeout(CONNECT_TIMEOUT);
			c.setReadTimeout(READ_TIMEOUT);
			c.setUseCaches(false);
			c.setRequestMethod(method);
			if (body != null) {
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", contentType); //$NON-NLS-1$
				c.setFixedLengthStreamingMode(body.length);
				try (OutputStream out = c.getOutputStream()) {
					out.write(body);
				}
			}
			// Without a body, the request is sent here.
			int code = c.getResponseCode();
			// getInputStream throws for 4xx and 5xx, so the error stream is read instead. It may
			// be null, which leaves the text empty.
			InputStream in = (code < 400) ? c.getInputStream() : c.getErrorStream();
			String text = ""; //$NON-NLS-1$
			if (in != null) {
				try (InputStream is = in) {
					ByteArrayOutputStream buf = new ByteArrayOutputStream();
					is.transferTo(buf);
					// Decoded as UTF-8 whatever charset the server declares.
					text = buf.toString(StandardCharsets.UTF_8);
				}
			}
			return new Response(code, text);
		} finally {
			c.disconnect();
		}
	}

	/**
	 * The connection path to the call-home server.
	 */
	static final class Settings {
		String type = DIRECT;
		String host;
		int port;
		String user;
		String password = ""; //$NON-NLS-1$

		/**
		 * @return the proxy to connect through; no proxy for a direct path
		 * @throws IOException when a proxy path has no proxy host
		 */
		Proxy proxy() throws IOException {
			if (PROXY.equals(type) || AUTH_PROXY.equals(type)) {
				if (host == null) {
					throw new IOException("No proxy host is configured."); //$NON-NLS-1$
				}
				return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port));
			}
			return Proxy.NO_PROXY;
		}

		/** Answers proxy authentication requests with the configured user and password. */
		Authenticator authenticator() {
			final String u = user;
			// Copies the credentials when the authenticator is created; later changes to the
			// settings do not affect it.
			final char[] p = password.toCharArray();
			return new Authenticator() {
				@Override
				protected PasswordAuthentication getPasswordAuthentication() {
					// Answers only proxy challenges. A challenge from the server itself gets null,
					// so the proxy credentials are never sent to it.
					return (getRequestorType() == RequestorType.PROXY) ? new PasswordAuthentication(u, p) : null;
				}
			};
		}

		/** @return the path type, with the proxy address when there is one */
		String describe() {
			// The user and password are never included. For example, "proxy host:8080".
			return (host != null && !DIRECT.equals(type)) ? type + ' ' + host + ':' + port : type;
		}
	}

	/**
	 * Status code and body text of a response.
	 */
	static final class Response {
		final int code;
		final String body;

		Response(int code, String body) {
			this.code = code;
			this.body = body;
		}

		boolean isOk() {
			// Only 2xx counts as success.
			return code >= 200 && code < 300;
		}
	}
}
