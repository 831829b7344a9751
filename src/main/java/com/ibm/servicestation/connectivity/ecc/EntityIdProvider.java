package com.ibm.servicestation.connectivity.ecc;

import com.ibm.servicestation.connectivity.IEntityIdProvider;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.product.IProductInfo;
import com.ibm.servicestation.utils.Locations;

import java.io.File;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * The entity id under which the support center's call-home server knows the appliance. The id is obtained from
 * the server for the appliance's serial and machine data and cached in {@code <workspace>/ecc/entityid}; the
 * association of the entity with the contact's user id is set and removed on the server.
 * <p>
 * Registered as the {@link IEntityIdProvider} service. When activated without a cached id it keeps asking the
 * server for one in the background until it gets it.
 */
public class EntityIdProvider implements IEntityIdProvider {

	private static final Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	/** Path of the entity ids below the server's base URL; {@code entityid/<id>} names one entity. */
	static final String ENTITY_PATH = "entityid/"; //$NON-NLS-1$

	private static final String ASSOCIATION = "/association"; //$NON-NLS-1$

	private static final String CACHE_DIR = "ecc"; //$NON-NLS-1$
	private static final String CACHE_FILE = "entityid"; //$NON-NLS-1$

	/** Wait between two attempts to obtain the entity id after the start. */
	private static final long RETRY_WAIT = 5 * 60 * 1000L;

	/**
	 * Static, so creation and deletion of the single cache file never interleave, even across
	 * instances.
	 */
	private static final Object LOCK = new Object();

	private Thread worker;

	/**
	 * DS activation: obtains an entity id in the background when none is cached.
	 */
	protected void activate() {
		// With an id already cached, no background thread is started.
		if (isEntityIdCached()) {
			return;
		}
		worker = new Thread(() -> {
			// Stops once an id is returned or the thread is interrupted. If another caller caches
			// an id in between, createEntityId(false) returns it without asking the server.
			while (!Thread.currentThread().isInterrupted() && createEntityId(false) == null) {
				try {
					Thread.sleep(RETRY_WAIT);
				} catch (InterruptedException e) {
					// An interrupt from deactivate during the wait ends the thread.
					return;
				}
			}
		}, "Entity id request"); //$NON-NLS-1$
		// Daemon, so the retry loop never keeps the JVM alive.
		worker.setDaemon(true);
		worker.start();
	}

	/**
	 * DS deactivation: stops asking for an entity id.
	 */
	protected void deactivate() {
		if (worker != null) {
			worker.interrupt();
			worker = null;
		}
	}

	/**
	 * Asks the call-home server for the entity id of this appliance and caches it.
	 *
	 * @param force true to ask the server even if an id is cached
	 * @return the entity id, or null if the server could not give one
	 */
	@Override
	public String createEntityId(boolean force) {
		synchronized (LOCK) {
			String cached = getEccEntityId();
			// Only force makes a request when an id is cached.
			if (cached != null && !force) {
				return cached;
			}
			try {
				CallHome.Response r = CallHome.request("POST", "entityid", machineData()); //$NON-NLS-1$ //$NON-NLS-2$
				// Surrounding whitespace is dropped. A blank body is treated like a failed request
				// and caches nothing.
				String id = r.body.trim();
				if (!r.isOk() || id.isEmpty()) {
					logger.warn("The call-home server gave no entity id: HTTP " + r.code + ' ' + id); //$NON-NLS-1$
					return null;
				}
				Path file = cacheFile();
				// The directory may not exist before the first id is written.
				Files.createDirectories(file.getParent());
				// Replaces any previously cached id.
				Files.write(file, id.getBytes(StandardCharsets.UTF_8));
				logger.info("Entity id " + id + " obtained from the call-home server."); //$NON-NLS-1$ //$NON-NLS-2$
				return id;
			} catch (IOException e) {
				logger.warn("Cannot obtain an entity id from the call-home server: " + e); //$NON-NLS-1$
				return null;
			}
		}
	}

	/**
	 * Deletes the entity on the call-home server (an entity the server does not know counts as deleted) and then
	 * the cached id.
	 *
	 * @return true if the id was deleted
	 */
	@Override
	public boolean deleteEntityId() {
		synchronized (LOCK) {
			String id = getEccEntityId();
			if (id == null) {
				return false;
			}
			try {
				CallHome.Response r = CallHome.request("DELETE", ENTITY_PATH + CallHome.encode(id), null); //$NON-NLS-1$
				// A 404 counts as deleted, so an id the server no longer knows is still removed
				// locally.
				if (!r.isOk() && r.code != 404) {
					logger.warn("The call-home server did not delete entity id " + id + ": HTTP " + r.code); //$NON-NLS-1$ //$NON-NLS-2$
					return false;
				}
				// The local copy goes only after the server agreed. On any failure the id stays
				// cached and the delete can be repeated.
				Files.deleteIfExists(cacheFile());
				logger.info("Entity id " + id + " deleted."); //$NON-NLS-1$ //$NON-NLS-2$
				return true;
			} catch (IOException e) {
				logger.warn("Cannot delete entity id " + id + ": " + e); //$NON-NLS-1$ //$NON-NLS-2$
				return false;
			}
		}
	}

	/**
	 * @return the cached entity id, or null if the appliance has none
	 */
	public static String getEccEntityId() {
		try {
			// The content is trimmed, so a blank file means the same as no id.
			String id = new String(Files.readAllBytes(cacheFile()), StandardCharsets.UTF_8).trim();
			return id.isEmpty() ? null : id;
		} catch (NoSuchFileException e) {
			return null;
		} catch (IOException e) {
			logger.warn("Cannot read the cached entity id: " + e); //$NON-NLS-1$
			return null;
		}
	}

	/**
	 * @return true if an entity id is cached
	 */
	public static boolean isEntityIdCached() {
		return getEccEntityId() != null;
	}

	/**
	 * Associates the contact's user id with the appliance's entity on the call-home server.
	 *
	 * @param userId the contact's user id
	 * @return true if the server stored the association; false without an entity id or on failure
	 */
	public static boolean setIBMid(String userId) {
		String id = getEccEntityId();
		if (id == null || userId == null) {
			return false;
		}
		return send("PUT", id, Collections.singletonMap("userid", userId)); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Removes all contact associations of the appliance's entity on the call-home server.
	 *
	 * @return true if the server removed them; false without an entity id or on failure
	 */
	public static boolean removeAssociations() {
		String id = getEccEntityId();
		if (id == null) {
			return false;
		}
		return send("DELETE", id, null); //$NON-NLS-1$
	}

	private static boolean send(String method, String id, Map<String, String> form) {
		try {
			// For example, id abc gives entityid/abc/association.
			CallHome.Response r = CallHome.request(method, ENTITY_PATH + CallHome.encode(id) + ASSOCIATION, form);
			if (!r.isOk()) {
				logger.warn(method + " association of entity id " + id + " failed: HTTP " + r.code); //$NON-NLS-1$ //$NON-NLS-2$
			}
			return r.isOk();
		} catch (IOException e) {
			logger.warn(method + " association of entity id " + id + " failed: " + e); //$NON-NLS-1$ //$NON-NLS-2$
			return false;
		}
	}

	private static Path cacheFile() {
		return Paths.get(Locations.getWorkspace().getPath(), CACHE_DIR, CACHE_FILE);
	}

	/**
	 * The data the server derives the entity id from: serial, machine type (manufacturer) and system name, from
	 * the product information service; without it, the host's machine id and host name.
	 */
	private static Map<String, String> machineData() {
		String serial = null;
		String type = null;
		String name = null;
		BundleContext ctx = Activator.context;
		// The context is null while the bundle is not started. The product service is then
		// skipped.
		ServiceReference<IProductInfo> ref = (ctx != null) ? ctx.getServiceReference(IProductInfo.class) : null;
		if (ref != null) {
			IProductInfo info = ctx.getService(ref);
			try {
				if (info != null) {
					serial = info.getSystemSerial();
					type = info.getSystemManufacturer();
					name = info.getSystemName();
				}
			} finally {
				// Released in finally so the getService count stays balanced even if a getter
				// throws.
				ctx.ungetService(ref);
			}
		}
		// Fallbacks: the serial comes from /etc/machine-id, or "unknown" if it cannot be read. The
		// type falls back to "unknown", the name to the host name and then "localhost".
		if (serial == null) {
			try {
				serial = new String(Files.readAllBytes(new File("/etc/machine-id").toPath()), //$NON-NLS-1$
						StandardCharsets.UTF_8).trim();
			} catch (IOException e) {
				serial = "unknown"; //$NON-NLS-1$
			}
		}
		if (name == null) {
			try {
				// UnknownHostException is an IOException, so it lands in the catch below.
				name = InetAddress.getLocalHost().getHostName();
			} catch (IOException e) {
				name = "localhost"; //$NON-NLS-1$
			}
		}
		// Insertion order keeps the form fields as serial, type, name.
		Map<String, String> data = new LinkedHashMap<>();
		data.put("serial", serial); //$NON-NLS-1$
		data.put("type", (type != null) ? type : "unknown"); //$NON-NLS-1$ //$NON-NLS-2$
		data.put("name", name); //$NON-NLS-1$
		return data;
	}
}
