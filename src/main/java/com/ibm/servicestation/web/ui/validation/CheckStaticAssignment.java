package com.ibm.servicestation.web.ui.validation;

import com.ibm.servicestation.web.IWebContext;

import java.util.Locale;

/**
 * Checks the name service choice against the address assignment of the same request. Name servers
 * can only come from DHCP when the address does too, so the value "DHCP" is rejected when the
 * request parameter "assignment" is "STATIC".
 */
public class CheckStaticAssignment extends InputValidator
{
	/* internationalized error messages */
	private static final String I18N_DHCP_WITH_STATIC = "staticAssignmentValidationDhcpNameService"; //$NON-NLS-1$

	/**
	 * Blank and null values pass here, so presence is left to CheckRequired. A value of only
	 * spaces counts as blank and never reaches the spaces check.
	 */
	private static final String ASSIGNMENT = "assignment"; //$NON-NLS-1$
	private static final String STATIC = "STATIC"; //$NON-NLS-1$
	private static final String DHCP = "DHCP"; //$NON-NLS-1$

	@Override
	public String validate(String value, Locale locale, IWebContext ctx)
	{
		// Both comparisons are exact and case-sensitive. A null value, "dhcp", or a missing
		// assignment parameter all pass.
		if (DHCP.equals(value) && STATIC.equals(ctx.getParameter(ASSIGNMENT)))
		{
			return ctx.bind(I18N_DHCP_WITH_STATIC);
		}
		return null;
	}
}
