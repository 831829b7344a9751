/*
 * Offers one choice option for each network interface the network admin service reports, built
 * from the interface name and pid, which NetworkInterfaceBean takes from the same name.
 */
package com.ibm.servicestation.web.ui.beans;

import com.ibm.servicestation.web.ui.forms.Option;
import com.ibm.servicestation.web.ui.forms.Options;

import java.util.ArrayList;
import java.util.List;

/**
 * Network Interface options.
 */
public class NetworkInterfaceOptions extends Options
{
	static final String COPYRIGHT = "Acme Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Acme Inc. 2011, 2022";

	@Override
	protected List<Option> loadOptions() {
		List<Option> opts = new ArrayList<Option>();
		// Each call queries the service again, so the options follow the current interface list.
		for (NetworkInterfaceBean nif : NetworkInterfaceBean.getInterfaces()) {
			opts.add(new Option(nif.getName(), nif.getPid()));
		}

		return opts;
	}	
}
