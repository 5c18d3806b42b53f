/*
 * Encrypts strings with a cipher keyed by a key and IV derived from a fixed seed and a fresh
 * random salt, and returns the bytes as Base64 text. Each call to either entry point draws a new
 * salt, so the same input encrypts differently every time. encryptWithTimestamp appends a
 * separator and the current ISO time before encrypting and emits single-line Base64. encrypt
 * encodes the plain source with default Base64. The output begins with a prefix and the salt,
 * which lets a reader recover the salt and derive the same key.
 */
package jp.galnorex.kreader.android.epub.support;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Date;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.license.DrmConstants;
import util001.framework.init.AppStrings;

public abstract class EncryptionUtil {
    private static final String KEY_SEED = "KEY_SEED_PLACEHOLDER";

    public static String encryptWithTimestamp(String source) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] salt = randomBytes(DrmConstants.saltBytes);
        // Inserts a colon into a positive numeric offset, e.g. "+0900" becomes "+09:00". The
        // pattern only matches '+', so an offset such as "-0500" stays as it is.
        String timestamp = FormatUtils.formatIsoDate(new Date()).replaceAll("(\\+\\d\\d)(\\d\\d)", "$1:$2");
        // getBytes here uses the platform default charset.
        byte[] encrypted = encryptBytes((source + AppStrings.timestampSeparator + timestamp).getBytes(), salt);
        return new String(Base64.encode(encrypted, Base64.NO_WRAP), "UTF-8");
    }

    public static String encrypt(String source) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] salt = randomBytes(DrmConstants.saltBytes);
        byte[] encrypted = encryptBytes(source.getBytes(), salt);
        // Base64.DEFAULT inserts line breaks, unlike the NO_WRAP form in encryptWithTimestamp.
        return new String(Base64.encode(encrypted, Base64.DEFAULT), "UTF-8");
    }

    // Derives key and IV from the seed and salt by chained MD5 digests; output is prefix, salt, then ciphertext.
    static byte[] encryptBytes(byte[] source, byte[] salt) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        MessageDigest messageDigest = null;
        try {
            messageDigest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            if (KReaderLog.enabled) {
                KReaderLog.error(e.getMessage(), e);
            }
        }
        int aesKeyBytes = DrmConstants.aesKeyBytes;
        int ivBytes = DrmConstants.ivBytes;
        int digestLength = messageDigest.getDigestLength();
        int totalLength = aesKeyBytes + ivBytes;
        byte[] keyIvBytes = new byte[totalLength];
        byte[] block = new byte[digestLength];
        byte[] seedBytes = KEY_SEED.getBytes();
        int seedLength = seedBytes.length;
        int i = seedLength;
        // At most maxAsciiCode seed bytes feed each digest round.
        if (seedLength > DrmConstants.maxAsciiCode) {
            i = DrmConstants.maxAsciiCode;
        }
        int position = 0;
        // Each round hashes the previous block (from the second round on), then the seed, then the
        // salt. The round copies up to one digest length into keyIvBytes. digest() resets the
        // MessageDigest, so no state carries over except the chained block.
        while (position < totalLength) {
            if (position != 0) {
                messageDigest.update(block);
            }
            messageDigest.update(seedBytes, 0, i);
            messageDigest.update(salt);
            block = messageDigest.digest();
            int amount = totalLength - position;
            int c = digestLength;
            // The last round is clipped to the bytes still needed. MD5 gives 16 bytes per round,
            // so 40 bytes would be filled as 16, 16, then 8.
            if (digestLength >= amount) {
                c = amount;
            }
            for (int j = 0; j < c; j++) {
                keyIvBytes[j + position] = block[j];
            }
            position += digestLength;
        }
        // The first aesKeyBytes bytes become the key and the next ivBytes bytes become the IV.
        byte[] keyBytes = new byte[aesKeyBytes];
        for (int i2 = 0; i2 < aesKeyBytes; i2++) {
            keyBytes[i2] = keyIvBytes[i2];
        }
        byte[] iv = new byte[ivBytes];
        for (int i3 = 0; i3 < ivBytes; i3++) {
            iv[i3] = keyIvBytes[aesKeyBytes + i3];
        }
        Cipher cipher = null;
        try {
            cipher = Cipher.getInstance(DrmConstants.aesCbcPkcs5Transformation);
        } catch (NoSuchAlgorithmException e2) {
            if (KReaderLog.enabled) {
                KReaderLog.error(e2.getMessage(), e2);
            }
        }
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, DrmConstants.aesAlgorithm), new IvParameterSpec(iv));
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // The layout is prefix, then salt, then ciphertext. A decryptor must skip the prefix and
        // read saltBytes of salt before the ciphertext.
        outputStream.write(DrmConstants.opensslSaltPrefix.getBytes());
        outputStream.write(salt);
        outputStream.write(cipher.doFinal(source));
        return outputStream.toByteArray();
    }

    static byte[] randomBytes(int size) {
        SecureRandom random = new SecureRandom();
        byte[] bytes = new byte[size];
        random.nextBytes(bytes);
        return bytes;
    }
}
