package com.ibm.servicestation.web.ui.beans;

import java.util.ArrayList;
import java.util.List;

/**
 * Bean that represents a grouping or grid of summary data.
 */
public class SummaryBean {

	final static String COPYRIGHT = "Example Corp. Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022";

	private String label;                        // Group or attribute label
	private Object value;                        // Attribute value
	private List<SummaryBean> attributes;        // Attributes in the grid or group
	private List<SummaryBean> groups;            // Groups inside this one

	/**
	 * Default constructor.
	 */
	public SummaryBean() {
	}

	/**
	 * Construct the bean with just a label. This is used for groups of
	 * attributes.
	 * 
	 * @param label Label of the group
	 */
	public SummaryBean(String label) {
		this.label = label;
	}

	/**
	 * Construct the bean with a pairs of property and value.
	 * 
	 * @param label Label, or property name
	 * @param value Value
	 */
	public SummaryBean(String label, String value) {
		this.label = label;
		this.value = value;
	}

	/**
	 * Append a valued child to this grouping or grid. To add empty space with
	 * no value, just pass in an empty attribute.
	 * 
	 * @param child
	 *            Attribute to append.
	 */
	public void addAttribute(SummaryBean child) {
		if (attributes == null) {
			attributes = new ArrayList<SummaryBean>();
		}
		attributes.add(child);
	}

	/**
	 * Append a child group to this group. The new group is formatted after the
	 * any existing attributes and groups.
	 * 
	 * @param child
	 *            New group to add.
	 */
	public void addGroup(SummaryBean child) {
		if (groups == null) {
			groups = new ArrayList<SummaryBean>();
		}
		groups.add(child);
	}

	public List<SummaryBean> getAttributes() {
		return attributes;
	}

	public List<SummaryBean> getGroups() {
		return groups;
	}

	/**
	 * Does this attribute have a value, or simply place holder space.
	 * 
	 * @return true if there is a value, false if it is a place holder.
	 */
	public boolean getHasValue() {
		return value != null;
	}

	/**
	 * Get the label of the group.
	 * 
	 * @return Text string of the group label.
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * Get the value of an attribute.
	 * 
	 * @return Current value.
	 */
	public Object getValue() {
		return value;
	}

	/**
	 * Set the group label.
	 * 
	 * @param label
	 *            Text string of the group label.
	 */
	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * Set the attribute value.
	 * 
	 * @param value Value of the attribute
	 */
	public void setValue(Object value) {
		this.value = value;
	}

}
