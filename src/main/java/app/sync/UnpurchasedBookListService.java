/*
 * Downloads a per-owner JSON list of series entries over HTTPS and mirrors it into the
 * unpurchased-book table. refresh checks the network, fetches the file and records the access
 * time, and clears the owner's rows on a 403 or 404. A 200 body goes to parseResponse, which
 * replaces the owner's rows in one SQLite transaction if the response's update date is newer than
 * the stored one. A parse error also clears the owner's rows, and every outcome is returned as an
 * ApiResultCode.
 */
package app.sync;

import jp.galnorex.kreader.android.epub.R;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.DateUtils;

import app.db.UnpurchasedBookDao;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jp.galnorex.kreader.android.epub.support.BuildVariant;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.FormatUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.NetworkUtils;

public class UnpurchasedBookListService {

    /**
     * Set once when the class loads: fifteen minutes in the staging configuration, one day
     * otherwise.
     */
    public static long refreshInterval;

    static {
        if (BuildVariant.isStgConfig()) {
            refreshInterval = 15 * DateUtils.MINUTE_IN_MILLIS;
        } else {
            refreshInterval = DateUtils.DAY_IN_MILLIS;
        }
    }

    private Context context;
    private SQLiteDatabase database;
    private UnpurchasedBookDao bookStore;
    private int ownerId;

    /**
     * bookStore is built on the same db handle, which lets parseResponse wrap its calls in one
     * transaction on that handle.
     */
    UnpurchasedBookListService(Context ctx, SQLiteDatabase db, int ownerId) {
        this.context = ctx;
        this.database = db;
        this.ownerId = ownerId;
        bookStore = new UnpurchasedBookDao(db);
    }

    private ApiResultCode parseResponse(final String responseData) {
        if (KReaderLog.enabled) {
            KReaderLog.warn("UnpurchasedBookListService respose data : " + responseData);
        }

        final String TAG_UUID = "uuid";
        final String TAG_PRODUCT_NAME_KANA = "product_name_kana";
        final String TAG_SERIES_NO = "series_no";
        final String TAG_THUMBNAIL_ID = "thumbnail_id";
        // モラルタイプ
        final String TAG_MORAL_TYPE_CODE = "moral_type_code";
        // 配信のタイプ
        final String TAG_DELIVERY_SERVICE_TYPE = "deliveryServiceType";

        try {
            // The transaction starts before parsing. Every early return below therefore reaches
            // endTransaction without setTransactionSuccessful and rolls back anything already
            // written, including the new update date.
            database.beginTransaction();

            JSONObject root = new JSONObject(responseData);

            if (root.isNull("series_info")) {
                return ApiResultCode.RESPONSE_PARSE_ERROR;
            }

            if (root.isNull("update_date")) {
                return ApiResultCode.RESPONSE_PARSE_ERROR;
            }

            SimpleDateFormat jsonFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);

            long responseUpdateDate = FormatUtils.parseDate(root.getString("update_date"), jsonFormat).getTime();
            long lastUpdateDate = bookStore.getUpdateDate(ownerId);
            // Only a strictly newer date is accepted. With a stored date of 1000 ms, a response
            // date of 1000 returns ALREADY_REGISTERED and leaves the rows untouched, while 1001
            // proceeds.
            if (responseUpdateDate > lastUpdateDate) {
                bookStore.updateUpdateDate(ownerId, responseUpdateDate);
            } else {
                return ApiResultCode.ALREADY_REGISTERED;
            }

            JSONArray bookArray = root.getJSONArray("series_info");
            if (bookArray == null) {
                return ApiResultCode.RESPONSE_PARSE_ERROR;
            }

            ArrayList<String> rowIdList = new ArrayList<String>();
            int i = 0;
            int count = bookArray.length();
            for (; i < count; i++) {
                // A non-object element throws ClassCastException, which the RuntimeException
                // handler turns into RESPONSE_PARSE_ERROR.
                JSONObject bookObj = (JSONObject) bookArray.get(i);

                String uuid = bookObj.getString(TAG_UUID);
                // The uuids are collected so that deleteMissingBooks can drop the owner's rows
                // whose uuid is absent from this response.
                rowIdList.add(uuid);

                String titleKana = "";
                if (!bookObj.isNull(TAG_PRODUCT_NAME_KANA)) {
                    titleKana = bookObj.getString(TAG_PRODUCT_NAME_KANA);
                }

                Double seriesNo = null;
                // seriesNo stays null when the key is missing, null or an empty string. Otherwise
                // getDouble parses it, and a non-numeric value fails the whole parse.
                if (!bookObj.isNull(TAG_SERIES_NO) && !EpubTextUtils.isNullOrEmpty(bookObj.getString(TAG_SERIES_NO))) {
                    seriesNo = bookObj.getDouble(TAG_SERIES_NO);
                }

                String thumbnailId = bookObj.getString(TAG_THUMBNAIL_ID);

                // all delivery service type flags OR-ed together; 1 when the array is missing
                int deliveryType;
                try {
                    deliveryType = 0;
                    // For [1, 2] the result is 3. If the key is missing or any element is not an
                    // int, the JSONException handler sets 1 and discards any bits already ORed.
                    JSONArray serviceTypes = bookObj.getJSONArray(TAG_DELIVERY_SERVICE_TYPE);
                    for (int j = 0, size = serviceTypes.length(); j < size; j++) {
                        deliveryType |= serviceTypes.getInt(j);
                    }
                } catch (JSONException e) {
                    deliveryType = 1;
                }

                // A missing is_wauri key throws and fails the whole parse; only the exact text
                // true gives 1.
                String wauriText = bookObj.getString("is_wauri");
                int isWauri = 0;
                if (!EpubTextUtils.isNullOrEmpty(wauriText) && wauriText.equals("true")) {
                    isWauri = 1;
                }

                String moralTypeCode = bookObj.getString(TAG_MORAL_TYPE_CODE);
                bookStore.updateRow(uuid, titleKana, ownerId, seriesNo, thumbnailId, moralTypeCode, deliveryType, isWauri);
            }

            bookStore.deleteMissingBooks(ownerId, rowIdList);
            // This is reached only after every entry is written and stale rows are deleted, so the
            // owner's rows and update date change together or not at all.
            database.setTransactionSuccessful();

        } catch (JSONException e) {
            return ApiResultCode.RESPONSE_PARSE_ERROR;
        } catch (RuntimeException e) {
            return ApiResultCode.RESPONSE_PARSE_ERROR;
        } finally {
            database.endTransaction();
        }
        return ApiResultCode.SUCCESS;
    }

    public ApiResultCode refresh() {
        if (!NetworkUtils.isNetworkAvailable(this.context)) {
            return ApiResultCode.NETWORK_ERROR;
        }

        StringBuilder url = new StringBuilder();
        // The domain comes from a string resource. The query adds the current millisecond time as
        // deviceDate, so each request URL differs.
        url.append(this.context.getString(R.string.subscription_files_domain));
        url.append(String.format("/series_info_%1$s_v2.json?deviceDate=%2$s", ownerId, System.currentTimeMillis()));
        KReaderLog.debug("UnpurchasedBookListService url : " + url.toString());
        try {
            URL requestUrl = new URL(url.toString());

            HttpsURLConnection connection = null;
            connection = (HttpsURLConnection) requestUrl.openConnection();

            KReaderLog.debug("UnpurchasedBookListService respose code : " + connection.getResponseCode());
            //成功・失敗関係なくアクセスした時点で時間を保存
            bookStore.updateLastAccessDate(ownerId, System.currentTimeMillis());

            if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                int responseCode = connection.getResponseCode();
                // 403 and 404 both clear the owner's rows, while any other non-200 status keeps
                // them; all three cases return UNEXPECTED_ERROR.
                if (responseCode == HttpsURLConnection.HTTP_FORBIDDEN) {
                    bookStore.deleteBySeries(ownerId);
                    connection.disconnect();
                    return ApiResultCode.UNEXPECTED_ERROR;
                }
                responseCode = connection.getResponseCode();
                if (responseCode == HttpsURLConnection.HTTP_NOT_FOUND) {
                    bookStore.deleteBySeries(ownerId);
                    connection.disconnect();
                    return ApiResultCode.UNEXPECTED_ERROR;
                }
                connection.disconnect();
                return ApiResultCode.UNEXPECTED_ERROR;
            }

            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            StringBuilder responseBody = new StringBuilder();

            String line = null;
            try {
                while ((line = reader.readLine()) != null) {
                    responseBody.append(line);
                }
            } finally {
                reader.close();
                connection.disconnect();
            }

            ApiResultCode result = parseResponse(responseBody.toString());

            final ApiResultCode parseError = ApiResultCode.RESPONSE_PARSE_ERROR;

            // Only a parse error clears the rows; ALREADY_REGISTERED and SUCCESS keep whatever
            // parseResponse left in place.
            if (parseError == result) {
                bookStore.deleteBySeries(ownerId);
            }

            return result;
        } catch (IOException e) {
            e.printStackTrace();
            return ApiResultCode.UNEXPECTED_ERROR;
        }

    }

}
