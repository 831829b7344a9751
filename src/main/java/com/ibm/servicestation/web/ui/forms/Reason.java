package com.ibm.servicestation.web.ui.forms;

/**
 * Why a field failed validation: the name of the field and the message for the user.
 */
public class Reason
{
	private final String fieldName;
	private final String message;

	public Reason(String fieldName, String message)
	{
		this.fieldName = fieldName;
		this.message = message;
	}

	public String getFieldName()
	{
		return fieldName;
	}

	public String getMessage()
	{
		return message;
	}

	@Override
	public String toString()
	{
		// Prints as "field: message"; a null part shows as "null".
		return fieldName + ": " + message; //$NON-NLS-1$
	}
}
