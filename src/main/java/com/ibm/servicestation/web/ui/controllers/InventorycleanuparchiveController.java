/*
 * Builds one download file from every inventory cleanup archive report, picking CSV, XML or plain
 * text from the extension at the end of the request URI. The reports come from a ModelApiHelper
 * opened for this request and are written in list order as UTF-8 to a timestamped file under /tmp,
 * which is then rendered as an octet-stream download. If /tmp is not a directory, or any step
 * throws, a flash message with the not-found label is set and the user is redirected to the index
 * action. The helper and the output stream are closed in the finally block whether or not the
 * export succeeds.
 */
package com.ibm.servicestation.web.ui.controllers;

import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.model.InventoryCleanupArchive;
import com.ibm.servicestation.web.IWebContext;
import com.ibm.servicestation.web.ui.beans.ModelApiHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.invoke.MethodHandles;
import java.nio.charset.Charset;
import java.util.List;

public class InventorycleanuparchiveController extends AbstractController {

	public static final String COPYRIGHT =
			"Northwind Confidential\n"
			+ "Technical Support Appliance Version 2 Release 11 Modification 0\n"
			+ "(C) Copyright Northwind Ltd. 2011, 2022";

	private static final Log logger = Log.getLog(MethodHandles.lookup().lookupClass());
	/**
	 * Must exist as a directory; otherwise no file is written and the user is sent back to index.
	 */
	private static final String TMP_DIR = "/tmp";
	/**
	 * The same label is used both for a missing temp folder (info) and for any thrown error
	 * (error).
	 */
	private static final String I18N_ICA_FILE_NOT_FOUND = "labelInventoryCleanupArchiveNotFound";
	private static final String NEWLINE = "\n";
	
	public void _download(IWebContext ctx) {
		ModelApiHelper api = null;
		List<InventoryCleanupArchive> icaList = null;
		File tmpDir = new File(TMP_DIR);
		OutputStream outputStream = null;
		String requestURI = ctx.getRequestURI();
		
		boolean csv = false;
		boolean xml = false;
		String xmlRootTag = "InventoryCleanupArchives";
		// An extension is used only when a dot exists and is not the last character;
		// "/ica/download.csv" gives "csv", while "/ica/download." or no dot leaves both flags
		// false and selects text. Any value other than "csv" or "xml" also falls back to text.
		if(requestURI != null && requestURI.lastIndexOf('.') >= 0 && requestURI.lastIndexOf('.') < requestURI.length()-1) {
			String format = requestURI.substring(requestURI.lastIndexOf('.') + 1);
			csv = format.equals("csv");
			xml = format.equals("xml");
		}

		try {
			
			if(tmpDir.exists() && tmpDir.isDirectory()) {
			
				long now = System.currentTimeMillis();
				// The millisecond timestamp keeps the name unique per request, e.g.
				// ICA_1700000000000.txt when neither csv nor xml was chosen.
				File icaFile = new File(tmpDir, "ICA_" + now + "." + (csv ? "csv" : (xml ? "xml" : "txt")));

				outputStream = new FileOutputStream(icaFile);
				OutputStreamWriter writer = new OutputStreamWriter(outputStream, Charset.forName("UTF-8"));

				boolean first = true;
				api = new ModelApiHelper();
				api.open();

				icaList = api.getInventoryCleanupArchives(null, null);
				if(xml) writer.write("<" + xmlRootTag + ">" + NEWLINE); // For xml we want only one root tag, even with no reports!
				for (InventoryCleanupArchive ica : icaList) {

					String report = null;
					if(csv) {
						report = ica.getCSVReport();
					} else if(xml) {
						report = ica.getXMLReport();
					} else {
						report = ica.getTextReport(false);
					}

					if(report != null && report.length() > 0) {

						// Every CSV report after the first written one loses everything up to its
						// first newline, so its header row is not repeated. A report with no
						// newline, or one starting with a newline (index 0), is written whole.
						if(csv && !first 
								&& report.indexOf('\n') > 0) report = report.substring(report.indexOf('\n')+1); // We want only one csv header line!

						writer.write(report);
						// The flag flips only after a non-empty report is written, so null or
						// empty reports never use up the header slot.
						first = false;
					}
				}

				if(xml) // Close the xml root tag
					writer.write("</" + xmlRootTag + ">");

				// Flushing and closing before rendering makes sure the file holds every byte when
				// it is handed to the renderer.
				writer.flush();
				writer.close();

				ctx.render()
				.contentType("application/octet-stream")
				.setResponseRequired(true)
				.file(icaFile);
			} else {
				logger.error("Temporary folder does not exist! (" + tmpDir.getPath() + ")");
				ctx.flash().info(ctx.bind(I18N_ICA_FILE_NOT_FOUND));
				ctx.redirect().action("index");
			} // temp dir does not exist


		} catch (Throwable t) {
			logger.error("Throwable catched while trying to stream file to client." , t);
			ctx.flash().error(ctx.bind(I18N_ICA_FILE_NOT_FOUND));
			ctx.redirect().action("index");
		} finally {
			if(api != null) 	try { api.close(); } 			catch (Exception e) {logger.error("API could not be closed.", e);}
			if(outputStream != null) try { outputStream.close(); } 	catch (Exception e) {logger.error("OutputStream could not be closed.", e);}
		}
	}
}
