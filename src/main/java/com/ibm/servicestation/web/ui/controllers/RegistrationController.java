/*
 * Loads the default contact and location records into the registration form and saves edits to
 * them back. doEdit and doUpdate each check a permission on "/admin/registration" first, then work
 * on both beans in the same order, contact before location. Any failure, including a denied
 * permission, is logged and passed to handle with a label key. A successful update writes an audit
 * entry, flashes a notice and redirects to the main controller.
 */
package com.ibm.servicestation.web.ui.controllers;

import com.ibm.servicestation.audit.AuditLog;
import com.ibm.servicestation.audit.IAuditLogConstants;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.security.Action;
import com.ibm.servicestation.security.UserContext;
import com.ibm.servicestation.security.UserPermission;
import com.ibm.servicestation.web.IWebContext;
import com.ibm.servicestation.web.ui.Messages;
import com.ibm.servicestation.web.ui.beans.ContactBean;
import com.ibm.servicestation.web.ui.beans.LocationBean;
import com.ibm.servicestation.web.ui.forms.Form;

/**
 * Controlled the registration form.
 */
public class RegistrationController extends FormController
    implements IAuditLogConstants {

  @SuppressWarnings("unused")
  private static final String COPYRIGHT =
    "Example Vendor Confidential\nService Station Version 1 Release 1\n(C) Copyright Example Vendor 2011";

  private static Log logger = Log.getLog(RegistrationController.class);

  private static final String FORM_FILENAME = "/data/RegistrationForm.xml";

  private static final String I18N_NOT_ACQUIRED =
    "labelRegistrationNotAcquired";

  private static final String I18N_UPDATED =
    "labelRegistrationUpdated";

  private static final String I18N_NOT_UPDATED =
    "labelRegistrationNotUpdated";

  @Override
  protected void doEdit(IWebContext ctx, Form form) {
    ContactBean contact = ContactBean.getDefaultContact();
    LocationBean location = LocationBean.getDefaultLocation();
    try {
      // Authorization comes first so nothing is loaded when READ is denied; the thrown error
      // reaches the catch below like any other failure.
      UserContext.authorize
        (new UserPermission("/admin/registration", Action.READ));
      contact.load();
      location.load();
      // Each bean is loaded before populate, so the form shows the stored values.
      contact.populate(form);
      location.populate(form);
    } catch (Throwable t) {
      logger.error(Messages.unexpected_error, t);
      handle(ctx, I18N_NOT_ACQUIRED, t);
    }
  }

  @Override
  protected boolean doUpdate(IWebContext ctx, Form form) {
    String user = getUserName(ctx);
    ContactBean contact = ContactBean.getDefaultContact();
    LocationBean location = LocationBean.getDefaultLocation();
    try {
      /*
       * Update the database with the form contents
       */
      UserContext.authorize
        (new UserPermission("/admin/registration", Action.UPDATE));
      // Both beans take their values from the form before either is saved. The saves are separate
      // calls, so if location.save fails the contact save has already run.
      contact.update(form);
      location.update(form);
      contact.save();
      location.save();
      // Brief pause before auditing and redirecting
      try { Thread.sleep(1000); }
      catch(InterruptedException ie) {}
      AuditLog.instance().log
          (0, "registration_updated", user);
      ctx.flash().info(ctx.bind(I18N_UPDATED));
      ctx.redirect().controller("main");
      // true is returned only after the audit entry, flash and redirect are set; every failure
      // path falls through to false.
      return true;
    } catch (Throwable t) {
      logger.error(Messages.unexpected_error, t);
      handle(ctx, I18N_NOT_UPDATED, t);
    }
    return false;
  }

  @Override
  protected String getFormFilename() {
    return FORM_FILENAME;
  }
}
