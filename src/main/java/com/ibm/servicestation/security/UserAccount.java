package com.ibm.servicestation.security;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A user account of the appliance as kept by {@link IUserAdmin}. The plain password is never part of this
 * object: it is passed separately to {@link IUserAdmin#addUser(UserAccount, String)} and
 * {@link IUserAdmin#updateUser(UserAccount, String, boolean, boolean, boolean)}; the account only carries the
 * encoded hash the user store keeps.
 */
public class UserAccount {

	private String pid;
	private String name;
	private String fullName;
	private String description;
	/**
	 * Collections start empty, so their getters never return null.
	 */
	private List<String> groupPids = new ArrayList<>();
	private EnumSet<AccountOption> options = EnumSet.noneOf(AccountOption.class);
	private String passwordHash;
	private long passwordChangedTime;

	/**
	 * @return persistent id assigned by the user store, null for a new account
	 */
	public String getPid() {
		return pid;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}

	/**
	 * @return login name
	 */
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @return pids of the {@link UserGroup}s the user belongs to (mutable, never null)
	 */
	public List<String> getGroupPids() {
		return groupPids;
	}

	/**
	 * @param groupPids pids of the groups; null means none. The list is copied.
	 */
	public void setGroupPids(List<String> groupPids) {
		// Copied, so later changes to the caller's list do not reach the account, and the reverse.
		this.groupPids = (groupPids == null) ? new ArrayList<>() : new ArrayList<>(groupPids);
	}

	/**
	 * @return the account flags (mutable, never null)
	 */
	public EnumSet<AccountOption> getOptions() {
		return options;
	}

	/**
	 * @param options the flags; null means none. The set is copied.
	 */
	public void setOptions(EnumSet<AccountOption> options) {
		// Cloned for the same reason as the group list.
		this.options = (options == null) ? EnumSet.noneOf(AccountOption.class) : options.clone();
	}

	/**
	 * @return whether the account may log in (it is not {@link AccountOption#ACCOUNT_DISABLED})
	 */
	public boolean isEnabled() {
		return !options.contains(AccountOption.ACCOUNT_DISABLED);
	}

	/**
	 * @return the password hash in the user store's encoding, or null if no password is set
	 */
	public String getPasswordHash() {
		return passwordHash;
	}

	public void setPasswordHash(String passwordHash) {
		this.passwordHash = passwordHash;
	}

	/**
	 * @return when the password was last changed (ms since the epoch), 0 if unknown
	 */
	public long getPasswordChangedTime() {
		return passwordChangedTime;
	}

	public void setPasswordChangedTime(long passwordChangedTime) {
		this.passwordChangedTime = passwordChangedTime;
	}

	/**
	 * @return whole days since the password was last changed; 0 if unknown or changed in the future
	 */
	public int getCurrentPasswordAge() {
		// Zero or a negative time means unknown.
		if (passwordChangedTime <= 0) {
			return 0;
		}
		long age = System.currentTimeMillis() - passwordChangedTime;
		// Whole days, truncated: changed 36 hours ago gives 1, and 23 hours ago gives 0. A change
		// time ahead of the clock also gives 0.
		return (age <= 0) ? 0 : (int) TimeUnit.MILLISECONDS.toDays(age);
	}

	/**
	 * Describes the account without the password hash.
	 */
	@Override
	public String toString() {
		return "UserAccount [pid=" + pid + ", name=" + name + ", fullName=" + fullName //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+ ", groupPids=" + groupPids + ", options=" + options + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
