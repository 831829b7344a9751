/*
 * Produces a CSV grid of discovery sensors against discovery profiles. The header row starts with
 * an empty cell, then lists each profile name; each following row gives a sensor name, then one
 * cell per profile holding X when that profile enables the sensor. When there are no profiles, or
 * no sensors, the file holds a single placeholder line instead. The ModelApiHelper is opened first
 * and closed in the finally block, and the temp file is deleted when the context is cleaned up. A
 * ModelApiException only sets a flash error, while any other throwable also redirects back.
 */
package com.ibm.servicestation.web.ui.controllers;

import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.model.DiscoveryProfile;
import com.ibm.servicestation.model.DiscoverySensor;
import com.ibm.servicestation.model.ModelApiException;
import com.ibm.servicestation.web.IWebContext;
import com.ibm.servicestation.web.WebContextListener;
import com.ibm.servicestation.web.ui.Messages;
import com.ibm.servicestation.web.ui.beans.ModelApiHelper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.lang.invoke.MethodHandles;
import java.util.Collections;
import java.util.List;

/**
 * Controller for sensors
 */
public class SensorsController extends AbstractController {
	final static String COPYRIGHT =
			"Northwind Confidential\n" +
			"Technical Support Appliance Version 2 Release 11 Modification 0\n" +
			"(C) Copyright Northwind Ltd. 2011, 2022";

	/** Logger */
	private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	private static final String I18N_NOT_ACQUIRED = "labelSensorsNotAcquired";

	/**
	 * Get sensors summary for all profiles: downloads CSV file.
	 *
	 * @param ctx The Web Context.
	 */
	public void _download(IWebContext ctx){
		ModelApiHelper api = new ModelApiHelper();
		try {
			api.open();

			List<DiscoveryProfile> profiles = api.getProfiles(false);
			List<DiscoverySensor> sensors = api.getSensors();
			if (sensors != null) {
				// Sorting is skipped for a null list; that case then falls into the "no sensors"
				// branch below.
				Collections.sort(sensors, DiscoverySensor.OrderByName);
			}

			final File file = File.createTempFile("sensors_", ".csv");
			ctx.addListener(new WebContextListener() {
				@Override
				public void contextCleanup(IWebContext context) {
					file.delete();
				}
			});
			PrintWriter pw = null;
			try {
				// Autoflush is on, so each println pushes its line through to the file.
				pw = new PrintWriter(new BufferedWriter(new FileWriter(file)), true);
				// Profiles are checked first, so when both lists are empty the file reads "no
				// profiles".
				if (profiles == null || profiles.isEmpty()) {
					pw.println("no profiles");
				}
				else if (sensors == null || sensors.isEmpty()) {
					pw.println("no sensors");
				}
				else {
					for (DiscoveryProfile profile : profiles) {
						// The leading comma leaves the first header cell empty above the
						// sensor-name column; with profiles A and B and sensor S enabled only in
						// B, the output is ",A,B" then "S,,X".
						pw.print(",");
						pw.print(profile.getDisplayName());
					}
					pw.println();
					for (DiscoverySensor sensor : sensors) {
						pw.print(sensor.getDisplayName());
						for (DiscoveryProfile profile : profiles) {
							pw.print(",");
							if (profile.isEnabled(sensor)) {
								pw.print("X");
							}
						}
						pw.println();
					}
				}
			}
			finally {
				if (pw != null) {
					try {
						// The writer is closed before rendering, so the file is complete when it
						// is served.
						pw.close();
					} catch (Exception e) {}
				}
			}
			ctx.render()
			.contentType("text/csv")
			.setResponseRequired(true)
			.file(file);
		}
		catch (ModelApiException e) {
			logger.error(Messages.bind(Messages.sensors_error, e), e);
			ctx.flash().error(Messages.bind(e, ctx.bind(I18N_NOT_ACQUIRED)), e);
		}
		catch (Throwable t) {
			logger.error(Messages.bind(Messages.sensors_error, t), t);
			ctx.flash().error(ctx.bind(I18N_NOT_ACQUIRED), t);
			ctx.redirect().back();
		}
		finally {
			api.close();
		}
	}

}
