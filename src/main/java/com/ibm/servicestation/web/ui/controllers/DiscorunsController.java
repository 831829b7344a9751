/*
 * Builds a diagnostics log for one discovery run and sends it as a download. _download looks up
 * the run by the request's entity id, passes the run's tracker XML through LogFileProcessor into a
 * file under /tmp, renders that file, and registers a listener that deletes it on context cleanup.
 * An IOException while processing only flashes an info message, while any other failure flashes an
 * error and redirects to the index action.
 */
package com.ibm.servicestation.web.ui.controllers;

import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.model.DiscoveryRun;
import com.ibm.servicestation.web.IWebContext;
import com.ibm.servicestation.web.WebContextListener;
import com.ibm.servicestation.web.ui.beans.DiscoveryRunBean;
import com.ibm.servicestation.web.ui.utils.LogFileProcessor;

import java.io.File;
import java.io.IOException;
import java.lang.invoke.MethodHandles;

/**
 * The discovery runs controller.
 */
public class DiscorunsController extends AbstractController {
	
	static final String COPYRIGHT = "Acme Confidential\n" + //$NON-NLS-1$
		"Technical Support Appliance Version 2 Release 11 Modification 0\n" + //$NON-NLS-1$
		"(C) Copyright Acme Ltd. 2011, 2022"; //$NON-NLS-1$
	
	private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	private static final String TRACKER_LOGS_DIRECTORY_PATH = "/opt/ibm/taddm/dist/log/tracker"; //$NON-NLS-1$
	private static final String TEMP_DIAGNOSTICS_LOG_PATH = "/tmp"; //$NON-NLS-1$

	private static final String I18N_LOG_FILE_NOT_FOUND = "labelDiscoRunsDiagnosticsLogNotFound"; //$NON-NLS-1$
	
	/**
	 * Download the diagnostics log of a discovery run
	 * 
	 */
	public void _download(IWebContext ctx) {
		final String id = ctx.getEntityId();
		try {
			// A failed lookup or a null run is not handled here; it reaches the outer catch, which
			// flashes an error and redirects.
			DiscoveryRunBean bean = DiscoveryRunBean.getDiscoveryRun(id);
			final DiscoveryRun run = bean.getWrapped();
			
			// For run id 42 this reads tracker_42.xml from the tracker directory and, below,
			// writes diagnostics_42.log into /tmp.
			String fileName = "tracker_" + run.getRunId() + ".xml"; //$NON-NLS-1$ //$NON-NLS-2$
			final File file = new File(TRACKER_LOGS_DIRECTORY_PATH, fileName);
			
			String downloadFileName = "diagnostics_" + run.getRunId() + ".log"; //$NON-NLS-1$ //$NON-NLS-2$
			final File downloadFile = new File(TEMP_DIAGNOSTICS_LOG_PATH, downloadFileName);
			try {
				LogFileProcessor logFileProcessor = new LogFileProcessor(run.getRunId(), ctx);
				logFileProcessor.processLogFile(file.getCanonicalPath(), downloadFile.getCanonicalPath());
				ctx.render().contentType("application/octet-stream") //$NON-NLS-1$
					.setResponseRequired(true)
					.file(downloadFile);
				// Deletion waits for context cleanup because the rendered file must still exist
				// while the response body is written.
				ctx.addListener(new WebContextListener() {
					@Override
					public void contextCleanup(IWebContext context) {
						downloadFile.delete(); // Delete a temporary file
												// after download 
					}});
				
			} catch (IOException e) {
				// In this case the request stays on the current action with an info message and no
				// redirect.
				logger.error("error: ", e); //$NON-NLS-1$
				ctx.flash().info(ctx.bind(I18N_LOG_FILE_NOT_FOUND));
			}
		} catch (Throwable t) {
			logger.error("error: ", t); //$NON-NLS-1$
			ctx.flash().error(ctx.bind(I18N_LOG_FILE_NOT_FOUND));
			ctx.redirect().action("index"); //$NON-NLS-1$
		}
	}
}
