/*
 * Groups stateless static helpers that encrypt and decrypt license and credential data with AES,
 * RSA and password-derived keys, plus hashing and id builders. deriveKeyIv turns a password and
 * salt into an AES key and IV and is shared by encryptAesPayload and both readEncryptedStream
 * variants. That pairing lets text from encryptString be read back by decryptBase64Text, and text
 * from encryptStringAlt by decryptStringSafe. encryptPbe and decryptPbe form a second pair that
 * derives key and IV with the algorithm in DrmConstants.pbkdf2Algorithm. Both salted formats are a
 * prefix from DrmConstants, then the salt, then ciphertext. The RSA helpers encrypt to public keys
 * loaded through DrmKeyFiles and decrypt with a caller-supplied private key.
 */
package app.license;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import app.net.EpubException;
import app.version.VersionNumber;

import jp.galnorex.kreader.android.epub.support.KReaderLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 암호화 유틸리티
 */
public abstract class CryptoUtil {
	/**
	 * Returns length bytes from a fresh SecureRandom; encryptString and encryptStringAlt use it
	 * for their salt.
	 */
	static byte[] randomBytes(int length) {
		SecureRandom rng = new SecureRandom();
		byte[] bytes = new byte[length];
		rng.nextBytes(bytes);
		return bytes;
	}

	/**
	 * bytes to hex String
	 * @return ex) "abcdef..."
	 */
	public static String toHex(byte[] bytes) {
		// Each byte gives exactly two lowercase hex digits; masking after the arithmetic shift
		// stops negative bytes from sign-extending, e.g. (byte)0xA5 is -91, -91 >> 4 is -6, and -6
		// & 0xf is 0xA, giving "a5". Empty input gives "".
		StringBuilder result = new StringBuilder();
		for (int i = 0, size = bytes.length; i < size; i++) {
			result.append(Integer.toHexString(bytes[i] >> 4 & 0x000f));
			result.append(Integer.toHexString(bytes[i] & 0x000f));
		}
		return result.toString();
	}

	/**
	 * XORs each text byte with the key byte at the same index, both in the platform default
	 * charset, so key must be at least as long in bytes as text or an
	 * ArrayIndexOutOfBoundsException is thrown. The result is the name-based UUID of the XOR
	 * bytes; if the digest lookup succeeds, the same UUID string is appended again, giving 72
	 * characters, otherwise just the 36-character UUID.
	 */
	public static String xorToUuid(String text, String key) {
		byte[] input = text.getBytes(), keyBytes = key.getBytes(), xored = new byte[input.length];
		for (int i = 0, size = input.length; i < size; i++) {
			xored[i] = (byte) (input[i] ^ keyBytes[i]);
		}
		String idOne = UUID.nameUUIDFromBytes(xored).toString();
		String idAppended = idOne;
		try {
			MessageDigest keyMd = MessageDigest.getInstance("");
			keyMd.update(xored);

			String keyMdText = UUID.nameUUIDFromBytes(xored).toString();

			idAppended += keyMdText;
		} catch (NoSuchAlgorithmException ignored) {
		}
		return idAppended;
	}

	/**
	 * Uses the same XOR and length rule as xorToUuid, then joins up to three parts: the UUID of
	 * the XOR bytes, the UUID of a digest of the key bytes, and the Base64 of the first UUID's
	 * text. If the digest lookup throws, only the first part is returned.
	 */
	public static String xorToUuidBase64(String text, String key) {
		byte[] input = text.getBytes(), keyBytes = key.getBytes(), xored = new byte[input.length];
		for (int i = 0, size = input.length; i < size; i++) {
			xored[i] = (byte) (input[i] ^ keyBytes[i]);
		}
		String idOne = UUID.nameUUIDFromBytes(xored).toString();
		String idAppended = idOne;
		try {
			MessageDigest keyMd = MessageDigest.getInstance("");
			// This digests the raw key bytes, not the XOR result, so the second part depends on
			// key alone.
			byte[] keyBytesHash = keyMd.digest(keyBytes);

			String keyMdText = UUID.nameUUIDFromBytes(keyBytesHash).toString();

			idAppended += keyMdText;
		} catch (NoSuchAlgorithmException e) {
			return idOne;
		}
		try {
			// Base64.DEFAULT wraps lines and ends with a newline, so that newline is part of the
			// returned string and of any password built from it.
			String encodedBytes = new String(Base64.encode(idOne.getBytes(), Base64.DEFAULT), "UTF-8");
			idAppended += encodedBytes;
		} catch (UnsupportedEncodingException ignored) {
		}
		return idAppended;
	}

	/**
	 * The key string's default-charset bytes are the AES key as they stand, so it must encode to a
	 * valid AES key length (16, 24 or 32 bytes) or init throws InvalidKeyException.
	 */
	public static byte[] decryptAes(byte[] encrypted, String key) throws InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		byte[] keyBytes = key.getBytes();
		SecretKeySpec decryptKey = new SecretKeySpec(keyBytes, DrmConstants.aesAlgorithm);
		Cipher cipher = Cipher.getInstance(DrmConstants.aesAlgorithm);
		cipher.init(Cipher.DECRYPT_MODE, decryptKey);
		return cipher.doFinal(encrypted);
	}

	/**
	 * Reverses encryptString: Base64-decodes, then decrypts with the brandTitle password. Any
	 * failure inside readEncryptedStream yields "" rather than an exception, though malformed
	 * Base64 still throws from decode; the plaintext is decoded with the default charset.
	 */
	public static String decryptBase64Text(String encryptedBase64Text) {
		byte[] encryptedData = Base64.decode(encryptedBase64Text, Base64.DEFAULT);
		ByteArrayInputStream encryptedInputStream = new ByteArrayInputStream(encryptedData);
		byte[] decryptedData = readEncryptedStream(encryptedInputStream, DrmConstants.brandTitle.toCharArray());
		return decryptedData == null ? "" : new String(decryptedData);
	}

	/**
	 * Returns null without decrypting when the leading bytes differ from
	 * DrmConstants.opensslSaltPrefixBytes. Otherwise the next blockBytes are the salt, and the
	 * derived bytes are split into an AES key and an IV, mirroring encryptPbe, so the same
	 * password and iterationCount are needed.
	 */
	public static byte[] decryptPbe(byte[] encrypted, String password, int iterationCount) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException,
            NoSuchPaddingException {
		InputStream encryptedInputStream = new ByteArrayInputStream(encrypted);
		byte[] salt_prefix = new byte[DrmConstants.opensslSaltPrefixBytes.length];
		// A single read on a ByteArrayInputStream fills the buffer unless the input is shorter; a
		// short input leaves trailing zeros and the compare fails.
		encryptedInputStream.read(salt_prefix);
		boolean use_salt_prefix = Arrays.equals(DrmConstants.opensslSaltPrefixBytes, salt_prefix);
		if (use_salt_prefix) {
			byte[] salt_part = new byte[DrmConstants.blockBytes];
			encryptedInputStream.read(salt_part);

			int keyOctetNum = DrmConstants.aesKeyBits / 8, ivOctetNum = DrmConstants.keyBits128 / 8;
			byte[] key_part = new byte[keyOctetNum], iv_part = new byte[ivOctetNum];
			Cipher cipher = Cipher.getInstance(DrmConstants.aesCbcPkcs7Transformation);

			PBEKeySpec passwordKeySpec = new PBEKeySpec(password.toCharArray(), salt_part, iterationCount,
					(keyOctetNum + ivOctetNum) * 8);
            byte[] keyObjectEncoded = SecretKeyFactory.getInstance(DrmConstants.pbkdf2Algorithm)
					.generateSecret(passwordKeySpec).getEncoded();

			System.arraycopy(keyObjectEncoded, 0, key_part, 0, keyOctetNum);
			System.arraycopy(keyObjectEncoded, keyOctetNum, iv_part, 0, ivOctetNum);

			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key_part, "AES"), new IvParameterSpec(iv_part));
			// Decryption runs as the loop reads 1024-byte chunks, with padding removed at the end
			// of the stream; the finally closes the cipher stream even if a read throws.
			CipherInputStream cipherInputStream = new CipherInputStream(encryptedInputStream, cipher);
			try {
				ByteArrayOutputStream resultOutStream = new ByteArrayOutputStream();
				byte[] data = new byte[1024];
				int bytesRead;
				while ((bytesRead = cipherInputStream.read(data, 0, data.length)) != -1) {
					resultOutStream.write(data, 0, bytesRead);
				}
				resultOutStream.flush();
				return resultOutStream.toByteArray();
			} finally {
				cipherInputStream.close();
			}
		}
		// Reached only when the prefix did not match.
		return null;
	}

	/**
	 * Copies the input into one buffer and decrypts it with a single doFinal, so the ciphertext
	 * must be exactly one RSA block for the private key. A missing transformation is logged when
	 * logging is enabled and returns null; other cipher errors propagate.
	 */
	static byte[] decryptRsa(byte[] encrypted, PrivateKey privKey) throws IOException, InvalidKeyException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		ByteArrayInputStream encryptedInputStream = new ByteArrayInputStream(encrypted);
		try {
			Cipher cipher = Cipher.getInstance(DrmConstants.rsaPkcs1Transformation);
			cipher.init(Cipher.DECRYPT_MODE, privKey);
			ByteArrayOutputStream encryptedOutputStream = new ByteArrayOutputStream();
			int bufferSize = DrmConstants.bufferSize, bytesRead;
			byte[] buffer = new byte[bufferSize];
            while ((bytesRead = encryptedInputStream.read(buffer)) != -1) {
                encryptedOutputStream.write(buffer, 0, bytesRead);
            }
			return cipher.doFinal(encryptedOutputStream.toByteArray());
		} catch (NoSuchAlgorithmException e) {
			if (KReaderLog.enabled) {
				KReaderLog.error(e.getMessage(), e);
			}
		} finally {
			try {
				encryptedInputStream.close();
			} catch (IOException ignored) {
			}
		}
		return null;
	}

	/**
	 * The argument order matters: xorKey is the XOR text and password is the XOR key, so password
	 * must be at least as long in bytes as xorKey. The resulting string, newline included, is the
	 * password for decryptPbe.
	 */
	static byte[] decryptPbeWithNames(byte[] encrypted, String xorKey, String password, int iterationCount)
			throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
            InvalidKeySpecException, NoSuchPaddingException {
		String pbeEncodePassword = xorToUuidBase64(xorKey, password);
		return decryptPbe(encrypted, pbeEncodePassword, iterationCount);
	}

	/**
	 * Reverses encryptStringAlt; same behaviour as decryptBase64Text but keyed from protectTitle.
	 */
	public static String decryptStringSafe(String encryptedText) {
		byte[] encryptedData = Base64.decode(encryptedText, Base64.DEFAULT);
		ByteArrayInputStream encryptedInputStream = new ByteArrayInputStream(encryptedData);
		byte[] decryptedData = readEncryptedStream(encryptedInputStream, DrmConstants.protectTitle.toCharArray());
        return decryptedData == null ? "" : new String(decryptedData);
	}

	/**
	 * The caller supplies the raw key and IV; the IV must be 16 bytes and the key a valid AES
	 * length, and a wrong key or IV most often shows up as BadPaddingException from doFinal.
	 */
	public static byte[] decryptAesCbc(byte[] encrypted, byte[] key, byte[] iv) throws InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
		IvParameterSpec ivSpec = new IvParameterSpec(iv);
		SecretKeySpec secretKey = new SecretKeySpec(key, "AES");
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
		return cipher.doFinal(encrypted);
	}

	/**
	 * Reads the layout written by encryptAesPayload: prefix, saltBytes of salt, then AES-CBC
	 * ciphertext keyed by deriveKeyIv(password, salt). Every exception is printed and turns into
	 * null, so callers cannot tell a wrong password from truncated input. Once the cipher stream
	 * exists, closing it in finally also closes the caller's stream.
	 */
	public static byte[] readEncryptedStream(InputStream encryptedInputStream, char[] password) {
		byte[] decryptedData = null;
		ByteArrayOutputStream resultOutputStream = new ByteArrayOutputStream();
		CipherInputStream cipherInputStream = null;
		try {
			// skip salt prefix
			long defferPrefixLength = DrmConstants.opensslSaltPrefix.length(), resultForPrefixLength = 0;
			// skip may move fewer bytes than asked, so the loop repeats until the whole prefix is
			// passed. A first skip that moves nothing (total still 0) is taken as empty input and
			// returns null.
			while (true) {
				resultForPrefixLength += encryptedInputStream
						.skip(defferPrefixLength - resultForPrefixLength);
				if (resultForPrefixLength == defferPrefixLength)
					break;
				if (resultForPrefixLength == 0)
					return null;
			}
			// read salt
			byte[] saltData = new byte[DrmConstants.saltBytes];
			int bytesReadForSalt = 0;
			// read may return fewer bytes than requested, so reads accumulate at the running
			// offset until the salt is full.
			do {
				bytesReadForSalt += encryptedInputStream.read(saltData, bytesReadForSalt, saltData.length
						- bytesReadForSalt);
			} while (bytesReadForSalt != saltData.length);

			CryptoParams cryptoParams = deriveKeyIv(password, saltData);

			Cipher cipher = null;
			try {
				// If the transformation is missing, cipher stays null and the following init
				// throws, which the outer catch turns into a null result.
				cipher = Cipher.getInstance(DrmConstants.aesCbcPkcs5Transformation);
			} catch (NoSuchAlgorithmException e) {
				if (KReaderLog.enabled) {
					KReaderLog.error(e.getMessage(), e);
				}
			}
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(cryptoParams.getKey(), DrmConstants.aesAlgorithm),
					new IvParameterSpec(cryptoParams.getIv()));

			cipherInputStream = new CipherInputStream(encryptedInputStream, cipher);
			byte[] buffer = new byte[DrmConstants.bufferSize];
			int bytesRead;
            while ((bytesRead = cipherInputStream.read(buffer)) != -1) {
                resultOutputStream.write(buffer, 0, bytesRead);
            }
			resultOutputStream.flush();
			decryptedData = resultOutputStream.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cipherInputStream != null) {
				try {
					cipherInputStream.close();
				} catch (IOException ignored) {
				}
			}
		}
		return decryptedData;
	}

	/**
	 * Follows the same steps and format as readEncryptedStream, but catches only
	 * IndexOutOfBoundsException (printed, returning null). I/O, key and cipher errors reach the
	 * caller, and closing the cipher stream in finally may throw too. An empty input that cannot
	 * be skipped still returns null.
	 */
	public static byte[] readEncryptedStreamStrict(InputStream encryptedInputStream, char[] password)
			throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchPaddingException {
		byte[] decryptedData = null;
		ByteArrayOutputStream resultOutputStream = new ByteArrayOutputStream();
		CipherInputStream cipherInputStream = null;
		try {
			// skip salt prefix
			long defferPrefixLength = DrmConstants.opensslSaltPrefix.length(), resultForPrefixLength = 0;
			while (true) {
				resultForPrefixLength += encryptedInputStream
						.skip(defferPrefixLength - resultForPrefixLength);
				if (resultForPrefixLength == defferPrefixLength)
					break;
				if (resultForPrefixLength == 0)
					return null;
			}
			// read salt
			byte[] saltData = new byte[DrmConstants.saltBytes];
			int bytesReadForSalt = 0;
			do {
				bytesReadForSalt += encryptedInputStream.read(saltData, bytesReadForSalt, saltData.length
						- bytesReadForSalt);
			} while (bytesReadForSalt != saltData.length);

			CryptoParams cryptoParams = deriveKeyIv(password, saltData);

			Cipher cipher = null;
			try {
				cipher = Cipher.getInstance(DrmConstants.aesCbcPkcs5Transformation);
			} catch (NoSuchAlgorithmException e) {
				if (KReaderLog.enabled) {
					KReaderLog.error(e.getMessage(), e);
				}
			}
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(cryptoParams.getKey(), DrmConstants.aesAlgorithm),
					new IvParameterSpec(cryptoParams.getIv()));

			cipherInputStream = new CipherInputStream(encryptedInputStream, cipher);
			byte[] buffer = new byte[DrmConstants.bufferSize];
			int bytesRead;
            while ((bytesRead = cipherInputStream.read(buffer)) != -1) {
                resultOutputStream.write(buffer, 0, bytesRead);
            }
			resultOutputStream.flush();
			decryptedData = resultOutputStream.toByteArray();
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		} finally {
			if (cipherInputStream != null) {
				cipherInputStream.close();
			}
		}
		return decryptedData;
	}

	/**
	 * Output is the prefix bytes, a fresh random salt of blockBytes, then AES ciphertext under a
	 * key and IV both derived from password and salt. The IV comes from the derivation, so only
	 * the random salt makes two encryptions of the same input differ. decryptPbe reverses it with
	 * the same iterationCount.
	 */
	public static byte[] encryptPbe(byte[] inputBytes, String password, int iterationCount) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException,
            NoSuchPaddingException {
		byte[] key_salt = new byte[DrmConstants.blockBytes];
		new SecureRandom().nextBytes(key_salt);

		int keyOctetNum = DrmConstants.aesKeyBits / 8, ivOctetNum = DrmConstants.keyBits128 / 8;
		byte[] key_part = new byte[keyOctetNum], iv_part = new byte[ivOctetNum];

		PBEKeySpec passwordKeySpec = new PBEKeySpec(password.toCharArray(), key_salt, iterationCount,
				(keyOctetNum + ivOctetNum) * 8);
        byte[] keyObjectEncoded = SecretKeyFactory.getInstance(DrmConstants.pbkdf2Algorithm)
				.generateSecret(passwordKeySpec).getEncoded();

		System.arraycopy(keyObjectEncoded, 0, key_part, 0, keyOctetNum);
		System.arraycopy(keyObjectEncoded, keyOctetNum, iv_part, 0, ivOctetNum);

		Cipher cipher = Cipher.getInstance(DrmConstants.aesCbcPkcs7Transformation);

		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key_part, "AES"), new IvParameterSpec(iv_part));

		ByteArrayOutputStream encryptedOutStream = new ByteArrayOutputStream();
		encryptedOutStream.write(DrmConstants.opensslSaltPrefixBytes);
		encryptedOutStream.write(key_salt);

		// Closing the CipherOutputStream runs the final step and writes the padded last block, so
		// the bytes are taken only after the try block ends.
		try (CipherOutputStream cipherOutStream = new CipherOutputStream(encryptedOutStream, cipher)) {
			cipherOutStream.write(inputBytes);
		}
		return encryptedOutStream.toByteArray();
	}

	/**
	 * Encrypts in one RSA operation with the server public key, so the input must fit one block
	 * under the configured padding. Any failure, including loading the key, is logged when enabled
	 * and rethrown as an EpubException that does not carry the cause.
	 */
	public static byte[] encryptWithContextKey(byte[] bytes, Context applicationContext) throws EpubException {
		byte[] encryptedBytes;
        try {
			Cipher rsaCipher = Cipher.getInstance(DrmConstants.rsaPkcs1Transformation);
			rsaCipher.init(Cipher.ENCRYPT_MODE, DrmKeyFiles.loadServerPublicKey(applicationContext));
			encryptedBytes = rsaCipher.doFinal(bytes);
		} catch (Exception e) {
			if (KReaderLog.enabled) {
				KReaderLog.error("Exception", e);
			}
			throw new EpubException();
		}
		return encryptedBytes;
	}

	/**
	 * Same as encryptWithContextKey, but the public key is read from the file named by
	 * DrmConstants.apiKeyPublicKeyFile.
	 */
	public static byte[] encryptWithContextKeyAlt(byte[] bytes, Context applicationContext) throws EpubException {
		byte[] encryptedBytes;
        try {
			Cipher rsaCipher = Cipher.getInstance(DrmConstants.rsaPkcs1Transformation);
			rsaCipher.init(Cipher.ENCRYPT_MODE, DrmKeyFiles.loadPublicKey(applicationContext,
					DrmConstants.apiKeyPublicKeyFile));
			encryptedBytes = rsaCipher.doFinal(bytes);
		} catch (Exception e) {
			if (KReaderLog.enabled) {
				KReaderLog.error("Exception", e);
			}
			throw new EpubException();
		}
		return encryptedBytes;
	}

	/**
	 * Salts, derives key and IV from brandTitle with deriveKeyIv, and Base64-encodes prefix, salt
	 * and ciphertext with line wrapping; decryptBase64Text reverses it.
	 */
	public static String encryptString(String plainText) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
		// salt
		byte[] saltData = randomBytes(DrmConstants.saltBytes);
		CryptoParams cryptoParams = deriveKeyIv(DrmConstants.brandTitle.toCharArray(), saltData);
		byte[] encodedData = encryptAesPayload(plainText.getBytes(), cryptoParams, saltData);
		String encodedBase64Data = new String(Base64.encode(encodedData, Base64.DEFAULT), "UTF-8");
		return encodedBase64Data;
	}

	/**
	 * As encryptString, but keyed from protectTitle and read back by decryptStringSafe.
	 */
	public static String encryptStringAlt(String plainText) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
		// salt
		byte[] saltData = randomBytes(DrmConstants.saltBytes);
		CryptoParams cryptoParams = deriveKeyIv(DrmConstants.protectTitle.toCharArray(), saltData);
		byte[] encodedData = encryptAesPayload(plainText.getBytes(), cryptoParams, saltData);
		String encodedBase64Data = new String(Base64.encode(encodedData, Base64.DEFAULT), "UTF-8");
		return encodedBase64Data;
	}

	/**
	 * Hashes uuid, splices the version's major, minor and patch and the last four digits of the
	 * current epoch second into that hex text, hashes the result again, and returns it with the
	 * formatted issue time. Returns null if either hash fails. Each insert index must not exceed
	 * the builder's current length, or insert throws StringIndexOutOfBoundsException.
	 */
	public static Map buildSignedParams(String uuid, String version)  {
		Map<String, String> params = new HashMap<>();
		StringBuilder hashed = sha384Hex(uuid);
		if (hashed == null) {
			return null;
		}
        VersionNumber versionNumber = new VersionNumber(version);
		String major = String.valueOf(versionNumber.getMajor());
		String minor = String.valueOf(versionNumber.getMinor());
		String patch = String.valueOf(versionNumber.getPatch());

		// Each offset adds the lengths already inserted, so seven original characters stay between
		// insertions; for version 1.2.3, digits go in at 7, 15 and 23, fixed is 24, and the four
		// time digits go in at 31, 39, 47 and 55.
		hashed.insert(7, major);
		hashed.insert(14 + major.length(), minor);
		hashed.insert(21 + major.length() + minor.length(), patch);
		int fixed = 21 + major.length() + minor.length() + patch.length();
		long now = System.currentTimeMillis() / 1000L;
		String s = String.valueOf(now).substring(String.valueOf(now).length() - 4);
		for (int i = 0; i < 4; i++) {
			hashed.insert(fixed + 7 * (i + 1) + i, s.charAt(i));
		}
		hashed = sha384Hex(hashed.toString());
		if (hashed == null) {
			return null;
		}
		// The same epoch second that supplied the spliced digits is formatted as the issue time,
		// so the two values agree.
		DateTimeFormatter f = DateTimeFormatter.ofPattern("");
		String issuedAt = Instant.ofEpochSecond(now).atZone(ZoneId.of("")).format(f);
		params.put("", issuedAt);
		params.put("", hashed.toString());
        return params;
	}
	/**
	 * Digests the default-charset bytes of text and appends one formatted chunk per digest byte,
	 * 48 bytes for SHA-384; returns null if SHA-384 is unavailable. A StringBuilder is returned so
	 * buildSignedParams can insert into it directly.
	 */
	public static StringBuilder sha384Hex(String text) {
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("SHA-384");
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
		md.update(text.getBytes());
		StringBuilder hex = new StringBuilder();
		for (byte b : md.digest()) {
			hex.append(String.format("", b));
		}
		return hex;
	}

	/**
	 * Writes prefix, salt and the full ciphertext from one doFinal. The salt must be the one
	 * cryptoParams was derived from, since readers re-derive key and IV from the stored salt.
	 */
	static byte[] encryptAesPayload(byte[] plainData, CryptoParams cryptoParams, byte[] saltData) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
		byte[] encodedData;
		Cipher cipher = null;
		try {
			cipher = Cipher.getInstance(DrmConstants.aesCbcPkcs5Transformation);
		} catch (NoSuchAlgorithmException e) {
			if (KReaderLog.enabled) {
				KReaderLog.error(e.getMessage(), e);
			}
		}
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(cryptoParams.getKey(), DrmConstants.aesAlgorithm),
				new IvParameterSpec(cryptoParams.getIv()));
		ByteArrayOutputStream encryptedStream = new ByteArrayOutputStream();
		encryptedStream.write(DrmConstants.opensslSaltPrefix
				.getBytes());
		encryptedStream.write(saltData);
		encryptedStream.write(cipher.doFinal(plainData));
		encodedData = encryptedStream.toByteArray();
		return encodedData;
	}

	// derives key and IV by repeatedly hashing the previous digest, the password and the salt
	static CryptoParams deriveKeyIv(char[] password, byte[] saltData) {
		CryptoParams params = new CryptoParams();
		MessageDigest md;
		try {
			md = MessageDigest.getInstance(DrmConstants.sha1Algorithm);
		} catch (NoSuchAlgorithmException e) {
			md = null;
			if (KReaderLog.enabled) {
				KReaderLog.error(e.getMessage(), e);
			}
		}
		// Key and IV are cut from one buffer of aesKeyBytes + ivBytes bytes, filled by successive
		// digests of the configured hash.
		int keySize = DrmConstants.aesKeyBytes, ivSize = DrmConstants.ivBytes, hashSize = md.getDigestLength(), mdSize = keySize + ivSize, mdPosition = 0;
		byte[] mdProduct = new byte[mdSize], md_buf = new byte[hashSize];
		// String.valueOf(char[]) is called through a literal; the text is encoded with the
		// platform default charset, so non-ASCII passwords depend on it.
		byte[] charPasswordBytes = "".valueOf(password)
				.getBytes();
		// Only the first maxAsciiCode bytes of the password are hashed; anything longer is cut
		// off.
		int fullPasswordLength = charPasswordBytes.length, extractPasswordLength = (fullPasswordLength <= DrmConstants.maxAsciiCode) ? fullPasswordLength
				: DrmConstants.maxAsciiCode;
		// The step is evaluated after the body has advanced mdPosition, so i tracks mdPosition.
		// With a 32-byte key, a 16-byte IV and a 20-byte digest, mdSize is 48 and three rounds
		// copy 20, 20 and 8 bytes.
		for (int i = 0; i < mdSize; i += (mdPosition == 0 ? 0 : hashSize)) {
			// The first round hashes only password and salt; each later round starts with the
			// previous digest, chaining the blocks.
			if (mdPosition != 0)
				md.update(md_buf);
			md.update(charPasswordBytes, 0, extractPasswordLength);
			md.update(saltData);
			md_buf = md.digest();
			// The last round copies only the bytes still needed, so it never writes past
			// mdProduct.
			int md_buf_length = (hashSize < mdSize - mdPosition) ? hashSize : mdSize - mdPosition;
			for (int j = 0; j < md_buf_length; j++) {
				mdProduct[mdPosition + j] = md_buf[j];
			}
			mdPosition += hashSize;
		}
		// The first keySize bytes become the key and the next ivSize bytes the IV.
		byte[] keyBytes = new byte[keySize];
		byte[] ivBytes = new byte[ivSize];
		for (int k = 0; k < keySize; k++) {
			keyBytes[k] = mdProduct[k];
		}
		for (int k = 0; k < ivSize; k++) {
			ivBytes[k] = mdProduct[keySize + k];
		}
		params.setKey(keyBytes);
		params.setIv(ivBytes);
		return params;
	}


	/**
	 * Four random UUID strings make 4 × 36 = 144 characters with hyphens; the first 127 are kept.
	 */
	public static String randomId() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            text.append(UUID.randomUUID().toString());
        }
        return text.substring(0, 127);
    }
	/**
	 * Builds a JSON object with the public key, the key argument as "uuid", a "force" flag stored
	 * as the string "true" or "false", and value, then encrypts its UTF-8 bytes with encryptPbe at
	 * DrmConstants.iterationCount. Each checked failure is printed, logged without checking
	 * whether logging is enabled, and returned as null.
	 */
	public static byte[] buildRegistrationPayload(String password, String key, String publicKey, boolean isAccept, String value)  {
		JSONObject genKeyJSON = new JSONObject();
		try {
			genKeyJSON.put("publicKey", publicKey);
			genKeyJSON.put("", value);
			genKeyJSON.put("uuid", key);
			String bIsAccept = "false";
			if (isAccept) {
				bIsAccept = "true";
			}
			genKeyJSON.put("force", bIsAccept);
		    return CryptoUtil.encryptPbe(genKeyJSON.toString().getBytes("UTF-8"), password, DrmConstants.iterationCount);
        } catch (JSONException e) {
			e.printStackTrace();
			KReaderLog.error(e.getMessage());
			return null;
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
			KReaderLog.error(e.getMessage());
			return null;
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
			KReaderLog.error(e.getMessage());
			return null;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			KReaderLog.error(e.getMessage());
			return null;
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
			KReaderLog.error(e.getMessage());
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			KReaderLog.error(e.getMessage());
			return null;
		} catch (InvalidKeyException e) {
			e.printStackTrace();
			KReaderLog.error(e.getMessage());
			return null;
		}
	}
	/**
	 * Computes HMAC-SHA256 of data keyed by the UTF-8 bytes of key and returns it as URL-safe
	 * Base64 without padding, 43 characters for the 32-byte MAC. Unlike the Android Base64 output
	 * elsewhere here, this has no line breaks. Any exception gives null.
	 */
	public static String hmacSha256Base64(byte[] data, String key) {
		try {
			byte[] keyBytes = key.getBytes("UTF-8");

			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(keyBytes, "HmacSHA256"));

			byte[] hmacBytes = mac.doFinal(data);
			return java.util.Base64.getUrlEncoder().withoutPadding()
					.encodeToString(hmacBytes);

		} catch (Exception e) {
			e.printStackTrace();
			KReaderLog.error(e.getMessage());
			return null;
		}
	}
	public static String randomUuid() {
		return UUID.randomUUID().toString();
	}

	/**
	 * Puts key and value under "key1" and "key2", RSA-encrypts the UTF-8 JSON through
	 * encryptWithContextKeyAlt, and returns URL-safe unpadded Base64. The JSON must fit in one RSA
	 * block, so long values fail inside the encryption; that failure, like the other caught ones,
	 * ends as null.
	 */
	public static String encryptCredentials(Context context, String key, String value) {
		JSONObject creds = new JSONObject();
		try {
			creds.put("key1", key);
			creds.put("key2", value);
			byte[] encryptedCreds = encryptWithContextKeyAlt(creds.toString().getBytes("UTF-8"), context);
			return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(encryptedCreds);
		} catch (JSONException e) {
			e.printStackTrace();
			KReaderLog.error(e.getMessage());
		} catch (EpubException e) {
			e.printStackTrace();
			KReaderLog.error(e.getMessage());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			KReaderLog.error(e.getMessage());
		}
		return null;
	}
}
