/*
 * Serves the most recent collection file as application/zip once download permission on
 * transmissions is granted. The CollectionHelper is opened before the try block and closed in
 * finally, so it is released on every path. If there is no file, or it is missing on disk, an info
 * flash with the not-found label is shown and the user goes to index. Errors are logged, handled
 * with the not-acquired label and redirected the same way.
 */
package com.ibm.servicestation.web.ui.controllers;

import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.security.UserContext;
import com.ibm.servicestation.security.UserPermission;
import com.ibm.servicestation.web.IWebContext;
import com.ibm.servicestation.web.ui.Messages;
import com.ibm.servicestation.web.ui.beans.CollectionHelper;

import java.io.File;
import java.lang.invoke.MethodHandles;

public class TransmissionController extends AbstractController {
	final static String COPYRIGHT =
			"Northwind Confidential\n" +
			"Technical Support Appliance Version 2 Release 11 Modification 0\n" +
			"(C) Copyright Northwind Ltd. 2011, 2022";

	private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	private static final String I18N_LAST_NOT_ACQUIRED = "labelCollectionSchedLastNotAcquired";
	private static final String I18N_LAST_NOT_FOUND = "labelCollectionSchedLastNotFound";

	public void _downloadLast(IWebContext ctx) {
		CollectionHelper helper = new CollectionHelper();
		helper.open();
		try {
			UserContext.authorize(new UserPermission("/transmission/download"));
			File file = helper.getLastCollectionFile();
			// No cleanup listener is added here, so the served file stays where it is after the
			// response.
			if(file != null && file.exists()) {
				ctx.render()
				.contentType("application/zip")
				.setResponseRequired(true)
				.file(file);
			}
			else {
				ctx.flash().info(ctx.bind(I18N_LAST_NOT_FOUND));
				ctx.redirect().action("index");
			}
		} catch(Throwable t) {
			logger.error(Messages.unexpected_error, t);
			handle(ctx, I18N_LAST_NOT_ACQUIRED, t);
			ctx.redirect().action("index");
		} finally {
			helper.close();
		}
	}
}
