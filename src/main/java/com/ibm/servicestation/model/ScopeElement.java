package com.ibm.servicestation.model;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

/**
 * One element of a scope set: a single address ({@link IpAddressScope}), an address range
 * ({@link IpRangeScope}) or a network ({@link IpNetworkScope}). A range or network may carry
 * exclusions, elements whose addresses are left out of it.
 */
public abstract class ScopeElement implements INamed {

	/** Type code of {@link IpAddressScope}. */
	public static final int TYPE_ADDRESS = 0;

	/** Type code of {@link IpRangeScope}. */
	public static final int TYPE_RANGE = 1;

	/** Type code of {@link IpNetworkScope}. */
	public static final int TYPE_NETWORK = 2;

	/**
	 * Orders elements by the addresses they cover: by the first address (IPv4 before IPv6), then
	 * by the last, then by type; elements that are not valid come last.
	 */
	public static final Comparator<ScopeElement> OrderByAddress = ScopeElement::compareByAddress;

	private String pid;
	private String name;
	private String displayName;
	private String scopeSetPid;
	/**
	 * Never null: the setter replaces null with a new empty list.
	 */
	private List<ScopeElement> exclusions = new ArrayList<>();

	/**
	 * @return the type code: {@link #TYPE_ADDRESS}, {@link #TYPE_RANGE} or {@link #TYPE_NETWORK}
	 */
	public abstract int getType();

	/**
	 * @return the addresses of this element as text: "address", "start-end" or "address/mask"
	 */
	public abstract String toExternalForm();

	/**
	 * @return true when the fields describe a usable element
	 */
	public abstract boolean isValid();

	/**
	 * Adds the fields of the subclass to the JSON form.
	 */
	protected abstract void addJsonFields(JSONObject json) throws JSONException;

	/**
	 * @return the number of addresses covered, less those of the exclusions (an address in
	 *         several exclusions is taken out once)
	 */
	public long getAddressCount() {
		return AddressSet.of(this).size();
	}

	/**
	 * @param other another element
	 * @return true when both are of the same type and cover the same addresses (exclusions not
	 *         looked at): "10.0.0.7/24" is the same scope as "10.0.0.0/255.255.255.0"
	 */
	public boolean isSameScope(ScopeElement other) {
		// The type is compared first, so a range and a network covering the same addresses are not
		// the same scope.
		if (other == null || other.getType() != getType()) {
			return false;
		}
		// A null interval is never the same scope as anything, not even the element itself.
		BigInteger[] mine = AddressSet.intervalOf(this);
		BigInteger[] theirs = AddressSet.intervalOf(other);
		// The interval numbers do not carry the family, so the family of the first address is
		// compared as well.
		return (mine != null) && (theirs != null) && mine[0].equals(theirs[0]) && mine[1].equals(theirs[1])
				&& (IpAddressUtil.bitsOf(firstAddressText(this)) == IpAddressUtil.bitsOf(firstAddressText(other)));
	}

	private static int compareByAddress(ScopeElement a, ScopeElement b) {
		BigInteger[] x = AddressSet.intervalOf(a);
		BigInteger[] y = AddressSet.intervalOf(b);
		// Null intervals sort after all others and equal to each other, which keeps the comparator
		// consistent.
		if (x == null || y == null) {
			return (x == null) ? ((y == null) ? 0 : 1) : -1;
		}
		int bitsA = IpAddressUtil.bitsOf(firstAddressText(a));
		int bitsB = IpAddressUtil.bitsOf(firstAddressText(b));
		// The family comes before the numbers; fewer bits sort first, which puts IPv4 before IPv6.
		if (bitsA != bitsB) {
			return Integer.compare(bitsA, bitsB);
		}
		int result = x[0].compareTo(y[0]);
		if (result == 0) {
			result = x[1].compareTo(y[1]);
		}
		// Type is the last tie-breaker: for the same interval an address (0) sorts before a range
		// (1), before a network (2).
		return (result != 0) ? result : Integer.compare(a.getType(), b.getType());
	}

	/**
	 * @return the address text that tells the family of the element's addresses
	 */
	static String firstAddressText(ScopeElement element) {
		if (element instanceof IpRangeScope) {
			return ((IpRangeScope) element).getStart();
		}
		if (element instanceof IpNetworkScope) {
			return ((IpNetworkScope) element).getIpAddress();
		}
		// Anything else is cast to IpAddressScope; a new subclass must be handled above or this
		// throws ClassCastException.
		return ((IpAddressScope) element).getIpAddress();
	}

	/**
	 * @return the unique id of the element, null until it is stored
	 */
	public String getPid() {
		return pid;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}

	/**
	 * @return the name (a description entered by the user), may be null
	 */
	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the display name if one is set, else the name if it is not blank, else the
	 *         external form
	 */
	@Override
	public String getDisplayName() {
		// A display name of only spaces falls through like null; a set one is returned untrimmed.
		if (displayName != null && !displayName.trim().isEmpty()) {
			return displayName;
		}
		if (name != null && !name.trim().isEmpty()) {
			return name;
		}
		return toExternalForm();
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	/**
	 * @return the PID of the scope set holding this element, null when not known
	 */
	public String getScopeSetPid() {
		return scopeSetPid;
	}

	public void setScopeSetPid(String scopeSetPid) {
		this.scopeSetPid = scopeSetPid;
	}

	/**
	 * @return the exclusions of this element; never null, modifiable
	 */
	public List<ScopeElement> getExclusions() {
		return exclusions;
	}

	/**
	 * @param exclusions the exclusions; null for none
	 */
	public void setExclusions(List<ScopeElement> exclusions) {
		// Copied, so later changes to the caller's list do not reach this element.
		this.exclusions = (exclusions == null) ? new ArrayList<>() : new ArrayList<>(exclusions);
	}

	/**
	 * @return the element as the text of a JSON object with pid, name, displayName, type,
	 *         externalForm, scopeSetPid, the fields of the subclass and the exclusions
	 */
	public String toJson() {
		try {
			return toJsonObject().toString();
		} catch (JSONException e) {
			// JSONException is wrapped unchecked so callers of toJson need not handle it.
			throw new IllegalStateException(e);
		}
	}

	private JSONObject toJsonObject() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("pid", jsonValue(pid)); //$NON-NLS-1$
		json.put("name", jsonValue(name)); //$NON-NLS-1$
		// The derived display name is written, not the field, so the JSON shows the fallback when
		// none is set.
		json.put("displayName", jsonValue(getDisplayName())); //$NON-NLS-1$
		json.put("type", getType()); //$NON-NLS-1$
		json.put("externalForm", jsonValue(toExternalForm())); //$NON-NLS-1$
		json.put("scopeSetPid", jsonValue(scopeSetPid)); //$NON-NLS-1$
		addJsonFields(json);
		JSONArray jsonExclusions = new JSONArray();
		for (ScopeElement exclusion : exclusions) {
			// Each exclusion is written with its own exclusions in turn; the lists must not form a
			// cycle.
			jsonExclusions.add(exclusion.toJsonObject());
		}
		json.put("exclusions", jsonExclusions); //$NON-NLS-1$
		return json;
	}

	/**
	 * @return the value, or the JSON null for null
	 */
	protected static Object jsonValue(String value) {
		// JSONObject.NULL keeps the key in the output with a JSON null.
		return (value == null) ? JSONObject.NULL : value;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + toExternalForm() + ", pid=" + pid + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
