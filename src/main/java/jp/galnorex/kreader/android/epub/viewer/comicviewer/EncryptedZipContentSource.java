/*
 * Serves book entries from an encrypted ZIP archive. Each open decrypts the named entry fully into
 * memory and returns a stream over the bytes. Decryption has two stages: an EncryptedDataSource
 * chosen by the entry's first byte, then CryptoHelper.xorStream with commonKey. Nothing is cached,
 * so repeated opens decrypt again. close closes the archive after the PackBook close.
 */
package jp.galnorex.kreader.android.epub.viewer.comicviewer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;

import app.epub.EncryptedDataSource;
import app.valvizo.ReflectFile;
import app.valvizo.ReflectZipFile;
import app.license.NamedNumber;

import epub.PackBook;

import jp.galnorex.kreader.android.epub.support.CryptoHelper;
import jp.galnorex.kreader.android.epub.support.KReaderLog;

public class EncryptedZipContentSource extends PackBook {
    private final ReflectZipFile zipFile;
    private final String contentId;
    private final String partialKey;
    private final byte[] commonKey;

    EncryptedZipContentSource(ReflectFile encFile, String contentId, NamedNumber key) throws IOException {
        if (KReaderLog.enabled) {
            KReaderLog.debug(String.format("%s コンストラクタ  filePath=%s", new Object[]{getClass().getSimpleName(), encFile.getPath()}));
        }
        this.zipFile = new ReflectZipFile(encFile);
        this.contentId = contentId;
        this.partialKey = key.getLabel();
        // Derived once from the key's number and used in the second stage of every entry.
        this.commonKey = CryptoHelper.digestWithSalt(key.getNumber());
    }

    /**
     * Passes the raw partial-key bytes; the format byte read in createEntryDecoder decides whether
     * they are hashed.
     */
    private ByteArrayOutputStream decryptEntry(String entryPath) throws IOException {
        EncryptedDataSource decoder = createEntryDecoder(entryPath, partialKey.getBytes());
        InputStream decryptedStream = decoder.openStream();
        return CryptoHelper.xorStream(decryptedStream, commonKey);
    }

    /**
     * The stream opened here is only used to read the format byte and is closed in finally. A null
     * entry stream throws IOException.
     */
    private EncryptedDataSource createEntryDecoder(String entryPath, byte[] key) throws IOException {
        InputStream stream = null;
        try {
            ZipEntry entry = zipFile.getEntry(entryPath);
            stream = zipFile.getInputStream(entry);
            if (stream == null) {
                throw new IOException();
            }

            // The first byte of the entry selects how it is decoded
            int format = stream.read();
            EncryptedDataSource decoder;
            // Format 1 uses the raw key in mode 1, and 52 uses its SHA-512 digest in mode 2; any
            // other value, including -1 for an empty entry, uses no key.
            if (format == 1) {
                decoder = new EncryptedDataSource(zipFile, entryPath, contentId, key, 1);
                decoder.decryptToSize(EncryptedDataSource.TAG_START);
            } else if (format == 52) {
                try {
                    java.security.MessageDigest digest = java.security.MessageDigest.getInstance("SHA-512");
                    byte[] hashedKey = digest.digest(key);
                    decoder = new EncryptedDataSource(zipFile, entryPath, contentId, hashedKey, 2);
                    decoder.decryptToSize(EncryptedDataSource.TAG_END);
                } catch (java.security.NoSuchAlgorithmException e) {
                    throw new RuntimeException(e);
                }
            } else {
                // For example, format 0 gives mode 1, while 7 or -1 give mode 2.
                int fallbackMode = format == 0 ? 1 : 2;
                decoder = new EncryptedDataSource(zipFile, entryPath, contentId, null, fallbackMode);
                decoder.decrypt();
            }
            return decoder;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {}
            }
        }
    }

    @Override
    public InputStream open(String path) throws IOException {
        if (KReaderLog.enabled) {
            KReaderLog.debug(String.format("%s openContent  path=%s", new Object[]{getClass().getSimpleName(), path}));
        }
        // The whole entry is decrypted before returning, so decryption errors surface here as
        // IOException rather than while reading the stream.
        ByteArrayOutputStream os = decryptEntry(path);
        byte[] data = os.toByteArray();
        return new ByteArrayInputStream(data);
    }

    @Override
    public void close() throws IOException {
        super.close();
        if (zipFile != null) {
            zipFile.close();
        }
    }
}
