package com.ibm.servicestation.utils;

import com.ibm.servicestation.logging.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.invoke.MethodHandles;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * File operations. The copy methods take the destination first. The methods named
 * "...UsingRoot" run the command as the root user through {@code sudo -n -u root} (directly when
 * this program already runs as root), for files this program's user may not change itself.
 */
public final class FileHelper {

	private static final Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	/** Folder under the workspace where files offered for download are kept. */
	private static final String STORAGE_FOLDER = "storage"; //$NON-NLS-1$

	private static final String ROOT = "root"; //$NON-NLS-1$

	private FileHelper() {
	}

	/**
	 * Copies a file.
	 *
	 * @param dest the file to write, replaced if it exists
	 * @param src the file to read
	 */
	public static void copy(File dest, File src) throws IOException {
		try (InputStream in = new FileInputStream(src)) {
			copy(dest, in);
		}
	}

	/**
	 * Copies a resource, e.g. a bundle entry, to a file.
	 *
	 * @param dest the file to write, replaced if it exists
	 * @param src the resource to read
	 * @throws IOException if the resource is null or cannot be read, or the file cannot be written
	 */
	public static void copy(File dest, URL src) throws IOException {
		if (src == null) {
			throw new IOException("No source to copy to " + dest); //$NON-NLS-1$
		}
		try (InputStream in = src.openStream()) {
			copy(dest, in);
		}
	}

	/**
	 * Writes what remains of a stream to a file. The stream is not closed.
	 *
	 * @param dest the file to write, replaced if it exists
	 * @param src the stream to read
	 */
	public static void copy(File dest, InputStream src) throws IOException {
		try (OutputStream out = new FileOutputStream(dest)) {
			copy(out, src);
		}
	}

	/**
	 * Writes the content of a file to a stream, e.g. to the current entry of a zip stream. The
	 * stream is neither closed nor finished.
	 *
	 * @param dest the stream to write
	 * @param src the file to read
	 */
	public static void copy(OutputStream dest, File src) throws IOException {
		try (InputStream in = new FileInputStream(src)) {
			copy(dest, in);
		}
	}

	/**
	 * Copies what remains of one stream to another. Neither is closed.
	 */
	public static void copy(OutputStream dest, InputStream src) throws IOException {
		src.transferTo(dest);
		dest.flush();
	}

	/**
	 * Copies a file into a folder, creating the folder if needed.
	 *
	 * @param destDir the folder
	 * @param destName the name of the copy in the folder
	 * @param src the file to copy
	 */
	public static void copy(String destDir, String destName, File src) throws IOException {
		File dir = new File(destDir);
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("Cannot create folder " + dir); //$NON-NLS-1$
		}
		copy(new File(dir, destName), src);
	}

	/**
	 * Deletes a file, or a folder with all it holds. A missing file is not an error; what cannot
	 * be deleted is logged.
	 */
	public static void remove(File file) {
		if (file == null) {
			return;
		}
		boolean link = Files.isSymbolicLink(file.toPath());
		if (!link && !file.exists()) {
			return;
		}
		if (!link && file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					remove(child);
				}
			}
		}
		if (!file.delete()) {
			logger.warn("Cannot delete " + file); //$NON-NLS-1$
		}
	}

	/**
	 * The files in a folder and its sub-folders whose name ends with one of the extensions
	 * (ignoring case), e.g. {@code getFiles(dir, new String[] {"zip"})}.
	 *
	 * @param dir the folder to search
	 * @param extensions extensions without the dot
	 * @return the files sorted by path; empty if the folder does not exist
	 */
	public static List<File> getFiles(File dir, String[] extensions) {
		List<File> result = new ArrayList<File>();
		if (dir != null) {
			collect(dir, extensions, result);
		}
		Collections.sort(result);
		return result;
	}

	private static void collect(File dir, String[] extensions, List<File> result) {
		File[] children = dir.listFiles();
		if (children == null) {
			return;
		}
		for (File child : children) {
			if (child.isDirectory()) {
				collect(child, extensions, result);
			} else if (hasExtension(child.getName(), extensions)) {
				result.add(child);
			}
		}
	}

	private static boolean hasExtension(String name, String[] extensions) {
		if (extensions == null) {
			return true;
		}
		String lower = name.toLowerCase(Locale.ROOT);
		for (String ext : extensions) {
			if (lower.endsWith("." + ext.toLowerCase(Locale.ROOT))) { //$NON-NLS-1$
				return true;
			}
		}
		return false;
	}

	/**
	 * The folder where files offered for download are kept: {@code <workspace>/storage}, created
	 * if needed.
	 *
	 * @return the folder's path
	 */
	public static String getStorageDir() {
		File dir = new File(Locations.getWorkspace(), STORAGE_FOLDER);
		if (!dir.isDirectory() && !dir.mkdirs()) {
			logger.error("Cannot create folder " + dir); //$NON-NLS-1$
		}
		return dir.getPath();
	}

	/**
	 * Changes the permissions of a file with the chmod command, as root when this program's user
	 * may not.
	 *
	 * @param file the file
	 * @param mode the mode as chmod takes it, e.g. "644"
	 * @return the exit code of chmod, 0 on success
	 */
	public static int chmod(File file, String mode) {
		return chmod(file.getPath(), mode);
	}

	/**
	 * Changes the permissions of a file with the chmod command, as root when this program's user
	 * may not.
	 *
	 * @param path the file
	 * @param mode the mode as chmod takes it, e.g. "644"
	 * @return the exit code of chmod, 0 on success
	 */
	public static int chmod(String path, String mode) {
		String[] command = { "chmod", mode, path }; //$NON-NLS-1$
		if (!isRoot()) {
			NativeCommand cmd = new NativeCommand();
			if (cmd.execWait(command) == 0) {
				return 0;
			}
		}
		return runAsRoot(command);
	}

	/**
	 * Changes the owner of a file, as root.
	 *
	 * @param path the file
	 * @param user the new owner
	 * @param group the new group, or null to leave it
	 * @return true on success
	 */
	public static boolean changeOwner(String path, String user, String group) {
		String owner = group == null ? user : user + ":" + group; //$NON-NLS-1$
		return runAsRoot("chown", owner, path) == 0; //$NON-NLS-1$
	}

	/**
	 * Copies a file as root.
	 *
	 * @param dest the file to write
	 * @param src the file to read
	 * @throws IOException if the copy fails
	 */
	public static void copyUsingRoot(String dest, String src) throws IOException {
		if (runAsRoot("cp", "-f", src, dest) != 0) { //$NON-NLS-1$ //$NON-NLS-2$
			throw new IOException("Cannot copy " + src + " to " + dest); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * Moves a file as root, replacing the destination.
	 *
	 * @param dest where the file goes
	 * @param src the file to move
	 * @return true on success
	 */
	public static boolean moveUsingRoot(String dest, String src) {
		return runAsRoot("mv", "-f", src, dest) == 0; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Deletes a file as root. A missing file is not an error; a failure is logged.
	 */
	public static void removeUsingRoot(String path) {
		runAsRoot("rm", "-f", path); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Tells whether a file exists, asking as root when this program's user cannot see it.
	 */
	public static boolean existsUsingRoot(String path) {
		if (new File(path).exists() || isRoot()) {
			return new File(path).exists();
		}
		return new NativeCommand().execWait(asRoot("test", "-e", path)) == 0; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Creates (or replaces) a symbolic link as root.
	 *
	 * @param target what the link points to
	 * @param link the path of the link
	 */
	public static void createSymbolicLinkUsingRoot(String target, String link) {
		runAsRoot("ln", "-sfn", target, link); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Runs a command as root and logs it when it fails.
	 *
	 * @return the exit code
	 */
	static int runAsRoot(String... command) {
		NativeCommand cmd = new NativeCommand();
		int rc = cmd.execWait(asRoot(command));
		if (rc != 0) {
			logger.error("Command " + Arrays.toString(command) + " failed with " + rc + ": " + cmd.getCommandOutput()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		return rc;
	}

	/**
	 * @return the command prefixed with "sudo -n -u root", unless this program runs as root
	 */
	static String[] asRoot(String... command) {
		if (isRoot()) {
			return command;
		}
		String[] full = new String[command.length + 4];
		full[0] = "sudo"; //$NON-NLS-1$
		full[1] = "-n"; //$NON-NLS-1$
		full[2] = "-u"; //$NON-NLS-1$
		full[3] = ROOT;
		System.arraycopy(command, 0, full, 4, command.length);
		return full;
	}

	private static boolean isRoot() {
		return ROOT.equals(System.getProperty("user.name")); //$NON-NLS-1$
	}
}
