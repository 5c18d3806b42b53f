/*
 * Keeps annotations as a list of JSON objects, starting either empty or from a JSON array whose
 * non-object elements are skipped. addAnnotation turns a BookPageKey into an entry after dropping
 * any entry with the same id. getAnnotations turns entries back into BookPageKey objects and skips
 * those without usable fields. Colours are stored as "rgba(r,g,b,a)" strings with alpha as a
 * fraction: formatRgba writes them and parseColor reads them. toString emits all entries as one
 * JSON array.
 */
package com.talbeza.bookreader;

import android.graphics.Color;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import app.reader.view.BookPageKey;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注釈一覧 (注釈のJSON表現の配列)
 */
final class AnnotationList {
    
    /** JSONオブジェクトの配列 */
    private final List entries = new ArrayList<JSONObject>();
    
    AnnotationList() {
        
    }
    
    /**
     * @param json 注釈情報のJSON配列。JSONオブジェクトでない要素は無視する。
     */
    AnnotationList(JSONArray json) {
        this();
        for (int i = 0; i < json.length(); i++) {
            JSONObject jsonObject = json.optJSONObject(i);
            if (jsonObject != null) {
                addEntry(jsonObject);
            }
        }
    }
    
    private void addEntry(JSONObject jsonObject) {
        entries.add(jsonObject);
    }
    
    /**
     * Returns an ARGB int, or null when a bracket or any of the four parts is missing or not
     * numeric. Example: "rgba(255, 0, 0, 0.5)" loses its spaces, leaves "255,0,0,0.5" between the
     * brackets and gives alpha (int)(0.5*255)=127, so the result is Color.argb(127,255,0,0).
     */
    private static Integer parseColor(String str) {
        try {
            String color1 = str.replaceAll(" ", "");
            String color2 = color1.substring(color1.indexOf("(") + 1, color1.indexOf(")")); // Intensityのみ取り出す
            String[] rgb = color2.split(","); // カンマで分割
            int r = Integer.parseInt(rgb[0]);
            int g = Integer.parseInt(rgb[1]);
            int b = Integer.parseInt(rgb[2]);
            int intensity = (int)(Double.parseDouble(rgb[3]) * 255); // 浮動小数点を256段階にする
            return Color.argb(intensity, r, g, b); // ARGBへ変換
        } catch (IndexOutOfBoundsException | NumberFormatException e) {
            // 不正なフォーマットの場合は例外が発生
            return null;
        }
    }
    
    /**
     * Inverse of parseColor: 0x80FF0000 gives r=255, g=0, b=0 and alpha 128/255, which %f prints
     * with six decimals as "rgba(255,0,0,0.501961)". Locale.US keeps the decimal separator a dot,
     * so parseColor's Double.parseDouble can read it back.
     */
    private static String formatRgba(int argb) {
        int r = Color.red(argb);
        int g = Color.green(argb);
        int b = Color.blue(argb);
        float alpha = Color.alpha(argb) / 255f;
        
        // String.formatのロケールはLocale.USとする
        return String.format(Locale.US, "rgba(%d,%d,%d,%f)", r, g, b, alpha);
    }
    
    private JSONArray toJsonArray() {
        final JSONArray result = new JSONArray();
        for (Iterator iter = entries.iterator(); iter.hasNext(); ) {
            result.put((JSONObject) iter.next());
        }
        return result;
    }

    /**
     * The key's bookId becomes "id", its title becomes "type", its pageIndex is formatted as the
     * colour and its filePath is the only element of "ranges". The new entry goes to the end of
     * the list.
     */
    void addAnnotation(BookPageKey bookPageKey, String text) {
        // IDの重複は許可しないので、存在したら消す
        removeById(bookPageKey.bookId);

        JSONArray jsonArray = new JSONArray();
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("format", 1);
            jsonObject.put("id", bookPageKey.bookId);
            jsonObject.put("type", bookPageKey.title);
            jsonObject.put("text", text);
            jsonObject.put("color", formatRgba(bookPageKey.pageIndex));
            jsonArray.put(bookPageKey.filePath);
            jsonObject.put("ranges", jsonArray);
            addEntry(jsonObject);
        } catch (JSONException e) {
            // JSONExceptionの発生原因は実装のバグによるものなので、RuntimeExceptionにラップしてスローする
            throw new RuntimeException(e);
        }
    }
    
    /**
     * @param id 削除対象のID
     */
    void removeById(String id) {
        // Only the first match is removed, so duplicates loaded through the constructor stay. A
        // missing "id" reads as "", so passing "" removes the first entry that has no id, and a
        // null id throws NullPointerException.
        for (Iterator iter = entries.iterator(); iter.hasNext(); ) {
            JSONObject entry = (JSONObject) iter.next();
            if (id.contentEquals(entry.optString("id"))) {
                iter.remove();
                break; // IDが見つかれば即処理終了
            }
        }
    }
    
    /*
     * TODO: 不正な注釈(IDやテキストがない注釈、不正な色など)の扱いを決める(スキップするか、例外を投げるか)
     */
    public ArrayList<BookPageKey> getAnnotations() {
        // An entry is skipped if it has no "ranges", if its id, colour or first range is empty, or
        // if parseColor rejects its colour. The result can therefore be shorter than the list.
        final ArrayList<BookPageKey> result = new ArrayList<BookPageKey>();
        
        for (Iterator iter = entries.iterator(); iter.hasNext(); ) {
            JSONObject entry = (JSONObject) iter.next();
            
            String id = entry.optString("id");
            String type = entry.optString("type", "normal"); // typeがない場合は"normal"にする

            String colorString = entry.optString("color");
            
            JSONArray range = entry.optJSONArray("ranges");
            if (range == null) {
                continue;
            }

            String cfi = range.optString(0);
            
            if (TextUtils.isEmpty(id)) {
                continue;
            }
            
            if (TextUtils.isEmpty(colorString)) {
                continue;
            }
            if (TextUtils.isEmpty(cfi)) {
                continue;
            }
            
            Integer color = parseColor(colorString);
            if (color == null) {
                continue;
            }
            
            result.add(new BookPageKey(id, cfi, type, color));
        }
        return result;
    }
    
    /**
     * エントリをJSONArray形式の文字列に変換して返す.
     * @return JSONの文字列
     */
    @Override
    public String toString() {
        return toJsonArray().toString();
    }    
}
