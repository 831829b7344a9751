/*
 * Keeps the discovery model in one relational database: scope sets with their address elements and
 * exclusions, credentials with their properties, anchor and gateway hosts, sensors and profiles,
 * discovery runs with sensor logs, inventory objects with archives of removed ones, and a table of
 * named settings. Most operations hand a Work lambda to read or write, which run it on the
 * connection that Database hands out while holding this object's lock. write wraps the work in a
 * transaction that commits when the work returns and rolls back when it throws. Private static
 * helpers take the open Connection, so one operation can chain many queries inside the same
 * transaction. open must run before any other call, and activate does this; longer tasks run as
 * StoreJob jobs that later call back into write or the synchronized maintenance methods.
 */
package com.ibm.servicestation.model.internal;

import com.ibm.servicestation.discovery.IDiscoveryServer;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.model.AccessEntry;
import com.ibm.servicestation.model.AddressSet;
import com.ibm.servicestation.model.Anchor;
import com.ibm.servicestation.model.DiscoveryProfile;
import com.ibm.servicestation.model.DiscoveryRun;
import com.ibm.servicestation.model.DiscoverySensor;
import com.ibm.servicestation.model.DiscoverySensorLog;
import com.ibm.servicestation.model.Gateway;
import com.ibm.servicestation.model.IDiscoveryRecorder;
import com.ibm.servicestation.model.IModelApi;
import com.ibm.servicestation.model.IModelApiAdmin;
import com.ibm.servicestation.model.InventoryCleanupArchive;
import com.ibm.servicestation.model.InventoryObject;
import com.ibm.servicestation.model.IpAddressScope;
import com.ibm.servicestation.model.IpNetworkScope;
import com.ibm.servicestation.model.IpRangeScope;
import com.ibm.servicestation.model.ModelApiException;
import com.ibm.servicestation.model.ResultsProperties;
import com.ibm.servicestation.model.ScopeElement;
import com.ibm.servicestation.model.ScopeSet;
import com.ibm.servicestation.model.ScopedHost;
import com.ibm.servicestation.model.SensorTimeout;
import com.ibm.servicestation.utils.Locations;

import java.io.File;
import java.lang.invoke.MethodHandles;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;

/**
 * The model store: scope sets, credentials, anchors, gateways, discovery runs and their sensor
 * logs, profiles and sensors, inventory objects and cleanup archives, all kept in an embedded H2
 * database in the workspace (folder {@value #FOLDER}). It is the program's {@link IModelApi},
 * {@link IModelApiAdmin} and {@link IDiscoveryRecorder}. All access to the database is
 * serialised on this object; every value reaches SQL as a statement parameter.
 */
public class ModelStore implements IModelApi, IModelApiAdmin, IDiscoveryRecorder {

	/**
	 * Static so that the static helpers, such as rollback, parseProperties and getIntSetting, can
	 * log as well.
	 */
	private static final Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	/** Folder of the workspace holding the database. */
	public static final String FOLDER = "model"; //$NON-NLS-1$

	/** PID of the model source this store is: the discovery manager embedded in the appliance. */
	public static final String EMBEDDED_SOURCE_PID = "com.ibm.servicestation.model.embedded"; //$NON-NLS-1$

	/** Name of the job clearing the inventory; the inventory summary looks for it. */
	static final String CLEAR_INVENTORY_JOB_NAME = "Clear Inventory Data"; //$NON-NLS-1$

	/**
	 * Plug-in id carried by every status that getStatus builds and by the error status of a failed
	 * StoreJob.
	 */
	private static final String PLUGIN_ID = "com.ibm.servicestation.model"; //$NON-NLS-1$

	/**
	 * Names of rows in the SETTING table: putSetting writes them and getSetting reads them by
	 * NAME. Where a reader passes a default, a missing row gives that default.
	 */
	private static final String SETTING_ANCHOR_PORT = "anchor.port"; //$NON-NLS-1$
	private static final String SETTING_SCOPE_SET_LIMIT = "scopeset.limit"; //$NON-NLS-1$
	/**
	 * Stored as lower-case true or false by updateLastModifiedTimeSetting, and read back with
	 * false as the default.
	 */
	private static final String SETTING_LAST_MODIFIED_TIME = "lastModifiedTime"; //$NON-NLS-1$
	/**
	 * Kept next to the flag. A null comment deletes this row, because putSetting removes a setting
	 * whose value is null.
	 */
	private static final String SETTING_LAST_MODIFIED_TIME_COMMENT = "lastModifiedTime.comment"; //$NON-NLS-1$
	/**
	 * Comma-separated class names used for cleanup. When unset, this and the clear list both read
	 * as the keys of Catalogue.DATASETS joined with commas.
	 */
	private static final String SETTING_CLEANUP_CLASSES = "inventory.cleanup.classes"; //$NON-NLS-1$
	/**
	 * Read by clearInventoryData when it is called, not when its job later runs.
	 */
	private static final String SETTING_CLEAR_CLASSES = "inventory.clear.classes"; //$NON-NLS-1$
	/**
	 * Read by getTransmissionRetryCount and getTransmissionRetryWaittime. A missing or non-numeric
	 * row gives 3 and 300.
	 */
	private static final String SETTING_RETRY_COUNT = "transmission.retry.count"; //$NON-NLS-1$
	private static final String SETTING_RETRY_WAIT = "transmission.retry.wait"; //$NON-NLS-1$
	/**
	 * PID of the model source this store is linked to. open fills it with EMBEDDED_SOURCE_PID when
	 * the row is missing, and setUnlinkedProviderPID can delete it.
	 */
	private static final String SETTING_LINKED_SOURCE = "source.linked"; //$NON-NLS-1$

	/**
	 * Returned by getAnchorPort when anchor.port is unset or not a number; setAnchorPort accepts
	 * only 1 to MAX_PORT.
	 */
	private static final int DEFAULT_ANCHOR_PORT = 8497;
	/**
	 * Value reported by getScopeSetLimit when scopeset.limit is unset or cannot be parsed as an
	 * integer.
	 */
	private static final int DEFAULT_SCOPE_SET_LIMIT = 2048;
	private static final int DEFAULT_RETRY_COUNT = 3;
	private static final int DEFAULT_RETRY_WAIT = 300;
	/**
	 * Highest TCP port number, used as the upper bound checked by setAnchorPort.
	 */
	private static final int MAX_PORT = 65535;
	/**
	 * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000. The 24L keeps this product, and
	 * later products with a day count, in long arithmetic.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

	/** Property names of credentials that hold a secret. */
	private static final Set<String> SECRETS = new LinkedHashSet<>(Arrays.asList("password", "privpassword", "communitystring")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	/**
	 * Created by open and closed by close. Every read, write, compact and analyze goes through it
	 * under this object's lock, so open must have run first.
	 */
	private Database db;
	/**
	 * Bundle context of the active component, cleared on deactivate. getStatus copies it into a
	 * local, so the null check and the service lookup use the same value.
	 */
	private BundleContext context;

	/**
	 * A unit of work on the open connection.
	 */
	private interface Work<T> {
		/**
		 * Runs inside read or write, which hold the store lock and turn a thrown SQLException into
		 * a ModelApiException. A ModelApiException thrown here reaches the caller unchanged, and
		 * under write it also rolls the transaction back.
		 */
		T run(Connection c) throws SQLException, ModelApiException;
	}

	// ------------------------------------------------------------------ life cycle

	/**
	 * Opens the store in the workspace.
	 */
	protected void activate(ComponentContext ctx) throws ModelApiException {
		// The context is kept before opening so getStatus can look up the discovery server. The
		// database lives in the model folder of the workspace.
		context = ctx.getBundleContext();
		open(new File(Locations.getWorkspace(), FOLDER));
	}

	/**
	 * Cancels the store's jobs and closes the database.
	 */
	protected void deactivate(ComponentContext ctx) {
		// Cancels every job whose belongsTo accepts this store, which covers each StoreJob, before
		// the database those jobs use is closed.
		Job.getJobManager().cancel(this);
		close();
		// Cleared after closing, which turns off the discovery-server check in getStatus.
		context = null;
	}

	/**
	 * Opens the store on a database folder: creates the tables, the catalogue of sensors and
	 * profiles, and ends the runs a previous process left running.
	 *
	 * @param folder the folder of the database
	 */
	synchronized void open(File folder) throws ModelApiException {
		// Replaces the database reference. The setup below then runs as one transaction, so a
		// failure rolls back the seeding and the run clean-up together.
		db = new Database(folder);
		write(c -> {
			// The catalogue is seeded only into an empty PROFILE table, so a store that already
			// holds profiles keeps its own rows on every later start.
			if (count(c, "SELECT COUNT(*) FROM PROFILE") == 0) { //$NON-NLS-1$
				seed(c);
			}
			// Only a missing row is filled, so a link to another source survives restarts. An
			// unlink by setUnlinkedProviderPID deletes the row, so the next open links the
			// embedded source again.
			if (getSetting(c, SETTING_LINKED_SOURCE) == null) {
				putSetting(c, SETTING_LINKED_SOURCE, EMBEDDED_SOURCE_PID);
			}
			// No run from an earlier process can still be running at start-up. Each run whose
			// status is not complete is therefore closed as complete, with a failed termination
			// and the current time as its end.
			try (PreparedStatement ps = c.prepareStatement(
					"UPDATE DISCOVERY_RUN SET STATUS = ?, TERMINATION = ?, END_TIME = ? WHERE STATUS <> ?")) { //$NON-NLS-1$
				ps.setInt(1, DiscoveryRun.STATUS_COMPLETE);
				ps.setInt(2, DiscoveryRun.TERMINATION_FAILED);
				ps.setLong(3, System.currentTimeMillis());
				ps.setInt(4, DiscoveryRun.STATUS_COMPLETE);
				int ended = ps.executeUpdate();
				if (ended > 0) {
					logger.warn(ended + " discovery runs left unfinished by the previous start are marked failed"); //$NON-NLS-1$
				}
			}
			return null;
		});
	}

	/**
	 * Closes the database.
	 */
	synchronized void close() {
		// Guards a close that comes before any open, when no Database exists yet.
		if (db != null) {
			db.close();
		}
	}

	/**
	 * MERGE keyed on NAME makes a sensor listed twice in Catalogue.SENSORS update its row rather
	 * than fail. Each row takes three catalogue values and leaves the fourth column NULL.
	 */
	private void seed(Connection c) throws SQLException {
		try (PreparedStatement ps = c.prepareStatement("MERGE INTO SENSOR KEY(NAME) VALUES (?, ?, ?, NULL)")) { //$NON-NLS-1$
			for (String[] sensor : Catalogue.SENSORS) {
				ps.setString(1, sensor[0]);
				ps.setString(2, sensor[1]);
				ps.setString(3, sensor[2]);
				ps.executeUpdate();
			}
		}
		// Profiles get SEQ 0, 1, 2... in the iteration order of Catalogue.PROFILES, and
		// getProfiles lists them by that SEQ.
		int seq = 0;
		for (Map.Entry<String, List<String>> profile : Catalogue.PROFILES.entrySet()) {
			// Each profile is stored as active with no display name, followed by one
			// PROFILE_SENSOR row for each sensor it lists.
			try (PreparedStatement ps = c.prepareStatement("INSERT INTO PROFILE VALUES (?, NULL, TRUE, ?)")) { //$NON-NLS-1$
				ps.setString(1, profile.getKey());
				ps.setInt(2, seq++);
				ps.executeUpdate();
			}
			try (PreparedStatement ps = c.prepareStatement("INSERT INTO PROFILE_SENSOR VALUES (?, ?)")) { //$NON-NLS-1$
				for (String sensor : profile.getValue()) {
					ps.setString(1, profile.getKey());
					ps.setString(2, sensor);
					ps.executeUpdate();
				}
			}
		}
	}

	/**
	 * Does not change auto-commit. It is synchronized on the store like write, so a read never
	 * overlaps a write.
	 */
	private synchronized <T> T read(Work<T> work) throws ModelApiException {
		try {
			return work.run(db.connection());
		} catch (SQLException e) {
			throw new ModelApiException("Model store failure: " + e.getMessage(), e); //$NON-NLS-1$
		}
	}

	/**
	 * Auto-commit is switched off for the whole work. A failure before the work starts is reported
	 * without touching any transaction.
	 */
	private synchronized <T> T write(Work<T> work) throws ModelApiException {
		Connection c;
		try {
			c = db.connection();
			c.setAutoCommit(false);
		} catch (SQLException e) {
			throw new ModelApiException("Model store failure: " + e.getMessage(), e); //$NON-NLS-1$
		}
		try {
			// Commits only when the work returns normally; its return value then passes through to
			// the caller.
			T result = work.run(c);
			c.commit();
			return result;
		} catch (SQLException e) {
			// Every failure the work can throw rolls back all of its statements, so a multi-step
			// change such as updateAccessEntry never lands half-done. SQL errors are wrapped, and
			// other exceptions are rethrown as they are.
			rollback(c);
			throw new ModelApiException("Model store failure: " + e.getMessage(), e); //$NON-NLS-1$
		} catch (ModelApiException | RuntimeException e) {
			rollback(c);
			throw e;
		} finally {
			// Auto-commit is restored in every case, so later reads run in auto-commit mode again.
			// A failure here is only logged, so it cannot hide the work's own result or exception.
			try {
				c.setAutoCommit(true);
			} catch (SQLException e) {
				logger.warn("Cannot restore auto-commit", e); //$NON-NLS-1$
			}
		}
	}

	/**
	 * A failing rollback is only logged, so the caller still sees the exception that caused it.
	 */
	private static void rollback(Connection c) {
		try {
			c.rollback();
		} catch (SQLException e) {
			logger.warn("Rollback failed", e); //$NON-NLS-1$
		}
	}

	// ------------------------------------------------------------------ scope sets

	@Override
	public ScopeSet addScopeSet(String name) throws ModelApiException {
		// Null, empty and whitespace-only names are refused before the database is touched.
		if (name == null || name.trim().isEmpty()) {
			throw new ModelApiException("A scope set needs a name"); //$NON-NLS-1$
		}
		return write(c -> {
			// The duplicate check looks at names only, since byPidFirst is false. A match throws
			// DUPLICATE_SCOPE_SET, and the transaction ends with nothing written.
			if (findScopeSetPid(c, name, false) != null) {
				throw new ModelApiException(ModelApiException.DUPLICATE_SCOPE_SET, "Scope set exists: " + name); //$NON-NLS-1$
			}
			// The returned set carries a new random PID, the name, enabled true and the same
			// timestamp as its row. It has no elements.
			ScopeSet set = new ScopeSet();
			set.setPid(newPid());
			set.setName(name);
			set.setEnabled(true);
			set.setLastModified(System.currentTimeMillis());
			try (PreparedStatement ps = c.prepareStatement("INSERT INTO SCOPE_SET VALUES (?, ?, NULL, TRUE, ?)")) { //$NON-NLS-1$
				ps.setString(1, set.getPid());
				ps.setString(2, name);
				ps.setLong(3, set.getLastModified());
				ps.executeUpdate();
			}
			logger.info("Scope set added: " + name); //$NON-NLS-1$
			return set;
		});
	}

	/**
	 * Identifies the set by its PID when it has one, otherwise by its name; either text is tried
	 * as a PID first, then as a name. Returns false for null, for an unknown set, or when no row
	 * was deleted.
	 */
	@Override
	public boolean deleteScopeSet(ScopeSet ss) throws ModelApiException {
		if (ss == null) {
			return false;
		}
		return write(c -> {
			String pid = findScopeSetPid(c, (ss.getPid() != null) ? ss.getPid() : ss.getName(), true);
			if (pid == null) {
				return false;
			}
			boolean deleted = update(c, "DELETE FROM SCOPE_SET WHERE PID = ?", pid) > 0; //$NON-NLS-1$
			if (deleted) {
				logger.info("Scope set deleted: " + ss); //$NON-NLS-1$
			}
			return deleted;
		});
	}

	@Override
	public ScopeSet getScopeSet(String scopesetId) throws ModelApiException {
		if (scopesetId == null) {
			return null;
		}
		return read(c -> {
			// The text may be a PID or a name. A set without elements comes back with null
			// elements, not an empty list, because loadScopeSet maps an empty list to null.
			String pid = findScopeSetPid(c, scopesetId, true);
			return (pid == null) ? null : loadScopeSet(c, pid, true);
		});
	}

	@Override
	public ScopeSet getScopeSetUserThread(String scopesetId) throws ModelApiException {
		// Delegates to getScopeSet; the store has no separate path for user threads, and the other
		// UserThread variants delegate in the same way.
		return getScopeSet(scopesetId);
	}

	@Override
	public List<ScopeSet> getScopeSets(boolean includeElements) throws ModelApiException {
		// All PIDs are collected and the result set is closed first. Each set is then loaded by
		// PID with its own queries, in name order, with elements only when includeElements is
		// true.
		return read(c -> {
			List<ScopeSet> sets = new ArrayList<>();
			try (PreparedStatement ps = c.prepareStatement("SELECT PID FROM SCOPE_SET ORDER BY NAME"); //$NON-NLS-1$
					ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					sets.add(new ScopeSet());
					sets.get(sets.size() - 1).setPid(rs.getString(1));
				}
			}
			List<ScopeSet> loaded = new ArrayList<>(sets.size());
			for (ScopeSet set : sets) {
				loaded.add(loadScopeSet(c, set.getPid(), includeElements));
			}
			return loaded;
		});
	}

	@Override
	public List<ScopeSet> getScopeSetsUserThread(boolean includeElements) throws ModelApiException {
		return getScopeSets(includeElements);
	}

	@Override
	public String getJsonScopeSetList() throws ModelApiException {
		// Builds a JSON array of objects with guid (the PID), name, displayName, enabled and
		// lastModified. Elements are never loaded for this list.
		JSONArray array = new JSONArray();
		try {
			for (ScopeSet set : getScopeSets(false)) {
				JSONObject json = new JSONObject();
				json.put("guid", set.getPid()); //$NON-NLS-1$
				json.put("name", set.getName()); //$NON-NLS-1$
				json.put("displayName", set.getDisplayName()); //$NON-NLS-1$
				json.put("enabled", set.isEnabled()); //$NON-NLS-1$
				json.put("lastModified", set.getLastModified()); //$NON-NLS-1$
				array.add(json);
			}
		} catch (JSONException e) {
			throw new ModelApiException("Cannot list the scope sets", e); //$NON-NLS-1$
		}
		return array.toString();
	}

	@Override
	public int getScopeSetLimit() throws ModelApiException {
		return read(c -> getIntSetting(c, SETTING_SCOPE_SET_LIMIT, DEFAULT_SCOPE_SET_LIMIT));
	}

	@Override
	public boolean toggleScopeSetStatus(String nameOrPid, String scopeSetPid, boolean activeStatus) throws ModelApiException {
		// scopeSetPid wins when it is given; otherwise nameOrPid is looked up as a PID, then as a
		// name. Enabling and disabling both update LAST_MODIFIED, and the result is false when no
		// set matches.
		return write(c -> {
			String setPid = findScopeSetPid(c, (scopeSetPid != null) ? scopeSetPid : nameOrPid, true);
			if (setPid == null) {
				return false;
			}
			try (PreparedStatement ps = c.prepareStatement("UPDATE SCOPE_SET SET ENABLED = ?, LAST_MODIFIED = ? WHERE PID = ?")) { //$NON-NLS-1$
				ps.setBoolean(1, activeStatus);
				ps.setLong(2, System.currentTimeMillis());
				ps.setString(3, setPid);
				return ps.executeUpdate() > 0;
			}
		});
	}

	/**
	 * @param byPidFirst true to look the text up as a PID first, then as a name; false to look
	 *                   it up as a name only
	 * @return the PID of the set, or null
	 */
	private static String findScopeSetPid(Connection c, String pidOrName, boolean byPidFirst) throws SQLException {
		// A null text finds nothing.
		if (pidOrName == null) {
			return null;
		}
		// With byPidFirst, a text that is the PID of one set and the name of another resolves to
		// the set with that PID.
		if (byPidFirst) {
			String pid = queryString(c, "SELECT PID FROM SCOPE_SET WHERE PID = ?", pidOrName); //$NON-NLS-1$
			if (pid != null) {
				return pid;
			}
		}
		return queryString(c, "SELECT PID FROM SCOPE_SET WHERE NAME = ?", pidOrName); //$NON-NLS-1$
	}

	/**
	 * Reads the row by PID and returns null when it is gone. Elements are added only on request,
	 * and an empty element list is stored as null.
	 */
	private static ScopeSet loadScopeSet(Connection c, String pid, boolean withElements) throws SQLException {
		ScopeSet set = null;
		try (PreparedStatement ps = c.prepareStatement("SELECT NAME, DISPLAY_NAME, ENABLED, LAST_MODIFIED FROM SCOPE_SET WHERE PID = ?")) { //$NON-NLS-1$
			ps.setString(1, pid);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					set = new ScopeSet();
					set.setPid(pid);
					set.setName(rs.getString(1));
					set.setDisplayName(rs.getString(2));
					set.setEnabled(rs.getBoolean(3));
					set.setLastModified(rs.getLong(4));
				}
			}
		}
		if (set != null && withElements) {
			List<ScopeElement> elements = loadElements(c, pid);
			set.setScopeElements(elements.isEmpty() ? null : elements);
		}
		return set;
	}

	/**
	 * @return a reference to a scope set: the set without its elements, or a reference marked
	 *         missing when no set has the PID; null for a null PID
	 */
	private static ScopeSet reference(Connection c, String pid) throws SQLException {
		if (pid == null) {
			return null;
		}
		// For a PID that no longer matches a set, the returned object uses the PID as its name and
		// is flagged missing, so callers still get a non-null restriction.
		ScopeSet set = loadScopeSet(c, pid, false);
		if (set == null) {
			set = new ScopeSet();
			set.setPid(pid);
			set.setName(pid);
			set.setMissing(true);
		}
		return set;
	}

	/**
	 * Only updates LAST_MODIFIED. Every change to a set's elements calls it, so the set's
	 * timestamp follows its content.
	 */
	private static void touchScopeSet(Connection c, String pid) throws SQLException {
		try (PreparedStatement ps = c.prepareStatement("UPDATE SCOPE_SET SET LAST_MODIFIED = ? WHERE PID = ?")) { //$NON-NLS-1$
			ps.setLong(1, System.currentTimeMillis());
			ps.setString(2, pid);
			ps.executeUpdate();
		}
	}

	// ------------------------------------------------------------------ scope elements

	@Override
	public void addScopeElement(String ssPid, ScopeElement se) throws ModelApiException {
		// Same as the three-argument form with no exclusions.
		addScopeElement(ssPid, se, null);
	}

	@Override
	public void addScopeElement(String ssPid, ScopeElement se, List<ScopeElement> exclusions) throws ModelApiException {
		write(c -> {
			// Steps run in one transaction: resolve the set (an unknown set throws UNKNOWN_SCOPE),
			// validate, reject a scope already present by isSameScope with DUPLICATE_SCOPE,
			// insert, then touch the set.
			String setPid = requireScopeSet(c, ssPid);
			checkElement(se, exclusions);
			for (ScopeElement existing : loadElements(c, setPid)) {
				if (existing.isSameScope(se)) {
					throw new ModelApiException(ModelApiException.DUPLICATE_SCOPE, "Scope exists in the scope set: " + se.toExternalForm()); //$NON-NLS-1$
				}
			}
			// Assigns new PIDs to the element and to each exclusion and records the set PID on
			// them, so the caller's objects are changed.
			insertElement(c, setPid, se, exclusions);
			touchScopeSet(c, setPid);
			return null;
		});
	}

	@Override
	public void addScopeElementUserThread(String ssPid, ScopeElement se, List<ScopeElement> exclusions) throws ModelApiException {
		addScopeElement(ssPid, se, exclusions);
	}

	@Override
	public void updateScopeElement(String ssPid, ScopeElement se, List<ScopeElement> exclusions) throws ModelApiException {
		write(c -> {
			// The element must be a top-level row (PARENT_PID null) of the resolved set. A null
			// element, a null PID, an exclusion's PID or an element of another set all give
			// UNKNOWN_SCOPE, because storedSet is then null or a different PID.
			String setPid = requireScopeSet(c, ssPid);
			String storedSet = (se == null || se.getPid() == null) ? null
					: queryString(c, "SELECT SET_PID FROM SCOPE_ELEMENT WHERE PID = ? AND PARENT_PID IS NULL", se.getPid()); //$NON-NLS-1$
			if (!setPid.equals(storedSet)) {
				throw new ModelApiException(ModelApiException.UNKNOWN_SCOPE, "No such scope in the scope set: " + ((se == null) ? null : se.getPid())); //$NON-NLS-1$
			}
			checkElement(se, exclusions);
			// The duplicate check skips the element itself, so saving an element unchanged is
			// allowed.
			for (ScopeElement existing : loadElements(c, setPid)) {
				if (!existing.getPid().equals(se.getPid()) && existing.isSameScope(se)) {
					throw new ModelApiException(ModelApiException.DUPLICATE_SCOPE, "Scope exists in the scope set: " + se.toExternalForm()); //$NON-NLS-1$
				}
			}
			// Old exclusions are deleted first, and the new ones are inserted after the row
			// update, each with a new PID. The element keeps its PID, while its type and addresses
			// may change.
			update(c, "DELETE FROM SCOPE_ELEMENT WHERE PARENT_PID = ?", se.getPid()); //$NON-NLS-1$
			String[] fields = fieldsOf(se);
			try (PreparedStatement ps = c.prepareStatement(
					"UPDATE SCOPE_ELEMENT SET TYPE = ?, NAME = ?, DISPLAY_NAME = ?, ADDRESS = ?, ADDRESS2 = ? WHERE PID = ?")) { //$NON-NLS-1$
				ps.setInt(1, se.getType());
				ps.setString(2, se.getName());
				ps.setString(3, storedDisplayName(se));
				ps.setString(4, fields[0]);
				ps.setString(5, fields[1]);
				ps.setString(6, se.getPid());
				ps.executeUpdate();
			}
			insertExclusions(c, setPid, se.getPid(), exclusions);
			se.setScopeSetPid(setPid);
			touchScopeSet(c, setPid);
			return null;
		});
	}

	@Override
	public boolean deleteScopeElement(ScopeElement se) throws ModelApiException {
		if (se == null || se.getPid() == null) {
			return false;
		}
		// Deletes any row with the PID, whether a top-level element or an exclusion, and touches
		// its set. A null or unknown PID gives false.
		return write(c -> {
			String setPid = queryString(c, "SELECT SET_PID FROM SCOPE_ELEMENT WHERE PID = ?", se.getPid()); //$NON-NLS-1$
			if (setPid == null) {
				return false;
			}
			update(c, "DELETE FROM SCOPE_ELEMENT WHERE PID = ?", se.getPid()); //$NON-NLS-1$
			touchScopeSet(c, setPid);
			return true;
		});
	}

	@Override
	public ScopeElement getScopeElement(String scopeId) throws ModelApiException {
		if (scopeId == null) {
			return null;
		}
		return read(c -> {
			ScopeElement element = null;
			try (PreparedStatement ps = c.prepareStatement(
					"SELECT PID, SET_PID, TYPE, NAME, DISPLAY_NAME, ADDRESS, ADDRESS2 FROM SCOPE_ELEMENT WHERE PID = ?")) { //$NON-NLS-1$
				ps.setString(1, scopeId);
				try (ResultSet rs = ps.executeQuery()) {
					if (rs.next()) {
						element = toElement(rs);
					}
				}
			}
			if (element != null) {
				element.setExclusions(loadExclusions(c, element.getPid()));
			}
			return element;
		});
	}

	@Override
	public ScopeElement getScopeElementUserThread(String pid) throws ModelApiException {
		return getScopeElement(pid);
	}

	@Override
	public void importScopeElements(String scopesetPid, List<ScopeElement> elements) throws ModelApiException {
		write(c -> {
			String setPid = requireScopeSet(c, scopesetPid);
			// Replaces the content: every row of the set is deleted, then the list is added
			// through appendElements, which skips invalid and duplicate entries.
			update(c, "DELETE FROM SCOPE_ELEMENT WHERE SET_PID = ?", setPid); //$NON-NLS-1$
			appendElements(c, setPid, elements);
			touchScopeSet(c, setPid);
			return null;
		});
	}

	@Override
	public void importScopeElementsAppend(String scopesetPid, List<ScopeElement> elements) throws ModelApiException {
		write(c -> {
			String setPid = requireScopeSet(c, scopesetPid);
			// Keeps the existing elements; new ones that match an existing scope are skipped.
			appendElements(c, setPid, elements);
			touchScopeSet(c, setPid);
			return null;
		});
	}

	@Override
	public void importScopeElementsAppendUserThread(String scopesetPid, List<ScopeElement> elements) throws ModelApiException {
		importScopeElementsAppend(scopesetPid, elements);
	}

	@Override
	public void pruneScopeElements(String scopesetPid) throws ModelApiException {
		write(c -> {
			String setPid = requireScopeSet(c, scopesetPid);
			// Removes every element and exclusion row of the set but keeps the set itself.
			update(c, "DELETE FROM SCOPE_ELEMENT WHERE SET_PID = ?", setPid); //$NON-NLS-1$
			touchScopeSet(c, setPid);
			return null;
		});
	}

	@Override
	public void pruneScopeElementsUserThread(String scopesetPid) throws ModelApiException {
		pruneScopeElements(scopesetPid);
	}

	@Override
	public void moveScopes(List<String> scopeElementPids, String sourceScopeSetPid, String targetScopeSetPid) throws ModelApiException {
		write(c -> {
			// Both sets must exist. Every PID must name a top-level element of the source, or
			// UNKNOWN_SCOPE is thrown; when the sets differ, none may match a target element, or
			// DUPLICATE_SCOPE is thrown. All checks finish before any row moves.
			String source = requireScopeSet(c, sourceScopeSetPid);
			String target = requireScopeSet(c, targetScopeSetPid);
			Map<String, ScopeElement> sourceElements = new HashMap<>();
			for (ScopeElement element : loadElements(c, source)) {
				sourceElements.put(element.getPid(), element);
			}
			List<ScopeElement> targetElements = loadElements(c, target);
			List<ScopeElement> moving = new ArrayList<>();
			for (String pid : scopeElementPids) {
				ScopeElement element = sourceElements.get(pid);
				if (element == null) {
					throw new ModelApiException(ModelApiException.UNKNOWN_SCOPE, "No such scope in the source scope set: " + pid); //$NON-NLS-1$
				}
				// Moving within the same set skips the duplicate check, since every element would
				// match itself.
				if (!source.equals(target)) {
					for (ScopeElement existing : targetElements) {
						if (existing.isSameScope(element)) {
							throw new ModelApiException(ModelApiException.DUPLICATE_SCOPE, "Scope exists in the target scope set: " //$NON-NLS-1$
									+ element.toExternalForm());
						}
					}
				}
				moving.add(element);
			}
			for (ScopeElement element : moving) {
				// The WHERE clause takes the element and every exclusion whose PARENT_PID is that
				// element, so exclusions follow their element into the target set.
				try (PreparedStatement ps = c.prepareStatement("UPDATE SCOPE_ELEMENT SET SET_PID = ? WHERE PID = ? OR PARENT_PID = ?")) { //$NON-NLS-1$
					ps.setString(1, target);
					ps.setString(2, element.getPid());
					ps.setString(3, element.getPid());
					ps.executeUpdate();
				}
			}
			touchScopeSet(c, source);
			touchScopeSet(c, target);
			return null;
		});
	}

	/**
	 * Resolves a PID or a name, PID first. An unknown set throws UNKNOWN_SCOPE, which aborts the
	 * enclosing write.
	 */
	private static String requireScopeSet(Connection c, String pidOrName) throws SQLException, ModelApiException {
		String pid = findScopeSetPid(c, pidOrName, true);
		if (pid == null) {
			throw new ModelApiException(ModelApiException.UNKNOWN_SCOPE, "No such scope set: " + pidOrName); //$NON-NLS-1$
		}
		return pid;
	}

	/**
	 * The rules of an element and its exclusions: all must be valid, only ranges and networks
	 * have exclusions, and each exclusion must take out some of the element's addresses.
	 */
	static void checkElement(ScopeElement se, List<ScopeElement> exclusions) throws ModelApiException {
		// A null or invalid element is refused first, even when no exclusions are given.
		if (se == null || !se.isValid()) {
			throw new ModelApiException("Not a valid scope: " + ((se == null) ? null : se.toExternalForm())); //$NON-NLS-1$
		}
		if (exclusions == null || exclusions.isEmpty()) {
			return;
		}
		// Exclusions on a single address are refused; ranges and networks go on to the overlap
		// check.
		if (se instanceof IpAddressScope) {
			throw new ModelApiException("A single address has no exclusions: " + se.toExternalForm()); //$NON-NLS-1$
		}
		// The element's coverage is computed once. Each exclusion must be valid and must overlap
		// that coverage according to AddressSet.overlaps, and the first failure throws with the
		// exclusion in the message.
		AddressSet covered = AddressSet.covering(se);
		for (ScopeElement exclusion : exclusions) {
			if (exclusion == null || !exclusion.isValid()) {
				throw new ModelApiException("Not a valid exclusion: " + ((exclusion == null) ? null : exclusion.toExternalForm())); //$NON-NLS-1$
			}
			if (!covered.overlaps(AddressSet.covering(exclusion))) {
				throw new ModelApiException("The exclusion " + exclusion.toExternalForm() + " is outside of " + se.toExternalForm()); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}

	/**
	 * Adds the elements that are valid and not yet in the set (nor earlier in the list).
	 */
	private void appendElements(Connection c, String setPid, List<ScopeElement> elements) throws SQLException {
		// A null list adds nothing. Unlike checkElement, problems here are skipped rather than
		// thrown, so one bad entry does not abort the import.
		if (elements == null) {
			return;
		}
		// present grows with each inserted element, so when two equal scopes appear in the same
		// list, the second is dropped as a duplicate.
		List<ScopeElement> present = loadElements(c, setPid);
		for (ScopeElement element : elements) {
			if (element == null || !element.isValid()) {
				logger.warn("Invalid scope not imported: " + element); //$NON-NLS-1$
				continue;
			}
			boolean duplicate = false;
			for (ScopeElement existing : present) {
				// Once a match is found, || skips the remaining isSameScope calls.
				duplicate = duplicate || existing.isSameScope(element);
			}
			if (!duplicate) {
				// Exclusions that are invalid or do not overlap the element are dropped without a
				// message, and a single address is inserted with no exclusions at all.
				List<ScopeElement> exclusions = new ArrayList<>();
				for (ScopeElement exclusion : element.getExclusions()) {
					if (exclusion.isValid() && AddressSet.covering(element).overlaps(AddressSet.covering(exclusion))) {
						exclusions.add(exclusion);
					}
				}
				insertElement(c, setPid, element, (element instanceof IpAddressScope) ? null : exclusions);
				present.add(element);
			}
		}
	}

	/**
	 * Gives the element a new PID and inserts it as a top-level row with no parent. Its exclusions
	 * follow, with the element as parent, and the given list, possibly null, is then set as its
	 * exclusions.
	 */
	private void insertElement(Connection c, String setPid, ScopeElement se, List<ScopeElement> exclusions) throws SQLException {
		se.setPid(newPid());
		se.setScopeSetPid(setPid);
		insertRow(c, setPid, null, se);
		insertExclusions(c, setPid, se.getPid(), exclusions);
		se.setExclusions(exclusions);
	}

	/**
	 * Each exclusion gets a new PID and the set PID and is stored with the parent PID. A null list
	 * writes nothing.
	 */
	private void insertExclusions(Connection c, String setPid, String parentPid, List<ScopeElement> exclusions) throws SQLException {
		if (exclusions != null) {
			for (ScopeElement exclusion : exclusions) {
				exclusion.setPid(newPid());
				exclusion.setScopeSetPid(setPid);
				insertRow(c, setPid, parentPid, exclusion);
			}
		}
	}

	/**
	 * SEQ is computed inside the INSERT as one more than the largest SEQ in the whole table, or 1
	 * when the table is empty, so SEQ follows insertion order across all sets. Under the store
	 * lock, inserts from this store run one after another.
	 */
	private static void insertRow(Connection c, String setPid, String parentPid, ScopeElement se) throws SQLException {
		String[] fields = fieldsOf(se);
		try (PreparedStatement ps = c.prepareStatement("INSERT INTO SCOPE_ELEMENT VALUES (?, ?, ?, ?, ?, ?, ?, ?, " //$NON-NLS-1$
				+ "(SELECT COALESCE(MAX(SEQ), 0) + 1 FROM SCOPE_ELEMENT))")) { //$NON-NLS-1$
			ps.setString(1, se.getPid());
			ps.setString(2, setPid);
			ps.setString(3, parentPid);
			ps.setInt(4, se.getType());
			ps.setString(5, se.getName());
			ps.setString(6, storedDisplayName(se));
			ps.setString(7, fields[0]);
			ps.setString(8, fields[1]);
			ps.executeUpdate();
		}
	}

	/**
	 * @return the display name to store: only one set apart from the name and the addresses
	 */
	private static String storedDisplayName(ScopeElement se) {
		// A display name equal to the name or to the element's external form is stored as null, so
		// only a distinct label is kept.
		String display = se.getDisplayName();
		if (display == null || display.equals(se.getName()) || display.equals(se.toExternalForm())) {
			return null;
		}
		return display;
	}

	/**
	 * @return the two address columns of an element
	 */
	private static String[] fieldsOf(ScopeElement se) {
		// Ranges store start and end, and networks store address and mask. Any other element is
		// taken as a single address with the second column null; toElement reverses this by TYPE.
		if (se instanceof IpRangeScope) {
			return new String[] { ((IpRangeScope) se).getStart(), ((IpRangeScope) se).getEnd() };
		}
		if (se instanceof IpNetworkScope) {
			return new String[] { ((IpNetworkScope) se).getIpAddress(), ((IpNetworkScope) se).getSubnetMask() };
		}
		return new String[] { ((IpAddressScope) se).getIpAddress(), null };
	}

	/**
	 * Expects the columns in the order PID, SET_PID, TYPE, NAME, DISPLAY_NAME, ADDRESS, ADDRESS2.
	 * TYPE_RANGE and TYPE_NETWORK build those classes, and any other TYPE builds a single address.
	 */
	private static ScopeElement toElement(ResultSet rs) throws SQLException {
		int type = rs.getInt(3);
		ScopeElement element;
		if (type == ScopeElement.TYPE_RANGE) {
			IpRangeScope range = new IpRangeScope();
			range.setStart(rs.getString(6));
			range.setEnd(rs.getString(7));
			element = range;
		} else if (type == ScopeElement.TYPE_NETWORK) {
			IpNetworkScope network = new IpNetworkScope();
			network.setIpAddress(rs.getString(6));
			network.setSubnetMask(rs.getString(7));
			element = network;
		} else {
			IpAddressScope address = new IpAddressScope();
			address.setIpAddress(rs.getString(6));
			element = address;
		}
		element.setPid(rs.getString(1));
		element.setScopeSetPid(rs.getString(2));
		element.setName(rs.getString(4));
		element.setDisplayName(rs.getString(5));
		return element;
	}

	/**
	 * @return the elements of a set with their exclusions, ordered by address
	 */
	private static List<ScopeElement> loadElements(Connection c, String setPid) throws SQLException {
		List<ScopeElement> elements = new ArrayList<>();
		Map<String, List<ScopeElement>> exclusions = new HashMap<>();
		// One query reads the elements and exclusions of the set together. Rows with a PARENT_PID
		// are grouped under that parent, and the rest become top-level elements.
		try (PreparedStatement ps = c.prepareStatement(
				"SELECT PID, SET_PID, TYPE, NAME, DISPLAY_NAME, ADDRESS, ADDRESS2, PARENT_PID FROM SCOPE_ELEMENT WHERE SET_PID = ? ORDER BY SEQ")) { //$NON-NLS-1$
			ps.setString(1, setPid);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					ScopeElement element = toElement(rs);
					String parent = rs.getString(8);
					if (parent == null) {
						elements.add(element);
					} else {
						exclusions.computeIfAbsent(parent, k -> new ArrayList<>()).add(element);
					}
				}
			}
		}
		// Every element gets a list, empty when it has no exclusions. Both levels are then sorted
		// by address; List.sort is stable, so equal addresses keep their SEQ order.
		for (ScopeElement element : elements) {
			List<ScopeElement> own = exclusions.getOrDefault(element.getPid(), Collections.emptyList());
			own.sort(ScopeElement.OrderByAddress);
			element.setExclusions(own);
		}
		elements.sort(ScopeElement.OrderByAddress);
		return elements;
	}

	/**
	 * Exclusions of one element, found by parent PID alone and sorted by address.
	 */
	private static List<ScopeElement> loadExclusions(Connection c, String parentPid) throws SQLException {
		List<ScopeElement> exclusions = new ArrayList<>();
		try (PreparedStatement ps = c.prepareStatement(
				"SELECT PID, SET_PID, TYPE, NAME, DISPLAY_NAME, ADDRESS, ADDRESS2 FROM SCOPE_ELEMENT WHERE PARENT_PID = ?")) { //$NON-NLS-1$
			ps.setString(1, parentPid);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					exclusions.add(toElement(rs));
				}
			}
		}
		exclusions.sort(ScopeElement.OrderByAddress);
		return exclusions;
	}

	// ------------------------------------------------------------------ access entries

	@Override
	public void addAccessEntry(AccessEntry ae) throws ModelApiException {
		// Name and authenticator class are checked before any database access.
		checkAccessEntry(ae);
		write(c -> {
			// Uniqueness covers the pair of authenticator class and name, so the same name may
			// appear under two classes.
			if (findAccessEntryPid(c, ae.getAuthClassName(), ae.getName()) != null) {
				throw new ModelApiException(ModelApiException.DUPLICATE_ACCESS_ENTRY, "Credential exists: " + ae.getName()); //$NON-NLS-1$
			}
			// the pid encodes "<id>-<name>", which the older credentials page decodes for its message
			String pid = Base64.getUrlEncoder().encodeToString((newPid().replace("-", "") + "-" + ae.getName()) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					.getBytes(StandardCharsets.UTF_8));
			// New entries go last: with three stored entries, the new one gets order 4.
			int order = count(c, "SELECT COUNT(*) FROM ACCESS_ENTRY") + 1; //$NON-NLS-1$
			// A positive last-changed time from the caller is kept; otherwise the current time is
			// recorded.
			long changed = (ae.getPasswordLastchanged() > 0) ? ae.getPasswordLastchanged() : System.currentTimeMillis();
			try (PreparedStatement ps = c.prepareStatement("INSERT INTO ACCESS_ENTRY VALUES (?, ?, ?, ?, ?, ?, ?)")) { //$NON-NLS-1$
				// The stored PID is the URL-safe Base64 of the UUID without hyphens (32 hex
				// digits), a hyphen and the name. After decoding, the first hyphen therefore
				// always ends the id part.
				ps.setString(1, pid);
				ps.setString(2, ae.getName());
				ps.setString(3, storedDisplayName(ae));
				ps.setString(4, ae.getAuthClassName());
				ps.setInt(5, order);
				ps.setString(6, ae.getScopeRestrictionPid());
				ps.setLong(7, changed);
				ps.executeUpdate();
			}
			// Properties go to ACCESS_PROPERTY in map order, and null values are skipped.
			writeProperties(c, pid, ae.getProperties());
			// PID, order and change time are written back into the caller's entry only after all
			// inserts have succeeded.
			ae.setPid(pid);
			ae.setOrder(order);
			ae.setPasswordLastchanged(changed);
			logger.info("Credential added: " + ae); //$NON-NLS-1$
			return null;
		});
	}

	@Override
	public void addAccessEntryUserThread(AccessEntry ae) throws ModelApiException {
		addAccessEntry(ae);
	}

	/**
	 * Replaces the stored entry. An order different from the stored one moves the entry to
	 * that position (the entries in between shift by one). A secret property left blank by an
	 * update that did not change the secret (password last changed -1) keeps its stored value.
	 */
	@Override
	public boolean updateAccessEntry(AccessEntry entry) throws ModelApiException {
		// Same name and class checks as addAccessEntry; an entry without a PID is reported as not
		// updated.
		checkAccessEntry(entry);
		if (entry.getPid() == null) {
			return false;
		}
		return write(c -> {
			// False when no row has the PID. A different entry with the same class and name throws
			// DUPLICATE_ACCESS_ENTRY.
			AccessEntry stored = loadAccessEntry(c, entry.getPid());
			if (stored == null) {
				return false;
			}
			String other = findAccessEntryPid(c, entry.getAuthClassName(), entry.getName());
			if (other != null && !other.equals(entry.getPid())) {
				throw new ModelApiException(ModelApiException.DUPLICATE_ACCESS_ENTRY, "Credential exists: " + entry.getName()); //$NON-NLS-1$
			}
			// A copy of the given properties, so restoring stored secrets does not change the
			// caller's map.
			Map<String, Object> properties = new LinkedHashMap<>(entry.getProperties());
			boolean secretUnchanged = entry.getPasswordLastchanged() == -1;
			if (secretUnchanged) {
				for (String secret : SECRETS) {
					Object value = properties.get(secret);
					// A secret counts as blank when it is null or whitespace, and it takes the
					// stored value only if one was stored. Otherwise a null stays null and
					// writeProperties skips it, while blank text is stored as it is.
					if ((value == null || value.toString().trim().isEmpty()) && stored.getProperties().containsKey(secret)) {
						properties.put(secret, stored.getProperties().get(secret));
					}
				}
			}
			// A value of -1 or 0 keeps the stored change time, while any positive value replaces
			// it.
			long changed = (entry.getPasswordLastchanged() > 0) ? entry.getPasswordLastchanged() : stored.getPasswordLastchanged();
			try (PreparedStatement ps = c.prepareStatement(
					"UPDATE ACCESS_ENTRY SET NAME = ?, DISPLAY_NAME = ?, AUTH_CLASS = ?, SCOPE_SET_PID = ?, PASSWORD_CHANGED = ? WHERE PID = ?")) { //$NON-NLS-1$
				ps.setString(1, entry.getName());
				ps.setString(2, storedDisplayName(entry));
				ps.setString(3, entry.getAuthClassName());
				ps.setString(4, entry.getScopeRestrictionPid());
				ps.setLong(5, changed);
				ps.setString(6, entry.getPid());
				ps.executeUpdate();
			}
			// All properties are replaced: the old rows are deleted and the merged map is written
			// with SEQ starting from 0.
			update(c, "DELETE FROM ACCESS_PROPERTY WHERE ENTRY_PID = ?", entry.getPid()); //$NON-NLS-1$
			writeProperties(c, entry.getPid(), properties);
			// Reordering comes last, after the row update, so moveAccessEntry renumbers every
			// entry 1..n around the new position.
			if (entry.getOrder() != stored.getOrder()) {
				moveAccessEntry(c, entry.getPid(), entry.getOrder());
			}
			return true;
		});
	}

	@Override
	public boolean deleteAccessEntry(AccessEntry ae) throws ModelApiException {
		if (ae == null || ae.getPid() == null) {
			return false;
		}
		return write(c -> {
			// Only the PID identifies the entry. After a delete, the remaining entries are
			// renumbered 1..n, so no gap is left in the order.
			boolean deleted = update(c, "DELETE FROM ACCESS_ENTRY WHERE PID = ?", ae.getPid()) > 0; //$NON-NLS-1$
			if (deleted) {
				renumberAccessEntries(c, orderedAccessEntryPids(c));
				logger.info("Credential deleted: " + ae.getName()); //$NON-NLS-1$
			}
			return deleted;
		});
	}

	@Override
	public boolean deleteAccessEntryUserThread(AccessEntry entry) throws ModelApiException {
		return deleteAccessEntry(entry);
	}

	@Override
	public List<AccessEntry> getAccessEntries() throws ModelApiException {
		return read(c -> {
			List<AccessEntry> entries = new ArrayList<>();
			// Order is ORD, then name. Each entry is loaded with its properties and its scope
			// restriction.
			for (String pid : orderedAccessEntryPids(c)) {
				entries.add(loadAccessEntry(c, pid));
			}
			return entries;
		});
	}

	@Override
	public List<AccessEntry> getAccessEntriesUserThread() throws ModelApiException {
		return getAccessEntries();
	}

	@Override
	public AccessEntry getAccessEntry(String pid) throws ModelApiException {
		// A null PID gives null without any query.
		return (pid == null) ? null : read(c -> loadAccessEntry(c, pid));
	}

	@Override
	public AccessEntry getAccessEntry(String credentialClass, String credentialKey) throws ModelApiException {
		// Looks the entry up by class and name, the same pair that addAccessEntry keeps unique.
		return read(c -> {
			String pid = findAccessEntryPid(c, credentialClass, credentialKey);
			return (pid == null) ? null : loadAccessEntry(c, pid);
		});
	}

	private static void checkAccessEntry(AccessEntry ae) throws ModelApiException {
		// Names and classes that hold only whitespace count as missing.
		if (ae == null || ae.getName() == null || ae.getName().trim().isEmpty()) {
			throw new ModelApiException("A credential needs a name"); //$NON-NLS-1$
		}
		if (ae.getAuthClassName() == null || ae.getAuthClassName().trim().isEmpty()) {
			throw new ModelApiException("A credential needs an authenticator class: " + ae.getName()); //$NON-NLS-1$
		}
	}

	private static String storedDisplayName(AccessEntry ae) {
		String display = ae.getDisplayName();
		// A display name equal to the name is stored as null.
		return (display == null || display.equals(ae.getName())) ? null : display;
	}

	private static String findAccessEntryPid(Connection c, String authClass, String name) throws SQLException {
		try (PreparedStatement ps = c.prepareStatement("SELECT PID FROM ACCESS_ENTRY WHERE AUTH_CLASS = ? AND NAME = ?")) { //$NON-NLS-1$
			ps.setString(1, authClass);
			ps.setString(2, name);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}

	/**
	 * Names break ties between equal ORD values, so renumbering always starts from the same order.
	 */
	private static List<String> orderedAccessEntryPids(Connection c) throws SQLException {
		List<String> pids = new ArrayList<>();
		try (PreparedStatement ps = c.prepareStatement("SELECT PID FROM ACCESS_ENTRY ORDER BY ORD, NAME"); //$NON-NLS-1$
				ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				pids.add(rs.getString(1));
			}
		}
		return pids;
	}

	/**
	 * Moves an entry to a position (1 for the first; out of range goes to the nearest end) and
	 * numbers all entries 1, 2, 3... in their new order.
	 */
	private static void moveAccessEntry(Connection c, String pid, int order) throws SQLException {
		// Example: with [A, B, C, D], moving D to order 2 first gives [A, B, C]. The index is then
		// max(0, min(3, 1)) = 1, the list becomes [A, D, B, C], and the entries are numbered 1 to
		// 4. Order 0 or below goes first, and 99 goes last.
		List<String> pids = orderedAccessEntryPids(c);
		pids.remove(pid);
		int index = Math.max(0, Math.min(pids.size(), order - 1));
		pids.add(index, pid);
		renumberAccessEntries(c, pids);
	}

	/**
	 * Positions become 1, 2, 3... in list order, whatever ORD values the entries had before.
	 */
	private static void renumberAccessEntries(Connection c, List<String> pids) throws SQLException {
		try (PreparedStatement ps = c.prepareStatement("UPDATE ACCESS_ENTRY SET ORD = ? WHERE PID = ?")) { //$NON-NLS-1$
			for (int i = 0; i < pids.size(); i++) {
				ps.setInt(1, i + 1);
				ps.setString(2, pids.get(i));
				ps.executeUpdate();
			}
		}
	}

	/**
	 * Two queries: the entry row, then its properties. Null when no row has the PID.
	 */
	private static AccessEntry loadAccessEntry(Connection c, String pid) throws SQLException {
		AccessEntry entry = null;
		String restriction = null;
		try (PreparedStatement ps = c.prepareStatement(
				"SELECT NAME, DISPLAY_NAME, AUTH_CLASS, ORD, SCOPE_SET_PID, PASSWORD_CHANGED FROM ACCESS_ENTRY WHERE PID = ?")) { //$NON-NLS-1$
			ps.setString(1, pid);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					entry = new AccessEntry();
					entry.setPid(pid);
					entry.setName(rs.getString(1));
					entry.setDisplayName(rs.getString(2));
					entry.setAuthClassName(rs.getString(3));
					entry.setOrder(rs.getInt(4));
					restriction = rs.getString(5);
					entry.setPasswordLastchanged(rs.getLong(6));
				}
			}
		}
		if (entry == null) {
			return null;
		}
		// The restriction is resolved only after the entry query is closed; a deleted restriction
		// set comes back flagged missing.
		entry.setScopeRestriction(reference(c, restriction));
		Map<String, Object> properties = new LinkedHashMap<>();
		try (PreparedStatement ps = c.prepareStatement(
				"SELECT NAME, TEXT_VALUE, BINARY_VALUE FROM ACCESS_PROPERTY WHERE ENTRY_PID = ? ORDER BY SEQ")) { //$NON-NLS-1$
			ps.setString(1, pid);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					// The binary value wins when present; otherwise the text value is used, so a
					// property comes back as a byte[] or a String, as it was written.
					byte[] binary = rs.getBytes(3);
					properties.put(rs.getString(1), (binary != null) ? binary : rs.getString(2));
				}
			}
		}
		entry.setProperties(properties);
		return entry;
	}

	private static void writeProperties(Connection c, String pid, Map<String, Object> properties) throws SQLException {
		// Each non-null property becomes one row: a byte array goes to the binary column with the
		// text column null, and anything else is stored as its toString in the text column. SEQ
		// counts only written rows, so for a, null, b the rows get 0 and 1.
		try (PreparedStatement ps = c.prepareStatement("INSERT INTO ACCESS_PROPERTY VALUES (?, ?, ?, ?, ?)")) { //$NON-NLS-1$
			int seq = 0;
			for (Map.Entry<String, Object> property : properties.entrySet()) {
				if (property.getValue() == null) {
					continue;
				}
				ps.setString(1, pid);
				ps.setString(2, property.getKey());
				ps.setInt(3, seq++);
				if (property.getValue() instanceof byte[]) {
					ps.setNull(4, Types.CLOB);
					ps.setBytes(5, (byte[]) property.getValue());
				} else {
					ps.setString(4, property.getValue().toString());
					ps.setNull(5, Types.BLOB);
				}
				ps.executeUpdate();
			}
		}
	}

	// ------------------------------------------------------------------ anchors and gateways

	@Override
	public List<Anchor> getAnchors() throws ModelApiException {
		// Anchors and gateways share the helpers below and differ only in table name.
		return read(c -> loadHosts(c, "ANCHOR", null, Anchor::new)); //$NON-NLS-1$
	}

	@Override
	public Anchor getAnchor(String ipAddress) throws ModelApiException {
		// The address is trimmed before the lookup; the result is null when no host matches.
		return read(c -> first(loadHosts(c, "ANCHOR", ipAddress, Anchor::new))); //$NON-NLS-1$
	}

	@Override
	public void addAnchor(Anchor anchor) throws ModelApiException {
		addHost("ANCHOR", anchor); //$NON-NLS-1$
	}

	@Override
	public boolean updateAnchor(Anchor anchor) throws ModelApiException {
		return updateHost("ANCHOR", anchor); //$NON-NLS-1$
	}

	@Override
	public boolean deleteAnchor(Anchor anchor) throws ModelApiException {
		return deleteHost("ANCHOR", anchor); //$NON-NLS-1$
	}

	@Override
	public int getAnchorPort() throws ModelApiException {
		// 8497 when the setting is unset or not a number.
		return read(c -> getIntSetting(c, SETTING_ANCHOR_PORT, DEFAULT_ANCHOR_PORT));
	}

	@Override
	public void setAnchorPort(Integer port) throws ModelApiException {
		// Refuses null and values outside 1..65535 before writing. The port is stored as text.
		if (port == null || port.intValue() < 1 || port.intValue() > MAX_PORT) {
			throw new ModelApiException("Not a port number: " + port); //$NON-NLS-1$
		}
		write(c -> {
			putSetting(c, SETTING_ANCHOR_PORT, port.toString());
			return null;
		});
	}

	@Override
	public List<Gateway> getGateways() throws ModelApiException {
		return read(c -> loadHosts(c, "GATEWAY", null, Gateway::new)); //$NON-NLS-1$
	}

	@Override
	public Gateway getGateway(String ipAddress) throws ModelApiException {
		return read(c -> first(loadHosts(c, "GATEWAY", ipAddress, Gateway::new))); //$NON-NLS-1$
	}

	@Override
	public void addGateway(Gateway gateway) throws ModelApiException {
		addHost("GATEWAY", gateway); //$NON-NLS-1$
	}

	@Override
	public boolean updateGateway(Gateway gateway) throws ModelApiException {
		return updateHost("GATEWAY", gateway); //$NON-NLS-1$
	}

	@Override
	public boolean deleteGateway(Gateway gateway) throws ModelApiException {
		return deleteHost("GATEWAY", gateway); //$NON-NLS-1$
	}

	/**
	 * Null for an empty list, otherwise the first element; this turns a list query into a single
	 * lookup.
	 */
	private static <T> T first(List<T> list) {
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * @param table ANCHOR or GATEWAY (a constant of this class, never user input)
	 */
	private static <T extends ScopedHost> List<T> loadHosts(Connection c, String table, String ip, Supplier<T> factory) throws SQLException {
		List<T> hosts = new ArrayList<>();
		// A null address lists the whole table; otherwise the trimmed address is bound as the only
		// parameter.
		String sql = "SELECT IP, SCOPE_SET_PID FROM " + table + ((ip == null) ? "" : " WHERE IP = ?"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		List<String[]> rows = new ArrayList<>();
		try (PreparedStatement ps = c.prepareStatement(sql)) {
			if (ip != null) {
				ps.setString(1, ip.trim());
			}
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					rows.add(new String[] { rs.getString(1), rs.getString(2) });
				}
			}
		}
		// Restrictions are resolved only after the host query is closed; a deleted restriction
		// comes back flagged missing.
		for (String[] row : rows) {
			T host = factory.get();
			host.setIpAddress(row[0]);
			host.setScopeRestriction(reference(c, row[1]));
			hosts.add(host);
		}
		return hosts;
	}

	private void addHost(String table, ScopedHost host) throws ModelApiException {
		checkHost(host);
		write(c -> {
			// An address already in the table is refused. The row stores the address and the
			// restriction PID, which may be null.
			if (queryString(c, "SELECT IP FROM " + table + " WHERE IP = ?", host.getIpAddress()) != null) { //$NON-NLS-1$ //$NON-NLS-2$
				throw new ModelApiException("Already defined: " + host.getIpAddress()); //$NON-NLS-1$
			}
			try (PreparedStatement ps = c.prepareStatement("INSERT INTO " + table + " VALUES (?, ?)")) { //$NON-NLS-1$ //$NON-NLS-2$
				ps.setString(1, host.getIpAddress());
				ps.setString(2, host.getScopeRestrictionPid());
				ps.executeUpdate();
			}
			return null;
		});
	}

	private boolean updateHost(String table, ScopedHost host) throws ModelApiException {
		checkHost(host);
		return write(c -> {
			// Only the restriction can change, because the address is the key; false means no host
			// has that address.
			try (PreparedStatement ps = c.prepareStatement("UPDATE " + table + " SET SCOPE_SET_PID = ? WHERE IP = ?")) { //$NON-NLS-1$ //$NON-NLS-2$
				ps.setString(1, host.getScopeRestrictionPid());
				ps.setString(2, host.getIpAddress());
				return ps.executeUpdate() > 0;
			}
		});
	}

	private boolean deleteHost(String table, ScopedHost host) throws ModelApiException {
		if (host == null || host.getIpAddress() == null) {
			return false;
		}
		// False for a null host or address, or when no row has that address.
		return write(c -> update(c, "DELETE FROM " + table + " WHERE IP = ?", host.getIpAddress()) > 0); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private static void checkHost(ScopedHost host) throws ModelApiException {
		// A null host, or a null or empty address, is refused before the database is touched.
		if (host == null || host.getIpAddress() == null || host.getIpAddress().isEmpty()) {
			throw new ModelApiException("An IP address is needed"); //$NON-NLS-1$
		}
	}

	// ------------------------------------------------------------------ sensors and profiles

	@Override
	public List<DiscoveryProfile> getProfiles(boolean includeInactive) throws ModelApiException {
		// Inactive profiles are filtered out in Java. The enabled sensor names of each kept
		// profile are read afterwards, with one query per profile.
		return read(c -> {
			List<DiscoveryProfile> profiles = new ArrayList<>();
			try (PreparedStatement ps = c.prepareStatement("SELECT NAME, DISPLAY_NAME, ACTIVE FROM PROFILE ORDER BY SEQ"); //$NON-NLS-1$
					ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					if (includeInactive || rs.getBoolean(3)) {
						profiles.add(new DiscoveryProfile(rs.getString(1), rs.getString(2)));
					}
				}
			}
			for (DiscoveryProfile profile : profiles) {
				profile.setEnabledSensors(queryStrings(c, "SELECT SENSOR_NAME FROM PROFILE_SENSOR WHERE PROFILE_NAME = ?", profile.getName())); //$NON-NLS-1$
			}
			return profiles;
		});
	}

	@Override
	public List<DiscoveryProfile> getProfilesUserThread(boolean includeInactive) throws ModelApiException {
		return getProfiles(includeInactive);
	}

	@Override
	public List<DiscoverySensor> getSensors() throws ModelApiException {
		return read(c -> {
			List<DiscoverySensor> sensors = new ArrayList<>();
			// All sensors in name order, each with its name and display name.
			try (PreparedStatement ps = c.prepareStatement("SELECT NAME, DISPLAY_NAME FROM SENSOR ORDER BY NAME"); //$NON-NLS-1$
					ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					sensors.add(new DiscoverySensor(rs.getString(1), rs.getString(2)));
				}
			}
			return sensors;
		});
	}

	@Override
	public List<SensorTimeout> getSensorTimeouts() throws ModelApiException {
		return read(c -> {
			List<SensorTimeout> timeouts = new ArrayList<>();
			// Each entry carries the sensor name, its default and its current override. The
			// override is null while the default applies.
			try (PreparedStatement ps = c.prepareStatement("SELECT NAME, DEFAULT_TIMEOUT, CURRENT_TIMEOUT FROM SENSOR ORDER BY NAME"); //$NON-NLS-1$
					ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					timeouts.add(new SensorTimeout(rs.getString(1), rs.getString(2), rs.getString(3)));
				}
			}
			return timeouts;
		});
	}

	@Override
	public void updateSensorTimeout(String sensorName, String timeout) throws ModelApiException {
		// A null or blank value clears the override. Any other value must parse as an integer of
		// at least 1, so 0, -5 and ten are refused before the database is touched.
		String value = (timeout == null || timeout.trim().isEmpty()) ? null : timeout.trim();
		if (value != null) {
			try {
				if (Integer.parseInt(value) < 1) {
					throw new ModelApiException("A timeout is at least one minute: " + value); //$NON-NLS-1$
				}
			} catch (NumberFormatException e) {
				throw new ModelApiException("Not a number of minutes: " + value, e); //$NON-NLS-1$
			}
		}
		write(c -> {
			// A sensor with no row, or with a null default, is reported as missing.
			String defaultTimeout = queryString(c, "SELECT DEFAULT_TIMEOUT FROM SENSOR WHERE NAME = ?", sensorName); //$NON-NLS-1$
			if (defaultTimeout == null) {
				throw new ModelApiException("No such sensor: " + sensorName); //$NON-NLS-1$
			}
			try (PreparedStatement ps = c.prepareStatement("UPDATE SENSOR SET CURRENT_TIMEOUT = ? WHERE NAME = ?")) { //$NON-NLS-1$
				// A value equal to the default is stored as null: with default 10, setting 10
				// clears the override, while 15 stores 15.
				ps.setString(1, defaultTimeout.equals(value) ? null : value);
				ps.setString(2, sensorName);
				ps.executeUpdate();
			}
			return null;
		});
	}

	// ------------------------------------------------------------------ discovery runs

	@Override
	public DiscoveryRun getDiscoveryRun(String runId) throws ModelApiException {
		if (runId == null) {
			return null;
		}
		// A run can be found by its PID or by its run id. Null criteria mean no page limit, and
		// the newest match by start time is returned.
		return read(c -> first(loadRuns(c, "WHERE PID = ? OR RUN_ID = ?", new Object[] { runId, runId }, null))); //$NON-NLS-1$
	}

	@Override
	public List<DiscoveryRun> getDiscoveryRuns(IProgressMonitor progress, ResultsProperties criteria) throws ModelApiException {
		// All runs, newest start first, paged by criteria.
		return read(c -> loadRuns(c, "", new Object[0], criteria)); //$NON-NLS-1$
	}

	@Override
	public List<DiscoverySensorLog> getDiscoveryRunSensorLogs(IProgressMonitor progress, String runId, ResultsProperties criteria)
			throws ModelApiException {
		return read(c -> {
			List<DiscoverySensorLog> logs = new ArrayList<>();
			// Logs of one run in insertion order (SEQ), without their text, which
			// getDiscoveryRunSensorLogText reads by log PID. LIMIT binds at position 2 and OFFSET
			// at 3.
			try (PreparedStatement ps = c.prepareStatement("SELECT PID, RUN_ID, SENSOR_NAME, TARGET, STATUS, LOG_TIME FROM SENSOR_LOG" //$NON-NLS-1$
					+ " WHERE RUN_ID = ? ORDER BY SEQ LIMIT ? OFFSET ?")) { //$NON-NLS-1$
				ps.setString(1, runId);
				setPage(ps, 2, criteria);
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next()) {
						DiscoverySensorLog log = new DiscoverySensorLog();
						log.setPid(rs.getString(1));
						log.setRunId(rs.getString(2));
						log.setSensorName(rs.getString(3));
						log.setTarget(rs.getString(4));
						log.setStatus(rs.getString(5));
						log.setTime(calendar(rs.getLong(6)));
						logs.add(log);
					}
				}
			}
			return logs;
		});
	}

	@Override
	public String getDiscoveryRunSensorLogText(String id) throws ModelApiException {
		// Null when no log has this PID.
		return read(c -> queryString(c, "SELECT TEXT FROM SENSOR_LOG WHERE PID = ?", id)); //$NON-NLS-1$
	}

	@Override
	public boolean deleteDiscoveryRun(String runPid, boolean recursive) throws ModelApiException {
		if (runPid == null) {
			return false;
		}
		return write(c -> {
			// The run id is resolved from either a PID or a run id. Without recursive, the sensor
			// logs stay stored under that run id.
			String runId = queryString(c, "SELECT RUN_ID FROM DISCOVERY_RUN WHERE PID = ? OR RUN_ID = ?", runPid, runPid); //$NON-NLS-1$
			if (runId == null) {
				return false;
			}
			update(c, "DELETE FROM DISCOVERY_RUN WHERE RUN_ID = ?", runId); //$NON-NLS-1$
			if (recursive) {
				update(c, "DELETE FROM SENSOR_LOG WHERE RUN_ID = ?", runId); //$NON-NLS-1$
			}
			return true;
		});
	}

	@Override
	public int getDiscoveryStatus() throws ModelApiException {
		// Running while any run has STATUS_RUNNING, complete otherwise. Because open closes runs
		// left over from an earlier start, only runs started in this process count.
		return read(c -> (count(c, "SELECT COUNT(*) FROM DISCOVERY_RUN WHERE STATUS = ?", DiscoveryRun.STATUS_RUNNING) > 0) //$NON-NLS-1$
				? DiscoveryRun.STATUS_RUNNING
				: DiscoveryRun.STATUS_COMPLETE);
	}

	/**
	 * The jobs of the discovery server's family: discovery runs, and this store's own jobs
	 * (clearing the inventory, database statistics and compaction, engine restart).
	 */
	@Override
	public Job[] getTaddmRunningJobs() {
		return Job.getJobManager().find(IDiscoveryServer.JOB_FAMILY);
	}

	/**
	 * where is SQL text from this class, and args are bound in order, followed by LIMIT and
	 * OFFSET; with two args, the limit binds at 3 and the offset at 4. Runs with the same start
	 * time are ordered by run id, newest first.
	 */
	private static List<DiscoveryRun> loadRuns(Connection c, String where, Object[] args, ResultsProperties criteria) throws SQLException {
		List<DiscoveryRun> runs = new ArrayList<>();
		try (PreparedStatement ps = c.prepareStatement("SELECT PID, RUN_ID, DISPLAY_NAME, PROFILE_NAME, RUN_TYPE, SERVER_ID, START_TIME," //$NON-NLS-1$
				+ " END_TIME, STATUS, TERMINATION FROM DISCOVERY_RUN " + where + " ORDER BY START_TIME DESC, RUN_ID DESC LIMIT ? OFFSET ?")) { //$NON-NLS-1$ //$NON-NLS-2$
			for (int i = 0; i < args.length; i++) {
				ps.setObject(i + 1, args[i]);
			}
			setPage(ps, args.length + 1, criteria);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					DiscoveryRun run = new DiscoveryRun();
					run.setPid(rs.getString(1));
					run.setRunId(rs.getString(2));
					run.setDisplayName(rs.getString(3));
					run.setProfileName(rs.getString(4));
					run.setRunType(rs.getString(5));
					run.setServerId(rs.getString(6));
					run.setStartTime(calendar(rs.getLong(7)));
					// END_TIME is NULL for a run still running; wasNull tells this apart from a
					// stored 0, and such a run gets no end time.
					long end = rs.getLong(8);
					run.setEndTime(rs.wasNull() ? null : calendar(end));
					run.setStatus(rs.getInt(9));
					run.setTerminationType(rs.getInt(10));
					runs.add(run);
				}
			}
		}
		return runs;
	}

	// ------------------------------------------------------------------ recording discovery

	@Override
	public DiscoveryRun startRun(String displayName, String profileName, String runType, String serverId) throws ModelApiException {
		// The whole start is one transaction under the store lock, so the run id check and the
		// insert cannot interleave with another startRun.
		return write(c -> {
			long start = System.currentTimeMillis();
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT); //$NON-NLS-1$
			long time = start;
			String runId = format.format(new Date(time));
			// One run id per second: the discovery server names its logs after it.
			while (queryString(c, "SELECT RUN_ID FROM DISCOVERY_RUN WHERE RUN_ID = ?", runId) != null) { //$NON-NLS-1$
				// While the id for this second is taken, the time moves on one second at a time:
				// two runs started within the same second get ids one second apart. The stored
				// start time is still the real one.
				time += 1000;
				runId = format.format(new Date(time));
			}
			DiscoveryRun run = new DiscoveryRun();
			run.setPid(newPid());
			run.setRunId(runId);
			run.setDisplayName(displayName);
			run.setProfileName(profileName);
			run.setRunType(runType);
			run.setServerId(serverId);
			run.setStartTime(calendar(start));
			run.setStatus(DiscoveryRun.STATUS_RUNNING);
			run.setTerminationType(DiscoveryRun.TERMINATION_NONE);
			// END_TIME starts as NULL; endRun, or the next open, fills it in.
			try (PreparedStatement ps = c.prepareStatement("INSERT INTO DISCOVERY_RUN VALUES (?, ?, ?, ?, ?, ?, ?, NULL, ?, ?)")) { //$NON-NLS-1$
				ps.setString(1, run.getPid());
				ps.setString(2, runId);
				ps.setString(3, displayName);
				ps.setString(4, profileName);
				ps.setString(5, runType);
				ps.setString(6, serverId);
				ps.setLong(7, start);
				ps.setInt(8, run.getStatus());
				ps.setInt(9, run.getTerminationType());
				ps.executeUpdate();
			}
			return run;
		});
	}

	@Override
	public void addSensorLog(String runId, String sensorName, String target, String status, String text) throws ModelApiException {
		write(c -> {
			// SEQ is one more than the largest in the whole table, giving insertion order across
			// all runs. The log time is the time of this call.
			try (PreparedStatement ps = c.prepareStatement("INSERT INTO SENSOR_LOG VALUES (?, ?, ?, ?, ?, ?," //$NON-NLS-1$
					+ " (SELECT COALESCE(MAX(SEQ), 0) + 1 FROM SENSOR_LOG), ?)")) { //$NON-NLS-1$
				ps.setString(1, newPid());
				ps.setString(2, runId);
				ps.setString(3, sensorName);
				ps.setString(4, target);
				ps.setString(5, status);
				ps.setLong(6, System.currentTimeMillis());
				ps.setString(7, text);
				ps.executeUpdate();
			}
			return null;
		});
	}

	@Override
	public void recordInventoryObject(InventoryObject object) throws ModelApiException {
		// A null object or class is refused before any write.
		if (object == null || object.getClassName() == null) {
			throw new ModelApiException("An inventory object needs a class"); //$NON-NLS-1$
		}
		// The object's address, stored under the key CONTEXT_IP, identifies it from one discovery
		// to the next.
		String address = object.getProperties().get(CONTEXT_IP);
		write(c -> {
			// An object already stored at the same address is deleted and its PID reused, so a
			// host seen again keeps its PID. An object without an address always gets a new PID.
			String pid = (address == null) ? null : queryString(c, "SELECT PID FROM INVENTORY_OBJECT WHERE ADDRESS = ?", address); //$NON-NLS-1$
			if (pid != null) {
				update(c, "DELETE FROM INVENTORY_OBJECT WHERE PID = ?", pid); //$NON-NLS-1$
			} else {
				pid = newPid();
			}
			long now = System.currentTimeMillis();
			try (PreparedStatement ps = c.prepareStatement("INSERT INTO INVENTORY_OBJECT VALUES (?, ?, ?, ?, ?, ?, ?)")) { //$NON-NLS-1$
				ps.setString(1, pid);
				// The dataset is derived from the class name by Catalogue.datasetOf;
				// getInventoryCounts and getInventoryObjects select by this column.
				ps.setString(2, Catalogue.datasetOf(object.getClassName()));
				ps.setString(3, object.getClassName());
				ps.setString(4, object.getName());
				// A display name equal to the name is stored as null.
				ps.setString(5, (object.getDisplayName() == null || object.getDisplayName().equals(object.getName())) ? null : object.getDisplayName());
				ps.setString(6, address);
				ps.setLong(7, now);
				ps.executeUpdate();
			}
			try (PreparedStatement ps = c.prepareStatement("INSERT INTO INVENTORY_PROPERTY VALUES (?, ?, ?, ?)")) { //$NON-NLS-1$
				// Properties keep their map order through SEQ, starting at 0.
				int seq = 0;
				for (Map.Entry<String, String> property : object.getProperties().entrySet()) {
					ps.setString(1, pid);
					ps.setString(2, property.getKey());
					ps.setInt(3, seq++);
					ps.setString(4, property.getValue());
					ps.executeUpdate();
				}
			}
			// The PID and the stored time are set on the caller's object only after the inserts
			// have succeeded.
			object.setPid(pid);
			object.setLastModified(calendar(now));
			return null;
		});
	}

	@Override
	public void endRun(String runId, int terminationType) throws ModelApiException {
		// Marks the run complete, with the given termination and the current time as its end. An
		// unknown run id changes nothing and raises no error.
		write(c -> {
			try (PreparedStatement ps = c.prepareStatement("UPDATE DISCOVERY_RUN SET STATUS = ?, TERMINATION = ?, END_TIME = ? WHERE RUN_ID = ?")) { //$NON-NLS-1$
				ps.setInt(1, DiscoveryRun.STATUS_COMPLETE);
				ps.setInt(2, terminationType);
				ps.setLong(3, System.currentTimeMillis());
				ps.setString(4, runId);
				ps.executeUpdate();
			}
			return null;
		});
	}

	// ------------------------------------------------------------------ inventory

	@Override
	public List<Object> getInventoryCounts(IProgressMonitor progress, List<String> definitions) throws ModelApiException {
		// The result holds one entry for each requested dataset, in order: an Integer count for a
		// known dataset (a value of Catalogue.DATASETS), or a ModelApiException object, not
		// thrown, for an unknown one. For [A, unknown, B] it is [count of A, exception, count of
		// B].
		return read(c -> {
			List<Object> counts = new ArrayList<>(definitions.size());
			for (String dataset : definitions) {
				if (Catalogue.DATASETS.containsValue(dataset)) {
					counts.add(Integer.valueOf(count(c, "SELECT COUNT(*) FROM INVENTORY_OBJECT WHERE DATASET = ?", dataset))); //$NON-NLS-1$
				} else {
					counts.add(new ModelApiException("No such inventory dataset: " + dataset)); //$NON-NLS-1$
				}
			}
			return counts;
		});
	}

	@Override
	public List<String> getInventoryDatasetNames(IProgressMonitor progress) throws ModelApiException {
		// A new list of the catalogue's dataset names, built without touching the database.
		return new ArrayList<>(Catalogue.DATASETS.values());
	}

	@Override
	public InventoryObject getInventoryObject(IProgressMonitor progress, String id, ResultsProperties criteria) throws ModelApiException {
		if (id == null) {
			return null;
		}
		// Looks up one object by PID, with its properties and no page limit.
		return read(c -> first(loadObjects(c, "WHERE PID = ?", id, null))); //$NON-NLS-1$
	}

	@Override
	public List<InventoryObject> getInventoryObjects(IProgressMonitor progress, String definition, ResultsProperties criteria)
			throws ModelApiException {
		// Objects of one dataset, ordered by display name (or the name when there is none), then
		// by PID, and paged by criteria.
		return read(c -> loadObjects(c, "WHERE DATASET = ?", definition, criteria)); //$NON-NLS-1$
	}

	@Override
	public boolean isComputerSystem(String instanceName) throws ModelApiException {
		return read(c -> {
			// True when any stored object with this name has a class name ending in
			// ComputerSystem.
			for (String className : queryStrings(c, "SELECT CLASS_NAME FROM INVENTORY_OBJECT WHERE NAME = ?", instanceName)) { //$NON-NLS-1$
				if (className.endsWith("ComputerSystem")) { //$NON-NLS-1$
					return true;
				}
			}
			return false;
		});
	}

	/**
	 * The where text takes exactly one parameter, bound first, with LIMIT and OFFSET at 2 and 3.
	 * PID as the last sort key makes the order total, so pages do not overlap.
	 */
	private static List<InventoryObject> loadObjects(Connection c, String where, String arg, ResultsProperties criteria) throws SQLException {
		List<InventoryObject> objects = new ArrayList<>();
		try (PreparedStatement ps = c.prepareStatement("SELECT PID, CLASS_NAME, NAME, DISPLAY_NAME, LAST_MODIFIED FROM INVENTORY_OBJECT " //$NON-NLS-1$
				+ where + " ORDER BY COALESCE(DISPLAY_NAME, NAME), PID LIMIT ? OFFSET ?")) { //$NON-NLS-1$
			ps.setString(1, arg);
			setPage(ps, 2, criteria);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					InventoryObject object = new InventoryObject();
					object.setPid(rs.getString(1));
					object.setClassName(rs.getString(2));
					object.setName(rs.getString(3));
					object.setDisplayName(rs.getString(4));
					object.setLastModified(calendar(rs.getLong(5)));
					objects.add(object);
				}
			}
		}
		// Properties are loaded for each object in a second pass, after the object query is
		// closed, in SEQ order.
		for (InventoryObject object : objects) {
			Map<String, String> properties = new LinkedHashMap<>();
			try (PreparedStatement ps = c.prepareStatement("SELECT NAME, VAL FROM INVENTORY_PROPERTY WHERE OBJECT_PID = ? ORDER BY SEQ")) { //$NON-NLS-1$
				ps.setString(1, object.getPid());
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next()) {
						properties.put(rs.getString(1), rs.getString(2));
					}
				}
			}
			object.setProperties(properties);
		}
		return objects;
	}

	@Override
	public InventoryCleanupArchive getInventoryCleanupArchive(String id) throws ModelApiException {
		if (id == null) {
			return null;
		}
		// One archive by PID, with all of its removed objects.
		return read(c -> first(loadArchives(c, "WHERE PID = ?", id, null))); //$NON-NLS-1$
	}

	@Override
	public List<InventoryCleanupArchive> getInventoryCleanupArchives(IProgressMonitor progress, ResultsProperties criteria)
			throws ModelApiException {
		// All archives, newest cleanup first, paged by criteria.
		return read(c -> loadArchives(c, "", null, criteria)); //$NON-NLS-1$
	}

	private static List<InventoryCleanupArchive> loadArchives(Connection c, String where, String arg, ResultsProperties criteria)
			throws SQLException {
		List<InventoryCleanupArchive> archives = new ArrayList<>();
		try (PreparedStatement ps = c.prepareStatement("SELECT PID, DISPLAY_NAME, CLEANUP_TIME FROM CLEANUP_ARCHIVE " + where //$NON-NLS-1$
				+ " ORDER BY CLEANUP_TIME DESC, PID LIMIT ? OFFSET ?")) { //$NON-NLS-1$
			// Parameter positions depend on arg: with it, LIMIT binds at 2 and OFFSET at 3;
			// without it, at 1 and 2.
			int index = 1;
			if (arg != null) {
				ps.setString(index++, arg);
			}
			setPage(ps, index, criteria);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					InventoryCleanupArchive archive = new InventoryCleanupArchive();
					archive.setPid(rs.getString(1));
					archive.setDisplayName(rs.getString(2));
					archive.setCleanupTime(rs.getLong(3));
					archives.add(archive);
				}
			}
		}
		// Each archive gets its removed objects in archive order, with their properties parsed
		// back from the JSON stored alongside them.
		for (InventoryCleanupArchive archive : archives) {
			List<InventoryObject> removed = new ArrayList<>();
			try (PreparedStatement ps = c.prepareStatement("SELECT PID, CLASS_NAME, NAME, DISPLAY_NAME, LAST_MODIFIED, PROPERTIES" //$NON-NLS-1$
					+ " FROM ARCHIVE_OBJECT WHERE ARCHIVE_PID = ? ORDER BY SEQ")) { //$NON-NLS-1$
				ps.setString(1, archive.getPid());
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next()) {
						InventoryObject object = new InventoryObject();
						object.setPid(rs.getString(1));
						object.setClassName(rs.getString(2));
						object.setName(rs.getString(3));
						object.setDisplayName(rs.getString(4));
						object.setLastModified(calendar(rs.getLong(5)));
						object.setProperties(parseProperties(rs.getString(6)));
						removed.add(object);
					}
				}
			}
			archive.setRemovedObjects(removed);
		}
		return archives;
	}

	@Override
	public String getInventoryCleanUpObjects() throws ModelApiException {
		// Comma-separated classes for cleanup; when unset, every key of Catalogue.DATASETS.
		return read(c -> getSetting(c, SETTING_CLEANUP_CLASSES, String.join(",", Catalogue.DATASETS.keySet()))); //$NON-NLS-1$
	}

	@Override
	public String getClearInventoryDataObjects() throws ModelApiException {
		// Comma-separated classes for clearInventoryData, with the same default as the cleanup
		// list.
		return read(c -> getSetting(c, SETTING_CLEAR_CLASSES, String.join(",", Catalogue.DATASETS.keySet()))); //$NON-NLS-1$
	}

	@Override
	public String getLastTimeModifiedSetting() throws ModelApiException {
		// Reads as false until updateLastModifiedTimeSetting stores a value.
		return read(c -> getSetting(c, SETTING_LAST_MODIFIED_TIME, Boolean.FALSE.toString()));
	}

	@Override
	public void updateLastModifiedTimeSetting(String lastTimeModified, String comment) throws ModelApiException {
		// Only true or false, in any case, is accepted, and the value is stored lower-case.
		if (!"true".equalsIgnoreCase(lastTimeModified) && !"false".equalsIgnoreCase(lastTimeModified)) { //$NON-NLS-1$ //$NON-NLS-2$
			throw new ModelApiException("Not true or false: " + lastTimeModified); //$NON-NLS-1$
		}
		write(c -> {
			putSetting(c, SETTING_LAST_MODIFIED_TIME, lastTimeModified.toLowerCase(Locale.ROOT));
			putSetting(c, SETTING_LAST_MODIFIED_TIME_COMMENT, comment);
			return null;
		});
	}

	@Override
	public void deleteCDMObjectsExceedingAge(int retentionDays, String[] cdmObjects, IProgressMonitor monitor) {
		// Example: 30 retention days give a limit 30 × 86,400,000 = 2,592,000,000 ms before now,
		// and only objects modified earlier than that are removed.
		long limit = System.currentTimeMillis() - retentionDays * DAY;
		archiveAndDelete(cdmObjects, limit, "Inventory cleanup"); //$NON-NLS-1$
	}

	@Override
	public void deleteCDMObjects(String[] cdmObjects, IProgressMonitor monitor) {
		// Long.MAX_VALUE as the limit makes every object count as older, so all objects of the
		// named classes are archived and deleted.
		archiveAndDelete(cdmObjects, Long.MAX_VALUE, "Inventory deletion"); //$NON-NLS-1$
	}

	/**
	 * Deletes the objects of the classes (all when none are given) last modified before a time,
	 * and records them in a new archive.
	 *
	 * @return the number of objects deleted
	 */
	int archiveAndDelete(String[] classes, long modifiedBefore, String label) {
		try {
			return write(c -> {
				List<String> pids = new ArrayList<>();
				// Null or empty classes mean that every class qualifies. The class filter runs in
				// Java on the rows older than the limit.
				List<String> classList = (classes == null) ? Collections.emptyList() : Arrays.asList(classes);
				try (PreparedStatement ps = c.prepareStatement("SELECT PID, CLASS_NAME FROM INVENTORY_OBJECT WHERE LAST_MODIFIED < ? ORDER BY CLASS_NAME, NAME")) { //$NON-NLS-1$
					ps.setLong(1, modifiedBefore);
					try (ResultSet rs = ps.executeQuery()) {
						while (rs.next()) {
							if (classList.isEmpty() || classList.contains(rs.getString(2))) {
								pids.add(rs.getString(1));
							}
						}
					}
				}
				// With nothing to remove, no archive is created and 0 is returned.
				if (pids.isEmpty()) {
					return 0;
				}
				long now = System.currentTimeMillis();
				String archivePid = newPid();
				try (PreparedStatement ps = c.prepareStatement("INSERT INTO CLEANUP_ARCHIVE VALUES (?, ?, ?)")) { //$NON-NLS-1$
					ps.setString(1, archivePid);
					// The archive is labelled with the operation and the local date and time of
					// the cleanup.
					ps.setString(2, label + " " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date(now))); //$NON-NLS-1$ //$NON-NLS-2$
					ps.setLong(3, now);
					ps.executeUpdate();
				}
				int seq = 0;
				for (String pid : pids) {
					// Each object is reloaded with its properties and copied into ARCHIVE_OBJECT,
					// the properties as one JSON text, before its inventory row is deleted. SEQ
					// keeps the order of the archive.
					InventoryObject object = first(loadObjects(c, "WHERE PID = ?", pid, null)); //$NON-NLS-1$
					try (PreparedStatement ps = c.prepareStatement("INSERT INTO ARCHIVE_OBJECT VALUES (?, ?, ?, ?, ?, ?, ?, ?)")) { //$NON-NLS-1$
						ps.setString(1, archivePid);
						ps.setInt(2, seq++);
						ps.setString(3, pid);
						ps.setString(4, object.getClassName());
						ps.setString(5, object.getName());
						ps.setString(6, object.getDisplayName());
						ps.setLong(7, object.getLastModified().getTimeInMillis());
						ps.setString(8, new JSONObject(object.getProperties()).toString());
						ps.executeUpdate();
					}
					update(c, "DELETE FROM INVENTORY_OBJECT WHERE PID = ?", pid); //$NON-NLS-1$
				}
				logger.info(label + ": " + pids.size() + " inventory objects deleted and archived"); //$NON-NLS-1$ //$NON-NLS-2$
				return pids.size();
			});
		} catch (ModelApiException e) {
			// The failure has already rolled back the whole transaction, so no object is deleted
			// without its archive copy. It is logged and reported as 0 removed.
			logger.error(label + " failed", e); //$NON-NLS-1$
			return 0;
		}
	}

	@Override
	public void clearInventoryData(String initiator) throws ModelApiException {
		// The class list is read now, on the caller's thread; the job deletes with that list even
		// if the setting changes before the job runs.
		String classes = getClearInventoryDataObjects();
		schedule(CLEAR_INVENTORY_JOB_NAME, initiator, () -> {
			// Classes are split on commas and trimmed, and the job reports how many rows were
			// deleted. Unlike archiveAndDelete, nothing is archived.
			List<String> classList = Arrays.asList(classes.split(",")); //$NON-NLS-1$
			int deleted = write(c -> {
				int total = 0;
				for (String className : classList) {
					total += update(c, "DELETE FROM INVENTORY_OBJECT WHERE CLASS_NAME = ?", className.trim()); //$NON-NLS-1$
				}
				return total;
			});
			return deleted + " inventory objects removed"; //$NON-NLS-1$
		});
	}

	// ------------------------------------------------------------------ maintenance

	@Override
	public void reorgDB(String initiator) throws ModelApiException {
		// compact returns two sizes, before and after, which the job logs.
		schedule("Database reorganization", initiator, () -> { //$NON-NLS-1$
			long[] sizes = compact();
			return "database compacted from " + sizes[0] + " to " + sizes[1] + " bytes"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		});
	}

	@Override
	public void runstatsDB(String initiator) throws ModelApiException {
		schedule("Database statistics", initiator, () -> { //$NON-NLS-1$
			analyze();
			return "database statistics updated"; //$NON-NLS-1$
		});
	}

	@Override
	public void performDBMaintenance(boolean reorgAll) throws ModelApiException {
		// Runs on the caller's thread, not as a job: statistics are always updated, and compaction
		// runs only when reorgAll is true.
		analyze();
		if (reorgAll) {
			compact();
		}
	}

	/**
	 * Synchronized like read and write, so no store operation runs while the database is
	 * compacted. SQL errors become ModelApiException.
	 */
	synchronized long[] compact() throws ModelApiException {
		try {
			return db.compact();
		} catch (SQLException e) {
			throw new ModelApiException("Cannot compact the model store: " + e.getMessage(), e); //$NON-NLS-1$
		}
	}

	/**
	 * Same locking and error wrapping as compact.
	 */
	synchronized void analyze() throws ModelApiException {
		try {
			db.analyze();
		} catch (SQLException e) {
			throw new ModelApiException("Cannot update the statistics of the model store: " + e.getMessage(), e); //$NON-NLS-1$
		}
	}

	/**
	 * Stops the running discovery jobs; the discovery engine takes new runs once they have
	 * ended.
	 */
	@Override
	public void performEngineRestart() throws ModelApiException {
		// The restart runs as a StoreJob with no initiator.
		schedule("Discovery engine restart", null, () -> { //$NON-NLS-1$
			Job[] jobs = Job.getJobManager().find(IDiscoveryServer.JOB_FAMILY);
			int stopped = 0;
			for (Job job : jobs) {
				// StoreJob instances, this restart job among them, belong to the same family and
				// are skipped, so the job neither cancels nor waits for itself. Every other job is
				// cancelled and then joined, one at a time.
				if (!(job instanceof StoreJob)) {
					job.cancel();
					job.join();
					stopped++;
				}
			}
			return stopped + " discovery jobs stopped"; //$NON-NLS-1$
		});
	}

	@Override
	public boolean isEngineRestartInProgress() throws ModelApiException {
		for (Job job : Job.getJobManager().find(IDiscoveryServer.JOB_FAMILY)) {
			// Matches by job name, so this text must stay equal to the name given in
			// performEngineRestart.
			if ("Discovery engine restart".equals(job.getName())) { //$NON-NLS-1$
				return true;
			}
		}
		return false;
	}

	@Override
	public int getTransmissionRetryCount() throws ModelApiException {
		// 3 when the setting is unset or not a number.
		return read(c -> getIntSetting(c, SETTING_RETRY_COUNT, DEFAULT_RETRY_COUNT));
	}

	@Override
	public int getTransmissionRetryWaittime() throws ModelApiException {
		// 300 when the setting is unset or not a number.
		return read(c -> getIntSetting(c, SETTING_RETRY_WAIT, DEFAULT_RETRY_WAIT));
	}

	/**
	 * OK while the database opens; a warning while no discovery server is registered.
	 */
	@Override
	public IStatus getStatus(IProgressMonitor monitor) {
		MultiStatus status = new MultiStatus(PLUGIN_ID, 0, "Model store", null); //$NON-NLS-1$
		try {
			// A plain count shows that the database answers; a ModelApiException from it becomes
			// an ERROR child status.
			read(c -> count(c, "SELECT COUNT(*) FROM SCOPE_SET")); //$NON-NLS-1$
			status.add(new Status(IStatus.OK, PLUGIN_ID, "Model store open: " + db.file())); //$NON-NLS-1$
		} catch (ModelApiException e) {
			status.add(new Status(IStatus.ERROR, PLUGIN_ID, "Model store not available", e)); //$NON-NLS-1$
		}
		BundleContext bc = context;
		// The warning is added only while the component is active and no IDiscoveryServer service
		// is registered.
		if (bc != null && bc.getServiceReference(IDiscoveryServer.class) == null) {
			status.add(new Status(IStatus.WARNING, PLUGIN_ID, "No discovery server")); //$NON-NLS-1$
		}
		return status;
	}

	/**
	 * A step of a store job: returns the text logged when it ends.
	 */
	private interface Step {
		/**
		 * The returned text goes into the log line written when the job ends.
		 */
		String run() throws Exception;
	}

	/**
	 * A job of this store, in the discovery server's family.
	 */
	private final class StoreJob extends Job {

		private final Step step;
		private final String initiator;

		StoreJob(String name, String initiator, Step step) {
			super(name);
			this.step = step;
			this.initiator = initiator;
			// A non-system job, so the job progress views of the platform list it.
			setSystem(false);
		}

		@Override
		protected IStatus run(IProgressMonitor monitor) {
			try {
				// The step's text is logged with the job name and, when known, the initiator. Any
				// exception becomes an ERROR status that carries its message.
				String result = step.run();
				logger.info(getName() + ((initiator == null) ? "" : " (by " + initiator + ")") + ": " + result); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				return Status.OK_STATUS;
			} catch (Exception e) {
				logger.error(getName() + " failed", e); //$NON-NLS-1$
				return new Status(IStatus.ERROR, PLUGIN_ID, getName() + " failed: " + e.getMessage(), e); //$NON-NLS-1$
			}
		}

		@Override
		public boolean belongsTo(Object family) {
			// Membership in the discovery family makes getTaddmRunningJobs and
			// performEngineRestart see these jobs; membership in this store's family lets
			// deactivate cancel them.
			return IDiscoveryServer.JOB_FAMILY.equals(family) || ModelStore.this == family;
		}
	}

	private void schedule(String name, String initiator, Step step) {
		// Scheduled at once. The step runs later on a job thread, where its store calls take the
		// store lock again.
		new StoreJob(name, initiator, step).schedule();
	}

	// ------------------------------------------------------------------ sources

	@Override
	public String getLinkedProviderPID() {
		try {
			// Null when no source is linked or when the setting cannot be read.
			return read(c -> getSetting(c, SETTING_LINKED_SOURCE));
		} catch (ModelApiException e) {
			logger.error("Cannot read the linked model source", e); //$NON-NLS-1$
			return null;
		}
	}

	@Override
	public String setLinkedProviderPID(String pid) {
		try {
			// Returns the previous link, or null if there was none, and a null pid removes the
			// setting. On failure the link stays unchanged and null is returned.
			return write(c -> {
				String old = getSetting(c, SETTING_LINKED_SOURCE);
				putSetting(c, SETTING_LINKED_SOURCE, pid);
				return old;
			});
		} catch (ModelApiException e) {
			logger.error("Cannot link the model source " + pid, e); //$NON-NLS-1$
			return null;
		}
	}

	@Override
	public void setUnlinkedProviderPID(String pid) {
		try {
			write(c -> {
				// Clears the link only while it still names this PID, so unlinking a source that
				// is not linked changes nothing.
				if (pid != null && pid.equals(getSetting(c, SETTING_LINKED_SOURCE))) {
					putSetting(c, SETTING_LINKED_SOURCE, null);
				}
				return null;
			});
		} catch (ModelApiException e) {
			logger.error("Cannot unlink the model source " + pid, e); //$NON-NLS-1$
		}
	}

	// ------------------------------------------------------------------ helpers

	private static String newPid() {
		// Random UUID text used for every PID the store creates: 36 characters, with hyphens.
		return UUID.randomUUID().toString();
	}

	private static Calendar calendar(long millis) {
		// Uses the default time zone and locale of the JVM.
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(millis);
		return calendar;
	}

	/**
	 * Sets the LIMIT and OFFSET parameters of a query from paging criteria.
	 */
	private static void setPage(PreparedStatement ps, int index, ResultsProperties criteria) throws SQLException {
		// Position is 1-based: a fetch size of 50 at position 101 gives LIMIT 50 OFFSET 100. Null
		// criteria or an UNLIMITED fetch size give LIMIT Integer.MAX_VALUE, and null criteria also
		// start at offset 0.
		int limit = (criteria == null || criteria.getFetchSize() == ResultsProperties.UNLIMITED) ? Integer.MAX_VALUE : criteria.getFetchSize();
		int offset = (criteria == null) ? 0 : criteria.getPosition() - 1;
		ps.setInt(index, limit);
		ps.setInt(index + 1, offset);
	}

	private static Map<String, String> parseProperties(String json) {
		Map<String, String> properties = new LinkedHashMap<>();
		if (json != null) {
			try {
				JSONObject object = new JSONObject(json);
				for (Object key : object.keySet()) {
					// optString with a null default keeps a key with a missing value as null. Text
					// that cannot be parsed as JSON gives an empty map and a warning.
					properties.put(key.toString(), object.optString(key.toString(), null));
				}
			} catch (JSONException e) {
				logger.warn("Unreadable archived properties", e); //$NON-NLS-1$
			}
		}
		return properties;
	}

	private static int count(Connection c, String sql, Object... args) throws SQLException {
		try (PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) {
				ps.setObject(i + 1, args[i]);
			}
			try (ResultSet rs = ps.executeQuery()) {
				// 0 when the query returns no row.
				return rs.next() ? rs.getInt(1) : 0;
			}
		}
	}

	private static int update(Connection c, String sql, Object... args) throws SQLException {
		try (PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) {
				ps.setObject(i + 1, args[i]);
			}
			// Number of rows changed; callers use it to tell whether anything matched.
			return ps.executeUpdate();
		}
	}

	private static String queryString(Connection c, String sql, Object... args) throws SQLException {
		List<String> values = queryStrings(c, sql, args);
		// First column of the first row; null when there are no rows, and also when that value is
		// NULL.
		return values.isEmpty() ? null : values.get(0);
	}

	private static List<String> queryStrings(Connection c, String sql, Object... args) throws SQLException {
		List<String> values = new ArrayList<>();
		try (PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) {
				ps.setObject(i + 1, args[i]);
			}
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					values.add(rs.getString(1));
				}
			}
		}
		return values;
	}

	private static String getSetting(Connection c, String name) throws SQLException {
		return queryString(c, "SELECT VAL FROM SETTING WHERE NAME = ?", name); //$NON-NLS-1$
	}

	private static String getSetting(Connection c, String name, String defaultValue) throws SQLException {
		String value = getSetting(c, name);
		// A missing row gives the default, while a stored value is returned as it is.
		return (value != null) ? value : defaultValue;
	}

	private static int getIntSetting(Connection c, String name, int defaultValue) throws SQLException {
		String value = getSetting(c, name);
		try {
			// An unset row gives the default silently, and a value that does not parse gives it
			// with a warning, so a bad row never makes a reader fail.
			return (value != null) ? Integer.parseInt(value) : defaultValue;
		} catch (NumberFormatException e) {
			logger.warn("Setting " + name + " is not a number: " + value); //$NON-NLS-1$ //$NON-NLS-2$
			return defaultValue;
		}
	}

	private static void putSetting(Connection c, String name, String value) throws SQLException {
		// A null value deletes the row, so later reads get their default again; otherwise MERGE
		// keyed on NAME inserts or replaces the row.
		if (value == null) {
			update(c, "DELETE FROM SETTING WHERE NAME = ?", name); //$NON-NLS-1$
		} else {
			update(c, "MERGE INTO SETTING KEY(NAME) VALUES (?, ?)", name, value); //$NON-NLS-1$
		}
	}
}
