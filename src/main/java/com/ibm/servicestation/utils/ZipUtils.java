package com.ibm.servicestation.utils;

import com.ibm.servicestation.logging.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.nio.file.Files;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.EncryptionMethod;

/**
 * Password-protected zip archives (AES-256 encryption). The result codes follow those of the
 * Info-ZIP unzip command: {@value #RC_OK} success, {@value #RC_ERROR} error in the archive,
 * {@value #RC_NOT_A_ZIP} not a zip archive, {@value #RC_WRONG_PASSWORD} wrong password.
 */
public final class ZipUtils {

	private static final Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	/** Success. */
	public static final int RC_OK = 0;
	/** The archive is damaged or cannot be read or extracted. */
	public static final int RC_ERROR = 2;
	/** The input is not a zip archive. */
	public static final int RC_NOT_A_ZIP = 9;
	/** The archive is encrypted and the password does not open it. */
	public static final int RC_WRONG_PASSWORD = 82;

	/**
	 * Outcome of {@link ZipUtils#zip(File, String)} and {@link ZipUtils#unZip(InputStream, String)}.
	 * The files are temporary; the caller deletes them.
	 */
	public static class ZipResult {
		/** The result code, {@value ZipUtils#RC_OK} on success. */
		public int rc_;
		/** zip: the protected archive written. unZip: the folder the archive was extracted into. Null on failure. */
		public File resultFile_;
		/** zip: the protected archive written. unZip: the archive as received. Null on failure. */
		public File zipFile_;

		@Override
		public String toString() {
			return "ZipResult [rc=" + rc_ + ", resultFile=" + resultFile_ + ", zipFile=" + zipFile_ + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
	}

	private ZipUtils() {
	}

	/**
	 * Puts a file into a new archive protected by a password. The entry keeps the file's name.
	 *
	 * @param file the file to protect
	 * @param password the password; null or empty gives an unencrypted archive
	 * @return the result, whose {@code resultFile_} is the new archive (a temporary file)
	 * @throws IOException if the archive cannot be written
	 */
	public static ZipResult zip(File file, String password) throws IOException {
		boolean encrypt = password != null && !password.isEmpty();
		// Used only to reserve a unique name; the file is deleted on the next line.
		File target = File.createTempFile("protected_", ".zip"); //$NON-NLS-1$ //$NON-NLS-2$
		// zip4j creates the archive itself and refuses to add to an empty file
		Files.delete(target.toPath());
		ZipParameters params = new ZipParameters();
		if (encrypt) {
			params.setEncryptFiles(true);
			params.setEncryptionMethod(EncryptionMethod.AES);
			params.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_256);
		}
		// With no password the archive is written unencrypted, with the same params.
		try (ZipFile zf = encrypt ? new ZipFile(target, password.toCharArray()) : new ZipFile(target)) {
			zf.addFile(file, params);
		} catch (IOException e) {
			// Removes a partly written archive, so a failed call leaves no temporary file.
			target.delete();
			throw e;
		}
		ZipResult result = new ZipResult();
		result.rc_ = RC_OK;
		result.resultFile_ = target;
		// zip sets both fields to the same archive; deleting one deletes the other.
		result.zipFile_ = target;
		if (logger.isDebugEnabled()) {
			logger.debug("Zipped " + file + ": " + result); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return result;
	}

	/**
	 * Saves an archive read from a stream to a temporary file and extracts it into a temporary
	 * folder. The stream is read to its end but not closed. On failure the temporary files are
	 * deleted and the result holds only the code.
	 *
	 * @param in the archive
	 * @param password the password; may be null for an unencrypted archive
	 * @return the result
	 */
	public static ZipResult unZip(InputStream in, String password) {
		ZipResult result = new ZipResult();
		File zip = null;
		File dir = null;
		try {
			zip = File.createTempFile("upload_", ".zip"); //$NON-NLS-1$ //$NON-NLS-2$
			// Copied to a file first because ZipFile is opened on a file.
			FileHelper.copy(zip, in);
			dir = Files.createTempDirectory("unzip_").toFile(); //$NON-NLS-1$
			result.rc_ = extract(zip, dir, password);
		} catch (IOException e) {
			logger.error("Cannot save the archive: " + e, e); //$NON-NLS-1$
			result.rc_ = RC_ERROR;
		}
		// On success the caller owns both the archive and the folder. On failure both are removed,
		// including a partly filled folder.
		if (result.rc_ == RC_OK) {
			result.zipFile_ = zip;
			result.resultFile_ = dir;
		} else {
			FileHelper.remove(dir);
			FileHelper.remove(zip);
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Unzipped: " + result); //$NON-NLS-1$
		}
		return result;
	}

	private static int extract(File zip, File dir, String password) {
		boolean hasPassword = password != null && !password.isEmpty();
		try (ZipFile zf = hasPassword ? new ZipFile(zip, password.toCharArray()) : new ZipFile(zip)) {
			// Checked before anything else, so a file that is not a zip gives 9 and extraction is
			// never tried.
			if (!zf.isValidZipFile()) {
				return RC_NOT_A_ZIP;
			}
			boolean encrypted = zf.isEncrypted();
			// An encrypted archive without a password is reported as a wrong password, without
			// trying to extract.
			if (encrypted && !hasPassword) {
				return RC_WRONG_PASSWORD;
			}
			try {
				zf.extractAll(dir.getPath());
			} catch (ZipException e) {
				// a wrong password may also show as a checksum error with the older encryption
				if (e.getType() == ZipException.Type.WRONG_PASSWORD
						|| encrypted && e.getType() == ZipException.Type.CHECKSUM_MISMATCH) {
					logger.info("Wrong password for archive " + zip); //$NON-NLS-1$
					return RC_WRONG_PASSWORD;
				}
				// Any other zip error reaches the outer catch and gives RC_ERROR.
				throw e;
			}
			return RC_OK;
		} catch (IOException e) {
			logger.error("Cannot extract the archive: " + e, e); //$NON-NLS-1$
			return RC_ERROR;
		}
	}
}
