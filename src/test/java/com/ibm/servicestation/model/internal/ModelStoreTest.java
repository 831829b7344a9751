/*
 * Each test opens a ModelStore on a fresh temporary folder and deletes the folder afterwards, so
 * no data passes from one test to the next. The tests drive the store only through its public
 * calls. Refusals are checked through assertCode, which demands a ModelApiException with one exact
 * error code. The tests cover scope sets and their exclusions, the order of credentials, numbering
 * and paging of discovery runs with their sensor logs, and archiving of inventory objects.
 */
package com.ibm.servicestation.model.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.servicestation.model.AccessEntry;
import com.ibm.servicestation.model.DiscoveryRun;
import com.ibm.servicestation.model.InventoryCleanupArchive;
import com.ibm.servicestation.model.InventoryObject;
import com.ibm.servicestation.model.IpAddressScope;
import com.ibm.servicestation.model.IpRangeScope;
import com.ibm.servicestation.model.ModelApiException;
import com.ibm.servicestation.model.ResultsProperties;
import com.ibm.servicestation.model.ScopeElement;
import com.ibm.servicestation.model.ScopeSet;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The model store's own rules, on a database of its own: what it refuses (with the error codes
 * the pages turn into messages), how credentials keep their order, how runs are numbered and
 * listed, and how old inventory is archived.
 */
public class ModelStoreTest {

	private ModelStore store;
	private Path folder;

	@Before
	public void open() throws Exception {
		folder = Files.createTempDirectory("model");
		store = new ModelStore();
		store.open(folder.toFile());
	}

	@After
	public void close() throws Exception {
		store.close();
		try (Stream<Path> files = Files.walk(folder)) {
			// Reverse order puts files before the folders that hold them, because File.delete
			// fails on a folder that still has content.
			files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
		}
	}

	/**
	 * If the action returns normally, fail throws an AssertionError. That is not a
	 * ModelApiException, so it passes through the catch and the test fails. The exception's
	 * message is the assertion text, so a wrong code shows what the store said.
	 */
	private static void assertCode(int code, Refused action) {
		try {
			action.run();
			fail("not refused");
		} catch (ModelApiException e) {
			assertEquals(e.getMessage(), code, e.getErrorCode());
		}
	}

	/**
	 * Runnable cannot throw the checked ModelApiException, so the lambdas below need this
	 * interface.
	 */
	private interface Refused {
		void run() throws ModelApiException;
	}

	private static IpAddressScope address(String ip) {
		IpAddressScope scope = new IpAddressScope();
		scope.setIpAddress(ip);
		return scope;
	}

	private static IpRangeScope range(String start, String end) {
		IpRangeScope scope = new IpRangeScope();
		scope.setStart(start);
		scope.setEnd(end);
		return scope;
	}

	/**
	 * Each credential's property value is built from its name, so later checks can tell whose
	 * stored value survived an update. The caller keeps the returned entry and uses its pid
	 * afterwards.
	 */
	private AccessEntry credential(String name) throws ModelApiException {
		AccessEntry entry = new AccessEntry();
		entry.setName(name);
		entry.setAuthClassName("com.example.auth.HostAuth");
		entry.setProperty("password", "secret-" + name);
		store.addAccessEntry(entry);
		return entry;
	}

	private List<String> credentialNames() throws ModelApiException {
		List<String> names = new ArrayList<>();
		for (AccessEntry entry : store.getAccessEntries()) {
			// Joining order and name lets one list comparison check both names and positions.
			names.add(entry.getOrder() + ":" + entry.getName());
		}
		return names;
	}

	@Test
	public void scopesAndTheirExclusionsAreChecked() throws Exception {
		ScopeSet set = store.addScopeSet("lab");
		assertCode(ModelApiException.DUPLICATE_SCOPE_SET, () -> store.addScopeSet("lab"));
		// A reversed range, an exclusion outside its range, and an exclusion on a single address
		// are each refused with the general code rather than a specific one.
		assertCode(ModelApiException.UNSPECIFIED, () -> store.addScopeElement(set.getPid(), range("10.0.0.9", "10.0.0.1")));
		assertCode(ModelApiException.UNSPECIFIED, () -> store.addScopeElement(set.getPid(), range("10.0.0.1", "10.0.0.9"),
				Collections.singletonList(address("10.0.1.1"))));
		assertCode(ModelApiException.UNSPECIFIED, () -> store.addScopeElement(set.getPid(), address("10.0.0.1"),
				Collections.singletonList(address("10.0.0.1"))));
		store.addScopeElement(set.getPid(), range("10.0.0.1", "10.0.0.9"), Collections.singletonList(address("10.0.0.5")));
		// The same range again in the same set is a duplicate, even without its exclusion.
		assertCode(ModelApiException.DUPLICATE_SCOPE, () -> store.addScopeElement(set.getPid(), range("10.0.0.1", "10.0.0.9")));
		assertCode(ModelApiException.UNKNOWN_SCOPE, () -> store.addScopeElement("no-such-set", address("10.0.0.1")));
		ScopeSet other = store.addScopeSet("other");
		// The same range in a different set is accepted, so the duplicate check works per set.
		store.addScopeElement(other.getPid(), range("10.0.0.1", "10.0.0.9"));
		ScopeElement stored = store.getScopeSet("lab").getScopeElements().get(0);
		assertEquals("10.0.0.5", stored.getExclusions().get(0).toExternalForm());
		assertEquals(8, store.getScopeSet(set.getPid()).getScopeSetCount());
		List<String> moving = Collections.singletonList(stored.getPid());
		// The target set already holds the same range, so the move is refused as a duplicate.
		assertCode(ModelApiException.DUPLICATE_SCOPE, () -> store.moveScopes(moving, set.getPid(), other.getPid()));
		assertCode(ModelApiException.UNKNOWN_SCOPE, () -> store.moveScopes(Arrays.asList("nothing"), set.getPid(), other.getPid()));
		store.deleteScopeSet(other);
		// With the clashing set deleted, moving into a new set succeeds.
		store.moveScopes(moving, set.getPid(), store.addScopeSet("third").getPid());
		// A set emptied by the move reports null elements, not an empty list.
		assertNull(store.getScopeSet("lab").getScopeElements());
		// The exclusion travels with the moved scope.
		assertEquals("10.0.0.5", store.getScopeSet("third").getScopeElements().get(0).getExclusions().get(0).toExternalForm());
	}

	@Test
	public void credentialsKeepTheirOrderThroughMovesAndDeletes() throws Exception {
		AccessEntry a = credential("a");
		credential("b");
		AccessEntry c = credential("c");
		assertEquals(Arrays.asList("1:a", "2:b", "3:c"), credentialNames());
		assertCode(ModelApiException.DUPLICATE_ACCESS_ENTRY, () -> credential("b"));

		// moving up takes the neighbour's position, which then moves down
		c.setOrder(2);
		// c moves from 3 to 2, so b, which held 2, moves down to 3.
		store.updateAccessEntry(c);
		assertEquals(Arrays.asList("1:a", "2:c", "3:b"), credentialNames());
		AccessEntry first = store.getAccessEntry(a.getPid());
		first.setOrder(3);
		// a moves from 1 to the end, and c and b each move up one place.
		store.updateAccessEntry(first);
		assertEquals(Arrays.asList("1:c", "2:b", "3:a"), credentialNames());
		// Deleting c closes the gap, so b and a are renumbered from 1.
		store.deleteAccessEntry(c);
		assertEquals(Arrays.asList("1:b", "2:a"), credentialNames());

		// an update that leaves the secret unchanged keeps it when the new value is blank
		AccessEntry edited = store.getAccessEntry(a.getPid());
		edited.setProperty("password", "");
		edited.setPasswordLastchanged(-1);
		store.updateAccessEntry(edited);
		// Looking the entry up by auth class and name finds the same record as looking it up by
		// pid.
		assertEquals("secret-a", store.getAccessEntry("com.example.auth.HostAuth", "a").getProperty("password", null));
	}

	@Test
	public void runsGetUniqueIdsAndArePagedFromPositionOne() throws Exception {
		List<String> ids = new ArrayList<>();
		for (int i = 0; i < 3; i++) {
			DiscoveryRun run = store.startRun("run" + i, "TSA Discovery", "user", "server");
			assertTrue(run.getRunId(), run.getRunId().matches("\\d{14}"));
			ids.add(run.getRunId());
		}
		// Three runs started in quick succession still get three different 14-digit ids.
		assertEquals(3, ids.stream().distinct().count());
		store.addSensorLog(ids.get(0), "PingSensor", "192.0.2.1", "failed", "no answer");
		store.endRun(ids.get(0), DiscoveryRun.TERMINATION_NORMAL);
		ResultsProperties page = new ResultsProperties();
		// Position 2 with a fetch size of 1 returns run1, the second run started, so positions
		// count from one.
		page.setPosition(2);
		page.setFetchSize(1);
		assertEquals("run1", store.getDiscoveryRuns(null, page).get(0).getDisplayName());
		DiscoveryRun ended = store.getDiscoveryRun(ids.get(0));
		assertEquals(DiscoveryRun.STATUS_COMPLETE, ended.getStatus());
		// The listing gives the log's pid, and the text is fetched separately by that pid.
		String logPid = store.getDiscoveryRunSensorLogs(null, ids.get(0), null).get(0).getPid();
		assertEquals("no answer", store.getDiscoveryRunSensorLogText(logPid));
		// The true flag also removes the run's sensor logs, as the empty listing below shows.
		assertTrue(store.deleteDiscoveryRun(ended.getPid(), true));
		assertTrue(store.getDiscoveryRunSensorLogs(null, ids.get(0), null).isEmpty());
	}

	@Test
	public void objectsNotSeenForTheRetentionDaysAreArchived() throws Exception {
		InventoryObject system = new InventoryObject();
		system.setClassName("LinuxComputerSystem");
		system.setName("web01");
		system.getProperties().put("contextIp", "192.0.2.3");
		store.recordInventoryObject(system);
		InventoryObject again = new InventoryObject();
		again.setClassName("UnknownIpAddress");
		again.setName("192.0.2.3");
		again.getProperties().put("contextIp", "192.0.2.3");
		store.recordInventoryObject(again);
		// Counts come back in the order of the category names asked for: 0 under linux_systems and
		// 1 under unknown_ips.
		assertEquals(Arrays.asList(0, 1), store.getInventoryCounts(null, Arrays.asList("linux_systems", "unknown_ips")));

		// Objects recorded moments ago are younger than one day, so nothing is archived.
		store.deleteCDMObjectsExceedingAge(1, null, null);
		assertTrue(store.getInventoryCleanupArchives(null, null).isEmpty());
		// An age of -1 with a class filter archives the UnknownIpAddress object. The archive keeps
		// the removed object's properties, and both counts drop to 0.
		store.deleteCDMObjectsExceedingAge(-1, new String[] { "UnknownIpAddress" }, null);
		InventoryCleanupArchive archive = store.getInventoryCleanupArchives(null, null).get(0);
		assertEquals("192.0.2.3", archive.getRemovedObjects().get(0).getProperties().get("contextIp"));
		assertEquals(Arrays.asList(0, 0), store.getInventoryCounts(null, Arrays.asList("linux_systems", "unknown_ips")));
	}
}
