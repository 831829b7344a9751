/*
 * Offers the documentation zip under the platform's workspace location as a download; if the file
 * is missing, it logs this, flashes a localized error and redirects to the main controller.
 */
package com.ibm.servicestation.web.ui.controllers;

import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.web.IWebContext;

import java.io.File;

import org.eclipse.core.runtime.Platform;

public class DocumentationController extends AbstractController {

    static final String COPYRIGHT = "Example Corp Confidential\n" + "Technical Support Appliance Version 2 Release 5 Modification 0\n" + "(C) Copyright Example Corp. 2011, 2019";

    private static Log logger = Log.getLog(DocumentationController.class);

    private static final String I18N_FILE_ERROR = "labelFileError";
    private static final String documentsFile = "/doc/TSADocumentation.zip";

    public void _download(IWebContext ctx) {
		
		// The leading slash does not make the path absolute here, because File(parent, child)
		// joins it under the workspace directory.
		File download = new File(Platform.getLocation().toFile(), documentsFile);
		if (download != null && download.exists()) {
			ctx.render()
				.contentType("application/zip")
				.layout(NO_LAYOUT)
				.file(download);
		}
		else {
			logger.debug("Release documents does not exist");
			// The key is resolved through the context before it is flashed.
			ctx.flash().error(ctx.bind(I18N_FILE_ERROR));
			ctx.redirect().controller("main");
		}
	}
}
