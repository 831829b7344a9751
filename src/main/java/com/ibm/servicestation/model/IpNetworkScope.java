package com.ibm.servicestation.model;

import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

/**
 * A scope element made of an IP network: an address and a subnet mask, given either as a
 * prefix length or, for IPv4, in dotted form.
 */
public class IpNetworkScope extends ScopeElement {

	private String ipAddress;
	private String subnetMask;

	@Override
	public int getType() {
		return TYPE_NETWORK;
	}

	/**
	 * @return the network address
	 */
	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		// Stored trimmed; null stays null so the JSON form writes a JSON null rather than empty
		// text.
		this.ipAddress = (ipAddress == null) ? null : ipAddress.trim();
	}

	/**
	 * @return the subnet mask as entered
	 */
	public String getSubnetMask() {
		return subnetMask;
	}

	public void setSubnetMask(String subnetMask) {
		this.subnetMask = (subnetMask == null) ? null : subnetMask.trim();
	}

	/**
	 * @return the prefix length of the mask, or -1 when the element is not valid
	 */
	public int getPrefixLength() {
		// A bit count of 0 means the address is not usable, so -1 is returned before the mask is
		// looked at; isValid tests for exactly this -1.
		int bits = IpAddressUtil.bitsOf(ipAddress);
		return (bits == 0) ? -1 : IpAddressUtil.toPrefixLength(subnetMask, bits);
	}

	/**
	 * @return "address/mask"
	 */
	@Override
	public String toExternalForm() {
		return ((ipAddress == null) ? "" : ipAddress) + "/" + ((subnetMask == null) ? "" : subnetMask); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * @return true when the address is an IP literal and the mask is valid for its family
	 */
	@Override
	public boolean isValid() {
		return getPrefixLength() >= 0;
	}

	@Override
	protected void addJsonFields(JSONObject json) throws JSONException {
		json.put("ipAddress", jsonValue(ipAddress)); //$NON-NLS-1$
		json.put("subnetMask", jsonValue(subnetMask)); //$NON-NLS-1$
	}
}
