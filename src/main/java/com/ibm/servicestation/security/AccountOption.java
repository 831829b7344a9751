package com.ibm.servicestation.security;

/**
 * Flags of a {@link UserAccount}, kept in {@link UserAccount#getOptions()}.
 */
public enum AccountOption {
	/** The account cannot log in. */
	ACCOUNT_DISABLED,
	/** The user has to choose a new password at the next login. */
	USER_MUST_CHANGE_PASSWORD,
	/** The user may not change the password; conflicts with {@link #USER_MUST_CHANGE_PASSWORD}. */
	USER_CANNOT_CHANGE_PASSWORD
}
