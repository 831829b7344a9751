/*
 * Builds select-list options from the scope elements of one scope set, found by its PID. The
 * factory constructs the instance and runs loadOptions, which reads the set through ModelApiHelper
 * and turns each element into a label/value option.
 */
package com.ibm.servicestation.web.ui.beans;

import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.model.DiscoverySensor;
import com.ibm.servicestation.model.ScopeElement;
import com.ibm.servicestation.model.ScopeSet;
import com.ibm.servicestation.web.ui.Messages;
import com.ibm.servicestation.web.ui.forms.Option;
import com.ibm.servicestation.web.ui.forms.Options;

import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Represents the options for the scope elements of a scope set.
 */
public class ScopesOptions extends Options {

	final static String COPYRIGHT = "Example Corp. Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022";

	private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	/**
	 * Loads right after construction; the list that loadOptions returns is not kept here.
	 */
	public static ScopesOptions getScopessAsOptions(String pid) {
		ScopesOptions opts = new ScopesOptions(pid);
		opts.loadOptions();
		return opts;
	}

	private boolean usesName;
	private String scopeSetPid;

	public ScopesOptions(String pid) {
		this.scopeSetPid = pid;
	}

	public boolean isUseNameValue() {
		return usesName;
	}

	@Override
	protected List<Option> loadOptions() {
		List<Option> opts = new ArrayList<Option>();
		ModelApiHelper api = new ModelApiHelper();
		api.open();
		try {
			ScopeSet set = api.getScopeSet(scopeSetPid);
			List<ScopeElement> scopeElements = set.getScopeElements();
			if (scopeElements != null) {
				// Options come out in element-name order; a null element list yields no options.
				Collections.sort(scopeElements, DiscoverySensor.OrderByName);

				// Build the options list from the scope set
				for (ScopeElement element : scopeElements){
					// usesName is never assigned, so it stays false and each option value is the
					// element PID.
					opts.add(new Option(element.getDisplayName(), usesName ? element.getName() : element.getPid()));
				}
			}
		} catch (Throwable e) {
			// Any failure, such as a null set for an unknown PID, is logged and the options built
			// so far are returned; the helper still closes in finally.
			logger.error(Messages.unexpected_error, e);
		} finally {
			api.close();
		}
		return opts;
	}

	public void setUseNameValue(boolean usesName) {
		// Does nothing; the value is never changed
	}

}
