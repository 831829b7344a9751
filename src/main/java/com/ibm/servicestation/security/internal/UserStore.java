package com.ibm.servicestation.security.internal;

import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.model.ScopePermission;
import com.ibm.servicestation.security.AccountOption;
import com.ibm.servicestation.security.Action;
import com.ibm.servicestation.security.AuthorityLevel;
import com.ibm.servicestation.security.IAuthorization;
import com.ibm.servicestation.security.IUserAdmin;
import com.ibm.servicestation.security.PolicyException;
import com.ibm.servicestation.security.UserAccount;
import com.ibm.servicestation.security.UserGroup;
import com.ibm.servicestation.security.UserPermission;
import com.ibm.servicestation.utils.Locations;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.lang.invoke.MethodHandles;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;
import org.osgi.service.cm.ManagedService;

/**
 * The user store: accounts and groups kept in one JSON file in the workspace
 * (<code>.metadata/.plugins/com.ibm.servicestation.security/users.json</code>), passwords only as salted hashes
 * ({@link PasswordHash}).
 * <p>
 * At the first start the store holds the group Administrator (pid {@value #ADMIN_GROUP_PID}) and its member, the
 * first administrator (pid {@value #ADMIN_USER_PID}), whose name and first password come from the settings
 * {@value #ADMIN_USER_PROPERTY} and {@value #ADMIN_PASSWORD_PROPERTY}; that account must change its password at the
 * first login.
 * <p>
 * A group grants the permissions of its authority levels (an administrator may do everything, see
 * {@link #LEVEL_PERMISSIONS}) and the permissions listed in it. A {@link ScopePermission} is granted when a group
 * of the user grants its path and action and the group is not restricted to other scope sets.
 * <p>
 * Password rules: a password change made under the policy (<code>checkHistory</code>, as the user's own change is)
 * may not repeat one of the last {@value #HISTORY_SIZE} passwords, is refused for an account flagged
 * {@link AccountOption#USER_CANNOT_CHANGE_PASSWORD} and fulfils {@link AccountOption#USER_MUST_CHANGE_PASSWORD};
 * with <code>checkMinimumAge</code> the current password must have reached the minimum age (setting
 * {@value #MIN_AGE_KEY}, days, default 0) unless a change is required. A password older than the maximum age
 * (setting {@value #MAX_AGE_KEY}, days, default {@value #DEFAULT_MAX_AGE}; 0 or less: no limit) must be changed:
 * the login that finds it flags the account {@link AccountOption#USER_MUST_CHANGE_PASSWORD}.
 */
public class UserStore implements IUserAdmin, ManagedService {

	private static final Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	/** System property naming the first administrator. */
	public static final String ADMIN_USER_PROPERTY = "servicestation.admin.user"; //$NON-NLS-1$

	/** System property holding the first administrator's first password. */
	public static final String ADMIN_PASSWORD_PROPERTY = "servicestation.admin.password"; //$NON-NLS-1$

	/** Pid of the first administrator, which the UI keeps from being deleted. */
	public static final String ADMIN_USER_PID = "00"; //$NON-NLS-1$

	/** Pid of the Administrator group, which the UI keeps from being deleted. */
	public static final String ADMIN_GROUP_PID = "10"; //$NON-NLS-1$

	/** Configuration PID of the security settings. */
	public static final String SETTINGS_PID = "com.ibm.tsa.security"; //$NON-NLS-1$

	/** Setting (security settings) of the maximum password age in days. */
	public static final String MAX_AGE_KEY = "password.maxAge"; //$NON-NLS-1$

	/** Setting (security settings) of the minimum password age in days. */
	public static final String MIN_AGE_KEY = "password.minAge"; //$NON-NLS-1$

	/** Maximum password age in days when none is set; the security settings page shows the same value. */
	public static final int DEFAULT_MAX_AGE = 90;

	/** Number of passwords (the current one included) a new password may not repeat. */
	public static final int HISTORY_SIZE = 5;

	private static final String ADMIN_GROUP_NAME = "Administrator"; //$NON-NLS-1$

	private static final String STORE_FOLDER = ".metadata/.plugins/com.ibm.servicestation.security"; //$NON-NLS-1$

	private static final String STORE_FILE = "users.json"; //$NON-NLS-1$

	/** What each authority level grants. */
	static final Map<AuthorityLevel, List<UserPermission>> LEVEL_PERMISSIONS = new EnumMap<>(AuthorityLevel.class);

	static {
		Action[] all = Action.values();
		List<UserPermission> visitor = new ArrayList<>();
		for (String path : new String[] { "/activitylog", "/admin/clock", "/admin/connectivity", "/admin/discovery/*", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				"/admin/license", "/admin/registration", "/admin/shutdown", "/network", "/schedrestart", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				"/datasnapshot/*", "/inventorysummary/*", "/reports/*", "/transmission/*", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				"/tools/authenticationstatus", "/tools/nettools", "/tools/unknowndevices" }) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			visitor.add(new UserPermission(path, Action.READ));
		}
		// Discovery starts with every read grant of a visitor and adds all actions on its own
		// paths.
		List<UserPermission> discovery = new ArrayList<>(visitor);
		for (String path : new String[] { "/admin/discovery/*", "/datasnapshot/*", "/inventorysummary/*", "/reports/*", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				"/transmission/*", "/tools/authenticationstatus", "/tools/nettools", "/tools/unknowndevices" }) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			// all[0] and all together pass every action, as the constructor takes a first one and
			// the rest.
			discovery.add(new UserPermission(path, all[0], all));
		}
		LEVEL_PERMISSIONS.put(AuthorityLevel.VISITOR, visitor);
		LEVEL_PERMISSIONS.put(AuthorityLevel.DISCOVERY, discovery);
		LEVEL_PERMISSIONS.put(AuthorityLevel.ADMINISTRATOR, List.of(new UserPermission("/*", all[0], all))); //$NON-NLS-1$
	}

	private final File file;

	private final Map<String, StoredUser> users = new LinkedHashMap<>();

	private final Map<String, UserGroup> groups = new LinkedHashMap<>();

	private int nextUserPid;

	/**
	 * Overwritten by read() or createFirstAdministrator() before any group is added.
	 */
	private int nextGroupPid = Integer.parseInt(ADMIN_GROUP_PID);

	/**
	 * Volatile because updated() writes the ages without taking the store's lock.
	 */
	private volatile int maxPasswordAge = DEFAULT_MAX_AGE;

	private volatile int minPasswordAge = 0;

	/** An account with the hashes of its previous passwords. */
	private static final class StoredUser {
		UserAccount account;
		List<String> history = new ArrayList<>();
	}

	/**
	 * The store of the program, in its workspace.
	 */
	public UserStore() {
		this(new File(new File(Locations.getWorkspace(), STORE_FOLDER), STORE_FILE));
	}

	/**
	 * @param file the file the store is kept in
	 */
	public UserStore(File file) {
		this.file = file;
	}

	/**
	 * Reads the store, or creates it with the first administrator.
	 *
	 * @throws IOException when the store cannot be read or created
	 */
	public synchronized void activate() throws IOException {
		try {
			// Only a missing file creates the first administrator; a file that cannot be read
			// fails activation instead of being replaced, which would drop every account.
			if (file.isFile()) {
				read();
			} else {
				createFirstAdministrator();
			}
		} catch (IOException | RuntimeException e) {
			logger.error("User store not available: " + file, e); //$NON-NLS-1$
			throw e;
		}
	}

	/**
	 * Takes the security settings (the UI's SecurityBean saves them under {@value #SETTINGS_PID}).
	 *
	 * @param settings the settings, null when there are none
	 */
	@Override
	public void updated(Dictionary<String, ?> settings) {
		maxPasswordAge = days(settings, MAX_AGE_KEY, DEFAULT_MAX_AGE);
		minPasswordAge = days(settings, MIN_AGE_KEY, 0);
	}

	private static int days(Dictionary<String, ?> settings, String key, int def) {
		// No settings, or a blank value, give the default; negative numbers are kept, and for the
		// maximum age they mean no limit.
		Object value = (settings == null) ? null : settings.get(key);
		if (value == null || value.toString().trim().isEmpty()) {
			return def;
		}
		try {
			return Integer.parseInt(value.toString().trim());
		} catch (NumberFormatException e) {
			logger.warn("Setting " + key + " is not a number: " + value); //$NON-NLS-1$ //$NON-NLS-2$
			return def;
		}
	}

	private void createFirstAdministrator() throws IOException {
		UserGroup group = new UserGroup();
		group.setPid(ADMIN_GROUP_PID);
		group.setName(ADMIN_GROUP_NAME);
		group.setAuthorityLevels(EnumSet.of(AuthorityLevel.ADMINISTRATOR));
		groups.put(group.getPid(), group);
		nextGroupPid = Integer.parseInt(ADMIN_GROUP_PID) + 1;

		String name = System.getProperty(ADMIN_USER_PROPERTY, "admin"); //$NON-NLS-1$
		String password = System.getProperty(ADMIN_PASSWORD_PROPERTY);
		UserAccount admin = new UserAccount();
		admin.setPid(ADMIN_USER_PID);
		admin.setName(name);
		admin.setGroupPids(List.of(ADMIN_GROUP_PID));
		admin.getOptions().add(AccountOption.USER_MUST_CHANGE_PASSWORD);
		// Without a first password the hash and change time stay unset; time 0 keeps both age
		// checks off for this account.
		if (password == null || password.isEmpty()) {
			logger.error("No first password set (" + ADMIN_PASSWORD_PROPERTY + "): " + name + " cannot log in"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		} else {
			admin.setPasswordHash(PasswordHash.encode(password));
			admin.setPasswordChangedTime(System.currentTimeMillis());
		}
		StoredUser stored = new StoredUser();
		stored.account = admin;
		users.put(admin.getPid(), stored);
		nextUserPid = Integer.parseInt(ADMIN_USER_PID) + 1;
		// write() rather than save(), so activate() reports the failure as the IOException it
		// declares.
		write();
		logger.info("User store created with the administrator " + name + ": " + file); //$NON-NLS-1$ //$NON-NLS-2$
	}

	// ------------------------------------------------------------------------
	// Accounts
	// ------------------------------------------------------------------------

	@Override
	public synchronized List<UserAccount> getUsers() {
		List<UserAccount> result = new ArrayList<>();
		for (StoredUser stored : users.values()) {
			result.add(copy(stored.account));
		}
		return result;
	}

	@Override
	public synchronized UserAccount getUserByName(String name) {
		StoredUser stored = findByName(name);
		return (stored == null) ? null : copy(stored.account);
	}

	@Override
	public synchronized UserAccount getUserByPid(String pid) {
		StoredUser stored = (pid == null) ? null : users.get(pid);
		return (stored == null) ? null : copy(stored.account);
	}

	@Override
	public synchronized void addUser(UserAccount user, String password) throws PolicyException {
		String name = checkName(user.getName(), null);
		if (password == null || password.isEmpty()) {
			throw new PolicyException("A password is required");
		}
		checkOptions(user);
		// The caller's object is not stored; after the write it gets the pid, hash and change time
		// back.
		UserAccount account = copy(user);
		// Two digits at least: 1 gives "01", 123 gives "123".
		account.setPid(String.format("%02d", nextUserPid++)); //$NON-NLS-1$
		account.setName(name);
		// Pids of groups that do not exist are dropped.
		account.setGroupPids(knownGroups(user.getGroupPids()));
		account.setPasswordHash(PasswordHash.encode(password));
		account.setPasswordChangedTime(System.currentTimeMillis());
		StoredUser stored = new StoredUser();
		stored.account = account;
		users.put(account.getPid(), stored);
		// Saved before the caller's object is updated, so a failed write leaves it without a pid.
		save();
		user.setPid(account.getPid());
		user.setPasswordHash(account.getPasswordHash());
		user.setPasswordChangedTime(account.getPasswordChangedTime());
		logger.info("User added: " + account); //$NON-NLS-1$
	}

	@Override
	public synchronized void updateUser(UserAccount user) {
		StoredUser stored = existing(user);
		try {
			checkOptions(user);
			String name = checkName(user.getName(), stored.account.getPid());
			applyDetails(stored.account, user, name);
		} catch (PolicyException e) {
			// This overload declares no PolicyException, so rule breaches surface as
			// IllegalArgumentException.
			throw new IllegalArgumentException(e.getMessage(), e);
		}
		save();
		logger.info("User updated: " + stored.account); //$NON-NLS-1$
	}

	@Override
	public synchronized void updateUser(UserAccount user, String password, boolean checkHistory,
			boolean checkMinimumAge, boolean resetPasswordAge) throws PolicyException {
		StoredUser stored = existing(user);
		checkOptions(user);
		String name = checkName(user.getName(), stored.account.getPid());
		if (password == null || password.isEmpty()) {
			throw new PolicyException("A password is required");
		}
		UserAccount account = stored.account;
		// Read before applyDetails replaces the options with the caller's, so the stored flag
		// decides whether a change is required.
		boolean changeRequired = account.getOptions().contains(AccountOption.USER_MUST_CHANGE_PASSWORD);
		// checkHistory marks a change the user makes; an administrator's reset passes false and
		// may set the password of such an account.
		if (checkHistory && account.getOptions().contains(AccountOption.USER_CANNOT_CHANGE_PASSWORD)) {
			throw new PolicyException("The password of " + account.getName() + " cannot be changed by the user");
		}
		// The minimum age applies only when asked for, when no change is required, when a minimum
		// is set and when a change time is known; an account with time 0 never had a timed
		// password and may always change it.
		if (checkMinimumAge && !changeRequired && minPasswordAge > 0 && account.getPasswordChangedTime() > 0
				&& account.getCurrentPasswordAge() < minPasswordAge) {
			throw new PolicyException("The password can be changed " + minPasswordAge
					+ " days after its last change at the earliest");
		}
		if (checkHistory) {
			// The current password is not in the history list, so it is checked separately here.
			if (PasswordHash.matches(password, account.getPasswordHash())) {
				throw new PolicyException("The new password must differ from the current password");
			}
			for (String old : stored.history) {
				if (PasswordHash.matches(password, old)) {
					throw new PolicyException("The new password must differ from the last " + HISTORY_SIZE
							+ " passwords");
				}
			}
		}
		applyDetails(account, user, name);
		if (account.getPasswordHash() != null) {
			// The outgoing hash is pushed to the front before the new hash is set below; doing it
			// after the encode would store the new password as its own history.
			stored.history.add(0, account.getPasswordHash());
			// The history keeps HISTORY_SIZE - 1 earlier hashes, because the current hash is
			// checked on its own; with 5, the four newest earlier hashes plus the current one make
			// the five passwords a new one may not repeat.
			while (stored.history.size() > HISTORY_SIZE - 1) {
				stored.history.remove(stored.history.size() - 1);
			}
		}
		account.setPasswordHash(PasswordHash.encode(password));
		// Without resetPasswordAge the previous change time is kept, so the expiry date does not
		// move; an account that never had a time gets one now.
		if (resetPasswordAge || account.getPasswordChangedTime() <= 0) {
			account.setPasswordChangedTime(System.currentTimeMillis());
		}
		// Only a change under the policy clears the flag; the caller's object is updated too, so
		// it matches what was stored.
		if (checkHistory) {
			// the user's own choice fulfils a required change
			account.getOptions().remove(AccountOption.USER_MUST_CHANGE_PASSWORD);
			user.getOptions().remove(AccountOption.USER_MUST_CHANGE_PASSWORD);
		}
		save();
		user.setPasswordHash(account.getPasswordHash());
		user.setPasswordChangedTime(account.getPasswordChangedTime());
		logger.info("Password set: " + account); //$NON-NLS-1$
	}

	@Override
	public synchronized void deleteUser(UserAccount user) {
		// Groups need no change: membership is kept only on the accounts.
		if (user != null && user.getPid() != null && users.remove(user.getPid()) != null) {
			save();
			logger.info("User deleted: " + user.getName()); //$NON-NLS-1$
		}
	}

	private StoredUser findByName(String name) {
		if (name == null) {
			return null;
		}
		for (StoredUser stored : users.values()) {
			if (name.equals(stored.account.getName())) {
				return stored;
			}
		}
		return null;
	}

	private StoredUser existing(UserAccount user) {
		StoredUser stored = (user == null || user.getPid() == null) ? null : users.get(user.getPid());
		if (stored == null) {
			throw new IllegalArgumentException("No such user account: " + user); //$NON-NLS-1$
		}
		return stored;
	}

	/** @return the name trimmed; refused when empty or taken by another account */
	private String checkName(String name, String ownPid) throws PolicyException {
		if (name == null || name.trim().isEmpty()) {
			throw new PolicyException("A user name is required");
		}
		StoredUser other = findByName(name.trim());
		// The account's own pid is excluded, so keeping a name on update is allowed. Names compare
		// case-sensitively after trimming.
		if (other != null && !other.account.getPid().equals(ownPid)) {
			throw new PolicyException("The user name " + name.trim() + " is already used");
		}
		return name.trim();
	}

	private static void checkOptions(UserAccount user) throws PolicyException {
		// Both flags together would leave an account that can neither log in for good nor change
		// its password.
		if (user.getOptions().contains(AccountOption.USER_MUST_CHANGE_PASSWORD)
				&& user.getOptions().contains(AccountOption.USER_CANNOT_CHANGE_PASSWORD)) {
			throw new PolicyException("A user cannot be required to change a password the user cannot change");
		}
	}

	private void applyDetails(UserAccount account, UserAccount from, String name) {
		account.setName(name);
		account.setFullName(from.getFullName());
		account.setDescription(from.getDescription());
		account.setGroupPids(knownGroups(from.getGroupPids()));
		account.setOptions(from.getOptions());
	}

	/** @return the pids of existing groups among the given ones, each once */
	private List<String> knownGroups(List<String> pids) {
		// Order kept, duplicates dropped; null counts as blank.
		List<String> result = new ArrayList<>();
		for (String pid : pids) {
			String p = (pid == null) ? "" : pid.trim(); //$NON-NLS-1$
			if (groups.containsKey(p) && !result.contains(p)) {
				result.add(p);
			}
		}
		return result;
	}

	// ------------------------------------------------------------------------
	// Groups
	// ------------------------------------------------------------------------

	@Override
	public synchronized List<UserGroup> getGroups() {
		List<UserGroup> result = new ArrayList<>();
		for (UserGroup group : groups.values()) {
			result.add(copy(group));
		}
		return result;
	}

	@Override
	public synchronized UserGroup getGroupByPid(String pid) {
		UserGroup group = (pid == null) ? null : groups.get(pid);
		return (group == null) ? null : copy(group);
	}

	@Override
	public synchronized void addGroup(UserGroup group) throws IOException {
		if (group.getName() == null || group.getName().trim().isEmpty()) {
			throw new IllegalArgumentException("A group name is required"); //$NON-NLS-1$
		}
		// Skips pids already in use, so a counter behind the stored groups cannot overwrite one.
		while (groups.containsKey(String.valueOf(nextGroupPid))) {
			nextGroupPid++;
		}
		UserGroup stored = copy(group);
		stored.setPid(String.valueOf(nextGroupPid++));
		stored.setName(group.getName().trim());
		// Members are not stored on the group; copy(UserGroup) derives them from the accounts.
		stored.setUserPids(null);
		groups.put(stored.getPid(), stored);
		write();
		group.setPid(stored.getPid());
		logger.info("Group added: " + stored); //$NON-NLS-1$
	}

	@Override
	public synchronized void updateGroup(UserGroup group) throws IOException {
		UserGroup stored = (group == null || group.getPid() == null) ? null : groups.get(group.getPid());
		if (stored == null) {
			throw new IllegalArgumentException("No such group: " + group); //$NON-NLS-1$
		}
		if (group.getName() == null || group.getName().trim().isEmpty()) {
			throw new IllegalArgumentException("A group name is required"); //$NON-NLS-1$
		}
		stored.setName(group.getName().trim());
		stored.setDescription(group.getDescription());
		stored.setAuthorityLevels(group.getAuthorityLevels());
		stored.setPermissions(group.getPermissions());
		stored.setScopeSetPids(group.getScopeSetPids());
		write();
		logger.info("Group updated: " + stored); //$NON-NLS-1$
	}

	@Override
	public synchronized void deleteGroup(UserGroup group) {
		if (group == null || group.getPid() == null || groups.remove(group.getPid()) == null) {
			return;
		}
		for (StoredUser stored : users.values()) {
			// As membership lives on the accounts, the deleted pid is removed from each.
			stored.account.getGroupPids().remove(group.getPid());
		}
		save();
		logger.info("Group deleted: " + group.getName()); //$NON-NLS-1$
	}

	// ------------------------------------------------------------------------
	// Authentication and permissions
	// ------------------------------------------------------------------------

	@Override
	public synchronized IAuthorization getAuthorization(UserAccount user, String password) throws SecurityException {
		// A pid takes precedence over the name.
		StoredUser stored = (user == null) ? null
				: (user.getPid() != null) ? users.get(user.getPid()) : findByName(user.getName());
		if (stored == null) {
			throw new SecurityException("Unknown user"); //$NON-NLS-1$
		}
		UserAccount account = stored.account;
		if (!account.isEnabled()) {
			throw new SecurityException("Account is disabled: " + account.getName()); //$NON-NLS-1$
		}
		// Checked after the enabled flag, so a disabled account is refused whatever password is
		// given.
		if (!PasswordHash.matches(password, account.getPasswordHash())) {
			throw new SecurityException("Invalid password for " + account.getName()); //$NON-NLS-1$
		}
		// The flag is set and saved only once, not at every login after the expiry.
		if (isPasswordExpired(account) && !account.getOptions().contains(AccountOption.USER_MUST_CHANGE_PASSWORD)) {
			account.getOptions().add(AccountOption.USER_MUST_CHANGE_PASSWORD);
			save();
			logger.info("Password expired, change required: " + account.getName()); //$NON-NLS-1$
		}
		if (account.getOptions().contains(AccountOption.USER_MUST_CHANGE_PASSWORD)) {
			// Reported on the caller's object, so the login can demand the change.
			user.getOptions().add(AccountOption.USER_MUST_CHANGE_PASSWORD);
		}
		return new Authorization(this, account.getPid(), account.getName());
	}

	/**
	 * @return whether the password has reached the maximum age
	 */
	private boolean isPasswordExpired(UserAccount account) {
		// Read once, as updated() may change it while this runs.
		int max = maxPasswordAge;
		// A limit of 0 or less, or a password without change time, never expires.
		if (max <= 0 || account.getPasswordChangedTime() <= 0) {
			return false;
		}
		// The age is compared in milliseconds as longs: 90 days are 7,776,000,000 ms, more than an
		// int holds. Reaching the limit exactly counts as expired.
		return System.currentTimeMillis() - account.getPasswordChangedTime() >= TimeUnit.DAYS.toMillis(max);
	}

	/**
	 * @param userPid the account asking
	 * @param permission a {@link UserPermission} or {@link ScopePermission}
	 * @return whether an enabled account with this pid holds the permission through one of its groups
	 */
	synchronized boolean implies(String userPid, Permission permission) {
		StoredUser stored = users.get(userPid);
		// A disabled account loses every permission, including one held through an Authorization
		// issued earlier.
		if (stored == null || !stored.account.isEnabled() || permission == null) {
			return false;
		}
		UserPermission asked;
		String scopeSetPid = null;
		if (permission instanceof ScopePermission) {
			ScopePermission scope = (ScopePermission) permission;
			// Reduced to path and action so the same level and group grants decide it; the scope
			// set is then checked per group.
			asked = new UserPermission(scope.getPath(), scope.getAction());
			scopeSetPid = scope.getScopeSetPid();
		} else if (permission instanceof UserPermission) {
			asked = (UserPermission) permission;
		} else {
			return false;
		}
		for (String groupPid : stored.account.getGroupPids()) {
			UserGroup group = groups.get(groupPid);
			// A permission that is not a ScopePermission has no scope set and ignores the group's
			// scope sets; an empty list means unrestricted, and an administrator group is never
			// restricted.
			if (group != null && grants(group, asked) && (scopeSetPid == null || group.getScopeSetPids().isEmpty()
					|| group.getScopeSetPids().contains(scopeSetPid)
					|| group.getAuthorityLevels().contains(AuthorityLevel.ADMINISTRATOR))) {
				return true;
			}
		}
		return false;
	}

	private static boolean grants(UserGroup group, UserPermission asked) {
		for (AuthorityLevel level : group.getAuthorityLevels()) {
			// Every level a group holds needs an entry in LEVEL_PERMISSIONS, or get returns null
			// here.
			for (UserPermission granted : LEVEL_PERMISSIONS.get(level)) {
				if (granted.implies(asked)) {
					return true;
				}
			}
		}
		for (UserPermission granted : group.getPermissions()) {
			if (granted.implies(asked)) {
				return true;
			}
		}
		return false;
	}

	// ------------------------------------------------------------------------
	// Copies and the file
	// ------------------------------------------------------------------------

	private static UserAccount copy(UserAccount from) {
		UserAccount to = new UserAccount();
		to.setPid(from.getPid());
		to.setName(from.getName());
		to.setFullName(from.getFullName());
		to.setDescription(from.getDescription());
		to.setGroupPids(from.getGroupPids());
		to.setOptions(from.getOptions());
		to.setPasswordHash(from.getPasswordHash());
		to.setPasswordChangedTime(from.getPasswordChangedTime());
		return to;
	}

	/** @return a copy with the member pids filled in from the accounts */
	private UserGroup copy(UserGroup from) {
		UserGroup to = new UserGroup();
		to.setPid(from.getPid());
		to.setName(from.getName());
		to.setDescription(from.getDescription());
		to.setAuthorityLevels(from.getAuthorityLevels());
		to.setPermissions(from.getPermissions());
		to.setScopeSetPids(from.getScopeSetPids());
		List<String> members = new ArrayList<>();
		for (StoredUser stored : users.values()) {
			// A group without pid has no members.
			if (from.getPid() != null && stored.account.getGroupPids().contains(from.getPid())) {
				members.add(stored.account.getPid());
			}
		}
		to.setUserPids(members);
		return to;
	}

	/** Writes the store; a failure is an unchecked error for the callers whose signatures declare none. */
	private void save() {
		try {
			write();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private void write() throws IOException {
		try {
			JSONObject root = new JSONObject();
			root.put("nextUserPid", nextUserPid); //$NON-NLS-1$
			root.put("nextGroupPid", nextGroupPid); //$NON-NLS-1$
			JSONArray jsonUsers = new JSONArray();
			for (StoredUser stored : users.values()) {
				UserAccount a = stored.account;
				JSONObject u = new JSONObject();
				u.put("pid", a.getPid()); //$NON-NLS-1$
				u.put("name", a.getName()); //$NON-NLS-1$
				putOpt(u, "fullName", a.getFullName()); //$NON-NLS-1$
				putOpt(u, "description", a.getDescription()); //$NON-NLS-1$
				u.put("groups", new JSONArray(a.getGroupPids())); //$NON-NLS-1$
				JSONArray options = new JSONArray();
				for (AccountOption option : a.getOptions()) {
					options.add(option.name());
				}
				u.put("options", options); //$NON-NLS-1$
				putOpt(u, "passwordHash", a.getPasswordHash()); //$NON-NLS-1$
				u.put("passwordChanged", a.getPasswordChangedTime()); //$NON-NLS-1$
				u.put("history", new JSONArray(stored.history)); //$NON-NLS-1$
				jsonUsers.add(u);
			}
			root.put("users", jsonUsers); //$NON-NLS-1$
			JSONArray jsonGroups = new JSONArray();
			for (UserGroup group : groups.values()) {
				JSONObject g = new JSONObject();
				g.put("pid", group.getPid()); //$NON-NLS-1$
				g.put("name", group.getName()); //$NON-NLS-1$
				putOpt(g, "description", group.getDescription()); //$NON-NLS-1$
				JSONArray levels = new JSONArray();
				for (AuthorityLevel level : group.getAuthorityLevels()) {
					levels.add(level.name());
				}
				g.put("authorityLevels", levels); //$NON-NLS-1$
				JSONArray permissions = new JSONArray();
				for (UserPermission permission : group.getPermissions()) {
					JSONObject p = new JSONObject();
					p.put("path", permission.getPath()); //$NON-NLS-1$
					// Read back by permission(), which splits this text on commas.
					p.put("actions", permission.getActions()); //$NON-NLS-1$
					permissions.add(p);
				}
				g.put("permissions", permissions); //$NON-NLS-1$
				g.put("scopeSets", new JSONArray(group.getScopeSetPids())); //$NON-NLS-1$
				jsonGroups.add(g);
			}
			root.put("groups", jsonGroups); //$NON-NLS-1$

			File folder = file.getAbsoluteFile().getParentFile();
			Files.createDirectories(folder.toPath());
			// Written to a side file and moved over the store in one step, so a failed or
			// interrupted write leaves the previous users.json whole.
			File temp = new File(folder, file.getName() + ".new"); //$NON-NLS-1$
			try (Writer out = Files.newBufferedWriter(temp.toPath(), StandardCharsets.UTF_8)) {
				out.write(root.toString(true));
			}
			Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} catch (JSONException e) {
			throw new IOException("User store not written: " + file, e); //$NON-NLS-1$
		}
	}

	private static void putOpt(JSONObject json, String key, String value) throws JSONException {
		if (value != null) {
			json.put(key, value);
		}
	}

	private void read() throws IOException {
		try (Reader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
			JSONObject root = new JSONObject(in);
			// Cleared only once the JSON has parsed; a later failure still leaves the store partly
			// filled.
			users.clear();
			groups.clear();
			JSONArray jsonGroups = root.getJSONArray("groups"); //$NON-NLS-1$
			for (int i = 0; i < jsonGroups.length(); i++) {
				JSONObject g = jsonGroups.getJSONObject(i);
				UserGroup group = new UserGroup();
				group.setPid(g.getString("pid")); //$NON-NLS-1$
				group.setName(g.getString("name")); //$NON-NLS-1$
				group.setDescription(g.optString("description", null)); //$NON-NLS-1$
				for (String level : strings(g.optJSONArray("authorityLevels"))) { //$NON-NLS-1$
					// An unknown name throws IllegalArgumentException, which is reported below as
					// an unreadable store.
					group.getAuthorityLevels().add(AuthorityLevel.valueOf(level));
				}
				JSONArray permissions = g.optJSONArray("permissions"); //$NON-NLS-1$
				for (int j = 0; permissions != null && j < permissions.length(); j++) {
					JSONObject p = permissions.getJSONObject(j);
					group.getPermissions().add(permission(p.getString("path"), p.optString("actions", ""))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				}
				group.setScopeSetPids(strings(g.optJSONArray("scopeSets"))); //$NON-NLS-1$
				groups.put(group.getPid(), group);
			}
			JSONArray jsonUsers = root.getJSONArray("users"); //$NON-NLS-1$
			for (int i = 0; i < jsonUsers.length(); i++) {
				JSONObject u = jsonUsers.getJSONObject(i);
				UserAccount a = new UserAccount();
				a.setPid(u.getString("pid")); //$NON-NLS-1$
				a.setName(u.getString("name")); //$NON-NLS-1$
				a.setFullName(u.optString("fullName", null)); //$NON-NLS-1$
				a.setDescription(u.optString("description", null)); //$NON-NLS-1$
				a.setGroupPids(strings(u.optJSONArray("groups"))); //$NON-NLS-1$
				for (String option : strings(u.optJSONArray("options"))) { //$NON-NLS-1$
					a.getOptions().add(AccountOption.valueOf(option));
				}
				a.setPasswordHash(u.optString("passwordHash", null)); //$NON-NLS-1$
				// read as a number: the JSON library's optLong keeps only the low 32 bits
				Object changed = u.opt("passwordChanged"); //$NON-NLS-1$
				// A missing or non-numeric time gives 0, which turns both age checks off.
				a.setPasswordChangedTime((changed instanceof Number) ? ((Number) changed).longValue() : 0L);
				StoredUser stored = new StoredUser();
				stored.account = a;
				// Kept as stored; the limit of HISTORY_SIZE - 1 is applied at the next password
				// change.
				stored.history = strings(u.optJSONArray("history")); //$NON-NLS-1$
				users.put(a.getPid(), stored);
			}
			// The counters come from the file, not from the highest pid read.
			nextUserPid = root.getInt("nextUserPid"); //$NON-NLS-1$
			nextGroupPid = root.getInt("nextGroupPid"); //$NON-NLS-1$
		} catch (JSONException | IllegalArgumentException e) {
			throw new IOException("User store not readable: " + file, e); //$NON-NLS-1$
		}
	}

	private static List<String> strings(JSONArray array) throws JSONException {
		List<String> result = new ArrayList<>();
		for (int i = 0; array != null && i < array.length(); i++) {
			result.add(array.getString(i));
		}
		return result;
	}

	private static UserPermission permission(String path, String actions) {
		List<Action> list = new ArrayList<>();
		// Actions are comma separated and case-insensitive: "read" gives READ. Blank entries are
		// skipped.
		for (String action : actions.split(",")) { //$NON-NLS-1$
			if (!action.trim().isEmpty()) {
				list.add(Action.valueOf(action.trim().toUpperCase(java.util.Locale.ROOT)));
			}
		}
		// No action at all gives a permission made from the path alone.
		if (list.isEmpty()) {
			return new UserPermission(path);
		}
		// The constructor takes the first action separately from the rest.
		return new UserPermission(path, list.get(0), list.subList(1, list.size()).toArray(new Action[0]));
	}
}
