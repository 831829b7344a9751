package com.ibm.servicestation.product.internal;

import com.ibm.servicestation.connectivity.ecc.EntityIdProvider;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.platform.linux.Activator;
import com.ibm.servicestation.product.IProductInfo;

import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.util.Properties;

/**
 * The product information from the appliance's version file ({@code /opt/startup/version.properties}), read
 * again when it changed, so that an update's new versions show at once. Keys: {@code product.version},
 * {@code patch.level}, {@code system.name}, {@code system.manufacturer}, {@code system.serial},
 * {@code sensor.version}, {@code smcli.version}, {@code dscli.version}, {@code xcli.version},
 * {@code mcp.update.version}, {@code db2.version}, {@code liberty.version}, {@code discmgr.version},
 * {@code efix.version}; a missing key gives null. The entity id is the one the call-home server gave
 * ({@link EntityIdProvider#getEccEntityId()}).
 */
public class ProductInfo implements IProductInfo {

	private static final Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	private final String file;

	/** The file's content as last read, and its time of modification then. */
	private Properties properties;
	private FileTime modified;

	/**
	 * Reads the appliance's version file.
	 */
	public ProductInfo() {
		this(Activator.VERSION_PROPERTIES_FILE);
	}

	/**
	 * @param file the version file
	 */
	public ProductInfo(String file) {
		this.file = file;
	}

	private String get(String key) {
		Properties p = load();
		String value = (p != null) ? p.getProperty(key) : null;
		// A blank value counts as missing, and padding is dropped: " 1.2 " gives "1.2".
		return (value == null || value.trim().isEmpty()) ? null : value.trim();
	}

	/**
	 * @return the content of the file, read again when it changed; null if it cannot be read
	 */
	private synchronized Properties load() {
		// Synchronized so that properties and modified always change together, also when several
		// threads ask at once.
		Path path = Paths.get(file);
		try {
			FileTime time = Files.getLastModifiedTime(path);
			// Reading again depends only on the modification time, so an edit that leaves the time
			// unchanged is not seen. The first call always reads, because properties starts as
			// null.
			if (properties == null || !time.equals(modified)) {
				// A new object on each read, so a Properties already returned to a caller is never
				// changed while get() reads it outside the lock.
				Properties p = new Properties();
				try (InputStream in = Files.newInputStream(path)) {
					p.load(in);
				}
				// The cache is replaced only after a complete read, so a failed read never leaves
				// a half-filled Properties behind.
				properties = p;
				modified = time;
			}
			return properties;
		} catch (NoSuchFileException e) {
			logger.warn("The version file " + file + " does not exist."); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (IOException e) {
			logger.error("Cannot read the version file " + file + ": " + e, e); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// Dropping the cache makes every getter return null while the file is missing or
		// unreadable, instead of old values. The next call tries to read again.
		properties = null;
		return null;
	}

	@Override
	public String getProductVersion() {
		return get("product.version"); //$NON-NLS-1$
	}

	@Override
	public String getPatchLevel() {
		return get("patch.level"); //$NON-NLS-1$
	}

	@Override
	public String getEntityId() {
		// Not taken from the version file.
		return EntityIdProvider.getEccEntityId();
	}

	@Override
	public String getSystemName() {
		return get("system.name"); //$NON-NLS-1$
	}

	@Override
	public String getSystemManufacturer() {
		return get("system.manufacturer"); //$NON-NLS-1$
	}

	@Override
	public String getSystemSerial() {
		return get("system.serial"); //$NON-NLS-1$
	}

	@Override
	public String getSensorVersion() {
		return get("sensor.version"); //$NON-NLS-1$
	}

	@Override
	public String getSmcliVersion() {
		return get("smcli.version"); //$NON-NLS-1$
	}

	@Override
	public String getDscliVersion() {
		return get("dscli.version"); //$NON-NLS-1$
	}

	@Override
	public String getXcliVersion() {
		return get("xcli.version"); //$NON-NLS-1$
	}

	@Override
	public String getMcpUpdateVersion() {
		return get("mcp.update.version"); //$NON-NLS-1$
	}

	@Override
	public String getDB2Version() {
		return get("db2.version"); //$NON-NLS-1$
	}

	@Override
	public String getWebsphereLibertyVersion() {
		return get("liberty.version"); //$NON-NLS-1$
	}

	@Override
	public String getDiscmgrVersion() {
		return get("discmgr.version"); //$NON-NLS-1$
	}

	@Override
	public String getEfixVersion() {
		return get("efix.version"); //$NON-NLS-1$
	}
}
