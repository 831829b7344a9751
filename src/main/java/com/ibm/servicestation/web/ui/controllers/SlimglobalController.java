/*
 * Backs the form page for the single global Slim settings object: an enable flag, a use-TPC flag,
 * and the TPC database host, port, name, schema, user and password. The FormController base gets
 * the form layout from the file named by getFormFilename. doEdit copies the settings into form
 * fields, and doUpdate copies submitted fields back and saves. Both paths fetch the shared
 * SlimGlobalBean instance and work on its wrapped SlimGlobal, so the next doEdit reads what
 * doUpdate saved. Failures are logged and passed to handle with a message key.
 */
package com.ibm.servicestation.web.ui.controllers;

import com.ibm.servicestation.audit.AuditLog;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.slim.SlimGlobal;
import com.ibm.servicestation.web.IWebContext;
import com.ibm.servicestation.web.ui.Messages;
import com.ibm.servicestation.web.ui.beans.SlimGlobalBean;
import com.ibm.servicestation.web.ui.forms.Form;

public class SlimglobalController extends FormController
{
	/*
	 * Class constants.
	 */
	private static final String COPYRIGHT = "Example Confidential\n" + "Service Station Version 1 Release 1\n" + "(C) Copyright Example Co. 2011";

	/*
	 * Private static data.
	 */
	private static Log logger = Log.getLog( SlimglobalController.class );

	/*
	 * Internal constants.
	 */
	private static final String FORM_FILENAME = "/data/SlimglobalForm.xml";

	/**
	 * Message keys, not display text; they are resolved through handle or ctx.bind.
	 */
	private static final String I18N_NOT_ACQUIRED = "labelSlimGlobalNotAcquired";
	private static final String I18N_UPDATED = "labelSlimGlobalUpdated";
	private static final String I18N_NOT_UPDATED = "labelSlimGlobalNotUpdated";

	/**
	 * Field names shared by doEdit and doUpdate, so each value shown on edit is read back from the
	 * same field on update.
	 */
	private static final String ENABLE = "enable";
	private static final String USE_TPC = "useTpc";
	private static final String TPC_HOST = "tpcDbhost";
	private static final String TPC_PORT = "tpcDbport";
	private static final String TPC_NAME = "tpcDbname";
	private static final String TPC_SCHEMA = "tpcDbschema";
	private static final String TPC_USER = "tpcDbuser";
	private static final String TPC_PASSW = "tpcDbpassw";

	/*
	 * AbstractController methods.
	 */

	/**
	 * @see com.ibm.servicestation.web.ui.controllers.FormController#doEdit(com.ibm.servicestation.web.IWebContext, com.ibm.servicestation.web.ui.forms.Form)
	 */
	@Override
	protected void doEdit( IWebContext ctx,
		Form form )
	{
		try
		{
			// Reads and writes both go through the wrapped SlimGlobal of the one bean instance, so
			// doUpdate changes that object in place before saving it.
			SlimGlobalBean globalBean = SlimGlobalBean.getInstance();
			SlimGlobal global = globalBean.getWrapped();

			form.setValue( ENABLE, global.isEnable() );
			form.setValue( USE_TPC, global.isUseTPC() );
			form.setValue( TPC_HOST, global.getTpcDbHost() );
			// The port goes into the form as whatever type getTpcDbPort returns; doUpdate reads it
			// back with getInteger.
			form.setValue( TPC_PORT, global.getTpcDbPort() );
			form.setValue( TPC_NAME, global.getTpcDbName() );
			form.setValue( TPC_SCHEMA, global.getTpcDbSchema() );
			form.setValue( TPC_USER, global.getTpcDbUser() );
			form.setValue( TPC_PASSW, global.getTpcDbPassword() );
		}
		catch( Throwable t )
		{
			// Any Throwable is caught, not only exceptions. Fields set before the failure stay in
			// the form, and the NOT_ACQUIRED message is reported.
			logger.error( Messages.slimglobal_error, t );
			handle( ctx, I18N_NOT_ACQUIRED, t );
		}
	}

	/**
	 * @see com.ibm.servicestation.web.ui.controllers.FormController#doIndex(com.ibm.servicestation.web.IWebContext, com.ibm.servicestation.web.ui.forms.Form)
	 */
	@Override
	protected void doIndex( IWebContext ctx,
		Form form )
	{
		// Selects the index view before the base class handles the request, so the base
		// implementation runs with that render target already set.
		ctx.render().action( "index" );
		super.doIndex( ctx, form );

	}

	/**
	 * @see com.ibm.servicestation.web.ui.controllers.FormController#doInit(com.ibm.servicestation.web.IWebContext, com.ibm.servicestation.web.ui.forms.Form,
	 *      com.ibm.servicestation.web.ui.controllers.FormController.Method)
	 */
	@Override
	protected void doInit( IWebContext ctx,
		Form form,
		Method method )
	{
		// Every init, whatever the method, points rendering at the index view; this controller
		// adds no fields here.
		ctx.render().action( "index" );
	}

	/**
	 * @see com.ibm.servicestation.web.ui.controllers.FormController#doUpdate(com.ibm.servicestation.web.IWebContext, com.ibm.servicestation.web.ui.forms.Form)
	 */
	@Override
	protected boolean doUpdate( IWebContext ctx,
		Form form )
	{
		try
		{
			SlimGlobalBean globalBean = SlimGlobalBean.getInstance();
			SlimGlobal global = globalBean.getWrapped();

			// All eight settings are copied before save is called. An exception here skips the
			// save, though any setters that already ran have changed the wrapped object.
			global.setEnable( form.getBoolean( ENABLE ) );

			global.setUseTPC( form.getBoolean( USE_TPC ) );
			global.setTpcDbHost( form.getString( TPC_HOST ) );
			global.setTpcDbPort( form.getInteger( TPC_PORT ) );
			global.setTpcDbName( form.getString( TPC_NAME ) );
			global.setTpcDbSchema( form.getString( TPC_SCHEMA ) );
			global.setTpcDbUser( form.getString( TPC_USER ) );
			global.setTpcDbPassword( form.getString( TPC_PASSW ) );

			// Save comes before the audit entry and the redirect, so those run only once save
			// returns without throwing.
			globalBean.save();

			// Records the change under the slimglobal_updated key together with the current user's
			// name.
			AuditLog.instance().log( 0,
				"slimglobal_updated",
				getUserName( ctx ) );

			ctx.flash().info( ctx.bind( I18N_UPDATED ) );
			ctx.redirect().action( "index" );

			// true tells the base class the update succeeded; the catch returns false after
			// reporting NOT_UPDATED.
			return true;
		}
		catch( Throwable t )
		{
			logger.error( Messages.slimglobal_error, t );
			handle( ctx, I18N_NOT_UPDATED, t );
			return false;
		}
	}

	/**
	 * @see com.ibm.servicestation.web.ui.controllers.FormController#getFormFilename()
	 */
	@Override
	protected String getFormFilename()
	{
		return FORM_FILENAME;
	}

}
