/*
 * Exercises the v2 credential handlers against the running program: creation and its validation
 * messages, display, update, reordering and deletion of host and SNMP credentials. It also covers
 * credential tests run by the discovery server, and SSH-key credentials limited to a scope set.
 * The plain handlers report a duplicate name as a system message, while the HMC handlers report it
 * as a field error under name. post() builds the URL for the POST commands, and indexOf() finds a
 * credential's position in a listing. key() creates a passphrase-protected PEM key that upload()
 * sends as a multipart form. Tests that reach the discovery server call devices() before their
 * first request.
 */
package com.ibm.servicestation.web.ui.controllers.v2;

import static com.ibm.servicestation.web.ui.controllers.v2.DiscoveryFixture.devices;
import static com.ibm.servicestation.web.ui.controllers.v2.DiscoveryFixture.message;
import static com.ibm.servicestation.web.ui.controllers.v2.DiscoveryFixture.ok;
import static com.ibm.servicestation.web.ui.controllers.v2.DiscoveryFixture.okMessage;
import static com.ibm.servicestation.web.ui.controllers.v2.DiscoveryFixture.scopeSetPid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.servicestation.launcher.Program;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONObject;
import org.junit.Test;

/**
 * Credentials through the v2 handlers: kept in the model store in the order discovery tries
 * them, tested by the discovery-server stand-in, SSH keys saved for their scope set.
 */
public class CredentialsJobsTest {

	private static final String HOST_AUTH = "com.collation.platform.security.auth.HostAuth";

	/**
	 * Only POST commands of /v2/credentials go through this helper; GET requests and the HMC
	 * handlers call p.v2 directly.
	 */
	private static JSONObject post(Program p, String command, String... params) throws Exception {
		return p.v2("POST", "/v2/credentials/" + command, params);
	}

	/**
	 * Returns the position of the first credential with that name, or -1 when none matches, so
	 * comparing two positions shows the order in which discovery tries them.
	 */
	private static int indexOf(JSONArray credentials, String name) throws Exception {
		for (int i = 0; i < credentials.size(); i++) {
			if (name.equals(credentials.getJSONObject(i).getString("name"))) {
				return i;
			}
		}
		return -1;
	}

	@Test
	public void credentialsAreCreatedShownUpdatedMovedAndDeleted() throws Exception {
		Program p = Program.administrator();
		String a = ok(post(p, "postCredential", "name", "tstc-a", "CredentialType", "HostAuth", "ClassName", HOST_AUTH, "RestrictionType",
				"none", "HostAuth_username", "root", "HostAuth_password", "pw1", "HostAuth_password_confirm", "pw1", "HostAuth_authtype",
				"authType_password")).getJSONObject("credential").getString("pid");
		String b = ok(post(p, "postCredential", "name", "tstc-b", "CredentialType", "SnmpAuth", "ClassName",
				"com.collation.platform.security.auth.SnmpAuth", "SnmpAuth_communitystring", "public")).getJSONObject("credential")
						.getString("pid");
		// A second credential named tstc-a is refused by its name even though its other fields
		// differ.
		assertEquals("A credential with this name already exists.", message(post(p, "postCredential", "name", "tstc-a", "CredentialType",
				"HostAuth", "ClassName", HOST_AUTH, "HostAuth_username", "x")));
		// Without a name, the handler answers that the request has no data rather than listing
		// field errors.
		assertEquals("The request has no data.", message(post(p, "postCredential", "CredentialType", "HostAuth", "ClassName", HOST_AUTH)));
		// A password and confirmation that differ give a failed answer whose payload carries field
		// errors.
		assertTrue(payloadHasErrors(post(p, "postCredential", "name", "tstc-c", "CredentialType", "HostAuth", "ClassName", HOST_AUTH,
				"HostAuth_password", "x", "HostAuth_password_confirm", "y")));

		JSONObject shown = ok(p.v2("GET", "/v2/credentials/getCredential", "pid", a)).getJSONObject("credential");
		assertEquals("root", shown.getString("userName"));
		assertEquals("pw1", shown.getJSONObject("properties").getString("password"));
		// The rename to tstc-a2 and the new user name admin are sent with empty password fields;
		// the read-back below checks only the name and the user name.
		ok(post(p, "putCredential", "pid", a, "name", "tstc-a2", "CredentialType", "HostAuth", "ClassName", HOST_AUTH,
				"HostAuth_username", "admin", "HostAuth_password", "", "HostAuth_password_confirm", "", "HostAuth_authtype",
				"authType_password"));
		shown = ok(p.v2("GET", "/v2/credentials/getCredential", "pid", a)).getJSONObject("credential");
		assertEquals("tstc-a2", shown.getString("name"));
		assertEquals("admin", shown.getString("userName"));

		JSONArray list = ok(p.v2("GET", "/v2/credentials/getCredentials")).getJSONArray("credentials");
		// tstc-a was created before tstc-b, so it is expected earlier in the list.
		assertTrue(indexOf(list, "tstc-a2") < indexOf(list, "tstc-b"));
		// An offset of -1 moves tstc-b one place earlier: with tstc-a2 at 4 and tstc-b at 5,
		// tstc-b becomes 4 and tstc-a2 becomes 5, which is what the next check expects.
		assertEquals("The credential tstc-b was moved.", okMessage(post(p, "ajaxMoveCredential", "pid", b, "offset", "-1")));
		list = ok(p.v2("GET", "/v2/credentials/getCredentials")).getJSONArray("credentials");
		assertEquals(indexOf(list, "tstc-b") + 1, indexOf(list, "tstc-a2"));

		assertEquals("The credential tstc-a2 was deleted.", okMessage(post(p, "deleteCredential", "pid", a)));
		assertEquals("The credential tstc-b was deleted.", okMessage(post(p, "deleteCredential", "pid", b)));
		// A second delete of the same pid finds nothing and answers with the not-found message.
		assertEquals("The credential was not found.", message(post(p, "deleteCredential", "pid", b)));
	}

	/**
	 * True only for a failed answer whose payload holds field errors, the shape that validation
	 * failures take, unlike the failures read through message().
	 */
	private static boolean payloadHasErrors(JSONObject answer) throws Exception {
		return !answer.getBoolean("success") && answer.getJSONObject("payload").has("errors");
	}

	@Test
	public void credentialTestsAskTheDiscoveryServer() throws Exception {
		devices();
		Program p = Program.administrator();
		// Parameters as name/value pairs: index 9 holds the address and index 13 the password,
		// which the next calls replace in place.
		String[] host = { "testCredential", "true", "name", "t", "CredentialType", "HostAuth", "ClassName", HOST_AUTH, "ipAddress",
				"192.0.2.3", "HostAuth_username", "root", "HostAuth_password", "secret", "HostAuth_authtype", "authType_password" };
		assertEquals("The credential was tested successfully.", okMessage(p.v2("GET", "/v2/credentials/ajaxTestCredential", host)));
		// Replacing "secret" with a wrong password turns the answer into the
		// user-name-and-password failure.
		host[13] = "wrong";
		assertEquals("The credential test failed. Check the user name and password.",
				message(p.v2("GET", "/v2/credentials/ajaxTestCredential", host)));
		// With the address changed to a name that is expected not to resolve, the answer asks for
		// a valid address or host name, even though the wrong password at index 13 is still set.
		host[9] = "no-such-host.invalid";
		assertEquals("Enter a valid IP address or host name.", message(p.v2("GET", "/v2/credentials/ajaxTestCredential", host)));
		// An SNMP credential is tested with only its community string and an address.
		assertEquals("The credential was tested successfully.", okMessage(p.v2("GET", "/v2/credentials/ajaxTestCredential",
				"testCredential", "true", "name", "s", "CredentialType", "SnmpAuth", "ClassName", "com.collation.platform.security.auth.SnmpAuth",
				"ipAddress", "198.51.100.9", "SnmpAuth_communitystring", "public")));
	}

	@Test
	public void sshKeysAreCheckedAgainstTheirPassphraseAndKeptForTheScopeSet() throws Exception {
		Program p = Program.administrator();
		// The key credentials are limited to this new scope set, whose hasSSHKey flag tells
		// whether a key is stored for it.
		String set = ok(p.v2("POST", "/v2/scopesets/ajaxCreate", "name", "tstc-keys")).getString("pid");
		// ssh-keygen writes PEM as ASCII text, so decoding it as ISO-8859-1 here and encoding it
		// as UTF-8 in upload() gives back the same bytes.
		String pem = new String(key("right-phrase"), StandardCharsets.ISO_8859_1);

		// The passphrase sent in the password fields must unlock the key; with the wrong one, the
		// set still shows no key afterwards.
		assertEquals("The passphrase does not unlock the SSH key.", message(upload(p, "tstc-key", set, pem, "wrong-phrase")));
		assertFalse(hasKey(p, "tstc-keys"));
		String pid = ok(upload(p, "tstc-key", set, pem, "right-phrase")).getJSONObject("credential").getString("pid");
		assertTrue(hasKey(p, "tstc-keys"));
		// a key credential whose store fails (a duplicate name) leaves the set's other key credential
		String dup = ok(post(p, "postCredential", "name", "tstc-dup", "CredentialType", "HostAuth", "ClassName", HOST_AUTH,
				"HostAuth_username", "u")).getJSONObject("credential").getString("pid");
		// Uploading a key under tstc-dup, a name already taken by a password credential, fails on
		// the name.
		assertEquals("A credential with this name already exists.", message(upload(p, "tstc-dup", set, pem, "right-phrase")));
		// The earlier key credential still opens after that failed store.
		ok(p.v2("GET", "/v2/credentials/getCredential", "pid", pid));
		ok(post(p, "deleteCredential", "pid", dup));
		ok(post(p, "deleteCredential", "pid", pid));
		// Deleting the set's one stored key credential clears its hasSSHKey flag.
		assertFalse(hasKey(p, "tstc-keys"));
		ok(p.v2("POST", "/v2/scopesets/ajaxDelete/" + set));
	}

	private static boolean hasKey(Program p, String set) throws Exception {
		// Looks the scope set up by its name, not by its pid.
		return ok(p.v2("GET", "/v2/scopesets/getScopeSet", "name", set)).getJSONObject("scopeSet").getBoolean("hasSSHKey");
	}

	/** @return a new RSA key in PEM form with that passphrase */
	private static byte[] key(String passphrase) throws Exception {
		// A new temporary directory for each call gives every key its own id_rsa path.
		File key = new File(Files.createTempDirectory("key").toFile(), "id_rsa");
		// -m PEM selects the PEM format, -N sets the passphrase (an empty one gives an unencrypted
		// key), -b 2048 sets the RSA size and -q silences the output.
		Process keygen = new ProcessBuilder("ssh-keygen", "-q", "-t", "rsa", "-b", "2048", "-m", "PEM", "-N", passphrase, "-f",
				key.getPath()).start();
		// Exit code 0 is required before the key file is read.
		assertEquals(0, keygen.waitFor());
		return Files.readAllBytes(key.toPath());
	}

	private static JSONObject upload(Program p, String name, String set, String pem, String passphrase) throws Exception {
		// The key goes as a file part named HostAuth_sshKey@0 and the passphrase in both password
		// fields; RestrictionType limit with scopename ties the credential to the scope set.
		HttpResponse<String> res = p.multipart("/v2/credentials/postCredential", "name", name,
				"CredentialType", "HostAuth", "ClassName", HOST_AUTH, "RestrictionType", "limit", "scopename", set, "HostAuth_username", "root",
				"HostAuth_password", passphrase, "HostAuth_password_confirm", passphrase, "HostAuth_authtype", "authType_pki",
				"HostAuth_sshKey@0", pem.getBytes(StandardCharsets.UTF_8));
		// The status is checked first, with the body as the failure text, so an answer that is not
		// JSON fails here rather than in the parser below.
		assertEquals(res.body(), 200, res.statusCode());
		return new JSONObject(res.body());
	}

	@Test
	public void dynamicScopeSetCredentialsAreCreatedTestedUpdatedAndDeleted() throws Exception {
		devices();
		Program p = Program.administrator();
		// Creating the HMC scope set tstch also makes scope sets whose names extend it, such as
		// tstch_AIX_HMCCrt_, which is looked up next.
		ok(p.v2("POST", "/v2/scopesetshmc/ajaxCreate", "name", "tstch", "aaddr", "192.0.2.50", "HostAuth_name", "hmcadmin",
				"HostAuth_username", "hscroot", "HostAuth_password", "abc123", "HostAuth_password_confirm", "abc123", "HostAuth_authtype",
				"authType_password"));
		String aix = scopeSetPid(p, "tstch_AIX_HMCCrt_");
		ok(p.v2("POST", "/v2/credentialshmc/postCredential", "name", "lpar", "ClassName", HOST_AUTH, "credentialOsName", "_AIX",
				"dynamicScopeSetName", "tstch", "scopename", aix, "HostAuth_username", "root", "HostAuth_password", "aixpw",
				"HostAuth_password_confirm", "aixpw", "HostAuth_authtype", "authType_password"));
		// Same name in the same scope set: this handler reports the duplicate as a field error
		// under name.
		JSONObject duplicate = p.v2("POST", "/v2/credentialshmc/postCredential", "name", "lpar", "ClassName",
				HOST_AUTH, "credentialOsName", "_AIX", "dynamicScopeSetName", "tstch", "scopename", aix, "HostAuth_username", "root",
				"HostAuth_password", "x", "HostAuth_authtype", "authType_password");
		assertTrue(payloadHasErrors(duplicate));
		assertEquals("A credential with this name already exists.", duplicate.getJSONObject("payload").getJSONObject("errors").getString("name"));
		JSONArray hmcCredentials = ok(p.v2("GET", "/v2/credentials/getCredentials", "filter", "HMC")).getJSONArray("credentials");
		// The stored name is the given name, then "_SCOPESET_", then the scope set's name: lpar in
		// tstch_AIX_HMCCrt_ becomes lpar_SCOPESET_tstch_AIX_HMCCrt_.
		String lpar = hmcCredentials.getJSONObject(indexOf(hmcCredentials, "lpar_SCOPESET_tstch_AIX_HMCCrt_")).getString("pid");
		assertEquals("The credential was tested successfully.", okMessage(p.v2("POST", "/v2/credentialshmc/ajaxTestCredential",
				"ipAddress", "192.0.2.51", "HostAuth_username", "root", "HostAuth_password", "aixpw", "HostAuth_authtype", "authType_password")));
		// The update sends the full stored name back together with a new user name and password.
		ok(p.v2("POST", "/v2/credentialshmc/putCredential", "pid", lpar, "name", "lpar_SCOPESET_tstch_AIX_HMCCrt_", "scopename", aix,
				"HostAuth_username", "aixadmin", "HostAuth_password", "newpw", "HostAuth_authtype", "authType_password"));
		JSONObject updated = ok(p.v2("GET", "/v2/credentials/getCredential", "pid", lpar)).getJSONObject("credential");
		assertEquals("aixadmin", updated.getString("userName"));
		// Only checks that the old password is no longer the one shown.
		assertNotEquals("aixpw", updated.getJSONObject("properties").getString("password"));
		ok(p.v2("POST", "/v2/credentialshmc/deleteCredential", "pid", lpar));
		// After the delete, one credential remains under the HMC filter.
		assertEquals(1, ok(p.v2("GET", "/v2/credentials/getCredentials", "filter", "HMC")).getJSONArray("credentials").size());
		// a key without a passphrase, sent without the password fields
		ok(new JSONObject(p.multipart("/v2/credentialshmc/postCredential", "name", "lparkey", "ClassName", HOST_AUTH, "credentialOsName",
				"_AIX", "dynamicScopeSetName", "tstch", "scopename", aix, "HostAuth_username", "root", "HostAuth_authtype", "authType_pki",
				"HostAuth_sshKey@0", key("")).body()));
		// The base scope set of tstch is looked up under tstch_HMCCrt_ and deleted last.
		ok(p.v2("POST", "/v2/scopesetshmc/ajaxDelete/" + scopeSetPid(p, "tstch_HMCCrt_")));
	}
}
