package com.ibm.servicestation.ssl;

import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.ssl.ICertificateInfo.CertificateType;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.lang.invoke.MethodHandles;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

/**
 * The HTTPS server certificate of the appliance, kept in the web server's key store in
 * {@value #KEYSTORE_DIR}:
 * <ul>
 * <li>{@code key.jks}: the installed key and certificate chain (alias {@code default}) with the trusted
 * certificates that came with it; {@code key.properties} records where the certificate came from. The web server
 * reads the store when it starts, so a certificate installed later is pending until the next start.</li>
 * <li>{@code customcert.jks} (password and alias {@code customcert}): the key of the last certificate signing
 * request, whose request is {@code tsa.csr}.</li>
 * <li>{@code tmpcustomCert.jks}: the request's key store while the certificate authority's answer is imported into
 * it: first the CA certificates, then the signed certificate, after which the store is installed.</li>
 * </ul>
 * Registered as the {@link ISslServerCertificate} service; on activation it creates the appliance's default
 * self-signed certificate when there is none.
 */
public class SslServerCertificate implements ISslServerCertificate {

	private static final Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	/** The folder of the web server's key stores. */
	public static final String KEYSTORE_DIR = "/opt/ibm/servicestation/keystore"; //$NON-NLS-1$

	private static final String SERVER_KEYSTORE = "key.jks"; //$NON-NLS-1$
	private static final String SERVER_INFO = "key.properties"; //$NON-NLS-1$
	private static final String SERVER_ALIAS = "default"; //$NON-NLS-1$
	private static final char[] SERVER_PASSWORD = "servicestation".toCharArray(); //$NON-NLS-1$
	private static final String TYPE_KEY = "type"; //$NON-NLS-1$

	private static final String REQUEST_KEYSTORE = "customcert.jks"; //$NON-NLS-1$
	private static final String REQUEST_ALIAS = "customcert"; //$NON-NLS-1$
	private static final char[] REQUEST_PASSWORD = "customcert".toCharArray(); //$NON-NLS-1$
	private static final String WORK_KEYSTORE = "tmpcustomCert.jks"; //$NON-NLS-1$
	private static final String CSR_FILE = "tsa.csr"; //$NON-NLS-1$

	private static final String KEY_ALGORITHM = "RSA"; //$NON-NLS-1$
	private static final int KEY_SIZE = 2048;
	private static final String SIGNATURE_ALGORITHM = "SHA256withRSA"; //$NON-NLS-1$
	private static final String STORE_TYPE = "JKS"; //$NON-NLS-1$

	/** Validity of the certificates the appliance signs itself. */
	private static final int SELF_SIGNED_DAYS = 730;

	private static final long DAY = 24L * 60 * 60 * 1000;

	private final File dir;

	/** Fingerprint of the certificate the web server started with, null if it had none. */
	private String startFingerprint;

	/**
	 * The service over the web server's key store folder.
	 */
	public SslServerCertificate() {
		this(new File(KEYSTORE_DIR));
	}

	/**
	 * @param dir the folder of the key stores
	 */
	public SslServerCertificate(File dir) {
		this.dir = dir;
	}

	/**
	 * DS activation, done when the web server starts: creates the default certificate when none is installed and
	 * notes the installed one.
	 */
	protected void activate() {
		// Failures are logged, not thrown, so activation completes. startFingerprint then stays
		// null, and any certificate read later counts as pending.
		try {
			if (!new File(dir, SERVER_KEYSTORE).isFile()) {
				KeyPair keys = newKeyPair();
				X500Name subject = new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.CN, hostName()).build();
				install(keys.getPrivate(), new Certificate[] { selfSigned(keys, subject, SELF_SIGNED_DAYS, true) },
						Collections.emptyList(), CertificateType.DEFAULT);
				logger.info("Default server certificate created in " + dir); //$NON-NLS-1$
			}
			// Taken after a default certificate is created, so that certificate does not count as
			// pending.
			startFingerprint = fingerprint(installedCertificate());
		} catch (IOException | GeneralSecurityException e) {
			logger.error("Cannot set up the server certificate in " + dir, e); //$NON-NLS-1$
		}
	}

	@Override
	public ICertificateInfo getCertificateInfo() {
		try {
			X509Certificate cert = installedCertificate();
			return (cert == null) ? null : new CertificateInfo(installedType(), cert);
		} catch (IOException | GeneralSecurityException e) {
			logger.error("Cannot read the server certificate", e); //$NON-NLS-1$
			return null;
		}
	}

	@Override
	public boolean isNewCertificatePending() {
		try {
			String now = fingerprint(installedCertificate());
			// Pending when the store holds a certificate other than the one noted at start. No
			// store, or no entry under the alias, means not pending.
			return now != null && !now.equals(startFingerprint);
		} catch (IOException | GeneralSecurityException e) {
			logger.error("Cannot read the server certificate", e); //$NON-NLS-1$
			return false;
		}
	}

	/**
	 * Replaces key.jks entirely, which drops the trusted certificates an imported certificate came
	 * with.
	 */
	@Override
	public synchronized void generateCertificate() throws IOException, GeneralSecurityException {
		KeyPair keys = newKeyPair();
		X500Name subject = new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.CN, hostName()).build();
		install(keys.getPrivate(), new Certificate[] { selfSigned(keys, subject, SELF_SIGNED_DAYS, true) },
				Collections.emptyList(), CertificateType.SELF_SIGNED);
		logger.info("New self-signed server certificate for " + subject); //$NON-NLS-1$
	}

	@Override
	public synchronized byte[] generateCSR(String commonName, String organizationalUnit, String organization,
			String city, String state, String country, String duration) throws IOException, GeneralSecurityException {
		X500NameBuilder nb = new X500NameBuilder(BCStyle.INSTANCE);
		addRdn(nb, BCStyle.CN, commonName);
		addRdn(nb, BCStyle.OU, organizationalUnit);
		addRdn(nb, BCStyle.O, organization);
		addRdn(nb, BCStyle.L, city);
		addRdn(nb, BCStyle.ST, state);
		addRdn(nb, BCStyle.C, country);
		X500Name subject = nb.build();
		// A blank duration gives 730 days. Text that is not an integer throws
		// NumberFormatException, which is not among the declared exceptions.
		int days = (duration == null || duration.trim().isEmpty()) ? SELF_SIGNED_DAYS : Integer.parseInt(duration.trim());
		KeyPair keys = newKeyPair();

		// The request's key waits in its own store, under a self-signed certificate for the requested time,
		// until the signed certificate comes back.
		KeyStore ks = KeyStore.getInstance(STORE_TYPE);
		// load(null, null) creates an empty store; a KeyStore must be loaded before entries can be
		// set.
		ks.load(null, null);
		// A JKS key entry needs a certificate chain, so the key is held under a self-signed
		// placeholder without the server's alternative name. Math.max turns a duration of 0 or
		// less into one day.
		ks.setKeyEntry(REQUEST_ALIAS, keys.getPrivate(), REQUEST_PASSWORD,
				new Certificate[] { selfSigned(keys, subject, Math.max(days, 1), false) });
		Files.createDirectories(dir.toPath());
		store(ks, new File(dir, REQUEST_KEYSTORE), REQUEST_PASSWORD);
		// A new request replaces the key, so any half-imported answer to the previous request is
		// discarded.
		Files.deleteIfExists(new File(dir, WORK_KEYSTORE).toPath());

		PKCS10CertificationRequest csr;
		try {
			// The request is signed with its own key, so the certificate authority can check that
			// the requester holds the key.
			csr = new JcaPKCS10CertificationRequestBuilder(subject, keys.getPublic())
					.build(new JcaContentSignerBuilder(SIGNATURE_ALGORITHM).build(keys.getPrivate()));
		} catch (OperatorCreationException e) {
			throw new GeneralSecurityException(e.getMessage(), e);
		}
		StringWriter pem = new StringWriter();
		try (JcaPEMWriter w = new JcaPEMWriter(pem)) {
			w.writeObject(csr);
		}
		// PEM is plain ASCII text.
		byte[] bytes = pem.toString().getBytes(StandardCharsets.US_ASCII);
		Files.write(new File(dir, CSR_FILE).toPath(), bytes);
		logger.info("Certificate signing request for " + subject + " written to " + new File(dir, CSR_FILE)); //$NON-NLS-1$ //$NON-NLS-2$
		return bytes;
	}

	/**
	 * Adds a certificate of the certificate authority's answer to the signing request's key store: a CA
	 * certificate as a trusted entry; the signed certificate (one that is no CA) as the certificate of the
	 * request's key, with its chain up to a root among the CA certificates imported before it.
	 */
	@Override
	public synchronized void importCACertificate(String alias, File certificateFile) throws IOException, KeyStoreException {
		X509Certificate cert = readCertificate(certificateFile);
		File work = new File(dir, WORK_KEYSTORE);
		// The first certificate of an answer copies the request's store; later ones add to that
		// copy. That is why the CA certificates must come before the signed certificate.
		if (!work.isFile()) {
			File request = new File(dir, REQUEST_KEYSTORE);
			if (!request.isFile()) {
				throw new KeyStoreException("There is no certificate signing request."); //$NON-NLS-1$
			}
			Files.copy(request.toPath(), work.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		try {
			checkValid(cert);
			KeyStore ks = load(work, REQUEST_PASSWORD);
			// getBasicConstraints() is -1 for a certificate that is not a CA, and 0 or more (its
			// path length) for a CA.
			if (cert.getBasicConstraints() >= 0) {
				ks.setCertificateEntry(alias, cert);
			} else {
				Certificate requested = ks.getCertificate(REQUEST_ALIAS);
				// The signed certificate is matched to the request by public key; its subject may
				// differ from the requested one.
				if (requested == null || !requested.getPublicKey().equals(cert.getPublicKey())) {
					throw new KeyStoreException("The certificate " + cert.getSubjectX500Principal() //$NON-NLS-1$
							+ " does not belong to the key of the certificate signing request."); //$NON-NLS-1$
				}
				List<X509Certificate> cas = new ArrayList<>();
				for (String a : Collections.list(ks.aliases())) {
					if (ks.isCertificateEntry(a)) {
						cas.add((X509Certificate) ks.getCertificate(a));
					}
				}
				Key key = ks.getKey(REQUEST_ALIAS, REQUEST_PASSWORD);
				// Replaces the placeholder with the real chain. When the CA certificates imported
				// so far do not reach a root, buildChain throws and the work store stays
				// unchanged.
				ks.setKeyEntry(REQUEST_ALIAS, key, REQUEST_PASSWORD, buildChain(cert, cas));
			}
			// Only the work store is written; installing it as the server certificate happens
			// elsewhere.
			store(ks, work, REQUEST_PASSWORD);
		} catch (GeneralSecurityException e) {
			// Other security failures are wrapped so callers see only the declared
			// KeyStoreException.
			throw (e instanceof KeyStoreException) ? (KeyStoreException) e : new KeyStoreException(e.getMessage(), e);
		}
	}

	/**
	 * Installs the key entry of a key store (JKS or PKCS #12) with its certificate chain and the trusted
	 * certificates that come with it. The key must be protected by the store's password, its certificate must be
	 * valid and the chain must reach a root.
	 */
	@Override
	public synchronized void importCertificate(InputStream in, String password) throws IOException, KeyStoreException {
		// A null password opens the store with an empty one.
		char[] pw = (password == null) ? new char[0] : password.toCharArray();
		// The stream is read to its end but not closed here.
		KeyStore ks = loadAnyType(in.readAllBytes(), pw);
		try {
			String keyAlias = null;
			List<X509Certificate> trusted = new ArrayList<>();
			for (String a : Collections.list(ks.aliases())) {
				// Only the first key entry with a chain is installed; other key entries are
				// ignored, in the store's own alias order.
				if (ks.isKeyEntry(a) && keyAlias == null && ks.getCertificateChain(a) != null) {
					keyAlias = a;
				} else if (ks.isCertificateEntry(a)) {
					trusted.add((X509Certificate) ks.getCertificate(a));
				}
			}
			if (keyAlias == null) {
				throw new KeyStoreException("The key store holds no key with a certificate."); //$NON-NLS-1$
			}
			// The key must be protected by the store's own password.
			Key key = ks.getKey(keyAlias, pw);
			if (!(key instanceof PrivateKey)) {
				throw new KeyStoreException("The key " + keyAlias + " is no private key."); //$NON-NLS-1$ //$NON-NLS-2$
			}
			Certificate[] chain = ks.getCertificateChain(keyAlias);
			// The first element of a key entry's chain is the key's own certificate.
			X509Certificate leaf = (X509Certificate) chain[0];
			checkValid(leaf);
			// A store can pair a key with a certificate of another key, so the pair is checked
			// with a real signature.
			if (!belongTogether((PrivateKey) key, leaf)) {
				throw new KeyStoreException("The certificate does not belong to the key."); //$NON-NLS-1$
			}
			// Both the store's chain and its trusted entries may complete the chain. Only the
			// trusted entries are installed as trusted certificates.
			List<X509Certificate> cas = new ArrayList<>(trusted);
			for (int i = 1; i < chain.length; i++) {
				cas.add((X509Certificate) chain[i]);
			}
			install((PrivateKey) key, buildChain(leaf, cas), trusted, CertificateType.CUSTOM);
			logger.info("Server certificate " + leaf.getSubjectX500Principal() + " imported."); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (GeneralSecurityException e) {
			throw (e instanceof KeyStoreException) ? (KeyStoreException) e : new KeyStoreException(e.getMessage(), e);
		}
	}

	/**
	 * Orders a certificate's chain: from the certificate, each next one the issuer that signed the one before,
	 * ending at a self-signed root.
	 *
	 * @param leaf the certificate
	 * @param candidates the certificates that may issue it or one another
	 * @return the chain, starting with the certificate
	 * @throws KeyStoreException if the chain does not reach a root
	 */
	static Certificate[] buildChain(X509Certificate leaf, List<X509Certificate> candidates) throws KeyStoreException {
		List<Certificate> chain = new ArrayList<>();
		X509Certificate current = leaf;
		chain.add(current);
		// Stops at a self-signed root; a self-signed leaf gives a chain of one.
		while (!isSelfSigned(current)) {
			X509Certificate issuer = null;
			for (X509Certificate c : candidates) {
				// Two CAs can share a name, so the signature must verify as well. chain.contains
				// stops a loop between cross-signed certificates.
				if (c.getSubjectX500Principal().equals(current.getIssuerX500Principal()) && !chain.contains(c)
						&& signedBy(current, c)) {
					issuer = c;
					break;
				}
			}
			if (issuer == null) {
				throw new KeyStoreException("The certificate authority chain of " + leaf.getSubjectX500Principal() //$NON-NLS-1$
						+ " is incomplete: the issuer " + current.getIssuerX500Principal() + " is missing."); //$NON-NLS-1$ //$NON-NLS-2$
			}
			// Each issuer on the path must be valid now, not only the leaf.
			checkValid(issuer);
			chain.add(issuer);
			current = issuer;
		}
		return chain.toArray(new Certificate[0]);
	}

	private static boolean isSelfSigned(X509Certificate c) {
		// A CA that names itself as issuer but was signed by another key is not taken as a root.
		return c.getSubjectX500Principal().equals(c.getIssuerX500Principal()) && signedBy(c, c);
	}

	private static boolean signedBy(X509Certificate c, X509Certificate issuer) {
		try {
			// Any failure, an unsupported algorithm included, counts as not signed by that issuer.
			c.verify(issuer.getPublicKey());
			return true;
		} catch (GeneralSecurityException e) {
			return false;
		}
	}

	private static void checkValid(X509Certificate c) throws KeyStoreException {
		try {
			// Checks against the current time.
			c.checkValidity();
		} catch (CertificateException e) {
			throw new KeyStoreException("The certificate " + c.getSubjectX500Principal() + " is not valid now: " //$NON-NLS-1$ //$NON-NLS-2$
					+ e.getMessage(), e);
		}
	}

	/** A signature made with the key that the certificate's public key verifies. */
	private static boolean belongTogether(PrivateKey key, X509Certificate cert) {
		try {
			// Any data would do; the certificate's encoding is at hand.
			byte[] data = cert.getEncoded();
			// The algorithm follows the key: an RSA key gives "SHA256withRSA". EC keys need
			// "SHA256withECDSA", since the pattern would give "SHA256withEC". An algorithm without
			// a SHA-256 signature returns false and rejects the import.
			String algorithm = "EC".equals(key.getAlgorithm()) ? "SHA256withECDSA" //$NON-NLS-1$ //$NON-NLS-2$
					: "SHA256with" + key.getAlgorithm(); //$NON-NLS-1$
			Signature s = Signature.getInstance(algorithm);
			s.initSign(key);
			s.update(data);
			byte[] signature = s.sign();
			s.initVerify(cert.getPublicKey());
			s.update(data);
			return s.verify(signature);
		} catch (GeneralSecurityException e) {
			return false;
		}
	}

	private void install(PrivateKey key, Certificate[] chain, List<X509Certificate> trusted, CertificateType type)
			throws IOException, GeneralSecurityException {
		KeyStore ks = KeyStore.getInstance(STORE_TYPE);
		ks.load(null, null);
		// Every installed certificate uses alias "default" with the server password, which
		// installedCertificate reads back.
		ks.setKeyEntry(SERVER_ALIAS, key, SERVER_PASSWORD, chain);
		int n = 0;
		for (X509Certificate c : trusted) {
			// Trusted certificates become ca0, ca1, and so on, in list order.
			ks.setCertificateEntry("ca" + (n++), c); //$NON-NLS-1$
		}
		Files.createDirectories(dir.toPath());
		// The store is replaced before key.properties is written, so a failure between the two
		// leaves the new certificate recorded with the old type.
		store(ks, new File(dir, SERVER_KEYSTORE), SERVER_PASSWORD);
		Properties info = new Properties();
		info.setProperty(TYPE_KEY, type.name());
		try (OutputStream out = new FileOutputStream(new File(dir, SERVER_INFO))) {
			info.store(out, "Server certificate"); //$NON-NLS-1$
		}
	}

	private X509Certificate installedCertificate() throws IOException, GeneralSecurityException {
		File file = new File(dir, SERVER_KEYSTORE);
		if (!file.isFile()) {
			return null;
		}
		// A store without an entry under the alias also gives null.
		return (X509Certificate) load(file, SERVER_PASSWORD).getCertificate(SERVER_ALIAS);
	}

	private CertificateType installedType() {
		Properties info = new Properties();
		try (InputStream in = new FileInputStream(new File(dir, SERVER_INFO))) {
			info.load(in);
			// A missing or unreadable file, or an unknown type name, reads as DEFAULT.
			return CertificateType.valueOf(info.getProperty(TYPE_KEY, CertificateType.DEFAULT.name()));
		} catch (IOException | IllegalArgumentException e) {
			return CertificateType.DEFAULT;
		}
	}

	private static String fingerprint(X509Certificate cert) throws GeneralSecurityException {
		// SHA-256 over the DER encoding as 64 lower-case hex digits; null for no certificate.
		return (cert == null) ? null
				: HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(cert.getEncoded())); //$NON-NLS-1$
	}

	private static KeyStore load(File file, char[] password) throws IOException, GeneralSecurityException {
		KeyStore ks = KeyStore.getInstance(STORE_TYPE);
		try (InputStream in = new FileInputStream(file)) {
			ks.load(in, password);
		}
		return ks;
	}

	private static KeyStore loadAnyType(byte[] bytes, char[] password) throws IOException, KeyStoreException {
		Exception first = null;
		// JKS is tried first, then PKCS12; the store loads with the first type that accepts the
		// bytes and password.
		for (String type : new String[] { STORE_TYPE, "PKCS12" }) { //$NON-NLS-1$
			try {
				KeyStore ks = KeyStore.getInstance(type);
				ks.load(new ByteArrayInputStream(bytes), password);
				return ks;
			} catch (IOException | GeneralSecurityException e) {
				if (first == null) {
					first = e;
				}
			}
		}
		// first is set here because every type failed; its message is the one reported.
		throw new KeyStoreException("The file is no key store, or the password is wrong: " + first.getMessage(), first); //$NON-NLS-1$
	}

	private static void store(KeyStore ks, File file, char[] password) throws IOException, GeneralSecurityException {
		File tmp = new File(file.getPath() + ".tmp"); //$NON-NLS-1$
		try (OutputStream out = new FileOutputStream(tmp)) {
			ks.store(out, password);
		}
		Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}

	private static X509Certificate readCertificate(File file) throws IOException, KeyStoreException {
		try (InputStream in = new FileInputStream(file)) {
			// The X.509 factory reads both DER and PEM.
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in); //$NON-NLS-1$
		} catch (CertificateException e) {
			throw new KeyStoreException("The file " + file.getName() + " holds no certificate: " + e.getMessage(), e); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	private static void addRdn(X500NameBuilder nb, org.bouncycastle.asn1.ASN1ObjectIdentifier oid, String value) {
		// Blank parts are left out of the name, and values are trimmed.
		if (value != null && !value.trim().isEmpty()) {
			nb.addRDN(oid, value.trim());
		}
	}

	private static KeyPair newKeyPair() throws GeneralSecurityException {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance(KEY_ALGORITHM);
		// 2048-bit RSA with a new SecureRandom for each pair.
		kpg.initialize(KEY_SIZE, new SecureRandom());
		return kpg.generateKeyPair();
	}

	/**
	 * @param keys the key pair
	 * @param subject subject and issuer
	 * @param days validity from now
	 * @param server true to name the host as the server's alternative name
	 * @return a certificate of the key signed by itself
	 */
	private static X509Certificate selfSigned(KeyPair keys, X500Name subject, int days, boolean server)
			throws GeneralSecurityException {
		long now = System.currentTimeMillis();
		// BigInteger(64, random) is between 0 and 2^64 - 1, so the serial is never negative.
		// Validity starts a minute back to allow for small clock differences. It ends days later,
		// for example 730 days = 63,072,000,000 ms.
		X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(subject, new BigInteger(64, new SecureRandom()),
				new Date(now - 60_000L), new Date(now + days * DAY), subject, keys.getPublic());
		try {
			// Critical basic constraints without the CA flag mark the certificate as an end
			// entity.
			b.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
			if (server) {
				// The host goes in as a DNS alternative name, which HTTPS clients match against
				// the host they connect to.
				b.addExtension(Extension.subjectAlternativeName, false,
						new GeneralNames(new GeneralName(GeneralName.dNSName, hostName())));
			}
			ContentSigner signer = new JcaContentSignerBuilder(SIGNATURE_ALGORITHM).build(keys.getPrivate());
			return new JcaX509CertificateConverter().getCertificate(b.build(signer));
		} catch (OperatorCreationException | IOException e) {
			throw new GeneralSecurityException(e.getMessage(), e);
		}
	}

	private static String hostName() {
		try {
			// When the name cannot be resolved, getCanonicalHostName returns the address as text;
			// "localhost" is used only when the local host itself cannot be determined.
			return InetAddress.getLocalHost().getCanonicalHostName();
		} catch (IOException e) {
			return "localhost"; //$NON-NLS-1$
		}
	}
}
