package com.ibm.servicestation.utils;

/**
 * Grants a user access to files through their access control list (the setfacl command, run as
 * root). A failure is logged, not thrown.
 */
public final class FileAccessControlList {

	private FileAccessControlList() {
	}

	/**
	 * Grants a user permissions on one file or folder, e.g. {@code set(path, "someuser", "r")}.
	 *
	 * @param path the file or folder
	 * @param user the user
	 * @param permissions any of "r", "w", "x", as setfacl takes them
	 */
	public static void set(String path, String user, String permissions) {
		FileHelper.runAsRoot("setfacl", "-m", entry(user, permissions), path); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Grants a user permissions on a folder and everything below it. Folders also get the search
	 * permission (setfacl's "X"), so that the files in them can be reached.
	 *
	 * @param path the folder
	 * @param user the user
	 * @param permissions any of "r", "w", "x", as setfacl takes them
	 */
	public static void setRecursive(String path, String user, String permissions) {
		String perms = permissions.indexOf('x') < 0 && permissions.indexOf('X') < 0 ? permissions + "X" : permissions; //$NON-NLS-1$
		FileHelper.runAsRoot("setfacl", "-R", "-m", entry(user, perms), path); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	private static String entry(String user, String permissions) {
		return "u:" + user + ":" + permissions; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
