/*
 * Edits the global log level through a form. doEdit, guarded by READ on /admin/tracelevel, puts
 * the current level's name in the level field. doUpdate, guarded by UPDATE, turns the submitted
 * name back into a LogLevel with forName, applies it globally and returns to the main controller.
 * Failures, refused authorization included, are logged and reported through handle.
 */
package com.ibm.servicestation.web.ui.controllers;

import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.logging.LogLevel;
import com.ibm.servicestation.security.Action;
import com.ibm.servicestation.security.UserContext;
import com.ibm.servicestation.security.UserPermission;
import com.ibm.servicestation.web.IWebContext;
import com.ibm.servicestation.web.ui.Messages;
import com.ibm.servicestation.web.ui.forms.Form;

public class SupportController extends FormController
{
	/*
	 * Class constants.
	 */
	private static final String COPYRIGHT = "Example Confidential\n" + "Service Station Version 1 Release 1\n" + "(C) Copyright Example Co. 2011";

	/*
	 * Private static data.
	 */
	private static Log logger = Log.getLog( SupportController.class );

	/*
	 * Internal constants.
	 */
	private static final String FORM_FILENAME = "/data/SupportForm.xml";

	private static final String LEVEL = "level";

	private static final String I18N_NOT_ACQUIRED = "labelSupportLevelNotAcquired";
	private static final String I18N_UPDATED = "labelSupportLevelUpdated";
	private static final String I18N_NOT_UPDATED = "labelSupportLevelNotUpdated";

	/*
	 * AbstractController methods.
	 */
	@Override
	protected String getFormFilename()
	{
		return FORM_FILENAME;
	}

	@Override
	protected void doEdit(IWebContext ctx,
	   Form form)
	{
		try
		{
			UserContext.authorize( new UserPermission( "/admin/tracelevel", Action.READ ) );

			LogLevel level = Log.getGlobalLogLevel();
			// The field holds the level's name, the same form that forName takes on update.
			form.setValue( LEVEL, level.getName() );
		}
		catch( Throwable t )
		{
			logger.error( Messages.unexpected_error, t );
			handle( ctx, I18N_NOT_ACQUIRED, t );
		}
	}

	@Override
	protected boolean doUpdate(IWebContext ctx,
	   Form form)
	{
		try
		{
			UserContext.authorize( new UserPermission( "/admin/tracelevel", Action.UPDATE ) );

			String name = form.getString( LEVEL );

			// The level is set globally through Log, not per user or per page.
			Log.setGlobalLogLevel( LogLevel.forName( name ) );

			ctx.flash().info( ctx.bind( I18N_UPDATED ) );
			ctx.redirect().controller( "main" );

			// true tells the base class the update succeeded; the catch returns false after handle
			// reports it.
			return true;
		}
		catch( Throwable t )
		{
			logger.error( Messages.unexpected_error, t );
			handle( ctx, I18N_NOT_UPDATED, t );
			return false;
		}
	}
}
