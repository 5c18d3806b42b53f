/*
 * Decrypts a resource stored as a ZIP entry or as a plain file, laid out as one leading byte, then
 * an encrypted block, then any remaining content. decryptToSize reads the block after the leading
 * byte into memory and decrypts it with the password, keeping the result in decryptedData. When a
 * key is given, reads go through a TrackingInputStream that has this object as its ReadListener,
 * so onRead and onSkipped XOR bytes with the repeating key and track the position. openStream must
 * be called after that: it rereads the source, skips past the block and returns the decrypted
 * bytes followed by the rest. While ApplicationStatus is not ready, decryption returns early and
 * openStream returns only the stored buffer.
 */
package app.epub;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.zip.ZipEntry;

import javax.crypto.NoSuchPaddingException;

import app.valvizo.ReflectFile;
import app.valvizo.ReflectZipFile;
import app.license.CryptoUtil;
import app.license.DrmConstants;
import jp.galnorex.kreader.android.epub.support.ApplicationStatus;
import jp.galnorex.kreader.android.epub.support.KReaderLog;

public class EncryptedDataSource implements ReadListener{

    public final static int TAG_START = Integer.parseInt("10272");
    public final static int TAG_END = Integer.parseInt("10280");

    /**
     * Entry name inside source when built from a ZIP, otherwise a file system path; the reading
     * branches treat it one way or the other depending on whether source is null.
     */
    private final String path;
    private final String password;

    private final byte[] key;
    /**
     * Chooses between reading the raw stream and reading through a TrackingInputStream that uses
     * key; key itself may be null.
     */
    private final boolean hasKey;

    /**
     * Null when the path constructor is used, which sends every read to the file branch.
     */
    private ReflectZipFile source;

    /**
     * Length of the encrypted block after the leading byte; set by decryptToSize and reused by
     * openStream to know how far to skip.
     */
    private int encDataSize;
    /**
     * A value of 1 selects readEncryptedStreamStrict; any other value selects decryptPbe.
     */
    int cryptoMode;

    /**
     * Filled only once decryptToSize has read the whole block; openStream serves its bytes first.
     */
    private byte[] decryptedData;

    public EncryptedDataSource(ReflectZipFile zip, String entryName, String password, byte[] key, int mode) {
        this.path = entryName;
        this.source = zip;
        this.password = password;
        this.key = key;
        this.hasKey = (key != null);
        this.cryptoMode = mode;
    }

    /**
     * Leaves source null, so data is read from the file at path.
     */
    public EncryptedDataSource(String path, String password, byte[] key, int mode) {
        this.path = path;
        this.password = password;
        this.key = key;
        this.hasKey = (key != null);
        this.cryptoMode = mode;
    }

    /**
     * The listed crypto exceptions are logged and rethrown as IOException.
     */
    private void decryptFromStream(InputStream stream) throws IOException {
        try {
            this.decryptedData = CryptoUtil.readEncryptedStreamStrict(stream, this.password.toCharArray());
        } catch (InvalidKeyException | InvalidAlgorithmParameterException | NoSuchPaddingException e) {
            KReaderLog.error(e + "");
            throw new IOException(e);
        }
    }

    /**
     * Unlike decryptFromStream, failures are wrapped without logging; the format version comes
     * from DrmConstants.
     */
    private void decryptBytes(byte[] data) throws IOException {
        try {
            this.decryptedData = CryptoUtil.decryptPbe(data, this.password, DrmConstants.formatVersion);
        } catch (InvalidKeyException | InvalidAlgorithmParameterException | NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeySpecException e) {
            throw new IOException(e);
        }
    }

    /**
     * InputStream.skip may skip fewer bytes than asked, so it is called until the count is
     * reached; a return of zero or less ends the loop.
     */
    private void skipFully(InputStream stream, long toSkip) throws IOException {
        if (toSkip < 0)
        {
            throw new IllegalArgumentException("Length must not be negative: " + toSkip);
        }

        long numOfSkipped = toSkip;
        while (numOfSkipped > 0) {
            long n = stream.skip(numOfSkipped);
            if (n <= 0) {
                break;
            }
            numOfSkipped -= n;
        }
    }

    /**
     * Moves the position past skipped bytes; the cast applies to the sum before the modulo, so
     * with a 16-byte key, offset 0 and a skip of 1, index and offset both become 1.
     */
    @Override
    public void onSkipped(long numOfSkipped, ReadPosition pos) {
        // update read position information of binary reading
        pos.index = (int) (pos.offset + numOfSkipped) % this.key.length;
        pos.offset = (int) (pos.offset + numOfSkipped);
    }

    /**
     * XORs length bytes in place from offset, wrapping the key index; with a 4-byte key, index 3
     * and length 2, the bytes use key[3] then key[0], leaving index 1 and offset raised by 2.
     */
    @Override
    public void onRead(byte[] data, int offset, int length, ReadPosition pos) {
        int i = 0;
        int keyIndex = pos.index;
        while (i < length) {
            // XOR with the repeating key
            data[offset] ^= this.key[keyIndex++];
            if (keyIndex == key.length) {
                keyIndex = 0;
            }
            offset += 1;
            i += 1;
        }
        // A negative length runs no loop iteration and leaves the position unchanged.
        if (length < 0) {
            return;
        }
        // update read position information of binary reading
        pos.index = keyIndex;
        pos.offset = pos.offset + length;
    }

    /**
     * Decrypts everything after the leading byte, so an entry of 1025 bytes gives
     * decryptToSize(1024); returns without reading while the application is not ready.
     */
    public void decrypt() throws IOException {
        if (!ApplicationStatus.isReady()) {
            return;
        }

        if(this.source != null){
            ReflectZipFile zis = this.source;
            if (zis != null) {
                decryptToSize((int) zis.getEntry(path).getSize() - 1);
            }
        } else {
            decryptToSize((int) new ReflectFile(this.path).length() - 1);
        }
    }

    public void decryptToSize(int length) throws IOException {
        // Recorded before the readiness check, so the field holds the requested size even when the
        // method returns early.
        this.encDataSize = length;

        if (!ApplicationStatus.isReady()) {
            return;
        }

        TrackingInputStream tin = null;
        InputStream stream = null;

        try {
            if (this.source != null) {
                ReflectZipFile zis = this.source;
                if (zis != null) {
                    ZipEntry entry = zis.getEntry(path);
                    // A requested size larger than what follows the leading byte is reduced to that.
                    if( entry.getSize() - 1 < length){
                        this.encDataSize = (int) entry.getSize() - 1;
                    }
                    stream = this.source.getInputStream(entry);
                }
            } else {
                ReflectFile file = new ReflectFile(this.path);
                // Same cap for a file: a 100-byte file with a request of 200 gives encDataSize 99.
                if( file.length() - 1 < length){
                    this.encDataSize = (int) file.length() - 1;
                }
                stream = new FileInputStream(this.path);
            }
            if (!this.hasKey) {
                // skip the leading byte
                skipFully(stream, 1);
            } else {
                // Initialize decrypter.
                tin = new TrackingInputStream(stream, this);
                // skip the leading byte
                tin.skipOne();
            }

            // An empty source yields -1 here, which is rejected only after the leading byte has
            // been skipped.
            if (encDataSize < 0)
                throw new IOException("abnormal encDataByteSize value : " + this.encDataSize);

            int encDataIndex = 0;
            byte data[] = new byte[encDataSize];
            // read may return fewer bytes than asked, so reads repeat into data at encDataIndex
            // until encDataSize bytes are gathered; a zero-size block reads 0 bytes and completes
            // at once.
            while(true){
                int readSize = 0;
                if (!this.hasKey) {
                    readSize = stream.read(data, encDataIndex, (encDataSize - encDataIndex));
                } else {
                    readSize = tin.read(data, encDataIndex, (encDataSize - encDataIndex));
                }
                // The source ended before the block was complete.
                if (readSize < 0) {
                    throw new IOException("unexpected end of stream");
                }
                encDataIndex += readSize;
                if (encDataIndex == encDataSize) {
                    if (1 == this.cryptoMode) {
                        decryptFromStream(new ByteArrayInputStream(data));
                    } else {
                        decryptBytes(data);
                    }
                    break;
                }
            }
        } finally {
            // Both the wrapper and the raw stream are closed, and close errors are dropped so they
            // cannot replace an exception from the try block.
            if (tin != null) {
                try {
                    tin.close();
                } catch (IOException e) {
                    /* Ignore */
                }
            }
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    /* Ignore */
                }
            }
        }
    }

    /**
     * Requires decryptToSize to have filled decryptedData; an empty buffer is rejected with an
     * unchecked exception.
     */
    public InputStream openStream() throws IOException {
        if (this.decryptedData.length <= 0) {
            throw new RuntimeException(" Target data does not exist. Before calling this method, you have to call \"decrypt\" method!");
        }

        // While not ready, the source is not reopened and only the decrypted buffer is returned.
        if (!ApplicationStatus.isReady()) {
            return new ByteArrayInputStream(this.decryptedData);
        }

        // nothing follows the encrypted part: return the decrypted buffer only
        if (this.encDataSize <= 0) {
            return new ByteArrayInputStream(this.decryptedData);
        }

        // the decrypted part and the remaining content are concatenated into one stream
        TrackingInputStream tin = null;
        InputStream stream = null;
        ByteArrayOutputStream baos = null;
        try {
            // The source is opened again because decryptToSize closed its stream, so reading
            // starts from the leading byte.
            if (this.source != null) {
                ReflectZipFile zis = this.source;
                if (zis != null) {
                    ZipEntry entry = zis.getEntry(path);
                    stream = this.source.getInputStream(entry);
                }
            } else {
                stream = new FileInputStream(this.path);
            }
            if (!this.hasKey) {
                // skip the leading byte and the encrypted part
                skipFully(stream, 1);
                // For a 1024-byte block, 1025 bytes are skipped in total before the remainder is
                // copied.
                skipFully(stream, encDataSize);
                baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int bytesRead;
                // The remainder is copied in 1024-byte chunks until read returns -1, buffering it
                // fully in memory so the source can be closed before the caller reads.
                while ((bytesRead = stream.read(buffer)) != -1) {
                    baos.write(buffer, 0, bytesRead);
                }
            } else {
                tin = new TrackingInputStream(stream, this);
                // skip the leading byte and the encrypted part
                tin.skipOne();
                // The skip goes through tin rather than stream, so the same tracking stream sees
                // both the skipped block and the reads that follow.
                skipFully(tin, encDataSize);
                baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int bytesRead;
                while ((bytesRead = tin.read(buffer)) != -1) {
                    baos.write(buffer, 0, bytesRead);
                }
            }
            // Callers read the decrypted block first and then the remainder, which matches file
            // order without the leading byte.
            return new SequenceInputStream(new ByteArrayInputStream(this.decryptedData), new ByteArrayInputStream(baos.toByteArray()));
        } finally {
            if (tin != null) {
                try {
                    tin.close();
                } catch (IOException e) {
                    /* Ignore */
                }
            }
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    /* Ignore */
                }
            }
            if(baos != null){
                try {
                    baos.close();
                } catch (IOException e) {
                    /* Ignore */
                }
            }
        }
    }
}
