package com.ibm.servicestation.slim;

import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.utils.Locations;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.invoke.MethodHandles;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

/**
 * The storage devices whose inventory is collected and the global settings of that collection, kept in
 * {@code <workspace>/slim/slim.json} (readable by its owner only). The key of a device that logs in with a key is
 * kept in {@code <workspace>/slim/keys/<pid>.key}, and the device's password field holds that relative path.
 * Each collection records the devices' data in {@code <workspace>/slim/data/<pid>.json}; {@link #cleanDevices(int)}
 * removes that data, and the devices found by a collection rather than entered by a user, when older than the
 * given age.
 */
public class SlimAdmin implements ISlimAdmin {

	/**
	 * Log messages name the class through the lookup, so renaming the class needs no change here.
	 */
	private static final Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	private static final String DIR = "slim"; //$NON-NLS-1$
	private static final String FILE = "slim.json"; //$NON-NLS-1$
	private static final String KEYS = "keys"; //$NON-NLS-1$
	private static final String DATA = "data"; //$NON-NLS-1$

	/**
	 * Milliseconds in a day, 86,400,000. An int day count times this long is a long, so 30 days
	 * gives 2,592,000,000 without int overflow.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

	private final File dir;

	/**
	 * The service over the workspace's folder.
	 */
	public SlimAdmin() {
		this(new File(Locations.getWorkspace(), DIR));
	}

	/**
	 * @param dir the folder of the settings
	 */
	public SlimAdmin(File dir) {
		this.dir = dir;
	}

	/**
	 * Reads the file on every call, so each device returned is a new object and changing it stores
	 * nothing. A missing file or "devices" entry gives an empty list. Each entry must be a JSON
	 * object, or the cast throws ClassCastException.
	 */
	@Override
	public synchronized List<SlimDevice> getDevices() {
		List<SlimDevice> devices = new ArrayList<>();
		Object array = read().opt("devices"); //$NON-NLS-1$
		if (array instanceof JSONArray) {
			for (Object o : (JSONArray) array) {
				devices.add(toDevice((JSONObject) o));
			}
		}
		return devices;
	}

	/**
	 * Searches a fresh read of the file; returns null when no device has the pid.
	 */
	@Override
	public synchronized SlimDevice getDeviceByPid(String pid) {
		for (SlimDevice d : getDevices()) {
			if (d.getPid().equals(pid)) {
				return d;
			}
		}
		return null;
	}

	/**
	 * @throws IllegalArgumentException if the device has no type or address, or a device of its type has its
	 *         address
	 */
	@Override
	public synchronized void addDevice(SlimDevice device) {
		// Blank addresses are rejected before the duplicate check, which compares trimmed
		// addresses.
		if (device.getDeviceType() == null || device.getIpAddress() == null || device.getIpAddress().trim().isEmpty()) {
			throw new IllegalArgumentException("A device needs a type and an address."); //$NON-NLS-1$
		}
		List<SlimDevice> devices = getDevices();
		for (SlimDevice d : devices) {
			// Duplicates are per type, so one address may be stored once for each device type.
			// Addresses compare ignoring case, so host names that differ only in case count as
			// one.
			if (d.getDeviceType() == device.getDeviceType() && d.getIpAddress().equalsIgnoreCase(device.getIpAddress().trim())) {
				throw new IllegalArgumentException("A " + d.getDeviceType() + " device with the address " //$NON-NLS-1$ //$NON-NLS-2$
						+ d.getIpAddress() + " exists."); //$NON-NLS-1$
			}
		}
		// The pid must be set before storeKey, which names the key file after it.
		device.setPid(UUID.randomUUID().toString());
		device.setIpAddress(device.getIpAddress().trim());
		device.setLastModified(Calendar.getInstance());
		// For a device with a key, this writes keys/<pid>.key and replaces the password with that
		// relative path.
		storeKey(device);
		devices.add(device);
		// The file holds devices and global settings together, so the current settings are written
		// back unchanged.
		write(devices, getGlobal());
		logger.info("Storage device added: " + device); //$NON-NLS-1$
	}

	/**
	 * Stores the changes; a device without a password or key keeps the stored one.
	 *
	 * @throws IllegalArgumentException if no device has the device's pid
	 */
	@Override
	public synchronized void updateDevice(SlimDevice device) {
		List<SlimDevice> devices = getDevices();
		for (int i = 0; i < devices.size(); i++) {
			SlimDevice old = devices.get(i);
			if (old.getPid().equals(device.getPid())) {
				// Without a new key, the stored key is kept and the stored password (for a key
				// device, the key path) too, unless a password was given. With a new key, the key
				// file is overwritten and the password becomes its path.
				if (device.getCertificate() == null || device.getCertificate().length == 0) {
					device.setCertificate(old.getCertificate());
					if (device.getPassword() == null) {
						device.setPassword(old.getPassword());
					}
				} else {
					storeKey(device);
				}
				device.setLastModified(Calendar.getInstance());
				devices.set(i, device);
				write(devices, getGlobal());
				logger.info("Storage device updated: " + device); //$NON-NLS-1$
				return;
			}
		}
		throw new IllegalArgumentException("No storage device has the id " + device.getPid()); //$NON-NLS-1$
	}

	@Override
	public synchronized void deleteDevice(SlimDevice device) {
		List<SlimDevice> devices = getDevices();
		// Files are deleted only after the list without the device is written, so a failed write
		// keeps the device's key and data.
		if (devices.removeIf(d -> d.getPid().equals(device.getPid()))) {
			write(devices, getGlobal());
			deleteFiles(device.getPid());
			logger.info("Storage device deleted: " + device); //$NON-NLS-1$
		}
	}

	/**
	 * Removes the devices' collected data older than the age, and the devices found by a collection (not entered
	 * by a user) that did not change within it.
	 */
	@Override
	public synchronized void cleanDevices(int days) {
		// Example: days = 7 puts the limit 604,800,000 ms before now. Files and found devices
		// changed at or before it are removed; days = 0 removes every data file and every found
		// device.
		long limit = System.currentTimeMillis() - days * DAY;
		int data = 0;
		File[] files = new File(dir, DATA).listFiles();
		if (files != null) {
			for (File f : files) {
				// A data file that cannot be deleted is not counted and stays until a later
				// clean-up deletes it.
				if (f.lastModified() <= limit && f.delete()) {
					data++;
				}
			}
		}
		List<SlimDevice> devices = getDevices();
		int before = devices.size();
		List<SlimDevice> removed = new ArrayList<>();
		devices.removeIf(d -> {
			// User-entered devices are kept at any age; a found device without a time stamp counts
			// as old.
			boolean old = !d.isUserDefined()
					&& (d.getLastModified() == null || d.getLastModified().getTimeInMillis() <= limit);
			if (old) {
				removed.add(d);
			}
			return old;
		});
		// The file is rewritten only when a device was removed.
		if (devices.size() != before) {
			write(devices, getGlobal());
			for (SlimDevice d : removed) {
				deleteFiles(d.getPid());
			}
		}
		logger.info("Storage device clean-up older than " + days + " days: " + data + " data files and " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+ removed.size() + " found devices removed."); //$NON-NLS-1$
	}

	/**
	 * Records the current data of each device, as a collection does.
	 *
	 * @return the files written
	 */
	public synchronized List<File> recordDeviceData() {
		// Writes data/<pid>.json for each device, replacing its previous record. The password or
		// key path is left out, and the collection time is added as "collected" in milliseconds. A
		// failure stops the loop, keeping the files already written.
		List<File> files = new ArrayList<>();
		for (SlimDevice d : getDevices()) {
			JSONObject json = toJSON(d);
			json.remove("password"); //$NON-NLS-1$
			File f = new File(new File(dir, DATA), d.getPid() + ".json"); //$NON-NLS-1$
			try {
				json.put("collected", System.currentTimeMillis()); //$NON-NLS-1$
				writeFile(f, json.toString());
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
			files.add(f);
		}
		return files;
	}

	/**
	 * Missing flags read as false and missing text as null, so a missing file gives disabled
	 * collection without database settings.
	 */
	@Override
	public synchronized SlimGlobal getGlobal() {
		SlimGlobal g = new SlimGlobal();
		JSONObject json = read().optJSONObject("global"); //$NON-NLS-1$
		if (json != null) {
			g.setEnable(Boolean.valueOf(json.optBoolean("enable"))); //$NON-NLS-1$
			g.setUseTPC(Boolean.valueOf(json.optBoolean("useTPC"))); //$NON-NLS-1$
			g.setTpcDbHost(optString(json, "tpcDbHost")); //$NON-NLS-1$
			// has() keeps an absent port null instead of optInt's 0.
			g.setTpcDbPort(json.has("tpcDbPort") ? Integer.valueOf(json.optInt("tpcDbPort")) : null); //$NON-NLS-1$ //$NON-NLS-2$
			g.setTpcDbName(optString(json, "tpcDbName")); //$NON-NLS-1$
			g.setTpcDbSchema(optString(json, "tpcDbSchema")); //$NON-NLS-1$
			g.setTpcDbUser(optString(json, "tpcDbUser")); //$NON-NLS-1$
			g.setTpcDbPassword(optString(json, "tpcDbPassword")); //$NON-NLS-1$
		}
		return g;
	}

	/**
	 * The devices are read and written back because the same file holds them.
	 */
	@Override
	public synchronized void setGlobal(SlimGlobal global) {
		write(getDevices(), global);
		logger.info("Storage collection settings saved: " + global); //$NON-NLS-1$
	}

	// ---------------------------------------------------------------- storage

	private void storeKey(SlimDevice device) {
		// Without a key nothing is written and the password stays as given.
		byte[] key = device.getCertificate();
		if (key == null || key.length == 0) {
			return;
		}
		String relative = KEYS + '/' + device.getPid() + ".key"; //$NON-NLS-1$
		File f = new File(dir, relative);
		try {
			Files.createDirectories(f.getParentFile().toPath());
			Files.write(f.toPath(), key);
			// Restricts the key file to its owner. On a file system without POSIX permissions this
			// throws UnsupportedOperationException, which is not wrapped.
			Files.setPosixFilePermissions(f.toPath(), PosixFilePermissions.fromString("rw-------")); //$NON-NLS-1$
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot store the key of " + device.getIpAddress(), e); //$NON-NLS-1$
		}
		// The path is relative to the folder; toDevice resolves it against the folder to load the
		// key again.
		device.setPassword(relative);
	}

	private void deleteFiles(String pid) {
		// Either file may be absent; deleting an absent file does nothing.
		new File(new File(dir, KEYS), pid + ".key").delete(); //$NON-NLS-1$
		new File(new File(dir, DATA), pid + ".json").delete(); //$NON-NLS-1$
	}

	private JSONObject read() {
		File f = new File(dir, FILE);
		// No file yet means no devices and default global settings.
		if (!f.isFile()) {
			return new JSONObject();
		}
		try {
			return new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
		} catch (IOException | JSONException e) {
			// A file that cannot be parsed stops every read and write instead of being overwritten
			// with empty settings.
			throw new IllegalStateException("Cannot read the storage device settings " + f + ": " + e, e); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * Rewrites the whole file from the given devices and settings; nothing is merged, so callers
	 * always pass both.
	 */
	private void write(List<SlimDevice> devices, SlimGlobal global) {
		try {
			JSONObject json = new JSONObject();
			JSONArray array = new JSONArray();
			for (SlimDevice d : devices) {
				array.add(toJSON(d));
			}
			json.put("devices", array); //$NON-NLS-1$
			JSONObject g = new JSONObject();
			g.put("enable", global.isEnable()); //$NON-NLS-1$
			g.put("useTPC", global.isUseTPC()); //$NON-NLS-1$
			putOpt(g, "tpcDbHost", global.getTpcDbHost()); //$NON-NLS-1$
			putOpt(g, "tpcDbPort", global.getTpcDbPort()); //$NON-NLS-1$
			putOpt(g, "tpcDbName", global.getTpcDbName()); //$NON-NLS-1$
			putOpt(g, "tpcDbSchema", global.getTpcDbSchema()); //$NON-NLS-1$
			putOpt(g, "tpcDbUser", global.getTpcDbUser()); //$NON-NLS-1$
			putOpt(g, "tpcDbPassword", global.getTpcDbPassword()); //$NON-NLS-1$
			json.put("global", g); //$NON-NLS-1$
			writeFile(new File(dir, FILE), json.toString(2));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void writeFile(File f, String text) {
		try {
			Files.createDirectories(f.getParentFile().toPath());
			File tmp = new File(f.getPath() + ".tmp"); //$NON-NLS-1$
			Files.write(tmp.toPath(), text.getBytes(StandardCharsets.UTF_8));
			Files.setPosixFilePermissions(tmp.toPath(), PosixFilePermissions.fromString("rw-------")); //$NON-NLS-1$
			Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot write " + f, e); //$NON-NLS-1$
		}
	}

	/**
	 * deviceType must be set, or name() throws NullPointerException. Null values are left out
	 * rather than stored as JSON null. The key bytes are never put in the JSON, only the password
	 * field.
	 */
	private static JSONObject toJSON(SlimDevice d) {
		try {
			JSONObject json = new JSONObject();
			json.put("pid", d.getPid()); //$NON-NLS-1$
			json.put("deviceType", d.getDeviceType().name()); //$NON-NLS-1$
			json.put("ipAddress", d.getIpAddress()); //$NON-NLS-1$
			putOpt(json, "userName", d.getUserName()); //$NON-NLS-1$
			putOpt(json, "password", d.getPassword()); //$NON-NLS-1$
			putOpt(json, "model", d.getModel()); //$NON-NLS-1$
			putOpt(json, "serialNumber", d.getSerialNumber()); //$NON-NLS-1$
			putOpt(json, "description", d.getDescription()); //$NON-NLS-1$
			putOpt(json, "controlGroup", d.getControlGroup()); //$NON-NLS-1$
			putOpt(json, "fabricName", d.getFabricName()); //$NON-NLS-1$
			putOpt(json, "fabricFlag", d.getFabricFlag()); //$NON-NLS-1$
			json.put("userDefined", d.isUserDefined()); //$NON-NLS-1$
			if (d.getLastModified() != null) {
				json.put("lastModified", d.getLastModified().getTimeInMillis()); //$NON-NLS-1$
			}
			return json;
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private SlimDevice toDevice(JSONObject json) {
		SlimDevice d = new SlimDevice();
		d.setPid(optString(json, "pid")); //$NON-NLS-1$
		// Upper-casing lets lower-case type names in the file match the enum. A missing or unknown
		// type throws, which stops the whole listing.
		d.setDeviceType(DeviceType.valueOf(optString(json, "deviceType").toUpperCase(Locale.ROOT))); //$NON-NLS-1$
		d.setIpAddress(optString(json, "ipAddress")); //$NON-NLS-1$
		d.setUserName(optString(json, "userName")); //$NON-NLS-1$
		d.setPassword(optString(json, "password")); //$NON-NLS-1$
		d.setModel(optString(json, "model")); //$NON-NLS-1$
		d.setSerialNumber(optString(json, "serialNumber")); //$NON-NLS-1$
		d.setDescription(optString(json, "description")); //$NON-NLS-1$
		d.setControlGroup(optString(json, "controlGroup")); //$NON-NLS-1$
		d.setFabricName(optString(json, "fabricName")); //$NON-NLS-1$
		d.setFabricFlag(optString(json, "fabricFlag")); //$NON-NLS-1$
		d.setUserDefined(json.optBoolean("userDefined")); //$NON-NLS-1$
		if (json.has("lastModified")) { //$NON-NLS-1$
			Calendar c = Calendar.getInstance();
			// A Number cast accepts whichever of Integer or Long the parser returns for the
			// milliseconds.
			c.setTimeInMillis(((Number) json.opt("lastModified")).longValue()); //$NON-NLS-1$
			d.setLastModified(c);
		}
		// Only SVC devices load a key, from the path in the password field. A missing file leaves
		// the certificate null; an unreadable one is logged and skipped so the other devices still
		// load.
		if (d.getDeviceType() == DeviceType.SVC && d.getPassword() != null) {
			File key = new File(dir, d.getPassword());
			try {
				if (key.isFile()) {
					d.setCertificate(Files.readAllBytes(key.toPath()));
				}
			} catch (IOException e) {
				logger.warn("Cannot read the key " + key + ": " + e); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		return d;
	}

	private static String optString(JSONObject json, String key) {
		// An absent key and JSON null both give null; numbers and other values give their text.
		Object v = json.opt(key);
		return (v == null || v == JSONObject.NULL) ? null : v.toString();
	}

	private static void putOpt(JSONObject json, String key, Object value) throws JSONException {
		// Null values are left out, so reading them back with optString gives null again.
		if (value != null) {
			json.put(key, value);
		}
	}
}
