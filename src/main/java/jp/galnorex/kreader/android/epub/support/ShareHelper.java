/*
 * Builds and sends share posts from the reader screens. execShare composes a general message and a
 * shorter one for the com.twitter.android package, and asks queryShareTargets for one explicit
 * ACTION_SEND intent per installed app. It hands those intents to SnsPoster, and a selected image
 * share is turned into a JSON payload and a SendRecord before postToSns runs a
 * ReadingPointSyncTask. When that task reports that login is required, the record is queued with
 * any earlier failed records and sent by BookSyncTask, and records it cannot send are written back
 * to FailedSendStore. saveShareBitmap writes the same PICTURES/share.png file whose Uri execShare
 * attaches for CropImage shares, so the bitmap must be saved before sharing from that screen.
 * Other helpers build the crop-screen intent and open books in external apps after a confirmation
 * dialog.
 */
package jp.galnorex.kreader.android.epub.support;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import app.dialog.LayoutModes;
import app.dialog.WebViewManager;
import app.db.DatabaseHelper;
import app.db.FailedSendStore;
import app.db.FailedSendStore.SendRecord;
import app.valvizo.ReflectFile;
import jp.galnorex.kreader.android.epub.R;
import jp.galnorex.kreader.android.epub.bookshelf.ShelfBook;
import jp.galnorex.kreader.android.epub.viewer.epub.epubviewer.ContinuationsPurchaseActivity;
import jp.galnorex.kreader.android.epub.viewer.epub.epubviewer.PageViewActivity;
import jp.galnorex.kreader.android.epub.widget.Notifier;
import jp.galnorex.kreader.android.epub.widget.crop.CropImage;
import app.bookshelf.ui.BookInfoSource;
import app.sync.BookSyncTask;
import app.sync.ReadingPointSyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util001.framework.init.AppStrings;

public abstract class ShareHelper {

    /**
     * Set once at class load by the static block below; the TW check is tested first, then TH, and
     * every other build gets the default value.
     */
    public static String storeName;
    static  {
        if (BuildVariant.isTwBuild()) {
            storeName = "GALNOREX_TW";
        }
        else if (BuildVariant.isThBuild()) {
            storeName = "GALNOREX_TH";
        }
        else {
            storeName = "galnorex";
        }
    }

    /**
     * SNSに投稿する
     *
     * @param bookName    投稿対象の本
     * @param bookUrl     本のURL
     * @param text        本のタイトル
     * @param ratings     評価
     * @param content     メモ
     * @param jpegImage   シェアするイメージ
     * @param factor      シェア情報
     *                        key=pageNum & xhtml
     *                        key=text シェアするテキスト
     *                        key=epubcfi 識別子
     *                        key=uuid UUID
     *                        key=postId postId（ここで設定される）
     *                        key=action1, action2, action3
     */
    public static void execShare(final Activity activity, final String bookName, final String bookUrl, String text, int ratings, String content, final ReflectFile jpegImage, final Map factor)
    {
        // The notice is shown before the permission check, so it appears even when the share is
        // then abandoned.
        showSnsNotice(activity);

        // On the crop screen the share image lives in app storage, so without storage permission
        // the method stops here, before factor is changed or any intent is built.
        if (activity instanceof CropImage && !ExternalStorageHelper.hasStoragePermission(activity)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(R.string.error_permission_video_storage);
            builder.setPositiveButton(R.string.common_ok, null);
            builder.show();
            return;
        }

        // Characters reserved for the URL in the short message's budget; stays 0 when there is no
        // URL.
        int urlLength = 0;
        boolean hasImage;
        Uri shareImagePath = null;
        Uri providerSharePath = null;
        // An image share is either the crop screen with a bitmap (which gets a file Uri) or the
        // page viewer with non-empty content; the page-viewer case still gets a postId but
        // attaches no stream.
        if (activity instanceof CropImage && jpegImage != null) {
            hasImage = true;
            shareImagePath = Uri.fromFile(getSharePictureFile(activity).toFile());
            // The FileProvider Uri is the one put into EXTRA_STREAM for the targets, while the
            // plain file Uri is what postToSns later receives.
            providerSharePath = FileProvider.getUriForFile(activity, "tw.com.galnorex.provider", getSharePictureFile(activity).toFile());
        } else if (activity instanceof PageViewActivity && !EpubTextUtils.isNullOrEmpty(content)) {
            hasImage = true;
        } else {
            hasImage = false;
        }

        String url = bookUrl != null ? bookUrl : "";

        // A fresh id is made on every call; it is appended to the URL only for image shares, but
        // it is always written into factor when factor is present.
        String postId = UUID.randomUUID().toString();

        // 画像付きの共有ではURLにpostIdを付与
        if (hasImage) {
            if (!EpubTextUtils.isNullOrEmpty(url)) {
                // Appends with "&" when the URL already has a query, e.g. "…/book?id=1" becomes
                // "…/book?id=1&postId=<uuid>", and otherwise "…/book" becomes
                // "…/book?postId=<uuid>".
                if (url.indexOf("?")>0){
                    url += "&";
                } else {
                    url += "?";
                }
                url += "postId=";

                url += postId;
            }
        }

        if (factor != null) {
            factor.put("postId",postId);
        }

        // Twitter以外向けの投稿文字列
        String postPhrase = formatPostMessage(activity, url, text, ratings, false);
        if (!EpubTextUtils.isNullOrEmpty(content)) {
            postPhrase = formatPostText(activity, url, text, ratings, content, false);
        }

        // 共有ダイアログのタイトル
        String title = getSnsTitle(activity);

        // URLがある場合はURL分の文字数を差し引く
        if (!url.isEmpty()) {
            // Any non-empty URL is counted as 23 characters whatever its real length, because the
            // budget below measures the template with an empty URL and then subtracts this.
            urlLength = 23;
        }
        String twitterMessage;
        String twitterContent;

        // Null text becomes "" here, since text.length() is read below; the general message above
        // was already built from the original value.
        if (text == null) {
            text = "";
        }
        // Twitter向けの投稿文字列は140文字に収める
        if (EpubTextUtils.isNullOrEmpty(content)) {
            // The limit is the text length plus the template overhead left inside 140. Example:
            // 200-character text, template with empty URL measuring 230 (30 overhead), URL
            // present: 200+140-230-23 = 87, so truncate keeps 86 characters plus an ellipsis, and
            // the message is 117 characters before the URL.
            twitterMessage = formatPostMessage(activity, url, truncate(text, text.length() + 140 - formatPostMessage(activity, "", text, ratings, true).length() - urlLength), ratings, true);
        } else {
            // With content present the title is capped at 50 characters (49 plus an ellipsis), and
            // the remaining budget goes to the content.
            if (text.length() <= 50) {
                twitterContent = text;
            } else {
                twitterContent = truncate(text, 50);
            }

            // Same budget formula as above, with the content as the part that is shortened and the
            // capped title kept as is.
            twitterMessage = formatPostText(activity, url, twitterContent, ratings, truncate(content, content.length() + 140 - formatPostText(activity, "", twitterContent, ratings, content, true).length() - urlLength), true);
        }
        if (KReaderLog.enabled) {
            KReaderLog.debug("Post Message for Twitter will be str(" + twitterMessage.length() + "):" + twitterMessage);
        }

        // 共有するシェアターゲット一覧
        List shareTargets = queryShareTargets(activity, url, twitterMessage, postPhrase, providerSharePath);
        // Both a null result and an empty list end in the failure dialog.
        if (shareTargets == null) {
            ShareHelper.showPostFailedDialog(activity);
            return;
        }
        boolean result = shareTargets.size() > 0;
        if (result) {
            try {
                // シェア一覧表示
                final boolean isShareImage = hasImage;
                final Uri shareImageUri = shareImagePath;
                SnsPoster.share(activity, new SnsPoster.ShareCallback() {

                    @Override
                    public void onSelected(ShareIntentHolder shareTarget) {
                        Intent shareIntent;
                        // ShareIntentHolder内にIntentが含まれるので、取得
                        shareIntent = shareTarget.intent;

                        // Plain text shares launch the chosen app at once with request code 902;
                        // no record is built and no sync runs.
                        if (!isShareImage) {
                            activity.startActivityForResult(shareIntent, 902);
                            return;
                        }

                        // The page-viewer content share, or a crop share without a bitmap, is
                        // recorded as type "text"; only a crop share with a bitmap is recorded as
                        // "image". Both paths read factor.get, so image shares need a non-null
                        // factor.
                        boolean isCrop = activity instanceof CropImage;
                        if (!isCrop || jpegImage == null) {
                            JSONObject json = buildShareJson("text", factor);
                            SendRecord data = buildSnsRecord(activity, factor, json.toString());
                            postToSns(activity, bookName, shareIntent, shareImageUri, data);
                            return;
                        }

                        JSONObject json = buildShareJson("image", factor);
                        SendRecord data = buildSnsRecord(activity, factor, json.toString());
                        postToSns(activity, bookName, shareIntent, shareImageUri, data);
                    }

                    @Override
                    public void onCancelled() {
                        if (KReaderLog.enabled) {
                            KReaderLog.debug(String.format("共有がキャンセルされました"));
                        }
                    }

                }, title, (ShareIntentHolder[]) shareTargets.toArray(new ShareIntentHolder[shareTargets.size()]));
            }
            catch (ActivityNotFoundException e) {
                showPostFailedDialog(activity);
            }
        } else {
            showPostFailedDialog(activity);
        }
    }

    /**
     * 文字列を安全に省略表示
     */
    public static String truncate(String str, int len) {
        if (KReaderLog.enabled) {
            KReaderLog.debug("origin str("+str.length()+"):"+ str);
        }
        final String HORIZON_D = "\u2026"; //水平3点リーダ
        String newStr;
        if (EpubTextUtils.isNullOrEmpty(str)){
            return "";
        }else{
            if (len <= 0) {
                return "";
            } else {
                // When the string is too long, len-1 characters are kept and the ellipsis is
                // added, so the result is exactly len long: truncate("abcdef", 4) gives "abc…".
                // Strings of len characters or fewer come back unchanged.
                if (len < str.length()) {
                    // 省略記号の分だけ1文字短くする
                    int mLen = len - 1;
                    if (mLen >= 0 && mLen < str.length()) {
                        newStr = str.substring(0, mLen) + HORIZON_D;
                    } else {
                        newStr = str;
                    }
                    if (KReaderLog.enabled) {
                        KReaderLog.debug("shaping new str("+ newStr.length()+"):"+ newStr);
                    }
                    return newStr;
                } else {
                    return str;
                }
            }
        }
    }

    /**
     * 続巻購入画面かどうかで共有ダイアログのタイトルを切り替える
     */
    private static String getSnsTitle(Activity activity) {
        String title;
        // 続巻
        if (!(activity instanceof ContinuationsPurchaseActivity)) {
            title = activity.getString(R.string.share_sns_detail);
        } else {
            title = activity.getString(R.string.share_sns_detail_c);
        }
        return title;
    }

    /**
     * Intent一覧を返す（クロップ専用）
     * @return Intent一覧
     */
    public static List createShareIntents(final Activity activity, final Uri currentUri, final String currentloc, final String mCreditTitle, final String mCreditCopyright, final String bookName, final String productdetailpath, final int ratings, Map factor) {
        // Only a crop-screen intent is offered, carrying the page and credit data that CropImage
        // reads.
        Intent option2 = buildCropIntent(activity,
                currentUri,
                currentloc,
                mCreditTitle,
                mCreditCopyright,
                bookName,
                productdetailpath,
                ratings,
                factor);

        if (option2 != null) {
            // The holder has no label or icon. Collections.singletonList is immutable, while the
            // fallback empty list can be added to.
            return Collections.singletonList(new ShareIntentHolder(option2, null, null));
        }
        return new ArrayList();
    }

    /**
     * The dialog cannot be dismissed by back or outside taps. The optional cancel button has an
     * empty listener, so it only closes the dialog, and a null positive listener does the same.
     */
    private static AlertDialog.Builder buildConfirmDialog(Context context, int messageId, int positiveButtonId, boolean negativeButtonEnable, DialogInterface.OnClickListener positiveListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(messageId);
        if (negativeButtonEnable) {
            builder.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
        }
        builder.setPositiveButton(positiveButtonId, positiveListener);
        builder.setCancelable(false);
        return builder;
    }

    /**
     * Intent生成（クロップ専用）
     */
    private static Intent buildCropIntent(Activity activity, final Uri currentUri, final String currentloc, final String mCreditTitle, final String mCreditCopyright, final String bookName, final String productdetailpath, final int ratings, Map factor) {
        Intent cropIntent = new Intent(activity, CropImage.class);
        // The same Uri is passed both as the data and as EXTRA_OUTPUT.
        cropIntent.setDataAndType(currentUri, "image/*");
        cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, currentUri);
        // Initial crop box proportions of 0.6 for each dimension.
        cropIntent.putExtra("cropDefaultWidthRatio", 0.6F);
        cropIntent.putExtra("cropDefaultHeightRatio", 0.6F);

        if(mCreditTitle != null){
            cropIntent.putExtra("mCreditCopyright", mCreditCopyright);
            cropIntent.putExtra("mCreditTitle", mCreditTitle);
        }

        cropIntent.putExtra("bookName", bookName);
        cropIntent.putExtra("productDetailPath", productdetailpath);

        cropIntent.putExtra("rating", ratings);

        cropIntent.putExtra("currentUuid", currentloc);

        // Each key must hold the cast type: pageScale must be present as a Float, or unboxing
        // throws. omfFlag is parsed with Boolean.valueOf, so only "true" in any letter case gives
        // true and null gives false.
        if(factor != null) {
            cropIntent.putExtra("xhtml", (String[]) factor.get("xhtml"));
            cropIntent.putExtra("pageNum", (int[]) factor.get("pageNum"));
            cropIntent.putExtra("pageScale", ((Float) factor.get("pageScale")).floatValue());
            cropIntent.putExtra("omfFlag", Boolean.valueOf((String)factor.get("omfFlag")));
        }
        return cropIntent;
    }

    /**
     * シェア情報のJSONを生成
     */
    private static JSONObject buildShareJson(String shareType, Map factor) {
        // Every key is written even when its value is missing; JSONObject.NULL keeps the key
        // present with a JSON null.
        JSONObject json = new JSONObject();
        try {
            // key=shareType
            json.put("shareType", shareType != null ? shareType : JSONObject.NULL);
            // key=xhtml
            String[] xhtml = (String[]) factor.get("xhtml");
            if (xhtml != null) {
                JSONArray jsonXhtml = new JSONArray();
                for (String x : xhtml) {
                    jsonXhtml.put(x);
                }
                json.put("xhtml", jsonXhtml);
            } else {
                json.put("xhtml", JSONObject.NULL);
            }
            // key=pageNum (Integer.MIN_VALUEはnullとして扱う)
            int[] pageNum = (int[]) factor.get("pageNum");
            if (pageNum != null) {
                JSONArray jsonPagenum = new JSONArray();
                for (int p : pageNum) {
                    // Integer.MIN_VALUE marks a page with no number, so [12, MIN_VALUE] is written
                    // as [12, null].
                    if (Integer.MIN_VALUE != p) {
                        jsonPagenum.put(p);
                    } else {
                        jsonPagenum.put(JSONObject.NULL);
                    }
                }
                json.put("pageNum", jsonPagenum);
            } else {
                json.put("pageNum", JSONObject.NULL);
            }
            // key=text
            String text = (String) factor.get("text");
            json.put("text", text != null ? text : JSONObject.NULL);
            // key=epubcfi
            String epubcfi = (String) factor.get("epubcfi");
            json.put("epubcfi", epubcfi != null ? epubcfi : JSONObject.NULL);
            // key=postId
            String mPostId = (String) factor.get("postId");
            json.put("postId", mPostId != null ? mPostId : JSONObject.NULL);
        } catch (JSONException ex) {
            KReaderLog.error("JSON Object create failure", ex);
        }

        if (KReaderLog.enabled) {
            KReaderLog.debug(json.toString());
        }
        return json;
    }

    /**
     *  評価を星で表すスターを生成
     */
    private static String buildRatingStars(int rating) {
        StringBuilder builder = new StringBuilder();
        // Always five symbols when the rating is positive: a rating of 3 gives "★★★☆☆", anything
        // above 5 gives five filled stars, and 0 or below gives "".
        if (rating > 0) {
            for (int i = 0; i < 5; i++) {
                if (i < rating) {
                    builder.append("★");
                } else {
                    builder.append("☆");
                }
            }
        } else {
            return "";
        }
        return (new String(builder));
    }

    /**
     * SNSレコード生成
     */
    private static SendRecord buildSnsRecord(Context context, Map factor, String json) {
        SendRecord sendData = new SendRecord();
        // The action, uuid and other values come straight from factor, so missing keys become null
        // fields.
        sendData.action1 = (String) factor.get("action1");
        sendData.action2 = (String) factor.get("action2");
        sendData.action3 = (String) factor.get("action3");
        // The layout mode is stored as its decimal string.
        sendData.member = String.valueOf(LayoutModes.getLayoutMode(context));
        String userAgentSuffix = WebViewManager.getInstance().buildUserAgentSuffix(context);
        // The user agent joins the system http.agent property, the shared delimiter and the
        // WebView suffix.
        sendData.ua = System.getProperty("http.agent") + AppStrings.USER_AGENT_DELIMITER + userAgentSuffix;
        sendData.factor = json;
        sendData.uuid = (String) factor.get("uuid");
        sendData.device = Build.MODEL;
        // The timestamp is taken when the record is built, not when it is eventually sent.
        sendData.at = FormatUtils.formatIsoDateAlt(new Date());
        if (KReaderLog.enabled) {
            KReaderLog.debug(sendData.toString());
        }
        return sendData;
    }

    /**
     * シェアターゲット一覧を取得
     */
    private static List queryShareTargets(Activity activity, String url, String twitterMessage, String normalMessage, Uri sendImagePath) {
        Intent messageIntent = new Intent();
        messageIntent.setAction("android.intent.action.SEND");
        messageIntent.setType("text/plain");
        // Only activities that accept a text/plain SEND with the default category are listed.
        final List<ResolveInfo> activities = activity.getPackageManager().queryIntentActivities(messageIntent, PackageManager.MATCH_DEFAULT_ONLY);

        if (KReaderLog.enabled) {
            String log = "sort before:";
            for (ResolveInfo info : activities) {
                log += info.loadLabel(activity.getPackageManager()).toString() + "、";
            }
            KReaderLog.debug(log);
        }

        List shareTargets = new ArrayList();
        // Sorts in place by display label, so the share dialog lists apps alphabetically in the
        // current locale.
        Collections.sort(activities, new ResolveInfo.DisplayNameComparator(activity.getPackageManager()));

        if (KReaderLog.enabled) {
            KReaderLog.debug("Locale.getDefault() :" + Locale.getDefault().toString());
            String log = "sort after:";
            for (ResolveInfo info : activities) {
                log += info.loadLabel(activity.getPackageManager()).toString() + "、";
            }
            KReaderLog.debug(log);
        }
        for (ResolveInfo info : activities) {
            String packageName = info.activityInfo.packageName;
            String label = info.loadLabel(activity.getPackageManager()).toString();

            // 自アプリは表示しない
            if (activity.getApplicationContext().getPackageName().equals(packageName)) {
                continue;
            }

            Drawable icon = info.activityInfo.applicationInfo.loadIcon(activity.getPackageManager());
            // 明示的にするためIntent作成
            Intent intent = new Intent(messageIntent);
            intent.setPackage(packageName);
            intent.setClassName(packageName, info.activityInfo.name);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            switch (packageName) {
                case "jp.galnorex.kreader.android.epub":
                    continue;
                // This package gets the length-limited message instead of the general one.
                case "com.twitter.android":
                    // Twitter用メッセージ
                    intent.putExtra(Intent.EXTRA_TEXT, twitterMessage);
                    if (sendImagePath != null) {
                        intent.putExtra(Intent.EXTRA_STREAM, sendImagePath);
                        // The read grant lets the receiving app open the FileProvider Uri.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    shareTargets.add(new ShareIntentHolder(intent, label, icon));
                    break;
                case "com.google.android.apps.docs":
                case "com.google.android.apps.maps": {
                    // クリップボードへのコピーは表示しない
                    String name = info.activityInfo.name;
                    if (!EpubTextUtils.isNullOrEmpty(name)) {
                        name = name.toLowerCase();
                    }
                    if (name != null && name.contains("clipboard")) {
                        continue;
                    }
                    intent.putExtra(Intent.EXTRA_TEXT, normalMessage);
                    if (sendImagePath != null) {
                        intent.putExtra(Intent.EXTRA_STREAM, sendImagePath);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    shareTargets.add(new ShareIntentHolder(intent, label, icon));
                    break;
                }
                case "com.facebook.katana":
                    // 画像があれば画像のみ、なければURLのみを送る
                    if (sendImagePath != null) {
                        intent.setType("image/jpeg");
                        intent.putExtra(Intent.EXTRA_STREAM, sendImagePath);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } else {
                        intent.putExtra(Intent.EXTRA_TEXT, url);
                    }
                    shareTargets.add(new ShareIntentHolder(intent, label, icon));
                    break;
                case "com.google.android.apps.plus":
                // Every package not listed above gets the general message and the stream when
                // there is one.
                default:
                    intent.putExtra(Intent.EXTRA_TEXT, normalMessage);
                    if (sendImagePath != null) {
                        intent.putExtra(Intent.EXTRA_STREAM, sendImagePath);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    shareTargets.add(new ShareIntentHolder(intent, label, icon));
                    break;
            }
        }
        return shareTargets;
    }

    private static String formatPostText(Activity activity, String url, String text, int rating, String content, boolean useTwitter) {
        String ratings = buildRatingStars(rating);

        // Template arguments are passed in the order title, stars, content, URL.
        return activity.getString(useTwitter ? R.string.sharepost_text_tw : R.string.sharepost_text, text, ratings, content, url);
    }

    /**
     * つぶやく文言の形式変更
     */
    private static String formatPostMessage(Activity activity, String url, String message, int ratings, boolean useTwitter) {
        String ratingStars = buildRatingStars(ratings);

        // Four templates are chosen by two switches: the continuation screen or not, and short or
        // full. The arguments are message, stars, URL.
        return activity.getString(activity instanceof ContinuationsPurchaseActivity ? useTwitter ? R.string.share_sns_continuation_body_short : R.string.share_sns_continuation_body
                                                                                    : useTwitter ? R.string.share_sns_body_short : R.string.share_sns_body, message, ratingStars, url);
    }

    /**
     * 外部アプリでコンテンツを開く確認ダイアログを表示する
     */
    public static final void openExternalApp(final Context context, final BookInfoSource dataSource) {
        if (dataSource == null) {
            return;
        }

        // Only ShelfBook sources are handled; any other non-null source does nothing.
        if (dataSource instanceof ShelfBook) {
            final ShelfBook sb = (ShelfBook) dataSource;

            String packageName = "";

            // The external type is matched ignoring case, and types other than the two listed
            // leave packageName empty, so the method returns without a dialog.
            if ("Kindle".equalsIgnoreCase(sb.getExternalType())) {
                packageName = "com.amazon.kindle";
            }

            if ("Twitter".equalsIgnoreCase(sb.getExternalType())) {
                packageName = "com.twitter.android";
            }

            if (EpubTextUtils.isNullOrEmpty(packageName)) {
                return;
            }

            ShareHelper.isPackageInstalled(context, packageName);
            final String targetPackage = packageName;
            buildConfirmDialog(context, R.string.open_external_app_message, R.string.open_external_app_open, true, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // Rewrites "Kindle:" to "kindle:" in the external id before it is parsed
                        // as a view Uri.
                        String openExternalId = sb.getExternalId().replace("Kindle:", "kindle:");
                        // 未インストールの場合はURLで開く
                        if (!ShareHelper.isPackageInstalled(context, targetPackage)) {
                            openExternalId = sb.getExternalUrl();
                        }
                        Uri uri = Uri.parse(openExternalId);
                        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        context.startActivity(intent);
                    } catch (final Exception err) {
                        buildConfirmDialog(context, R.string.open_external_app_error_message, R.string.common_ok, false, null).show();
                    }
                }
            }).show();
        }
    }

    private static void postToSns(final Activity activity, final String bookName, final Intent intent, final Uri currentUri, final SendRecord data) {
        // The sync runs for just the shared book.
        List<String> bookList = new ArrayList<>();
        bookList.add(bookName);
        // Each outcome shows its toast, and on the crop screen it also finishes the activity so
        // the user returns to the reader.
        new ReadingPointSyncTask(activity, bookList, new ReadingPointSyncTask.ReadingPointListener() {

            @Override
            public void onSynced(List books) {
                Toast.makeText(activity.getApplicationContext(), R.string.msg_share_posted_message, Toast.LENGTH_SHORT).show();
                if (activity instanceof CropImage) {
                    activity.finish();
                }
            }

            @Override
            public void onUpdated(List books) {
                Toast.makeText(activity.getApplicationContext(), R.string.msg_share_posted_book_update_message, Toast.LENGTH_SHORT).show();
                if (activity instanceof CropImage) {
                    activity.finish();
                }
            }

            @Override
            public void onError(List books) {
                Toast.makeText(activity.getApplicationContext(), R.string.error_conflict_message, Toast.LENGTH_SHORT).show();
                if (activity instanceof CropImage) {
                    activity.finish();
                }
            }

            @Override
            public void onConflict(List books) {
                Toast.makeText(activity.getApplicationContext(), R.string.msg_share_posted_message, Toast.LENGTH_SHORT).show();
                if (activity instanceof CropImage) {
                    activity.finish();
                }
            }

            @Override
            public void onLoginRequired(Activity activity) {
                if (KReaderLog.enabled) {
                    KReaderLog.debug("この本はSNS投稿回数加算しました");
                }
                resendSnsData(activity.getApplicationContext(), data);
                activity.startActivityForResult(intent, 902);
            }

        }).executeOnThreadPool(new Void[0]);
    }

    private static void resendSnsData(Context context, SendRecord record) {
        // Loading empties the stored queue, and the new record is put first so it is sent ahead of
        // older ones.
        final List<SendRecord> recordList = loadSnsReserveData(context);
        recordList.add(0, record);

        new BookSyncTask(context, recordList, new BookSyncTask.SyncCallback() {

            @Override
            public void onCurrent(Context context, SendRecord data) {
                if (KReaderLog.enabled) {
                    KReaderLog.debug("sns reserve data send completed!posted data:" + data.toString());
                }
            }

            @Override
            public void onPending(List<?> pendingRecords) {
                // Records that could not be sent are written back to the store, so they are
                // retried on the next resend.
                saveSnsReserveData(context, pendingRecords);
                if (KReaderLog.enabled) {
                    KReaderLog.debug("sns reserve data send failed!re-send data size:" + (pendingRecords == null ? 0 : pendingRecords.size()));
                }
            }

        }).executeOnThreadPool(new Void[0]);
    }

    private static List loadSnsReserveData(Context context) {
        SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();

        List snsDataList = new ArrayList();
        FailedSendStore store = new FailedSendStore(db);
        // All stored records are read and then the store is cleared, so from here on they exist
        // only in the returned list until saved again.
        SendRecord[] records = store.loadAll();
        int count = records.length;
        for (int i = 0; i < count; i++) {
            SendRecord record = records[i];
            snsDataList.add(record);
        }
        store.clearAll();
        db.close();

        return snsDataList;
    }

    public static ReflectFile getSharePictureFile(Context context) {
        ReflectFile f = new ReflectFile(context.getFilesDir() + AppStrings.PATH_SEPARATOR + "PICTURES");
        // Creates the PICTURES folder when it is missing; a failed mkdir is only logged. The
        // returned share.png path is the same on every call, and the file itself is not created
        // here.
        if (!f.exists() || !f.isDirectory()) {
            if (!f.mkdir()) {
                if (KReaderLog.enabled) {
                    KReaderLog.error("can not create folder:" + f.getAbsolutePath());
                }
            } else {
                if (KReaderLog.enabled) {
                    KReaderLog.debug("create folder:" + f.getAbsolutePath());
                }
            }
        }
        return new ReflectFile(context.getFilesDir() + AppStrings.PATH_SEPARATOR + "PICTURES" + AppStrings.PATH_SEPARATOR + "share.png");
    }

    public static boolean isPackageInstalled(final Context context, final String packageName) {
        // A package counts as installed only if it has a launch intent, so installed apps without
        // a launcher activity report false.
        Intent messageIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        return messageIntent != null;
    }

    public static boolean saveShareBitmap(final Activity activity, final Bitmap mBitmap) {
        boolean mSaveNormalResult = false;

        // A null bitmap returns false without touching the file; otherwise the bitmap is written
        // at quality 100 over the shared share.png.
        if (mBitmap != null) {
            mSaveNormalResult = FileUtil.saveBitmap(mBitmap, ShareHelper.getSharePictureFile(activity.getApplicationContext()).getAbsolutePath(), 100);
        }
        return mSaveNormalResult;
    }

    private static void showSnsNotice(Activity activity) {
        // The activity's class name is passed along with the notice text and theme text.
        Notifier.show(activity, activity.getText(R.string.share_sns_sandbox_notice), activity.getClass().getName(), activity.getText(R.string.alert_sync_theme));
    }

    private static void saveSnsReserveData(Context context, List snsDataList) {
        SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
        FailedSendStore recordStore = new FailedSendStore(db);

        // Each element is cast to SendRecord and appended to the store.
        for (Object o : snsDataList) {
            recordStore.add((SendRecord)o);
        }
        db.close();
    }

    private static void showPostFailedDialog(Activity activity) {
        // A single OK button that only closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(R.string.error_post_failed);
        builder.setPositiveButton(R.string.common_ok, null);
        builder.show();
    }
}
