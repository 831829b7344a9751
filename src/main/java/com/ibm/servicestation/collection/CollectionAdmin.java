package com.ibm.servicestation.collection;

import com.ibm.servicestation.audit.AuditLog;
import com.ibm.servicestation.connectivity.ecc.EntityIdProvider;
import com.ibm.servicestation.connectivity.ecc.Transmission;
import com.ibm.servicestation.jobs.IJobConstants;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.model.IModelApi;
import com.ibm.servicestation.model.InventoryObject;
import com.ibm.servicestation.model.ModelApiException;
import com.ibm.servicestation.product.IProductInfo;
import com.ibm.servicestation.slim.ISlimAdmin;
import com.ibm.servicestation.slim.SlimAdmin;
import com.ibm.servicestation.slim.SlimDevice;
import com.ibm.servicestation.utils.Locations;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Arrays;
import java.util.Date;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Collects the appliance's data into a collection file and transmits it to the support center.
 * <p>
 * A collection writes {@code <workspace>/collection/last_<system>_<time>.zip} (see {@link #fileName}), replacing
 * the previous one: {@code collection.properties} (kind, user, time, versions, entity id), the registration
 * ({@code contact.properties}, {@code location.properties}), the inventory of the model store
 * ({@code inventory/<data set>.xml}) and the storage devices ({@code storage/devices.xml}). A data snapshot stops
 * there; a full collection then sends the file to the call-home server under the same name with
 * {@code collection} in place of {@code last}. Collections run one at a time; their outcome goes to the activity
 * log.
 */
public class CollectionAdmin implements ICollectionAdmin {

	private static final Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	private static final String PLUGIN_ID = "com.ibm.servicestation.collection"; //$NON-NLS-1$

	private static final String DIR = "collection"; //$NON-NLS-1$
	static final String LAST_PREFIX = "last"; //$NON-NLS-1$
	static final String TRANSMIT_PREFIX = "collection"; //$NON-NLS-1$
	private static final String SUFFIX = ".zip"; //$NON-NLS-1$

	private static final String CONTACT_PID = "com.ibm.esa.DefaultContact"; //$NON-NLS-1$
	private static final String LOCATION_PID = "com.ibm.esa.DefaultLocation"; //$NON-NLS-1$

	/** Family of the collection jobs. */
	private static final Object FAMILY = CollectionAdmin.class;

	/** Keeps the collections from running at the same time. */
	private static final ISchedulingRule ONE_AT_A_TIME = new ISchedulingRule() {
		// Both methods match only this same instance, so every collection job conflicts with every
		// other and the job manager runs them one after another. Jobs with other rules do not
		// conflict with them.
		@Override
		public boolean contains(ISchedulingRule rule) {
			return rule == this;
		}

		@Override
		public boolean isConflicting(ISchedulingRule rule) {
			return rule == this;
		}
	};

	private final File dir;

	/**
	 * These are bound and cleared by DS on other threads. The job reads each one once into a local
	 * and then uses that copy.
	 */
	private volatile IModelApi api;
	private volatile ISlimAdmin slim;
	private volatile BundleContext context;

	/**
	 * The service over the workspace's collection folder.
	 */
	public CollectionAdmin() {
		this(new File(Locations.getWorkspace(), DIR));
	}

	/**
	 * @param dir the folder of the collection file
	 */
	public CollectionAdmin(File dir) {
		this.dir = dir;
	}

	/**
	 * DS activation.
	 *
	 * @param ctx the bundle's context, for the settings and the product information
	 */
	protected void activate(BundleContext ctx) {
		context = ctx;
	}

	/**
	 * DS deactivation: cancels the collections.
	 */
	protected void deactivate() {
		// This cancels every job whose belongsTo accepts FAMILY: waiting jobs are dropped, and
		// running ones are asked to stop at their next progress split.
		Job.getJobManager().cancel(FAMILY);
		context = null;
	}

	protected void setApi(IModelApi a) {
		api = a;
	}

	protected void unsetApi(IModelApi a) {
		// Clears only if the instance being unbound is still the current one, so a replacement
		// bound before the old one is unbound is kept.
		if (api == a) {
			api = null;
		}
	}

	protected void setSlim(ISlimAdmin s) {
		slim = s;
	}

	protected void unsetSlim(ISlimAdmin s) {
		if (slim == s) {
			slim = null;
		}
	}

	@Override
	public Job[] getCollectionJobs() {
		return Job.getJobManager().find(FAMILY);
	}

	/**
	 * @return the newest collection file, or null if no collection has completed
	 */
	@Override
	public File getLastCollectionFile() {
		// listFiles returns null when the folder does not exist yet or cannot be read.
		File[] files = dir.listFiles((d, n) -> n.startsWith(LAST_PREFIX + '_') && n.endsWith(SUFFIX));
		if (files == null || files.length == 0) {
			return null;
		}
		// Names are sorted descending. For files with the same system, the yyyyMMdd-HHmmss part
		// sorts in time order. collect normally leaves only one such file.
		Arrays.sort(files, (a, b) -> b.getName().compareTo(a.getName()));
		return files[0];
	}

	@Override
	public Job startDataCollectionJob(String user) {
		return start(new CollectionJob("Data snapshot", user, false)); //$NON-NLS-1$
	}

	@Override
	public Job startFullCollectionJob(String user) {
		return start(new CollectionJob("Full collection", user, true)); //$NON-NLS-1$
	}

	private static Job start(Job job) {
		job.setRule(ONE_AT_A_TIME);
		job.setUser(true);
		// A fresh id for each collection, stored as a job property.
		job.setProperty(IJobConstants.JOB_ID_QN, UUID.randomUUID().toString());
		job.schedule();
		return job;
	}

	/**
	 * The name of a collection file: the prefix, the system, and the time (UTC, to the second), e.g.
	 * {@code last_E0A1B2C3D4E5F6A7B_20240614-093000.zip}. Characters of the system other than letters, digits, dots
	 * and hyphens become hyphens, so the name is safe in a path and a URL.
	 *
	 * @param prefix {@value #LAST_PREFIX} for the file kept, {@value #TRANSMIT_PREFIX} for the file sent
	 * @param system the entity id or serial of the appliance
	 * @param time the time of the collection, in milliseconds
	 * @return the file name
	 */
	static String fileName(String prefix, String system, long time) {
		// SimpleDateFormat is not thread-safe, so each call gets its own instance. UTC keeps the
		// name independent of the server's time zone.
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd-HHmmss"); //$NON-NLS-1$
		f.setTimeZone(TimeZone.getTimeZone("UTC")); //$NON-NLS-1$
		String s = (system == null || system.trim().isEmpty()) ? "appliance" : system.trim(); //$NON-NLS-1$
		// For example, system " SN 12/34 " with prefix "last" at 2024-06-14 09:30:00 UTC gives
		// last_SN-12-34_20240614-093000.zip.
		return prefix + '_' + s.replaceAll("[^A-Za-z0-9.-]", "-") + '_' + f.format(new Date(time)) + SUFFIX; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @param lastName the name of a kept collection file
	 * @return the name it is transmitted under
	 */
	static String transmitName(String lastName) {
		// Swaps the leading prefix: last_X_T.zip becomes collection_X_T.zip. The name must start
		// with LAST_PREFIX.
		return TRANSMIT_PREFIX + lastName.substring(LAST_PREFIX.length());
	}

	/**
	 * One collection: writes the collection file and, for a full collection, transmits it.
	 */
	private class CollectionJob extends Job {

		private final String user;
		private final boolean transmit;

		CollectionJob(String name, String user, boolean transmit) {
			super(name);
			this.user = user;
			this.transmit = transmit;
		}

		@Override
		public boolean belongsTo(Object family) {
			// find and cancel on FAMILY depend on this.
			return family == FAMILY;
		}

		@Override
		protected IStatus run(IProgressMonitor monitor) {
			// Three ticks: two for writing the file, one for the transmission and the activity log
			// entry.
			SubMonitor progress = SubMonitor.convert(monitor, getName(), 3);
			String done = transmit ? "labelAuditTransmissionCompleted" : "labelAuditDataSnapshotCompleted"; //$NON-NLS-1$ //$NON-NLS-2$
			String failed = transmit ? "labelAuditTransmissionFailed" : "labelAuditDataSnapshotFailed"; //$NON-NLS-1$ //$NON-NLS-2$
			try {
				File file = collect(user, transmit ? "full" : "data", progress.split(2)); //$NON-NLS-1$ //$NON-NLS-2$
				String name = file.getName();
				if (transmit) {
					name = transmitName(name);
					// The transmission runs after collect has returned, so it is outside collect's
					// lock but still under the job rule.
					String answer = Transmission.transmit(file, name);
					logger.info("Collection " + name + " transmitted: " + answer); //$NON-NLS-1$ //$NON-NLS-2$
				}
				// split also checks for cancellation. A cancellation seen here ends in the CANCEL
				// status below with no activity log entry.
				progress.split(1);
				AuditLog.instance().log(IStatus.OK, done, user, name);
				return new Status(IStatus.OK, PLUGIN_ID, name);
			} catch (OperationCanceledException e) {
				return Status.CANCEL_STATUS;
			} catch (IOException | ModelApiException | RuntimeException e) {
				logger.error(getName() + " failed", e); //$NON-NLS-1$
				AuditLog.instance().log(IStatus.ERROR, failed, user, e.getMessage());
				return new Status(IStatus.ERROR, PLUGIN_ID, getName() + " failed: " + e.getMessage(), e); //$NON-NLS-1$
			} finally {
				if (monitor != null) {
					monitor.done();
				}
			}
		}
	}

	/**
	 * Writes a new collection file and removes the previous ones.
	 *
	 * @param user the user who started the collection
	 * @param kind "data" or "full"
	 * @param monitor progress, may be null
	 * @return the file
	 * @throws ModelApiException if the inventory cannot be read
	 * @throws IOException if the file cannot be written
	 */
	synchronized File collect(String user, String kind, IProgressMonitor monitor) throws ModelApiException, IOException {
		IModelApi model = api;
		if (model == null) {
			throw new IllegalStateException("The inventory model service is not available."); //$NON-NLS-1$
		}
		// One timestamp serves both the file name and collection.time, so the two always agree.
		long now = System.currentTimeMillis();
		Properties info = applianceInfo();
		info.setProperty("collection.kind", kind); //$NON-NLS-1$
		info.setProperty("collection.user", String.valueOf(user)); //$NON-NLS-1$
		info.setProperty("collection.time", Instant.ofEpochMilli(now).toString()); //$NON-NLS-1$
		// Prefers the entity id, then the serial. If both are missing, fileName falls back to
		// "appliance".
		String system = info.getProperty("entity.id", info.getProperty("system.serial")); //$NON-NLS-1$ //$NON-NLS-2$

		Files.createDirectories(dir.toPath());
		File file = new File(dir, fileName(LAST_PREFIX, system, now));
		// The zip is built as a .part file and only renamed once complete. A failed write
		// therefore never replaces the previous file, and the partial file never ends in .zip, so
		// getLastCollectionFile cannot see it.
		File tmp = new File(dir, file.getName() + ".part"); //$NON-NLS-1$
		List<String> datasets = model.getInventoryDatasetNames(null);
		// One tick for the registration entries, one per data set, one for the devices. Three data
		// sets give 5 ticks.
		SubMonitor progress = SubMonitor.convert(monitor, datasets.size() + 2);
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(tmp))) {
			put(zip, "collection.properties", properties(info)); //$NON-NLS-1$
			put(zip, "contact.properties", properties(settings(CONTACT_PID))); //$NON-NLS-1$
			put(zip, "location.properties", properties(settings(LOCATION_PID))); //$NON-NLS-1$
			progress.split(1);
			for (String dataset : datasets) {
				List<InventoryObject> objects = model.getInventoryObjects(null, dataset, null);
				put(zip, "inventory/" + dataset + ".xml", inventoryXml(dataset, objects)); //$NON-NLS-1$ //$NON-NLS-2$
				progress.split(1);
			}
			ISlimAdmin s = slim;
			if (s != null) {
				// A SlimAdmin refreshes its device data first, so the list written below is
				// current.
				if (s instanceof SlimAdmin) {
					((SlimAdmin) s).recordDeviceData();
				}
				put(zip, "storage/devices.xml", devicesXml(s.getDevices())); //$NON-NLS-1$
			}
			progress.split(1);
		} catch (IOException | ModelApiException | RuntimeException e) {
			Files.deleteIfExists(tmp.toPath());
			throw e;
		}
		// Two collections in the same second produce the same name, so the new file overwrites the
		// earlier one.
		Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		// Older files are removed only after the new one is in place, so a kept file exists
		// throughout. Delete failures are ignored.
		File[] old = dir.listFiles((d, n) -> n.startsWith(LAST_PREFIX + '_') && !n.equals(file.getName()));
		if (old != null) {
			for (File f : old) {
				f.delete();
			}
		}
		logger.info("Collection file " + file + " written (" + file.length() + " bytes, " + datasets.size() //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+ " data sets) for " + user); //$NON-NLS-1$
		return file;
	}

	private Properties applianceInfo() {
		Properties p = new Properties();
		// The entity id may be null; collection.properties then has no entity.id key.
		String entityId = EntityIdProvider.getEccEntityId();
		if (entityId != null) {
			p.setProperty("entity.id", entityId); //$NON-NLS-1$
		}
		BundleContext ctx = context;
		if (ctx != null) {
			// The tracker lives only for this call. Without a product service, the product and
			// system keys are left out.
			ServiceTracker<IProductInfo, IProductInfo> st = new ServiceTracker<>(ctx, IProductInfo.class, null);
			st.open();
			try {
				IProductInfo pi = st.getService();
				if (pi != null) {
					setIf(p, "product.version", pi.getProductVersion()); //$NON-NLS-1$
					setIf(p, "patch.level", pi.getPatchLevel()); //$NON-NLS-1$
					setIf(p, "system.name", pi.getSystemName()); //$NON-NLS-1$
					setIf(p, "system.manufacturer", pi.getSystemManufacturer()); //$NON-NLS-1$
					setIf(p, "system.serial", pi.getSystemSerial()); //$NON-NLS-1$
				}
			} finally {
				st.close();
			}
		}
		return p;
	}

	/**
	 * Properties refuses null values, so absent values are skipped rather than stored.
	 */
	private static void setIf(Properties p, String key, String value) {
		if (value != null) {
			p.setProperty(key, value);
		}
	}

	/**
	 * @return the settings stored under the PID, without passwords; empty when none are stored
	 */
	private Properties settings(String pid) {
		Properties p = new Properties();
		BundleContext ctx = context;
		if (ctx == null) {
			return p;
		}
		ServiceTracker<ConfigurationAdmin, ConfigurationAdmin> st = new ServiceTracker<>(ctx, ConfigurationAdmin.class,
				null);
		st.open();
		try {
			ConfigurationAdmin cm = st.getService();
			// listConfigurations returns null when no configuration matches.
			Configuration[] configs = (cm == null) ? null : cm.listConfigurations("(service.pid=" + pid + ")"); //$NON-NLS-1$ //$NON-NLS-2$
			if (configs != null && configs.length > 0 && configs[0].getProperties() != null) {
				Dictionary<String, Object> d = configs[0].getProperties();
				for (Enumeration<String> keys = d.keys(); keys.hasMoreElements();) {
					String key = keys.nextElement();
					// Drops the framework's service.* keys, any key containing "password" in any
					// case, and null values.
					if (!key.startsWith("service.") && !key.toLowerCase().contains("password") && d.get(key) != null) { //$NON-NLS-1$ //$NON-NLS-2$
						p.setProperty(key, String.valueOf(d.get(key)));
					}
				}
			}
		} catch (IOException | InvalidSyntaxException e) {
			logger.error("Cannot read the settings " + pid, e); //$NON-NLS-1$
		} finally {
			st.close();
		}
		return p;
	}

	private static byte[] properties(Properties p) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// store writes ISO-8859-1 with non-Latin-1 characters escaped, preceded by a date comment
		// line.
		p.store(out, null);
		return out.toByteArray();
	}

	private static void put(ZipOutputStream zip, String name, byte[] content) throws IOException {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(content);
		zip.closeEntry();
	}

	static byte[] inventoryXml(String dataset, List<InventoryObject> objects) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<inventory"); //$NON-NLS-1$
		attribute(sb, "dataset", dataset); //$NON-NLS-1$
		// count is the number of objects written below.
		attribute(sb, "count", String.valueOf(objects.size())); //$NON-NLS-1$
		sb.append(">\n"); //$NON-NLS-1$
		for (InventoryObject o : objects) {
			sb.append("  <object"); //$NON-NLS-1$
			attribute(sb, "pid", o.getPid()); //$NON-NLS-1$
			attribute(sb, "class", o.getClassName()); //$NON-NLS-1$
			attribute(sb, "name", o.getName()); //$NON-NLS-1$
			attribute(sb, "displayName", o.getDisplayName()); //$NON-NLS-1$
			if (o.getLastModified() != null) {
				// Written as an ISO-8601 UTC instant; the attribute is omitted when there is no
				// date.
				attribute(sb, "lastModified", o.getLastModified().toInstant().toString()); //$NON-NLS-1$
			}
			sb.append(">\n"); //$NON-NLS-1$
			for (Map.Entry<String, String> e : o.getProperties().entrySet()) {
				sb.append("    <property"); //$NON-NLS-1$
				attribute(sb, "name", e.getKey()); //$NON-NLS-1$
				attribute(sb, "value", e.getValue()); //$NON-NLS-1$
				sb.append("/>\n"); //$NON-NLS-1$
			}
			sb.append("  </object>\n"); //$NON-NLS-1$
		}
		sb.append("</inventory>\n"); //$NON-NLS-1$
		return sb.toString().getBytes(StandardCharsets.UTF_8);
	}

	private static byte[] devicesXml(List<SlimDevice> devices) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<devices>\n"); //$NON-NLS-1$
		for (SlimDevice d : devices) {
			sb.append("  <device"); //$NON-NLS-1$
			attribute(sb, "type", String.valueOf(d.getDeviceType())); //$NON-NLS-1$
			attribute(sb, "address", d.getIpAddress()); //$NON-NLS-1$
			attribute(sb, "model", d.getModel()); //$NON-NLS-1$
			attribute(sb, "serialNumber", d.getSerialNumber()); //$NON-NLS-1$
			attribute(sb, "controlGroup", d.getControlGroup()); //$NON-NLS-1$
			attribute(sb, "fabricName", d.getFabricName()); //$NON-NLS-1$
			attribute(sb, "userDefined", String.valueOf(d.isUserDefined())); //$NON-NLS-1$
			sb.append("/>\n"); //$NON-NLS-1$
		}
		sb.append("</devices>\n"); //$NON-NLS-1$
		return sb.toString().getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * A null value leaves the attribute out entirely, instead of writing an empty one.
	 */
	private static void attribute(StringBuilder sb, String name, String value) {
		if (value == null) {
			return;
		}
		sb.append(' ').append(name).append("=\""); //$NON-NLS-1$
		for (char c : value.toCharArray()) {
			switch (c) {
			case '&':
				sb.append("&amp;"); //$NON-NLS-1$
				break;
			case '<':
				sb.append("&lt;"); //$NON-NLS-1$
				break;
			case '>':
				sb.append("&gt;"); //$NON-NLS-1$
				break;
			case '"':
				sb.append("&quot;"); //$NON-NLS-1$
				break;
			default:
				// Control characters other than tab become numeric references, for example a
				// newline becomes &#10;. This keeps them from being folded into spaces when the
				// attribute is parsed.
				if (c < 0x20 && c != '\t') {
					sb.append("&#").append((int) c).append(';'); //$NON-NLS-1$
				} else {
					sb.append(c);
				}
			}
		}
		sb.append('"');
	}
}
