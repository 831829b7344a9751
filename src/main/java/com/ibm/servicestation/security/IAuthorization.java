package com.ibm.servicestation.security;

import java.security.Permission;

/**
 * Token handed out by {@link IUserAdmin#getAuthorization(UserAccount, String)} after a successful login. It is
 * kept in the HTTP session and bound to the request thread with {@link UserContext#setAuthorization(IAuthorization)}.
 */
public interface IAuthorization {

	/**
	 * @return name of the authenticated user
	 */
	String getUserName();

	/**
	 * @param permission permission asked for, e.g. a {@link UserPermission}
	 * @return whether the user holds this permission
	 */
	boolean implies(Permission permission);
}
