package com.ibm.servicestation.web.ui.forms;

/**
 * One choice of a selection field: a label shown to the user, the value that is posted, and whether
 * it is selected. Options are held by {@link Options}; {@link FormObject#OrderByLabel} sorts them.
 */
public class Option extends FormObject
{
	/**
	 * Null until set when the option was made by the no-argument constructor.
	 */
	private String value;
	private boolean selected;

	/**
	 * Creates an empty option, for the form loader.
	 */
	public Option()
	{
	}

	public Option(String label, String value)
	{
		setLabel(label);
		this.value = value;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	public boolean isSelected()
	{
		return selected;
	}

	public void setSelected(boolean selected)
	{
		this.selected = selected;
	}

	/**
	 * Each part starts with ", " so that it follows the fields the base class writes first.
	 */
	@Override
	protected void buildToString(StringBuilder builder)
	{
		builder.append(", value="); //$NON-NLS-1$
		builder.append(value);
		builder.append(", selected="); //$NON-NLS-1$
		builder.append(selected);
	}
}
