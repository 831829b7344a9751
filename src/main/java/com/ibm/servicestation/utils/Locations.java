package com.ibm.servicestation.utils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.service.datalocation.Location;

/**
 * Well-known folders of the running program.
 */
public final class Locations {

	/** System property naming the workspace when the platform is not running. */
	public static final String WORKSPACE_PROPERTY = "servicestation.workspace"; //$NON-NLS-1$

	/** Workspace used when neither the platform nor the system property gives one. */
	public static final String DEFAULT_WORKSPACE = "/opt/ibm/servicestation/workspace"; //$NON-NLS-1$

	private Locations() {
	}

	/**
	 * The workspace folder: the platform's instance location while the platform runs, else the
	 * folder named by the system property {@value #WORKSPACE_PROPERTY}, else
	 * {@value #DEFAULT_WORKSPACE}. The folder is not created.
	 *
	 * @return the workspace folder
	 */
	public static File getWorkspace() {
		IPath location = getPlatformLocation();
		if (location != null) {
			return location.toFile();
		}
		return new File(System.getProperty(WORKSPACE_PROPERTY, DEFAULT_WORKSPACE));
	}

	/**
	 * The locations to show to an administrator, by label. Values are {@link IPath},
	 * {@link Location} or {@link File}; a location the platform does not define is left out.
	 *
	 * @return a new map
	 */
	public static Map<String, Object> getPrintMap() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("Workspace", getWorkspace()); //$NON-NLS-1$
		if (isPlatformRunning()) {
			put(map, "Instance", Platform.getInstanceLocation()); //$NON-NLS-1$
			put(map, "Install", Platform.getInstallLocation()); //$NON-NLS-1$
			put(map, "Configuration", Platform.getConfigurationLocation()); //$NON-NLS-1$
			put(map, "User", Platform.getUserLocation()); //$NON-NLS-1$
			put(map, "Log file", getLogFileLocation()); //$NON-NLS-1$
		}
		return map;
	}

	private static void put(Map<String, Object> map, String label, Object value) {
		if (value != null) {
			map.put(label, value);
		}
	}

	private static boolean isPlatformRunning() {
		try {
			return Platform.isRunning();
		} catch (RuntimeException | LinkageError e) {
			return false;
		}
	}

	/** The instance location, or null when the platform is not running or has none. */
	private static IPath getPlatformLocation() {
		if (!isPlatformRunning()) {
			return null;
		}
		try {
			return Platform.getLocation();
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static IPath getLogFileLocation() {
		try {
			return Platform.getLogFileLocation();
		} catch (RuntimeException e) {
			return null;
		}
	}
}
