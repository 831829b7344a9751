/*
 * Gathers platform facts for display: operating system, architecture, windowing system and
 * processor from the Eclipse Platform or framework properties read through Activator.context, plus
 * a list of named locations. getLocations turns the map from Locations.getPrintMap into Loc
 * entries sorted by key and caches that list on first use, so later changes to the map are not
 * seen by the same bean. toJSON puts these values together into one JSONObject, with the locations
 * as an array of label and path objects.
 */
package com.ibm.servicestation.web.ui.beans;

import com.ibm.servicestation.utils.Locations;
import com.ibm.servicestation.web.ui.Activator;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.service.datalocation.Location;
import org.osgi.framework.Constants;

public  class PlatformBean {
	
	static final String COPYRIGHT=
		    "Northwind Confidential\n" +
		    "Technical Support Appliance Version 2 Release 11 Modification 0\n" +
		    
		    "(C) Copyright Northwind Ltd. 2011, 2022";

	/**
	 * Pairs a label with a path, turning an IPath into its portable string and a Location into its
	 * URL's external form; any other value is kept unchanged.
	 */
	public static class Loc {
		
		String label;
		Object path;
		
		Loc(String label, Object loc) {
			if ( loc instanceof IPath ) {
				setLoc(label, (IPath)loc );
			} else if ( loc instanceof Location ) {
				setLoc(label, (Location)loc);
			} else {
				this.label = label;
				this.path = loc;
			}
		}
		
		private void setLoc(String label,IPath path) {
			this.label = label;
			this.path = path.toPortableString();
		}

		/**
		 * The label is set before the URL check, so a location with no URL still shows its label
		 * with a null path.
		 */
		private void setLoc(String label, Location loc) {
			this.label = label;
			// The path stays unset when the location has no URL.
			URL url = loc.getURL();
			if ( url == null ) {
				return;
			}
			this.path = url.toExternalForm();
		}

		public String getLabel() {
			return label;
		}

		public Object getPath() {
			return path;
		}
		
		
	}
	private List<Loc> locs;
	
	public String getFrameworkVersion() {
		return Activator.context.getProperty(Constants.FRAMEWORK_VERSION);
	}
	
	public List<Loc> getLocations() {
		// Built once and reused on later calls.
		if ( locs == null ) {
			locs = new ArrayList<Loc>();
			Map<String,Object> map = Locations.getPrintMap();
			List<String> keys = new ArrayList<String>( map.keySet() );
			// Keys are sorted so the locations always appear in the same alphabetical order.
			Collections.sort(keys);
			for( String key : keys ) {
				locs.add(new Loc(key,map.get(key)));
			}
		}
		return locs;
	}
	public String getOs() {
		return Platform.getOS();
	}
	
	public String getOsArch() {
		return Platform.getOSArch();
	}
	
	public String getOsName() {
		return Activator.context.getProperty(Constants.FRAMEWORK_OS_NAME);
	}
	
	public String getOsVersion() {
		return Activator.context.getProperty(Constants.FRAMEWORK_OS_VERSION);
	}
	
	public String getProcessor() {
		return Activator.context.getProperty(Constants.FRAMEWORK_PROCESSOR);
	}
	
	public String getWS() {
		return Platform.getWS();
	}
	
	public JSONObject toJSON() throws JSONException {
		JSONObject json = new JSONObject();
		JSONObject jsonLocation = null;
		JSONArray jsonLocations = new JSONArray();
		List<Loc> locations = this.getLocations();
		for ( Loc l : locations ) {
			jsonLocation = new JSONObject();
			jsonLocation.put("label", l.getLabel());
			// Paths that were not converted are written through toString, and a missing path stays
			// null in the JSON.
			jsonLocation.put("path", l.getPath() == null ? null : l.getPath().toString());
			jsonLocations.add(jsonLocation);
		}	
	
		json.put("os",this.getOs());
		json.put("osArch",this.getOsArch());
		json.put("osName",this.getOsName());
		json.put("osVersion",this.getOsVersion());
		json.put("ws",this.getWS());
		json.put("processor", this.getProcessor());
		json.put("frameworkVersion", this.getFrameworkVersion());
		json.put("locations", jsonLocations);
		return json;	
	
	}
}
