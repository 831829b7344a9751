/*
 * Backs up two groups of log levels into a backup zip: selected discovery-manager log level
 * properties read from a fixed collation.properties path, and the appliance's current global log
 * level. record is the only method that does work; it writes one entry per group, each as a
 * serialized Properties block, with getTaddmLogLevelFile filtering the file through
 * getPropertyFileValue. prepare, commit and rollback do nothing, so restoring these values is not
 * handled here.
 */
package com.ibm.servicestation.platform.internal.adminconfig;

import com.ibm.servicestation.backup.IBackupProvider;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.platform.linux.Messages;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.osgi.util.NLS;

/**
 * Backup for log level configurations from collation.properties and the general appliance log level.
 * This reads the log level values from collation.properties and the appliance log level, and stores
 * them in backed up properties files.
 */
public class LogLevelConfiguration 
implements IBackupProvider
{

	static final String COPYRIGHT =                                                                                                            
		"Examplesoft Confidential\n"+
		"Technical Support Appliance Version 2 Release 11 Modification 0\n"+
	"(C) Copyright Examplesoft Ltd. 2011, 2022";
	private static Log logger =Log.getLog(MethodHandles.lookup().lookupClass());

	/**
	 * Absolute path on the appliance; when the file is absent, the first backup entry is still
	 * written but holds no properties.
	 */
	private static final File COLLATION_FILE = new File("/opt/ibm/taddm/dist/etc/collation.properties");

	private static final String BACKUP_PATH = "backup/loglevel";

	private static final String TADDM_LOG_FILE = BACKUP_PATH + "/discovery_manager_loglevel.conf";

	private static final String APP_LOG_FILE = BACKUP_PATH + "/appliance_loglevel.conf";

	private static final String PROPERTY_LOG_LEVEL_TOPOLOGY = "com.collation.log.level.vm.Topology";

	private static final String PROPERTY_LOG_LEVEL_DISCOVER = "com.collation.log.level.vm.Discover";

	private static final String PROPERTY_LOG_LEVEL_DISCOVER_ADMIN = "com.collation.log.level.vm.DiscoverAdmin";

	private static final String PROPERTY_LOG_LEVEL_DISCOVERY_SERVICE = "com.collation.log.level.vm.DiscoveryService";

	private static final String PROPERTY_LOG_LEVEL_EVENTSCORE = "com.collation.log.level.vm.EventsCore";

	private static final String PROPERTY_LOG_LEVEL_PROXY = "com.collation.log.level.vm.Proxy";

	private static final String PROPERTY_LOG_LEVEL_ECMDBCORE = "com.collation.log.level.vm.EcmdbCore";

	private static final String PROPERTY_LOG_LEVEL_STORAGE_SERVICE = "com.collation.log.level.vm.StorageService";

	/**
	 * Only these keys are copied from collation.properties; any other property in that file is
	 * left out of the backup.
	 */
	private static final String[] ALL_PROPERTIES = new String[]{
		PROPERTY_LOG_LEVEL_TOPOLOGY,
		PROPERTY_LOG_LEVEL_DISCOVER,
		PROPERTY_LOG_LEVEL_DISCOVER_ADMIN,
		PROPERTY_LOG_LEVEL_DISCOVERY_SERVICE,
		PROPERTY_LOG_LEVEL_EVENTSCORE,
		PROPERTY_LOG_LEVEL_PROXY,
		PROPERTY_LOG_LEVEL_ECMDBCORE,
		PROPERTY_LOG_LEVEL_STORAGE_SERVICE
	};
	/**
	 * @see com.ibm.servicestation.backup.IBackupProvider#record(ZipOutputStream)
	 */
	@Override
	public void record(ZipOutputStream zip)
	throws Exception 
	{
		if (logger.isDebugEnabled()) {
			logger.debug(Messages.backup_record_begin);
		}

		// Any exception is logged and not rethrown, so a failure here does not abort the caller's
		// backup run; if the first entry fails, the second entry is never written.
		try
		{
			ZipEntry taddmLogEntry = new ZipEntry(TADDM_LOG_FILE);
			zip.putNextEntry(taddmLogEntry);
			ByteArrayOutputStream output = null;
			try {
				// Properties.store with null comments writes only a timestamp comment line
				// followed by key=value lines; e.g. if the file sets only the Topology key to
				// DEBUG, the entry holds that single line after the timestamp.
				Properties prop = getTaddmLogLevelFile();
				output = new ByteArrayOutputStream();
				prop.store(output, null);
				zip.write(output.toByteArray());
			}
			finally {
				// closeEntry runs even when writing fails, so the stream is ready for the next
				// putNextEntry.
				try {
					zip.closeEntry();
					output.close();
				} catch (IOException e){}
			}

			// record appliance loglevel
			ZipEntry appLogEntry = new ZipEntry(APP_LOG_FILE);
			zip.putNextEntry(appLogEntry);
			Properties appProp = new Properties();
			output = new ByteArrayOutputStream();
			// Stored under the key logLevel as the level's name, taken from the live global level
			// at backup time rather than from a file.
			appProp.setProperty("logLevel", Log.getGlobalLogLevel().getName());
			appProp.store(output, null);
			try {
				zip.write(output.toByteArray());
			}
			finally {
				try {
					zip.closeEntry();
					output.close();
				} catch (IOException e){}
			} //finish recording appliance loglevel

		} catch (Exception e){
			logger.error(NLS.bind(Messages.backup_record_error, e));
		}

		if (logger.isDebugEnabled()) {
			logger.debug(Messages.backup_record_end);
		}
	}

	/**
	 * @see com.ibm.servicestation.backup.IBackupProvider#prepare(ZipFile)
	 */
	@Override
	public IStatus prepare(ZipFile file)
	{
		return null;
	}

	/**
	 * @see com.ibm.servicestation.backup.IBackupProvider#commit()
	 */
	@Override
	public void commit()
	{
	}

	/**
	 * @see com.ibm.servicestation.backup.IBackupProvider#rollback()
	 */  
	@Override
	public void rollback()
	{
	}

	/**
	 * Loads f as a properties file and returns a map holding every requested name, with a null
	 * value for names the file does not define. Returns null, rather than an empty map, when the
	 * file does not exist or cannot be read, so callers must check for null.
	 */
	private HashMap<String, String> getPropertyFileValue(File f,ArrayList<String> propName) {
		HashMap<String, String> propVal = new HashMap<String, String>();
		// confirm that the collation.properties exists by checking the given parameter file
		if (!f.exists()) {
			return null;
		}
		InputStream is = null;
		Properties props = new  Properties();
		try	{
			is = new FileInputStream(f);
			props.load(is);
			for (String properyName : propName)
				propVal.put(properyName, props.getProperty(properyName));
			return propVal;
		} catch  (Exception e) {
			logger.error("Error loading file: " + f, e);
		} finally {
			if (is != null)	{
				try	{
					is.close();
				} catch	(IOException e) {
				}
			}
		}
		return null;
	}

	private Properties getTaddmLogLevelFile() {
		Properties prop = new Properties();
		ArrayList<String> taddmLogProp = new ArrayList<String>();
		// Copied into a mutable list because getPropertyFileValue takes an ArrayList.
		taddmLogProp.addAll(Arrays.asList(ALL_PROPERTIES));
		HashMap<String,String> taddmPropVal = getPropertyFileValue(COLLATION_FILE,taddmLogProp);
		if (taddmPropVal != null) {
			for (String key: taddmPropVal.keySet()) {
				// skip properties not defined in the file
				if (taddmPropVal.get(key) != null) {
					// Null values are skipped because Properties, being a Hashtable, rejects null
					// values with a NullPointerException.
					prop.setProperty(key, taddmPropVal.get(key));
				}
			}
		}
		// Never null: an empty Properties is returned when the file is missing or unreadable.
		return prop;
	}
}
