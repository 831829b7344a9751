package com.ibm.servicestation.web.ui.controllers;

import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.mgmt.IMgmtConstants;
import com.ibm.servicestation.utils.FileHelper;
import com.ibm.servicestation.web.IWebContext;

import java.io.File;
import java.lang.invoke.MethodHandles;

public class BackupController extends AbstractController implements IMgmtConstants {
	static final String COPYRIGHT = "Acme Confidential\n" + //$NON-NLS-1$
			"Technical Support Appliance Version 2 Release 11 Modification 0\n" + //$NON-NLS-1$
			"(C) Copyright Acme Ltd. 2011, 2022"; //$NON-NLS-1$
	
	private static final Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	/**
	 * Download a backup file from the storage directory as a ZIP file.
	 */
	public void _download(IWebContext ctx) {
		String file = ctx.getEntityId();
		// A missing id is only logged; nothing is rendered and no redirect is issued.
		if (file == null || file.isEmpty()) {
			logger.error("Requested File does not exist " + file); //$NON-NLS-1$
		}
		else {
			// Only the file name is used, so the download stays within the storage directory
			File download = new File(FileHelper.getStorageDir(), new File(file).getName());
			// The content type is always zip, whatever the stored file's extension.
			ctx.render().contentType("application/zip").setResponseRequired(true).file(download); //$NON-NLS-1$
		}
	}
}
