package com.ibm.servicestation.security;

import java.security.Permission;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Objects;
import java.util.StringJoiner;

/**
 * Permission to perform {@link Action}s on a UI path such as {@code /admin/clock}.
 * <p>
 * A granted permission implies a requested one when the paths match and the granted actions contain all
 * requested actions. Paths match when they are equal, or when the granted path ends with {@code /*} and the
 * requested path is that path without the wildcard or lies below it ({@code /admin/*} covers {@code /admin}
 * and {@code /admin/user/accounts}; {@code /*} covers everything). A permission without actions (e.g.
 * {@code new UserPermission("/activitylog/clear")}) is implied by any granted permission with a matching path.
 */
public final class UserPermission extends Permission {

	private static final long serialVersionUID = 1L;

	private static final String WILDCARD = "/*"; //$NON-NLS-1$

	private final EnumSet<Action> actions;

	/**
	 * Permission on a path without any action.
	 *
	 * @param path UI path, not null
	 */
	public UserPermission(String path) {
		// The path becomes the Permission name. Null is rejected here because pathImplies, equals
		// and hashCode call methods on it.
		super(Objects.requireNonNull(path, "path")); //$NON-NLS-1$
		this.actions = EnumSet.noneOf(Action.class);
	}

	/**
	 * @param path UI path, not null
	 * @param action action asked for or granted, not null
	 * @param more further actions
	 */
	public UserPermission(String path, Action action, Action... more) {
		super(Objects.requireNonNull(path, "path")); //$NON-NLS-1$
		this.actions = EnumSet.of(Objects.requireNonNull(action, "action")); //$NON-NLS-1$
		// A null array passed for the varargs means no further actions, but a null element is
		// rejected.
		if (more != null) {
			for (Action a : more) {
				this.actions.add(Objects.requireNonNull(a, "action")); //$NON-NLS-1$
			}
		}
	}

	/**
	 * @return the UI path (same as {@link #getName()})
	 */
	public String getPath() {
		return getName();
	}

	@Override
	public boolean implies(Permission permission) {
		// A permission of any other type is never implied.
		if (!(permission instanceof UserPermission)) {
			return false;
		}
		UserPermission other = (UserPermission) permission;
		// containsAll is true for an empty set, so a permission without actions is implied by any
		// granted permission whose path matches.
		return pathImplies(getName(), other.getName()) && actions.containsAll(other.actions);
	}

	private static boolean pathImplies(String granted, String requested) {
		// Without a trailing wildcard only the exact path matches: "/admin" does not cover
		// "/admin/clock".
		if (granted.equals(requested)) {
			return true;
		}
		if (granted.endsWith(WILDCARD)) {
			String base = granted.substring(0, granted.length() - WILDCARD.length());
			return requested.equals(base) || requested.startsWith(base + '/');
		}
		return false;
	}

	/**
	 * @return the actions as lower-case names separated by commas, in declaration order of {@link Action}
	 */
	@Override
	public String getActions() {
		StringJoiner joiner = new StringJoiner(","); //$NON-NLS-1$
		for (Action a : actions) {
			joiner.add(a.name().toLowerCase(Locale.ROOT));
		}
		return joiner.toString();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof UserPermission)) {
			return false;
		}
		UserPermission other = (UserPermission) obj;
		return getName().equals(other.getName()) && actions.equals(other.actions);
	}

	@Override
	public int hashCode() {
		// Built from the same two fields as equals.
		return 31 * getName().hashCode() + actions.hashCode();
	}
}
