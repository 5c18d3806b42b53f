/*
 * Downloads audiobook archives, cover images and the purchased-title list from the audiobook
 * server into the app's private files directory under audiobook/, then decrypts a chosen archive
 * and unzips it for playback. The expected flow is downloadAudiobook writing audiobook/zip/<uuid>
 * plus the archive extension, then decryptAndExtract turning that into a temporary decrypted
 * archive and unpacking it into audiobook/play/<uuid>. clearPlayDirectory, prepareForPlay and
 * isZipAvailable remove those outputs again. Every path built from a uuid is checked with
 * isInsideDirectory before any file is touched. Requests carry a session cookie string put
 * together from stored cookies and the Set-Cookie headers of a login request.
 */
package app.audiobook;

import app.sync.UrlBuilder;

import android.content.Context;
import android.net.Uri;

import app.valvizo.ReflectFile;

import net.lingala.zip4j.ZipFile;

import net.lingala.zip4j.exception.ZipException;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import jp.galnorex.kreader.android.epub.R;
import jp.galnorex.kreader.android.epub.auth.LoginActivity;
import jp.galnorex.kreader.android.epub.support.FileUtil;
import jp.galnorex.kreader.android.epub.support.FontStorageType;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.SdCardUtil;
import jp.galnorex.kreader.android.epub.support.LocaleUtils;
import jp.galnorex.kreader.android.epub.support.BuildVariant;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.HttpHelper;
import jp.galnorex.kreader.android.epub.support.NetworkUtils;
import jp.galnorex.kreader.android.epub.support.CookieHelper;

import util001.framework.init.AppStrings;

/**
 * Holds only static members, so it is used through the class name and never instantiated.
 */
public abstract class AudiobookDownloader {

    /**
     * The key string is the serial followed by passPhrase or stagingPassPhrase. The staging value
     * is chosen when BuildVariant.isRealConfig() returns true.
     */
    private static String passPhrase = "PASS_PHRASE_PLACEHOLDER_1";
    private static String stagingPassPhrase = "PASS_PHRASE_PLACEHOLDER_2";
    /**
     * The IV is picked with the same isRealConfig switch as the passphrase. Its bytes must be 16
     * long, the AES block size, or Cipher.init rejects them.
     */
    private static String iv = "IV_PLACEHOLDER_1";
    private static String stagingIv = "IV_PLACEHOLDER_2";
    /**
     * Connect and read timeout in milliseconds. The three download methods use it, and
     * fetchSessionCookie does not.
     */
    private static int TIMEOUT = 5000;
    /**
     * Static, so it is shared by all callers. Only prepareForPlay writes it, setting it to true
     * just before returning it.
     */
    private static boolean processResult;

    /**
     * Both paths are resolved to canonical form, so "..", "." and symlinks are taken into account
     * before comparing. Base /f/zip and uuid "../../x" resolve to /x, which fails the check.
     * Appending the separator rejects a sibling such as /f/zip2 and also the base directory
     * itself. Resolution errors count as outside.
     */
    private static boolean isInsideDirectory(String baseDir, String path) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Wipes the contents of audiobook/play but keeps an empty play directory, and deletes any
     * leftover decrypted archive. If play does not exist, nothing is created.
     */
    public static void clearPlayDirectory(Context context) {
        //play配下のディレクトリが存在すればすべて削除して作り直す
        String downloadPath = context.getFilesDir().getAbsolutePath() + "/audiobook";
        ReflectFile playDir = new ReflectFile(downloadPath + "/play");
        if (playDir.exists()) {
            FileUtil.deleteRecursively(playDir);
            playDir.mkdirs();
        }

        //復号アーカイブが存在すれば消す。
        ReflectFile decryptedArchive = new ReflectFile(downloadPath + AppStrings.DECRYPTED_ARCHIVE_PATH);
        if (decryptedArchive.exists()) {
            FileUtil.deleteFile(decryptedArchive);
        }
    }

    /**
     * Returns null on success, or one of the error keys "dlerror_dlfailed" (offline or timeout),
     * "dlerror_other" (bad path, non-200 reply or I/O error) and "dlerror_nostorage". The cookie
     * comes from HttpHelper.fetchSessionCookie, not from the method of the same name in this
     * class.
     */
    public static String downloadAudiobook(Context context, String uuid) {
        String result = "dlerror_dlfailed";

        //ネットワークの有効性確認
        boolean isNetworkAvailable = NetworkUtils.isNetworkAvailable(context);

        if (isNetworkAvailable == false) {//接続が不可の場合
            return result;
        }

        //ダウンロードURLの取得
        String audiobookDomain = UrlBuilder.getAudiobookUrl(context);
        String downloadUrl = audiobookDomain + "download/?uuid=" + uuid;

        String filePath = context.getFilesDir().getAbsolutePath() + "/audiobook/zip";
        ReflectFile dir = new ReflectFile(filePath);
        if (dir.exists() == false) {//zipディレクトリがなければ作成する
            dir.mkdirs();
        }

        //宛先ファイルパスの取得
        String destPath = filePath + AppStrings.PATH_SEPARATOR + uuid + AppStrings.ARCHIVE_EXTENSION;
        // The uuid is caller input placed into a path, so a value that escapes audiobook/zip is
        // refused before any network or file work.
        if (!isInsideDirectory(filePath, destPath)) {
            return "dlerror_other";
        }

        //指定URLからファイルをダウンロードして保存
        HttpURLConnection connect = null;
        try {
            URL url = new URL(downloadUrl);
            connect = (HttpURLConnection) url.openConnection();
            connect.setConnectTimeout(TIMEOUT);
            connect.setReadTimeout(TIMEOUT);
            connect.setRequestMethod("GET");
            connect.setInstanceFollowRedirects(true);

            //Cookie追加
            String fetchKey = HttpHelper.fetchSessionCookie(context);

            connect.addRequestProperty("Cookie", fetchKey);
            connect.connect();

            //接続確認
            int responseCode = connect.getResponseCode();

            KReaderLog.warn("getResponseCode() : " + responseCode);
            // For a non-200 reply, the error stream is closed if present, and the method returns
            // without touching any existing file.
            if (responseCode != HttpURLConnection.HTTP_OK) {

                KReaderLog.warn("getResponseMessage() : " + connect.getResponseMessage());

                InputStream err = connect.getErrorStream();
                if (err != null) {
                    connect.getErrorStream().close();
                }

                connect.disconnect();
                return "dlerror_other";
            }

            String checkFilePath = destPath;
            ReflectFile checkFile = new ReflectFile(checkFilePath);
            // An old archive for the same uuid is removed only after a 200 reply, so a failed
            // request leaves the previous download in place.
            if (checkFile.exists() == true) {//ファイルが存在した場合
                checkFile.delete(); //削除する
            }

            // Looked up by name, which ignores the header name's case as Android's header map does.
            // A chunked reply has none, and its unknown size (-1) passes the space check.
            String length = connect.getHeaderField("content-Length");
            // A header value that is not a number throws NumberFormatException, which none of the
            // catch blocks handle.
            long size = length == null ? -1 : Long.parseLong(length);
            boolean storageCheck = (SdCardUtil.hasSpaceOnStorage(size, FontStorageType.SYSTEM_STORAGE, context));
            if (storageCheck == false) {//容量が足らなかった場合

                connect.disconnect();
                return "dlerror_nostorage";
            }

            //宛先ファイルストリームの作成
            InputStream in = connect.getInputStream();//Webからの入力ストリームを取得
            DataInputStream dataInput = new DataInputStream(in);
            FileOutputStream fileStream = new FileOutputStream(destPath);//入力先ファイル
            DataOutputStream dataStream = new DataOutputStream(fileStream);//出力先

            byte[] buffer = new byte[4096];
            for (; ; ) {//読み込みループ

                int readBytes = dataInput.read(buffer);//バイトデータを読み出し
                if (readBytes == -1) break;//読み出し終わったら抜ける

                dataStream.write(buffer, 0, readBytes);//読み出したデータをバッファに書き出す
            }

            dataInput.close();
            fileStream.close();
            dataInput.close();
            in.close();
        } catch (SocketTimeoutException e) {
            KReaderLog.error(e.getMessage());
            if (connect != null) {
                connect.disconnect();
            }
            return result;
        } catch (IOException e) {
            KReaderLog.error(e.getMessage());
            if (connect != null) {
                connect.disconnect();
            }
            return "dlerror_other";
        } finally {
            if (connect != null) {
                connect.disconnect();
            }
        }

        return null;
    }

    /**
     * Returns true when a usable purchased.json.js is present afterwards: freshly written after a
     * 200 reply, or kept from an earlier run when offline or when the server refuses. An exception
     * during the request returns false even if a cached file exists.
     */
    public static boolean downloadPurchasedList(Context context) {
        String filePath = context.getFilesDir().getAbsolutePath() + "/audiobook/purchased.json.js";

        //ネットワークの有効性確認
        boolean isNetworkAvailable = NetworkUtils.isNetworkAvailable(context);

        if (isNetworkAvailable == false) {//接続が不可の場合

            ReflectFile file = new ReflectFile(filePath); //既にファイルがあればそれを表示する
            if (file.exists() == true) {
                return true;
            }

            return false;
        }

        //指定URLからファイルをダウンロードして保存
        HttpURLConnection connect = null;
        boolean result = false;
        try {

            //ダウンロードURLの取得
            String audiobookDomain = UrlBuilder.getAudiobookUrl(context);
            String downloadUrl = audiobookDomain + "purchased/";

            URL url = new URL(downloadUrl);
            connect = (HttpURLConnection) url.openConnection();
            connect.setConnectTimeout(TIMEOUT);
            connect.setReadTimeout(TIMEOUT);
            connect.setRequestMethod("GET");
            connect.setInstanceFollowRedirects(true);

            //Cookie追加
            String fetchKey = fetchSessionCookie(context);
            connect.addRequestProperty("Cookie", fetchKey);
            connect.connect();

            //接続確認
            int responseCode = connect.getResponseCode();

            // The response body is read for either outcome, from getErrorStream on failure, so it
            // can be logged. readLine drops the line breaks, so a multi-line JSON body is joined
            // onto one line.
            KReaderLog.warn("http response : " + connect.getResponseCode() + AppStrings.LOG_SEPARATOR + connect.getResponseMessage());
            InputStream in = null;
            if (responseCode == HttpURLConnection.HTTP_OK) {
                result = true;
                in = connect.getInputStream();
            } else {
                in = connect.getErrorStream();
            }
            StringBuilder builder = new StringBuilder();
            String line;
            if (in != null) {
                BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                while ((line = br.readLine()) != null) {
                    builder.append(line);
                }
                in.close();
            }
            String res = builder.toString();
            KReaderLog.warn("response body : " + res);

            if (result == false) {

                //ファイルが存在すれば読み出し
                ReflectFile file = new ReflectFile(filePath);

                //ファイルが存在するかチェック。
                if (file.exists() == true) {
                    result = true;
                }
            } else {
                //レスポンスBodyをファイルへ書き出し
                String current = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).
                        format(new Date());

                // Wraps the raw JSON body as a JavaScript assignment to window.AUDIOBOOK_DATA, so
                // a page can load the file as a script. A body [] yields {"last_updated": "...",
                // "audiobook_list": []}.
                String fileData = "window.AUDIOBOOK_DATA = {\"last_updated\": \"" + current + "\", \"audiobook_list\": " + res + "};";
                FileOutputStream out = new FileOutputStream(new ReflectFile(filePath).toFile());
                out.write(fileData.getBytes());
                out.close();
            }
        } catch (SocketTimeoutException e) {
            return false;
        } catch (IOException e) {
            return false;
        } finally {
            if (connect != null) {
                connect.disconnect();
            }
        }

        return result;
    }

    /**
     * Decrypts input into output with AES in CTR mode, so the output has the same byte count as
     * the input and no padding is stripped. The output's parent directories are created and any
     * old output is deleted first.
     */
    public static void decryptFile(ReflectFile input, ReflectFile output, String passPhrase)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {

        // The key is always 32 bytes, meaning AES-256. A shorter passphrase is padded with zero
        // bytes, and a longer one is cut after byte 32, so characters beyond that do not affect
        // the key.
        byte[] passPhraseData = Arrays.copyOf(passPhrase.getBytes(), 32);
        String localIv = BuildVariant.isRealConfig() ? stagingIv : iv;
        byte[] ivData = localIv.getBytes();
        KReaderLog.debug("iv(" + ivData.length + ") : " + localIv);

        SecretKeySpec skeySpec = new SecretKeySpec(passPhraseData, "AES");
        Cipher decCipher = Cipher.getInstance("AES/CTR/NoPadding");
        decCipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(ivData));

        //暗号化ファイルの入力ストリームを確立
        InputStream is = null;
        is = new FileInputStream(input.toFile());

        CipherInputStream cis = new CipherInputStream(is, decCipher);

        //出力ファイルの準備
        output.getParentFile().mkdirs();
        output.delete();
        FileOutputStream fis = new FileOutputStream(output.toFile(), false);

        //2k固定長のバッファーで順番に読み書き
        int punk = 2 * 1024;
        byte[] buffer = new byte[punk];
        for (; ; ) {//読み込みループ

            int readBytes = cis.read(buffer);
            if (readBytes == -1) {
                break;//読み出し終わったら抜ける
            }
            fis.write(buffer, 0, readBytes);//読み出したデータをバッファに書き出す
        }
        fis.flush();
        fis.close();
        cis.close();
        is.close();
    }

    /**
     * Despite the name, this deletes the downloaded archive for the uuid. It returns true if the
     * archive is now absent, false if deletion failed or the uuid points outside audiobook/zip.
     */
    public static boolean isZipAvailable(Context context, String uuid) {
        // return (編集ファイル削除状況)
        String filePath = context.getFilesDir().getAbsolutePath() + "/audiobook/zip";
        String zipPath = filePath + AppStrings.PATH_SEPARATOR + uuid + AppStrings.ARCHIVE_EXTENSION;
        if (!isInsideDirectory(filePath, zipPath)) {
            return false;
        }
        ReflectFile zipFile = new ReflectFile(zipPath);
        boolean result = true;

        if (zipFile.exists()) {
            result = zipFile.delete();
        }

        return result;
    }

    /**
     * Recursively deletes audiobook/play/<uuid>. The result of the deletion is not checked, so the
     * method returns false only when the path check fails.
     */
    public static boolean prepareForPlay(Context context, String uuid) {
        // return (編集ファイル削除状況)
        String dirDecryptPath = context.getFilesDir().getAbsolutePath() + "/audiobook/play";
        String playPath = dirDecryptPath + AppStrings.PATH_SEPARATOR + uuid;
        if (!isInsideDirectory(dirDecryptPath, playPath)) {
            return false;
        }
        ReflectFile playDirectory = new ReflectFile(playPath);
        processResult = true;

        FileUtil.deleteRecursively(playDirectory);

        return processResult;
    }

    /**
     * Steps run in order: validate both paths, require the encrypted archive, delete any stale
     * decrypted archive, decrypt, confirm the output exists, rebuild the play directory, extract,
     * then delete the decrypted archive. Any failure returns false. On failure the decrypted
     * archive may remain until clearPlayDirectory runs.
     */
    public static boolean decryptAndExtract(Context context, String uuid, String serial) {

        String downloadPath = context.getFilesDir().getAbsolutePath() + "/audiobook";
        String dirEncryptPath = downloadPath + "/zip";
        String dirDecryptPath = downloadPath + "/play/" + uuid;
        String encryptedPath = dirEncryptPath + AppStrings.PATH_SEPARATOR + uuid + AppStrings.ARCHIVE_EXTENSION;
        // Both the extraction target and the encrypted source are derived from uuid, so both are
        // confined to their parent directories.
        if (!isInsideDirectory(downloadPath + "/play", dirDecryptPath)
                || !isInsideDirectory(dirEncryptPath, encryptedPath)) {
            return false;
        }

        ReflectFile encryptedFile = new ReflectFile(encryptedPath);
        if (encryptedFile.exists() == false) {//音声ファイルが存在しない？
            KReaderLog.warn("encryptedArchive not found : " + encryptedFile.getAbsolutePath());

            return false;
        }

        ReflectFile decryptedArchive = new ReflectFile(downloadPath + AppStrings.DECRYPTED_ARCHIVE_PATH);
        if (decryptedArchive.exists() == true) {
            FileUtil.deleteFile(decryptedArchive);
        }

        //一時ファイルへ復号
        try {
            String passPhraseRef = BuildVariant.isRealConfig() ? stagingPassPhrase : passPhrase;
            // The serial is placed in front of the build-specific passphrase. Since the key keeps
            // only the first 32 bytes, a long serial pushes the passphrase partly or wholly out of
            // the key.
            decryptFile(encryptedFile, decryptedArchive, serial + passPhraseRef);
        } catch (IOException | NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException e) {
            e.printStackTrace();
            KReaderLog.warn("decrypt failed : " + e.getMessage());

            return false;
        }

        if (decryptedArchive.exists() == false) {//復号アーカイブファイルが存在しない？
            KReaderLog.warn("decryptedArchive not found : " + decryptedArchive.getAbsolutePath());

            return false;
        }

        ReflectFile playDir = new ReflectFile(dirDecryptPath);
        //プレイディレクトリを一旦すべて削除
        if (playDir.exists() == true && playDir.isFile() == true) {
            FileUtil.deleteFile(playDir);
        }

        if (playDir.exists() == true && playDir.isDirectory() == true) {
            FileUtil.deleteRecursively(playDir);
        }

        // mkdirs returns false if the directory still exists. A deletion that silently failed
        // above therefore also ends here with false.
        boolean ret = playDir.mkdirs();                 //プレイディレクトリの作成

        if (ret == false) {//プレイディレクトリが作成できない？

            KReaderLog.warn("playDirectory not found : " + playDir.getAbsolutePath());
            return false;
        }

        // zip4j's ZipFile reads the decrypted bytes as a plain zip archive. A wrong key produces
        // bytes that are not a valid zip, which normally surfaces here as a ZipException.
        ZipFile zipExtaractor = new ZipFile(decryptedArchive.getAbsolutePath());
        try {
            zipExtaractor.extractAll(dirDecryptPath);
        } catch (ZipException e) {
            e.printStackTrace();
            KReaderLog.warn("extractAll failed : " + e.getMessage());
            return false;
        }

        //復号アーカイブの削除
        FileUtil.deleteFile(decryptedArchive);

        return true;
    }

    /**
     * Builds a Cookie header value. It starts with the stored lbwsid cookie for the BwDomain host,
     * then appends each Set-Cookie value from a login-URL request that matches
     * LoginActivity.cookieDomainPattern. With lbwsid "a" and one match "b=c", the result is
     * "lbwsid=a;b=c". Without lbwsid it starts with ";".
     */
    public static String fetchSessionCookie(Context context) {

        String seesion_key = "";
        HttpURLConnection connection = null;

        try {
            String cookieVal = "";
            String domain = context.getString(R.string.BwDomain) + AppStrings.PATH_SEPARATOR;
            Map<String, String> cookieMap = CookieHelper.getCookies(domain);

            String lbwsid = cookieMap.get("lbwsid");

            URL url = new URL(UrlBuilder.getLoginUrl(context));

            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            // Redirects are not followed, so the Set-Cookie headers read below belong to the login
            // URL's own reply rather than a later page.
            connection.setInstanceFollowRedirects(false);
            connection.connect();

            Map<String, List<String>> headerMap = connection.getHeaderFields();
            KReaderLog.warn("geteSession headerFields : " + headerMap.keySet());

            List<String> cookies = headerMap.get("Set-Cookie");
            // A reply without any Set-Cookie header returns an empty string, even when a stored
            // lbwsid exists.
            if (cookies == null) {
                return seesion_key;
            }

            if (!EpubTextUtils.isNullOrEmpty(lbwsid)){
                cookieVal = "lbwsid=" + lbwsid;
            }

            for (String cookie : cookies) {
                if (LoginActivity.cookieDomainPattern.matcher(cookie).matches()) {
                    cookieVal = cookieVal + ";" + cookie;
                }
            }

            seesion_key = cookieVal;

        } catch (IOException e) {
            //取得に失敗した場合は空文字を返す
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return seesion_key;
    }

    /**
     * Accepts only URIs whose host is "audiobook", and only when the locale is not Japanese and
     * the build is a Bw build. All three checks must pass.
     */
    public static boolean isValidAudiobookUri(Uri resultUri) {
        boolean checkHost = resultUri.getHost().equals("audiobook");
        if (checkHost == false) {
            return false;
        }

        boolean isLang = LocaleUtils.isJapanese();
        if (isLang == true) {
            return false;
        }

        boolean isBw = BuildVariant.isBwBuild();
        if (isBw == false) {
            return false;
        }

        return true;
    }

    /**
     * Saves the cover as audiobook/image/<uuid>.jpg. Unlike the other downloads, it sends no
     * cookie and does no storage check. It returns true only after the whole body has been copied.
     */
    public static boolean downloadCover(Context context, String unused, String uuid) {

        String downloadUrl = UrlBuilder.getAudiobookUrl(context) + "coverDownload?uuid=" + uuid;

        String dirPath = context.getFilesDir().getAbsolutePath() + "/audiobook/image";
        ReflectFile dir = new ReflectFile(dirPath);
        if (dir.exists() == false){
            dir.mkdirs();
        }

        //指定URLからファイルをダウンロードして保存
        HttpURLConnection connection = null;
        try {
            URL url = new URL(downloadUrl);

            String dest = dirPath +AppStrings.PATH_SEPARATOR+uuid+".jpg";
            if (!isInsideDirectory(dirPath, dest)) {
                return false;
            }
            KReaderLog.debug("imagefile download : " + dest);

            connection = (HttpURLConnection)url.openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);

            connection.connect();

            int responseCode = connection.getResponseCode();
            KReaderLog.debug("imagefile download : " + responseCode);
            if (responseCode != HttpURLConnection.HTTP_OK) {
                // The connection is still closed on this early return, because the finally block
                // disconnects it.
                return false;
            }

            //宛先ファイルストリームの作成
            InputStream in = connection.getInputStream();//Webからの入力ストリームを取得
            DataInputStream dataInput = new DataInputStream(in);
            FileOutputStream fileStream = new FileOutputStream(dest);//入力先ファイル
            DataOutputStream dataStream = new DataOutputStream(fileStream);//出力先

            byte[] buffer = new byte[4096];
            for(;;){//読み込みループ

                int readBytes = dataInput.read(buffer);//バイトデータを読み出し
                if(readBytes == -1) break;//読み出し終わったら抜ける

                dataStream.write(buffer, 0, readBytes);//読み出したデータをバッファに書き出す
            }

            dataInput.close();
            fileStream.close();
            dataInput.close();
            in.close();
        } catch( SocketTimeoutException e ) {
            return false;
        } catch( IOException e ) {
            e.printStackTrace();
            return false;
        } finally {
            if ( connection != null ) {
                connection.disconnect();
            }
        }

        return true;
    }
}
