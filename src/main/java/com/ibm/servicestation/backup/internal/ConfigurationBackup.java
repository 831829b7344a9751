package com.ibm.servicestation.backup.internal;

import com.ibm.servicestation.backup.IBackupProvider;
import com.ibm.servicestation.logging.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Constants;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

/**
 * Backs up the appliance's settings kept in Config Admin: every configuration whose pid starts with
 * {@value #PID_PREFIX} (contact, location, clock, connectivity, security, job schedules, ...), except the license
 * acceptance, which stays the user's own act, and except factory configurations. They are recorded as
 * {@value #ENTRY}; a restore writes them back, each one whole, so that the services that manage them get their
 * settings. The moment of a manual clock setting ({@code clock.date}, {@code clock.time}) is not restored, as it
 * would set the clock back.
 * <p>
 * Values of the types Config Admin keeps (String, Boolean, Integer, Long, Short, Byte, Double, Float, Character,
 * and arrays of them) are kept with their type.
 */
public class ConfigurationBackup implements IBackupProvider {

	private static final Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	static final String ENTRY = "backup/configuration/settings.json"; //$NON-NLS-1$

	static final String PID_PREFIX = "com.ibm."; //$NON-NLS-1$

	/** Configurations never restored. */
	private static final Set<String> EXCLUDED_PIDS = Collections.singleton("com.ibm.servicestation.license"); //$NON-NLS-1$

	/** Settings never restored. */
	private static final Set<String> EXCLUDED_KEYS = new TreeSet<>(Arrays.asList(Constants.SERVICE_PID,
			ConfigurationAdmin.SERVICE_FACTORYPID, ConfigurationAdmin.SERVICE_BUNDLELOCATION, "clock.date", "clock.time")); //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * The location "?" lets a configuration created by the restore bind to any bundle.
	 */
	private static final String ANY_BUNDLE = "?"; //$NON-NLS-1$

	private static final String PID = "pid"; //$NON-NLS-1$
	private static final String PROPERTIES = "properties"; //$NON-NLS-1$
	private static final String TYPE = "type"; //$NON-NLS-1$
	private static final String VALUE = "value"; //$NON-NLS-1$
	private static final String ARRAY = "[]"; //$NON-NLS-1$

	private static final String PLUGIN_ID = "com.ibm.servicestation.platform.services"; //$NON-NLS-1$

	/** English text of the label of an unreadable backup. */
	static final String INVALID = "The settings in the backup cannot be read."; //$NON-NLS-1$

	private ConfigurationAdmin admin;

	/** Settings read by {@link #prepare(ZipFile)}, by pid. */
	private List<Prepared> prepared = Collections.emptyList();

	/**
	 * DS bind of Config Admin.
	 */
	public void setConfigurationAdmin(ConfigurationAdmin admin) {
		this.admin = admin;
	}

	@Override
	public void record(ZipOutputStream zip) throws Exception {
		// Returns all configurations, or null when there are none.
		Configuration[] configs = admin.listConfigurations(null);
		JSONArray json = new JSONArray();
		if (configs != null) {
			List<Configuration> list = new ArrayList<>(Arrays.asList(configs));
			// Sorted by pid, so configurations appear in a fixed order in the backup.
			list.sort((a, b) -> a.getPid().compareTo(b.getPid()));
			for (Configuration c : list) {
				if (isBackedUp(c)) {
					JSONObject props = new JSONObject();
					Dictionary<String, Object> d = c.getProperties();
					for (Enumeration<String> keys = d.keys(); keys.hasMoreElements();) {
						String key = keys.nextElement();
						if (!EXCLUDED_KEYS.contains(key)) {
							JSONObject value = encode(d.get(key));
							// An unsupported type drops only that one setting; the rest of the
							// configuration is still backed up.
							if (value != null) {
								props.put(key, value);
							} else {
								logger.warn("Setting " + key + " of " + c.getPid() + " not backed up: type " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
										+ d.get(key).getClass().getName());
							}
						}
					}
					JSONObject o = new JSONObject();
					o.put(PID, c.getPid());
					o.put(PROPERTIES, props);
					json.add(o);
				}
			}
		}
		// The entry is written even when there is nothing to record, in which case a restore of it
		// changes nothing.
		zip.putNextEntry(new ZipEntry(ENTRY));
		zip.write(json.toString().getBytes(StandardCharsets.UTF_8));
		zip.closeEntry();
		logger.info("Settings backed up: " + json.length() + " configurations."); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private static boolean isBackedUp(Configuration c) {
		// Factory configurations are left out. A configuration that was never updated has null
		// properties, so it has nothing to back up.
		return c.getPid().startsWith(PID_PREFIX) && c.getFactoryPid() == null && !EXCLUDED_PIDS.contains(c.getPid())
				&& c.getProperties() != null;
	}

	@Override
	public synchronized IStatus prepare(ZipFile zip) {
		// Reset first, so a failed read or a missing entry leaves nothing to commit.
		prepared = Collections.emptyList();
		ZipEntry entry = zip.getEntry(ENTRY);
		if (entry == null) {
			// A backup without settings restores none, and this is not an error.
			return Status.OK_STATUS;
		}
		try (InputStream in = zip.getInputStream(entry)) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			in.transferTo(bytes);
			JSONArray json = new JSONArray(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
			List<Prepared> list = new ArrayList<>();
			for (int i = 0; i < json.length(); i++) {
				JSONObject o = json.getJSONObject(i);
				String pid = o.getString(PID);
				// The pid filters are applied again on restore, so an excluded pid found in the
				// backup is never written.
				if (!pid.startsWith(PID_PREFIX) || EXCLUDED_PIDS.contains(pid)) {
					continue;
				}
				Hashtable<String, Object> props = new Hashtable<>();
				JSONObject p = o.getJSONObject(PROPERTIES);
				for (Object k : p.keySet()) {
					String key = (String) k;
					if (!EXCLUDED_KEYS.contains(key)) {
						// An unknown type or an unparsable value fails the whole prepare, and so
						// stops the restore.
						props.put(key, decode(p.getJSONObject(key)));
					}
				}
				list.add(new Prepared(pid, props));
			}
			// Assigned only once every configuration has been parsed.
			prepared = list;
			return Status.OK_STATUS;
		} catch (IOException | JSONException | RuntimeException e) {
			logger.error("Cannot read the settings of the backup: " + e, e); //$NON-NLS-1$
			return new Status(IStatus.ERROR, PLUGIN_ID, INVALID, e);
		}
	}

	@Override
	public synchronized void commit() {
		for (Prepared p : prepared) {
			try {
				Configuration c = admin.getConfiguration(p.pid, ANY_BUNDLE);
				// update replaces the whole property set, so settings that are not in the backup
				// are removed.
				c.update(p.properties);
			} catch (IOException e) {
				// One failed configuration doesn't stop the others, and the count below still
				// includes it.
				logger.error("Cannot restore the settings of " + p.pid + ": " + e, e); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		logger.info("Settings restored: " + prepared.size() + " configurations."); //$NON-NLS-1$ //$NON-NLS-2$
		prepared = Collections.emptyList();
	}

	@Override
	public synchronized void rollback() {
		prepared = Collections.emptyList();
	}

	/**
	 * @return the value with its type, or null for a type that is not kept
	 */
	static JSONObject encode(Object value) throws JSONException {
		Class<?> type = value.getClass();
		boolean array = type.isArray();
		// An array is kept under its element type plus [], e.g. int[] {1, 2} as type int[] with
		// value ["1","2"].
		Class<?> element = array ? type.getComponentType() : type;
		String name = typeName(element);
		// Any other type, e.g. a collection, is not kept.
		if (name == null) {
			return null;
		}
		JSONObject o = new JSONObject();
		if (array) {
			JSONArray values = new JSONArray();
			for (int i = 0; i < Array.getLength(value); i++) {
				// Values are kept as text; the text of a Double or Float parses back to the same
				// value.
				values.add(String.valueOf(Array.get(value, i)));
			}
			o.put(TYPE, name + ARRAY);
			o.put(VALUE, values);
		} else {
			o.put(TYPE, name);
			o.put(VALUE, String.valueOf(value));
		}
		return o;
	}

	/**
	 * @return the value of a setting encoded by {@link #encode(Object)}
	 * @throws JSONException for an unknown type
	 */
	static Object decode(JSONObject o) throws JSONException {
		String type = o.getString(TYPE);
		if (type.endsWith(ARRAY)) {
			String name = type.substring(0, type.length() - ARRAY.length());
			JSONArray values = o.getJSONArray(VALUE);
			// Array.set unboxes the parsed wrapper when the array is primitive.
			Object array = Array.newInstance(typeOf(name), values.length());
			for (int i = 0; i < values.length(); i++) {
				Array.set(array, i, parse(name, values.getString(i)));
			}
			return array;
		}
		return parse(type, o.getString(VALUE));
	}

	private static String typeName(Class<?> c) {
		if (c == String.class || c == Boolean.class || c == Integer.class || c == Long.class || c == Short.class
				|| c == Byte.class || c == Double.class || c == Float.class || c == Character.class) {
			return c.getSimpleName();
		}
		// A primitive only occurs here as the element type of an array.
		if (c.isPrimitive() && c != void.class) {
			return c.getName();
		}
		return null;
	}

	private static Class<?> typeOf(String name) throws JSONException {
		switch (name) {
		case "String": return String.class; //$NON-NLS-1$
		case "Boolean": return Boolean.class; //$NON-NLS-1$
		case "Integer": return Integer.class; //$NON-NLS-1$
		case "Long": return Long.class; //$NON-NLS-1$
		case "Short": return Short.class; //$NON-NLS-1$
		case "Byte": return Byte.class; //$NON-NLS-1$
		case "Double": return Double.class; //$NON-NLS-1$
		case "Float": return Float.class; //$NON-NLS-1$
		case "Character": return Character.class; //$NON-NLS-1$
		case "boolean": return boolean.class; //$NON-NLS-1$
		case "int": return int.class; //$NON-NLS-1$
		case "long": return long.class; //$NON-NLS-1$
		case "short": return short.class; //$NON-NLS-1$
		case "byte": return byte.class; //$NON-NLS-1$
		case "double": return double.class; //$NON-NLS-1$
		case "float": return float.class; //$NON-NLS-1$
		case "char": return char.class; //$NON-NLS-1$
		default: throw new JSONException("Unknown type of setting: " + name); //$NON-NLS-1$
		}
	}

	private static Object parse(String type, String s) throws JSONException {
		switch (type) {
		case "String": return s; //$NON-NLS-1$
		// This never fails: any text other than true, in any case, is false.
		case "Boolean": case "boolean": return Boolean.valueOf(s); //$NON-NLS-1$ //$NON-NLS-2$
		// A bad number throws NumberFormatException, which prepare turns into an error status.
		case "Integer": case "int": return Integer.valueOf(s); //$NON-NLS-1$ //$NON-NLS-2$
		case "Long": case "long": return Long.valueOf(s); //$NON-NLS-1$ //$NON-NLS-2$
		case "Short": case "short": return Short.valueOf(s); //$NON-NLS-1$ //$NON-NLS-2$
		case "Byte": case "byte": return Byte.valueOf(s); //$NON-NLS-1$ //$NON-NLS-2$
		case "Double": case "double": return Double.valueOf(s); //$NON-NLS-1$ //$NON-NLS-2$
		case "Float": case "float": return Float.valueOf(s); //$NON-NLS-1$ //$NON-NLS-2$
		case "Character": case "char": //$NON-NLS-1$ //$NON-NLS-2$
			// Exactly one char, as String.valueOf of a Character always writes.
			if (s.length() != 1) {
				throw new JSONException("Invalid character setting: " + s); //$NON-NLS-1$
			}
			return Character.valueOf(s.charAt(0));
		default: throw new JSONException("Unknown type of setting: " + type); //$NON-NLS-1$
		}
	}

	private static final class Prepared {
		final String pid;
		final Hashtable<String, Object> properties;

		Prepared(String pid, Hashtable<String, Object> properties) {
			this.pid = pid;
			this.properties = properties;
		}
	}
}
