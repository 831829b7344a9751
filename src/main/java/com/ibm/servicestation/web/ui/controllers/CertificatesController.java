/*
 * Serves the stored certificate signing request as a download. _download first checks that the
 * caller may EXECUTE the download path, then reads the whole file into memory with getCSRFile and
 * renders the bytes as an octet stream. Any failure, including a missing file, is logged, turned
 * into a flash message by the inherited handle method, and followed by a redirect to the index
 * action.
 */
package com.ibm.servicestation.web.ui.controllers;

import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.security.Action;
import com.ibm.servicestation.security.UserContext;
import com.ibm.servicestation.security.UserPermission;
import com.ibm.servicestation.utils.FileHelper;
import com.ibm.servicestation.web.IWebContext;
import com.ibm.servicestation.web.ui.Messages;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.invoke.MethodHandles;

public class CertificatesController extends AbstractController {

	static final String COPYRIGHT = "Acme Confidential\n" + //$NON-NLS-1$
		"Technical Support Appliance Version 2 Release 11 Modification 0\n" + //$NON-NLS-1$
		"(C) Copyright Acme Ltd. 2011, 2022"; //$NON-NLS-1$

	private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	private static final String CSR_DOWNLOAD_ERR = "labelCertificateCSRNotAcquired"; //$NON-NLS-1$
	
	private static final String CSRSTORE_LIBERTY_TEMP_PATH = "keystore/tsa.csr"; //$NON-NLS-1$
	
	/**
	 * Joins the fixed install directory and the relative keystore path with the platform
	 * separator, giving "/opt/ibm/servicestation/keystore/tsa.csr" on a Unix-like system.
	 */
	private static String getLibertyCSRCertStorePath() {
		String dir = "/opt/ibm/servicestation"; //$NON-NLS-1$
		StringBuilder sb = new StringBuilder();
		sb.append(dir);
		sb.append(File.separator);
		sb.append(CSRSTORE_LIBERTY_TEMP_PATH);
		return sb.toString();
	}
	
	/**
	 * Download the certificate signing request.
	 */
	public void _download(IWebContext ctx) {
		try {
			final UserPermission p = new UserPermission("/admin/certificates/download", Action.EXECUTE); //$NON-NLS-1$

			// Authorization runs before the file is touched, so a refused caller never reads it;
			// the resulting exception falls into the catch below.
			UserContext.authorize(p);
			
			// Take back the CSR from the temp file location
			byte[] key = getCSRFile();

			// A missing file becomes an exception so it takes the same log, flash and redirect
			// path as every other failure.
			if (key == null) {
				throw new NullPointerException(Messages.certificate_no_csr_file);
			}
			ctx.render().contentType("application/octet-stream") //$NON-NLS-1$
				.setResponseRequired(true)
				.bytes(key);
		} catch (Throwable t) {
			logger.error(Messages.certificate_error, t);
			// handle picks the flash text by exception type and binds CSR_DOWNLOAD_ERR only for
			// the generic and model cases.
			handle(ctx, CSR_DOWNLOAD_ERR, t);
			ctx.redirect().action("index"); //$NON-NLS-1$
		}
	}

	private byte[] getCSRFile() throws IOException {

		File csrFile = new File(getLibertyCSRCertStorePath());

		// Returns null instead of throwing when the file is absent; the caller relies on that to
		// report the missing request.
		if (csrFile.exists()) {
			ByteArrayOutputStream stream = null;

			try {
				stream = new ByteArrayOutputStream();
				FileHelper.copy(stream, csrFile);
				return stream.toByteArray();
			} finally {
				if (stream != null) {
					try {
						stream.close();
					} catch (Exception e) {
						// ignore.
					}
				}
			}

		}
		return null;
	}
}
