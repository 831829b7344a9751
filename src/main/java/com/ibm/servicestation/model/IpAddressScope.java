package com.ibm.servicestation.model;

import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

/**
 * A scope element made of a single IP address.
 */
public class IpAddressScope extends ScopeElement {

	private String ipAddress;

	@Override
	public int getType() {
		return TYPE_ADDRESS;
	}

	/**
	 * @return the IP address literal
	 */
	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = (ipAddress == null) ? null : ipAddress.trim();
	}

	/**
	 * @return the address
	 */
	@Override
	public String toExternalForm() {
		return (ipAddress == null) ? "" : ipAddress; //$NON-NLS-1$
	}

	/**
	 * @return true when the address is an IPv4 or IPv6 literal
	 */
	@Override
	public boolean isValid() {
		return IpAddressUtil.isIpLiteral(ipAddress);
	}

	@Override
	protected void addJsonFields(JSONObject json) throws JSONException {
		json.put("ipAddress", jsonValue(ipAddress)); //$NON-NLS-1$
	}
}
