/*
 * Runs an inventory summary export for the current user once execute permission on the inventory
 * summary is granted. The result is written to inventorySummary.txt inside a new temporary
 * directory under /tmp and returned as an octet-stream download. A context listener removes the
 * file and then its directory when the web context is cleaned up. Any failure is logged and passed
 * to handle with the not-started label.
 */
package com.ibm.servicestation.web.ui.controllers;

import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.security.Action;
import com.ibm.servicestation.security.UserContext;
import com.ibm.servicestation.security.UserPermission;
import com.ibm.servicestation.web.IWebContext;
import com.ibm.servicestation.web.WebContextListener;
import com.ibm.servicestation.web.ui.Messages;
import com.ibm.servicestation.web.ui.utils.InventorySummaryDetailsExportProcessor;

import java.io.File;
import java.lang.invoke.MethodHandles;
import java.nio.file.Files;
import java.nio.file.Paths;

public class InventorysummaryController extends AbstractController {

	final static String COPYRIGHT =
			"Northwind Confidential\n" +
			"Technical Support Appliance Version 2 Release 11 Modification 0\n" +
			"(C) Copyright Northwind Ltd. 2011, 2022";

	private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	private static final String I18N_NOT_STARTED = "labelInventorySummaryNotStarted";
	private static final String TEMP_SUMMARY_LOG_PATH = "/tmp";

	public void _run(IWebContext ctx) {
		try {
			UserContext.authorize(new UserPermission("/inventorysummary/inventory", Action.EXECUTE));

			final String downloadFileName = "inventorySummary.txt";
			// The directory name is made unique by createTempDirectory, so concurrent runs never
			// share the fixed file name below.
			final File downloadDir = Files.createTempDirectory(Paths.get(TEMP_SUMMARY_LOG_PATH), "inventorySummary").toFile();
			final File downloadFile = new File(downloadDir, downloadFileName);

			final InventorySummaryDetailsExportProcessor exportProcessor =
					new InventorySummaryDetailsExportProcessor();

			// The processor gets the canonical target path; the file is rendered only after this
			// call returns.
			exportProcessor.processInventorySummary(ctx, getUserName(ctx), downloadFile.getCanonicalPath());

			// Return the file and add the cleanup callback
			ctx.render()
			.contentType("application/octet-stream")
			.setResponseRequired(true)
			.file(downloadFile);

			ctx.addListener(new WebContextListener() {
				@Override
				public void contextCleanup(IWebContext context) {
					// The file goes first because File.delete on a directory fails while it still
					// has entries.
					downloadFile.delete();
					downloadDir.delete();
				}
			});

		} // try
		catch (Throwable t) {
			logger.error(Messages.unexpected_error, t);
			handle(ctx, I18N_NOT_STARTED, t);
		}
	}
}
