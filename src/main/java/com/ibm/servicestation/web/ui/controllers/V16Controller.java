/*
 * Declares eight handler methods with empty bodies, one per page name, that set no attributes,
 * flash messages or redirects of their own.
 */
package com.ibm.servicestation.web.ui.controllers;

import com.ibm.servicestation.web.IWebContext;

public class V16Controller extends AbstractController {

	private static final String COPYRIGHT = "Example Confidential\nService Station Version 1 Release 1\n(C) Copyright Example Corp. 2011"; //$NON-NLS-1$

	public void _index(IWebContext ctx) {
	}

	public void _subheads(IWebContext ctx) {
	}

	public void _gtabs(IWebContext ctx) {
	}

	public void _ttabs(IWebContext ctx) {
	}

	public void _tables(IWebContext ctx) {
	}

	public void _forms(IWebContext ctx) {
	}

	public void _popups(IWebContext ctx) {
	}

	public void _overlays(IWebContext ctx) {
	}

}
