package com.ibm.servicestation.security;

import java.io.IOException;
import java.util.List;

/**
 * OSGi service keeping the user accounts and groups of the appliance and authenticating users.
 */
public interface IUserAdmin {

	/**
	 * @return all accounts
	 */
	List<UserAccount> getUsers();

	/**
	 * @param name login name
	 * @return the account, or null if there is none with that name
	 */
	UserAccount getUserByName(String name);

	/**
	 * @param pid account pid
	 * @return the account, or null if there is none with that pid
	 */
	UserAccount getUserByPid(String pid);

	/**
	 * Creates an account; the store assigns its pid.
	 *
	 * @param user the new account
	 * @param password its plain password, stored only in encoded form
	 * @throws PolicyException when the account or password violates the policy
	 */
	void addUser(UserAccount user, String password) throws PolicyException;

	/**
	 * Saves the account details; the password is left unchanged.
	 *
	 * @param user the changed account
	 */
	void updateUser(UserAccount user);

	/**
	 * Saves the account details and sets a new password.
	 *
	 * @param user the changed account
	 * @param password the new plain password
	 * @param checkHistory whether the password may not repeat one of the previous passwords
	 * @param checkMinimumAge whether the current password must have reached its minimum age
	 * @param resetPasswordAge whether the password age starts again from now
	 * @throws PolicyException when the password violates the policy
	 */
	void updateUser(UserAccount user, String password, boolean checkHistory, boolean checkMinimumAge,
			boolean resetPasswordAge) throws PolicyException;

	/**
	 * @param user the account to remove
	 */
	void deleteUser(UserAccount user);

	/**
	 * @return all groups
	 */
	List<UserGroup> getGroups();

	/**
	 * @param pid group pid
	 * @return the group, or null if there is none with that pid
	 */
	UserGroup getGroupByPid(String pid);

	/**
	 * Creates a group; the store assigns its pid.
	 *
	 * @param group the new group
	 * @throws IOException when the group cannot be stored
	 */
	void addGroup(UserGroup group) throws IOException;

	/**
	 * @param group the changed group
	 * @throws IOException when the group cannot be stored
	 */
	void updateGroup(UserGroup group) throws IOException;

	/**
	 * @param group the group to remove
	 */
	void deleteGroup(UserGroup group);

	/**
	 * Authenticates a user.
	 *
	 * @param user the account
	 * @param password the plain password
	 * @return the authorization of the user
	 * @throws SecurityException when the password is wrong or the account may not log in
	 */
	IAuthorization getAuthorization(UserAccount user, String password) throws SecurityException;
}
