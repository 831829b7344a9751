package com.ibm.servicestation.web.ui.validation;

import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.web.IWebContext;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.invoke.MethodHandles;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.Provider;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.generators.Argon2BytesGenerator;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.Argon2Parameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.util.OpenSSHPrivateKeyUtil;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;
import org.bouncycastle.operator.InputDecryptorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.util.encoders.Hex;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;
import org.bouncycastle.util.io.pem.PemWriter;

/**
 * Checks that a passphrase opens an uploaded SSH private key, by really decrypting the key.
 * Supported are PEM keys (traditional RSA, DSA and EC keys, plain or encrypted, and PKCS#8 keys,
 * plain or encrypted), OpenSSH keys ("openssh-key-v1") and PuTTY keys (versions 2 and 3). An
 * unencrypted key is opened by any passphrase. An encrypted OpenSSH key is checked with
 * "ssh-keygen -y", since no library here implements its bcrypt key derivation.
 */
public final class CheckSshKey
{
	private static final Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	/* internationalized error messages */
	private static final String I18N_BAD_KEY = "sshKeyValidationBadKey"; //$NON-NLS-1$
	private static final String I18N_BAD_PASSPHRASE = "sshKeyValidationBadPassphrase"; //$NON-NLS-1$
	private static final String I18N_PASSPHRASE_REQUIRED = "sshKeyValidationPassphraseRequired"; //$NON-NLS-1$
	private static final String I18N_NOT_VERIFIED = "sshKeyValidationNotVerified"; //$NON-NLS-1$

	private static final String PEM_BEGIN = "-----BEGIN "; //$NON-NLS-1$
	private static final String OPENSSH_TYPE = "OPENSSH PRIVATE KEY"; //$NON-NLS-1$
	private static final byte[] OPENSSH_MAGIC = "openssh-key-v1\0".getBytes(StandardCharsets.US_ASCII); //$NON-NLS-1$
	private static final String PUTTY_HEADER = "PuTTY-User-Key-File-"; //$NON-NLS-1$

	private static final String NONE = "none"; //$NON-NLS-1$

	/** ssh-keygen, its time limit, and setsid, which starts it without a terminal. */
	private static final String SSH_KEYGEN = "ssh-keygen"; //$NON-NLS-1$
	private static final long SSH_KEYGEN_TIMEOUT_SECONDS = 60;
	private static final String SETSID = "setsid"; //$NON-NLS-1$

	/** Bounds on the Argon2 parameters of a PuTTY key, so a crafted key cannot exhaust memory or time. */
	private static final int MAX_ARGON2_MEMORY_KIB = 256 * 1024;
	private static final int MAX_ARGON2_PASSES = 1000;
	private static final int MAX_ARGON2_PARALLELISM = 64;

	/** Used for its algorithms only; it is not registered with the JVM. */
	private static final Provider PROVIDER = new BouncyCastleProvider();

	/** What the check found out. */
	private enum Result
	{
		/** The passphrase opens the key, or the key is not encrypted. */
		OK,
		/** The data is no private key of a supported format. */
		BAD_KEY,
		/** The key is encrypted and the passphrase does not open it. */
		BAD_PASSPHRASE,
		/** The check itself could not be done. */
		NOT_VERIFIED
	}

	private CheckSshKey()
	{
	}

	/**
	 * Checks that the passphrase opens the private key.
	 *
	 * @param key the contents of the key file
	 * @param passphrase the passphrase; null is the same as empty
	 * @param ctx the web context, used to look up the message
	 * @return null when the passphrase opens the key, otherwise the message for the user
	 */
	public static String verifyKeyPassphrase(byte[] key, String passphrase, IWebContext ctx)
	{
		String pass = (passphrase == null) ? "" : passphrase; //$NON-NLS-1$
		Result result;
		try
		{
			result = check(key, pass);
		}
		catch (Exception e)
		{
			// Parsers report malformed data with IOException or with runtime exceptions.
			if (logger.isDebugEnabled())
			{
				logger.debug("SSH key not readable: " + e, e); //$NON-NLS-1$
			}
			result = Result.BAD_KEY;
		}

		switch (result)
		{
		case OK:
			return null;
		case BAD_PASSPHRASE:
			return ctx.bind(pass.isEmpty() ? I18N_PASSPHRASE_REQUIRED : I18N_BAD_PASSPHRASE);
		case NOT_VERIFIED:
			return ctx.bind(I18N_NOT_VERIFIED);
		default:
			return ctx.bind(I18N_BAD_KEY);
		}
	}

	private static Result check(byte[] key, String pass) throws Exception
	{
		if (key == null || key.length == 0)
		{
			return Result.BAD_KEY;
		}
		// Key files are ASCII; ISO-8859-1 maps every byte to one char, so nothing is lost.
		String text = new String(key, StandardCharsets.ISO_8859_1);
		if (text.contains(PUTTY_HEADER))
		{
			return checkPutty(text, pass);
		}
		if (text.contains(PEM_BEGIN + OPENSSH_TYPE))
		{
			return checkOpenSsh(text, pass);
		}
		if (text.contains(PEM_BEGIN))
		{
			return checkPem(text, pass);
		}
		return Result.BAD_KEY;
	}

	// ---- PEM: traditional OpenSSL and PKCS#8 keys ----

	private static Result checkPem(String text, String pass) throws IOException
	{
		JcaPEMKeyConverter converter = new JcaPEMKeyConverter().setProvider(PROVIDER);
		try (PEMParser parser = new PEMParser(new StringReader(text)))
		{
			// Other objects, such as the "EC PARAMETERS" block before an EC key or a certificate,
			// are skipped; the first key decides.
			Object obj;
			while ((obj = parser.readObject()) != null)
			{
				if (obj instanceof PEMKeyPair)
				{
					converter.getKeyPair((PEMKeyPair)obj);
					return Result.OK;
				}
				if (obj instanceof PrivateKeyInfo)
				{
					converter.getPrivateKey((PrivateKeyInfo)obj);
					return Result.OK;
				}
				if (obj instanceof PEMEncryptedKeyPair)
				{
					try
					{
						PEMEncryptedKeyPair encrypted = (PEMEncryptedKeyPair)obj;
						converter.getKeyPair(encrypted.decryptKeyPair(
								new JcePEMDecryptorProviderBuilder().setProvider(PROVIDER).build(pass.toCharArray())));
						return Result.OK;
					}
					catch (Exception e)
					{
						// A wrong passphrase shows as bad padding or as garbage that does not parse.
						return Result.BAD_PASSPHRASE;
					}
				}
				if (obj instanceof PKCS8EncryptedPrivateKeyInfo)
				{
					return checkPkcs8((PKCS8EncryptedPrivateKeyInfo)obj, pass, converter);
				}
			}
		}
		return Result.BAD_KEY;
	}

	private static Result checkPkcs8(PKCS8EncryptedPrivateKeyInfo encrypted, String pass, JcaPEMKeyConverter converter)
	{
		InputDecryptorProvider decryptor;
		try
		{
			decryptor = new JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider(PROVIDER).build(pass.toCharArray());
		}
		catch (OperatorCreationException e)
		{
			logger.error("Cannot create a PKCS#8 decryptor", e); //$NON-NLS-1$
			return Result.NOT_VERIFIED;
		}
		try
		{
			converter.getPrivateKey(encrypted.decryptPrivateKeyInfo(decryptor));
			return Result.OK;
		}
		catch (Exception e)
		{
			return Result.BAD_PASSPHRASE;
		}
	}

	// ---- OpenSSH "openssh-key-v1" ----

	private static Result checkOpenSsh(String text, String pass) throws Exception
	{
		byte[] blob = null;
		try (PemReader reader = new PemReader(new StringReader(text)))
		{
			PemObject pem;
			while (blob == null && (pem = reader.readPemObject()) != null)
			{
				if (OPENSSH_TYPE.equals(pem.getType()))
				{
					blob = pem.getContent();
				}
			}
		}
		if (blob == null || blob.length < OPENSSH_MAGIC.length
				|| !Arrays.equals(Arrays.copyOf(blob, OPENSSH_MAGIC.length), OPENSSH_MAGIC))
		{
			return Result.BAD_KEY;
		}

		// Layout: magic, string cipher, string kdf, string kdf options, uint32 key count, the
		// public keys as strings, then the (maybe encrypted) private section as a string.
		ByteBuffer buf = ByteBuffer.wrap(blob, OPENSSH_MAGIC.length, blob.length - OPENSSH_MAGIC.length);
		String cipher = new String(readString(buf), StandardCharsets.US_ASCII);
		String kdf = new String(readString(buf), StandardCharsets.US_ASCII);
		readString(buf);
		int count = buf.getInt();
		if (count < 1)
		{
			return Result.BAD_KEY;
		}
		for (int i = 0; i < count; i++)
		{
			readString(buf);
		}
		readString(buf);

		if (NONE.equals(cipher))
		{
			// Throws on a malformed or unsupported key.
			OpenSSHPrivateKeyUtil.parsePrivateKeyBlob(blob);
			return Result.OK;
		}
		if (!"bcrypt".equals(kdf)) //$NON-NLS-1$
		{
			return Result.BAD_KEY;
		}
		if (pass.isEmpty())
		{
			return Result.BAD_PASSPHRASE;
		}
		return runSshKeygen(blob, pass);
	}

	/**
	 * Lets ssh-keygen derive the public key from the private key, which needs the passphrase. The
	 * key goes to an owner-only temporary file, as ssh-keygen refuses keys others can read. It is
	 * written anew with plain line ends, since ssh-keygen cannot read a key with CR LF line ends.
	 * Without a terminal ssh-keygen reads the passphrase from its standard input, so the passphrase
	 * stays off its command line.
	 */
	private static Result runSshKeygen(byte[] blob, String pass)
	{
		Path tmp = null;
		try
		{
			tmp = Files.createTempFile("sshkey", ".tmp", //$NON-NLS-1$ //$NON-NLS-2$
					PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------"))); //$NON-NLS-1$
			StringWriter pem = new StringWriter();
			try (PemWriter writer = new PemWriter(pem))
			{
				writer.writeObject(new PemObject(OPENSSH_TYPE, blob));
			}
			Files.write(tmp, pem.toString().replace("\r", "").getBytes(StandardCharsets.US_ASCII)); //$NON-NLS-1$ //$NON-NLS-2$

			ProcessBuilder pb = new ProcessBuilder(SETSID, "-w", SSH_KEYGEN, "-y", "-f", tmp.toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			pb.environment().put("SSH_ASKPASS_REQUIRE", "never"); //$NON-NLS-1$ //$NON-NLS-2$
			pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
			pb.redirectError(ProcessBuilder.Redirect.DISCARD);
			Process process = pb.start();
			try (OutputStream in = process.getOutputStream())
			{
				in.write((pass + "\n").getBytes(StandardCharsets.UTF_8)); //$NON-NLS-1$
			}
			if (!process.waitFor(SSH_KEYGEN_TIMEOUT_SECONDS, TimeUnit.SECONDS))
			{
				process.destroyForcibly();
				logger.error("ssh-keygen did not finish in time"); //$NON-NLS-1$
				return Result.NOT_VERIFIED;
			}
			// The key structure was already checked, so a failure means the passphrase is wrong.
			return process.exitValue() == 0 ? Result.OK : Result.BAD_PASSPHRASE;
		}
		catch (IOException e)
		{
			logger.error("Cannot run ssh-keygen", e); //$NON-NLS-1$
			return Result.NOT_VERIFIED;
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
			return Result.NOT_VERIFIED;
		}
		finally
		{
			if (tmp != null)
			{
				try
				{
					Files.deleteIfExists(tmp);
				}
				catch (IOException e)
				{
					logger.warn("Cannot delete " + tmp, e); //$NON-NLS-1$
				}
			}
		}
	}

	private static byte[] readString(ByteBuffer buf)
	{
		int length = buf.getInt();
		if (length < 0 || length > buf.remaining())
		{
			throw new IllegalArgumentException("Bad string length: " + length); //$NON-NLS-1$
		}
		byte[] bytes = new byte[length];
		buf.get(bytes);
		return bytes;
	}

	// ---- PuTTY ----

	/**
	 * Checks a PuTTY key. The private part is decrypted with a key derived from the passphrase
	 * (SHA-1 in version 2, Argon2 in version 3), and the MAC over the whole key then tells whether
	 * the passphrase was right. Unencrypted keys get their MAC checked too.
	 */
	private static Result checkPutty(String text, String pass) throws GeneralSecurityException
	{
		String[] lines = text.split("\r\n|\r|\n"); //$NON-NLS-1$
		Map<String, String> headers = new HashMap<>();
		int version = 0;
		String algorithm = null;
		byte[] publicBlob = null;
		byte[] privateBlob = null;
		for (int i = 0; i < lines.length; i++)
		{
			int colon = lines[i].indexOf(": "); //$NON-NLS-1$
			if (colon < 0)
			{
				continue;
			}
			String name = lines[i].substring(0, colon);
			String value = lines[i].substring(colon + 2).trim();
			if (name.startsWith(PUTTY_HEADER))
			{
				version = Integer.parseInt(name.substring(PUTTY_HEADER.length()));
				algorithm = value;
			}
			else if ("Public-Lines".equals(name) || "Private-Lines".equals(name)) //$NON-NLS-1$ //$NON-NLS-2$
			{
				int count = Integer.parseInt(value);
				if (count < 0 || i + count >= lines.length)
				{
					return Result.BAD_KEY;
				}
				StringBuilder b64 = new StringBuilder();
				for (int j = 0; j < count; j++)
				{
					b64.append(lines[++i].trim());
				}
				byte[] blob = Base64.getDecoder().decode(b64.toString());
				if (name.startsWith("Public")) //$NON-NLS-1$
				{
					publicBlob = blob;
				}
				else
				{
					privateBlob = blob;
				}
			}
			else
			{
				headers.put(name, value);
			}
		}

		String encryption = headers.get("Encryption"); //$NON-NLS-1$
		String comment = headers.getOrDefault("Comment", ""); //$NON-NLS-1$ //$NON-NLS-2$
		String macHex = headers.get("Private-MAC"); //$NON-NLS-1$
		if ((version != 2 && version != 3) || algorithm == null || encryption == null || macHex == null
				|| publicBlob == null || privateBlob == null)
		{
			return Result.BAD_KEY;
		}
		boolean encrypted = !NONE.equals(encryption);
		if (encrypted && (!"aes256-cbc".equals(encryption) || privateBlob.length % 16 != 0)) //$NON-NLS-1$
		{
			return Result.BAD_KEY;
		}

		byte[] passBytes = encrypted ? pass.getBytes(StandardCharsets.UTF_8) : new byte[0];
		byte[] cipherKey;
		byte[] iv;
		byte[] macKey;
		Digest macDigest;
		if (version == 2)
		{
			cipherKey = Arrays.copyOf(concat(sha1(new byte[] {0, 0, 0, 0}, passBytes), sha1(new byte[] {0, 0, 0, 1}, passBytes)), 32);
			iv = new byte[16];
			macKey = sha1("putty-private-key-file-mac-key".getBytes(StandardCharsets.US_ASCII), passBytes); //$NON-NLS-1$
			macDigest = new SHA1Digest();
		}
		else
		{
			if (encrypted)
			{
				byte[] derived = argon2(headers, passBytes);
				if (derived == null)
				{
					return Result.BAD_KEY;
				}
				cipherKey = Arrays.copyOfRange(derived, 0, 32);
				iv = Arrays.copyOfRange(derived, 32, 48);
				macKey = Arrays.copyOfRange(derived, 48, 80);
			}
			else
			{
				// An unencrypted version 3 key has an empty MAC key.
				cipherKey = null;
				iv = null;
				macKey = new byte[0];
			}
			macDigest = new SHA256Digest();
		}

		byte[] plain = privateBlob;
		if (encrypted)
		{
			Cipher aes = Cipher.getInstance("AES/CBC/NoPadding"); //$NON-NLS-1$
			aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(cipherKey, "AES"), new IvParameterSpec(iv)); //$NON-NLS-1$
			plain = aes.doFinal(privateBlob);
		}

		HMac hmac = new HMac(macDigest);
		hmac.init(new KeyParameter(macKey));
		updateString(hmac, algorithm.getBytes(StandardCharsets.ISO_8859_1));
		updateString(hmac, encryption.getBytes(StandardCharsets.ISO_8859_1));
		updateString(hmac, comment.getBytes(StandardCharsets.ISO_8859_1));
		updateString(hmac, publicBlob);
		updateString(hmac, plain);
		byte[] mac = new byte[hmac.getMacSize()];
		hmac.doFinal(mac, 0);

		if (MessageDigest.isEqual(mac, Hex.decode(macHex)))
		{
			return Result.OK;
		}
		return encrypted ? Result.BAD_PASSPHRASE : Result.BAD_KEY;
	}

	/**
	 * Derives the 80 bytes of cipher key, IV and MAC key of a version 3 key, or answers null when
	 * the parameters are missing, unknown or out of bounds.
	 */
	private static byte[] argon2(Map<String, String> headers, byte[] passBytes)
	{
		String flavour = headers.get("Key-Derivation"); //$NON-NLS-1$
		int type;
		if ("Argon2id".equals(flavour)) //$NON-NLS-1$
		{
			type = Argon2Parameters.ARGON2_id;
		}
		else if ("Argon2i".equals(flavour)) //$NON-NLS-1$
		{
			type = Argon2Parameters.ARGON2_i;
		}
		else if ("Argon2d".equals(flavour)) //$NON-NLS-1$
		{
			type = Argon2Parameters.ARGON2_d;
		}
		else
		{
			return null;
		}
		String salt = headers.get("Argon2-Salt"); //$NON-NLS-1$
		int memory = Integer.parseInt(headers.getOrDefault("Argon2-Memory", "0")); //$NON-NLS-1$ //$NON-NLS-2$
		int passes = Integer.parseInt(headers.getOrDefault("Argon2-Passes", "0")); //$NON-NLS-1$ //$NON-NLS-2$
		int parallelism = Integer.parseInt(headers.getOrDefault("Argon2-Parallelism", "0")); //$NON-NLS-1$ //$NON-NLS-2$
		if (salt == null || memory < 1 || memory > MAX_ARGON2_MEMORY_KIB || passes < 1 || passes > MAX_ARGON2_PASSES
				|| parallelism < 1 || parallelism > MAX_ARGON2_PARALLELISM)
		{
			return null;
		}

		Argon2Parameters params = new Argon2Parameters.Builder(type)
				.withVersion(Argon2Parameters.ARGON2_VERSION_13)
				.withSalt(Hex.decode(salt))
				.withMemoryAsKB(memory)
				.withIterations(passes)
				.withParallelism(parallelism)
				.build();
		Argon2BytesGenerator generator = new Argon2BytesGenerator();
		generator.init(params);
		byte[] derived = new byte[80];
		generator.generateBytes(passBytes, derived);
		return derived;
	}

	private static byte[] sha1(byte[] first, byte[] second)
	{
		SHA1Digest digest = new SHA1Digest();
		digest.update(first, 0, first.length);
		digest.update(second, 0, second.length);
		byte[] out = new byte[digest.getDigestSize()];
		digest.doFinal(out, 0);
		return out;
	}

	private static byte[] concat(byte[] a, byte[] b)
	{
		byte[] out = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, out, a.length, b.length);
		return out;
	}

	/** Feeds an SSH string: the length as four bytes, big-endian, then the bytes. */
	private static void updateString(HMac hmac, byte[] bytes)
	{
		int n = bytes.length;
		hmac.update((byte)(n >>> 24));
		hmac.update((byte)(n >>> 16));
		hmac.update((byte)(n >>> 8));
		hmac.update((byte)n);
		hmac.update(bytes, 0, bytes.length);
	}
}
