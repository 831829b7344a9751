/*
 * Handles the list, view and edit pages for data sources by reading request parameters and setting
 * view attributes directly. _index and _list put every source from SourceBean.getSources in the
 * sources attribute. _show and _edit share a private _show that loads a source by entity id and
 * exposes its connection details, differing only in the readonly flag. _update checks the
 * submitted host, port, user and password and writes them to the source's configuration. _link and
 * _unlink change the entity's linked state and then redirect to the index.
 */
package com.ibm.servicestation.web.ui.controllers;

import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.model.IModelApiConstants;
import com.ibm.servicestation.web.IWebContext;
import com.ibm.servicestation.web.ui.Messages;
import com.ibm.servicestation.web.ui.beans.ConfigAdminHelper;
import com.ibm.servicestation.web.ui.beans.SourceBean;

import java.util.HashMap;
import java.util.Map;

public class SourcesController extends AbstractController implements IModelApiConstants
{
	/*
	 * Class constants.
	 */
	private static final String COPYRIGHT = "Example Confidential\n" + "Service Station Version 1 Release 1\n" + "(C) Copyright Example Co. 2011";

	// attributes
	private static final String SOURCE_ATTR = "source";
	/**
	 * _update reads request parameters under these names and, on failure, writes attributes under
	 * the same names so the edit view is refilled.
	 */
	private static final String SOURCES_ATTR = "sources";
	private static final String HOSTNAME_ATTR = "hostname";
	private static final String HOSTPORT_ATTR = "hostport";
	private static final String USERNAME_ATTR = "username";
	private static final String PASSWORD_ATTR = "password";

	// messages
	private static final String I18N_NOT_FOUND = "labelSourceNotFound";
	/**
	 * NOT_ACQUIRED is also the message used when linking or unlinking fails.
	 */
	private static final String I18N_NOT_ACQUIRED = "labelSourceNotAcquired";
	private static final String I18N_UPDATED = "labelSourceUpdated";
	private static final String I18N_MISSING_HOST = "labelSourceMissingHostname";
	private static final String I18N_MISSING_USER = "labelSourceMissingUsername";
	private static final String I18N_MISSING_PASSW = "labelSourceMissingPassword";
	private static final String I18N_BAD_PORT = "labelSourceBadPort";

	private static final String I18N_NOT_UPDATED = "labelSourceNotUpdated";

	/*
	 * Private data.
	 */
	private static Log logger = Log.getLog( SourcesController.class );


	public void _edit(IWebContext ctx)
	{
		// Same view data as _show, but with readonly false.
		_show( ctx, false );
	}

	public void _index(IWebContext ctx)
	{
		// _list is called directly to fill the sources attribute, then the list view is chosen for
		// rendering.
		_list( ctx );
		ctx.render().action( "list" );
	}

	public void _list(IWebContext ctx)
	{
		try
		{
			ctx.setAttribute( SOURCES_ATTR, SourceBean.getSources() );
		}
		catch( Throwable t )
		{
			logger.error( Messages.unexpected_error, t );
			handle( ctx, I18N_NOT_ACQUIRED, t );
		}
	}

	public void _link (IWebContext ctx)
	{
		String pid = ctx.getEntityId();

		try {

			// Whether setLinkedPID succeeds or throws, the method redirects to the index
			// afterwards.
			SourceBean.setLinkedPID( pid );

			ctx.flash().info( ctx.bind( I18N_UPDATED ) );

		} catch (Throwable t) {

			logger.error( Messages.unexpected_error, t );
			handle( ctx, I18N_NOT_ACQUIRED, t );

		}

		// The redirect sits after the try, so it runs on success and on failure alike.
		ctx.redirect().action( "index" );
	}

	public void _unlink (IWebContext ctx)
	{
		String pid = ctx.getEntityId();

		try {

			// Mirrors _link, but calls setUnlinkedPID.
			SourceBean.setUnlinkedPID( pid );

			ctx.flash().info( ctx.bind( I18N_UPDATED ) );

		} catch (Throwable t) {

			logger.error( Messages.unexpected_error, t );
			handle( ctx, I18N_NOT_ACQUIRED, t );

		}

		ctx.redirect().action( "index" );
	}


	public void _show(IWebContext ctx)  {
		// The public show action is the read-only variant.
		_show(ctx, true);
	}



	private void _show(IWebContext ctx, boolean readonly)
	{
		String pid = ctx.getEntityId();

		// readonly is set before the lookup, so the attribute is present even when the request
		// ends in a redirect.
		ctx.setAttribute( "readonly", readonly );

		try
		{
			SourceBean bean = SourceBean.getSource( pid );

			// When the source is found, its attributes are set and the method returns without
			// choosing a view. When it is missing or the lookup throws, control falls through to
			// the redirect to index.
			if( bean != null )
			{
				ctx.setAttribute( HOSTNAME_ATTR, bean.getHost() );
				ctx.setAttribute( HOSTPORT_ATTR, bean.getPort() );
				ctx.setAttribute( USERNAME_ATTR, bean.getUserid() );
				ctx.setAttribute( PASSWORD_ATTR, bean.getPassword() );
				ctx.setAttribute( SOURCE_ATTR, bean );
				return;
			}
			else
				ctx.flash().error( ctx.bind( I18N_NOT_FOUND ) );
		}
		catch( Throwable t )
		{
			logger.error( Messages.unexpected_error, t );
			handle( ctx, I18N_NOT_ACQUIRED, t );
		}

		ctx.redirect().action( "index" );
	}

	public void _update(IWebContext ctx)
	{
		String pid = ctx.getEntityId();
		String hostname = ctx.getParameter( HOSTNAME_ATTR );
		String hostport = ctx.getParameter( HOSTPORT_ATTR );
		String username = ctx.getParameter( USERNAME_ATTR );
		String password = ctx.getParameter( PASSWORD_ATTR );

		try
		{
			SourceBean bean = SourceBean.getSource( pid );

			// Set before validation so the edit view has the source when it is redisplayed.
			ctx.setAttribute( SOURCE_ATTR, bean );

			// Checks run in order and only the first failure is reported. A missing source
			// redirects to the index; a missing host, user or password flashes an error and falls
			// through to redisplay the edit view.
			if( bean == null )
			{
				ctx.flash().error( ctx.bind( I18N_NOT_FOUND ) );
				ctx.redirect().action( "index" );
				return;
			}
			else if( isEmpty( hostname ) )
				ctx.flash().error( ctx.bind( I18N_MISSING_HOST ) );
			else if( isEmpty( username ) )
				ctx.flash().error( ctx.bind( I18N_MISSING_USER ) );
			else if( isEmpty( password ) )
				ctx.flash().error( ctx.bind( I18N_MISSING_PASSW ) );
			else
			{
				boolean ok = true;

				// The port defaults to the stored value, so an empty hostport keeps the existing
				// port and a non-empty one replaces it.
				Integer port = bean.getPort();

				if( !isEmpty( hostport ) )
				{
					try
					{
						// A value that is not an integer, such as 80a, throws here, sets the
						// BAD_PORT message and stops the save.
						port = new Integer( hostport );
					}
					catch( Exception ie )
					{
						ctx.flash().error( ctx.bind( I18N_BAD_PORT ) );
						ok = false;
					}
				}

				if( ok )
				{
					Map<String, Object> map = new HashMap<String, Object>();

					map.put( "source.host", hostname );
					map.put( "source.port", port );
					map.put( "source.userid", username );
					map.put( "source.password", password );

					// Writes the four properties under the same keys SourceController uses for
					// linked sources.
					ConfigAdminHelper.updateConfiguration( pid, map );

					ctx.flash().info( ctx.bind( I18N_UPDATED ) );
					ctx.redirect().action( "index" );
					return;
				}
			}
		}
		catch( Throwable t )
		{
			logger.error( Messages.unexpected_error, t );
			handle( ctx, I18N_NOT_UPDATED, t );
		}

		// Reached on any validation failure or exception; the submitted values, not the stored
		// ones, are put back so the edit view shows what was entered.
		ctx.setAttribute( HOSTNAME_ATTR, hostname );
		ctx.setAttribute( HOSTPORT_ATTR, hostport );
		ctx.setAttribute( USERNAME_ATTR, username );
		ctx.setAttribute( PASSWORD_ATTR, password );
		ctx.render().action( "edit" );
	}

}
