/*
 * Exercises the server certificate jobs. Three tests go through the v2 certificate calls of a
 * logged-in session and are skipped unless APPLIANCE_OS_INSIDE is ready. One test drives
 * SslServerCertificate directly in a temporary folder. Test certificates are built with Bouncy
 * Castle by issue, which signs a subject's public key with an issuer's private key, and pem turns
 * them into PEM text for uploads and files. Root, intermediate and leaf are linked only by
 * matching issuer and subject names. The getInfo fields serial, type, issuedBy and issuedTo show
 * what was installed.
 */
package com.ibm.servicestation.ssl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.junit.Assume.assumeTrue;
import static stubs.AdminSession.ok;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.apache.wink.json4j.JSONObject;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.junit.AfterClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.AdminSession;

/**
 * The certificate jobs on the web server's key store: a self-signed certificate, a signing request
 * answered by a certificate authority with its chain, a key store upload with the expiry warning,
 * and the chain rules of the import.
 */
public class CertificateJobsTest {

	/**
	 * Milliseconds per day, as a long so days * DAY is computed in long arithmetic. For 3650 days
	 * that is 315,360,000,000, far above the int range.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A certificate far from its expiry for the tests that follow. */
	@AfterClass
	public static void longLivedCertificate() throws Exception {
		// Runs only under the same environment check as insideStandIn, so the 30-day certificate
		// uploaded by the tests is replaced by a freshly generated one.
		if ("ready".equals(System.getenv("APPLIANCE_OS_INSIDE"))) {
			AdminSession.service(ISslServerCertificate.class).generateCertificate();
		}
	}

	private static KeyPair keys() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		// Every key pair is 2048-bit RSA, which the SHA256withRSA signer in issue needs.
		kpg.initialize(2048);
		return kpg.generateKeyPair();
	}

	/** A certificate of the key, issued by the issuer's key; a CA certificate when ca. */
	private static X509Certificate issue(String subject, PublicKey key, String issuer, PrivateKey issuerKey, int days, boolean ca)
			throws Exception {
		long now = System.currentTimeMillis();
		// The serial is the current time in milliseconds. Validity starts one minute before now
		// and ends days days later; for example, 30 days ends at now + 2,592,000,000 ms.
		JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name(issuer), BigInteger.valueOf(now),
				new Date(now - 60_000), new Date(now + days * DAY), new X500Name(subject), key);
		// Basic constraints are marked critical, and ca decides whether the certificate is a CA.
		b.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
		// Signed with the issuer's private key; for a self-signed certificate the caller passes
		// the subject's own key pair.
		return new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)));
	}

	private static String pem(Object o) throws Exception {
		StringWriter w = new StringWriter();
		// Closing the writer in try-with-resources flushes the PEM into w before it is read.
		try (JcaPEMWriter pw = new JcaPEMWriter(w)) {
			pw.writeObject(o);
		}
		return w.toString();
	}

	private static JSONObject info(AdminSession s) throws Exception {
		return ok(s.v2("/v2/certificates/getInfo"));
	}

	private static void insideStandIn() {
		// assumeTrue marks the test as skipped, not failed, when the variable is not ready.
		assumeTrue("needs the appliance-OS stand-in", "ready".equals(System.getenv("APPLIANCE_OS_INSIDE")));
	}

	@Test
	public void selfSignedCertificateIsInstalledForTheNextStart() throws Exception {
		insideStandIn();
		AdminSession s = new AdminSession();
		// The serial is read before the job so the test can see that a new certificate replaced
		// it.
		String before = info(s).getString("serial");
		JSONObject answer = s.v2("/v2/certificates/ajaxGenSelfSignCert");
		assertTrue(AdminSession.messages(answer), answer.getBoolean("success"));
		JSONObject after = info(s);
		assertNotEquals(before, after.getString("serial"));
		assertEquals("SELF_SIGNED", after.getString("type"));
		// A self-signed certificate has equal issuer and subject names.
		assertEquals(after.getString("issuedBy"), after.getString("issuedTo"));
		// The new certificate waits for the next start, which isNewCertPending reports.
		assertTrue(after.getBoolean("isNewCertPending"));
	}

	@Test
	public void answerToTheSigningRequestIsInstalledWithItsChain() throws Exception {
		insideStandIn();
		AdminSession s = new AdminSession();
		// ZZ is rejected as a state, and the error comes back per field under
		// payload.errors.state.
		JSONObject bad = s.v2("/v2/certificates/ajaxGenerateCSR", "cnInfo", "tsa.example.com", "organizationUnit", "IT", "organization",
				"Example", "city", "Springfield", "state", "ZZ", "locationCountry", "US", "duration", "365");
		assertEquals("Enter a valid state or province.", bad.getJSONObject("payload").getJSONObject("errors").getString("state"));
		ok(s.v2("/v2/certificates/ajaxGenerateCSR", "cnInfo", "tsa.example.com", "organizationUnit", "IT", "organization", "Example",
				"city", "Springfield", "state", "IL", "locationCountry", "US", "duration", "365"));
		// The CSR from the valid call is downloaded as PEM and parsed for its subject and public
		// key.
		String csrPem = s.page("/certificates/download");
		PKCS10CertificationRequest csr = (PKCS10CertificationRequest) new PEMParser(new StringReader(csrPem)).readObject();
		// The subject is built from the form fields in the order CN, OU, O, L, ST, C.
		assertEquals("CN=tsa.example.com,OU=IT,O=Example,L=Springfield,ST=IL,C=US", csr.getSubject().toString());

		KeyPair root = keys();
		KeyPair inter = keys();
		// Chain: a self-signed CA root for 3650 days, a CA intermediate signed by the root for
		// 1000 days, and a leaf signed by the intermediate over the CSR's own public key.
		X509Certificate rootCert = issue("CN=Test Root", root.getPublic(), "CN=Test Root", root.getPrivate(), 3650, true);
		X509Certificate interCert = issue("CN=Test Intermediate", inter.getPublic(), "CN=Test Root", root.getPrivate(), 1000, true);
		X509Certificate signed = issue(csr.getSubject().toString(), new JcaPKCS10CertificationRequest(csr).getPublicKey(),
				"CN=Test Intermediate", inter.getPrivate(), 365, false);
		// The root goes up as DER bytes and the intermediate and leaf as PEM, so the import is
		// expected to read both encodings.
		String answer = s.multipart("/v2/certificates/ajaxImportMultiSignCert", "rootCert", rootCert.getEncoded(), "interCert0",
				pem(interCert).getBytes(StandardCharsets.US_ASCII), "cert", pem(signed).getBytes(StandardCharsets.US_ASCII)).body();
		assertTrue(answer, new JSONObject(answer).getBoolean("success"));

		JSONObject installed = info(s);
		assertEquals("CUSTOM", installed.getString("type"));
		assertEquals("CN=Test Intermediate", installed.getString("issuedBy"));
		// The installed key store is read from disk as JKS with its store password to inspect the
		// chain under the alias default.
		KeyStore ks = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(new File(SslServerCertificate.KEYSTORE_DIR, "key.jks"))) {
			ks.load(in, "servicestation".toCharArray());
		}
		Certificate[] chain = ks.getCertificateChain("default");
		// The chain is leaf, intermediate and root, with the root last at index 2.
		assertEquals(3, chain.length);
		assertEquals(rootCert, chain[2]);
		// The temporary key store used during the import no longer exists after it succeeds.
		assertFalse(new File(SslServerCertificate.KEYSTORE_DIR, "tmpcustomCert.jks").exists());
	}

	@Test
	public void uploadedKeyStoreExpiringWithin90DaysIsWarnedAbout() throws Exception {
		insideStandIn();
		AdminSession s = new AdminSession();
		KeyPair k = keys();
		KeyStore p12 = KeyStore.getInstance("PKCS12");
		// Loading with null creates an empty PKCS12 store in memory.
		p12.load(null, null);
		// A self-signed leaf valid for 30 days, which is inside the 90-day warning window.
		p12.setKeyEntry("server", k.getPrivate(), "Upload-pw1".toCharArray(),
				new Certificate[] { issue("CN=short.example.com", k.getPublic(), "CN=short.example.com", k.getPrivate(), 30, false) });
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		p12.store(bytes, "Upload-pw1".toCharArray());

		// The same bytes with a different password cannot be opened, so the upload is refused.
		JSONObject wrong = new JSONObject(s.multipart("/v2/certificates/ajaxUploadCACert", "password", "Other-pw1", "confirmPassword",
				"Other-pw1", "file", bytes.toByteArray()).body());
		AdminSession.assertSays("The server certificate could not be uploaded.", wrong);
		ok(new JSONObject(s.multipart("/v2/certificates/ajaxUploadCACert", "password", "Upload-pw1", "confirmPassword", "Upload-pw1",
				"file", bytes.toByteArray()).body()));
		JSONObject answer = s.v2("/v2/certificates/getInfo");
		assertEquals("CN=short.example.com", ok(answer).getString("issuedTo"));
		// The certificate ends 30 days after its creation; by the time of the check slightly less
		// remains, which the message states as 29 days.
		assertTrue(AdminSession.messages(answer), AdminSession.messages(answer).contains("The server certificate expires in 29 days."));
	}

	@Test
	public void signedCertificateNeedsTheRequestKeyAndTheWholeChain() throws Exception {
		// Works on its own temporary folder, so this test needs neither a session nor the
		// environment check.
		SslServerCertificate ssl = new SslServerCertificate(tmp.getRoot());
		// Only CN, country and a 30-day duration are given, and the request is written as tsa.csr
		// in the folder.
		ssl.generateCSR("a.example.com", null, null, null, null, "US", "30");
		PKCS10CertificationRequest csr = (PKCS10CertificationRequest) new PEMParser(
				new StringReader(new String(Files.readAllBytes(new File(tmp.getRoot(), "tsa.csr").toPath()), StandardCharsets.US_ASCII)))
						.readObject();
		KeyPair root = keys();
		KeyPair inter = keys();
		File other = tmp.newFile("other.pem");
		KeyPair stranger = keys();
		// other has the right subject and is signed by the root, but carries a stranger's key, so
		// it cannot match the request's key.
		Files.write(other.toPath(), pem(issue("CN=a.example.com", stranger.getPublic(), "CN=Root", root.getPrivate(), 30, false))
				.getBytes(StandardCharsets.US_ASCII));
		File signed = tmp.newFile("signed.pem");
		// signed carries the request's key but is issued by an intermediate that is never
		// imported, so its chain is incomplete.
		Files.write(signed.toPath(), pem(issue("CN=a.example.com", new JcaPKCS10CertificationRequest(csr).getPublicKey(),
				"CN=Intermediate", inter.getPrivate(), 30, false)).getBytes(StandardCharsets.US_ASCII));
		File rootFile = tmp.newFile("root.pem");
		Files.write(rootFile.toPath(), pem(issue("CN=Root", root.getPublic(), "CN=Root", root.getPrivate(), 30, true))
				.getBytes(StandardCharsets.US_ASCII));

		// Only the root is imported before the two imports that must fail.
		ssl.importCACertificate("rootCert", rootFile);
		for (File f : new File[] { other, signed }) {
			try {
				ssl.importCACertificate("tsaCert", f);
				fail("imported " + f.getName());
			} catch (KeyStoreException expected) {
				// Each failure names its own reason: the key mismatch for other, the missing
				// issuer for signed.
				assertTrue(expected.getMessage(), expected.getMessage().contains((f == other) ? "does not belong to the key"
						: "the issuer CN=Intermediate is missing"));
			}
		}
	}
}
