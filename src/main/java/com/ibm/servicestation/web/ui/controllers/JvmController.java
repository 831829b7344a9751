/*
 * Fills the JVM details page: _index exposes new JvmBean and PlatformBean objects to the view, and
 * _prepare sets the wideContent flag before deferring to the base preparation.
 */
package com.ibm.servicestation.web.ui.controllers;

import com.ibm.servicestation.web.IWebContext;
import com.ibm.servicestation.web.ui.beans.JvmBean;
import com.ibm.servicestation.web.ui.beans.PlatformBean;

/**
 * Provides details of the JVM.
 */
public class JvmController extends AbstractController {
    // Constants
    private static final String COPYRIGHT = "IBM Confidential\n" + //$NON-NLS-1$
            "Service Station Version 1 Release 1\n" + //$NON-NLS-1$
            "(C) Copyright IBM Corp. 2011"; //$NON-NLS-1$


    /**
     * Populate values for JSP.
     */
    public void _index(IWebContext ctx) {
        ctx.setAttribute("jvm", new JvmBean()); //$NON-NLS-1$
        ctx.setAttribute("platform", new PlatformBean()); //$NON-NLS-1$
    }

    @Override
    public boolean _prepare(IWebContext ctx) {
        ctx.setAttribute("wideContent", true); //$NON-NLS-1$
        // The flag is set before the base call, so it is present whatever super._prepare returns.
        return super._prepare(ctx);
    }
}
