package com.ibm.servicestation.discovery;

import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.model.ScopeSet;
import com.ibm.servicestation.utils.Locations;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.lang.invoke.MethodHandles;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.sec.ECPrivateKey;
import org.bouncycastle.asn1.sec.SECObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.crypto.generators.Argon2BytesGenerator;
import org.bouncycastle.crypto.params.Argon2Parameters;
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.util.OpenSSHPrivateKeyUtil;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMEncryptor;
import org.bouncycastle.openssl.jcajce.JcaMiscPEMGenerator;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JcePEMEncryptorBuilder;

/**
 * Stores the SSH private key of each scope set, for the credentials restricted to the set
 * that log in with a key. Keys are files in a folder of the workspace, one sub-folder per
 * scope set (named after its PID), readable by the owner only. Keys in PuTTY format are
 * converted to the OpenSSH (PEM) format the discovery engine reads.
 */
public final class ScopeSetSshKeyManager {

	/** Name of the folder of the workspace that holds the keys. */
	public static final String KEYS_FOLDER = "scopeSetSshKeys"; //$NON-NLS-1$

	/** Name of the private key file in the folder of a scope set. */
	public static final String PRIVATE_KEY_FILE = "id_key"; //$NON-NLS-1$

	private static final Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	private static final String PUTTY_HEADER = "PuTTY-User-Key-File-"; //$NON-NLS-1$

	private static final String ENCRYPTION_NONE = "none"; //$NON-NLS-1$
	private static final String ENCRYPTION_AES256_CBC = "aes256-cbc"; //$NON-NLS-1$

	/** Cipher used to protect a converted key that has a passphrase. */
	private static final String PEM_CIPHER = "AES-128-CBC"; //$NON-NLS-1$

	private static final int PEM_LINE_LENGTH = 70;

	/**
	 * Created lazily by provider() under its class lock. It is never registered with Security, so
	 * other code does not see it.
	 */
	private static Provider bouncyCastle;

	private ScopeSetSshKeyManager() {
		super();
	}

	/**
	 * @return the folder that holds the keys of all scope sets
	 */
	public static File getKeysFolder() {
		return new File(Locations.getWorkspace(), KEYS_FOLDER);
	}

	/**
	 * Saves the private key of a scope set, replacing the one it had. A key still in PuTTY
	 * format is converted first; when that fails it is saved as given.
	 *
	 * @param scopeSet   the scope set, with its PID
	 * @param key        the private key file content
	 * @param passphrase the passphrase of the key, null or empty when it has none
	 * @throws IOException when the scope set has no PID, the key is empty, or the file cannot be
	 *                     written
	 */
	public static void saveScopeSetSshKey(ScopeSet scopeSet, byte[] key, String passphrase) throws IOException {
		// A null folder means the scope set or its PID is missing or empty. This check comes
		// first, before the key content is looked at.
		Path folder = getScopeSetFolder(scopeSet);
		if (folder == null) {
			throw new IOException("The scope set has no PID"); //$NON-NLS-1$
		}
		if (key == null || key.length == 0) {
			throw new IOException("The SSH key is empty"); //$NON-NLS-1$
		}
		byte[] data = key;
		// A conversion failure is not fatal: only a warning is logged and the original bytes are
		// kept, so a key the converter cannot read is still stored.
		if (isPuttyKey(data)) {
			try {
				data = convertPuttyToOpenSsh(data, passphrase);
			} catch (IOException e) {
				logger.warn("PuTTY key of scope set " + scopeSet.getPid() + " saved unconverted: " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		// The folder is restricted to the owner before any key file is created in it.
		Files.createDirectories(folder);
		setPermissions(folder, "rwx------"); //$NON-NLS-1$
		Path target = folder.resolve(PRIVATE_KEY_FILE);
		// The temporary file lives in the same folder, so the move stays on one file system. It is
		// made owner-only before the key is written into it, and the old key is replaced only
		// after the new content is complete.
		Path temp = Files.createTempFile(folder, PRIVATE_KEY_FILE, ".tmp"); //$NON-NLS-1$
		try {
			setPermissions(temp, "rw-------"); //$NON-NLS-1$
			Files.write(temp, data);
			Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
		} finally {
			// After a successful move the temporary file no longer exists and this does nothing.
			// After a failure it removes the partial file.
			Files.deleteIfExists(temp);
		}
		logger.info("SSH key saved for scope set " + scopeSet.getPid()); //$NON-NLS-1$
	}

	/**
	 * Deletes the keys of a scope set; nothing happens when it has none. A failure is logged.
	 *
	 * @param scopeSet the scope set, with its PID
	 */
	public static void deleteSshKeys(ScopeSet scopeSet) {
		Path folder = getScopeSetFolder(scopeSet);
		// With NOFOLLOW_LINKS, a symbolic link in place of the folder is treated as a file. Its
		// target is never emptied; only the link itself is deleted.
		if (folder == null || !Files.exists(folder, LinkOption.NOFOLLOW_LINKS)) {
			return;
		}
		try {
			if (Files.isDirectory(folder, LinkOption.NOFOLLOW_LINKS)) {
				// Only the entries directly inside are deleted. A non-empty sub-folder makes the
				// delete fail; the error is logged and the folder stays.
				try (DirectoryStream<Path> files = Files.newDirectoryStream(folder)) {
					for (Path file : files) {
						Files.delete(file);
					}
				}
			}
			Files.delete(folder);
			logger.info("SSH keys deleted for scope set " + scopeSet.getPid()); //$NON-NLS-1$
		} catch (IOException e) {
			logger.error("Cannot delete the SSH keys of scope set " + scopeSet.getPid(), e); //$NON-NLS-1$
		}
	}

	/**
	 * @param scopeSet the scope set, with its PID
	 * @return the private key file of the scope set, or null when it has none
	 */
	public static File getScopeSetPrivateKey(ScopeSet scopeSet) {
		Path folder = getScopeSetFolder(scopeSet);
		if (folder == null) {
			return null;
		}
		Path key = folder.resolve(PRIVATE_KEY_FILE);
		// Also null when the file is missing or is not a regular file, for example a folder of
		// that name.
		return Files.isRegularFile(key) ? key.toFile() : null;
	}

	/**
	 * @param key the content of a key file
	 * @return true when it is a PuTTY private key file
	 */
	public static boolean isPuttyKey(byte[] key) {
		if (key == null) {
			return false;
		}
		// Only the first 64 bytes are looked at. ISO-8859-1 maps each byte to one char, so the
		// three bytes of a UTF-8 byte order mark show up as the three chars checked next.
		String text = new String(key, 0, Math.min(key.length, 64), StandardCharsets.ISO_8859_1);
		// Skip a UTF-8 byte order mark and leading white space.
		if (text.startsWith("\u00ef\u00bb\u00bf")) { //$NON-NLS-1$
			text = text.substring(3);
		}
		return text.stripLeading().startsWith(PUTTY_HEADER);
	}

	/**
	 * Converts a PuTTY private key (format 2 or 3; RSA, DSA, ECDSA or Ed25519) to the OpenSSH
	 * format. RSA, DSA and ECDSA keys become PEM files, encrypted with the passphrase when one
	 * is given; an Ed25519 key becomes an OpenSSH key file and can only be converted when it
	 * has no passphrase.
	 *
	 * @param key        the content of the PuTTY key file
	 * @param passphrase the passphrase of the key, null or empty when it has none
	 * @return the content of the OpenSSH key file
	 * @throws IOException when the key is not a valid PuTTY key, the passphrase is wrong, or the
	 *                     key type is not supported
	 */
	public static byte[] convertPuttyToOpenSsh(byte[] key, String passphrase) throws IOException {
		if (!isPuttyKey(key)) {
			throw new IOException("Not a PuTTY key file"); //$NON-NLS-1$
		}
		PuttyKey putty = PuttyKey.parse(new String(key, StandardCharsets.UTF_8));
		// A null passphrase becomes an empty password, the same as no passphrase.
		byte[] password = (passphrase == null) ? new byte[0] : passphrase.getBytes(StandardCharsets.UTF_8);
		byte[] privateBlob = putty.decryptAndVerify(password);
		try {
			return toOpenSsh(putty.algorithm, putty.publicBlob, privateBlob, passphrase);
		} catch (GeneralSecurityException e) {
			throw new IOException("Cannot convert the " + putty.algorithm + " key: " + e.getMessage(), e); //$NON-NLS-1$ //$NON-NLS-2$
		} finally {
			// The decrypted key material is wiped whether or not the conversion succeeds.
			Arrays.fill(privateBlob, (byte) 0);
		}
	}

	/**
	 * @return the folder of the scope set, or null when it has no PID
	 */
	private static Path getScopeSetFolder(ScopeSet scopeSet) {
		if (scopeSet == null || scopeSet.getPid() == null || scopeSet.getPid().isEmpty()) {
			return null;
		}
		return getKeysFolder().toPath().resolve(toFileName(scopeSet.getPid()));
	}

	/**
	 * Turns a PID into a safe file name: letters, digits, '-' and '_' are kept, every other
	 * character is written as '%' and its hexadecimal code, so different PIDs never share a
	 * name and no PID can leave the keys folder.
	 */
	private static String toFileName(String pid) {
		StringBuilder sb = new StringBuilder(pid.length());
		for (int i = 0; i < pid.length(); i++) {
			char c = pid.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_') {
				sb.append(c);
			} else {
				// Four hex digits cover every char value, so each escape has a fixed width, and
				// '%' itself is always escaped. For example, "a.b" becomes "a%002Eb" and ".."
				// becomes "%002E%002E".
				sb.append('%').append(String.format("%04X", (int) c)); //$NON-NLS-1$
			}
		}
		return sb.toString();
	}

	private static void setPermissions(Path path, String permissions) throws IOException {
		try {
			// UnsupportedOperationException means the file system has no POSIX attributes; other
			// failures still propagate as IOException.
			Files.setPosixFilePermissions(path, PosixFilePermissions.fromString(permissions));
		} catch (UnsupportedOperationException e) {
			// Not a POSIX file system: the file keeps the default permissions.
		}
	}

	// ------------------------------------------------------------------ conversion

	private static byte[] toOpenSsh(String algorithm, byte[] publicBlob, byte[] privateBlob, String passphrase)
			throws IOException, GeneralSecurityException {
		SshReader pub = new SshReader(publicBlob);
		SshReader priv = new SshReader(privateBlob);
		String type = pub.readString();
		// The algorithm in the file header must match the type inside the public blob, because
		// that type decides what the fields after it mean.
		if (!type.equals(algorithm)) {
			throw new IOException("Key type mismatch: " + type + " / " + algorithm); //$NON-NLS-1$ //$NON-NLS-2$
		}
		Object key;
		if ("ssh-rsa".equals(algorithm)) { //$NON-NLS-1$
			// The public blob holds e, then n; the private blob holds d, p, q, iqmp. The CRT
			// exponents are not stored and are derived here. With p = 5, q = 11, e = 3 and d = 27,
			// this gives dP = 27 mod 4 = 3 and dQ = 27 mod 10 = 7.
			BigInteger e = pub.readMpint();
			BigInteger n = pub.readMpint();
			BigInteger d = priv.readMpint();
			BigInteger p = priv.readMpint();
			BigInteger q = priv.readMpint();
			BigInteger iqmp = priv.readMpint();
			key = KeyFactory.getInstance("RSA").generatePrivate(new RSAPrivateCrtKeySpec(n, e, d, p, q, //$NON-NLS-1$
					d.mod(p.subtract(BigInteger.ONE)), d.mod(q.subtract(BigInteger.ONE)), iqmp));
		} else if ("ssh-dss".equals(algorithm)) { //$NON-NLS-1$
			// The public blob holds p, q, g; the private blob holds x.
			BigInteger p = pub.readMpint();
			BigInteger q = pub.readMpint();
			BigInteger g = pub.readMpint();
			BigInteger x = priv.readMpint();
			key = KeyFactory.getInstance("DSA").generatePrivate(new DSAPrivateKeySpec(x, p, q, g)); //$NON-NLS-1$
		} else if (algorithm.startsWith("ecdsa-sha2-")) { //$NON-NLS-1$
			// The blob repeats the curve name, for example "nistp256", followed by the public
			// point.
			ASN1ObjectIdentifier curve = curveOf(pub.readString());
			byte[] point = pub.readBytes();
			BigInteger d = priv.readMpint();
			X9ECParameters parameters = ECNamedCurveTable.getByOID(curve);
			// The key is built as a full SEC 1 structure (with curve and public point), which
			// is what the "EC PRIVATE KEY" format of OpenSSH expects.
			ECPrivateKey ecKey = new ECPrivateKey(parameters.getN().bitLength(), d, new DERBitString(point), curve);
			key = new PrivateKeyInfo(new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey, curve), ecKey);
		} else if ("ssh-ed25519".equals(algorithm)) { //$NON-NLS-1$
			// The OpenSSH output below is written unencrypted, so a key with a passphrase is
			// refused rather than stored without protection.
			if (passphrase != null && !passphrase.isEmpty()) {
				throw new IOException("Ed25519 keys with a passphrase cannot be converted"); //$NON-NLS-1$
			}
			byte[] publicKey = pub.readBytes();
			byte[] encoded = OpenSSHPrivateKeyUtil.encodePrivateKey(ed25519Key(priv.readBytes(), publicKey));
			// This returns here, so the PEM writer below is used only for RSA, DSA and ECDSA keys.
			return toPem("OPENSSH PRIVATE KEY", encoded); //$NON-NLS-1$
		} else {
			throw new IOException("Unsupported key type: " + algorithm); //$NON-NLS-1$
		}
		StringWriter text = new StringWriter();
		try (JcaPEMWriter writer = new JcaPEMWriter(text)) {
			PEMEncryptor encryptor = null;
			// An empty passphrase is treated like none, and the PEM is written unencrypted.
			if (passphrase != null && !passphrase.isEmpty()) {
				encryptor = new JcePEMEncryptorBuilder(PEM_CIPHER).setProvider(provider()).build(passphrase.toCharArray());
			}
			writer.writeObject(new JcaMiscPEMGenerator(key, encryptor));
		}
		// PEM text is plain ASCII.
		return text.toString().getBytes(StandardCharsets.US_ASCII);
	}

	/**
	 * Finds the Ed25519 private key in the private blob. The blob holds the 32 byte secret as an
	 * mpint; as the byte order of that number differs between the tools that write PuTTY keys,
	 * both orders (and the plain 32 bytes) are tried, and the one whose public key matches the
	 * public blob is taken.
	 */
	private static Ed25519PrivateKeyParameters ed25519Key(byte[] secret, byte[] publicKey) throws IOException {
		BigInteger value = new BigInteger(1, secret);
		// A value of more than 256 bits cannot be a 32 byte secret.
		if (value.bitLength() > 256) {
			throw new IOException("Malformed Ed25519 private key"); //$NON-NLS-1$
		}
		byte[] bigEndian = new byte[32];
		// toByteArray may add a leading zero sign byte (33 bytes) or return fewer than 32 bytes.
		// The copy keeps the low 32 bytes and pads with zeros on the left.
		byte[] magnitude = value.toByteArray();
		int length = Math.min(magnitude.length, 32);
		System.arraycopy(magnitude, magnitude.length - length, bigEndian, 32 - length, length);
		byte[] littleEndian = new byte[32];
		for (int i = 0; i < 32; i++) {
			littleEndian[i] = bigEndian[31 - i];
		}
		// Little endian is tried first, then big endian, then the bytes as stored, but only when
		// they are exactly 32 long.
		for (byte[] candidate : new byte[][] { littleEndian, bigEndian, secret }) {
			if (candidate.length == Ed25519PrivateKeyParameters.KEY_SIZE) {
				Ed25519PrivateKeyParameters key = new Ed25519PrivateKeyParameters(candidate, 0);
				if (Arrays.equals(key.generatePublicKey().getEncoded(), publicKey)) {
					return key;
				}
			}
		}
		throw new IOException("The Ed25519 private key does not match its public key"); //$NON-NLS-1$
	}

	private static ASN1ObjectIdentifier curveOf(String sshCurve) throws IOException {
		switch (sshCurve) {
		case "nistp256": //$NON-NLS-1$
			return SECObjectIdentifiers.secp256r1;
		case "nistp384": //$NON-NLS-1$
			return SECObjectIdentifiers.secp384r1;
		case "nistp521": //$NON-NLS-1$
			return SECObjectIdentifiers.secp521r1;
		default:
			throw new IOException("Unsupported curve: " + sshCurve); //$NON-NLS-1$
		}
	}

	/**
	 * @return the provider used to encrypt PEM files; it is not registered with the JVM
	 */
	private static synchronized Provider provider() {
		if (bouncyCastle == null) {
			bouncyCastle = new BouncyCastleProvider();
		}
		return bouncyCastle;
	}

	private static byte[] toPem(String type, byte[] content) {
		String base64 = Base64.getEncoder().encodeToString(content);
		StringBuilder sb = new StringBuilder();
		sb.append("-----BEGIN ").append(type).append("-----\n"); //$NON-NLS-1$ //$NON-NLS-2$
		// The base64 text is split into lines of 70 chars. For example, 100 bytes give 136 chars,
		// written as lines of 70 and 66.
		for (int i = 0; i < base64.length(); i += PEM_LINE_LENGTH) {
			sb.append(base64, i, Math.min(base64.length(), i + PEM_LINE_LENGTH)).append('\n');
		}
		sb.append("-----END ").append(type).append("-----\n"); //$NON-NLS-1$ //$NON-NLS-2$
		return sb.toString().getBytes(StandardCharsets.US_ASCII);
	}

	/**
	 * A parsed PuTTY key file.
	 */
	private static final class PuttyKey {

		int version;
		String algorithm;
		String encryption;
		String comment;
		byte[] publicBlob;
		byte[] privateBlob;
		byte[] mac;
		final Map<String, String> headers = new HashMap<>();

		static PuttyKey parse(String text) throws IOException {
			// A byte order mark before the first header is dropped.
			String[] lines = text.replace("\ufeff", "").replace("\r", "").split("\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			PuttyKey key = new PuttyKey();
			int i = 0;
			while (i < lines.length && lines[i].trim().isEmpty()) {
				i++;
			}
			while (i < lines.length) {
				String line = lines[i++];
				if (line.trim().isEmpty()) {
					continue;
				}
				int colon = line.indexOf(':');
				if (colon < 0) {
					throw new IOException("Malformed PuTTY key line: " + line); //$NON-NLS-1$
				}
				String name = line.substring(0, colon).trim();
				String value = line.substring(colon + 1);
				// The comment is covered by the MAC, so only the space after the colon is
				// dropped from it.
				value = "Comment".equals(name) ? (value.startsWith(" ") ? value.substring(1) : value) : value.trim(); //$NON-NLS-1$ //$NON-NLS-2$
				// A "-Lines" header holds a count. That many following lines are the base64 data,
				// joined without line ends.
				if (name.endsWith("-Lines")) { //$NON-NLS-1$
					int count = parseCount(value);
					StringBuilder base64 = new StringBuilder();
					for (int n = 0; n < count; n++) {
						if (i >= lines.length) {
							throw new IOException("Truncated PuTTY key file"); //$NON-NLS-1$
						}
						base64.append(lines[i++].trim());
					}
					key.headers.put(name, base64.toString());
				} else {
					key.headers.put(name, value);
				}
			}
			for (Map.Entry<String, String> header : key.headers.entrySet()) {
				if (header.getKey().startsWith(PUTTY_HEADER)) {
					// The header name carries the version ("PuTTY-User-Key-File-3" gives 3), and
					// its value is the key type. Without such a header the version stays 0 and is
					// rejected below.
					key.version = parseCount(header.getKey().substring(PUTTY_HEADER.length()));
					key.algorithm = header.getValue();
				}
			}
			if (key.version != 2 && key.version != 3) {
				throw new IOException("Unsupported PuTTY key format version: " + key.version); //$NON-NLS-1$
			}
			key.encryption = key.required("Encryption"); //$NON-NLS-1$
			// A missing comment counts as empty, and that empty comment is also what goes into the
			// MAC.
			key.comment = key.headers.getOrDefault("Comment", ""); //$NON-NLS-1$ //$NON-NLS-2$
			try {
				key.publicBlob = Base64.getDecoder().decode(key.required("Public-Lines")); //$NON-NLS-1$
				key.privateBlob = Base64.getDecoder().decode(key.required("Private-Lines")); //$NON-NLS-1$
			} catch (IllegalArgumentException e) {
				throw new IOException("Malformed PuTTY key data", e); //$NON-NLS-1$
			}
			key.mac = fromHex(key.required("Private-MAC")); //$NON-NLS-1$
			return key;
		}

		private String required(String name) throws IOException {
			String value = headers.get(name);
			if (value == null) {
				throw new IOException("PuTTY key file without " + name); //$NON-NLS-1$
			}
			return value;
		}

		private static int parseCount(String value) throws IOException {
			try {
				return Integer.parseInt(value.trim());
			} catch (NumberFormatException e) {
				throw new IOException("Malformed number in PuTTY key file: " + value, e); //$NON-NLS-1$
			}
		}

		private static byte[] fromHex(String hex) throws IOException {
			if (hex.length() % 2 != 0) {
				throw new IOException("Malformed MAC in PuTTY key file"); //$NON-NLS-1$
			}
			byte[] bytes = new byte[hex.length() / 2];
			for (int i = 0; i < bytes.length; i++) {
				int high = Character.digit(hex.charAt(2 * i), 16);
				int low = Character.digit(hex.charAt(2 * i + 1), 16);
				if (high < 0 || low < 0) {
					throw new IOException("Malformed MAC in PuTTY key file"); //$NON-NLS-1$
				}
				bytes[i] = (byte) ((high << 4) | low);
			}
			return bytes;
		}

		/**
		 * Decrypts the private blob and checks the MAC.
		 *
		 * @return the decrypted private blob (with its padding)
		 */
		byte[] decryptAndVerify(byte[] password) throws IOException {
			boolean encrypted;
			if (ENCRYPTION_NONE.equals(encryption)) {
				encrypted = false;
			} else if (ENCRYPTION_AES256_CBC.equals(encryption)) {
				encrypted = true;
			} else {
				throw new IOException("Unsupported PuTTY key encryption: " + encryption); //$NON-NLS-1$
			}
			try {
				byte[] cipherKey;
				byte[] iv;
				byte[] macKey;
				String macAlgorithm;
				if (version == 2) {
					// Format 2 derives its keys from an empty password when the key is not
					// encrypted, so the MAC is still keyed.
					byte[] usedPassword = encrypted ? password : new byte[0];
					// Two SHA-1 digests give 40 bytes, of which the first 32 form the AES-256 key.
					cipherKey = Arrays.copyOf(concat(sha1(new byte[] { 0, 0, 0, 0 }, usedPassword), sha1(new byte[] { 0, 0, 0, 1 }, usedPassword)), 32);
					iv = new byte[16];
					macKey = sha1("putty-private-key-file-mac-key".getBytes(StandardCharsets.US_ASCII), usedPassword); //$NON-NLS-1$
					macAlgorithm = "HmacSHA1"; //$NON-NLS-1$
				} else if (encrypted) {
					byte[] derived = argon2(password);
					// The 80 derived bytes split as bytes 0-31 for the AES key, 32-47 for the IV
					// and 48-79 for the MAC key.
					cipherKey = Arrays.copyOfRange(derived, 0, 32);
					iv = Arrays.copyOfRange(derived, 32, 48);
					macKey = Arrays.copyOfRange(derived, 48, 80);
					macAlgorithm = "HmacSHA256"; //$NON-NLS-1$
				} else {
					cipherKey = null;
					iv = null;
					// An unencrypted format 3 key is checked with an HMAC under an empty key.
					macKey = new byte[0];
					macAlgorithm = "HmacSHA256"; //$NON-NLS-1$
				}
				byte[] plain = privateBlob;
				if (encrypted) {
					// AES/CBC/NoPadding needs whole 16 byte blocks. Checking first gives a clear
					// message instead of a cipher exception.
					if (privateBlob.length % 16 != 0) {
						throw new IOException("Malformed encrypted PuTTY key data"); //$NON-NLS-1$
					}
					Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding"); //$NON-NLS-1$
					cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(cipherKey, "AES"), new IvParameterSpec(iv)); //$NON-NLS-1$
					plain = cipher.doFinal(privateBlob);
				}
				Mac hmac = Mac.getInstance(macAlgorithm);
				// A zero-length key is not accepted by SecretKeySpec; HMAC pads keys with
				// zeros, so a single zero byte gives the same MAC.
				hmac.init(new SecretKeySpec((macKey.length == 0) ? new byte[1] : macKey, macAlgorithm));
				SshWriter data = new SshWriter();
				// The MAC covers these five fields in this order, each with a 4 byte length.
				// Changing the order or an encoding makes every key fail the check.
				data.writeString(algorithm.getBytes(StandardCharsets.US_ASCII));
				data.writeString(encryption.getBytes(StandardCharsets.US_ASCII));
				data.writeString(comment.getBytes(StandardCharsets.UTF_8));
				data.writeString(publicBlob);
				data.writeString(plain);
				byte[] computed = hmac.doFinal(data.toByteArray());
				// On an encrypted key, a mismatch is reported as a wrong passphrase, since a wrong
				// password gives both a wrong decryption and a wrong MAC.
				if (!MessageDigest.isEqual(computed, mac)) {
					throw new IOException(encrypted ? "Wrong passphrase for the PuTTY key" : "Corrupt PuTTY key file"); //$NON-NLS-1$ //$NON-NLS-2$
				}
				return plain;
			} catch (GeneralSecurityException e) {
				throw new IOException("Cannot decrypt the PuTTY key: " + e.getMessage(), e); //$NON-NLS-1$
			}
		}

		private byte[] argon2(byte[] password) throws IOException {
			// The derivation name is matched without regard to case.
			String flavour = required("Key-Derivation").toLowerCase(Locale.ROOT); //$NON-NLS-1$
			int type;
			switch (flavour) {
			case "argon2id": //$NON-NLS-1$
				type = Argon2Parameters.ARGON2_id;
				break;
			case "argon2i": //$NON-NLS-1$
				type = Argon2Parameters.ARGON2_i;
				break;
			case "argon2d": //$NON-NLS-1$
				type = Argon2Parameters.ARGON2_d;
				break;
			default:
				throw new IOException("Unsupported PuTTY key derivation: " + flavour); //$NON-NLS-1$
			}
			Argon2Parameters parameters = new Argon2Parameters.Builder(type)
					.withVersion(Argon2Parameters.ARGON2_VERSION_13)
					.withMemoryAsKB(parseCount(required("Argon2-Memory"))) //$NON-NLS-1$
					.withIterations(parseCount(required("Argon2-Passes"))) //$NON-NLS-1$
					.withParallelism(parseCount(required("Argon2-Parallelism"))) //$NON-NLS-1$
					.withSalt(fromHex(required("Argon2-Salt"))) //$NON-NLS-1$
					.build();
			Argon2BytesGenerator generator = new Argon2BytesGenerator();
			generator.init(parameters);
			// 80 bytes: 32 for the AES key, 16 for the IV and 32 for the MAC key.
			byte[] out = new byte[80];
			generator.generateBytes(password, out);
			return out;
		}

		private static byte[] sha1(byte[] prefix, byte[] password) throws GeneralSecurityException {
			MessageDigest digest = MessageDigest.getInstance("SHA-1"); //$NON-NLS-1$
			digest.update(prefix);
			digest.update(password);
			return digest.digest();
		}

		private static byte[] concat(byte[] a, byte[] b) {
			byte[] result = Arrays.copyOf(a, a.length + b.length);
			System.arraycopy(b, 0, result, a.length, b.length);
			return result;
		}
	}

	/**
	 * Reads the SSH wire encoding (RFC 4251): length-prefixed strings and multiple precision
	 * integers.
	 */
	private static final class SshReader {

		private final DataInputStream in;

		SshReader(byte[] data) {
			in = new DataInputStream(new ByteArrayInputStream(data));
		}

		byte[] readBytes() throws IOException {
			try {
				int length = in.readInt();
				// The length is checked against the bytes left before the array is allocated, so a
				// corrupt length cannot ask for a huge buffer.
				if (length < 0 || length > in.available()) {
					throw new IOException("Malformed SSH key data"); //$NON-NLS-1$
				}
				byte[] bytes = new byte[length];
				in.readFully(bytes);
				return bytes;
			} catch (EOFException e) {
				throw new IOException("Truncated SSH key data", e); //$NON-NLS-1$
			}
		}

		String readString() throws IOException {
			return new String(readBytes(), StandardCharsets.US_ASCII);
		}

		BigInteger readMpint() throws IOException {
			byte[] bytes = readBytes();
			// mpints are two's complement, so a positive value with its top bit set carries a
			// leading zero byte. An empty mpint is zero.
			return (bytes.length == 0) ? BigInteger.ZERO : new BigInteger(bytes);
		}
	}

	/**
	 * Writes length-prefixed strings of the SSH wire encoding.
	 */
	private static final class SshWriter {

		private final ByteArrayOutputStream out = new ByteArrayOutputStream();

		void writeString(byte[] bytes) {
			int length = bytes.length;
			// The length is written as 4 bytes, big-endian. write(int) keeps only the low 8 bits,
			// so 300 is written as 00 00 01 2C.
			out.write(length >>> 24);
			out.write(length >>> 16);
			out.write(length >>> 8);
			out.write(length);
			out.write(bytes, 0, length);
		}

		byte[] toByteArray() {
			return out.toByteArray();
		}
	}
}
