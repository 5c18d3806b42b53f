/*
 * Creates, stores and loads the RSA keys used by the license code. generateAndStoreKeys makes a
 * key pair, writes the private key AES-encrypted under a key and IV derived from a passphrase and
 * random salt into app-private storage, and writes the public key there as PEM text.
 * loadPrivateKey reads that file back with AppInitializer.passphrase, so the two passphrases must
 * agree for decryption to succeed. Public keys bundled under the assets folder key/ are read as
 * PEM through decodePem. Checked exceptions on the generation and public-key byte paths are
 * rethrown undeclared through sneakyThrow.
 */
package app.license;

import android.content.Context;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import jp.galnorex.kreader.android.epub.auth.AppInitializer;
import jp.galnorex.kreader.android.epub.support.KReaderLog;

import util001.framework.init.AppStrings;

public abstract class DrmKeyFiles {
    /**
     * Turns PEM text into DER bytes by skipping the first line, joining trimmed body lines until
     * the footer or end of input, and Base64-decoding the result. It expects the header on the
     * very first line; an IOException is only printed, and whatever was gathered by then is
     * decoded.
     */
    private static byte[] decodePem(byte[] source) {
        ByteArrayInputStream sourceBytes = new ByteArrayInputStream(source);
        InputStreamReader readerSource = new InputStreamReader(sourceBytes);
        BufferedReader reader = new BufferedReader(readerSource);
        StringBuilder sb = new StringBuilder();
        try {
            // the first line is the PEM header
            reader.readLine();
            while (true) {
                String line = reader.readLine();
                // contains rather than equals lets a footer line with extra surrounding characters
                // still end the body.
                if (line == null || line.contains(DrmConstants.pemPublicFooter.trim())) {
                    break;
                }
                sb.append(line.trim());
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
            }
            try {
                sourceBytes.close();
            } catch (IOException e) {
            }
            try {
                readerSource.close();
            } catch (IOException e) {
            }
        }
        // Flag 0 is Base64.DEFAULT; the decoded bytes are the X.509 structure the callers wrap in
        // X509EncodedKeySpec.
        return Base64.decode(sb.toString(), 0);
    }

    /**
     * Each call makes a new key pair and replaces both stored files, so keys created earlier can
     * no longer be loaded from them.
     */
    public static void generateAndStoreKeys(char[] passphrase, Context context) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        try {
            // A new 8-byte salt on every call gives a different derived key and IV each time, even
            // for the same passphrase.
            byte[] salt = CryptoUtil.randomBytes(DrmConstants.saltBytes);
            CryptoParams cryptoParams = CryptoUtil.deriveKeyIv(passphrase, salt);
            FileOutputStream fos = null;
            OutputStreamWriter writer = null;
            KeyPair keyPair = null;
            byte[] privateBytes;
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance(DrmConstants.rsaAlgorithm);
                generator.initialize(DrmConstants.rsaKeyBits);
                keyPair = generator.generateKeyPair();
                // For an RSA private key getEncoded gives PKCS#8 bytes, the format loadPrivateKey
                // parses back.
                privateBytes = keyPair.getPrivate().getEncoded();
            } catch (NoSuchAlgorithmException e) {
                if (KReaderLog.enabled) {
                    KReaderLog.error(e.getMessage(), e);
                }
                privateBytes = null;
            }
            try {
                // Mode 0 is Context.MODE_PRIVATE, which replaces an existing file of that name.
                fos = context.openFileOutput(DrmConstants.privateKeyFile, 0);
                // The salt is handed on with the payload; readEncryptedStream later receives only
                // the stream and passphrase.
                byte[] encrypted = CryptoUtil.encryptAesPayload(privateBytes, cryptoParams, salt);
                fos.write(encrypted);
                fos.flush();
            } catch (IOException e) {
                KReaderLog.error("", e);
            } finally {
                try {
                    fos.close();
                } catch (IOException e) {
                    fos = null;
                }
            }
            // The public key is rebuilt through KeyFactory from its X.509 encoding, and that key's
            // encoding is what gets written.
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyPair.getPublic().getEncoded());
            KeyFactory keyFactory;
            try {
                keyFactory = KeyFactory.getInstance(DrmConstants.rsaAlgorithm);
            } catch (NoSuchAlgorithmException e) {
                if (KReaderLog.enabled) {
                    KReaderLog.error(e.getMessage(), e);
                }
                keyFactory = null;
            }
            Key recendKey = keyFactory.generatePublic(keySpec);
            try {
                FileOutputStream publicOut = context.openFileOutput(DrmConstants.publicKeyFile, 0);
                writer = new OutputStreamWriter(publicOut);
                writer.write(DrmConstants.pemPublicHeader);
                int length = DrmConstants.pemLineLength;
                char[] buffer = new char[length];
                // Base64 output is ASCII, so the (char) cast below keeps each character unchanged.
                byte[] data = Base64.encode(recendKey.getEncoded(), 0);
                // the Base64 body is written in lines of fixed length
                for (int i = 0; i < data.length; i += length) {
                    int k = 0;
                    // Copies up to one line's worth; with 130 Base64 bytes the chunks are 64, 64
                    // and 2 characters long.
                    while (k < length && i + k < data.length) {
                        buffer[k] = (char) data[i + k];
                        k++;
                    }
                    writer.write(buffer, 0, k);
                    // Every chunk, including a short final one, ends with a line break before the
                    // footer is written.
                    writer.write(AppStrings.lineBreak);
                }
                writer.write(DrmConstants.pemPublicFooter);
                writer.flush();
            } catch (IOException e) {
                KReaderLog.error("", e);
            } finally {
                try {
                    writer.close();
                } catch (IOException e) {
                }
                // the private key stream is closed once more here
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
        } catch (Throwable t) {
            // Any failure, checked or not, leaves the method unchanged through sneakyThrow, beyond
            // the exceptions it declares.
            throw sneakyThrow(t);
        }
    }

    /**
     * Loads and decrypts the stored private key and parses it as PKCS#8. It returns null when the
     * file is missing, and also when reading fails, because readStream turns every IOException
     * into FileNotFoundException.
     */
    static PrivateKey loadPrivateKey(Context context) throws InvalidKeySpecException {
        PKCS8EncodedKeySpec keySpec;
        KeyFactory keyFactory;
        try {
            byte[] temp = readStream(context.openFileInput(DrmConstants.privateKeyFile));
            // Decryption uses the passphrase held in AppInitializer, which must match the one
            // given to generateAndStoreKeys.
            byte[] privateBytes = CryptoUtil.readEncryptedStream(new ByteArrayInputStream(temp), AppInitializer.passphrase);
            keySpec = new PKCS8EncodedKeySpec(privateBytes);
            try {
                keyFactory = KeyFactory.getInstance(DrmConstants.rsaAlgorithm);
            } catch (NoSuchAlgorithmException e) {
                if (KReaderLog.enabled) {
                    KReaderLog.error(e.getMessage(), e);
                }
                keyFactory = null;
            }
        } catch (FileNotFoundException e) {
            return null;
        }
        return keyFactory.generatePrivate(keySpec);
    }

    /**
     * Returns the raw PEM text bytes of the stored public key without parsing them. A missing file
     * rethrows FileNotFoundException undeclared; other read errors are logged and turned into
     * FileNotFoundException.
     */
    public static byte[] readPublicKeyBytes(Context context) {
        try {
            InputStream inputStream = null;
            try {
                inputStream = context.openFileInput(DrmConstants.publicKeyFile);
                byte[] buffer = new byte[DrmConstants.bufferSize];
                ByteArrayOutputStream buffers = new ByteArrayOutputStream();
                while (true) {
                    int n = inputStream.read(buffer);
                    if (n != -1) {
                        buffers.write(buffer, 0, n);
                    } else {
                        return buffers.toByteArray();
                    }
                }
            } catch (FileNotFoundException e) {
                throw e;
            } catch (IOException e) {
                KReaderLog.error("", e);
                throw new FileNotFoundException(e.getMessage());
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                    }
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Reads the server public key from key/ in the app's assets, not from app storage; it returns
     * null when no RSA KeyFactory is available.
     */
    static PublicKey loadServerPublicKey(Context context) throws IOException, InvalidKeySpecException {
        InputStream in = context.getAssets().open("key/" + DrmConstants.serverPublicKeyFile);
        byte[] temp = readStream(in);
        byte[] publicBytes = decodePem(temp);
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicBytes);
        try {
            return KeyFactory.getInstance(DrmConstants.rsaAlgorithm).generatePublic(keySpec);
        } catch (NoSuchAlgorithmException e) {
            if (KReaderLog.enabled) {
                KReaderLog.error(e.getMessage(), e);
            }
            return null;
        }
    }

    /**
     * fileName is resolved under key/ in the assets, so only bundled PEM files can be loaded this
     * way.
     */
    static PublicKey loadPublicKey(Context context, String fileName) throws IOException, InvalidKeySpecException {
        InputStream in = context.getAssets().open("key/" + fileName);
        byte[] temp = readStream(in);
        byte[] publicBytes = decodePem(temp);
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicBytes);
        try {
            return KeyFactory.getInstance(DrmConstants.rsaAlgorithm).generatePublic(keySpec);
        } catch (NoSuchAlgorithmException e) {
            if (KReaderLog.enabled) {
                KReaderLog.error(e.getMessage(), e);
            }
            return null;
        }
    }

    /**
     * Reads the stream to its end in chunks of bufferSize bytes and always closes it. Any
     * IOException becomes FileNotFoundException with the same message, so callers cannot tell a
     * missing source from an unreadable one.
     */
    private static byte[] readStream(InputStream in) throws FileNotFoundException {
        try {
            ByteArrayOutputStream buffers = new ByteArrayOutputStream();
            byte[] buffer = new byte[DrmConstants.bufferSize];
            while (true) {
                int n = in.read(buffer);
                if (n != -1) {
                    buffers.write(buffer, 0, n);
                } else {
                    return buffers.toByteArray();
                }
            }
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets a checked throwable pass without a throws clause, and the
        // RuntimeException return type lets callers write "throw sneakyThrow(t)" so the compiler
        // sees the method end.
        throw (T) thrown;
    }
}
