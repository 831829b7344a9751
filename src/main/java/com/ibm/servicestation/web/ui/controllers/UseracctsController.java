/*
 * Web form controller for listing, viewing, creating, editing and deleting user accounts, working
 * through UserAccountBean and UserGroupBean. Each handler except _groups first calls
 * UserContext.authorize with the matching action on the accounts permission. Failures are logged,
 * and most are turned into a flash message through handle. The FormController hooks split the
 * work: doInit fills the group options and sets the password rules, doNew and doEdit fill the
 * form, and doValidate relaxes the password rules for updates. doCreate and doUpdate copy the form
 * into a UserAccount through update and reject duplicate names before saving.
 */
package com.ibm.servicestation.web.ui.controllers;

import com.ibm.servicestation.audit.AuditLog;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.security.AccountOption;
import com.ibm.servicestation.security.Action;
import com.ibm.servicestation.security.UserAccount;
import com.ibm.servicestation.security.UserContext;
import com.ibm.servicestation.security.UserPermission;
import com.ibm.servicestation.web.IWebContext;
import com.ibm.servicestation.web.Redirect;
import com.ibm.servicestation.web.Render;
import com.ibm.servicestation.web.ui.Messages;
import com.ibm.servicestation.web.ui.beans.UserAccountBean;
import com.ibm.servicestation.web.ui.beans.UserGroupBean;
import com.ibm.servicestation.web.ui.forms.Form;
import com.ibm.servicestation.web.ui.forms.Reason;

import java.util.EnumSet;
import java.util.List;

import javax.servlet.http.HttpSession;

import org.eclipse.osgi.util.NLS;

public class UseracctsController extends FormController {

	private static final String COPYRIGHT = "Example Confidential\nService Station Version 1 Release 1\n(C) Copyright Example Corp. 2011"; //$NON-NLS-1$

	private static final String DESC = "desc"; //$NON-NLS-1$
	private static final String FORM_FILENAME = "/data/UseracctsForm.xml"; //$NON-NLS-1$
	private static final String FULL_NAME = "fullName"; //$NON-NLS-1$

	private static Log logger = Log.getLog(UseracctsController.class);
	private static final String MEMBER_OF_ATTR = "memberOf"; //$NON-NLS-1$
	private static final String NAME = "name"; //$NON-NLS-1$
	private static final String PASSWORD = "password"; //$NON-NLS-1$
	
	private static final String PASSWORD2 = "password2"; //$NON-NLS-1$
	private static final String PASSWORD_OPTS_ATTR = "passwordOptions"; //$NON-NLS-1$
	
	private static final String USERS_ATTR = "users"; //$NON-NLS-1$
	private static final String USER_ATTR = "user"; //$NON-NLS-1$
	
	// I18N text constants
	private static final String I18N_NOT_ACQUIRED = "labelUserAccountNotAcquired";//$NON-NLS-1$
	private static final String I18N_NOT_FOUND = "labelUserAccountNotFound";//$NON-NLS-1$
	private static final String I18N_USERS_NOT_ACQUIRED = "labelUserAccountsNotAcquired";//$NON-NLS-1$
	private static final String I18N_NOT_UPDATED = "labelUserAccountNotUpdated";//$NON-NLS-1$
	private static final String I18N_UPDATED = "labelUserAccountUpdated";//$NON-NLS-1$
	private static final String I18N_NOT_DELETED = "labelUserAccountNotDeleted";//$NON-NLS-1$
	private static final String I18N_DELETED = "labelUserAccountDeleted";//$NON-NLS-1$
	private static final String I18N_NOT_CREATED = "labelUserAccountNotCreated";//$NON-NLS-1$
	private static final String I18N_CREATED = "labelUserAccountCreated";//$NON-NLS-1$

	/**
	 * Copies the editable form fields onto the account; the password is not among them and is
	 * passed separately to addAccount or bean.update.
	 */
	private static void update(UserAccount user, Form form) {
		user.setName(form.getNonEmptyString(NAME));
		user.setFullName(form.getNonEmptyString(FULL_NAME));
		user.setDescription(form.getNonEmptyString(DESC));
		user.setGroupPids(form.getStrings(MEMBER_OF_ATTR));
		user.setOptions(form.getEnumSet(PASSWORD_OPTS_ATTR, AccountOption.class));
	}
	
	/**
	 * Scans all existing accounts for an exact, case-sensitive name match and throws a bare
	 * Exception on the first one, which the callers catch and show as a not-created or not-updated
	 * message. A null name throws NullPointerException, which is caught the same way.
	 */
	private void verifyDuplicate(String submittedUsername) throws Exception {
		Iterable<UserAccountBean> accounts = UserAccountBean.getAccounts();
		for (UserAccountBean currentBean : accounts) {
			if (submittedUsername.equals(currentBean.getName())){
				throw new Exception();
			}
		}
	}

	public void _delete(IWebContext ctx) {
		String pid = ctx.getEntityId();
		boolean selfDelete = false;
		try {
			UserContext.authorize(new UserPermission("/admin/user/accounts", Action.DELETE)); //$NON-NLS-1$
			UserAccountBean account = UserAccountBean.getAccountByPid(pid);
			// Checked before delete so the protected account is never removed; the exception lands
			// in the catch below and shows the not-deleted message.
			if ("00".equals(pid)) {   // won't allow the default admin to be deleted
				throw new Exception();
			}
			account.delete();
			// Computed only after a successful delete; if anything above throws, selfDelete stays
			// false and the user is sent back.
			selfDelete = getUserName(ctx).equals(account.getName());
			ctx.flash().info(ctx.bind(I18N_DELETED, new Object[] {account.getName()}));
		} catch (Throwable t) {
			logger.error(NLS.bind(Messages.useracct_error, pid), t);
			handle(ctx, I18N_NOT_DELETED, t);
		}
		Redirect redirect = ctx.redirect();
		// A user who deleted their own account loses the session and the authorization and is sent
		// to the admin login, since the current principal no longer exists.
		if (selfDelete) {
			HttpSession session = ctx.getSession();
			try {
				session.invalidate();
			} catch (Throwable t) {
				logger.debug("Unexpected error invalidating session: " + t, t); //$NON-NLS-1$
			}
			ctx.setAttribute("userPrincipal", null); //$NON-NLS-1$
			ctx.setAttribute("userAuthorization", null); //$NON-NLS-1$
			UserContext.setAuthorization(null);
			redirect.action("login").controller("admin");
		} else {
			redirect.back();
		}
	}
	
	public void _groups(IWebContext ctx) {
		String pid = ctx.getEntityId();
		try {
			ctx.setAttribute("groups", UserGroupBean.getGroupsByUserPid(pid)); //$NON-NLS-1$
		} catch (Throwable t) {
			logger.error(NLS.bind(Messages.useracct_error, pid), t);
		}
		// Rendered without the page layout, so the response is a fragment; groups stays unset when
		// the lookup fails, and no flash message is shown.
		ctx.render().layout(Render.NO_LAYOUT);
	}

	@Override
	public void _index(IWebContext ctx) {
		// Sets the list view as the one to render for the index action and fills it through _list.
		ctx.render().action("list");
		_list(ctx);
	}

	public void _info(IWebContext ctx) {
		String pid = ctx.getEntityId();
		try {
			UserContext.authorize(new UserPermission("/admin/user/accounts", Action.READ)); //$NON-NLS-1$
			ctx.setAttribute(USER_ATTR, UserAccountBean.getAccountByPid(pid));
		} catch (Throwable t) {
			logger.error(NLS.bind(Messages.useracct_error, pid), t);
		}
		// Also rendered without layout; a failed permission check or lookup leaves the user
		// attribute unset and shows no flash message.
		ctx.render().layout(Render.NO_LAYOUT);
	}

	public void _list(IWebContext ctx) {
		try {
			UserContext.authorize(new UserPermission("/admin/user/accounts", Action.READ)); //$NON-NLS-1$
			ctx.setAttribute(USERS_ATTR, UserAccountBean.getAccounts());
		} catch (Throwable t) {
			logger.error(Messages.unexpected_error, t);
			handle(ctx, I18N_USERS_NOT_ACQUIRED, t);
		}
	}

	@Override
	protected boolean doCreate(IWebContext ctx, Form form) {
		try {
			UserContext.authorize(new UserPermission("/admin/user/accounts", Action.CREATE)); //$NON-NLS-1$
			UserAccount user = new UserAccount();
			update(user, form);
			// Checked after update so that the name comes from the form; nothing is stored when a
			// duplicate exists.
			verifyDuplicate(user.getName());
			UserAccountBean bean = UserAccountBean.addAccount(user, form.getNonEmptyString(PASSWORD));
			AuditLog.instance().log(0, "useracct_created", new Object[] {bean.getName(), getUserName(ctx)}); //$NON-NLS-1$
			ctx.flash().info(ctx.bind(I18N_CREATED, new Object[] {bean.getName()}));
			ctx.redirect().action("index");
			return true;
		} catch (Throwable t) {
			logger.error(Messages.unexpected_error, t);
			handle(ctx, I18N_NOT_CREATED, t);
		}
		// Reached only after a failure, since the success path returns true once the redirect to
		// index is set.
		return false;
	}

	@Override
	protected void doEdit(IWebContext ctx, Form form) {
		String pid = ctx.getEntityId();
		try {
			UserContext.authorize(new UserPermission("/admin/user/accounts", Action.READ)); //$NON-NLS-1$
			UserAccountBean bean = UserAccountBean.getAccountByPid(pid);
			UserAccount user = bean.getWrapped();
			form.setEntityId(pid);
			form.setValue(NAME, user.getName());
			form.setValue(FULL_NAME, user.getFullName());
			form.setValue(DESC, user.getDescription());
			form.setValue(MEMBER_OF_ATTR, user.getGroupPids());
			form.setValue(PASSWORD_OPTS_ATTR, user.getOptions());
		} catch (Throwable t) {
			logger.error(NLS.bind(Messages.useracct_error, pid), t);
			handle(ctx, I18N_NOT_ACQUIRED, t);
		}
	}

	@Override
	protected void doInit(IWebContext ctx, Form form, FormController.Method method) {
		try {
			// Runs for every form method so the group choices are always filled; a failed lookup
			// is flashed but does not stop the password setup below.
			form.setValue(MEMBER_OF_ATTR, UserGroupBean.getGroupsAsOptions());
		} catch (Throwable t) {
			ctx.flash().error(ctx.bind(I18N_NOT_ACQUIRED), t);
		}
		// New and Create require both password fields because a new account needs a password; for
		// updates, doValidate decides this instead.
		if (method == Method.New || method == Method.Create) {
			form.setRequired(PASSWORD, true);
			form.setRequired(PASSWORD2, true);
		}
	}

	@Override
	protected void doNew(IWebContext ctx, Form form) {
		// New accounts default to a forced password change, so the form opens with only
		// USER_MUST_CHANGE_PASSWORD selected.
		form.setValue(PASSWORD_OPTS_ATTR, EnumSet.of(AccountOption.USER_MUST_CHANGE_PASSWORD));
	}

	@Override
	protected boolean doUpdate(IWebContext ctx, Form form) {
		String pid = ctx.getEntityId();
		try {
			UserContext.authorize(new UserPermission("/admin/user/accounts", Action.UPDATE)); //$NON-NLS-1$
			UserAccountBean bean = UserAccountBean.getAccountByPid(pid);
			// Saved before update overwrites the name, so the duplicate check runs only when the
			// name actually changed; otherwise the account would match its own record.
			String originalUsername = bean.getName();
			update(bean.getWrapped(), form);
			String submittedUsername = bean.getName();
			if ( !originalUsername.equals(submittedUsername)) {
				verifyDuplicate(submittedUsername);
			}
			if ("00".equals(pid)) {   // won't allow the default admin to be removed from the administrator group
				// For pid 00 the submitted groups must include pid 10; for example, groups [10,
				// 20] pass, while [20] throws and bean.update is skipped.
				List<String> groupPids = bean.getWrapped().getGroupPids();
				boolean inAdministratorGroup = false;
				for (String groupPid : groupPids) {
					if ("10".equals(groupPid)) {
						inAdministratorGroup = true; 
						break;
					}
				}
				if ( !inAdministratorGroup) {
					throw new Exception();
				}
			}
			// Saved only after the duplicate and group checks pass, with the password field's
			// value passed along.
			bean.update(form.getNonEmptyString(PASSWORD));
			AuditLog.instance().log(0, "useracct_updated", new Object[] {bean.getName(), getUserName(ctx)}); //$NON-NLS-1$
			ctx.flash().info(ctx.bind(I18N_UPDATED, new Object[] {bean.getName()}));
			Redirect redirect = ctx.redirect();
			// If this second authorization check throws, the redirect is also pointed at the main
			// controller before the index action is set.
			try {
				UserContext.authorize(new UserPermission("/admin/user/accounts", Action.UPDATE)); //$NON-NLS-1$
			} catch (Throwable t) {
				redirect.controller("main");
			}
			redirect.action("index");
		} catch (Throwable t) {
			logger.error(NLS.bind(Messages.useracct_error, pid), t);
			handle(ctx, I18N_NOT_UPDATED, t);
		}
		return false;
	}

	@Override
	protected List<Reason> doValidate(IWebContext ctx, Form form, FormController.Method method) {
		// On update both password fields are required only when a password was entered, so an edit
		// can leave both blank; typing a password makes PASSWORD2 required as well.
		if (method == Method.Update) {
			String passw = form.getNonEmptyString(PASSWORD);
			form.setRequired(PASSWORD, passw != null);
			form.setRequired(PASSWORD2, passw != null);
		}
		return super.doValidate(ctx, form, method);
	}

	@Override
	protected String getFormFilename() {
		return FORM_FILENAME;
	}
	
}
