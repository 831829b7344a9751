package com.ibm.servicestation.web.ui.beans;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The <code>ServiceAwareMap</code> is a map that keeps track of whether it has
 * changed. This work is delegated to a map implementation.
 * 
 * @param <K>
 *            The type of the keys in the map
 * @param <V>
 *            The type of the values in the map
 */
public class ServiceAwareMap<K, V> implements Map<K, V> {

	final static String COPYRIGHT = "Example Corp. Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022";

	private boolean dirty;
	private boolean edittable;
	private Map<K, V> props;

	/**
	 * Construct an instance without a delegate. Call setDelegate before use.
	 */
	public ServiceAwareMap() {
	}

	/**
	 * Construct an instance with the given delegate map.
	 * 
	 * @param delegate
	 *            Map where the actual data is stored.
	 */
	public ServiceAwareMap(Map<K, V> delegate) {
		setDelegate(delegate);
	}

	/**
	 * Delegate all of the methods to the delegate.
	 * 
	 * @param delegate
	 *            The delegate where to put the data.
	 */
	public void setDelegate(Map<K, V> delegate) {
		props = delegate;
		dirty = false;
		edittable = false;
	}

	@Override
	public void clear() {
		makeEdittable();
		props.clear();
		markDirty();
	}
	/**
	 * Clear the dirty flag.
	 */
	public void clearDirty() {
		dirty = false;
	}

	@Override
	public boolean containsKey(Object key) {
		return props.containsKey(key);
	}

	@Override
	public boolean containsValue(Object value) {
		return props.containsValue(value);
	}

	@Override
	public Set<java.util.Map.Entry<K, V>> entrySet() {
		return props.entrySet();
	}

	@Override
	public V get(Object key) {
		return props.get(key);
	}

	/**
	 * Is the map dirty?
	 * 
	 * @return true to indicate the map has been modified and false for not
	 *         modified.
	 */
	public boolean isDirty() {
		return dirty;
	}

	@Override
	public boolean isEmpty() {
		return props.isEmpty();
	}

	@Override
	public Set<K> keySet() {
		return props.keySet();
	}

	/**
     * To make a write of the properties, a copy is made
	 */
	private synchronized void makeEdittable() {
		if (!edittable){
			props = new HashMap<K, V>(props);
			edittable = true;
		}
	}

	/**
	 * Indicate that a modification was made.
	 */
	public void markDirty() {
		dirty = true;
	}

	@Override
	public V put(K key, V value) {
		makeEdittable();

		V old = null;
		// A null value removes the key, so the map never holds null values. The map is dirty only
		// if a value was actually removed.
		if (value == null) {
			// Remove the entry if the new value is null
			old = props.remove(key);
			if (old != null) {
				markDirty();
			}
		} else {
			// Set the new value in from the entry
			old = props.put(key, value);
			// Writing an equal value leaves the flag clear: putting "1" over "1" keeps the map
			// clean.
			if (!value.equals(old)) {
				markDirty();
			}
		}

		return old;
	}

	@Override
	public void putAll(Map<? extends K, ? extends V> map) {
		// Goes through put, so null values remove keys and dirty tracking still applies.
		for (java.util.Map.Entry<? extends K, ? extends V> entry : map
				.entrySet()) {
			// Set the new value in from the entry
			put(entry.getKey(), entry.getValue());			
		}
	}

	@Override
	public V remove(Object key) {
		makeEdittable();
		V value = props.remove(key);
		if (value != null) {
			markDirty();
		}
		return value;
	}

	@Override
	public int size() {
		return props.size();
	}

	@Override
	public Collection<V> values() {
		return props.values();
	}

	@Override
	public String toString() {
		// No delegate has been set yet.
		if (props == null) {
			return "{}"; //$NON-NLS-1$
		}
		return props.toString();
	}

}
