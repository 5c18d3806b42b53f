/*
 * Defines a three-step check of a stream against a digest stored at its start: readExpectedDigest
 * first consumes the expected value, update is then fed each later chunk, and verify compares at
 * the end. Md5Verifier holds the 16-byte expected value and creates its MD5 MessageDigest on the
 * first update, so verify before any update fails.
 */
package app.crypto;

import app.exceptions.ContentException;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * InputStreamのダイジェスト計算や読み込みと比較を行うためのインターフェース。
 */
public interface DigestVerifier {

    /**
     * InputStreamから期待値を読み込む。
     *
     * @param input InputStream
     * @return 読み込みバイト数
     * @throws ContentException 読み込み失敗した場合
     */
    int readExpectedDigest(InputStream input) throws ContentException;

    /**
     * ダイジェストを計算する。
     *
     * @param buffer ダイジェスト計算に使うbuffer
     * @throws ContentException ダイジェストアルゴリズムが存在しない場合
     */
    void update(byte[] buffer) throws ContentException;

    /**
     * ダイジェスト値を期待値と比較する。
     *
     * @throws ContentException 計算と期待の値が一致しない場合、もしくはupdate前にverifyしてしまった場合
     */
    void verify() throws ContentException;

    final class Md5Verifier implements DigestVerifier {
        /**
         * 16 bytes is the length of an MD5 digest, so this is also exactly how many leading bytes
         * are consumed from the stream.
         */
        private final byte[] expectedDigest = new byte[16];
        private MessageDigest digest = null;

        @Override
        public int readExpectedDigest(InputStream input) throws ContentException {
            try {
                int readSize = 0;
                // A single read may return fewer bytes than asked for, so the loop keeps filling
                // from readSize until 16 bytes arrive or EOF is hit.
                while (readSize < expectedDigest.length) {
                    int n = input.read(expectedDigest, readSize, expectedDigest.length - readSize);
                    if (n < 0) {
                        break;
                    }
                    readSize += n;
                }
                // Hitting EOF early, for example after 10 bytes, is turned into an IOException so
                // it reaches the same ContentException as a real read error.
                if (readSize < expectedDigest.length) {
                    throw new IOException();
                }
                return readSize;
            } catch (IOException e) {
                throw new ContentException("downloaded contents too short (<16).");
            }
        }

        @Override
        public void update(byte[] buffer) throws ContentException {
            try {
                // The digest is created once and reused, so every buffer passed in accumulates
                // into one hash across calls.
                if (digest == null) {
                    digest = MessageDigest.getInstance("md5");
                }
                digest.update(buffer);
            } catch (NoSuchAlgorithmException e) {
                throw new ContentException("MessageDigest not supported MD5.");
            }
        }

        @Override
        public void verify() throws ContentException {
            if (digest == null) {
                throw new ContentException("not called update.");
            } else if (!MessageDigest.isEqual(digest.digest(), expectedDigest)) {
                throw new ContentException("md5 doesn't match.");
            }
        }
    }
}
