/*
 * Runs console command lines for the web UI through ConsoleBean and returns the bean's output as
 * the results payload. _getCmdOutput stores each new bean in the session. _getHelp reuses that
 * stored bean's output, or falls back to a fresh bean that has processed "?". Access requires the
 * /debug/console UPDATE permission.
 */
package com.ibm.servicestation.web.ui.controllers.v2;

import com.ibm.servicestation.audit.IAuditLogConstants;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.security.Action;
import com.ibm.servicestation.security.UserContext;
import com.ibm.servicestation.security.UserPermission;
import com.ibm.servicestation.updatebase.IUpdateConstants;
import com.ibm.servicestation.web.IWebContext;
import com.ibm.servicestation.web.ui.AjaxResponse;
import com.ibm.servicestation.web.ui.beans.ConsoleBean;
import com.ibm.servicestation.web.ui.controllers.V2Controller;

import java.lang.invoke.MethodHandles;

public class ConsoleHandler extends AbstractHandler implements IUpdateConstants,IAuditLogConstants {
	public static final String COPYRIGHT="IBM Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright IBM Corp. 2011, 2022";

	private static final Log logger=Log.getLog(MethodHandles.lookup().lookupClass());

	private static final String CONSOLE_BEAN="console.bean";
	private static final String RESULTS="results";
	private static final String COMMAND="command";
	private static final String I18N_UNKNOWN_COMMAND="labelUnknownCommand";

	public ConsoleHandler(V2Controller controller) {
		super(controller);
	}

	public void _getHelp(AjaxResponse ajaxResponse) {
		// Once _getCmdOutput has stored a bean, this returns the output of the last command run in
		// the session, not fresh help.
		ConsoleBean bean=(ConsoleBean)getWebContext().getSessionAttribute(CONSOLE_BEAN);

		if (bean==null) {
			bean=new ConsoleBean();
			bean.processCmdline("?");
		}

		ajaxResponse.addPayload(RESULTS,bean.getOutput());
		ajaxResponse.setSuccess(true);
	}

	public void _getCmdOutput(AjaxResponse ajaxResponse) {
		String command=getHttpParameter(COMMAND);
		final IWebContext ctx=getWebContext();
		boolean success=true;

		// A null or empty command is treated as "?", the same command _getHelp uses when no bean
		// is stored.
		if (command==null||command.isEmpty()) {
			command="?";
		}

		try {
			final ConsoleBean bean=new ConsoleBean();
			// The bean is stored before processing, so even a failing command replaces the
			// session's previous bean.
			ctx.setSessionAttribute(CONSOLE_BEAN,bean);

			bean.processCmdline(command);
			ajaxResponse.addPayload(RESULTS,bean.getOutput());
		} catch (IllegalArgumentException msg) {
			success=false;

			// The exception message is taken as the offending command and bound into the
			// unknown-command label.
			final String cmd=msg.getMessage();
			ajaxResponse.error(ctx.bind(I18N_UNKNOWN_COMMAND,cmd));
		} catch (Throwable t) {
			success=false;

			final String msg=t.getMessage();
			logger.debug(msg,t);

			ajaxResponse.error(ctx.bind(msg));
		}

		ajaxResponse.setSuccess(success);
	}

	@Override
	public boolean authorizeCommand(final String command) {
		boolean authorized=false;

		if (isUserLoggedIn()) {
			try {
				UserPermission permission=null;

				permission=new UserPermission("/debug/console",Action.UPDATE);
				if (permission!=null) {
					UserContext.authorize(permission);
					authorized=true;
				}
			} catch (Exception e) {
				logger.warn("Unauthorized (command: "+command+").",e);
			}
		}

		return authorized;
	}
}
