package com.ibm.servicestation.launcher;

import com.ibm.servicestation.web.DispatcherServlet;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.jar.JarFile;

import javax.servlet.MultipartConfigElement;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * The host: starts Equinox from the class path, installs and starts the runtime bundles and the
 * program's bundle folders, and serves the web UI's dispatcher servlet on loopback.
 * <p>
 * Settings (system properties): <code>servicestation.http.port</code> (default 8080),
 * <code>servicestation.workspace</code> (default /opt/ibm/servicestation/workspace),
 * <code>servicestation.bundles</code> (the folders of bundle folders, default
 * src/main/bundles:stubs/bundles).
 */
public class Main {

	/** Packages every bundle takes from the class path, so that each class exists once. */
	private static final String BOOT_DELEGATION = "com.ibm.*,org.eclipse.core.*,org.eclipse.equinox.*,org.osgi.service.*," //$NON-NLS-1$
			+ "org.osgi.util.*,org.apache.felix.*,javax.servlet,javax.servlet.*,org.eclipse.jetty.*,org.apache.wink.*," //$NON-NLS-1$
			+ "org.apache.velocity.*,org.apache.commons.*,org.slf4j,org.slf4j.*,org.h2.*,org.bouncycastle.*,net.lingala.*"; //$NON-NLS-1$

	/** Symbolic-name prefixes of the class-path jars installed as runtime bundles. */
	private static final String[] RUNTIME_BUNDLES = { "org.eclipse.core.", "org.eclipse.equinox.", "org.osgi.service.", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			"org.osgi.util.", "org.apache.felix." }; //$NON-NLS-1$ //$NON-NLS-2$

	/** The web UI bundle, whose controllers and templates the dispatcher serves. */
	private static final String WEB_UI = "com.ibm.servicestation.web.ui"; //$NON-NLS-1$

	private final Framework framework;

	private final Server server;

	private Main(Framework framework, Server server) {
		this.framework = framework;
		this.server = server;
	}

	/**
	 * Starts the program and stops it cleanly on exit (Ctrl-C).
	 */
	public static void main(String[] args) throws Exception {
		final Main main = start(Integer.getInteger("servicestation.http.port", 8080)); //$NON-NLS-1$
		// The hook stops the server and the framework on JVM exit.
		Runtime.getRuntime().addShutdownHook(new Thread(main::stop, "shutdown")); //$NON-NLS-1$
		System.out.println("Listening on http://127.0.0.1:" + main.getPort() + "/"); //$NON-NLS-1$ //$NON-NLS-2$
		main.server.join();
	}

	/**
	 * Starts the framework, the bundles and the web server.
	 * 
	 * @param port the HTTP port on loopback, 0 for any free one
	 */
	public static Main start(int port) throws Exception {
		String workspace = System.getProperty("servicestation.workspace", "/opt/ibm/servicestation/workspace"); //$NON-NLS-1$ //$NON-NLS-2$
		String bundles = System.getProperty("servicestation.bundles", "src/main/bundles" + File.pathSeparator + "stubs/bundles"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		new File(workspace).mkdirs();

		Map<String, String> config = new HashMap<String, String>();
		// Bundles and the host then share one copy of these classes, e.g. the Bundle and servlet
		// types that DispatcherServlet uses.
		config.put("org.osgi.framework.bootdelegation", BOOT_DELEGATION); //$NON-NLS-1$
		// Boot-delegated packages are loaded through the application class loader, where the class
		// path is.
		config.put("osgi.parentClassloader", "app"); //$NON-NLS-1$ //$NON-NLS-2$
		config.put("osgi.instance.area", new File(workspace).toURI().toString()); //$NON-NLS-1$
		config.put("org.osgi.framework.storage", new File(workspace, ".metadata/.osgi").getPath()); //$NON-NLS-1$ //$NON-NLS-2$
		// Storage is cleaned on each launch's first init, so the bundles below are installed
		// afresh from the current jars and folders.
		config.put("org.osgi.framework.storage.clean", "onFirstInit"); //$NON-NLS-1$ //$NON-NLS-2$
		config.put("felix.cm.dir", new File(workspace, ".metadata/config").getPath()); //$NON-NLS-1$ //$NON-NLS-2$
		config.put("eclipse.ignoreApp", "true"); //$NON-NLS-1$ //$NON-NLS-2$
		// No application is run, and the framework does not shut down for lack of one; stop() ends
		// it.
		config.put("osgi.noShutdown", "true"); //$NON-NLS-1$ //$NON-NLS-2$

		// Uses the first FrameworkFactory on the class path; there is NoSuchElementException if
		// none is found.
		Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
		framework.start();
		BundleContext context = framework.getBundleContext();
		// Set right after the start, so FrameworkUtil can map class-path classes before any bundle
		// starts.
		ClassPathBundles.setContext(context);

		List<Bundle> started = new ArrayList<Bundle>();
		// Only jars with a runtime prefix become bundles; the other jars stay plain class-path
		// code reached through boot delegation.
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) { //$NON-NLS-1$
			String name = symbolicName(new File(entry));
			if (name != null && isRuntimeBundle(name)) {
				started.add(context.installBundle(new File(entry).toURI().toString()));
			}
		}
		List<File> folders = new ArrayList<File>();
		for (String parent : bundles.split(File.pathSeparator)) {
			// listFiles gives null when the folder does not exist or cannot be read, so a wrong
			// bundles setting stops the launch.
			File[] children = new File(parent).listFiles(f -> new File(f, "META-INF/MANIFEST.MF").isFile()); //$NON-NLS-1$
			if (children == null) {
				throw new IOException("No bundle folders in " + new File(parent).getAbsolutePath()); //$NON-NLS-1$
			}
			folders.addAll(Arrays.asList(children));
		}
		Bundle webUi = null;
		for (File folder : folders) {
			// "reference:" installs the folder in place, without copying it into storage.
			Bundle bundle = context.installBundle("reference:" + folder.getAbsoluteFile().toURI()); //$NON-NLS-1$
			started.add(bundle);
			if (WEB_UI.equals(bundle.getSymbolicName())) {
				webUi = bundle;
			}
		}
		// Everything is installed before anything starts, so resolution sees all bundles. A failed
		// start is only printed.
		for (Bundle bundle : started) {
			try {
				bundle.start();
			} catch (BundleException e) {
				System.err.println("Bundle " + bundle.getSymbolicName() + " not started: " + e); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		if (webUi == null) {
			throw new IOException("No bundle " + WEB_UI); //$NON-NLS-1$
		}

		// Loopback only; the UI is not reachable from other hosts.
		Server server = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
		handler.setContextPath("/"); //$NON-NLS-1$
		ServletHolder holder = new ServletHolder(new DispatcherServlet(webUi));
		// Multipart uploads are buffered in the JVM's temporary folder.
		holder.getRegistration().setMultipartConfig(new MultipartConfigElement(System.getProperty("java.io.tmpdir"))); //$NON-NLS-1$
		handler.addServlet(holder, "/*"); //$NON-NLS-1$
		server.setHandler(handler);
		server.start();
		return new Main(framework, server);
	}

	/**
	 * @return the port the web server listens on
	 */
	public int getPort() {
		// This Server constructor creates one ServerConnector. With port 0 this gives the port
		// that was actually bound.
		return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	/**
	 * @return the running framework
	 */
	public Framework getFramework() {
		return framework;
	}

	/**
	 * Stops the web server and the framework.
	 */
	public void stop() {
		try {
			// The server stops first, so no request reaches bundles that are stopping. The wait is
			// limited to 30000 ms.
			server.stop();
			framework.stop();
			framework.waitForStop(30000);
		} catch (Exception e) {
			System.err.println("Stop failed: " + e); //$NON-NLS-1$
		}
	}

	private static boolean isRuntimeBundle(String name) {
		for (String prefix : RUNTIME_BUNDLES) {
			if (name.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return the bundle symbolic name in a jar's manifest, or null
	 */
	private static String symbolicName(File jar) throws IOException {
		if (!jar.isFile() || !jar.getName().endsWith(".jar")) { //$NON-NLS-1$
			return null;
		}
		try (JarFile file = new JarFile(jar)) {
			String name = file.getManifest() == null ? null : file.getManifest().getMainAttributes().getValue("Bundle-SymbolicName"); //$NON-NLS-1$
			// Drops directives such as ";singleton:=true".
			return name == null ? null : name.split(";")[0].trim(); //$NON-NLS-1$
		}
	}
}
