/*
 * Lets an administrator pick the linked data source and edit the connection details of linked-mode
 * sources. doInit builds the form at run time: each source from SourceBean.getSources becomes an
 * option in the source select and gets a fieldset prefixed with its pid, so doUpdate reads its
 * values as pid_type, pid_mode, pid_hostname and so on. doEdit preselects the current linked
 * source. doUpdate pushes connection settings into the configuration for a linked-mode choice,
 * makes the chosen pid the linked source, and audits the change when the pid differs. Both
 * handlers first require a permission on /admin/source: READ for edit, UPDATE for update.
 */
package com.ibm.servicestation.web.ui.controllers;

import com.ibm.servicestation.audit.AuditLog;
import com.ibm.servicestation.audit.IAuditLogConstants;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.model.IModelApiConstants;
import com.ibm.servicestation.security.Action;
import com.ibm.servicestation.security.UserContext;
import com.ibm.servicestation.security.UserPermission;
import com.ibm.servicestation.validation.CheckIpv4OrHostname;
import com.ibm.servicestation.validation.CheckRange;
import com.ibm.servicestation.validation.ComparePasswords;
import com.ibm.servicestation.web.IWebContext;
import com.ibm.servicestation.web.ui.Messages;
import com.ibm.servicestation.web.ui.beans.ConfigAdminHelper;
import com.ibm.servicestation.web.ui.beans.SourceBean;
import com.ibm.servicestation.web.ui.forms.Field;
import com.ibm.servicestation.web.ui.forms.FieldSet;
import com.ibm.servicestation.web.ui.forms.Form;
import com.ibm.servicestation.web.ui.forms.Hidden;
import com.ibm.servicestation.web.ui.forms.Option;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.osgi.util.NLS;

public class SourceController extends FormController implements IModelApiConstants, IAuditLogConstants
{
	/*
	 * Class constants.
	 */
	private static final String COPYRIGHT = "Example Confidential\n" + "Service Station Version 1 Release 1\n" + "(C) Copyright Example Co. 2011";

	/*
	 * Internal constants.
	 */
	private static final String FORM_FILENAME = "/data/SourceForm.xml";

	/*
	 * Private static data.
	 */
	private static Log logger = Log.getLog( SourceController.class );

	/**
	 * Message keys resolved through handle and ctx.bind.
	 */
	private static final String I18N_NOT_ACQUIRED = "labelSourceNotAcquired";
	private static final String I18N_UPDATED = "labelSourceUpdated";
	private static final String I18N_NOT_UPDATED = "labelSourceNotUpdated";

	/*
	 * Private methods.
	 */
	private static String getFieldSetLabel(SourceBean source)
	{
		// Builds an i18n placeholder for the fieldset heading from the source's label prefix,
		// falling back to Generic; a prefix X gives ${i18n.labelSourceLinkedXHeading}.
		String who = source.getTypeLabelPrefix();

		if( who == null ) who = "Generic";

		return "${i18n.labelSourceLinked" + who + "Heading}";
	}

	/**
	 * Returns the upper-cased label prefix for a source type, or an empty string when the type has
	 * none; doUpdate puts this label in the audit entry.
	 */
	private static String getSourceLabel(String type)
	{
		String who = SourceBean.getTypeLabelPrefix( type );

		if( who == null )
			return "";
		else
			return who.toUpperCase();
	}

	/**
	 * Picks the select option's text. With no label prefix it is the plain source name; otherwise
	 * it is a placeholder keyed by mode and prefix, so prefix X on a non-embedded source gives
	 * ${i18n.labelSourceSelectLinkedX}.
	 */
	private static String getSourceSelectLabel(SourceBean source)
	{
		String who = source.getTypeLabelPrefix();

		if( who == null )
			return source.getName();
		else
		{
			String mode = "Embedded";

			if( !source.isEmbedded() ) mode = "Linked";

			return "${i18n.labelSourceSelect" + mode + who + "}";
		}
	}

	/*
	 * FormController methods.
	 */
	@Override
	protected void doEdit(IWebContext ctx,
	   Form form)
	{
		try
		{
			// Authorization runs inside the try, so a refusal is reported through handle with the
			// NOT_ACQUIRED message like any other failure.
			UserContext.authorize( new UserPermission( "/admin/source", Action.READ ) );

			SourceBean bean = SourceBean.getLinkedSource();

			// With no linked source, this method sets no value on the select.
			if( bean != null ) form.setValue( "source", bean.getPid() );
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
			UserContext.authorize( new UserPermission( "/admin/source", Action.UPDATE ) );

			// The selected pid keys every other lookup, because doInit added each source's fields
			// under a fieldset prefixed with its pid.
			String pid = form.getString( "source" );

			String type = form.getString( pid + "_type" );
			// mode comes from the hidden mode field that doInit fills from source.getMode. Only
			// the value linked triggers a configuration update; any other value just switches the
			// linked pid.
			Object mode = form.getValue( pid + "_mode" );

			if( "linked".equals( mode ) )
			{
				Map<String, Object> map = new HashMap<String, Object>();

				map.put( "source.host", form.getValue( pid + "_hostname" ) );
				map.put( "source.port", form.getInteger( pid + "_hostport" ) );
				map.put( "source.userid", form.getValue( pid + "_username" ) );
				map.put( "source.password", form.getValue( pid + "_password" ) );

				// Writes the four connection properties into this pid's configuration; the port is
				// read as an Integer, matching the 0 to 65535 check on the hostport field.
				ConfigAdminHelper.updateConfiguration( pid, map );

				try
				{
					// Pauses one second after the configuration update and before the linked pid
					// changes; an interrupt only cuts the pause short and the update carries on.
					Thread.sleep( 1000 );
				}
				catch( InterruptedException ie )
				{
					// do nothing
				}
			}

			// setLinkedPID returns the previously linked pid, which decides whether an audit entry
			// is written.
			String old = SourceBean.setLinkedPID( pid );

			// Reselecting the already linked source still saves a linked source's configuration
			// but writes no audit entry.
			if( !pid.equals( old ) )
			{
				String label = getSourceLabel( type );

				// The audit key separates linked from embedded using the same mode test that
				// guarded the configuration update.
				if( "linked".equals( mode ) )
					AuditLog.instance().log( 0,
					   "source_external_set",
					   label,
					   getUserName( ctx ) );
				else
					AuditLog.instance().log( 0,
					   "source_embedded_set",
					   label,
					   getUserName( ctx ) );
			}

			ctx.flash().info( ctx.bind( I18N_UPDATED ) );
			// On success the user is sent to the main controller rather than back to this form.
			ctx.redirect().controller( "main" );

			return true;
		}
		catch( Throwable t )
		{
			logger.error( Messages.unexpected_error, t );
			handle( ctx, I18N_NOT_UPDATED, t );
			return false;
		}
	}

	@Override
	protected String getFormFilename()
	{
		return FORM_FILENAME;
	}

	private String getPassword(SourceBean source)  {

		try {

			// Reads the stored password from the source's configuration. A missing configuration
			// yields null, and so does an IOException, which is also logged with the pid.
			Map<String,Object> map = ConfigAdminHelper.fetchConfiguration( source.getPid() );

			if( map == null) {
				return null;

			} else {

				return (String) map.get( "source.password" );

			}
		} catch (IOException e) {

			logger.error( NLS.bind("Password could not be obtained for: {0}", source.getPid()), e );

			return null;
		}
	}

	@Override
	protected void doInit(IWebContext ctx,
	   Form form,
	   Method method)
	{
		// A null source list leaves the form with no options and no fieldsets.
		List<SourceBean> sources = SourceBean.getSources();

		if( sources != null )
		{
			for( SourceBean source : sources )
			{
				Field sel = form.getField( "source" );

				// The option's label comes from getSourceSelectLabel, and its value is the pid
				// that doUpdate later uses as the field prefix.
				sel.addOption( new Option( getSourceSelectLabel( source ), source.getPid() ) );

				FieldSet fs = new FieldSet();

				fs.setName( "access" );
				// The pid prefix keeps each source's fields apart, so several sources' hostname
				// fields can sit in one form.
				fs.setPrefix( source.getPid() );
				fs.setLabel( getFieldSetLabel( source ) );

				// Hidden fields carry the source's type and mode back with the submission, where
				// doUpdate reads them as pid_type and pid_mode.
				fs.addField( new Hidden( "type", source.getType() ) );
				fs.addField( new Hidden( "mode", source.getMode() ) );

				if( source.isEmbedded() )
				{
					// Embedded sources get only the hidden fields, and their fieldset is tied to a
					// source value of never rather than to their pid.
					fs.setEnable( "(source=never)" );
					fs.setVisible( "(source=never)" );
				}
				else
				{
					// A linked source's fields are enabled and shown only while the select holds
					// this source's pid.
					fs.setEnable( "(source=" + source.getPid() + ")" );
					fs.setVisible( "(source=" + source.getPid() + ")" );

					fs.setDescription( "${i18n.labelSourceLinkedDesc}" );

					Field f1 = new Field();

					f1.setName( "hostname" );
					f1.setLabel( "${i18n.labelSourceLinkedHost}" );
					f1.setDescription( "${i18n.labelSourceLinkedHostDesc}" );
					f1.setRequired( true );
					f1.addValidator( CheckIpv4OrHostname.instance() );

					fs.addField( f1 );

					Field f2 = new Field();

					f2.setName( "hostport" );
					f2.setLabel( "${i18n.labelSourceLinkedPort}" );
					f2.setDescription( "${i18n.labelSourceLinkedPortDesc}" );
					f2.setRequired( true );
					// The port must lie in 0 to 65535 inclusive.
					f2.addValidator( new CheckRange( 0L, 65535L ) );

					fs.addField( f2 );

					Field f3 = new Field();

					f3.setName( "username" );
					f3.setLabel( "${i18n.labelSourceLinkedUser}" );
					f3.setDescription( "${i18n.labelSourceLinkedUserDesc}" );
					f3.setRequired( true );

					fs.addField( f3 );

					Field f4 = new Field();

					f4.setName( "password" );
					f4.setLabel( "${i18n.labelSourceLinkedPassw}" );
					f4.setType( "password" );
					f4.setDescription( "${i18n.labelSourceLinkedPasswDesc}" );
					f4.setRequired( true );

					fs.addField( f4 );


					Field f5 = new Field();

					f5.setName( "confirm_password" );
					f5.setLabel( "${i18n.labelSourceLinkedConfirmPassw}" );
					f5.setType( "password" );
					f5.setDescription( "${i18n.labelSourceLinkedConfirmPasswDesc}" );
					f5.setRequired( true );

					// The confirm field is checked against the value held in comparePasswords,
					// which is filled only on an Update.
					ComparePasswords comparePasswords = new ComparePasswords();
					f5.addValidator( comparePasswords );

					fs.addField( f5 );

					// On any method but Update, the fields are prefilled from the source, and both
					// password fields get the password fetched from configuration. On Update they
					// are not prefilled; the comparison target becomes the submitted pid_password
					// parameter.
					if( method != Method.Update )
					{
						f1.setValue( source.getHost() );
						f2.setValue( source.getPort() );
						f3.setValue( source.getUserid() );
						f4.setValue( getPassword( source ) );
						f5.setValue( getPassword( source ) );
					} else {

						comparePasswords.setCompareTo( ctx.getParameter( source.getPid() + "_password" ) );

					}

				}

				// Every source gets a fieldset, embedded ones included.
				form.addFieldset( fs );
			}
		}
	}
}
