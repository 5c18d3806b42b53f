/*
 * Copies a stream to a sink in 1024-byte chunks, optionally first consuming a leading expected
 * digest and then a counted section from the same source, reporting cumulative bytes to a listener
 * and feeding each chunk to the verifier, which is checked after EOF. copyStream is the form with
 * only cancellation, and copyFile copies files with a channel transfer and reports whether the
 * full size was moved.
 */
package app.crypto;

import app.exceptions.ContentException;
import app.exceptions.FileStorageException;
import app.exceptions.ParseException2;
import app.exceptions.StorageException;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.Arrays;

public abstract class StreamCopier {
    public static void copyStream(InputStream src, OutputStream sink, Cancellable cancellable) throws FileStorageException, StorageException {
        try {
            copyStreamWithListeners(src, sink, null, null, null, cancellable);
        } catch (ParseException2 | ContentException e) {
            // 検証・カウント処理を渡していないため発生しない
        }
    }

    /**
     * Progress is reported as 0, then as the prefix bytes consumed, then after each chunk: a
     * 16-byte digest plus a counter returning 100 gives 0, 116, then 1140 after a full 1024-byte
     * read.
     */
    public static void copyStreamWithListeners(InputStream src, OutputStream sink, ProgressListener progressListener, DigestVerifier digestVerifier, StreamCounter streamCounter, Cancellable cancellable) throws FileStorageException, ParseException2, StorageException, ContentException {
        // src と sink は終了時に閉じる
        try (InputStream in = src; OutputStream out = sink) {
            if (progressListener != null) {
                progressListener.onProgress(0);
            }
            int baseProgress = 0;
            if (digestVerifier != null) {
                // The prefix is read from the same source before copying, so those bytes are never
                // written to the sink and are only counted in progress.
                baseProgress = digestVerifier.readExpectedDigest(src);
            }
            if (streamCounter != null) {
                baseProgress += streamCounter.count(src);
            }
            if (progressListener != null) {
                progressListener.onProgress(baseProgress);
            }
            byte[] buf = new byte[1024];
            int total = baseProgress;
            while (true) {
                int readSize = src.read(buf);
                if (readSize == -1) {
                    break;
                } else if (cancellable != null && cancellable.isCancelled()) {
                    throw new FileStorageException();
                } else {
                    sink.write(buf, 0, readSize);
                    if (digestVerifier != null) {
                        // update digests the whole array, so a short final read, for example 300
                        // bytes, is copied to exactly 300 bytes; full chunks are passed without
                        // copying.
                        digestVerifier.update(readSize == buf.length ? buf : Arrays.copyOf(buf, readSize));
                    }
                    total += readSize;
                    if (progressListener != null) {
                        progressListener.onProgress(total);
                    }
                }
            }
            // Verification runs only after EOF; cancellation or an I/O error skips it.
            if (digestVerifier != null) {
                digestVerifier.verify();
            }
        } catch (IOException e) {
            // Read, write and close failures all surface as StorageException wrapping the
            // IOException.
            throw new StorageException(e);
        }
    }

    public static boolean copyFile(FileInputStream src, FileOutputStream sink) {
        // src と sink は終了時に閉じる
        try (FileInputStream in = src; FileOutputStream out = sink) {
            boolean isSame;
            FileChannel fromChannel = src.getChannel();
            FileChannel destChannel = sink.getChannel();
            long before = fromChannel.size();
            // transferTo may move fewer bytes than asked in one call; the result is true only when
            // it reports exactly the source size measured before the transfer, and any IOException
            // yields false.
            long after = fromChannel.transferTo(0, fromChannel.size(), destChannel);
            if (before == after) {
                isSame = true;
            } else {
                isSame = false;
            }
            return isSame;
        } catch (IOException e) {
            return false;
        }
    }
}
