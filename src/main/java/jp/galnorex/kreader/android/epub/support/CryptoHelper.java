/*
 * Groups static byte-level crypto helpers: salted SHA-512 digests of integers, opening a key file
 * whose first byte picks how it is decrypted, XOR-unmasking that content, and cipher encryption
 * returned as Base64. decryptFileContent chains openKeyFile into xorStream. encryptToBase64 draws
 * a random salt, derives key and IV from the fixed passphrase by chained MD5 in encryptWithKey,
 * and encodes the result. The static fields are set once in the static block and read by the
 * methods; there is no instance state.
 */
package jp.galnorex.kreader.android.epub.support;

import android.util.Base64;

import app.epub.EncryptedDataSource;
import app.license.DrmConstants;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public abstract class CryptoHelper {
    /**
     * Passphrase fed into encryptWithKey's key derivation.
     */
    private static final String seedText;
    private static final int saltValue;
    private static final String digestAlgorithm;

    static {
        seedText = "PASSPHRASE_PLACEHOLDER";
        saltValue = 587613;
        digestAlgorithm = "SHA-512";
    }

    private static byte[] concat(byte[] first, byte[] second) {
        return ByteBuffer.allocate(first.length + second.length)
                .put(first)
                .put(second)
                .array();
    }

    /**
     * The same value always yields the same 64-byte SHA-512 digest, as salt and algorithm are
     * fixed.
     */
    public static byte[] digestWithSalt(int value) {
        return digestOf(value, saltValue, digestAlgorithm);
    }

    private static byte[] digestOf(int value, int salt, String algorithm) {
        // Input is eight bytes, value then salt, each big-endian.
        byte[] input = concat(intToBytes(value), intToBytes(salt));
        try {
            return MessageDigest.getInstance(algorithm).digest(input);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Decrypts the file via openKeyFile, then XORs that stream with xorKey into memory; the input
     * is closed even if the XOR fails.
     */
    public static ByteArrayOutputStream decryptFileContent(String path, String name, byte[] fileKey, byte[] xorKey) throws IOException {
        InputStream in = openKeyFile(path, name, fileKey).openStream();
        try {
            return xorStream(in, xorKey);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                // do nothing
            }
        }
    }

    // Reads the stream in chunks of the key's length and XORs each chunk with the key, byte for byte.
    public static ByteArrayOutputStream xorStream(InputStream in, byte[] key) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[key.length];
            int read;
            // read returns -1 at end of stream; with an empty key the buffer is empty, read
            // returns 0 and nothing is written.
            while ((read = in.read(buffer)) > 0) {
                // The key index restarts at 0 for each chunk; e.g. a 4-byte key over 10 bytes read
                // in full gives chunks of 4, 4 and 2.
                for (int i = 0; i < key.length && i < read; i++) {
                    out.write(buffer[i] ^ key[i]);
                }
            }
            out.flush();
            return out;
        } finally {
            try {
                // Closing a ByteArrayOutputStream has no effect, so the returned stream stays
                // usable.
                out.close();
            } catch (IOException e) {
                // do nothing
            }
        }
    }

    /**
     * A fresh random salt per call makes equal text encrypt differently each time; getBytes uses
     * the platform default charset.
     */
    public static String encryptToBase64(String text) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] salt = randomBytes(DrmConstants.saltBytes);
        byte[] plain = text.getBytes();
        byte[] encrypted = encryptWithKey(plain, salt);
        return new String(Base64.encode(encrypted, 0xa), "UTF-8");
    }

    /**
     * Output is the prefix, the salt, then the ciphertext, so the salt can be recovered to repeat
     * the derivation.
     */
    private static byte[] encryptWithKey(byte[] plain, byte[] salt) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            if (KReaderLog.enabled) {
                KReaderLog.error(e.getMessage(), e);
            }
        }
        int keyLength = DrmConstants.aesKeyBytes;
        int ivLength = DrmConstants.ivBytes;
        int digestLength = md5.getDigestLength();
        byte[] buffer = new byte[keyLength + ivLength];
        byte[] block = new byte[digestLength];
        byte[] passphrase = seedText.getBytes();
        int passphraseLength = passphrase.length;
        // At most DrmConstants.maxAsciiCode passphrase bytes enter each digest.
        int maxLength = DrmConstants.maxAsciiCode;
        if (passphraseLength > maxLength) {
            passphraseLength = maxLength;
        }
        // Derives key and IV by chaining MD5 digests over the previous block, the passphrase and the salt.
        for (int offset = 0; (offset < buffer.length); offset += digestLength) {
            // Later rounds hash the previous digest first, so each round differs although
            // passphrase and salt repeat.
            if (offset > 0) {
                md5.update(block);
            }
            md5.update(passphrase, 0, passphraseLength);
            md5.update(salt);
            block = md5.digest();
            // The last round copies only what still fits; e.g. a 20-byte buffer takes 16 MD5
            // bytes, then 4.
            int count = buffer.length - offset;
            if (digestLength < count) {
                count = digestLength;
            }
            for (int i = 0; (i < count); i++) {
                buffer[offset + i] = block[i];
            }
        }
        // The first keyLength derived bytes form the key, the next ivLength bytes the IV.
        byte[] key = new byte[keyLength];
        for (int i = 0; (i < keyLength); i++) {
            key[i] = buffer[i];
        }
        byte[] iv = new byte[ivLength];
        for (int i = 0; (i < ivLength); i++) {
            iv[i] = buffer[i + keyLength];
        }
        Cipher cipher = null;
        try {
            cipher = Cipher.getInstance(DrmConstants.aesCbcPkcs5Transformation);
        } catch (NoSuchAlgorithmException e) {
            if (KReaderLog.enabled) {
                KReaderLog.error(e.getMessage(), e);
            }
        }
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, DrmConstants.aesAlgorithm), new IvParameterSpec(iv));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(DrmConstants.opensslSaltPrefix.getBytes());
        out.write(salt);
        out.write(cipher.doFinal(plain));
        return out.toByteArray();
    }

    private static byte[] randomBytes(int length) {
        SecureRandom random = new SecureRandom();
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }

    // The first byte of the file decides how the key is applied.
    private static EncryptedDataSource openKeyFile(String path, String name, byte[] key) throws IOException {
        EncryptedDataSource result;
        InputStream in = null;
        try {
            in = new FileInputStream(path);
            // Only this first byte is read here; EncryptedDataSource gets the path and reads on
            // its own. An empty file gives -1 and takes the last branch.
            int header = in.read();
            // Header 1 uses the raw key with flag 1, decrypted up to TAG_START.
            if (header == 1) {
                result = new EncryptedDataSource(path, name, key, 1);
                result.decryptToSize(EncryptedDataSource.TAG_START);
            } else if (header == 52) {
                // For header 52 the key is replaced by its SHA-512 digest and decrypted up to
                // TAG_END.
                byte[] hashedKey = MessageDigest.getInstance("SHA-512").digest(key);
                result = new EncryptedDataSource(path, name, hashedKey, 2);
                result.decryptToSize(EncryptedDataSource.TAG_END);
            } else {
                // Any other header decrypts fully with no key; 0 passes flag 1, every other value,
                // -1 included, flag 2.
                result = new EncryptedDataSource(path, name, null, header == 0 ? 1 : 2);
                result.decrypt();
            }
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignore) {
                }
            }
        }
        return result;
    }

    private static byte[] intToBytes(int value) {
        // ByteBuffer is big-endian by default, e.g. 256 becomes 00 00 01 00.
        ByteBuffer dest = ByteBuffer.allocate(4);
        dest.putInt(value);
        return dest.array();
    }
}
