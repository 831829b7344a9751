/*
 * Groups inventory types under one parent, keeping each child's group back-reference in step with
 * this group's list. A group's count and suspect flag are derived from its children rather than
 * stored, and callers get only a read-only view of the list.
 */
package com.ibm.servicestation.web.ui.reports;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class InventoryGroup extends InventoryType
{
	static final String COPYRIGHT = "Example Corp. Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022";
	
	private List<InventoryType> types = new ArrayList<InventoryType>();
	
	public void addType(InventoryType child)
	{
		// A type belongs to at most one group, so it is detached from its old group before this
		// group claims it.
		InventoryGroup group = child.getGroup();
		if (group != null) {
			group.removeType(child);
		}
		child.setGroup(this);
		
		types.add(child);
	}
	
	public void removeType(InventoryType type)
	{
		if (types.remove(type)) {
			type.setGroup(null);
		}
	}
	
	public void removeSpecifiedTypes(List<InventoryType> removeList) {
		types.removeAll(removeList);
	}
	
	public InventoryType createType()
	{
		return(new InventoryType());
	}
	
	public List<InventoryType> getTypes()
	{
		return(Collections.unmodifiableList(types));
	}

	@Override
	public boolean isGroup()
	{
		return(true);
	}
	
	@Override
	public boolean isResultsSuspect()
	{
		for (InventoryType type : types) {
			if (type.isResultsSuspect()) {
				return(true);
			}
		}
		
		return(super.isResultsSuspect());
	}

	@Override
	public Integer getCount()
	{
		// Types with a null count are skipped and an empty group totals 0, so this never returns
		// null; counts 3, null and 4 give 7.
		int total = 0;
		
		for (InventoryType type : getTypes()) {
			Integer c = type.getCount();
			if (c == null) {
				continue;
			}
			total += c;
		}
		
		return(total);
	}
}
