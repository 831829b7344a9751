// Plain stand-in for the support center's call-home server (the real one can't be had): loopback only, state in memory.
package stubs.callhome;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Answers the call-home client's requests, below {@code http://127.0.0.1:<port>/}:
 * <ul>
 * <li>{@code GET connectivity/test}: 200 and the caller's address;</li>
 * <li>{@code POST entityid} (form serial, type): 200 and the entity id of that machine; the id is derived
 * from serial, type and how many entities of that machine were deleted, so a deleted id is not given again;</li>
 * <li>{@code GET entityid/<id>}: 200 and the machine data, 404 for an unknown id;</li>
 * <li>{@code DELETE entityid/<id>}: forgets the entity and its association (404 if unknown);</li>
 * <li>{@code PUT entityid/<id>/association} (form userid), {@code GET} and {@code DELETE} of it: the contact's user id
 * associated with the entity (404 for an unknown entity or no association on GET);</li>
 * <li>{@code PUT collection/<name>} (the file as body): keeps a transmitted collection file, answers its size;
 * {@code GET collection/} lists the files received ("name size" lines), {@code GET collection/<name>} returns one.</li>
 * </ul>
 * Requests sent through a proxy (an absolute URI on the request line) are answered the same, so the stand-in can
 * also be given as the proxy of the connection path.
 */
public final class CallHomeServer {

	private static HttpServer server;

	/** Active entities: id to machine ("serial/type"). */
	private static final Map<String, String> ENTITIES = new HashMap<>();
	/** Deletions per machine ("serial/type"). */
	private static final Map<String, Integer> GENERATIONS = new HashMap<>();
	/** Contact user id per entity id. */
	private static final Map<String, String> ASSOCIATIONS = new HashMap<>();
	/** Transmitted collection files by name, in the order received. */
	private static final Map<String, byte[]> COLLECTIONS = new LinkedHashMap<>();

	private CallHomeServer() {
	}

	/**
	 * @param args the port (default 8099)
	 * @throws IOException if the port cannot be bound
	 */
	public static void main(String[] args) throws IOException {
		int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8099);
		System.out.println("Call-home stand-in listening on http://127.0.0.1:" + port + "/");
	}

	/**
	 * Starts the server on loopback.
	 *
	 * @param port the port, 0 for any free one
	 * @return the bound port
	 * @throws IOException if the port cannot be bound
	 */
	public static synchronized int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", CallHomeServer::handle);
		server.start();
		return server.getAddress().getPort();
	}

	/** Stops the server and forgets all entities. */
	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
		synchronized (ENTITIES) {
			ENTITIES.clear();
			GENERATIONS.clear();
			ASSOCIATIONS.clear();
			COLLECTIONS.clear();
		}
	}

	private static void handle(HttpExchange ex) throws IOException {
		String method = ex.getRequestMethod();
		String[] p = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
		byte[] request = ex.getRequestBody().readAllBytes();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		Map<String, String> form = (type != null && type.startsWith("application/x-www-form-urlencoded"))
				? parseForm(new String(request, StandardCharsets.UTF_8))
				: new HashMap<>();
		int code = 404;
		String body = "not found";
		byte[] file = null;
		synchronized (ENTITIES) {
			if (p[0].equals("collection") && p.length == 2 && method.equals("PUT")) {
				COLLECTIONS.put(p[1], request);
				code = 200;
				body = "received " + p[1] + " " + request.length;
			} else if (p[0].equals("collection") && p.length == 1 && method.equals("GET")) {
				StringBuilder sb = new StringBuilder();
				COLLECTIONS.forEach((n, b) -> sb.append(n).append(' ').append(b.length).append('\n'));
				code = 200;
				body = sb.toString();
			} else if (p[0].equals("collection") && p.length == 2 && method.equals("GET") && COLLECTIONS.containsKey(p[1])) {
				code = 200;
				file = COLLECTIONS.get(p[1]);
			} else if (p.length == 2 && p[0].equals("connectivity") && p[1].equals("test") && method.equals("GET")) {
				code = 200;
				body = "ok " + ex.getRemoteAddress().getAddress().getHostAddress();
			} else if (p.length == 1 && p[0].equals("entityid") && method.equals("POST")) {
				String machine = form.getOrDefault("serial", "") + '/' + form.getOrDefault("type", "");
				String id = entityId(machine + '/' + GENERATIONS.getOrDefault(machine, 0));
				ENTITIES.put(id, machine);
				code = 200;
				body = id;
			} else if (p.length >= 2 && p[0].equals("entityid") && ENTITIES.containsKey(p[1])) {
				String id = p[1];
				if (p.length == 2 && method.equals("GET")) {
					code = 200;
					body = ENTITIES.get(id);
				} else if (p.length == 2 && method.equals("DELETE")) {
					GENERATIONS.merge(ENTITIES.remove(id), 1, Integer::sum);
					ASSOCIATIONS.remove(id);
					code = 200;
					body = "deleted " + id;
				} else if (p.length == 3 && p[2].equals("association") && method.equals("PUT")
						&& form.containsKey("userid")) {
					ASSOCIATIONS.put(id, form.get("userid"));
					code = 200;
					body = form.get("userid");
				} else if (p.length == 3 && p[2].equals("association") && method.equals("GET")
						&& ASSOCIATIONS.containsKey(id)) {
					code = 200;
					body = ASSOCIATIONS.get(id);
				} else if (p.length == 3 && p[2].equals("association") && method.equals("DELETE")) {
					ASSOCIATIONS.remove(id);
					code = 200;
					body = "removed";
				}
			}
		}
		byte[] bytes = (file != null) ? file : body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", (file != null) ? "application/zip" : "text/plain; charset=UTF-8");
		ex.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static String entityId(String seed) {
		try {
			byte[] d = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder("E");
			for (int i = 0; i < 8; i++) {
				sb.append(String.format("%02X", Integer.valueOf(d[i] & 0xff)));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Map<String, String> parseForm(String body) {
		Map<String, String> form = new HashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}
}
