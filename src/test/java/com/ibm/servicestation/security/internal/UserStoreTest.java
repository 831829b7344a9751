/*
 * Each test builds a UserStore over a JSON file in a fresh temporary folder and activates it,
 * which leaves a built-in administrator in place. addUser creates a group with one authority level
 * for each user and returns the stored account. Logins go through getAuthorization, and the
 * returned IAuthorization is checked with path and scope permissions. Other tests check the
 * password rules of updateUser, settings applied through updated, and what the file holds across a
 * restart.
 */
package com.ibm.servicestation.security.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.servicestation.model.ScopePermission;
import com.ibm.servicestation.security.AccountOption;
import com.ibm.servicestation.security.Action;
import com.ibm.servicestation.security.AuthorityLevel;
import com.ibm.servicestation.security.IAuthorization;
import com.ibm.servicestation.security.PolicyException;
import com.ibm.servicestation.security.UserAccount;
import com.ibm.servicestation.security.UserGroup;
import com.ibm.servicestation.security.UserPermission;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.EnumSet;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The user store's rules: the first administrator, permissions by authority level and scope set, password
 * history and ages, and what it keeps on disk.
 */
public class UserStoreTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File file;

	private UserStore store;

	@Before
	public void setUp() throws Exception {
		file = new File(folder.getRoot(), "users.json");
		store = new UserStore(file);
		// activate must run before any other call, since the first test already finds the
		// administrator here.
		store.activate();
	}

	/**
	 * The group gets the given scope set pids, or an empty list when none are passed. The account
	 * is read back by name, so the caller holds the stored copy with its pid and options.
	 */
	private UserAccount addUser(String name, String password, AuthorityLevel level, String... scopeSets) throws Exception {
		UserGroup group = new UserGroup();
		group.setName(name + "-group");
		group.setAuthorityLevels(EnumSet.of(level));
		group.setScopeSetPids(List.of(scopeSets));
		store.addGroup(group);
		UserAccount user = new UserAccount();
		user.setName(name);
		user.setGroupPids(List.of(group.getPid()));
		store.addUser(user, password);
		return store.getUserByName(name);
	}

	@Test
	public void firstAdministratorMustChangeItsPasswordAndMayDoEverything() throws Exception {
		UserAccount admin = store.getUserByPid(UserStore.ADMIN_USER_PID);
		// The administrator's name falls back to a default when the property is unset. Its
		// password is read from a property with no fallback.
		assertEquals(System.getProperty(UserStore.ADMIN_USER_PROPERTY, "admin"), admin.getName());
		assertTrue(admin.getOptions().contains(AccountOption.USER_MUST_CHANGE_PASSWORD));
		assertEquals(List.of(UserStore.ADMIN_GROUP_PID), admin.getGroupPids());

		IAuthorization auth = store.getAuthorization(admin, System.getProperty(UserStore.ADMIN_PASSWORD_PROPERTY));
		assertTrue(auth.implies(new UserPermission("/debug/osgi", Action.UPDATE)));
		assertTrue(auth.implies(new UserPermission("/activitylog/clear")));
		// The administrator may create scopes in any scope set.
		assertTrue(auth.implies(new ScopePermission("/admin/discovery/scopes", "any", Action.CREATE)));
	}

	@Test
	public void levelsGrantTheirPathsOnly() throws Exception {
		IAuthorization visitor = store.getAuthorization(addUser("vera", "Visit-0r", AuthorityLevel.VISITOR), "Visit-0r");
		assertTrue(visitor.implies(new UserPermission("/network", Action.READ)));
		assertFalse(visitor.implies(new UserPermission("/network", Action.UPDATE)));
		// A visitor reads /network but neither updates it nor reads the administration pages.
		assertFalse(visitor.implies(new UserPermission("/admin/user/accounts", Action.READ)));

		IAuthorization disco = store.getAuthorization(addUser("dino", "Disco-v3r", AuthorityLevel.DISCOVERY), "Disco-v3r");
		assertTrue(disco.implies(new UserPermission("/admin/discovery/credentials", Action.DELETE)));
		assertTrue(disco.implies(new UserPermission("/network", Action.READ)));
		assertFalse(disco.implies(new UserPermission("/security", Action.UPDATE)));
	}

	@Test
	public void scopeSetRestrictionLimitsScopePermissions() throws Exception {
		// A group tied to scope set 7 may create scopes there but not in set 8.
		IAuthorization auth = store.getAuthorization(addUser("rita", "Restr-1ct", AuthorityLevel.DISCOVERY, "7"), "Restr-1ct");
		assertTrue(auth.implies(new ScopePermission("/admin/discovery/scopes", "7", Action.CREATE)));
		assertFalse(auth.implies(new ScopePermission("/admin/discovery/scopes", "8", Action.CREATE)));
	}

	@Test
	public void changesReachSessionsAlreadyLoggedIn() throws Exception {
		UserAccount user = addUser("carl", "Chang-3s", AuthorityLevel.DISCOVERY);
		IAuthorization auth = store.getAuthorization(user, "Chang-3s");
		UserGroup group = store.getGroupByPid(user.getGroupPids().get(0));
		group.setAuthorityLevels(EnumSet.of(AuthorityLevel.VISITOR));
		store.updateGroup(group);
		// The authorization was obtained before the group changed, yet it already follows the new
		// level, so permissions are read when checked.
		assertFalse(auth.implies(new UserPermission("/admin/discovery/scopes", Action.CREATE)));

		user.getOptions().add(AccountOption.ACCOUNT_DISABLED);
		store.updateUser(user);
		// Disabling the account takes even read rights from the open session, and a new login
		// throws SecurityException.
		assertFalse(auth.implies(new UserPermission("/network", Action.READ)));
		try {
			store.getAuthorization(user, "Chang-3s");
			fail("a disabled account logs in");
		} catch (SecurityException e) {
			// refused
		}
	}

	@Test(expected = SecurityException.class)
	public void wrongPasswordIsRefused() throws Exception {
		store.getAuthorization(addUser("wade", "Right-0ne", AuthorityLevel.VISITOR), "Wrong-0ne");
	}

	@Test
	public void ownChangeObservesHistoryAndClearsTheRequiredChange() throws Exception {
		UserAccount user = addUser("hana", "First-pw1", AuthorityLevel.VISITOR);
		user.getOptions().add(AccountOption.USER_MUST_CHANGE_PASSWORD);
		store.updateUser(user);
		// The own change succeeds here, and the check further on shows it cleared the required
		// change even though a failed attempt came in between.
		store.updateUser(user, "Second-pw2", true, true, true);
		try {
			store.updateUser(user, "First-pw1", true, true, true);
			fail("an earlier password was taken again");
		} catch (PolicyException e) {
			// The refusal message names the history size.
			assertTrue(e.getMessage(), e.getMessage().contains("last " + UserStore.HISTORY_SIZE));
		}
		assertFalse(store.getUserByName("hana").getOptions().contains(AccountOption.USER_MUST_CHANGE_PASSWORD));

		// an administrator's reset keeps no history check
		store.updateUser(user, "First-pw1", false, false, true);
		// The reset form, with its first two flags false, accepts a password from the history.
		assertNotNull(store.getAuthorization(user, "First-pw1"));
	}

	@Test(expected = PolicyException.class)
	public void userWhoCannotChangeThePasswordIsRefused() throws Exception {
		UserAccount user = addUser("ivan", "Fixed-pw1", AuthorityLevel.VISITOR);
		user.getOptions().add(AccountOption.USER_CANNOT_CHANGE_PASSWORD);
		store.updateUser(user);
		// USER_CANNOT_CHANGE_PASSWORD makes the own-change form throw PolicyException.
		store.updateUser(user, "Other-pw2", true, true, true);
	}

	@Test
	public void passwordAgesFollowTheSettings() throws Exception {
		addUser("olga", "Older-pw1", AuthorityLevel.VISITOR);
		// a store read back with a password changed 40 days ago
		String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		long changed = store.getUserByName("olga").getPasswordChangedTime();
		// 40 days in milliseconds, 3,456,000,000, is taken off the change time. String.replace
		// swaps every occurrence of those digits in the JSON.
		long old = changed - TimeUnit.DAYS.toMillis(40);
		Files.write(file.toPath(), json.replace(String.valueOf(changed), String.valueOf(old)).getBytes(StandardCharsets.UTF_8));
		// A new store reads the edited file, as after a restart.
		store = new UserStore(file);
		store.activate();
		UserAccount olga = store.getUserByName("olga");
		// The age is counted in whole days, so 40 days gives 40.
		assertEquals(40, olga.getCurrentPasswordAge());

		// within the default maximum age of 90 days
		store.getAuthorization(olga, "Older-pw1");
		assertFalse(olga.getOptions().contains(AccountOption.USER_MUST_CHANGE_PASSWORD));

		Hashtable<String, Object> settings = new Hashtable<>();
		settings.put(UserStore.MAX_AGE_KEY, "30");
		settings.put(UserStore.MIN_AGE_KEY, "50");
		// With a maximum of 30 the age of 40 is over the limit. The minimum of 50 comes into play
		// only for the change that follows.
		store.updated(settings);
		store.getAuthorization(olga, "Older-pw1");
		assertTrue(olga.getOptions().contains(AccountOption.USER_MUST_CHANGE_PASSWORD));
		// The login sets the flag both on the object passed in and on the stored account.
		assertTrue(store.getUserByName("olga").getOptions().contains(AccountOption.USER_MUST_CHANGE_PASSWORD));
		// a required change is not held back by the minimum age
		store.updateUser(olga, "Newer-pw2", true, true, true);

		try {
			// Right after the change the age is 0, below the minimum of 50, so the store refuses
			// and names the days.
			store.updateUser(store.getUserByName("olga"), "Newest-pw3", true, true, true);
			fail("changed again before the minimum age");
		} catch (PolicyException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("50 days"));
		}
	}

	@Test
	public void storeKeepsHashesAndSurvivesARestart() throws Exception {
		UserAccount user = addUser("kim", "Keep-s3cret", AuthorityLevel.DISCOVERY, "3");
		String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		assertFalse(json.contains("Keep-s3cret"));
		// Only a pbkdf2-sha256 hash is written, never the plain password.
		assertTrue(json.contains("pbkdf2-sha256$"));

		UserStore again = new UserStore(file);
		again.activate();
		UserAccount read = again.getUserByName("kim");
		assertEquals(user.getPid(), read.getPid());
		UserGroup group = again.getGroupByPid(read.getGroupPids().get(0));
		assertEquals(List.of("3"), group.getScopeSetPids());
		// addUser set only the account's group list, yet after reading the file back the group
		// also lists its user.
		assertEquals(List.of(read.getPid()), group.getUserPids());
		assertNotNull(again.getAuthorization(read, "Keep-s3cret"));

		again.deleteGroup(group);
		// Deleting the group also removes it from the account's group list.
		assertTrue(again.getUserByName("kim").getGroupPids().isEmpty());
	}

	@Test(expected = PolicyException.class)
	public void userNamesAreUnique() throws Exception {
		addUser("uma", "Uniq-ue11", AuthorityLevel.VISITOR);
		UserAccount twin = new UserAccount();
		twin.setName("uma");
		// A second account with a taken name throws PolicyException.
		store.addUser(twin, "Uniq-ue22");
	}
}
