package com.ibm.servicestation.security;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * A user group as kept by {@link IUserAdmin}. Its authority levels and granted permissions decide what its
 * members may do; the scope set pids restrict the discovery scope sets they may use.
 */
public class UserGroup {

	private String pid;
	private String name;
	private String description;
	/**
	 * Collections start empty, so their getters never return null.
	 */
	private EnumSet<AuthorityLevel> authorityLevels = EnumSet.noneOf(AuthorityLevel.class);
	private List<UserPermission> permissions = new ArrayList<>();
	private List<String> scopeSetPids = new ArrayList<>();
	private List<String> userPids = new ArrayList<>();

	/**
	 * @return persistent id assigned by the user store, null for a new group
	 */
	public String getPid() {
		return pid;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @return the authority levels (mutable, never null)
	 */
	public EnumSet<AuthorityLevel> getAuthorityLevels() {
		return authorityLevels;
	}

	/**
	 * @param authorityLevels the levels; null means none. The set is copied.
	 */
	public void setAuthorityLevels(EnumSet<AuthorityLevel> authorityLevels) {
		// Cloned, so later changes to the caller's set do not reach the group.
		this.authorityLevels = (authorityLevels == null) ? EnumSet.noneOf(AuthorityLevel.class)
				: authorityLevels.clone();
	}

	/**
	 * @return the permissions (paths and actions) the group grants to its members (mutable, never null)
	 */
	public List<UserPermission> getPermissions() {
		return permissions;
	}

	/**
	 * @param permissions granted permissions; null means none. The list is copied.
	 */
	public void setPermissions(List<UserPermission> permissions) {
		// Only the list is new; the UserPermission objects are shared. That is harmless because
		// they offer no way to be changed.
		this.permissions = (permissions == null) ? new ArrayList<>() : new ArrayList<>(permissions);
	}

	/**
	 * @return pids of the discovery scope sets assigned to the group (mutable, never null)
	 */
	public List<String> getScopeSetPids() {
		return scopeSetPids;
	}

	/**
	 * @param scopeSetPids scope set pids; null means none. The list is copied.
	 */
	public void setScopeSetPids(List<String> scopeSetPids) {
		this.scopeSetPids = (scopeSetPids == null) ? new ArrayList<>() : new ArrayList<>(scopeSetPids);
	}

	/**
	 * @return pids of the member accounts, maintained by the user store (mutable, never null)
	 */
	public List<String> getUserPids() {
		return userPids;
	}

	/**
	 * @param userPids member pids; null means none. The list is copied.
	 */
	public void setUserPids(List<String> userPids) {
		// Changes only this group's list. No UserAccount's group pids are touched here.
		this.userPids = (userPids == null) ? new ArrayList<>() : new ArrayList<>(userPids);
	}

	@Override
	public String toString() {
		// Leaves out permissions, scope sets and members to keep the text short.
		return "UserGroup [pid=" + pid + ", name=" + name + ", authorityLevels=" + authorityLevels + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}
}
