/*
 * Wraps an OSGi Bundle for display, reading its manifest headers, state, entry paths, data
 * directory and service use. The static factories take bundles from the Activator's bundle
 * context, by id or all at once, or from a service reference's using bundles. asList wraps them
 * and sorts them by id. Headers and state are turned into display names, image names and localized
 * status text, and two comparators sort by id or by symbolic name.
 */
package com.ibm.servicestation.web.ui.beans;

import com.ibm.servicestation.web.I18N;
import com.ibm.servicestation.web.ui.Activator;
import com.ibm.servicestation.web.ui.Messages;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.util.NLS;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * OSGi Bundle wrapper
 */
public class OsgiBundleBean {
	static final String COPYRIGHT = "Acme Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Acme Inc. 2011, 2022";
	private Bundle bundle_;
	
	static final long serialVersionUID = 10000L;

	/**
	 * Comparator to sort bundles by ID
	 */
	static class ByBundleId implements Comparator<OsgiBundleBean> {
		@Override
		public int compare(OsgiBundleBean b1, OsgiBundleBean b2) {
			// The sign of the id difference gives ascending order; ids 3 and 10 give -7, so bundle
			// 3 comes first.
			long d = b1.getBundleId() - b2.getBundleId();
			return (int) d;
		}
	}

	/**
	 * Comparator to sort bundles by symbolic name
	 */
	static class BySymbolicName implements Comparator<OsgiBundleBean> {
		@Override
		public int compare(OsgiBundleBean b1, OsgiBundleBean b2) {
			// Always top the system bundle
			if (b1.isSystemBundle()) {
				return -1;
			}
			if (b2.isSystemBundle()) {
				return 1;
			}

			String s1 = b1.getSymbolicName();
			String s2 = b2.getSymbolicName();
			if (s1 == null) {
				return 1;
			}
			if (s2 == null) {
				return -1;
			}
			return s1.compareTo(s2);
		}
	}

	private static List<OsgiBundleBean> asList(Bundle[] bundles) {
		List<OsgiBundleBean> list = null;
		// A null or empty array returns null rather than an empty list, so callers must check for
		// null.
		if (bundles != null && bundles.length > 0) {
			list = new ArrayList<OsgiBundleBean>();
			for (Bundle bundle : bundles) {
				list.add(new OsgiBundleBean(bundle));
			}
			Collections.sort(list, new ByBundleId());
		}
		return list;
	}

	public static OsgiBundleBean getBundleById(long id) {
		Bundle b = Activator.context.getBundle(id);
		return (b != null) ? new OsgiBundleBean(b) : null;
	}

	public static OsgiBundleBean getBundleById(String id) {
		// Non-numeric text such as "abc" gives null instead of throwing.
		try {
			return getBundleById(Long.parseLong(id));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public static List<OsgiBundleBean> getBundles() {
		return asList(Activator.context.getBundles());
	}
	
	/**
	 * Return a list of using client bundles.
	 * @param ref
	 * @return
	 */
	public static List<OsgiBundleBean> getUsingBundles(ServiceReference<?> ref) {
		if (ref != null) {
			return asList(ref.getUsingBundles());
		}
		return null;
	}

	public OsgiBundleBean(Bundle bundle) {
		this.bundle_ = bundle;
	}

	private List<String> addEntryPaths(List<String> paths, String path, boolean recurse) {
		List<String> subpaths = null;

		// The list is created lazily, so a path with no entries leaves paths unchanged, possibly
		// null.
		if (path != null) {
			Enumeration<String> e = bundle_.getEntryPaths(path);
			if (e != null) {
				subpaths = Collections.list(e);
			}
		}

		if (subpaths != null) {
			if (paths == null) {
				paths = new ArrayList<String>();
			}

			paths.addAll(subpaths);

			// Entries ending in '/' are directories and are descended depth first; for example
			// "META-INF/" adds its own children after it.
			if (recurse) {
				for (String subpath : subpaths) {
					if (subpath.endsWith("/")) {
						paths = addEntryPaths(paths, subpath, recurse);
					}
				}
			}
		}

		return paths;
	}

	public String getActivator() {
		return getHeaderValue("Bundle-Activator");
	}

	public long getBundleId() {
		return bundle_.getBundleId();
	}

	public String getDataRoot() {
		try {
			BundleContext context = bundle_.getBundleContext();

			// The bundle context is null when the bundle is not starting, active or stopping, so
			// there is no data root then.
			if (context == null) {
				return null;
			} else {
			File root = context.getDataFile("");
			return (root == null) ? null : root.getAbsolutePath();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}

	public String getDescription() {
		return getHeaderValue("Bundle-Description");
	}

	public String getDisplayName() {
		String name = getName();
		// Falls back to the symbolic name when Bundle-Name is missing or empty.
		return (name == null || "".equals(name)) ? getSymbolicName() : name;
	}

	public List<String> getEntryPaths() {
		return getEntryPaths("/", true);
	}

	public List<String> getEntryPaths(String path, boolean recurse) {
		List<String> paths = addEntryPaths(null, path, recurse);
		// Sorting puts each directory before its children, since the parent path is a prefix.
		if (paths != null)
			Collections.sort(paths);
		return paths;
	}

	public List<String> getHeaderNames() {
		Dictionary<String, String> d = bundle_.getHeaders();
		List<String> names = Collections.list(d.keys());
		Collections.sort(names);
		return names;
	}

	public String getHeaderValue(String name) {
		if (name == null) {
			return null;
		}
		return bundle_.getHeaders().get(name);
	}

	/**
	 * Convert OSGi Bundle headers to a list of name value pairs.
	 * 
	 * @return
	 */
	public List<PropertyBean> getHeaders() {
		return PropertyBean.getProperties(bundle_.getHeaders());
		}
		
	public String getImageName() {
		final int state = getState();
		// OSGi state constants are positive bit values, so every standard state except ACTIVE gets
		// the warning image, and the error image is left for zero or negative values.
		if (state == Bundle.ACTIVE) {
			return I18N.imageStatusOk16;
		} else if (state > 0) {
			return I18N.imageStatusWarn16;
		} else {
			return I18N.imageStatusError16;
		}
	}

	public String getLocation() {
		return bundle_.getLocation();
	}

	public String getName() {
		return getHeaderValue("Bundle-Name");
	}

	public List<OsgiServiceBean> getRegisteredServices() {
		return OsgiServiceBean.getRegisteredServices(bundle_);
	}
	
	public List<OsgiServiceBean> getServicesInUse() {
		return OsgiServiceBean.getServicesInUse(bundle_);
	}

	public int getState() {
		return bundle_.getState();
	}
	
	public String getStateLocation() {
		// Concatenation turns the location into its string form, so the result is never null.
		return Platform.getStateLocation(bundle_) + "";
	}

	public String getStatusText() {
		switch (bundle_.getState()) {
			case Bundle.ACTIVE: 		return Messages.bundlebean_active;
			case Bundle.INSTALLED: 		return Messages.bundlebean_installed;
			case Bundle.RESOLVED: 		return Messages.bundlebean_resolved;
			case Bundle.STARTING: 		return Messages.bundlebean_starting;
			case Bundle.STOPPING: 		return Messages.bundlebean_stopping;
			case Bundle.UNINSTALLED:	return Messages.bundlebean_uninstalled;
		}
		// States outside the standard six are shown with their numeric value.
		return NLS.bind(Messages.bundlebean_unknown, new Integer(bundle_.getState()));
	}

	public String getSymbolicName() {
		return bundle_.getSymbolicName();
	}

	public String getVendor() {
		return getHeaderValue("Bundle-Vendor");
	}

	public String getVersion() {
		return getHeaderValue("Bundle-Version");
	}

	public boolean isActive() {
		return getState() == Bundle.ACTIVE;
	}

	public boolean isFragmentBundle() {
		// A Fragment-Host header marks a fragment.
		return bundle_.getHeaders().get("Fragment-Host") != null;
	}
	
	public boolean isLibraryBundle() {
		// A bundle with no Bundle-Activator header counts as a library.
		return bundle_.getHeaders().get("Bundle-Activator") == null;
	}
		
	public boolean isSystemBundle() {
		// The OSGi framework always gives the system bundle id 0.
		return getBundleId() == 0;
	}

	public URL getResourceUrl(String name) {
		return Activator.getResourceUrl(bundle_, name);
	}

}
