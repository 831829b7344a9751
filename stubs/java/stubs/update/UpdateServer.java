// Plain stand-in for the update server that delivers appliance updates (the real one can't be had): loopback only, serves a folder.
package stubs.update;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Serves the update packages of a folder (default {@code stubs/update-server}) below
 * {@code http://127.0.0.1:<port>/updates/}: the folder holds one folder per updatable feature id, which holds one
 * folder per package named by the package's version.
 * <ul>
 * <li>{@code GET updates/<feature>/}: the versions of the feature's packages, one a line;</li>
 * <li>{@code GET updates/<feature>/<version>.zip}: the package, its folder's files zipped.</li>
 * </ul>
 */
public final class UpdateServer {

	private static HttpServer server;
	private static File root;

	private UpdateServer() {
	}

	/**
	 * @param args the port (default 8098) and the folder of packages (default stubs/update-server)
	 * @throws IOException if the port cannot be bound
	 */
	public static void main(String[] args) throws IOException {
		int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8098,
				new File(args.length > 1 ? args[1] : "stubs/update-server"));
		System.out.println("Update server stand-in listening on http://127.0.0.1:" + port + "/updates/ serving " + root);
	}

	/**
	 * Starts the server on loopback.
	 *
	 * @param port the port, 0 for any free one
	 * @param folder the folder of packages
	 * @return the bound port
	 * @throws IOException if the port cannot be bound
	 */
	public static synchronized int start(int port, File folder) throws IOException {
		root = folder.getAbsoluteFile();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/updates/", UpdateServer::handle);
		server.start();
		return server.getAddress().getPort();
	}

	/** Stops the server. */
	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	private static void handle(HttpExchange ex) throws IOException {
		String[] p = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
		int code = 404;
		byte[] body = "not found".getBytes(StandardCharsets.UTF_8);
		String type = "text/plain; charset=UTF-8";
		File feature = (p.length >= 2 && !p[1].startsWith(".")) ? new File(root, p[1]) : null;
		if (!ex.getRequestMethod().equals("GET") || feature == null || !feature.isDirectory()) {
			// not found
		} else if (p.length == 2) {
			StringBuilder sb = new StringBuilder();
			String[] versions = feature.list((d, n) -> new File(d, n).isDirectory());
			Arrays.sort(versions);
			for (String v : versions) {
				sb.append(v).append('\n');
			}
			code = 200;
			body = sb.toString().getBytes(StandardCharsets.UTF_8);
		} else if (p.length == 3 && p[2].endsWith(".zip")) {
			File pkg = new File(feature, p[2].substring(0, p[2].length() - 4));
			if (!pkg.getName().startsWith(".") && pkg.isDirectory()) {
				code = 200;
				body = zip(pkg);
				type = "application/zip";
			}
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static byte[] zip(File folder) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(buf)) {
			File[] files = folder.listFiles(File::isFile);
			Arrays.sort(files);
			for (File f : files) {
				zip.putNextEntry(new ZipEntry(f.getName()));
				zip.write(Files.readAllBytes(f.toPath()));
				zip.closeEntry();
			}
		}
		return buf.toByteArray();
	}
}
