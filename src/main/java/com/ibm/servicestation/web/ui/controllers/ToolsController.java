/*
 * Serves the tools index page; _index does no work and sets no attributes.
 */
package com.ibm.servicestation.web.ui.controllers;

import com.ibm.servicestation.web.IWebContext;

public class ToolsController extends AbstractController
{
	/*
	 * Class constants.
	 */
	private static final String COPYRIGHT = "Example Confidential\n" + "Service Station Version 1 Release 1\n" + "(C) Copyright Example Co. 2011";

	public void _index(IWebContext ctx)
	{
		/*
		 * Nothing to do.
		 */
	}
}
