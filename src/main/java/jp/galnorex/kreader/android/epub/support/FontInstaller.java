/*
 * Manages the fonts folder under the app's internal files directory: it builds paths to it and to
 * font_info.json and fonts_md5.zip, creates or clears the folder, reads the font list, and checks
 * that the expected font files exist. areFontsInstalled chooses its file list by build variant:
 * the names readFontInfo takes from font_info.json, or the fixed encFontNames. Paths are joined as
 * strings from getFilesDir and AppStrings.FILE_SEPARATOR, so they must keep matching the folder
 * getFontsFile creates.
 */
package jp.galnorex.kreader.android.epub.support;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.exceptions.StorageException;
import app.valvizo.ReflectFile;
import util001.framework.init.AppStrings;

public abstract class FontInstaller {

    /**
     * フォントディレクトリを削除します。
     */
    static void extractFonts(Context aContext) {
        // Deletes the fonts folder and everything in it. getFontsFile runs first, so a missing
        // folder is created and then removed; if it cannot be created, the StorageException is
        // swallowed and the method returns quietly.
        try {
            final ReflectFile fontDirectory = getFontsFile(aContext);
            FileUtil.deleteRecursively(fontDirectory);
        } catch (StorageException e) {
            //何もせず続行
        }
    }

    /**
     * 取得したいフォント・ファイルのマップを返します。
     */
    public static Map getFontArchiveMap() {
        final Map map = new HashMap();
        map.put("fonts_md5.zip", "fonts_md5.zip");
        return map;
    }

    /**
     * fonts_md5.zipのパスを返します。
     */
    public static String getFontMd5ZipPath(Context aContext) {
        return aContext.getFilesDir() + AppStrings.FILE_SEPARATOR + "fonts" + AppStrings.FILE_SEPARATOR + "fonts_md5.zip";
    }

    /**
     * フォントディレクトリを生成して返します。
     * 既存のディレクトリでない場合は削除してから作り直します。
     *
     * @return フォントが格納される対象ディレクトリ・オブジェクト
     * @throws StorageException ディレクトリを作成できなかった場合
     */
    public static ReflectFile getFontsFile(Context aContext) throws StorageException {
        final ReflectFile fontDirectory = new ReflectFile(ReflectFile.fromFile(aContext.getFilesDir()), "fonts");
        // An existing directory is reused as is; a plain file named fonts fails this test and is
        // removed below so mkdirs can take its place.
        if (fontDirectory.exists() && fontDirectory.isDirectory()) {
            return fontDirectory;
        }

        FileUtil.deleteRecursively(fontDirectory);
        final boolean made = fontDirectory.mkdirs();
        if (made) {
            return fontDirectory;
        }

        throw new StorageException(ErrorCode.E01306.name());
    }

    /**
     * 内部 font ディレクトリパス
     */
    public static String getFontsDirPath(Context aContext) {
        return aContext.getFilesDir() + AppStrings.FILE_SEPARATOR + "fonts";
    }

    /** 内部 so ライブラリ一覧 */
    private static final String[] soLibNames = new String[]{
            "libnfsans.so",
            "libnfserif.so"
    };

    static final String[] encFontNames = new String[]{
            "libnfsans.otf.enc",
            "libnfserif.otf.enc"
    };

    /** 内部 so ライブラリと、font 暗号化後のファイル名の対応 */
    static final HashMap soToEncMap = new HashMap() {
        {
            put("libnfsans.so", "libnfsans.otf.enc");
            put("libnfserif.so", "libnfserif.otf.enc");
        }
    };

    /**
     * 対応表を返す
     * @return 対応表
     */
    public static HashMap getSoToEncMap() {
        // Returns the shared static instance, not a copy, so a change any caller makes is seen by
        // every other user of the map.
        return soToEncMap;
    }

    /**
     * font_info.jsonファイルの内容を取得して返します。
     * @return　フォント情報の配列
     */
    public static List readFontInfo(Context aContext) {
        try {
            final List fontInfo = new ArrayList();

            // A JSONException from parsing the file or any element makes the method return null,
            // dropping entries already read.
            final String json = FileUtil.readTextFile(new ReflectFile(getFontInfoPath(aContext)));
            final JSONObject object = new JSONObject(json);
            // Null, not an empty list, marks each unusable case: no fonts key, a null array from
            // JsonUtils.optJSONArray, or an array of length zero.
            if (!object.has("fonts")) {
                return null;
            }

            final JSONArray array = JsonUtils.optJSONArray("fonts", object);
            if (array == null) {
                return null;
            }

            final int length = array.length();
            if (length <= 0) {
                return null;
            }

            for (int index = 0; index < length; index++) {
                final HashMap info = new HashMap();
                // Each element is fetched as a string and parsed again as an object; optString
                // gives an empty string for a missing key, so {"file_name":"a.otf.enc"} yields
                // empty family_name and display_name.
                final JSONObject font = new JSONObject(array.getString(index));
                info.put("file_name", font.optString("file_name"));
                info.put("family_name", font.optString("family_name"));
                info.put("display_name", font.optString("display_name"));
                fontInfo.add(info);
            }

            return fontInfo;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * font_info.jsonの場所を返します。
     * @return　フォント情報が記載されたJSONの内部ディレクトリ
     */
    public static String getFontInfoPath(Context aContext) {
        return aContext.getFilesDir() + AppStrings.FILE_SEPARATOR + "fonts" + AppStrings.FILE_SEPARATOR + "font_info.json";
    }

    /**
     * フォントが正しく設置されているか調べます。
     * @return フォントディレクトリ内にあるフォントのファイル有無
     */
    public static boolean areFontsInstalled(Context aContext) {
        if (BuildVariant.isTwBuild()) {
            // font_info.json に記載されたフォントの有無を調べる
            final List fontInfo = FontInstaller.readFontInfo(aContext);
            if (fontInfo == null) {
                return false;
            }
            Iterator itr = fontInfo.iterator();
            while (itr.hasNext()) {
                Map f = (Map) itr.next();

                // Each file_name is resolved inside the fonts folder; the first missing file
                // returns false, and true comes only after every listed file exists.
                String file = aContext.getFilesDir() +AppStrings.FILE_SEPARATOR+ "fonts" + AppStrings.FILE_SEPARATOR + (String) f.get("file_name");
                final ReflectFile encFile = new ReflectFile(file);
                if (!encFile.exists()) {
                    return false;
                }
            }

            return true;
        }

        for (String name : encFontNames) {
            final ReflectFile encFile = new ReflectFile(getFontsDirPath(aContext) + AppStrings.FILE_SEPARATOR + name);
            if (!encFile.exists()) {
                return false;
            }
        }
        return true;
    }
}
