package com.ibm.servicestation.health;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Health made of several items. Its severity is the highest severity of its children ({@link Health#OK} with no
 * children).
 */
public class MultiHealth extends Health {

	private final List<Health> children = new ArrayList<>();

	/**
	 * @param type the area, e.g. "clock"
	 * @param code provider-specific code
	 * @param message text in the default language
	 */
	public MultiHealth(String type, int code, String message) {
		this(type, code, message, null, null);
	}

	/**
	 * @param type the area, e.g. "clock"
	 * @param code provider-specific code
	 * @param message text in the default language
	 * @param label message label for the UI
	 * @param labelArgs arguments of the label, may be null
	 */
	public MultiHealth(String type, int code, String message, String label, String[] labelArgs) {
		// The own severity is OK, so with no children the severity is OK and otherwise it is the
		// highest child's.
		super(OK, type, code, message, label, labelArgs);
	}

	/**
	 * @param health item to add, ignored if null
	 */
	public synchronized void add(Health health) {
		if (health != null) {
			children.add(health);
		}
	}

	/**
	 * @return a read-only copy of the items
	 */
	@Override
	public synchronized List<Health> getChildren() {
		// Copied under the lock, so callers can iterate while others add, without a
		// ConcurrentModificationException.
		return Collections.unmodifiableList(new ArrayList<>(children));
	}

	@Override
	public synchronized int getSeverity() {
		// Starts from the own severity, which the constructors always set to OK.
		int max = super.getSeverity();
		for (Health h : children) {
			max = Math.max(max, h.getSeverity());
		}
		return max;
	}
}
