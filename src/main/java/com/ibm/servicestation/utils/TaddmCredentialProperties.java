package com.ibm.servicestation.utils;

import com.ibm.servicestation.logging.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.util.Properties;

/**
 * The credentials of the discovery server's administrator, read from
 * {@code <workspace>/discovery/credential.properties}
 * (property {@value #PASSWORD_KEY}).
 */
public final class TaddmCredentialProperties {

	private static final Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	/** The credentials file, relative to the workspace. */
	public static final String CREDENTIAL_FILE = "discovery/credential.properties"; //$NON-NLS-1$

	/** Property holding the administrator's password. */
	public static final String PASSWORD_KEY = "password"; //$NON-NLS-1$

	/**
	 * Created eagerly; the instance holds no state.
	 */
	private static final TaddmCredentialProperties INSTANCE = new TaddmCredentialProperties();

	private TaddmCredentialProperties() {
	}

	public static TaddmCredentialProperties getInstance() {
		return INSTANCE;
	}

	/**
	 * Reads the password from the credentials file.
	 *
	 * @return the password; empty if the file or the property is missing or cannot be read
	 */
	public String getTADDMPassword() {
		// Resolved and read on each call, so a changed file is seen without a restart.
		File file = new File(Locations.getWorkspace(), CREDENTIAL_FILE);
		if (!file.isFile()) {
			logger.warn("No discovery server credentials file: " + file); //$NON-NLS-1$
			// Empty for every failure, so callers cannot tell a missing password from an empty
			// one; only the log shows which.
			return ""; //$NON-NLS-1$
		}
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			props.load(in);
		} catch (IOException | IllegalArgumentException e) {
			logger.error("Cannot read " + file, e); //$NON-NLS-1$
			return ""; //$NON-NLS-1$
		}
		String password = props.getProperty(PASSWORD_KEY);
		if (password == null) {
			logger.warn("No " + PASSWORD_KEY + " in " + file); //$NON-NLS-1$ //$NON-NLS-2$
			return ""; //$NON-NLS-1$
		}
		return password;
	}
}
