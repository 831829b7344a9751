package com.ibm.servicestation.web.ui.beans;

import java.util.ArrayList;
import java.util.List;

/**
 * One choice of a list that a template shows: the name of the input, the label shown, the value
 * posted, and whether it is selected.
 */
public class OptionBean
{
	private final String name;
	private final String label;
	private final String value;
	/**
	 * Starts false; it is the only field that can change after construction.
	 */
	private boolean selected;

	public OptionBean(String name, String label, String value)
	{
		this.name = name;
		this.label = label;
		this.value = value;
	}

	/**
	 * Returns the first option with the given value, or null when there is none or the value is
	 * null.
	 */
	public static OptionBean find(List<OptionBean> options, String value)
	{
		if (options != null && value != null)
		{
			for (OptionBean option : options)
			{
				// The first match wins when values repeat. An option whose value is null never
				// matches.
				if (value.equals(option.getValue()))
				{
					return option;
				}
			}
		}
		return null;
	}

	/**
	 * Returns the values of the selected options, in list order; never null.
	 */
	public static List<String> selectedValues(List<OptionBean> options)
	{
		// A new list on every call, so callers may change it. It is empty when options is null or
		// none is selected.
		List<String> values = new ArrayList<>();
		if (options != null)
		{
			for (OptionBean option : options)
			{
				if (option.isSelected())
				{
					// A selected option with a null value adds a null entry.
					values.add(option.getValue());
				}
			}
		}
		return values;
	}

	public String getName()
	{
		return name;
	}

	public String getLabel()
	{
		return label;
	}

	public String getValue()
	{
		return value;
	}

	public boolean isSelected()
	{
		return selected;
	}

	public void setSelected(boolean selected)
	{
		this.selected = selected;
	}
}
