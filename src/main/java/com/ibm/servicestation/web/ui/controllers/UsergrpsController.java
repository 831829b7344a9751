/*
 * Handles the web pages for managing user groups: listing, showing details, creating, editing and
 * deleting them, plus fragments for a group's accounts and scope sets. Create and update go
 * through FormController, which calls doInit, doEdit, doCreate and doUpdate around the form
 * defined in the XML file. Both write paths copy form fields onto a UserGroup with the shared
 * update helper and reject a name that another group already uses. Every write checks the user's
 * permission on the groups path first, and any failure becomes a logged error plus a flash
 * message.
 */
package com.ibm.servicestation.web.ui.controllers;

import com.ibm.servicestation.audit.AuditLog;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.security.Action;
import com.ibm.servicestation.security.AuthorityLevel;
import com.ibm.servicestation.security.UserContext;
import com.ibm.servicestation.security.UserGroup;
import com.ibm.servicestation.security.UserPermission;
import com.ibm.servicestation.web.IWebContext;
import com.ibm.servicestation.web.Render;
import com.ibm.servicestation.web.ui.Messages;
import com.ibm.servicestation.web.ui.beans.ScopesetOptions;
import com.ibm.servicestation.web.ui.beans.UserAccountBean;
import com.ibm.servicestation.web.ui.beans.UserGroupBean;
import com.ibm.servicestation.web.ui.forms.Form;

import java.util.EnumSet;
import java.util.List;

import org.eclipse.osgi.util.NLS;

public class UsergrpsController extends FormController {
	
	private static final String ACCOUNTS_ATTR = "accounts";
	private static final String AUTHORITY_ATTR = "authority";
	private static final String COPYRIGHT = "Example Confidential\nService Station Version 1 Release 1\n(C) Copyright Example Corp. 2011";
	private static final String DESC_ATTR = "desc";
	private static final String FORM_FILENAME = "/data/UsergrpsForm.xml";
	private static final String GROUP_ATTR = "group";
	private static final String GROUPS_ATTR = "groups";

	private static Log logger = Log.getLog(UsergrpsController.class);

	private static final String NAME_ATTR = "name";
	private static final String SCOPESETS_ATTR = "scopesets";
	// I18N text constants
	private static final String I18N_NOT_ACQUIRED = "labelUserGroupNotAcquired";//$NON-NLS-1$
	private static final String I18N_NOT_FOUND = "labelUserGroupNotFound";//$NON-NLS-1$
	private static final String I18N_GROUPS_NOT_ACQUIRED = "labelUserGroupsNotAcquired";//$NON-NLS-1$
	private static final String I18N_NOT_UPDATED = "labelUserGroupNotUpdated";//$NON-NLS-1$
	private static final String I18N_UPDATED = "labelUserGroupUpdated";//$NON-NLS-1$
	private static final String I18N_NOT_DELETED = "labelUserGroupNotDeleted";//$NON-NLS-1$
	private static final String I18N_DELETED = "labelUserGroupDeleted";//$NON-NLS-1$
	private static final String I18N_NOT_CREATED = "labelUserGroupNotCreated";//$NON-NLS-1$
	private static final String I18N_CREATED = "labelUserGroupCreated";//$NON-NLS-1$

	/**
	 * Copies name, description, authority levels and scope-set pids from the form onto the given
	 * group, changing it in place, so callers must run their checks afterwards and save only if
	 * those checks pass.
	 */
	private static void update(UserGroup group, Form form) {
		group.setName(form.getNonEmptyString(NAME_ATTR));
		group.setDescription(form.getNonEmptyString(DESC_ATTR));
		group.setAuthorityLevels(form.getEnumSet(AUTHORITY_ATTR, AuthorityLevel.class));
		group.setScopeSetPids(form.getStrings(SCOPESETS_ATTR));
	}

	/**
	 * Renders without a layout, so the output is a fragment; a failed lookup is only logged and
	 * leaves the accounts attribute unset.
	 */
	public void _accounts(IWebContext ctx) {
		String pid = ctx.getEntityId();
		try {
			ctx.setAttribute(ACCOUNTS_ATTR, UserAccountBean.getAccountsByGroupPid(pid));
		} catch (Throwable t) {
			logger.error(NLS.bind(Messages.usergrp_error, pid), t);
		}
		ctx.render().layout(Render.NO_LAYOUT);
	}
	
	public void _scopesets(IWebContext ctx) {
		String pid = ctx.getEntityId();
		try {
			UserGroup group = UserGroupBean.getGroupByPid(pid).getWrapped();
			List<String> pids = group.getScopeSetPids();
			// With no scope-set pids the attribute is left unset; otherwise the stored pids are
			// selected among all scope-set options and turned into their display labels.
			if ( !pids.isEmpty()) {
				ScopesetOptions opts = ScopesetOptions.getScopesetsAsOptions();
				opts.setSelectedValues(pids);
				ctx.setAttribute("scopesets", opts.getSelectedLabels());
			}
		} catch (Throwable t) {
			logger.error(NLS.bind(Messages.usergrp_error, pid), t);
		}
		ctx.render().layout(Render.NO_LAYOUT);
	}

	public void _delete(IWebContext ctx) {
		String pid = ctx.getEntityId();
		try {
			// Authorization runs before the pid check, so a user without delete permission fails
			// at this step for any pid.
			UserContext.authorize(new UserPermission("/admin/user/groups", Action.DELETE)); //$NON-NLS-1$
			if ("10".equals(pid)) {   // won't allow the default administrator group to be deleted
				// A bare exception still lands in the catch below, so the user sees the
				// not-deleted flash message and the group stays.
				throw new Exception();
			}
			UserGroupBean group = UserGroupBean.getGroupByPid(pid);
			group.delete();
			ctx.flash().info(ctx.bind(I18N_DELETED, new Object[] {group.getName()}));
		} catch (Throwable t) {
			logger.error(NLS.bind(Messages.usergrp_error, pid), t);
			ctx.flash().error(ctx.bind(I18N_NOT_DELETED), t);
		}
		// Both success and failure return the browser to the page it came from.
		ctx.redirect().back();
	}

	@Override
	public void _index(IWebContext ctx) {
		// Chooses the list view and then fills the groups attribute, so the index shows the same
		// page as list.
		ctx.render().action("list");
		_list(ctx);
	}

	/**
	 * Another layout-free fragment; on failure the group attribute is unset and only the log
	 * records it.
	 */
	public void _info(IWebContext ctx) {
		String pid = ctx.getEntityId();
		try {
			ctx.setAttribute(GROUP_ATTR, UserGroupBean.getGroupByPid(pid));
		} catch (Throwable t) {
			logger.error(NLS.bind(Messages.usergrp_error, pid), t);
		}
		ctx.render().layout(Render.NO_LAYOUT);
	}

	public void _list(IWebContext ctx) {
		try {
			// A failure here leaves the groups attribute unset and shows a flash error instead.
			ctx.setAttribute(GROUPS_ATTR, UserGroupBean.getGroups());
		} catch (Throwable t) {
			logger.error(Messages.unexpected_error, t);
			ctx.flash().error(ctx.bind(I18N_GROUPS_NOT_ACQUIRED), t);
		}
	}

	@Override
	protected boolean doCreate(IWebContext ctx, Form form) {
		try {
			UserContext.authorize(new UserPermission("/admin/user/groups", Action.CREATE)); //$NON-NLS-1$
			UserGroup group = new UserGroup();
			// The group is filled from the form before the duplicate check, because that check
			// needs the submitted name.
			update(group, form);
			verifyDuplicate(group.getName());
			UserGroupBean bean = UserGroupBean.addGroup(group);
			AuditLog.instance().log(0, "usergrp_created", new Object[] {bean.getName(), getUserName(ctx)});
			ctx.flash().info(ctx.bind(I18N_CREATED, new Object[] {bean.getName()}));
			ctx.redirect().action("index");
			// Returns true only after the add, audit entry, flash and redirect have all run; any
			// exception on the way returns false instead.
			return true;
		} catch (Throwable t) {
			logger.error(Messages.unexpected_error, t);
			ctx.flash().error(ctx.bind(I18N_NOT_CREATED), t);
		}
		return false;
	}
	
	/**
	 * Names are compared with equals, so the match is exact and case-sensitive: "Admins" and
	 * "admins" count as different groups.
	 */
	private void verifyDuplicate(String groupName) throws Exception {
		Iterable<UserGroupBean> usergroups = UserGroupBean.getGroups();
		for (UserGroupBean bean : usergroups) {
			if (bean.getName().equals(groupName)) {
				throw new Exception();
			}
		}
	}

	@Override
	protected void doEdit(IWebContext ctx, Form form) {
		String pid = ctx.getEntityId();
		try {
			// Loads the stored group and copies its values into the form so the edit page shows
			// them; on failure the form keeps whatever it had and a flash error is shown.
			UserGroupBean bean = UserGroupBean.getGroupByPid(pid);
			UserGroup group = bean.getWrapped();
			form.setEntityId(pid);
			form.setValue(NAME_ATTR, group.getName());
			form.setValue(DESC_ATTR, group.getDescription());
			form.setValue(SCOPESETS_ATTR, group.getScopeSetPids());
			form.setValue(AUTHORITY_ATTR, group.getAuthorityLevels());
		} catch (Throwable t) {
			logger.error(NLS.bind(Messages.usergrp_error, pid), t);
			ctx.flash().error(ctx.bind(I18N_NOT_ACQUIRED), t);
		}
	}

	@Override
	protected void doInit(IWebContext ctx, Form form, FormController.Method method) {
		try {
			// Gives the form every scope-set option, whatever the method, so the selection list is
			// filled for both create and edit.
			form.setValue(SCOPESETS_ATTR, ScopesetOptions.getScopesetsAsOptions());
		} catch (Throwable t) {
			ctx.flash().error(ctx.bind(I18N_NOT_ACQUIRED), t);
		}
	}

	@Override
	protected boolean doUpdate(IWebContext ctx, Form form) {
		String pid = ctx.getEntityId();
		try {
			UserContext.authorize(new UserPermission("/admin/user/groups", Action.UPDATE)); //$NON-NLS-1$
			UserGroupBean bean = UserGroupBean.getGroupByPid(pid);
			// The old name is saved before update changes the wrapped group, so renaming can be
			// told apart from keeping the same name.
			String groupName = bean.getName();
			update(bean.getWrapped(), form);
			String submittedGroupName = bean.getName();
			// Only a changed name is checked, because an unchanged one would always match this
			// group's own entry.
			if ( !groupName.equals(submittedGroupName)) {
				verifyDuplicate(submittedGroupName);
			}
			if ("10".equals(pid)) {   // won't allow the administrator authority level to be removed from the default administrator group
				// The authority levels read here are the submitted ones, since update has already
				// copied them from the form.
				EnumSet<AuthorityLevel> set = bean.getWrapped().getAuthorityLevels();
				if( !set.contains(AuthorityLevel.ADMINISTRATOR)) {
					throw new Exception();
				}
			}
			// The change is saved only after the permission, name and authority checks all pass.
			bean.update();
			AuditLog.instance().log(0, "usergrp_updated", new Object[] { bean.getName(), getUserName(ctx) });
			ctx.flash().info(ctx.bind(I18N_UPDATED, new Object[] {bean.getName()}));
			ctx.redirect().action("index");
		} catch (Throwable t) {
			logger.error(NLS.bind(Messages.usergrp_error, pid), t);
			ctx.flash().error(ctx.bind(I18N_NOT_UPDATED), t);
		}
		// Returns false on both paths; the success path has already set its own redirect to index.
		return false;
	}

	@Override
	protected String getFormFilename() {
		return FORM_FILENAME;
	}

}
