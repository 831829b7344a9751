package com.ibm.servicestation.web.ui.beans;

import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.web.ui.Messages;
import com.ibm.servicestation.web.ui.forms.Option;
import com.ibm.servicestation.web.ui.forms.Options;

import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONObject;

/**
 * A class to hold the options for scopesets. This is used by
 * <code>&lt;forms:select&gt;</code> to build the options list.
 * 
 */
public class ScopesetOptions extends Options {

	final static String COPYRIGHT = "Example Corp. Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022";

	// Get the logger
	private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	// Comparator class to sort the options based on their labels
	private class SortByOptionLabel implements Comparator<Option> {
		@Override
		public int compare(Option first, Option second) {
			String firstName = first.getLabel();
			String secondName = second.getLabel();
			return firstName.compareTo(secondName);
		}
	}

	/**
	 * Factory method to create an instance of
	 * <code>ScopesetOptions</code>, load the options, and return an instance
	 * of <code>Options</code> with the options in it.
	 * 
	 * @return Returns an instance of Options for the scopesets.
	 */
	public static ScopesetOptions getScopesetsAsOptions() {
		ScopesetOptions opts = new ScopesetOptions();
		opts.loadOptions();
		return opts;
	}

	/*
	 * Method to load the options specific to the subclass
	 */
	@Override
	protected List<Option> loadOptions() {
		List<Option> opts = new ArrayList<Option>();
		ModelApiHelper api = new ModelApiHelper();
		api.open();
		try {
			String response = api.getJsonScopeSetList();
			if (response != null) {
				JSONArray jsonScopeSetArray = new JSONArray(response);
				for (int i = 0; i < jsonScopeSetArray.length(); i++){
					JSONObject object = jsonScopeSetArray.getJSONObject(i);
					opts.add(new Option(object.getString("displayName"), object.getString("guid")));
				}
				// Sorting runs only after every entry is added. An early failure skips it.
				Collections.sort(opts, new SortByOptionLabel());
			}
		} catch (Throwable e) {
			logger.error(Messages.unexpected_error, e);
		} finally {
			api.close();
		}
		return opts;
	}
}
