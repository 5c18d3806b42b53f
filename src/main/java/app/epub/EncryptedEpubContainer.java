/*
 * Serves the entries of an EPUB archive in decrypted form and keeps only the most recently
 * decrypted entry in memory. Entries inside the zip are decrypted through EncryptedDataSource, and
 * the first byte of each entry chooses the key and mode. When a BookSource and a password are both
 * present, a name equal to the source's path or matching its pattern is read from a separate
 * password-encrypted file instead. getEntrySize and open use the same branching, and both fill
 * cachedPath, decryptedContent and contentLength, so asking for a size and then opening the same
 * name decrypts only once. Each step is skipped while ApplicationStatus is not ready.
 */
package app.epub;

import epub.EpubPublication;
import epub.PackSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.zip.ZipEntry;

import app.valvizo.ReflectFile;
import app.valvizo.ReflectZipFile;

import jp.galnorex.kreader.android.epub.support.ApplicationStatus;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.UriSource;

import app.license.BookSource;
import app.license.CryptoUtil;

import util001.framework.init.AppStrings;

public class EncryptedEpubContainer extends EpubPublication {
    /**
     * Holds the zip entry name or file path whose bytes are in decryptedContent; it is checked
     * before decrypting again.
     */
    private String cachedPath;
    private final ReflectZipFile archive2;
    /**
     * Holds the full plaintext of the cached entry, and each open call wraps it in a new
     * ByteArrayInputStream.
     */
    private byte[] decryptedContent;
    /**
     * Passed unchanged to EncryptedDataSource for entries of method 1, and hashed with SHA-512 for
     * method 52; it may be null.
     */
    private final byte[] xorKey;
    private final String bookId;
    private final String password;
    private final BookSource source;
    /**
     * Maps UriSource.MODE_READ and UriSource.MODE_WRITE to the paths of the externally encrypted
     * files.
     */
    private HashMap extras;
    /**
     * Holds the decrypted byte count of the cached entry, which getEntrySize returns.
     */
    private long contentLength;

    EncryptedEpubContainer(ReflectFile file, byte[] data, String id, BookSource source, String password, HashMap extras) throws IOException {

        KReaderLog.error("GalnoRexReflowableEpubContainer : " + file.getAbsolutePath());

        // The archive is opened here and stays open until close is called.
        this.archive2 = new ReflectZipFile(file);
        this.xorKey = data;
        this.bookId = id;
        this.password = password;
        this.source = source;
        this.extras = extras;

        if (KReaderLog.enabled)
            KReaderLog.debug("XOR data = " + (data == null ? "null" : data.length + " bytes"));
    }

    /**
     * Returns the decrypted size of name and decrypts it as a side effect; it gives 0 when the app
     * is not ready or an IOException occurs.
     */
    @Override
    public long getEntrySize(String name) {

        if (!ApplicationStatus.isReady()) {
            return 0;
        }

        try {

            // Without a source or password, every name is decrypted from the archive.
            if (source == null ||
                    EpubTextUtils.isNullOrEmpty(password)) {

                ensureDecrypted(name);
                return contentLength;

            } else if (EpubTextUtils.isNullOrEmpty(this.source.getPath())
                    || !name.equals(source.getPath())) {

                // Names that are not the source's path go to the external file only if they match
                // the source's pattern, and otherwise go to the archive.
                if (
                        !EpubTextUtils.isNullOrEmpty(source.getPattern()) &&
                                name.matches(source.getPattern())
                ) {

                    // The stored file's own name is URL-decoded and then decrypted into a relative
                    // name, which is resolved in the same directory as the stored file.
                    ReflectFile root = new ReflectFile((String) extras.get(UriSource.MODE_READ));

                    String url = CryptoUtil.decryptBase64Text(URLDecoder.decode(root.getName(), "UTF-8"));

                    decryptToCache(root.getParentFile().getAbsolutePath() + AppStrings.pathSeparator + url);

                } else {

                    ensureDecrypted(name);
                }

            } else {

                // A name equal to the source's path uses the MODE_WRITE entry, and otherwise
                // follows the same name derivation as the pattern branch.
                ReflectFile pi = new ReflectFile((String) extras.get(UriSource.MODE_WRITE));

                String url = CryptoUtil.decryptBase64Text(URLDecoder.decode(pi.getName(), "UTF-8"));

                decryptToCache(pi.getParentFile().getAbsolutePath() + AppStrings.pathSeparator + url);
            }

        } catch (IOException exception) {
            // Failures are reported as a size of 0 instead of being thrown to the caller.
            exception.printStackTrace();
            return 0;
        }

        return contentLength;
    }

    private void ensureDecrypted(String name) throws IOException {

        if (!ApplicationStatus.isReady()) {
            return;
        }

        // Skipping here lets getEntrySize and a following open for the same name share one
        // decryption.
        if (name.equals(cachedPath)) {
            return;
        }

        copyEntry(name, createEntryReader(name));
    }

    /**
     * Reads only the first byte of a fresh entry stream to pick the decryption mode, then closes
     * that stream; the EncryptedDataSource receives the archive and the name, not this stream.
     */
    private EncryptedDataSource createEntryReader(String name) throws IOException {

        InputStream inputStream = null;
        EncryptedDataSource reader = null;

        try {
            if (!ApplicationStatus.isReady()) {
                return null;
            }

            final ZipEntry entry = archive2.getEntry(name);
            if (entry == null) {
                throw new IOException();
            }

            inputStream = archive2.getInputStream(entry);
            if (inputStream == null) {
                throw new IOException();
            }

            // The first byte of the entry selects how it is encrypted.
            final int method = inputStream.read();

            // Method 1 uses the raw key with mode 1, and method 52 uses the 64-byte SHA-512 digest
            // of the key with mode 2. Any other nonzero value, including -1 for an empty entry,
            // uses no key with mode 2, and 0 uses no key with mode 1.
            if (method == 1) {

                reader = new EncryptedDataSource(archive2, name, bookId, xorKey, 1);
                ((EncryptedDataSource) reader).decryptToSize(EncryptedDataSource.TAG_START);

            } else if (method == 52) {
                final MessageDigest digest = MessageDigest.getInstance("SHA-512");
                final byte[] digestKey = digest.digest(xorKey);

                reader = new EncryptedDataSource(archive2, name, bookId, digestKey, 2);
                ((EncryptedDataSource) reader).decryptToSize(EncryptedDataSource.TAG_END);

            } else if (method != 0) {
                reader = new EncryptedDataSource(archive2, name, bookId, null, 2);
                ((EncryptedDataSource) reader).decrypt();

            } else {

                reader = new EncryptedDataSource(archive2, name, bookId, null, 1);
                ((EncryptedDataSource) reader).decrypt();
            }

        } catch (final NoSuchAlgorithmException ex) {
            // Wrapped unchecked so that callers only need to handle IOException.
            throw new RuntimeException(ex);

        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (final IOException ignored) {

                }
            }
        }

        return reader;
    }

    /**
     * Drains the reader's stream into memory in 1 KB chunks. The cache fields change only after
     * the stream is fully read, so a failure partway through leaves the previous entry cached.
     */
    private void copyEntry(String path, EncryptedDataSource reader) throws IOException {

        if (!ApplicationStatus.isReady()) {
            return;
        }

        InputStream inputStream = null;
        ByteArrayOutputStream outputStream = null;

        try {

            final byte[] buffer = new byte[1024];

            int readSize = 0;
            int totalSize = 0;

            inputStream = reader.openStream();
            outputStream = new ByteArrayOutputStream();

            while (true) {

                readSize = inputStream.read(buffer, 0, buffer.length);

                if (readSize == -1) {
                    break;
                }

                outputStream.write(buffer, 0, readSize);

                totalSize += readSize;
            }

            // For example, reading a 2500-byte entry takes three reads of 1024, 1024 and 452
            // bytes, and contentLength becomes 2500.
            cachedPath = path;
            contentLength = totalSize;
            decryptedContent = outputStream.toByteArray();

        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (final IOException ignored) {

                }
            }

            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (final IOException ignored) {

                }
            }
        }
    }

    /**
     * 指定した path を復号して復号化されたコンテンツを取得します。
     *
     * @param name 復号化・取得対象するファイル名
     * @return 復号化されたコンテンツのストリーム
     */
    @Override
    public InputStream open(String name) throws IOException {

        KReaderLog.debug("decrypt path = " + name);

        // While the app is not ready, the stream covers whatever is already cached, whichever name
        // that belonged to.
        if (!ApplicationStatus.isReady()) {
            return new ByteArrayInputStream(decryptedContent);
        }

        // Uses the same branching as getEntrySize, but here an IOException reaches the caller.
        if (source == null ||
                EpubTextUtils.isNullOrEmpty(password)) {

            ensureDecrypted(name);
            return new ByteArrayInputStream(decryptedContent);

        } else if (EpubTextUtils.isNullOrEmpty(this.source.getPath())
                || !name.equals(source.getPath())) {

            if (
                    !EpubTextUtils.isNullOrEmpty(source.getPattern()) &&
                            name.matches(source.getPattern())
            ) {

                ReflectFile root = new ReflectFile((String) extras.get(UriSource.MODE_READ));

                String url = CryptoUtil.decryptBase64Text(URLDecoder.decode(root.getName(), "UTF-8"));

                decryptToCache(root.getParentFile().getAbsolutePath() + AppStrings.pathSeparator + url);

                return new ByteArrayInputStream(decryptedContent);

            } else {

                // After decrypting from the archive, this falls through to the shared return
                // below.
                ensureDecrypted(name);
            }

        } else {

            ReflectFile pi = new ReflectFile((String) extras.get(UriSource.MODE_WRITE));

            String url = CryptoUtil.decryptBase64Text(URLDecoder.decode(pi.getName(), "UTF-8"));

            decryptToCache(pi.getParentFile().getAbsolutePath() + AppStrings.pathSeparator + url);

            return new ByteArrayInputStream(decryptedContent);
        }

        return new ByteArrayInputStream(decryptedContent);
    }

    /**
     * Decrypts a whole file with the password into memory. The cache key is the derived file path,
     * not the name the caller requested.
     */
    private void decryptToCache(String path) throws FileNotFoundException {

        KReaderLog.debug("appDecryptContent path : " + path);

        if (!ApplicationStatus.isReady()) {
            return;
        }

        // Repeated requests that resolve to the same file return here without reading it again.
        if (path.equals(cachedPath)) {
            return;
        }

        byte[] content = CryptoUtil.readEncryptedStream(
                new FileInputStream(new ReflectFile(path).toFile()),
                password.toCharArray());

        this.decryptedContent = content;
        this.cachedPath = path;
        this.contentLength = content.length;
    }

    /**
     * Delegates to the rendition from the base class.
     */
    @Override
    public PackSource getPublication() {
        return getRendition();
    }

    /**
     * ファイルを閉じます。
     */
    @Override
    public void close() throws IOException {

        if (!ApplicationStatus.isReady()) {
            return;
        }

        // Closes the zip opened in the constructor.
        this.archive2.close();
    }
}
