package com.ibm.servicestation.security.internal;

import com.ibm.servicestation.security.IAuthorization;

import java.security.Permission;

/**
 * The authorization of a logged-in user. It names the account by its pid and asks the user store at each check, so
 * a change of the account's groups, its removal or its disabling takes effect at once, also for sessions already
 * logged in.
 */
final class Authorization implements IAuthorization {

	private final UserStore store;

	private final String userPid;

	private final String userName;

	Authorization(UserStore store, String userPid, String userName) {
		this.store = store;
		this.userPid = userPid;
		this.userName = userName;
	}

	@Override
	public String getUserName() {
		// This is the name given at login. A later rename in the store does not change it.
		return userName;
	}

	@Override
	public boolean implies(Permission permission) {
		return store.implies(userPid, permission);
	}

	@Override
	public String toString() {
		return "Authorization [user=" + userName + ", pid=" + userPid + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
