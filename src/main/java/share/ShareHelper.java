/*
 * Shares a book as plain text through an Android chooser. doShare uses getVersion as the id and
 * getLocalPath as the title, reads the stored rating, builds a link with an affiliate code
 * appended when one is set, and formats text with a star rating. The chooser lists prebuilt
 * Twitter and Facebook intents first and excludes every other app's matching activity. Any
 * exception is swallowed, so failures are silent; shareInBackground runs the same work on a
 * one-off executor thread.
 */
package share;

import app.bookshelf.ui.BookInfoSource;

import app.db.DatabaseHelper;
import app.db.RatingDao;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;

public abstract class ShareHelper {
    /**
     * Lists the default-category activities able to handle the intent, skipping any in this app's
     * package; if three apps including this one match, two components come back.
     */
    private static ComponentName[] queryOtherApps(Context context, Intent intent) {
        String packageName = context.getApplicationContext().getPackageName();
        List<ResolveInfo> queryIntentActivities = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        ArrayList arrayList = new ArrayList();
        Iterator<ResolveInfo> it = queryIntentActivities.iterator();
        while (it.hasNext()) {
            ActivityInfo activityInfo = it.next().activityInfo;
            String otherPackage = activityInfo.packageName;
            String activityName = activityInfo.name;
            if (!packageName.equals(otherPackage)) {
                arrayList.add(new ComponentName(otherPackage, activityName));
            }
        }
        return (ComponentName[]) arrayList.toArray(new ComponentName[0]);
    }

    private static Intent createFacebookIntent(String text) {
        // Targets a fixed activity of the Facebook app and sends only the url, without title or
        // stars.
        ComponentName componentName = new ComponentName("com.facebook.katana", "com.facebook.composer.shareintent.ImplicitShareIntentHandlerDefaultAlias");
        Intent intent = new Intent();
        intent.setComponent(componentName);
        intent.setAction("android.intent.action.SEND");
        intent.putExtra("android.intent.extra.TEXT", text);
        intent.setType("text/plain");
        return intent;
    }

    /**
     * Builds the two app-specific intents placed at the front of the chooser.
     */
    private static Intent[] createShareIntents(Context context, String title, int rating, String url) {
        ArrayList arrayList = new ArrayList();
        arrayList.add(createTwitterIntent(context, title, rating, url));
        arrayList.add(createFacebookIntent(url));
        return (Intent[]) arrayList.toArray(new Intent[0]);
    }

    /**
     * A positive rating always gives five characters, filled stars then empty ones: rating 3 gives
     * ★★★☆☆, and ratings above 5 give five filled stars; zero or negative gives an empty string,
     * since the while body returns on its first pass and acts only as an if.
     */
    private static String buildRatingStars(int rating) {
        StringBuilder sb = new StringBuilder();
        while (rating > 0) {
            for (int star = 0; star < 5; star++) {
                sb.append(star < rating ? "★" : "☆");
            }
            return sb.toString();
        }
        return sb.toString();
    }

    private static String formatShareText(Context context, String title, int rating, String url) {
        // The string resource is formatted with title, stars and url in that order.
        return context.getString(2131756380, title, buildRatingStars(rating), url);
    }

    private static Intent createTwitterIntent(Context context, String title, int rating, String url) {
        ComponentName componentName = new ComponentName("com.twitter.android", "com.twitter.composer.ComposerActivity");
        // Characters kept for the link when there is one
        int urlLength = url.isEmpty() ? 0 : 23;
        Object[] formatArgs = new Object[3];
        formatArgs[0] = title;
        String stars = buildRatingStars(rating);
        formatArgs[1] = stars;
        // With the url left empty, the measured length is the template text plus title and stars;
        // subtracting the title then leaves the fixed part the title must share 140 with.
        formatArgs[2] = "";
        // Shorten the title so that the whole message fits in 140 characters
        int length = 140 - (context.getString(2131756382, formatArgs).length() + urlLength - title.length());
        // Example: if the filled template measures 60 with a 20-character title, the fixed part is
        // 40, so with a url reserving 23 the title may keep 140 - 63 = 77 characters.
        String truncate = EpubTextUtils.truncateWithSuffix(title, length, "");
        String text = context.getString(2131756382, truncate, stars, url);
        Intent intent = new Intent();
        intent.setComponent(componentName);
        intent.setAction("android.intent.action.SEND");
        intent.putExtra("android.intent.extra.TEXT", text);
        intent.setType("text/plain");
        return intent;
    }

    private static void doShare(BookInfoSource bookInfoSource, Context context) {
        // Any exception from lookup, formatting or startActivity is caught and ignored.
        try {
            String uuid = bookInfoSource.getVersion();
            String title = bookInfoSource.getLocalPath(context);
            // Opens the writable database only to read the rating for this uuid.
            int rating = new RatingDao(DatabaseHelper.getInstance(context).getWritableDatabase()).getRating(uuid);
            String url = context.getString(2131756211, uuid);
            String affiliateCode = AppPreferences.getAffiliateCode(context);
            // Example: a url ending in /abc with code X1 becomes /abc?acode=X1.
            if (!EpubTextUtils.isNullOrEmpty(affiliateCode)) {
                url = url + "?acode=" + affiliateCode;
            }
            String formatShareText = formatShareText(context, title, rating, url);
            Intent intent = new Intent();
            intent.setAction("android.intent.action.SEND");
            intent.putExtra("android.intent.extra.TEXT", formatShareText);
            intent.setType("text/plain");
            // A null title leaves the chooser heading to the system default.
            Intent createChooser = Intent.createChooser(intent, null);
            createChooser.putExtra("android.intent.extra.INITIAL_INTENTS", createShareIntents(context, title, rating, url));
            // Excluding every other app's handler leaves the Twitter and Facebook intents, plus
            // any of this app's own handlers, as the choices.
            createChooser.putExtra("android.intent.extra.EXCLUDE_COMPONENTS", queryOtherApps(context, intent));
            context.startActivity(createChooser);
        } catch (Exception unused) {
        }
    }

    public static void share(BookInfoSource bookInfoSource, Context context) {
        doShare(bookInfoSource, context);
    }

    /**
     * Creates a new single-thread executor per call; shutdown right after submitting still lets
     * the task finish, then the thread ends.
     */
    public static void shareInBackground(Context context, BookInfoSource bookInfoSource) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new ShareRunnable(bookInfoSource, context));
        executor.shutdown();
    }
}
