package com.ibm.servicestation.updatebase;

import com.ibm.servicestation.audit.AuditLog;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.utils.Locations;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.lang.invoke.MethodHandles;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Dictionary;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.osgi.util.NLS;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Finds and installs the appliance's updates, and reports the installed versions.
 * <p>
 * The installed versions are the keys {@code product.version}, {@code patch.level} and {@code <part>.version} of
 * the appliance's version file {@value #VERSION_FILE}. The update server (URL from the system property
 * {@value #URL_PROPERTY}) lists the packages of a feature under {@code updates/<feature>/} and delivers each as
 * {@code updates/<feature>/<version>.zip}. A package newer than the installed full version is downloaded into the
 * download folder {@value #DOWNLOAD_DIR}, together with the licence files it comes with, which the licence pages
 * read from there. A package holds {@code update.properties} (description, productKey, vrm, licenseVRM, date
 * yyyy-MM-dd), {@code readme.txt} (sections {@code == heading | date} followed by {@code * enhancement} lines), the
 * licence files and {@code version.properties}, the versions it installs.
 * <p>
 * Installing is refused while the package's licence release is newer than the accepted one (Config Admin PID
 * {@value #LICENSE_PID}): its licence must be accepted first. Also serves the older update interface.
 */
public class UpdateAdmin implements IUpdateAdmin, com.ibm.servicestation.update.IUpdateAdmin {

	private static final Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	private static final String PLUGIN_ID = "com.ibm.servicestation.update"; //$NON-NLS-1$

	/** The appliance's version file. */
	public static final String VERSION_FILE = "/opt/startup/version.properties"; //$NON-NLS-1$

	/** The download folder of updates. */
	public static final String DOWNLOAD_DIR = "/opt/ibm/servicestation/workspace/ecc/downloads"; //$NON-NLS-1$

	/** System property with the base URL of the update server. */
	public static final String URL_PROPERTY = "servicestation.update.url"; //$NON-NLS-1$

	private static final String DEFAULT_URL = "http://127.0.0.1:8098/"; //$NON-NLS-1$

	private static final String LICENSE_PID = "com.ibm.servicestation.license"; //$NON-NLS-1$
	private static final String LICENSE_RELEASE = "licenseAcceptanceRelease"; //$NON-NLS-1$

	/** The licence files an update delivers. */
	static final String[] LICENSE_FILES = { "LA_en", "LI_en", "non_ibm_license", "notices" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

	private static final String UPDATE_PROPERTIES = "update.properties"; //$NON-NLS-1$
	private static final String README = "readme.txt"; //$NON-NLS-1$
	private static final String VERSION_PROPERTIES = "version.properties"; //$NON-NLS-1$

	/**
	 * Used as both the connect and the read timeout of fetch, 15 seconds each. The read timeout
	 * applies to each read, not to the whole download.
	 */
	private static final int TIMEOUT = 15000;

	/** Family of the update jobs. */
	private static final Object FAMILY = UpdateAdmin.class;

	private final File versionFile;
	private final File downloadDir;

	/**
	 * Set by activate and cleared by deactivate, and read by the update job on another thread.
	 * While it is null, no licence counts as accepted.
	 */
	private volatile BundleContext context;

	/**
	 * The service over the appliance's version file and download folder.
	 */
	public UpdateAdmin() {
		this(new File(VERSION_FILE), new File(DOWNLOAD_DIR));
	}

	/**
	 * @param versionFile the version file
	 * @param downloadDir the download folder
	 */
	public UpdateAdmin(File versionFile, File downloadDir) {
		// Neither path is checked here. The version file is read on every version query, and the
		// download folder is created on the first download.
		this.versionFile = versionFile;
		this.downloadDir = downloadDir;
	}

	// ---------------------------------------------------------------- updates

	@Override
	public List<UpdateInfo> getUpdate(String id, boolean all) {
		// Every newer package is downloaded either way. With all false, only the newest one, which
		// findUpdates puts first, is turned into an UpdateInfo.
		List<UpdateInfo> updates = new ArrayList<>();
		for (File pkg : findUpdates(id)) {
			updates.add(toUpdateInfo(id, pkg));
			if (!all) {
				break;
			}
		}
		return updates;
	}

	@Override
	public com.ibm.servicestation.update.UpdateInfo getUpdate(String id) {
		List<File> packages = findUpdates(id);
		if (packages.isEmpty()) {
			return null;
		}
		UpdateInfo info = toUpdateInfo(id, packages.get(0));
		// The older interface gets only the id, version, description and date of the newest
		// package.
		com.ibm.servicestation.update.UpdateInfo old = new com.ibm.servicestation.update.UpdateInfo();
		old.setId(info.getId());
		old.setVersion(info.getVersion());
		old.setDescription(info.getDescription());
		old.setDate(info.getDate());
		return old;
	}

	@Override
	public UpdateContent getUpdateContent(String id) {
		List<File> packages = findUpdates(id);
		// null means there is no newer package. An unreachable server throws IllegalStateException
		// instead.
		return packages.isEmpty() ? null : readContent(packages.get(0));
	}

	/**
	 * Asks the update server for the feature's packages, downloads those newer than the installed version that
	 * are not downloaded yet, and puts the licence files of the newest one into the download folder.
	 *
	 * @param id the feature id
	 * @return the downloaded packages newer than the installed version, newest first
	 * @throws IllegalStateException if the update server cannot be asked
	 */
	synchronized List<File> findUpdates(String id) {
		// Locks the same object as install, so concurrent callers never download the same package
		// or rewrite the licence files at the same time.
		String installed = getCurrentFullApplicationVersion();
		List<String> versions = new ArrayList<>();
		try {
			String list = new String(fetch("updates/" + encode(id) + '/'), StandardCharsets.UTF_8); //$NON-NLS-1$
			for (String line : list.split("\n")) { //$NON-NLS-1$
				String v = line.trim();
				if (!v.isEmpty() && compareVersions(v, installed) > 0) {
					versions.add(v);
				}
			}
			// Newest first, because callers take element 0 as the package to show or install.
			versions.sort((a, b) -> compareVersions(b, a));
			List<File> packages = new ArrayList<>();
			for (String v : versions) {
				File pkg = packageFile(id, v);
				// A package already in the download folder is reused and not fetched again.
				if (!pkg.isFile()) {
					byte[] zip = fetch("updates/" + encode(id) + '/' + encode(v) + ".zip"); //$NON-NLS-1$ //$NON-NLS-2$
					Files.createDirectories(downloadDir.toPath());
					// The download is written to a .part file and then moved, so a failed write
					// never leaves a partial file under the package name that would later pass as
					// complete.
					File tmp = new File(pkg.getPath() + ".part"); //$NON-NLS-1$
					Files.write(tmp.toPath(), zip);
					Files.move(tmp.toPath(), pkg.toPath(), StandardCopyOption.REPLACE_EXISTING);
					logger.info("Update " + id + ' ' + v + " downloaded to " + pkg); //$NON-NLS-1$ //$NON-NLS-2$
				}
				packages.add(pkg);
			}
			if (!packages.isEmpty()) {
				// Only the newest package's licence files are copied, replacing those of any
				// earlier package, so the licence pages show the licence of the update that would
				// be installed.
				Map<String, byte[]> entries = unzip(packages.get(0));
				for (String name : LICENSE_FILES) {
					if (entries.containsKey(name)) {
						Files.write(new File(downloadDir, name).toPath(), entries.get(name));
					}
				}
			}
			return packages;
		} catch (IOException e) {
			// Wrapped so callers need not declare IOException. getUpdateError finds the
			// IOException again through the cause chain.
			throw new IllegalStateException(NLS.bind("The update server {0} cannot be asked for updates: {1}", //$NON-NLS-1$
					baseUrl(), e.toString()), e);
		}
	}

	@Override
	public IStatus getUpdateError(Throwable t) {
		Throwable cause = t;
		// Looks for the first IOException in the cause chain. A failure without one gives null, so
		// the caller shows its own message.
		while (cause != null && !(cause instanceof IOException)) {
			cause = cause.getCause();
		}
		if (cause == null) {
			return null;
		}
		return new Status(IStatus.ERROR, PLUGIN_ID, NLS.bind("The update server {0} could not be reached: {1}", //$NON-NLS-1$
				baseUrl(), cause.toString()), cause);
	}

	/**
	 * Starts a job that installs the newest downloaded update of the feature after the delay; its outcome goes to
	 * the activity log.
	 */
	@Override
	public void performUpdate(final String user, final String id, int delay) {
		// The caller returns at once. The job's status message is an activity log label, logged
		// with its severity, the user and the feature id.
		Job job = new Job("Appliance update") { //$NON-NLS-1$
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				IStatus status = install(user, id);
				AuditLog.instance().log(status.getSeverity(), status.getMessage(), user, id);
				return status;
			}

			@Override
			public boolean belongsTo(Object family) {
				// Lets getUpdateJobs find both waiting and running update jobs.
				return family == FAMILY;
			}
		};
		job.setUser(false);
		// A negative delay is treated as 0, which starts the job at once.
		job.schedule(Math.max(delay, 0));
	}

	/**
	 * Installs the newest available update of a feature.
	 *
	 * @param user the user who asked for it
	 * @param id the feature id
	 * @return the outcome: its message is an activity log label taking the user, feature id and version
	 */
	synchronized IStatus install(String user, String id) {
		try {
			// Packages are looked up again here, so the newest package at run time is installed,
			// not the one seen when the job was scheduled.
			List<File> packages = findUpdates(id);
			if (packages.isEmpty()) {
				return new Status(IStatus.WARNING, PLUGIN_ID, "labelAuditUpdateNone"); //$NON-NLS-1$
			}
			File pkg = packages.get(0);
			UpdateContent content = readContent(pkg);
			String accepted = acceptedLicenseRelease();
			// A package with no licenceVRM needs no acceptance. Otherwise the accepted release
			// must be at least licenceVRM, and no accepted release refuses it. Accepted 2.10
			// against licence 2.11 refuses; 2.11 against 2.11 passes.
			if (content.getLicenseVRM() != null
					&& (accepted == null || compareVersions(accepted, content.getLicenseVRM()) < 0)) {
				logger.warn("Update " + pkg.getName() + " not installed: its licence " + content.getLicenseVRM() //$NON-NLS-1$ //$NON-NLS-2$
						+ " is not accepted (accepted: " + accepted + ")."); //$NON-NLS-1$ //$NON-NLS-2$
				return new Status(IStatus.ERROR, PLUGIN_ID, "labelAuditUpdateLicenseNotAccepted"); //$NON-NLS-1$
			}
			Map<String, byte[]> entries = unzip(pkg);
			byte[] versions = entries.get(VERSION_PROPERTIES);
			if (versions == null) {
				// Thrown as IOException so the catch below turns it into the failure status.
				throw new IOException("The update package " + pkg.getName() + " has no " + VERSION_PROPERTIES); //$NON-NLS-1$ //$NON-NLS-2$
			}
			Properties installed = readVersions();
			Properties delivered = new Properties();
			delivered.load(new ByteArrayInputStream(versions));
			// Delivered keys overwrite installed ones. Keys the package does not name keep their
			// installed values.
			installed.putAll(delivered);
			// The new file is written beside the version file and moved over it, so readers see
			// either the old content or the new, never a partial file.
			File tmp = new File(versionFile.getPath() + ".new"); //$NON-NLS-1$
			try (OutputStream out = new FileOutputStream(tmp)) {
				installed.store(out, "Installed by update " + pkg.getName() + " for " + user); //$NON-NLS-1$ //$NON-NLS-2$
			}
			Files.move(tmp.toPath(), versionFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			// The package is deleted only after the version file is replaced. The raised version
			// also keeps findUpdates from listing it again.
			Files.delete(pkg.toPath());
			logger.info("Update " + pkg.getName() + " installed for " + user + "; version now " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					+ getCurrentFullApplicationVersion());
			return new Status(IStatus.OK, PLUGIN_ID, "labelAuditUpdateCompleted"); //$NON-NLS-1$
		} catch (IOException | RuntimeException e) {
			logger.error("Update of " + id + " failed", e); //$NON-NLS-1$ //$NON-NLS-2$
			return new Status(IStatus.ERROR, PLUGIN_ID, "labelAuditUpdateFailed", e); //$NON-NLS-1$
		}
	}

	/**
	 * @return the update jobs that wait or run
	 */
	public Job[] getUpdateJobs() {
		return Job.getJobManager().find(FAMILY);
	}

	@Override
	public boolean isDevelopmentMode() {
		// Only the presence of a file named .dev in the workspace counts; its content is never
		// read.
		return new File(Locations.getWorkspace(), ".dev").exists(); //$NON-NLS-1$
	}

	// ---------------------------------------------------------------- versions

	@Override
	public String getCurrentApplicationVersion() {
		return readVersions().getProperty("product.version"); //$NON-NLS-1$
	}

	/**
	 * @return the product version followed by the patch level, e.g. 2.11.0.0
	 */
	@Override
	public String getCurrentFullApplicationVersion() {
		Properties p = readVersions();
		String version = p.getProperty("product.version"); //$NON-NLS-1$
		if (version == null) {
			return null;
		}
		// patch.level defaults to 0. Example: product.version 2.11.0 with no patch.level gives
		// 2.11.0.0.
		return version + '.' + p.getProperty("patch.level", "0").trim(); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public String getCurrentDB2Version() {
		return part("db2"); //$NON-NLS-1$
	}

	@Override
	public String getCurrentDiscmgrVersion() {
		return part("discmgr"); //$NON-NLS-1$
	}

	@Override
	public String getCurrentDscliVersion() {
		return part("dscli"); //$NON-NLS-1$
	}

	@Override
	public String getCurrentEfixVersion() {
		return part("efix"); //$NON-NLS-1$
	}

	@Override
	public String getCurrentMcpUpdateVersion() {
		return part("mcp"); //$NON-NLS-1$
	}

	@Override
	public String getCurrentMdcVersion() {
		return part("mdc"); //$NON-NLS-1$
	}

	@Override
	public String getCurrentSensorVersion() {
		return part("sensor"); //$NON-NLS-1$
	}

	@Override
	public String getCurrentSmcliVersion() {
		return part("smcli"); //$NON-NLS-1$
	}

	@Override
	public String getCurrentWebsphereLibertyVersion() {
		return part("liberty"); //$NON-NLS-1$
	}

	@Override
	public String getCurrentXcliVersion() {
		return part("xcli"); //$NON-NLS-1$
	}

	private String part(String name) {
		// The version file is read again on each call, so an installed update shows at once. A
		// missing key gives null.
		return readVersions().getProperty(name + ".version"); //$NON-NLS-1$
	}

	private Properties readVersions() {
		Properties p = new Properties();
		// A missing or unreadable file gives empty properties and a warning, so every version
		// getter then returns null.
		try (InputStream in = new FileInputStream(versionFile)) {
			p.load(in);
		} catch (IOException e) {
			logger.warn("Cannot read the version file " + versionFile + ": " + e); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return p;
	}

	/**
	 * Compares versions made of dot-separated numbers; a missing number counts as 0 and a letter as 0, so 2.11
	 * equals 2.11.0.0 and 2.11.0.10 is newer than 2.11.0.9.
	 *
	 * @param a a version
	 * @param b a version
	 * @return negative, zero or positive as a is older than, equal to or newer than b
	 */
	public static int compareVersions(String a, String b) {
		String[] pa = a.trim().split("\\."); //$NON-NLS-1$
		String[] pb = b.trim().split("\\."); //$NON-NLS-1$
		for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
			long na = (i < pa.length) ? number(pa[i]) : 0;
			long nb = (i < pb.length) ? number(pb[i]) : 0;
			if (na != nb) {
				return Long.compare(na, nb);
			}
		}
		return 0;
	}

	private static long number(String segment) {
		// Letters become 0 and other non-digits are dropped, so segment "1b" reads as 10 and "-"
		// reads as 0.
		String digits = segment.replaceAll("[A-Za-z]", "0").replaceAll("[^0-9]", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		return digits.isEmpty() ? 0 : Long.parseLong(digits);
	}

	// ---------------------------------------------------------------- packages

	private File packageFile(String id, String version) {
		// The file name is <id>_<version>.zip, and versionOf reads the version back from the text
		// after the last underscore.
		return new File(downloadDir, id + '_' + version + ".zip"); //$NON-NLS-1$
	}

	private static String versionOf(File pkg) {
		String name = pkg.getName();
		// Example: feature_2.11.0.10.zip gives 2.11.0.10.
		return name.substring(name.lastIndexOf('_') + 1, name.length() - ".zip".length()); //$NON-NLS-1$
	}

	private UpdateInfo toUpdateInfo(String id, File pkg) {
		UpdateContent content = readContent(pkg);
		Properties p = packageProperties(pkg);
		UpdateInfo info = new UpdateInfo();
		info.setId(id);
		info.setVersion(versionOf(pkg));
		info.setDescription(p.getProperty("description")); //$NON-NLS-1$
		info.setProductKey(p.getProperty("productKey")); //$NON-NLS-1$
		info.setSize(pkg.length());
		info.setDate(content.getDate());
		info.setDateTS(content.getDateTS());
		// A readme with no sections, or no readme at all, leaves the readme content null.
		info.setReadmeContent(content.getGroupDetail().isEmpty() ? null : content);
		return info;
	}

	private Properties packageProperties(File pkg) {
		Properties p = new Properties();
		try {
			// Each call unzips the whole package again. A package without update.properties gives
			// empty properties.
			byte[] bytes = unzip(pkg).get(UPDATE_PROPERTIES);
			if (bytes != null) {
				p.load(new StringReader(new String(bytes, StandardCharsets.UTF_8)));
			}
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read the update package " + pkg + ": " + e, e); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return p;
	}

	/**
	 * @param pkg a downloaded package
	 * @return its version, licence release, date and readme sections
	 */
	UpdateContent readContent(File pkg) {
		Properties p = packageProperties(pkg);
		UpdateContent content = new UpdateContent();
		// Without a vrm key, the version from the file name is used.
		content.setVRM(p.getProperty("vrm", versionOf(pkg))); //$NON-NLS-1$
		content.setLicenseVRM(p.getProperty("licenseVRM")); //$NON-NLS-1$
		String date = p.getProperty("date"); //$NON-NLS-1$
		if (date != null) {
			// The raw date text is kept even when it does not parse. In that case the Calendar
			// stays unset and only a warning is logged.
			content.setDateTS(date);
			try {
				Calendar c = Calendar.getInstance();
				// The parse is lenient: out-of-range fields roll over instead of failing, and text
				// after the date is ignored.
				c.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(date)); //$NON-NLS-1$
				content.setDate(c);
			} catch (ParseException e) {
				logger.warn("Bad date in update package " + pkg + ": " + date); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		try {
			byte[] readme = unzip(pkg).get(README);
			if (readme != null) {
				content.setGroupDetail(parseReadme(new String(readme, StandardCharsets.UTF_8)));
			}
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read the update package " + pkg + ": " + e, e); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return content;
	}

	/**
	 * @param text a readme: lines {@code == heading | date} open a section, lines {@code * text} are its
	 *        enhancements, other lines are ignored
	 * @return the sections
	 */
	static List<ReadmeGroupDetail> parseReadme(String text) {
		List<ReadmeGroupDetail> groups = new ArrayList<>();
		ReadmeGroupDetail group = null;
		// Accepts both LF and CRLF line ends.
		for (String line : text.split("\r?\n")) { //$NON-NLS-1$
			String l = line.trim();
			if (l.startsWith("==")) { //$NON-NLS-1$
				group = new ReadmeGroupDetail();
				String heading = l.substring(2).trim();
				// The last bar splits off the date, so a heading may itself contain bars. "==
				// Fixes | part 2 | d" gives heading "Fixes | part 2" and date "d".
				int bar = heading.lastIndexOf('|');
				if (bar >= 0) {
					group.setDate(heading.substring(bar + 1).trim());
					heading = heading.substring(0, bar).trim();
				}
				group.setHeading(heading);
				group.setEnhancements(new ArrayList<>());
				groups.add(group);
			} else if (l.startsWith("*") && group != null) { //$NON-NLS-1$
				group.getEnhancements().add(l.substring(1).trim());
			}
		}
		return groups;
	}

	private static Map<String, byte[]> unzip(File zip) throws IOException {
		Map<String, byte[]> entries = new LinkedHashMap<>();
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
			ZipEntry e;
			while ((e = in.getNextEntry()) != null) {
				if (!e.isDirectory()) {
					// Entries are keyed by their full path in the zip, so a file inside a zip
					// folder is not found under its bare name. A later entry with the same name
					// replaces an earlier one.
					entries.put(e.getName(), in.readAllBytes());
				}
			}
		}
		return entries;
	}

	// ---------------------------------------------------------------- update server and settings

	private static String baseUrl() {
		String base = System.getProperty(URL_PROPERTY, DEFAULT_URL).trim();
		// Ensures exactly one trailing slash so that relative paths can be appended.
		return base.endsWith("/") ? base : base + '/'; //$NON-NLS-1$
	}

	private static String encode(String segment) {
		// URLEncoder encodes for forms and turns spaces into "+". Replacing that with %20 makes it
		// a path segment. A literal "+" was already encoded as %2B, so it is unaffected.
		return URLEncoder.encode(segment, StandardCharsets.UTF_8).replace("+", "%20"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private static byte[] fetch(String path) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(baseUrl() + path).openConnection();
		try {
			c.setConnectTimeout(TIMEOUT);
			c.setReadTimeout(TIMEOUT);
			c.setUseCaches(false);
			// Any code other than 200, for example 204 or 404, is a failure.
			int code = c.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code + " for " + path); //$NON-NLS-1$ //$NON-NLS-2$
			}
			try (InputStream in = c.getInputStream()) {
				ByteArrayOutputStream buf = new ByteArrayOutputStream();
				// The whole body is held in memory, including package zips.
				in.transferTo(buf);
				return buf.toByteArray();
			}
		} finally {
			// Runs also when the status check throws.
			c.disconnect();
		}
	}

	/**
	 * @return the licence release the administrator accepted, or null
	 */
	private String acceptedLicenseRelease() {
		BundleContext ctx = context;
		if (ctx == null) {
			return null;
		}
		// A tracker is opened for each call and closed in finally. getService gives null while no
		// ConfigurationAdmin is registered.
		ServiceTracker<ConfigurationAdmin, ConfigurationAdmin> st = new ServiceTracker<>(ctx, ConfigurationAdmin.class,
				null);
		st.open();
		try {
			ConfigurationAdmin cm = st.getService();
			if (cm == null) {
				return null;
			}
			// Only the first matching configuration is read. Any failure to read it counts as no
			// accepted licence.
			Configuration[] configs = cm.listConfigurations("(service.pid=" + LICENSE_PID + ")"); //$NON-NLS-1$ //$NON-NLS-2$
			if (configs == null || configs.length == 0) {
				return null;
			}
			Dictionary<String, Object> d = configs[0].getProperties();
			Object release = (d == null) ? null : d.get(LICENSE_RELEASE);
			return (release == null) ? null : release.toString();
		} catch (IOException | InvalidSyntaxException e) {
			logger.error("Cannot read the licence settings", e); //$NON-NLS-1$
			return null;
		} finally {
			st.close();
		}
	}

	/**
	 * DS activation.
	 *
	 * @param ctx the context of the bundle, for the licence settings
	 */
	protected void activate(BundleContext ctx) {
		context = ctx;
	}

	/**
	 * DS deactivation.
	 */
	protected void deactivate() {
		context = null;
	}

	@Override
	public String toString() {
		return "UpdateAdmin [server=" + baseUrl() + ", versions=" + versionFile + ", downloads=" + downloadDir + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}
}
