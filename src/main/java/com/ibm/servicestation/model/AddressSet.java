package com.ibm.servicestation.model;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * A set of IP addresses kept as sorted, disjoint, inclusive intervals, separately for IPv4 and
 * IPv6. It gives the addresses a scope element or a scope set covers: overlapping elements count
 * each address once, and the exclusions of an element are taken out of it.
 */
public final class AddressSet implements Iterable<String> {

	/**
	 * Only a bit count of 32 selects the IPv4 list; every other count goes to IPv6.
	 */
	private static final int IPV4_BITS = 32;

	/** Intervals of IPv4 addresses, sorted and disjoint: start, end pairs. */
	private final List<BigInteger[]> ipv4 = new ArrayList<>();

	/** Intervals of IPv6 addresses, sorted and disjoint: start, end pairs. */
	private final List<BigInteger[]> ipv6 = new ArrayList<>();

	/**
	 * @param element a scope element; an element that is not valid adds nothing
	 * @return the addresses of the element less those of its exclusions
	 */
	public static AddressSet of(ScopeElement element) {
		AddressSet set = new AddressSet();
		set.add(element);
		return set;
	}

	/**
	 * @param element a scope element; an element that is not valid covers nothing
	 * @return the addresses the element itself covers, its exclusions not taken out
	 */
	public static AddressSet covering(ScopeElement element) {
		AddressSet set = new AddressSet();
		set.addOwn(element);
		return set;
	}

	/**
	 * @param elements scope elements (may be null)
	 * @return the addresses of all elements, each less its own exclusions
	 */
	public static AddressSet of(List<ScopeElement> elements) {
		AddressSet set = new AddressSet();
		if (elements != null) {
			for (ScopeElement element : elements) {
				set.add(element);
			}
		}
		return set;
	}

	/**
	 * Adds the addresses of an element, less those of its exclusions.
	 *
	 * @param element a scope element; one that is not valid adds nothing
	 */
	public void add(ScopeElement element) {
		AddressSet own = new AddressSet();
		own.addOwn(element);
		for (ScopeElement exclusion : element.getExclusions()) {
			own.removeOwn(exclusion);
		}
		for (BigInteger[] interval : own.ipv4) {
			add(ipv4, interval[0], interval[1]);
		}
		for (BigInteger[] interval : own.ipv6) {
			add(ipv6, interval[0], interval[1]);
		}
	}

	/**
	 * Removes the addresses an element itself covers (its exclusions are not looked at).
	 *
	 * @param element a scope element; one that is not valid removes nothing
	 */
	public void remove(ScopeElement element) {
		removeOwn(element);
	}

	/**
	 * @param address an IP literal
	 * @return true when the set holds the address
	 */
	public boolean contains(String address) {
		// Text that does not convert to a number is never held.
		BigInteger number = IpAddressUtil.toNumber(address);
		if (number == null) {
			return false;
		}
		for (BigInteger[] interval : listFor(IpAddressUtil.bitsOf(address))) {
			if (interval[0].compareTo(number) <= 0 && number.compareTo(interval[1]) <= 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @param other another set
	 * @return true when the two sets share at least one address
	 */
	public boolean overlaps(AddressSet other) {
		return overlaps(ipv4, other.ipv4) || overlaps(ipv6, other.ipv6);
	}

	/**
	 * @return the number of addresses, Long.MAX_VALUE when it does not fit
	 */
	public long size() {
		BigInteger count = BigInteger.ZERO;
		for (BigInteger[] interval : ipv4) {
			count = count.add(interval[1].subtract(interval[0]).add(BigInteger.ONE));
		}
		for (BigInteger[] interval : ipv6) {
			count = count.add(interval[1].subtract(interval[0]).add(BigInteger.ONE));
		}
		return IpAddressUtil.toLong(count);
	}

	/**
	 * @return true when the set holds no address
	 */
	public boolean isEmpty() {
		return ipv4.isEmpty() && ipv6.isEmpty();
	}

	/**
	 * The addresses in ascending order, IPv4 before IPv6, as text (IPv6 in full form).
	 */
	@Override
	public Iterator<String> iterator() {
		// add and remove rebuild the lists and never change an interval array in place. An
		// iterator therefore keeps walking the intervals as they were when it was made.
		final List<BigInteger[]> intervals = new ArrayList<>(ipv4.size() + ipv6.size());
		intervals.addAll(ipv4);
		intervals.addAll(ipv6);
		// The first ipv4Count intervals are IPv4; the index picks the text form.
		final int ipv4Count = ipv4.size();
		return new Iterator<String>() {
			private int index;
			private BigInteger next = intervals.isEmpty() ? null : intervals.get(0)[0];

			@Override
			public boolean hasNext() {
				return next != null;
			}

			@Override
			public String next() {
				if (next == null) {
					throw new NoSuchElementException();
				}
				String text = toText(next, index < ipv4Count);
				// The iterator steps one address at a time, then moves to the start of the next
				// interval. A large IPv6 set yields a huge number of elements, so check size()
				// before iterating.
				if (next.compareTo(intervals.get(index)[1]) < 0) {
					next = next.add(BigInteger.ONE);
				} else {
					index++;
					next = (index < intervals.size()) ? intervals.get(index)[0] : null;
				}
				return text;
			}
		};
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("AddressSet["); //$NON-NLS-1$
		append(sb, ipv4, true);
		append(sb, ipv6, false);
		return sb.append(']').toString();
	}

	private static void append(StringBuilder sb, List<BigInteger[]> intervals, boolean v4) {
		for (BigInteger[] interval : intervals) {
			// A separator goes before every interval but the first. This also holds across the two
			// families, since the IPv6 pass sees what the IPv4 pass wrote.
			if (sb.charAt(sb.length() - 1) != '[') {
				sb.append(", "); //$NON-NLS-1$
			}
			sb.append(toText(interval[0], v4));
			if (!interval[0].equals(interval[1])) {
				sb.append('-').append(toText(interval[1], v4));
			}
		}
	}

	private void addOwn(ScopeElement element) {
		BigInteger[] interval = intervalOf(element);
		if (interval != null) {
			add(listFor(bitsOf(element)), interval[0], interval[1]);
		}
	}

	private void removeOwn(ScopeElement element) {
		BigInteger[] interval = intervalOf(element);
		if (interval != null) {
			remove(listFor(bitsOf(element)), interval[0], interval[1]);
		}
	}

	private List<BigInteger[]> listFor(int bits) {
		return (bits == IPV4_BITS) ? ipv4 : ipv6;
	}

	/**
	 * @return 32 or 128 for the family of the element's addresses
	 */
	private static int bitsOf(ScopeElement element) {
		return IpAddressUtil.bitsOf(ScopeElement.firstAddressText(element));
	}

	/**
	 * @return the first and last address the element covers, or null when it is not valid
	 */
	static BigInteger[] intervalOf(ScopeElement element) {
		// Elements are checked for validity before any address of theirs is converted.
		if (element == null || !element.isValid()) {
			return null;
		}
		if (element instanceof IpAddressScope) {
			BigInteger address = IpAddressUtil.toNumber(((IpAddressScope) element).getIpAddress());
			return new BigInteger[] { address, address };
		}
		if (element instanceof IpRangeScope) {
			IpRangeScope range = (IpRangeScope) element;
			return new BigInteger[] { IpAddressUtil.toNumber(range.getStart()), IpAddressUtil.toNumber(range.getEnd()) };
		}
		if (element instanceof IpNetworkScope) {
			IpNetworkScope network = (IpNetworkScope) element;
			int bits = IpAddressUtil.bitsOf(network.getIpAddress());
			int hostBits = bits - network.getPrefixLength();
			BigInteger size = BigInteger.ONE.shiftLeft(hostBits);
			BigInteger first = IpAddressUtil.toNumber(network.getIpAddress()).shiftRight(hostBits).shiftLeft(hostBits);
			return new BigInteger[] { first, first.add(size).subtract(BigInteger.ONE) };
		}
		// Any other kind of element covers nothing.
		return null;
	}

	/**
	 * Adds an interval, merging it with those it overlaps or touches.
	 */
	private static void add(List<BigInteger[]> intervals, BigInteger start, BigInteger end) {
		BigInteger newStart = start;
		BigInteger newEnd = end;
		List<BigInteger[]> result = new ArrayList<>(intervals.size() + 1);
		boolean placed = false;
		for (BigInteger[] interval : intervals) {
			if (interval[1].add(BigInteger.ONE).compareTo(newStart) < 0) {
				result.add(interval);
			} else if (newEnd.add(BigInteger.ONE).compareTo(interval[0]) < 0) {
				// The merged interval goes in just before the first interval lying wholly after
				// it, which keeps the list sorted.
				if (!placed) {
					result.add(new BigInteger[] { newStart, newEnd });
					placed = true;
				}
				result.add(interval);
			} else {
				// An overlapping or touching interval is absorbed into the new one and not copied.
				newStart = newStart.min(interval[0]);
				newEnd = newEnd.max(interval[1]);
			}
		}
		// If no interval lies after it, the merged interval goes last.
		if (!placed) {
			result.add(new BigInteger[] { newStart, newEnd });
		}
		// The list is refilled in place because listFor hands out the field lists themselves.
		intervals.clear();
		intervals.addAll(result);
	}

	/**
	 * Removes an interval, splitting those it cuts.
	 */
	private static void remove(List<BigInteger[]> intervals, BigInteger start, BigInteger end) {
		List<BigInteger[]> result = new ArrayList<>(intervals.size() + 1);
		for (BigInteger[] interval : intervals) {
			if (interval[1].compareTo(start) < 0 || interval[0].compareTo(end) > 0) {
				result.add(interval);
				continue;
			}
			if (interval[0].compareTo(start) < 0) {
				result.add(new BigInteger[] { interval[0], start.subtract(BigInteger.ONE) });
			}
			if (interval[1].compareTo(end) > 0) {
				result.add(new BigInteger[] { end.add(BigInteger.ONE), interval[1] });
			}
		}
		intervals.clear();
		intervals.addAll(result);
	}

	private static boolean overlaps(List<BigInteger[]> a, List<BigInteger[]> b) {
		int i = 0;
		int j = 0;
		// This two-pointer walk relies on both lists being sorted and disjoint. The interval that
		// ends first is the one advanced.
		while (i < a.size() && j < b.size()) {
			BigInteger[] x = a.get(i);
			BigInteger[] y = b.get(j);
			if (x[1].compareTo(y[0]) < 0) {
				i++;
			} else if (y[1].compareTo(x[0]) < 0) {
				j++;
			} else {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return the address as text: dotted for IPv4, eight groups of hexadecimal digits for IPv6
	 */
	private static String toText(BigInteger number, boolean v4) {
		if (v4) {
			long value = number.longValue();
			return ((value >> 24) & 0xff) + "." + ((value >> 16) & 0xff) + "." + ((value >> 8) & 0xff) + "." + (value & 0xff); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		StringBuilder sb = new StringBuilder(39);
		for (int group = 7; group >= 0; group--) {
			// Groups are neither padded nor compressed: fe80::1 prints as "fe80:0:0:0:0:0:0:1".
			sb.append(Integer.toHexString(number.shiftRight(group * 16).intValue() & 0xffff));
			if (group > 0) {
				sb.append(':');
			}
		}
		return sb.toString();
	}
}
