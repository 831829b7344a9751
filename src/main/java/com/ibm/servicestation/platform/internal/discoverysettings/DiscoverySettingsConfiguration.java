/*
 * Backs up discovery settings into two zip entries: every sensor property that has a value, and
 * three enable flags for level 1 discovery, microcode data collection and Sun software discovery.
 * record builds each entry from a Properties object, with isDiscoveryEnable deriving the flags
 * from two fixed properties files. Each entry has its own try block, so a failure in the first is
 * logged and the second is still attempted. prepare, commit and rollback do nothing.
 */
package com.ibm.servicestation.platform.internal.discoverysettings;

import com.ibm.servicestation.backup.IBackupProvider;
import com.ibm.servicestation.discovery.SensorProperties;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.platform.linux.Messages;
import com.ibm.servicestation.utils.PropertiesFileHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.osgi.util.NLS;
import org.osgi.framework.InvalidSyntaxException;

/**
 * Backup for Discovery Settings Configuration
 * This retrieves the values of the discovery sensor properties and stores
 * them in a backup.
 * Also stores values for the level 1 discovery, microcode data collection and Sun software discovery.
 */
public class DiscoverySettingsConfiguration 
implements IBackupProvider
{

	static final String COPYRIGHT =                                                                                                            
		"Examplesoft Confidential\n"+
		"Technical Support Appliance Version 2 Release 11 Modification 0\n"+
	"(C) Copyright Examplesoft Ltd. 2011, 2022";
	private static Log logger =Log.getLog(MethodHandles.lookup().lookupClass());

	private static final String BACKUP_PATH = "backup/discoverysettings";

	private static final String DISCOVERY_CONNECTION_SETTINGS_FILE = BACKUP_PATH + "/discovery_connection_settings.conf";

	private static final String DISCOVERY_GLOBAL_SETTINGS_FILE = BACKUP_PATH + "/discovery_global_settings.conf";

	/**
	 * Queried once per sensor property enum value during record; each provider instance has its
	 * own.
	 */
	private final SensorProperties sensorProperties = new SensorProperties();

	private static final String LEVEL1_DISCOVERY = "Level 1 Discovery";

	private static final String MDC_DISCOVERY = "Microcode Data Collector";

	private static final String SUN_SW_DISCOVERY = "Sun Software Data";

	/**
	 * Read only for the Sun software flag; its two filter properties decide that flag.
	 */
	private static final String SENSOR_PROPERTIES_FILE = "/opt/ibm/taddm/dist/osgi/plugins/"
			+ "serviceStationSensor.properties";

	/**
	 * Read for the level 1 and microcode flags.
	 */
	private static final String COLLECTION_PROPERTIES_FILE = "/opt/ibm/servicestation/workspace/"
			+ ".metadata/.plugins/com.ibm.servicestation.taddm/etc/collection.properties";

	private static final String PROPERTY_MDC_ENABLE = "com.ibm.servicestation.mdc.enabled";

	private static final String PROPERTY_L1_ENABLE = "com.ibm.servicestation.discovery.level1";

	private static final String PROPERTY_SUN_ENABLE = "com.ibm.servicestation.discovery.sun.enabled";

	private static final String FILTER_INSTALLED_PACKAGES_PROPERTY =	"com.ibm.servicestation.taddm.sensors.sunsparcwrap.filter.softwareComponent.installedPackages";
	
	private static final String FILTER_INSTALLED_PATCHES_PROPERTY =	"com.ibm.servicestation.taddm.sensors.sunsparcwrap.filter.softwareComponent.installedPatches";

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

		// Shared by both entries; each finally block closes it and resets it to null, so a block
		// that fails before creating its own stream does not close the previous one again.
		ByteArrayOutputStream output = null;

		try
		{
			ZipEntry discoveryConnectionSettings = new ZipEntry(DISCOVERY_CONNECTION_SETTINGS_FILE);
			zip.putNextEntry(discoveryConnectionSettings);

			try {
				Properties prop = new Properties();

				// Sensor properties with no value are left out, since Properties cannot hold a
				// null value.
				for (SensorProperties.SensorProperty sp : SensorProperties.SensorProperty.values()) {
					final String propertyKey = sp.getKey();
					final String propertyValue = sensorProperties.getValueOf(sp);
					if (propertyValue != null) { 
						prop.setProperty(propertyKey, propertyValue);
					}
				}

				output = new ByteArrayOutputStream();
				prop.store(output, null);
				zip.write(output.toByteArray());
			} 
			catch(Exception e){
				// Logged and swallowed so the global settings entry is still written.
				logger.error(NLS.bind(Messages.backup_record_error, e), e);
			}
			finally {
				try {
					zip.closeEntry();
					if (output != null) {
						output.close();
						output = null;
					}
				} catch (IOException e){}
			}

			ZipEntry discoverGlobalSettings = new ZipEntry(DISCOVERY_GLOBAL_SETTINGS_FILE);
			zip.putNextEntry(discoverGlobalSettings);

			try {
				Properties appProp = new Properties();
				output = new ByteArrayOutputStream();
				// Each flag is stored as the string true or false; each lookup creates its own
				// PropertiesFileHelper.
				appProp.setProperty(PROPERTY_L1_ENABLE, isDiscoveryEnable(LEVEL1_DISCOVERY).toString()); //Level 1 Discovery
				appProp.setProperty(PROPERTY_MDC_ENABLE, isDiscoveryEnable(MDC_DISCOVERY).toString()); //MDC Discovery
				appProp.setProperty(PROPERTY_SUN_ENABLE, isDiscoveryEnable(SUN_SW_DISCOVERY).toString()); //SUN Discovery
				appProp.store(output, null);
				zip.write(output.toByteArray());
			} catch(Exception e) {
				logger.error(NLS.bind(Messages.backup_record_error, e), e);
			}
			finally	{
				try	{
					zip.closeEntry();
					if (output != null) {
						output.close();
						output = null;
					}
				} catch (IOException e){}
			}


		} catch (Throwable t){
			// Catches Throwable, including errors, so record itself does not throw; reached when
			// putNextEntry fails, which skips any remaining entry.
			logger.error(NLS.bind(Messages.backup_record_error, t), t);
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
	 * Maps a provider name, compared ignoring case, to its enabled state. Returns false when the
	 * name matches none of the three constants or when reading a file fails.
	 */
	private Boolean isDiscoveryEnable(String discoveryProvider) {

		String discoveryEnable = null;

		try {

			if (discoveryProvider.equalsIgnoreCase(LEVEL1_DISCOVERY) || discoveryProvider.equalsIgnoreCase(MDC_DISCOVERY)) {

				try {
					PropertiesFileHelper helper = new PropertiesFileHelper(COLLECTION_PROPERTIES_FILE);

					if (discoveryProvider.equalsIgnoreCase(LEVEL1_DISCOVERY)) {
						discoveryEnable = helper.getPropertyValue(PROPERTY_L1_ENABLE); // Level 1 Discovery
					} else if (discoveryProvider.equalsIgnoreCase(MDC_DISCOVERY)) {
						discoveryEnable = helper.getPropertyValue(PROPERTY_MDC_ENABLE); // MDC Discovery
					}

					// An unset property counts as enabled. The check is case sensitive and matches
					// substrings: "true" gives true, while "TRUE" or "false" give false.
					if (discoveryEnable == null || discoveryEnable.contains("true")) {
						return true;
					} else {
						return false;
					}
				} catch (InvalidSyntaxException e) {
					// Falls through to the final return, so an unreadable collection.properties
					// reports the flag as disabled.
					logger.error("isDiscoveryEnable() - Unable to access property", e);
				}


			} else if (discoveryProvider.equalsIgnoreCase(SUN_SW_DISCOVERY)) {

				PropertiesFileHelper helper = new PropertiesFileHelper(SENSOR_PROPERTIES_FILE);

				String packageProperty = helper.getPropertyValue(FILTER_INSTALLED_PACKAGES_PROPERTY);
				String patchProperty = helper.getPropertyValue(FILTER_INSTALLED_PATCHES_PROPERTY);

				// Only if values are defined
				if (packageProperty != null && !packageProperty.contains("false")
						|| patchProperty != null && !patchProperty.contains("false")) {
					// && binds tighter than ||, so the flag is false when either filter property
					// is set to a value not containing "false". For example, packages=true with
					// patches unset gives false; packages=false with patches unset, or both unset,
					// gives true.
					return false;
				} else {
					return true;
				}
			}      
		}
		catch (Throwable t){
			logger.error(NLS.bind(Messages.backup_record_error, t));
		}
		// Reached for unknown provider names and after any caught error.
		return false;
	}
}
