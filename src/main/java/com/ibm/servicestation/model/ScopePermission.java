package com.ibm.servicestation.model;

import com.ibm.servicestation.security.Action;

import java.security.Permission;
import java.util.Locale;
import java.util.Objects;

/**
 * Permission to perform an action on a page path, limited to one scope set. It is checked
 * like a user permission for the path and action; in addition the user must be allowed to
 * work with the scope set.
 */
public final class ScopePermission extends Permission {

	private static final long serialVersionUID = 1L;

	private final String scopeSetPid;
	private final Action action;

	/**
	 * @param path        the page path, for example "/admin/discovery/scopes"
	 * @param scopeSetPid the PID of the scope set, null for any scope set
	 * @param action      the action asked for
	 */
	public ScopePermission(String path, String scopeSetPid, Action action) {
		// The path must not be null: implies, equals and hashCode use it without a check.
		super(Objects.requireNonNull(path, "path")); //$NON-NLS-1$
		// Null stands for any scope set.
		this.scopeSetPid = scopeSetPid;
		this.action = Objects.requireNonNull(action, "action"); //$NON-NLS-1$
	}

	/**
	 * @return the page path (the name of the permission)
	 */
	public String getPath() {
		return getName();
	}

	/**
	 * @return the PID of the scope set, or null for any scope set
	 */
	public String getScopeSetPid() {
		return scopeSetPid;
	}

	/**
	 * @return the action asked for
	 */
	public Action getAction() {
		return action;
	}

	/**
	 * A scope permission implies another one for the same action when its path is the same or
	 * a parent folder of the other path, and it is for any scope set or the same scope set.
	 */
	@Override
	public boolean implies(Permission permission) {
		// Only another ScopePermission can be implied.
		if (!(permission instanceof ScopePermission)) {
			return false;
		}
		ScopePermission other = (ScopePermission) permission;
		// Actions must match exactly; no action implies another.
		if (action != other.action) {
			return false;
		}
		// A null PID covers every scope set, but a given PID does not imply a request for any
		// scope set (null).
		if (scopeSetPid != null && !scopeSetPid.equals(other.scopeSetPid)) {
			return false;
		}
		String path = getPath();
		String otherPath = other.getPath();
		if (path.equals(otherPath)) {
			return true;
		}
		// The slash keeps "/admin" from implying "/administration" while it still implies
		// "/admin/discovery/scopes".
		String folder = path.endsWith("/") ? path : path + "/"; //$NON-NLS-1$ //$NON-NLS-2$
		return otherPath.startsWith(folder);
	}

	/**
	 * @return the action in lower case
	 */
	@Override
	public String getActions() {
		return action.name().toLowerCase(Locale.ROOT);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof ScopePermission)) {
			return false;
		}
		ScopePermission other = (ScopePermission) obj;
		// The same fields as hashCode, so equal permissions hash alike.
		return getName().equals(other.getName()) && Objects.equals(scopeSetPid, other.scopeSetPid) && action == other.action;
	}

	@Override
	public int hashCode() {
		return Objects.hash(getName(), scopeSetPid, action);
	}

	@Override
	public String toString() {
		return "(" + getClass().getSimpleName() + " \"" + getName() + "\" \"" + scopeSetPid + "\" " + getActions() + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
	}
}
