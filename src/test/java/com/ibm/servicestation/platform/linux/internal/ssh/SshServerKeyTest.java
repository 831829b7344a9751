/*
 * Takes the key service from the bundle context and generates a key pair with an empty passphrase.
 * It checks that the private key lies in the discovery user's SSH folder and is owned by that
 * user. It then generates a second pair with a passphrase and checks that the public key changed
 * and no backup is left. Finally it runs the sshinfo and sshkeyd console commands through the
 * administrator's REST client.
 */
package com.ibm.servicestation.platform.linux.internal.ssh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.servicestation.launcher.Program;
import com.ibm.servicestation.platform.linux.Activator;
import com.ibm.servicestation.ssh.ISshServerKey;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;
import org.osgi.framework.ServiceReference;

/**
 * The SSH key service: a generated key pair lies where the discovery user's SSH finds it, and the
 * console commands show and delete it.
 */
public class SshServerKeyTest {

	private static String console(Program p, String command) throws Exception {
		// Posts the command to the console endpoint and returns the text found under
		// payload.results.
		return p.v2("POST", "/v2/console/getCmdOutput", "command", command).getJSONObject("payload").getString("results");
	}

	@Test
	public void keyIsGeneratedShownAndDeleted() throws Exception {
		Program p = Program.administrator();
		ServiceReference<ISshServerKey> ref = Activator.getContext().getServiceReference(ISshServerKey.class);
		ISshServerKey key = Activator.getContext().getService(ref);

		key.generate("");
		Path privateKey = Paths.get("/home/taddmusr/.ssh/tsa/id_rsa");
		assertEquals(privateKey.toFile(), key.getPrivateKeyFile());
		assertTrue(key.isStored());
		assertTrue(new String(key.getPublicKey(), StandardCharsets.UTF_8).startsWith("ssh-rsa "));
		assertEquals("taddmusr", Files.getOwner(privateKey).getName());
		assertTrue(Files.readString(privateKey).contains("PRIVATE KEY"));

		// a second key replaces the first, and the backups are gone
		byte[] first = key.getPublicKey();
		key.generate("secret phrase");
		// The keys are compared as strings, because byte arrays compare by identity.
		assertFalse(new String(first).equals(new String(key.getPublicKey())));
		assertFalse(Files.exists(Paths.get("/home/tsa/id_rsa.bak")));

		assertEquals("Public key file /home/taddmusr/.ssh/tsa/id_rsa.pub exists: true\n"
				+ "Private key file /home/taddmusr/.ssh/tsa/id_rsa exists: true\n", console(p, "sshinfo"));
		// Without an argument, sshkeyd answers with its usage text. Only the yes form deletes,
		// after which isStored is false and the private key file is gone.
		assertTrue(console(p, "sshkeyd").startsWith("Usage: "));
		assertTrue(console(p, "sshkeyd yes").endsWith("The SSH key files were deleted.\n"));
		assertFalse(key.isStored());
		assertFalse(Files.exists(privateKey));
	}
}
