/*
 * Builds and keeps an in-memory map from adapter name to its network routes, and writes the static
 * ones back to the per-adapter route files. open() first reads each listed adapter's route file,
 * then reads /proc/net/route and appends kernel routes that match no entry already held, marking
 * them non-static. addRoute, deleteRoute and updateRoute change one adapter's list in the map and
 * then call writeRouteFile for that adapter. writeRouteFile persists only static routes, through a
 * root-owned temp file that is moved into place, or removes the file when none remain. open() must
 * run before addRoute or deleteRoute, because both expect the adapter's list to exist already.
 */
package com.ibm.servicestation.platform.internal.network;

import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.network.NetworkRoute;
import com.ibm.servicestation.utils.FileHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class RouteMgr {

	static final String COPYRIGHT = //
			"Acme Confidential\n" + //
					"Technical Support Appliance Version 2 Release 11 Modification 0\n" + //
					"(C) Copyright Acme Corp. 2011, 2022";

	private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());


	/**
	 * Keyed by interface name; each list holds route-file entries in file order followed by
	 * kernel-only entries. open() adds to this map without clearing it.
	 */
	private HashMap<String, ArrayList<NetworkRoute>> routeMap = new HashMap<String, ArrayList<NetworkRoute>>();

	/**
	 * The adapter name is appended to form the path, e.g. eth0 gives
	 * /etc/sysconfig/network-scripts/route-eth0.
	 */
	private final static String ROUTE_FN = "/etc/sysconfig/network-scripts/route-";

	/**
	 * Used as the temp file name prefix in writeRouteFile, so a temp file for eth0 starts with
	 * route-eth0.
	 */
	private final static String ROUTE_PREFIX = "route-";

	private final static String NEWLINE = "\n";

	public void open() throws IOException {
		// Route files are read only for adapters in this list; kernel routes below can still add
		// map keys for other interfaces.
		List<String> adapters = NetConfiguration.getAdaptersNameList();

		// First process any static routes
		for (String adpt : adapters) {
			File routeFile = new File (ROUTE_FN + adpt);
			if (routeFile.exists()) {
				// An adapter with an existing but empty route file still gets an empty list in the
				// map.
				ArrayList<NetworkRoute> arl = routeMap.get (adpt);
				if (null == arl) {
					arl = new ArrayList<NetworkRoute>();
					routeMap.put (adpt, arl);
				}
				Reader fr = null;
				BufferedReader routeReader = null;
				try {
					fr = new FileReader (routeFile);
					routeReader = new BufferedReader (fr);
					String routeLine = routeReader.readLine();
					while (null != routeLine) {
						routeLine = routeLine.trim();
						// Lines that are blank after trimming are skipped; every other line
						// becomes a route parsed in route-file format.
						if (routeLine.length() > 0) {
							NetworkRoute rte = new NetworkRoute (routeLine, NetworkRoute.FORMAT_ROUTE_FILE);
							arl.add (rte);
						}
						routeLine = routeReader.readLine();
					}
				}
				finally {
					// Exceptions from closing are swallowed so that a close failure cannot hide
					// one thrown while reading.
					if (routeReader != null) {try {routeReader.close();} catch (Exception e) {}}
					if (fr != null) {try {fr.close();} catch (Exception e) {}}
				}
			}
		}

		// then get the routes from the kernel routing table
		Reader fr = null;
		BufferedReader procReader = null;

		try {
			fr = new FileReader ("/proc/net/route");
			procReader = new BufferedReader (fr);
			String procLine = procReader.readLine();
			boolean firstline = true;
			while (null != procLine) {
				// The first line of /proc/net/route is a column header, so it is skipped; a file
				// holding only the header leaves the map as the route files built it.
				if (firstline) {
					firstline = false;
					procLine = procReader.readLine();
					if (procLine == null)
						return; // nothing to do
				}
				NetworkRoute rte = new NetworkRoute (procLine, NetworkRoute.FORMAT_PROC);
				String adpt = rte.getNetworkIfName();
				ArrayList<NetworkRoute> arl = routeMap.get (adpt);
				if (null == arl) {
					arl = new ArrayList<NetworkRoute>();
					routeMap.put (adpt, arl);
				}
				// processRoute drops a kernel route equal to one already listed, so a route from
				// the route file keeps its static flag.
				processRoute (rte, arl);
				procLine = procReader.readLine();
			}
		}
		finally {
			if (procReader != null) {try {procReader.close();} catch (Exception e) {}}
			if (fr != null) {try {fr.close();} catch (Exception e) {}}
		}
	}

	/**
	 * Returns the map's own list, or null for an unknown adapter; changes made by the caller
	 * change the stored routes.
	 */
	public ArrayList<NetworkRoute> getRouteEntries (String adapter) {
		return routeMap.get (adapter);
	}

	/**
	 * Builds a new list; its order follows the HashMap key order and is not stable across
	 * adapters.
	 */
	public ArrayList<NetworkRoute> getAllRouteEntries() {
		ArrayList<NetworkRoute> returnList = new ArrayList<NetworkRoute>();

		Set<String> keys = routeMap.keySet();
		for (String key : keys) {
			ArrayList<NetworkRoute> arl = routeMap.get (key);
			returnList.addAll (arl);
		}

		return returnList;
	}

	/**
	 * Deletes the file with File.delete, not the root helper used by writeRouteFile, and ignores
	 * the result.
	 */
	public void removeRouteEntries (String adapter) {
		routeMap.remove (adapter);
		File f = new File (ROUTE_FN + adapter);
		f.delete();
	}

	public void processRoute (NetworkRoute rte, ArrayList<NetworkRoute> routeArray) {
		for (NetworkRoute route : routeArray) {
			if (rte.equals (route)) {
				return; // don't add duplicates
			}
		}

		// wasn't found it must be dynamic
		rte.setStaticRoute (false);
		routeArray.add (rte);
		return;
	}


	public void writeRouteFile (String adapt) {
		try {
			ArrayList<NetworkRoute> routeArray = getRouteEntries (adapt);

			// write the contents of all static routes out for this device
			String fileBuffer = new String();

			logger.info("Adapter name: " + adapt);
			// An adapter with no map entry makes routeArray null; the resulting exception is
			// caught below and only printed.
			for (NetworkRoute rte : routeArray) {
				if (rte.isStaticRoute()) { // only process if static
					fileBuffer += rte.getRouteLine() + NEWLINE;
				}
			}

			if (fileBuffer.length() > 0) {

				FileWriter fw = null;
				try {
					// The text goes to a temp file that is set to root:root with mode 664 and then
					// moved over the real route file using root.
					File routeFile = File.createTempFile(ROUTE_PREFIX + adapt, "");
					logger.info("Created tmp route file: " + routeFile.getAbsoluteFile());
					fw = new FileWriter (routeFile);
					fw.write (fileBuffer);
					fw.flush();
					FileHelper.changeOwner(routeFile.getCanonicalPath(), "root", "root");
					FileHelper.chmod(routeFile.getCanonicalPath(), "664");
					FileHelper.moveUsingRoot(ROUTE_FN + adapt, routeFile.getCanonicalPath());
					logger.info("Moved tmp route file to: " + ROUTE_FN + adapt);
				}
				finally {
					if (fw != null) {try {fw.close();} catch (Exception e) {}}
				}

			} else {
				// we don't have any static routes so don't want an empty file
				File f = new File (ROUTE_FN + adapt);
				if (f.exists()) {
					FileHelper.removeUsingRoot(f.getAbsolutePath());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * An adapter whose routes are all dynamic has its route file removed by this pass.
	 */
	public void writeAllRouteFiles() {
		Set<String> keys = routeMap.keySet();
		for (String key : keys) {
			writeRouteFile (key);
		}
	}


	public void addRoute (NetworkRoute route) {

		// The route keeps its own static flag; writeRouteFile saves it only if isStaticRoute is
		// true.
		route.createPid(); // create a unique identifier

		String adapt = route.getNetworkIfName();
		ArrayList<NetworkRoute> routeEntList = routeMap.get (adapt);
		routeEntList.add (route);
		writeRouteFile (adapt);
	}

	public void deleteRoute (NetworkRoute networkRoute) {
		String adapt = networkRoute.getNetworkIfName();
		ArrayList<NetworkRoute> routeEntList = routeMap.get (adapt);
		// List.remove uses equals, so the first equal entry is removed, and the file is rewritten
		// even if nothing matched.
		routeEntList.remove (networkRoute);
		writeRouteFile (adapt);
	}

	/**
	 * Finds the old entry by pid across all adapters and swaps the new entry into the old entry's
	 * adapter list, whatever interface the new entry names; only that adapter's file is rewritten.
	 */
	public void updateRoute (NetworkRoute routeEntry) throws IllegalArgumentException {
		
		String pid = routeEntry.getPid();

		NetworkRoute route = getRouteEntryByPid (pid);
		if (route == null) {
			throw new IllegalArgumentException ("Route not found.");
		}
		String adapt = route.getNetworkIfName();

		ArrayList<NetworkRoute> routeList = getRouteEntries (adapt);

		routeList.remove (route);

		routeEntry.createPid(); // assign a new pid

		routeList.add (routeEntry);

		writeRouteFile (adapt);
	}

	public NetworkRoute getRouteEntryByPid (String pid) {

		// A linear scan over a fresh copy of all routes; returns null when no pid matches.
		ArrayList<NetworkRoute> routeList = getAllRouteEntries();

		for (NetworkRoute route : routeList) {
			if (route.getPid().equals (pid)) {
				return route;
			}
		}

		return null;
	}
}
