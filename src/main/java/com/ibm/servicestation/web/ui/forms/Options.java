package com.ibm.servicestation.web.ui.forms;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * <p>
 * The Options class is a container for {@link Option}s. It also allows for configuration of the sort order, via the {@link #orderBy} attribute. Subclasses may
 * override the default load to provide dynamic option sets.
 * </p>
 *
 */
public class Options extends FormObject {
	static final String COPYRIGHT = "Example Corp Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022";

	/**
	 * Convenience method that compares the string value of an object with a test string
	 * 
	 * @param obj
	 *            The object to test
	 * @param val
	 *            The test string
	 * @return {@code true} if the string value of the object equals the test string
	 */
	private static boolean equals(Object obj, String val) {
		// False for a null obj; otherwise compares obj.toString() with val, so any object whose
		// string form matches counts as equal.
		return obj != null && val.equals(obj.toString());
	}

	/** The {@link Option}s held by this container. */
	private List<Option> options;

	/** The sort order property; currently only "label" is supported. */
	private String orderBy;

	/**
	 * Add all the options from the supplied Options whilst maintaining the sort order.
	 * 
	 * @param from
	 *            The supplied Options
	 */
	protected void addAllOptions(Options from) {
		List<Option> opts = getOptionsInternal();
		// The options are shared, not moved. They stay in from's list but now report this
		// container as their parent.
		for (Option opt : from.getOptionsInternal()) {
			opts.add(opt);
			opt.setParent(this);
		}
		sort(opts);
	}

	/**
	 * Add one {@link Option} whilst maintaining the sort order.
	 * 
	 * @param opt
	 *            The {@link Option} to add
	 */
	public void addOption(Option opt) {
		List<Option> opts = getOptionsInternal();
		opts.add(opt);
		opt.setParent(this);
		sort(opts);
	}

	@Override
	protected void buildToString(StringBuilder builder) {
		builder.append(", orderBy="); //$NON-NLS-1$
		builder.append(orderBy);
	}

	/**
	 * Create another {@link Option}.
	 * 
	 * @return The new {@link Option}
	 */
	private Option createOption() {
		return new Option();
	}

	/**
	 * Get the {@link Option}s as an unmodifiable list.
	 * 
	 * @return The list of {@link Option}s
	 */
	public List<Option> getOptions() {
		// Read-only view of the live list, so later adds and re-sorts show through it.
		return Collections.unmodifiableList(getOptionsInternal());
	}

	/**
	 * Get the {@link Option}s as a modifiable list.
	 * 
	 * @return The list of {@link Option}s
	 */
	private synchronized List<Option> getOptionsInternal() {
		// Options are loaded once, on first access by any method, and re-sorted on every access,
		// so a changed orderBy takes effect on the next read.
		if (options == null)
			options = loadOptions();
		sort(options);
		return options;
	}

	/**
	 * Get the sort order property; only "label" causes the options to be sorted.
	 * 
	 * @return The sort order property
	 */
	public String getOrderBy() {
		return orderBy;
	}

	/**
	 * Get a list of the labels of the selected {@link Option}s.
	 * 
	 * @return The list of labels
	 */
	public List<String> getSelectedLabels() {
		List<String> vals = new ArrayList<String>();
		List<Option> opts = getOptionsInternal();
		for (Option opt : opts) {
			if (opt.isSelected())
				vals.add(opt.getLabel());
		}
		return vals;
	}

	/**
	 * Get a list of the selected {@link Option}s.
	 * 
	 * @return The list of {@link Option}s
	 */
	public List<Option> getSelectedOptions() {
		List<Option> list = new ArrayList<Option>();
		List<Option> opts = getOptionsInternal();
		for (Option opt : opts) {
			if (opt.isSelected())
				list.add(opt);
		}
		return list;
	}

	/**
	 * Get the value of the first selected {@link Option}.
	 * 
	 * @return The value of the first selected {@link Option}, or {@code null} if none selected
	 */
	public String getSelectedValue() {
		List<Option> opts = getOptionsInternal();
		// "First" means first in the current sort order, which changes when orderBy is "label".
		for (Option opt : opts) {
			if (opt.isSelected())
				return opt.getValue();
		}
		return null;
	}

	/**
	 * Get a list of the values of the selected {@link Option}s.
	 * 
	 * @return The list of values
	 */
	public List<String> getSelectedValues() {
		List<String> vals = new ArrayList<String>();
		List<Option> opts = getOptionsInternal();
		for (Option opt : opts) {
			if (opt.isSelected())
				vals.add(opt.getValue());
		}
		return vals;
	}

	/**
	 * Are there no {@link Option}s?
	 * 
	 * @return {@code true} if there are no {@link Option}s
	 */
	public boolean isEmpty() {
		List<Option> opts = getOptionsInternal();
		return opts == null || opts.isEmpty();
	}

	/**
	 * <p>
	 * Load the {@link Option}s. This method is exposed so that subclasses may provide dynamic values.
	 * </p>
	 * 
	 * @return The list of {@link Option}s
	 */
	protected List<Option> loadOptions() {
		return new ArrayList<Option>();
	}

	@Override
	protected void printOn(PrintWriter pw, int indent) {
		List<Option> opts = getOptionsInternal();
		if (opts != null) {
			for (Option opt : opts) {
				opt.printOn(pw, indent);
			}
		}
	}

	/**
	 * Set the sort order property; only "label" causes the options to be sorted.
	 * 
	 * @param orderBy
	 *            The sort order property
	 */
	public void setOrderBy(String orderBy) {
		this.orderBy = orderBy;
	}

	@Override
	public void setParent(FormObject parent) {
		super.setParent(parent);
		// Loads the options if needed and points each one back at this container rather than at
		// the new parent.
		List<Option> opts = getOptionsInternal();
		for (Option opt : opts) {
			opt.setParent(this);
		}
	}

	/**
	 * <p>
	 * Set the selected {@link Option}. Only one can be selected, so the value is matched to the {@link Option} and it is set selected, any others are
	 * unselected.
	 * </p>
	 * 
	 * @param value
	 *            The value of the selected option
	 * @return {@code true} if the value matched an {@link Option}
	 */
	public boolean setSelectedValue(String value) {
		boolean found = false;
		List<Option> opts = getOptionsInternal();
		for (Option opt : opts) {
			// A null value matches nothing, so every option is unselected and false is returned.
			boolean b = value != null && equals(opt.getValue(), value);
			opt.setSelected(b);
			found |= b;
		}
		return found;
	}

	/**
	 * <p>
	 * Set the selected {@link Option}s. Values are matched to {@link Option}s. {@link Option}s that are selected have their selected attribute set,
	 * {@link Option}s not selected have the attribute unset.
	 * </p>
	 * 
	 * @param values
	 *            The values to be selected as selected values
	 * @return {@code true} if any matches were made
	 */
	public boolean setSelectedValues(Iterable<String> values) {
		boolean found = false;
		List<Option> opts = getOptionsInternal();
		// Each option ends up selected only if its value matches one of the given values.
		// Unmatched values are ignored, duplicates change nothing, and a null collection unselects
		// everything.
		for (Option opt : opts) {
			boolean b = false;
			if (values != null) {
				for (String value : values) {
					b = value != null && equals(opt.getValue(), value);
					if (b)
						break;
				}
			}
			opt.setSelected(b);
			found |= b;
		}
		return found;
	}

	/**
	 * <p>
	 * Set the selected {@link Option}s. Values are matched to {@link Option}s. {@link Option}s that are selected have their selected attribute set,
	 * {@link Option}s not selected have the attribute unset.
	 * </p>
	 * 
	 * @param values
	 *            The values to be selected as selected values
	 * @return {@code true} if any matches were made
	 */
	public boolean setSelectedValues(String[] values) {
		boolean found = false;
		List<Option> opts = getOptionsInternal();
		// Same rules as the Iterable overload: a null array unselects everything and returns
		// false.
		for (Option opt : opts) {
			boolean b = false;
			if (values != null) {
				for (String value : values) {
					b = value != null && equals(opt.getValue(), value);
					if (b)
						break;
				}
			}
			opt.setSelected(b);
			found |= b;
		}
		return found;
	}

	/**
	 * Sort the list
	 */
	private void sort(List<Option> list) {
		// Sorting happens only when orderBy is exactly "label" (case-sensitive). Null or any other
		// value keeps load and insertion order. Collections.sort is stable, so options with equal
		// labels keep their relative order.
		if ("label".equals(orderBy)) { //$NON-NLS-1$
			Collections.sort(list, Option.OrderByLabel);
		}
	}

	@Override
	public String toString() {
		// Reads the field directly, so it shows null before the first load and never triggers one.
		return String.format("Options [options=%s, orderBy=%s]", options, orderBy);
	}
}
