/*
 * Downloads one page image of a book over a signed URL, decrypts it and puts a screen-sized Bitmap
 * into BitmapCache under the page number. download finds the page entry and fetchPage opens the
 * connection. readResponse maps the status, and decodeAndSave writes the body to a temporary cache
 * file, decrypts it through decryptFile and buildCipher, decodes it in two passes (bounds, then
 * pixels) and deletes the file. currentPage is set by download and read again in decodeAndSave as
 * the cache key, so concurrent downloads on one instance would share that field.
 */
package app.sync;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

import app.books.api.EpubInfo;
import app.epub.EncryptedDataSource;
import app.valvizo.ReflectFile;

import jp.galnorex.kreader.android.epub.support.BitmapCache;
import jp.galnorex.kreader.android.epub.support.CryptoHelper;
import jp.galnorex.kreader.android.epub.support.KReaderLog;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PageImageDownloader {

    /**
     * Applied separately to connect and to read, so each phase may wait up to 70 seconds.
     */
    private static final int TIME_OUT                                   = 70000;

    /**
     * The bytes of keyString, or their SHA-512 digest, become the EncryptedDataSource key, and
     * keyBytes is the XOR key applied to that source's output afterwards; bookId is also passed to
     * EncryptedDataSource.
     */
    private String                      keyString;
    private byte[]                      keyBytes;
    private String                      bookId;

    private Context                     context;
    private EpubInfo                    bookInfo;
    /**
     * Set by download and read by decodeAndSave for the cache key; it stays null when no page
     * matches.
     */
    private EpubInfo.PageStruct         currentPage;

    /**
     * FORBIDDEN comes only from an HTTP 403 reply; every other failure, including an unknown page,
     * is UNEXPECTED_ERROR.
     */
    public enum DownloadResult {
        SUCCESS, UNEXPECTED_ERROR, FORBIDDEN
    }

    PageImageDownloader(final Context context, final EpubInfo bookInfo, final String bookId, final String keyString, final byte[] keyBytes) {
        this.context = context;
        this.bookInfo = bookInfo;
        this.bookId = bookId;
        this.keyString = keyString;
        this.keyBytes = keyBytes;
    }

    /**
     * Returns a power-of-two BitmapFactory sample size that shrinks the image toward the screen,
     * with the screen always taken as portrait (short side as width).
     */
    private int calcInSampleSize(final int _width, final int _height) {
        final WindowManager manager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);

        final Display display = manager.getDefaultDisplay();
        final Point size = new Point();
        display.getRealSize(size);
        size.set(Math.min(size.x, size.y), Math.max(size.x, size.y)); // size.x: Width, size.y: Height
        int inSampleSize = 1;
        // Images that fit inside the screen in both dimensions keep a sample size of 1.
        if (_height > size.y || _width > size.x) {

            // The ratio is rounded down after adding one third, so it rounds up once the fraction
            // reaches about two thirds; on a 1080x1920 screen a 2400x3600 image gives floor(2.22 +
            // 0.33) = 2, and a 1900-wide portrait image gives floor(1.76 + 0.33) = 2.
            if (_width <= _height) {
                // Portrait image: ratio of the width
                inSampleSize = (int) Math.floor((float) _width / size.x + 0.33333334F);
            } else {
                // Landscape image: ratio of the height
                inSampleSize = (int) Math.floor((float) _height / size.y + 0.33333334F);
            }
        }
        // inSampleSizeは1,2,4,8,16・・・の形で代入する必要があるので以下のアルゴリズムで設定する。
        if (inSampleSize < 1) {
            // The landscape branch can yield 0: a 3000x1000 image on a 1080x1920 screen gives
            // floor(0.52 + 0.33) = 0, which is raised here to 1.
            inSampleSize = 1;
        }

        // Rounds down to the largest power of two not above the value: 3 becomes 2, 5 becomes 4,
        // and 1 stays 1 because the loop never runs.
        int calculation = 2;
        while (calculation <= inSampleSize) {
            inSampleSize = calculation;
            calculation *= 2;
        }

        if (KReaderLog.enabled) {
            KReaderLog.debug(String.format("%s calcInSampleSize  DL画像サイズ:(%s, %s)  画面サイズ:(%s, %s)  inSampleSize=%s", getClass().getSimpleName(), _width, _height, size.x, size.y, inSampleSize));
        }
        return inSampleSize;
    }

    /**
     * 指定ページの画像をダウンロードしてキャッシュに登録する。
     *
     * @param _pageNo ページ番号
     * @return ダウンロード結果
     */
    public DownloadResult download(final String _pageNo) {
        if (KReaderLog.enabled) {
            KReaderLog.debug(String.format("%s download START", getClass().getSimpleName()));
        }

        final String baseUrl = bookInfo.getBaseUrl();
        final String fname = bookInfo.getFileName();
        final String policy = bookInfo.getSignedInfo().getPolicy();
        final String signature = bookInfo.getSignedInfo().getSignature();
        final String kpairId = bookInfo.getSignedInfo().getKeyPairId();

        currentPage = null;
        // Picks the first page entry whose number equals _pageNo; Integer.parseInt runs inside the
        // loop, so a non-numeric _pageNo throws NumberFormatException whenever the list is
        // non-empty, and this method does not catch it.
        for (final EpubInfo.PageStruct pageInfo : (java.util.List<EpubInfo.PageStruct>) bookInfo.getPageStructs()) {
            if (Integer.parseInt(_pageNo) == pageInfo.getPage()) {
                currentPage = pageInfo;
                break;
            }
        }

        // Pages without a position cannot form a URL and fall through to UNEXPECTED_ERROR, as
        // unknown page numbers do.
        if (currentPage != null && currentPage.getPosition() != null) {
            // The path is base URL, page position and file name, and the policy, signature and
            // key-pair id from the book's signed info follow as query parameters.
            final String url = String.format("%s%s/%s?Policy=%s&Signature=%s&Key-Pair-Id=%s", baseUrl, currentPage.getPosition(), fname, policy, signature, kpairId);
            if (KReaderLog.enabled) {
                // The signed query is left out of the log
                KReaderLog.debug(String.format("%s download  pageNo: %s  url: %s", getClass().getSimpleName(), _pageNo, String.format("%s%s/%s", baseUrl, currentPage.getPosition(), fname)));
            }

            try {
                final URL pageUrl = new URL(url);
                return fetchPage(pageUrl);
            } catch (final IOException e) {
                // A malformed URL or any network or read failure from fetchPage ends as
                // UNEXPECTED_ERROR.
                return DownloadResult.UNEXPECTED_ERROR;
            } finally {
                if (KReaderLog.enabled) {
                    KReaderLog.debug(String.format("%s download END", getClass().getSimpleName()));
                }
            }
        }

        if (KReaderLog.enabled) {
            KReaderLog.debug(String.format("%s download  ページが不正 pageNo: %s", getClass().getSimpleName(), _pageNo));
        }

        return DownloadResult.UNEXPECTED_ERROR;
    }

    private byte[] decryptFile(final ReflectFile file) throws IOException {
        if (KReaderLog.enabled) {
            KReaderLog.debug(String.format("%s decrypt START", getClass().getSimpleName()));
        }

        // The data source's output is XORed with keyBytes as a second step, and the whole
        // decrypted image is held in memory as a byte array.
        final EncryptedDataSource dataSource = buildCipher(file, keyString.getBytes());
        final InputStream stream = dataSource.openStream();
        final ByteArrayOutputStream out = CryptoHelper.xorStream(stream, keyBytes);
        final byte[] bytes = out.toByteArray();
        if (KReaderLog.enabled) {
            KReaderLog.debug(String.format("%s decrypt END", getClass().getSimpleName()));
        }
        return bytes;
    }

    private DownloadResult fetchPage(final URL url) throws IOException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIME_OUT);
            connection.setReadTimeout(TIME_OUT);
            // readResponse reads and decodes the whole body before the finally block disconnects.
            return readResponse(connection);
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    private EncryptedDataSource buildCipher(final ReflectFile tmpFile, final byte[] key) throws IOException {

        InputStream is = null;
        EncryptedDataSource ds;
        try {
            is = new FileInputStream(tmpFile.toFile());

            // Only the first byte is read from this stream, to choose the decryption scheme;
            // EncryptedDataSource is given the path and reads the file itself.
            final int fileType = is.read();

            // 暗号化方式確認
            if (fileType == 1) {
                // First byte 1 uses the key as is with mode 1 and decrypts up to TAG_START.
                ds = new EncryptedDataSource(tmpFile.getAbsolutePath(), bookId, key, 1);
                ds.decryptToSize(EncryptedDataSource.TAG_START);
                return ds;
            } else if (fileType == 52) {
                // First byte 52 uses the 64-byte SHA-512 digest of the key with mode 2 and
                // decrypts up to TAG_END.
                final byte[] md512 = MessageDigest.getInstance("SHA-512").digest(key);
                ds = new EncryptedDataSource(tmpFile.getAbsolutePath(), bookId, md512, 2);
                ds.decryptToSize(EncryptedDataSource.TAG_END);
                return ds;
            } else {
                // Any other first byte passes no key and runs a full decrypt, with mode 1 for 0
                // and mode 2 otherwise, including the -1 returned for an empty file.
                ds = new EncryptedDataSource(tmpFile.getAbsolutePath(), bookId, null, fileType == 0 ? 1 : 2);
                ds.decrypt();
                return ds;
            }

        } catch (final NoSuchAlgorithmException nse) {
            // Rethrown unchecked, so it passes the IOException handling and reaches the catch-all
            // in decodeAndSave, which reports UNEXPECTED_ERROR.
            throw new RuntimeException(nse);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (final IOException e) {
                }
            }
        }
    }

    private DownloadResult readResponse(final HttpURLConnection connection) throws IOException {
        InputStream stream = null;
        try {
            // Only 200 reads the body; 403 maps to FORBIDDEN and every other status to
            // UNEXPECTED_ERROR.
            switch (connection.getResponseCode()) {
            case HttpURLConnection.HTTP_OK:
                stream = connection.getInputStream();
                return decodeAndSave(stream);
            case HttpURLConnection.HTTP_FORBIDDEN:
                return DownloadResult.FORBIDDEN;
            default:
                break;
            }
        } finally {
            if (stream != null) {
                try {
                    // Close errors are ignored because the result has already been decided.
                    stream.close();
                } catch (final IOException e) {
                }
            }
        }
        return DownloadResult.UNEXPECTED_ERROR;
    }

    private DownloadResult decodeAndSave(final InputStream stream) {
        ReflectFile file = null;
        try {
            // A null file means the body could not be saved, which falls through to
            // UNEXPECTED_ERROR.
            file = saveToTempFile(stream);
            if (file != null) {
                final byte[] input = decryptFile(file);
                final BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                // This first pass fills only outWidth and outHeight, so the sample size can be
                // chosen before any pixels are allocated.
                BitmapFactory.decodeByteArray(input, 0, input.length, options);

                options.inSampleSize = calcInSampleSize(options.outWidth, options.outHeight);
                options.inJustDecodeBounds = false;
                final Bitmap bitmap = BitmapFactory.decodeByteArray(input, 0, input.length, options);
                // The key is the page number as a string, so page 12 is cached as "12".
                BitmapCache.putBitmap(String.valueOf(currentPage.getPage()), bitmap);
                return DownloadResult.SUCCESS;
            }
        } catch (final Exception e) {
            if (KReaderLog.enabled) {
                KReaderLog.error(null, e);
            }
        } finally {
            // The temporary file is removed on every path, success or failure.
            if (file != null && file.exists()) {
                file.delete();
            }
        }

        return DownloadResult.UNEXPECTED_ERROR;
    }

    private ReflectFile saveToTempFile(final InputStream input) {
        FileOutputStream output = null;
        final byte data[] = new byte[1024];
        int count = 0;
        ReflectFile file = null;
        try {
            // The file goes in the app cache directory with the given prefix and suffix.
            file = ReflectFile.createTempFile("previousBookImage", ".tmp", this.context.getCacheDir());
            output = new FileOutputStream(file.toFile());
            // Copies in 1 KB chunks until read returns -1 at the end of the stream.
            while ((count = input.read(data)) > 0) {
                output.write(data, 0, count);
            }
            return file;
        } catch (final Exception e) {
            // A partly written file is deleted and null is returned, so the caller sees no file.
            if (file != null && file.exists()) {
                file.delete();
            }
            return null;
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (final IOException ex) {
                }
            }
        }
    }
}
