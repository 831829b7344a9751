/*
 * Packs the system activity logs into a temporary ZIP file and sends it as application/zip. The
 * log producer is found as an OSGi service through a ServiceTracker opened for each request, and
 * the permission check runs before the service is used. If no service is registered, a
 * NullPointerException carrying a message is thrown on purpose so that the shared catch block logs
 * it, calls handle with the not-acquired label and redirects to index.
 */
package com.ibm.servicestation.web.ui.controllers;

import com.ibm.servicestation.logging.ILogDownload;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.security.UserContext;
import com.ibm.servicestation.security.UserPermission;
import com.ibm.servicestation.web.IWebContext;
import com.ibm.servicestation.web.WebContextListener;
import com.ibm.servicestation.web.ui.Activator;
import com.ibm.servicestation.web.ui.Messages;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.util.zip.ZipOutputStream;

import org.osgi.util.tracker.ServiceTracker;

/**
 * Controller for system log retrieval.
 */
public class LogsController extends AbstractController {
	final static String COPYRIGHT =
			"Northwind Confidential\n" +
			"Technical Support Appliance Version 2 Release 11 Modification 0\n" +
			"(C) Copyright Northwind Ltd. 2011, 2022";

	/** Logger */
	private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	private static final String I18N_NOT_ACQUIRED = "labelActivityLogNotAcquired";

	/**
	 * Get system activity logs: downloads ZIP file.
	 *
	 * @param ctx The Web Context.
	 */
	public void _download(IWebContext ctx) {
		// A null customizer means the tracker hands back the registered service objects as they
		// are.
		ServiceTracker<ILogDownload, ILogDownload> st = new ServiceTracker<ILogDownload, ILogDownload>(Activator.context, ILogDownload.class.getName(), null);
		st.open();
		try {
			UserContext.authorize(new UserPermission("/activitylog/download"));

			ILogDownload dl = st.getService();
			if (dl != null) {
				final File file = File.createTempFile("logs_", ".zip");

				ZipOutputStream zos = null;
				// The cleanup listener is registered before any bytes are written, so the temp
				// file is removed even when zipping fails.
				ctx.addListener(new WebContextListener() {
					@Override
					public void contextCleanup(IWebContext context) {
						file.delete();
					}
				});
				try {
					zos = new ZipOutputStream(new FileOutputStream(file));
					dl.downloadLogs(null, zos);
				}
				finally {
					// The stream is closed before rendering because a ZIP archive is only complete
					// once its central directory is written on close.
					if (zos != null) {
						try {
							zos.close();
						} catch (IOException e) { /* ignore */ }
					}
				}
				ctx.render()
				.contentType("application/zip")
				.setResponseRequired(true)
				.file(file);
			}
			else throw new NullPointerException(Messages.no_log_download_found);
		}	catch (Throwable t) {
			logger.error(Messages.log_error, t);
			handle(ctx, I18N_NOT_ACQUIRED, t);
			ctx.redirect().action("index");
		}
	}

}
