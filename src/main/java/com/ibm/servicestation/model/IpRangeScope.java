package com.ibm.servicestation.model;

import java.math.BigInteger;

import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

/**
 * A scope element made of an inclusive range of IP addresses.
 */
public class IpRangeScope extends ScopeElement {

	private String start;
	private String end;

	@Override
	public int getType() {
		return TYPE_RANGE;
	}

	/**
	 * @return the first address of the range
	 */
	public String getStart() {
		return start;
	}

	public void setStart(String start) {
		this.start = (start == null) ? null : start.trim();
	}

	/**
	 * @return the last address of the range
	 */
	public String getEnd() {
		return end;
	}

	public void setEnd(String end) {
		this.end = (end == null) ? null : end.trim();
	}

	/**
	 * @return "start-end"
	 */
	@Override
	public String toExternalForm() {
		return ((start == null) ? "" : start) + "-" + ((end == null) ? "" : end); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * @return true when start and end are IP literals of the same family and start is not
	 *         after end
	 */
	@Override
	public boolean isValid() {
		BigInteger first = IpAddressUtil.toNumber(start);
		BigInteger last = IpAddressUtil.toNumber(end);
		// The null checks come first so compareTo never sees null. The family check keeps a range
		// whose ends are of different families invalid even when the numbers are in order. Start
		// equal to end is valid: a range of one address.
		return (first != null) && (last != null) && (IpAddressUtil.bitsOf(start) == IpAddressUtil.bitsOf(end))
				&& (first.compareTo(last) <= 0);
	}

	@Override
	protected void addJsonFields(JSONObject json) throws JSONException {
		json.put("start", jsonValue(start)); //$NON-NLS-1$
		json.put("end", jsonValue(end)); //$NON-NLS-1$
	}
}
