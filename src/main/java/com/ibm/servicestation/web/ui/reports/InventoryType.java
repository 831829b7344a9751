package com.ibm.servicestation.web.ui.reports;

/**
 * One type of inventory object in the summary: its name, the label and icon shown, the data set
 * it is counted in, and the count found, or the reason the count failed. The properties are set by
 * the bean builder from the inventory objects definition.
 */
public class InventoryType
{
	private String name;
	private String label;
	private String iconName;
	private String datasetName;
	/**
	 * An Integer, so null ("not counted") stays apart from a count of 0.
	 */
	private Integer count;
	private Throwable reason;
	private InventoryGroup group;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getLabel()
	{
		return label;
	}

	public void setLabel(String label)
	{
		this.label = label;
	}

	public String getIconName()
	{
		return iconName;
	}

	public void setIconName(String iconName)
	{
		this.iconName = iconName;
	}

	public String getDatasetName()
	{
		return datasetName;
	}

	public void setDatasetName(String datasetName)
	{
		this.datasetName = datasetName;
	}

	/**
	 * Returns the number of objects, or null when not counted.
	 */
	public Integer getCount()
	{
		return count;
	}

	public void setCount(Integer count)
	{
		this.count = count;
	}

	/**
	 * Returns why counting failed, or null.
	 */
	public Throwable getReason()
	{
		return reason;
	}

	public void setReason(Throwable reason)
	{
		this.reason = reason;
	}

	/**
	 * Answers whether the count may be wrong, because counting failed.
	 */
	public boolean isResultsSuspect()
	{
		// Depends only on reason, so a type can have a count and still be suspect.
		return reason != null;
	}

	/**
	 * False for this class; subclasses may override it.
	 */
	public boolean isGroup()
	{
		return false;
	}

	/**
	 * Returns the group that holds this type, or null.
	 */
	public InventoryGroup getGroup()
	{
		return group;
	}

	public void setGroup(InventoryGroup group)
	{
		this.group = group;
	}

	@Override
	public String toString()
	{
		// Shows only the name and count; a null count prints as "null".
		return getClass().getSimpleName() + " [name=" + name + ", count=" + count + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
