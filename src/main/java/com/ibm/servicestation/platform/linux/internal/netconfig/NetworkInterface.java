/*
 * Holds the host name, address and DHCP flag read from a configuration dictionary. It publishes
 * itself as an INetworkInterface service carrying that dictionary, and stays registered until
 * close.
 */
package com.ibm.servicestation.platform.linux.internal.netconfig;

import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.network.INetworkInterface;
import com.ibm.servicestation.platform.linux.Activator;

import java.lang.invoke.MethodHandles;
import java.util.Dictionary;
import java.util.Map;

import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;

public class NetworkInterface implements INetworkInterface {
	static final String COPYRIGHT = "Acme Confidential\n" //
			+ "Technical Support Appliance Version 2 Release 11 Modification 0\n" //
			+ "(C) Copyright Acme Corp. 2011, 2022";

	private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());
	private boolean alive = true;
	private Boolean dhcp;
	private String hostName;
	private String address;
	private ServiceRegistration<?> reg;
	private final String pid;

	public NetworkInterface(String pid, Dictionary<String, Object> props) {
		this.pid = pid;
		setProperties(props);
	}

	@Override
	public void close() {
		alive = false;
		if (reg != null) {
			reg.unregister();
			reg = null;
		}
	}

	@Override
	public String getAddress() {
		return address;
	}

	@Override
	public String getHostName() {
		return hostName;
	}

	@Override
	public boolean isDhcp() {
		// A missing netif.dhcp.enable entry reads as false.
		return Boolean.TRUE.equals(dhcp);
	}

	@Override
	public Map<String, Object> getProperties() {
		return null;
	}

	@Override
	public void setProperties(Dictionary<String, Object> props) {
		// Writes the pid into the caller's dictionary, so the registration below carries it. The
		// casts throw ClassCastException if an entry has another type.
		props.put(Constants.SERVICE_PID, pid);
		dhcp = (Boolean) props.get("netif.dhcp.enable");
		hostName = (String) props.get("netif.hostname");
		address = (String) props.get("netif.static.address");

		// The first call registers the service. Later calls only update that registration's
		// properties.
		if (reg == null)
			reg = Activator.getContext().registerService(INetworkInterface.class.getName(), this, props);
		else
			reg.setProperties(props);
	}
}
