package com.ibm.servicestation.web.ui.controllers;

import com.ibm.servicestation.web.IWebContext;

/**
 * Controller for debugging support.
 * 
 */
public class DebugController extends AbstractController {

    @SuppressWarnings("unused")
    private static final String COPYRIGHT = "Example Confidential\n"
                    + "Service Station Version 1 Release 1\n(C) Copyright Example Corp. 2011";

    /**
     * Default action; renders the debug view without setting any state.
     * 
     * @param ctx
     *            web context
     */
    public void _index(IWebContext ctx) {
    }

}
