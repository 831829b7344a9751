/*
 * Shows devices from the unknown_ips inventory dataset. _list requires READ on
 * /tools/unknowndevices and builds a Paginator whose fetch pulls one page through a fresh
 * ModelApiHelper. It stores the paginator and the wrapped results as view attributes. _index picks
 * the list view and delegates to _list. _info loads one inventory object by entity id and renders
 * it without the page layout.
 */
package com.ibm.servicestation.web.ui.controllers;

import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.model.InventoryObject;
import com.ibm.servicestation.model.ResultsProperties;
import com.ibm.servicestation.security.Action;
import com.ibm.servicestation.security.UserContext;
import com.ibm.servicestation.security.UserPermission;
import com.ibm.servicestation.web.IWebContext;
import com.ibm.servicestation.web.Render;
import com.ibm.servicestation.web.ui.Messages;
import com.ibm.servicestation.web.ui.beans.InventoryObjectBean;
import com.ibm.servicestation.web.ui.beans.ModelApiHelper;
import com.ibm.servicestation.web.ui.beans.Paginator;
import com.ibm.servicestation.web.ui.beans.WrapperIterable;

import java.util.List;

import org.eclipse.osgi.util.NLS;

public class UnknowndevicesController extends AbstractController
{
	/*
	 * Class constants.
	 */
	private static final String COPYRIGHT = "Example Confidential\n" + "Service Station Version 1 Release 1\n" + "(C) Copyright Example Co. 2011";

	/*
	 * Private static data.
	 */
	private static Log logger = Log.getLog( UnknowndevicesController.class );

	/*
	 * Internal constants.
	 */
	private static final String OBJECTS_ATTR = "objects";
	private static final String OBJECT_ATTR = "object";
	private static final String DATASET_NAME = "unknown_ips";

	private static final String I18N_NOT_ACQUIRED = "labelUnknownDevicesNotAcquired";

	public void _index(IWebContext ctx)
	{
		// The view is chosen before _list runs, since _list itself sets no view.
		ctx.render().action( "list" );

		_list( ctx );
	}

	public void _info(IWebContext ctx)
	{
		String id = ctx.getEntityId();

		try
		{
			// A failure here is only logged with the id; the object attribute stays unset and the
			// response is still rendered without layout.
			ctx.setAttribute( OBJECT_ATTR, InventoryObjectBean.getObject( id ) );
		}
		catch( Throwable t )
		{
			logger.error( NLS.bind( Messages.unknown_device_error, id ), t );
		}

		ctx.render().layout( Render.NO_LAYOUT );
	}

	public void _list(IWebContext ctx)
	{
		// Start position and page size arrive as raw strings and are handed unparsed to
		// paginator.fetch.
		String start = ctx.getParameter( "spos" );
		String pgsz = ctx.getParameter( "pgsz" );

		try
		{
			UserContext.authorize( new UserPermission( "/tools/unknowndevices", Action.READ ) );

			Paginator<InventoryObject> paginator = new Paginator<InventoryObject>() {
				@Override
				protected List<InventoryObject> fetch(int start,
				   int count) throws Exception
				{
					// Each page fetch opens its own API connection and closes it in finally, even
					// when the query throws.
					ResultsProperties props = new ResultsProperties();

					props.setPosition( start );
					props.setFetchSize( count );

					ModelApiHelper api = new ModelApiHelper();

					api.open();
					try
					{
						// A null first argument and the dataset name select the unknown_ips
						// objects, with props setting the start position and fetch size for this
						// page.
						return api.getInventoryObjects( null, DATASET_NAME, props );
					}
					finally
					{
						api.close();
					}
				}
			};
			paginator.fetch( start, pgsz );
			ctx.setAttribute( "paginator", paginator );
			// The page's results are exposed through WrapperIterable with an InventoryObjectBean,
			// next to the paginator attribute set just before.
			ctx.setAttribute( OBJECTS_ATTR, WrapperIterable.create( new InventoryObjectBean(), paginator.getResults() ) );
		}
		catch( Throwable t )
		{
			logger.error( NLS.bind( Messages.unknown_devices_error, DATASET_NAME ), t );
			handle( ctx, I18N_NOT_ACQUIRED, t );
		}
	}
}
