/*
 * Serves admin-only AJAX commands that read, generate and delete the ECC entity ID, each allowed
 * only in debug mode, set either globally or by the session's DEBUG attribute. Each handler fills
 * the AjaxResponse with localized messages bound through the web context and sets the success flag
 * last. Generation and deletion get the IEntityIdProvider service through an OSGi ServiceTracker
 * that is opened per request and closed in a finally block, while reading uses EntityIdProvider's
 * static accessor. After generating, the handler updates the registration files and starts contact
 * association on a background thread; after deleting, it flags the deleted ID for contact
 * association.
 */
package com.ibm.servicestation.web.ui.controllers.v2;

import com.ibm.servicestation.audit.IAuditLogConstants;
import com.ibm.servicestation.connectivity.IEntityIdProvider;
import com.ibm.servicestation.connectivity.ecc.Activator;
import com.ibm.servicestation.connectivity.ecc.EntityIdProvider;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.web.IWebContext;
import com.ibm.servicestation.web.ui.AjaxResponse;
import com.ibm.servicestation.web.ui.State;
import com.ibm.servicestation.web.ui.beans.ContactAssociationBean;
import com.ibm.servicestation.web.ui.controllers.V2Controller;
import com.ibm.servicestation.web.ui.utils.RegistrationFilesUpdater;

import java.lang.invoke.MethodHandles;

import org.osgi.util.tracker.ServiceTracker;

public class EntityidsettingsHandler extends
		AbstractHandler implements IAuditLogConstants {
	
	public static final String COPYRIGHT = "Example Confidential\n"
			+ "Technical Support Appliance Version 2 Release 11 Modification 0"
			+ "\n"
			+ "(C) Copyright Example Corp. 2011, 2022";
	
	/**
	 * The logger is named after this class, found by a lookup rather than a class literal.
	 */
	private static final Log logger = Log.getLog( MethodHandles.lookup().lookupClass() );

	private static final String I18N_DEBUG_MODE_OFF = "labelDebugModeOff";
	private static final String I18N_DELETED = "labelEntityIdDeleteSucc";
	private static final String I18N_NOT_DELETED = "labelEntityIdDeletedFail";
	private static final String I18N_ID_GENERATED = "labelEntityIdGenerate";
	private static final String I18N_ID_DESCRIPTION = "labelEntityIDDesc";
	private static final String I18N_ID_NOT_SET = "labelEntityIDNotDefined";
	private static final String I18N_GENERATE_ID_ERROR = "labelEntityIdGenerateError";
	private static final String I18N_DELETE_ID_ERROR = "labelEntityIdDeleteError";

	/**
	 * Payload keys the client reads, plus the session attribute name that enables debug mode for
	 * one session.
	 */
	private static final String APP_ID = "appId";
	private static final String IS_SET = "isSet";
	private static final String DEBUG = "DEBUG";

	public EntityidsettingsHandler(V2Controller controller) {
		super(controller);
	}

	@Override
	public boolean authorizeCommand(String command) {
		// The command name is ignored, so every command on this handler needs a logged-in
		// administrator.
		return isUserLoggedIn() && isUserAdministrator();
	}	
	
	/**
	 * Get ECC entity Id
	 * @param ajaxResponse
	 */
	public void _getAppId( AjaxResponse ajaxResponse)
	{
		IWebContext ctx = getWebContext();
		String appId = null;
		boolean success = true;
		boolean isSet = true;

		try {
			// The session attribute passes only when it is exactly Boolean.TRUE; a String "true"
			// would not enable debug mode.
			if (State.isDebug() || Boolean.TRUE.equals(ctx.getSessionAttribute(DEBUG))){
		
				// When an ID exists, it becomes the argument of the description message; otherwise
				// the client gets the not-set text and isSet false.
				if (EntityIdProvider.getEccEntityId() != null){
					appId = ctx.bind(I18N_ID_DESCRIPTION, new Object[] {EntityIdProvider.getEccEntityId()});
				}
				else {
					appId = ctx.bind(I18N_ID_NOT_SET);
					isSet = false;
				}

				ajaxResponse.addPayload(APP_ID, appId);					
				ajaxResponse.addPayload(IS_SET, isSet);					

			}
			else {
				ajaxResponse.error(ctx.bind(I18N_DEBUG_MODE_OFF));
				success = false;
			}
		} catch (Throwable e) {
			//swallow
		} 

		// Success stays true unless the debug check failed, so a caught throwable still reports
		// success.
		ajaxResponse.setSuccess(success);
	}
	
	/**
	 * Generates ECC entity Id
	 * @param ajaxResponse
	 */
	public void _ajaxGenerateId(AjaxResponse ajaxResponse)
	{
		ServiceTracker<IEntityIdProvider, IEntityIdProvider> st = null;
		IWebContext ctx = getWebContext();
		String appId = null;
		boolean success = true, isSet = true;

		logger.debug("_ajaxGenerateId()");

		try {
			if (State.isDebug() || Boolean.TRUE.equals(ctx.getSessionAttribute(DEBUG))){
				// The tracker is built from the bundle context and must be opened before
				// getService can return a tracked provider.
				st = new ServiceTracker<>(Activator.context, IEntityIdProvider.class.getName(), null);
				st.open();
				IEntityIdProvider eProvider = st.getService();
				// A new ID is created only when none is cached; a cached ID yields the generate
				// error and isSet false.
				if (!EntityIdProvider.isEntityIdCached()) {	
					appId = eProvider.createEntityId(false);
					// The registration files are updated with the new ID before the contact
					// association job starts.
					RegistrationFilesUpdater.updatePostDeletedEntityId(appId);
					//call contact association job
					logger.debug("Contact Association job triggered by the Generate Appliance ID Management process.");
					// Contact association runs on its own thread so the AJAX reply does not wait
					// for it.
					new Thread(new Runnable() {
						@Override
						public void run(){				 			
							ContactAssociationBean.persistContactAssociation(0l);
						}
					}).start();
					
					ajaxResponse.info(ctx.bind(I18N_ID_GENERATED));
				} 
				else {
					success = false;
					isSet = false;
					ajaxResponse.error(ctx.bind(I18N_GENERATE_ID_ERROR));
				}
				ajaxResponse.addPayload(APP_ID, ctx.bind(I18N_ID_DESCRIPTION, new Object[] {appId}));					
				ajaxResponse.addPayload(IS_SET, isSet);					
			}
			else {
				ajaxResponse.error(ctx.bind(I18N_DEBUG_MODE_OFF));
				success = false;
			}
		}
		catch (Exception e) {
			success = false;
			logger.error("Unexpected_error", e);
			ajaxResponse.error(ctx.bind(I18N_GENERATE_ID_ERROR));
		}
		finally {
			// The tracker is null when the debug check failed or construction threw, so only a
			// tracker that was created is closed.
			if (st != null) {
				st.close(); 
			}
		}

		ajaxResponse.setSuccess(success);
	}
	
	/**
	 * Deletes ECC entity Id
	 * @param ajaxResponse
	 */
	public void _ajaxDeleteId(AjaxResponse ajaxResponse) 
	{
		ServiceTracker<IEntityIdProvider, IEntityIdProvider> st = null;
		IWebContext ctx = getWebContext();
		boolean success = true;

		logger.debug("_ajaxDeleteId()");

		try {
			if(State.isDebug() || Boolean.TRUE.equals(ctx.getSessionAttribute(DEBUG))){		
				st = new ServiceTracker<>(Activator.context, IEntityIdProvider.class.getName(), null);
				st.open();		
				IEntityIdProvider eProvider = st.getService();
				// Deletion needs an existing ID; without one the same delete error is returned as
				// for a refused delete.
				if(EntityIdProvider.getEccEntityId() != null){
					if(eProvider.deleteEntityId()){
						ajaxResponse.info(ctx.bind(I18N_DELETED));
						ajaxResponse.addPayload(APP_ID, ctx.bind(I18N_ID_NOT_SET));					
						ajaxResponse.addPayload(IS_SET, false);					
						
						//flag the deleted entity id for contact association
						try
						{
							// The flag is set only after a successful delete, and any failure here
							// leaves the success result unchanged.
							ContactAssociationBean.setDeletedEntityId(true);
						}
						catch(Exception e)
						{
							// Swallow any exceptions
						}
					}
					else {
						success = false;
						ajaxResponse.error(ctx.bind(I18N_DELETE_ID_ERROR));
					}
				}
				else {
					success = false;
					ajaxResponse.error(ctx.bind(I18N_DELETE_ID_ERROR));
				}
			}
			else {
				ajaxResponse.error(ctx.bind(I18N_DEBUG_MODE_OFF));
				success = false;
			}
		}	
		catch (Exception e) {
			success = false;
			logger.error("Unexpected_error", e);
			// Unexpected exceptions report the not-deleted message, which differs from the delete
			// error used when the provider refuses.
			ajaxResponse.error(ctx.bind(I18N_NOT_DELETED));
		}
		finally{
			if (st != null) {
				st.close();
			}
		}

		ajaxResponse.setSuccess(success);
	}
}
