package jp.galnorex.kreader.android.epub.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.format.Time;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import app.bookshelf.ui.BookshelfSortOrder;
import jp.galnorex.kreader.android.epub.bookshelf.BookshelfViewPagerActivity;
import jp.galnorex.kreader.android.epub.books.mybook.BaseBookView;
import jp.galnorex.kreader.android.epub.books.mybook.BookListAdapter;
import app.sync.BookEntry;
import app.subscription.CourseStatusManager;
import jp.galnorex.kreader.android.epub.R;
import util001.framework.init.AppStrings;

/**
 * Holds only static members and, being abstract, cannot be instantiated itself; every static
 * method takes the Context whose getSharedPreferences opens the named file, so any Context of this
 * app reaches the same data.
 */
public abstract class AppPreferences {
    /**
     * Login states are persisted as their integer codes. INITIAL's -1 doubles as the fallback when
     * nothing has been stored, and any code outside -1 to 3 also reads back as INITIAL.
     */
    public enum LoginStatus {
        INITIAL(-1),
        NICO_LOGIN_ONLY(0),
        BW_LOGIN_ONLY(1),
        NICO_BW_LOGIN_ALL(2),
        LOGOUT(3);

        private final int code;

        private LoginStatus(int code) {
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }

        /**
         * Compares the code with each of the four non-initial states in turn and falls back to
         * INITIAL. So -1 and an unknown code such as 7 both map to INITIAL, and bad input never
         * throws.
         */
        public static LoginStatus fromCode(int code) {
            if (NICO_LOGIN_ONLY.getCode() == code) {
                return NICO_LOGIN_ONLY;
            } else if (BW_LOGIN_ONLY.getCode() == code) {
                return BW_LOGIN_ONLY;
            } else if (NICO_BW_LOGIN_ALL.getCode() == code) {
                return NICO_BW_LOGIN_ALL;
            } else if (LOGOUT.getCode() == code) {
                return LOGOUT;
            }

            return INITIAL;
        }
    }

    /**
     * A field ending in Name names a SharedPreferences file and a field ending in Key names an
     * entry within it, though some, such as oldVersionKey, are used as file names. Changing any of
     * these strings leaves values already saved on devices unreachable.
     */
    private static String oldVersionKey = "oldVersion";
    private static String oldVersionNumberKey = "oldVersionNumber";
    /**
     * The file and its key share the same text; they are separate namespaces, so this is not a
     * clash.
     */
    private static String statusbarHeightKey = "statusbarHeight";
    private static String statusbarHeightName = "statusbarHeight";
    private static String tutorialForViewName = "TutorialForView";
    private static String tutorialForViewVisibleKey = "TutorialForViewVisible";
    private static String tutorialForBookshelfName = "TutorialForBookshelf";
    private static String tutorialForBookshelfVisibleKey = "TutorialForBookshelfVisible";
    private static String nonDrmBookListName = "nonDRMBookList";
    private static String firstTransitionNonDrmKey = "firstTransitionNonDRMBookList";
    private static String infoDialogName = "InfoDialog";
    private static String infoDialogDisplayStatusKey = "InfoDialogDisplayStatus";
    private static String bookDownloadDialogName = "BookDownloadDialog";
    private static String bookDownloadDialogVisibleKey = "BookDownloadDialogVisible";
    private static String affiliateCodeName = "AffiliateCode";
    private static String affiliateCodeKey = "AffilicateCode";
    private static String readProgressName = "readProgress";
    private static String readProgressRevisionDateKey = "readProgressRevisionDate";

    /**
     * Returns 0 until setStatusbarHeight has stored a measurement, so a caller cannot tell an
     * unmeasured height from a real zero.
     */
    public static int getStatusbarHeight(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(statusbarHeightName, Context.MODE_PRIVATE);
        return prefs.getInt(statusbarHeightKey, 0);
    }

    /**
     * Writes with commit, which blocks the calling thread until the file is written, and returns
     * whether that write succeeded.
     */
    public static boolean setStatusbarHeight(Context context, int height) {
        SharedPreferences.Editor editor = context.getSharedPreferences(statusbarHeightName, Context.MODE_PRIVATE).edit();
        editor.putInt(statusbarHeightKey, height);
        return editor.commit();
    }

    /**
     * Committed synchronously. The boolean result is commit's success flag, not the visibility
     * that was stored.
     */
    public static boolean setTutorialForViewVisible(Context context, boolean visible) {
        SharedPreferences prefs = context.getSharedPreferences(tutorialForViewName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(tutorialForViewVisibleKey, visible);
        return editor.commit();
    }

    /**
     * Defaults to false, so the view tutorial counts as hidden until true has been stored.
     */
    public static boolean isTutorialForViewVisible(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(tutorialForViewName, Context.MODE_PRIVATE);
        return prefs.getBoolean(tutorialForViewVisibleKey, false);
    }

    /**
     * Same pattern as the view tutorial, in its own file; the result is commit's success flag.
     */
    public static boolean setTutorialForBookshelfVisible(Context context, boolean visible) {
        SharedPreferences prefs = context.getSharedPreferences(tutorialForBookshelfName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(tutorialForBookshelfVisibleKey, visible);
        return editor.commit();
    }

    /**
     * False until a true value has been stored.
     */
    public static boolean isTutorialForBookshelfVisible(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(tutorialForBookshelfName, Context.MODE_PRIVATE);
        return prefs.getBoolean(tutorialForBookshelfVisibleKey, false);
    }

    /**
     * Stores only true, through apply. Nothing in this class writes false to this key or removes
     * it.
     */
    public static void setNonDrmBookListSeen(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(nonDrmBookListName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(firstTransitionNonDrmKey, true);
        editor.apply();
    }

    /**
     * Reads the key that setNonDrmBookListSeen sets. It returns false before that call and true
     * after it.
     */
    public static boolean isFirstTransitionNonDrm(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(nonDrmBookListName, Context.MODE_PRIVATE);
        return prefs.getBoolean(firstTransitionNonDrmKey, false);
    }

    /**
     * Uses literal file and key names instead of fields; isSeriesExpanded must spell both
     * identically to read the value back.
     */
    public static void setSeriesExpand(Context context, boolean bExpand) {
        SharedPreferences prefs = context.getSharedPreferences("finishReadingSetting", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("seriesExpand", bExpand);
        editor.apply();
    }

    /**
     * Series count as expanded until false has been stored.
     */
    public static boolean isSeriesExpanded(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("finishReadingSetting", Context.MODE_PRIVATE);
        return prefs.getBoolean("seriesExpand", true);
    }

    /**
     * Literal file and key names, shared with isBuyMemberFix below.
     */
    public static void setBuyMemberFix(Context context, boolean bFix) {
        SharedPreferences prefs = context.getSharedPreferences("BuyMemberFix", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("BuyMemberFixKey", bFix);
        editor.apply();
    }

    /**
     * Defaults to true when nothing has been stored.
     */
    public static boolean isBuyMemberFix(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("BuyMemberFix", Context.MODE_PRIVATE);
        return prefs.getBoolean("BuyMemberFixKey", true);
    }

    /**
     * Stores the string as given, with no parsing or validation. It shares the myBooksInfo file
     * with the next-URL value, and the result is commit's success flag.
     */
    public static boolean setMyBooksExecDate(Context context, String execDate) {
        SharedPreferences prefs = context.getSharedPreferences("myBooksInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("myBooksExecDate", execDate);
        return editor.commit();
    }

    /**
     * Returns an empty string, not null, when nothing has been stored.
     */
    public static String getMyBooksExecDate(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("myBooksInfo", Context.MODE_PRIVATE);
        return prefs.getString("myBooksExecDate", "");
    }

    /**
     * The rating exec date string is committed as given.
     */
    public static boolean setRatingExecDate(Context context, String execDate) {
        SharedPreferences prefs = context.getSharedPreferences("RatingInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("RatingExecDate", execDate);
        return editor.commit();
    }

    /**
     * Returns an empty string when unset or after clearRatingExecDate.
     */
    public static String getRatingExecDate(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("RatingInfo", Context.MODE_PRIVATE);
        return prefs.getString("RatingExecDate", "");
    }

    /**
     * After this removal getRatingExecDate returns its empty-string fallback again.
     */
    public static void clearRatingExecDate(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences("RatingInfo", Context.MODE_PRIVATE).edit();
        editor.remove("RatingExecDate");
        editor.apply();
    }

    /**
     * Stores its argument under myBooksNestUrl in the same myBooksInfo file as the exec date, and
     * returns commit's result.
     */
    public static boolean setMyBooksNestUrl(Context context, String execDate) {
        SharedPreferences prefs = context.getSharedPreferences("myBooksInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("myBooksNestUrl", execDate);
        return editor.commit();
    }

    /**
     * Returns an empty string when no URL has been stored.
     */
    public static String getMyBooksNestUrl(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("myBooksInfo", Context.MODE_PRIVATE);
        return prefs.getString("myBooksNestUrl", "");
    }

    /**
     * The external-link exec date and next URL share the myExternalLinkProductInfo file.
     */
    public static boolean setMyExternalLinkExecDate(Context context, String execDate) {
        SharedPreferences prefs = context.getSharedPreferences("myExternalLinkProductInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("myExternalLinkProductExecDate", execDate);
        return editor.commit();
    }

    /**
     * Returns an empty string when unset.
     */
    public static String getMyExternalLinkExecDate(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("myExternalLinkProductInfo", Context.MODE_PRIVATE);
        return prefs.getString("myExternalLinkProductExecDate", "");
    }

    /**
     * Stores its argument as the external-link next URL and returns commit's result.
     */
    public static boolean setMyExternalLinkNextUrl(Context context, String execDate) {
        SharedPreferences prefs = context.getSharedPreferences("myExternalLinkProductInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("myExternalLinkProductNextUrl", execDate);
        return editor.commit();
    }

    /**
     * Returns an empty string when unset.
     */
    public static String getMyExternalLinkNextUrl(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("myExternalLinkProductInfo", Context.MODE_PRIVATE);
        return prefs.getString("myExternalLinkProductNextUrl", "");
    }

    /**
     * Decodes the JSON written by setInfoDialogDisplayStatus with Gson. A missing or empty string
     * yields null rather than an empty map.
     */
    public static HashMap getInfoDialogDisplayStatus(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(infoDialogName, Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String dialogMap = prefs.getString(infoDialogDisplayStatusKey, null);
        if (EpubTextUtils.isNullOrEmpty(dialogMap)) {
            return null;
        }
        // Generic types are erased, so new HashMap<String, String>().getClass() is plain HashMap.
        // Gson therefore fills a raw map whose values keep their JSON types, and any JSON number
        // comes back as a Double rather than a String.
        HashMap displayStatusMap = gson.fromJson(dialogMap, new HashMap<String, String>().getClass());
        return displayStatusMap;
    }

    /**
     * Serialises the whole map to one JSON string, replacing any earlier map. It is
     * package-private, so only code in this package updates it. Gson writes a null map as the text
     * null, which the getter decodes back to null.
     */
    static void setInfoDialogDisplayStatus(Context context, HashMap map) {
        SharedPreferences prefs = context.getSharedPreferences(infoDialogName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        Gson gson = new Gson();
        editor.putString(infoDialogDisplayStatusKey, gson.toJson(map));
        editor.apply();
    }

    /**
     * After this removal getInfoDialogDisplayStatus returns null.
     */
    public static void clearInfoDialogDisplayStatus(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(infoDialogName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(infoDialogDisplayStatusKey);
        editor.apply();
    }

    /**
     * The file is named by oldVersionKey and the entry by oldVersionNumberKey. apply updates the
     * in-memory value at once and writes the file later.
     */
    public static void setOldVersionNumber(Context context, String oldVersionNumber) {
        SharedPreferences prefs = context.getSharedPreferences(oldVersionKey, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(oldVersionNumberKey, oldVersionNumber);
        editor.apply();
    }

    /**
     * Returns null when nothing has been stored, which sets the never-recorded case apart from any
     * stored version string.
     */
    public static String getOldVersionNumber(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(oldVersionKey, Context.MODE_PRIVATE);
        return prefs.getString(oldVersionNumberKey, null);
    }

    /**
     * Each icon flag lives in its own file; clearIconVisibility resets all of them together.
     */
    public static void setUnReadingIconVisible(Context context, boolean visible) {
        SharedPreferences prefs = context.getSharedPreferences("unReadingIcon", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("unReadingIconVisible", visible);
        editor.apply();
    }

    /**
     * Shown by default: true until false has been stored.
     */
    public static boolean isUnReadingIconVisible(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("unReadingIcon", Context.MODE_PRIVATE);
        return prefs.getBoolean("unReadingIconVisible", true);
    }

    /**
     * Stored through apply, in its own file.
     */
    public static void setFinishReadingIconVisible(Context context, boolean visible) {
        SharedPreferences prefs = context.getSharedPreferences("finishReadingIcon", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("finishReadingIconVisible", visible);
        editor.apply();
    }

    /**
     * Defaults to true.
     */
    public static boolean isFinishReadingIconVisible(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("finishReadingIcon", Context.MODE_PRIVATE);
        return prefs.getBoolean("finishReadingIconVisible", true);
    }

    /**
     * Stored through apply, in its own file.
     */
    public static void setReadingProgressIconVisible(Context context, boolean visible) {
        SharedPreferences prefs = context.getSharedPreferences("readingProgressIcon", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("readingProgressIconVisible", visible);
        editor.apply();
    }

    /**
     * Defaults to true.
     */
    public static boolean isReadingProgressIconVisible(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("readingProgressIcon", Context.MODE_PRIVATE);
        return prefs.getBoolean("readingProgressIconVisible", true);
    }

    /**
     * Defaults to true and, like the other icon flags, is removed by clearIconVisibility.
     */
    public static boolean isBookmarkIconVisible(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("bookmarkIcon", Context.MODE_PRIVATE);
        return prefs.getBoolean("bookmarkIconVisible", true);
    }

    /**
     * Removes the four icon flags, each from its own file and through its own editor and apply.
     * Afterwards every icon getter returns its default of true.
     */
    public static void clearIconVisibility(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences("unReadingIcon", Context.MODE_PRIVATE).edit();
        editor.remove("unReadingIconVisible");
        editor.apply();
        editor = context.getSharedPreferences("finishReadingIcon", Context.MODE_PRIVATE).edit();
        editor.remove("finishReadingIconVisible");
        editor.apply();
        editor = context.getSharedPreferences("bookmarkIcon", Context.MODE_PRIVATE).edit();
        editor.remove("bookmarkIconVisible");
        editor.apply();
        editor = context.getSharedPreferences("readingProgressIcon", Context.MODE_PRIVATE).edit();
        editor.remove("readingProgressIconVisible");
        editor.apply();
    }

    /**
     * Shares the ignore_bookshelf file with the register flag below.
     */
    public static void setBeenIgnoredBookshelf(Context context, boolean been) {
        SharedPreferences prefs = context.getSharedPreferences("ignore_bookshelf", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("been_ignore_bookshelf", been);
        editor.apply();
    }

    /**
     * The second flag in the ignore_bookshelf file. No getter in this class reads either flag.
     */
    public static void setIfRegisterBookshelf(Context context, boolean if_register) {
        SharedPreferences prefs = context.getSharedPreferences("ignore_bookshelf", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("if_register_2_bookshelf", if_register);
        editor.apply();
    }

    /**
     * Sets both the register flag and the been-ignored flag to true, as two separate applied edits
     * and in that order.
     */
    public static void setIgnoreBookshelfAll(Context context) {
        context.getSharedPreferences("ignore_bookshelf", Context.MODE_PRIVATE).edit();
        setIfRegisterBookshelf(context, true);
        setBeenIgnoredBookshelf(context, true);
    }

    /**
     * Stores the path string as given.
     */
    public static void setOldDirectoryFilePath(Context context, String oldDirectoryFilePath) {
        SharedPreferences prefs = context.getSharedPreferences("oldDirecotyInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("oldDirectoryFilePath", oldDirectoryFilePath);
        editor.apply();
    }

    /**
     * Returns an empty string when no path has been stored.
     */
    public static String getOldDirectoryFilePath(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("oldDirecotyInfo", Context.MODE_PRIVATE);
        return prefs.getString("oldDirectoryFilePath", "");
    }

    /**
     * Uses the file named after the package. That file also holds the display styles, bookshelf
     * order, list state, auto lock, startup index and file path.
     */
    public static void setBookListAddDialogType(Context context, boolean flag) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("BookListAddDialogType", flag);
        editor.apply();
    }

    /**
     * Defaults to true.
     */
    public static boolean isBookListAddDialogType(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        return prefs.getBoolean("BookListAddDialogType", true);
    }

    /**
     * After removal isBookListAddDialogType returns its default of true.
     */
    public static void clearBookListAddDialogType(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("BookListAddDialogType");
        editor.apply();
    }

    /**
     * Stored in the package-named file.
     */
    public static void setCopyDialogType(Context context, boolean flag) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("CopyDialogType", flag);
        editor.apply();
    }

    /**
     * Defaults to true.
     */
    public static boolean isCopyDialogType(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        return prefs.getBoolean("CopyDialogType", true);
    }

    /**
     * After removal isCopyDialogType returns its default of true.
     */
    public static void clearCopyDialogType(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("CopyDialogType");
        editor.apply();
    }

    /**
     * Stores the style as a string; callers pass an enum name and convert it back themselves.
     */
    public static void setAddActivityDisplayType(Context context, String style) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("AddActivityDisplayType", style);
        editor.apply();
    }

    /**
     * Stores the size as a string in the package-named file.
     */
    public static void setMyBookDisplaySize(Context context, String style) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("MyBookDisplaySize", style);
        editor.apply();
    }

    /**
     * Returns the stored string, or TILE_COVER's toString() when nothing has been stored.
     */
    public static String getAddActivityDisplayType(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        return prefs.getString("AddActivityDisplayType",
                BookListAdapter.DisplayStyle.TILE_COVER.toString());
    }

    /**
     * Returns the stored string, or the LAGER size's toString() when nothing has been stored.
     */
    public static String getMyBookDisplaySize(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);

        return prefs.getString("MyBookDisplaySize",
                BaseBookView.ViewSize.LAGER.toString());
    }

    /**
     * After removal the getter returns the TILE_COVER fallback.
     */
    public static void clearAddActivityDisplayType(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("AddActivityDisplayType");
        editor.apply();
    }

    /**
     * After removal the getter returns the LAGER fallback.
     */
    public static void clearMyBookDisplaySize(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit();
        editor.remove("MyBookDisplaySize");
        editor.apply();
    }

    /**
     * Returns an empty string when no path is stored in the package-named file.
     */
    public static String getFilePath(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        return prefs.getString("filePath", "");
    }

    /**
     * Removes only bsdb_orderBy; clearBookshelfOrder removes it together with orderBy.
     */
    public static void clearBookshelfOrderBsdb(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("bsdb_orderBy");
        editor.apply();
    }

    /**
     * Both order keys are removed in one apply.
     */
    public static void clearBookshelfOrder(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("orderBy");
        editor.remove("bsdb_orderBy");
        editor.apply();
    }

    /**
     * Removes the four list-state entries together in one apply: the position, the selected
     * labels, the search word and the condition map. clearSearchWord removes only the search word.
     */
    public static void clearBookListState(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("MyBookListActivityPosition");
        editor.remove("selectLabelList");
        editor.remove("editString");
        editor.remove("conditionMap");
        editor.apply();
    }

    /**
     * Works on the default SharedPreferences obtained through the application context. That file
     * is the package name followed by _preferences, not the package-named file used elsewhere
     * here, so these page keys are not touched by the other clear methods.
     */
    public static void clearCurrentBookshelfPage(Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
                .edit();
        editor.remove("CurrentBookshelfPageIndex");
        editor.remove("CurrentBookshelfPageId");
        editor.apply();
    }

    /**
     * Removes the default skin id from its own literal-named file.
     */
    public static void clearDefaultBookshelfSkin(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences("galnoRexBookshelfSettingSkin", Context.MODE_PRIVATE).edit();
        editor.remove("default_bookshelf_skin_id");
        editor.apply();
    }

    /**
     * Stored in the package-named file.
     */
    public static void setAutoLockScreen(Context context, boolean isAutoLock) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("AutoLockScreen", isAutoLock);
        editor.apply();
    }

    /**
     * The fallback depends on the build: false when BuildVariant.isThBuild() is true and true
     * otherwise. A stored value wins in either case.
     */
    public static boolean isAutoLockScreen(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        if(BuildVariant.isThBuild()){
            return prefs.getBoolean("AutoLockScreen", false);
        }
        return prefs.getBoolean("AutoLockScreen", true);
    }

    /**
     * Defaults to false; the file and the key share the name nonDrmSort.
     */
    public static boolean isNonDrmSort(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("nonDrmSort", Context.MODE_PRIVATE);
        return prefs.getBoolean("nonDrmSort", false);
    }

    /**
     * Stored through apply.
     */
    public static void setNonDrmSort(Context context, boolean isNonDrm) {
        SharedPreferences prefs = context.getSharedPreferences("nonDrmSort", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("nonDrmSort", isNonDrm);
        editor.apply();
    }


    /**
     * The dialog flag lives in its own file, apart from the storage choice.
     */
    public static void setBookDownloadDialogVisible(Context context, boolean visible) {
        SharedPreferences prefs = context.getSharedPreferences(bookDownloadDialogName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(bookDownloadDialogVisibleKey, visible);
        editor.apply();
    }

    /**
     * Defaults to true, so the download dialog counts as visible until false has been stored.
     */
    public static boolean isBookDownloadDialogVisible(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(bookDownloadDialogName, Context.MODE_PRIVATE);
        return prefs.getBoolean(bookDownloadDialogVisibleKey, true);
    }

	/**
	 * Resets two things: the dialog-visible flag, and the chosen download storage in its own file.
	 * Afterwards isBookDownloadDialogVisible returns true and getBookDownloadStorage returns 0.
	 */
	public static void clearBookDownloadDialog(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(bookDownloadDialogName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove(bookDownloadDialogVisibleKey);
		editor.apply();

        // bookDownloadStorageName and its key are declared further down. Static initialisation has
        // finished before any method runs, so the order of declaration does not matter here.
        prefs = context.getSharedPreferences(bookDownloadStorageName, Context.MODE_PRIVATE);
		editor = prefs.edit();
		editor.remove(bookDownloadStorageKey);
		editor.apply();
	}

    /**
     * Stamps the current time. Time.setToNow fills the fields in the local zone, normalize(true)
     * returns them as epoch milliseconds, and that value is committed synchronously.
     */
    public static boolean setReadProgressRevisionDate(Context context) {
        Time time = new Time();
        time.setToNow();
        SharedPreferences.Editor editor = context.getSharedPreferences(readProgressName, Context.MODE_PRIVATE).edit();
        editor.putLong(readProgressRevisionDateKey, time.normalize(true));
        return editor.commit();
    }

    /**
     * Converts the stored milliseconds back to an RFC 3339 string with format3339(false), which
     * includes the time of day. With nothing stored, the fallback 0 formats the epoch instant
     * instead of giving null or an empty string.
     */
    public static String getReadProgressRevisionDate(Context context) {
        Time time = new Time();
        time.set(context.getSharedPreferences(readProgressName, Context.MODE_PRIVATE).getLong(readProgressRevisionDateKey, 0L));
        return time.format3339(false);
    }

    /**
     * After removal the getter formats the epoch instant from the fallback 0.
     */
    public static void clearReadProgressRevisionDate(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(readProgressName, Context.MODE_PRIVATE).edit();
        editor.remove(readProgressRevisionDateKey);
        editor.apply();
    }

    /**
     * The message count has its own file and key.
     */
    private static String storeMessageCountName = "storeMessageCount";
    private static String messageCountKey = "messageCount";
    /**
     * Stores the count as given; nothing here checks for negative values.
     */
    public static void setMessageCount(Context context, int count) {
        SharedPreferences prefs = context.getSharedPreferences(storeMessageCountName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(messageCountKey, count);
        editor.apply();
    }

    /**
     * After removal getMessageCount returns 0.
     */
    public static void clearMessageCount(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(storeMessageCountName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(messageCountKey);
        editor.apply();
    }

    /**
     * Returns 0 when unset, the same as a stored zero.
     */
    public static int getMessageCount(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(storeMessageCountName, Context.MODE_PRIVATE);
        return prefs.getInt(messageCountKey, 0);
    }

    /**
     * One file holds three values: a session id, a remember-me value and a portal cookie string.
     * The first two are cleared together; the portal string is cleared separately.
     */
    private static String nicoCookiesName = "nameNicoCookies";
    private static String nicoJsessionIdKey = "keyNicoCookieJsessionId";
    private static String nicoRememberMeKey = "keyNicoCookieRememberMe";
    private static String portalCookiesKey = "keyPortalCookies";
    /**
     * True only when a non-empty session id is stored; a missing id and an empty one both count as
     * absent.
     */
    public static boolean hasNicoJsessionId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(nicoCookiesName, Context.MODE_PRIVATE);
        String jsessionId = prefs.getString(nicoJsessionIdKey, null);
        if (EpubTextUtils.isNullOrEmpty(jsessionId)) {
            return false;
        }

        return true;
    }

    /**
     * A null argument removes the entry, because Editor.putString treats null like remove.
     */
    public static void setNicoJsessionId(Context context, String jsessionId) {
        SharedPreferences prefs = context.getSharedPreferences(nicoCookiesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(nicoJsessionIdKey, jsessionId);

        editor.apply();
    }

    /**
     * Stored through apply; a null value removes the entry in the same way.
     */
    public static void setNicoRememberMe(Context context, String rememberMe) {
        SharedPreferences prefs = context.getSharedPreferences(nicoCookiesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(nicoRememberMeKey, rememberMe);

        editor.apply();
    }

    /**
     * The portal cookie string is kept apart from the two values returned by getNicoCookiesMap.
     */
    public static void setPortalCookies(Context context, String portalCookies) {
        SharedPreferences prefs = context.getSharedPreferences(nicoCookiesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(portalCookiesKey, portalCookies);

        editor.apply();
    }

    /**
     * Builds a new map on each call with exactly two entries, JSESSIONID and
     * PORTAL_REMEMBER_ME_COOKIE. Each falls back to an empty string, so callers always find both
     * keys. The portal cookie string is not included.
     */
    public static HashMap getNicoCookiesMap(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(nicoCookiesName, Context.MODE_PRIVATE);
        HashMap<String, String> cookiesMap = new HashMap<String, String>();
        cookiesMap.put("JSESSIONID", prefs.getString(nicoJsessionIdKey, ""));
        cookiesMap.put("PORTAL_REMEMBER_ME_COOKIE", prefs.getString(nicoRememberMeKey, ""));
        return cookiesMap;
    }

    /**
     * Removes the session id and the remember-me value but leaves the portal cookie string;
     * clearPortalCookies removes that one.
     */
    public static void clearNicoCookies(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(nicoCookiesName, Context.MODE_PRIVATE).edit();
        editor.remove(nicoJsessionIdKey);
        editor.remove(nicoRememberMeKey);
        editor.apply();
    }

    /**
     * Only the portal cookie string is removed.
     */
    public static void clearPortalCookies(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(nicoCookiesName, Context.MODE_PRIVATE).edit();
        editor.remove(portalCookiesKey);
        editor.apply();
    }

    /**
     * Returns an empty string when unset.
     */
    public static String getPortalCookies(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(nicoCookiesName, Context.MODE_PRIVATE);
        return prefs.getString(portalCookiesKey, "");
    }


    /**
     * memberIdKey is used in two different files, named by the two Name fields above, so the two
     * member ids never overwrite each other.
     */
    private static String memberIdName = "MemberID";
    private static String nicoBwMemberIdName = "NicoBwMemberID";
    private static String memberIdKey = "memberId";
    private static String memberIdStatusKey = "memberIdStatus";

    /**
     * Stored through apply.
     */
    public static void setMemberId(Context context, int memberId) {
        SharedPreferences.Editor editor = context.getSharedPreferences(memberIdName, Context.MODE_PRIVATE).edit();
        editor.putInt(memberIdKey, memberId);
        editor.apply();
    }

    /**
     * Returns -1 when no id has been stored.
     */
    public static int getMemberId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(memberIdName, Context.MODE_PRIVATE);
        return prefs.getInt(memberIdKey, -1);
    }

    /**
     * Removes only the id in the first file; the id and status in the second file stay.
     */
    public static void clearMemberId(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(memberIdName, Context.MODE_PRIVATE).edit();
        editor.remove(memberIdKey);
        editor.apply();
    }

    /**
     * Writes memberIdKey in the second file, independent of setMemberId.
     */
    public static void setNicoBwMemberId(Context context, int memberId) {
        SharedPreferences prefs = context.getSharedPreferences(nicoBwMemberIdName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(memberIdKey, memberId);
        editor.apply();
    }

    /**
     * The status flag shares the second file with the second member id.
     */
    public static void setMemberIdStatus(Context context, boolean status) {
        SharedPreferences prefs = context.getSharedPreferences(nicoBwMemberIdName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(memberIdStatusKey, status);
        editor.apply();
    }

    /**
     * Defaults to true.
     */
    public static boolean isMemberIdStatus(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(nicoBwMemberIdName, Context.MODE_PRIVATE);
        return prefs.getBoolean(memberIdStatusKey, true);
    }

    /**
     * Returns -1 when unset.
     */
    public static int getNicoBwMemberId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(nicoBwMemberIdName, Context.MODE_PRIVATE);
        return prefs.getInt(memberIdKey, -1);
    }

    /**
     * Removes only the status code. Afterwards getLoginStatus returns INITIAL and
     * hasLoggedInBefore returns false, while the login-updated flag in the same file stays.
     */
    public static void clearNicoBwLoginStatus(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(nicoBwLoginStatusName,
                Context.MODE_PRIVATE).edit();
        editor.remove(nicoBwLoginStatusKey);
        editor.apply();
    }

    /**
     * The status code and the login-updated flag share one file.
     */
    private static String nicoBwLoginStatusName = "nameNicoBwLoginStatus";
    private static String nicoBwLoginStatusKey = "keyNicoBwLoginStatus";
    private static String nicoBwLoginUpdatedKey = "keyNicoBwLoginUpdated";
    /**
     * Stores the enum's integer code, not its name, and commits synchronously. Renaming constants
     * keeps saved states readable, but changing a code would misread them; a null status throws
     * NullPointerException at getCode.
     */
    public static boolean setLoginStatus(Context context, LoginStatus status) {
        SharedPreferences prefs = context.getSharedPreferences(nicoBwLoginStatusName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(nicoBwLoginStatusKey, status.getCode());
        return editor.commit();
    }

    /**
     * Falls back to INITIAL's code -1 and decodes through fromCode, so an unknown stored number
     * such as 9 also reads as INITIAL.
     */
    public static LoginStatus getLoginStatus(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(nicoBwLoginStatusName, Context.MODE_PRIVATE);
        return LoginStatus.fromCode(prefs.getInt(nicoBwLoginStatusKey, LoginStatus.INITIAL.getCode()));
    }

    /**
     * The force flag is stored under app_bals_force in the bals_force file, whose name and key
     * fields are declared further down.
     */
    public static void setBalsForce(Context context, boolean balsForce) {
        SharedPreferences prefs = context.getSharedPreferences(balsForceName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(balsForceKey, balsForce);
        editor.apply();
    }

    /**
     * Defaults to false.
     */
    public static boolean isBalsForce(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(balsForceName, Context.MODE_PRIVATE);
        return prefs.getBoolean(balsForceKey, false);
    }

    /**
     * Marks a version as seen by storing a key built from the file name and the code. For example,
     * code 412 gives the key bals_force412 with the value "412"; only the key's presence matters.
     */
    public static void setBalsForceVersion(Context context, int versionCode) {
        SharedPreferences prefs = context.getSharedPreferences(balsForceName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(balsForceName + versionCode, String.valueOf(versionCode));
        editor.apply();
    }

    /**
     * True when the key for this code exists, whatever its value.
     */
    public static boolean hasBalsForceVersion(Context context, int versionCode) {
        SharedPreferences prefs = context.getSharedPreferences(balsForceName, Context.MODE_PRIVATE);
        return prefs.contains(balsForceName + versionCode);
    }

    /**
     * The updated flag shares the login status file.
     */
    public static void setNicoBwLoginUpdated(Context context, boolean updated) {
        SharedPreferences prefs = context.getSharedPreferences(nicoBwLoginStatusName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(nicoBwLoginUpdatedKey, updated);
        editor.apply();
    }

    /**
     * Defaults to true.
     */
    public static boolean isNicoBwLoginUpdated(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(nicoBwLoginStatusName, Context.MODE_PRIVATE);
        return prefs.getBoolean(nicoBwLoginUpdatedKey, true);
    }

    /**
     * Per-product keys are built as prefix + productId + "_" + type name. The four rename prefixes
     * below have no trailing underscore and are combined with the stored uuid value instead of the
     * product id.
     */
    private static String downloadErrorReportName = "DownloadErrorReport";
    private static String downloadErrorUuidPrefix = "DownloadErrorUuid_";
    private static String downloadErrorTypePrefix = "DownloadErrorType_";
    private static String downloadErrorTracePrefix = "DownloadErrorTrace_";
    private static String downloadErrorCodePrefix = "DownloadErrorCode_";
    private static String downloadErrorStoragePrefix = "DownloadErrorStorage_";
    private static String downloadErrorNetworkPrefix = "DownloadErrorNetwork_";
    private static String downloadErrorSdcardMountPrefix = "DownloadErrorSdcardMount_";
    private static String downloadErrorTargetDirPrefix = "DownloadErrorTargetDir_";
    private static String downloadErrorSrcFilePathPrefix = "DownloadErrorSrcFilePath";
    private static String downloadErrorTargetFilePathPrefix = "DownloadErrorTargetFilePath";
    private static String downloadErrorSrcFileSizePrefix = "DownloadErrorSrcFileSize";
    private static String downloadErrorTargetFileSizePrefix = "DownloadErrorTargetFileSize";

    /**
     * The last-send time lives in the same file as the reports, so clearDownloadErrorReport wipes
     * it too.
     */
    private static String lastErrorReportSendTimeKey = "LastErrorReportSendTime";
    /**
     * Always false when BuildVariant.isTwBuild() is true. Otherwise true when this product and
     * type's uuid entry is non-empty, which is the entry setDownloadErrorReport fills with the
     * product id.
     */
    public static boolean hasDownloadError(Context context, String productId, BookEntry.ProductType productType) {
        if (BuildVariant.isTwBuild()) return false;
        String productTypeName = ErrorReport.productTypeName(productType);
        SharedPreferences prefs = context.getSharedPreferences(downloadErrorReportName, Context.MODE_PRIVATE);
        String uuid = prefs.getString(downloadErrorUuidPrefix + productId + "_" + productTypeName, null);
        return !EpubTextUtils.isNullOrEmpty(uuid);
    }

    /**
     * Does nothing unless BuildVariant.isBwBuild() is true. Stores one report per product id and
     * type, overwriting any earlier report for that pair. The Uuid entry holds the product id,
     * Trace holds the uuid argument, Code holds errorType and Storage holds errorCode, and the
     * getter reads them back under those same keys.
     */
    static void setDownloadErrorReport(Context context, String productId, BookEntry.ProductType productType,
                                       String uuid, String errorType, String errorCode,
                                       boolean isNetworking, String mountError,
                                       String targetDir, BookType errorReportProductType) {
        if (!BuildVariant.isBwBuild()) return;

        String productTypeName = ErrorReport.productTypeName(productType);
        String bookType = productTypeName;
        // For normal books the stored type gets ErrorReport.getDownloadType appended, so it can
        // differ from the type name used in the keys; other product types store the type name
        // alone.
        if (BookEntry.ProductType.PRODUCT_NORMAL_BOOK == productType) {
            bookType += ErrorReport.getDownloadType(context, productId);
        }
        // All eight entries are staged on one editor and written by the single apply below.
        SharedPreferences.Editor editor = context.getSharedPreferences(downloadErrorReportName, Context.MODE_PRIVATE).edit();
        editor.putString(downloadErrorUuidPrefix + productId + "_" + productTypeName, productId);
        editor.putString(downloadErrorTypePrefix + productId + "_" + productTypeName, bookType);
        editor.putString(downloadErrorTracePrefix + productId + "_" + productTypeName, uuid);
        editor.putString(downloadErrorCodePrefix + productId + "_" + productTypeName, errorType);
        editor.putString(downloadErrorStoragePrefix + productId + "_" + productTypeName, errorCode);
        editor.putBoolean(downloadErrorNetworkPrefix + productId + "_" + productTypeName, isNetworking);
        editor.putString(downloadErrorSdcardMountPrefix + productId + "_" + productTypeName, mountError);
        editor.putString(downloadErrorTargetDirPrefix + productId + "_" + productTypeName, targetDir);
        editor.apply();
    }

    /**
     * Reads the report back into a map keyed by the log field names. A missing string entry comes
     * back as a null value while its key is still present, and the network flag falls back to
     * "true".
     */
    public static HashMap getDownloadErrorReport(Context context, String productId, BookEntry.ProductType productType) {
        String productTypeName = ErrorReport.productTypeName(productType);
        SharedPreferences prefs = context.getSharedPreferences(downloadErrorReportName, Context.MODE_PRIVATE);
        final String bookUuid = prefs.getString(downloadErrorUuidPrefix + productId + "_" + productTypeName, null);
        final String bookType = prefs.getString(downloadErrorTypePrefix + productId + "_" + productTypeName, null);
        final String status = prefs.getString(downloadErrorCodePrefix + productId + "_" + productTypeName, null);
        final String saveStorage = prefs.getString(downloadErrorStoragePrefix + productId + "_" + productTypeName, null);
        final String networkOnline = String.valueOf(prefs.getBoolean(downloadErrorNetworkPrefix + productId + "_" + productTypeName, true));
        final String targetDir = prefs.getString(downloadErrorTargetDirPrefix + productId + "_" + productTypeName, null);
        final String logText = prefs.getString(downloadErrorTracePrefix + productId + "_" + productTypeName, null);
        // The rename entries are looked up with the stored uuid value, bookUuid. When that is
        // null, string concatenation puts the text null into the key.
        final String srcFilePath = prefs.getString(downloadErrorSrcFilePathPrefix + bookUuid + "_" + productTypeName, null);
        final String targetFilePath = prefs.getString(downloadErrorTargetFilePathPrefix + bookUuid + "_" + productTypeName, null);
        final String srcFileSize = prefs.getString(downloadErrorSrcFileSizePrefix + bookUuid + "_" + productTypeName, null);
        final String targetFileSize = prefs.getString(downloadErrorTargetFileSizePrefix + bookUuid + "_" + productTypeName, null);

        // Double-brace initialisation: an anonymous LinkedHashMap subclass whose instance
        // initialiser adds the six fixed entries in insertion order. The enclosing method is
        // static, so the subclass captures only the final locals.
        HashMap<String, String> hashMap = new LinkedHashMap<String, String>(){{
            put("R_LOG_BookUUID", bookUuid);
            put("R_LOG_BookType", bookType);
            put("R_LOG_Status", status);
            put("R_LOG_NetworkOnline", networkOnline);
            put("R_LOG_SaveStorage", saveStorage);
            put("readerLogText", logText);
        }};
        // The four rename entries are added as a group, gated only on a non-empty source file
        // size; the other three values can still be null.
        if (!EpubTextUtils.isNullOrEmpty(srcFileSize)) {
            hashMap.put("R_LOG_RenameSrcFilePath", srcFilePath);
            hashMap.put("R_LOG_RenameTargetFilePath", targetFilePath);
            hashMap.put("R_LOG_RenameSrcFileSize", srcFileSize);
            hashMap.put("R_LOG_RenameTargetFileSize", targetFileSize);
        }
        // The mkdirs target is included only when a non-empty directory was recorded.
        if (!EpubTextUtils.isNullOrEmpty(targetDir)) {
            hashMap.put("R_LOG_mkdirsTarget", targetDir);
        }
        return hashMap;
    }

    /**
     * Removes the uuid, type, trace and code entries, which is enough for hasDownloadError to
     * return false. The storage, network, mount and target-dir entries stay until
     * clearDownloadErrorReport empties the file.
     */
    public static void clearDownloadError(Context context, String productId, BookEntry.ProductType productType) {
        String productTypeName = ErrorReport.productTypeName(productType);
        SharedPreferences.Editor editor = context.getSharedPreferences(downloadErrorReportName, Context.MODE_PRIVATE).edit();
        editor.remove(downloadErrorUuidPrefix + productId + "_" + productTypeName);
        editor.remove(downloadErrorTypePrefix + productId + "_" + productTypeName);
        editor.remove(downloadErrorTracePrefix + productId + "_" + productTypeName);
        editor.remove(downloadErrorCodePrefix + productId + "_" + productTypeName);
        editor.apply();
    }

    /**
     * Stores the wall-clock time in epoch milliseconds.
     */
    public static void setLastErrorReportSendTime(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(downloadErrorReportName, Context.MODE_PRIVATE).edit();
        editor.putLong(lastErrorReportSendTimeKey, System.currentTimeMillis());
        editor.apply();
    }

    /**
     * Returns 0 when no report has been sent or after the file was cleared.
     */
    public static long getLastErrorReportSendTime(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(downloadErrorReportName, Context.MODE_PRIVATE);
        return prefs.getLong(lastErrorReportSendTimeKey, 0L);
    }

    /**
     * Clears the whole DownloadErrorReport file: every product's entries and the last-send time,
     * which then reads as 0.
     */
    public static void clearDownloadErrorReport(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(downloadErrorReportName, Context.MODE_PRIVATE).edit();
        editor.clear().apply();
    }


    /**
     * The file and the key share the same name.
     */
    private static String readingTimeSyncName = "ReadingTimeSync";
    private static String readingTimeSyncKey = "ReadingTimeSync";

    /**
     * Stored through apply.
     */
    public static void setReadingTimeSync(Context context, boolean allow) {
        SharedPreferences prefs = context.getSharedPreferences(readingTimeSyncName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(readingTimeSyncKey, allow);
        editor.apply();
    }

    /**
     * Defaults to false, so sync counts as off until true has been stored.
     */
    public static boolean isReadingTimeSync(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(readingTimeSyncName, Context.MODE_PRIVATE);
        return prefs.getBoolean(readingTimeSyncKey, false);
    }

    /**
     * Package-private; after removal the getter returns false.
     */
    static void clearReadingTimeSync(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(readingTimeSyncName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(readingTimeSyncKey);
        editor.apply();
    }

    /**
     * The auto-assign flag has its own file, with the key enabled.
     */
    private static String kadokawaAutoAssignName = "KadokawaSubscriptionBookshelfAutoAssign";
    private static String kadokawaAutoAssignEnabledKey = "enabled";

    /**
     * Committed synchronously; the result is commit's success flag.
     */
    public static boolean setKadokawaAutoAssignEnabled(Context context, boolean enabled) {
        SharedPreferences.Editor editor = context.getSharedPreferences(kadokawaAutoAssignName, Context.MODE_PRIVATE).edit();
        editor.putBoolean(kadokawaAutoAssignEnabledKey, enabled);
        return editor.commit();
    }

    /**
     * Returns false on builds where BuildVariant.isBwBuild() is false, whatever was stored. On
     * those builds the default is true.
     */
    public static boolean isKadokawaAutoAssignEnabled(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(kadokawaAutoAssignName, Context.MODE_PRIVATE);
        if (BuildVariant.isBwBuild()) {
            return prefs.getBoolean(kadokawaAutoAssignEnabledKey, true);
        }
        return false;
    }

    /**
     * These keys reuse the text enabled, but in a different file from the auto-assign flag, so the
     * values stay apart.
     */
    private static String invalidBookshelfEnabledKey = "enabled";
    private static String invalidBookshelfCleaningKey = "cleaning";
    private static String kadokawaInvalidBookshelfName = "KadokawaSubscriptionInvalidBookshelfEnrty";

    /**
     * Stored through apply.
     */
    public static void setInvalidBookshelfEnabled(Context context, boolean enabled) {
        SharedPreferences.Editor editor = context.getSharedPreferences(kadokawaInvalidBookshelfName, Context.MODE_PRIVATE).edit();
        editor.putBoolean(invalidBookshelfEnabledKey, enabled);
        editor.apply();
    }

    /**
     * Defaults to false.
     */
    public static boolean isInvalidBookshelfEnabled(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(kadokawaInvalidBookshelfName, Context.MODE_PRIVATE);
        return prefs.getBoolean(invalidBookshelfEnabledKey, false);
    }

    /**
     * The cleaning flag shares the same file.
     */
    public static void setInvalidBookshelfCleaning(Context context, boolean cleaning) {
        SharedPreferences.Editor editor = context.getSharedPreferences(kadokawaInvalidBookshelfName, Context.MODE_PRIVATE).edit();
        editor.putBoolean(invalidBookshelfCleaningKey, cleaning);
        editor.apply();
    }

    /**
     * Defaults to false.
     */
    public static boolean isInvalidBookshelfCleaning(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(kadokawaInvalidBookshelfName, Context.MODE_PRIVATE);
        return prefs.getBoolean(invalidBookshelfCleaningKey, false);
    }

    private static String bookShelfDisplayCoverName = "bookShelfDisplayCover";
    private static String bookShelfDisplayCoverVisibleKey = "bookShelfDisplayCoverVisible";

    /**
     * putInt unboxes the Integer argument, so null throws NullPointerException; the write is
     * committed synchronously.
     */
    public static boolean setBookshelfDisplayCoverVisible(Context context, Integer isBookshelfDisplayCover) {
        SharedPreferences.Editor editor = context.getSharedPreferences(bookShelfDisplayCoverName, Context.MODE_PRIVATE).edit();
        editor.putInt(bookShelfDisplayCoverVisibleKey, isBookshelfDisplayCover);
        return editor.commit();
    }

    /**
     * Defaults to 1 and is returned boxed.
     */
    public static Integer getBookshelfDisplayCoverVisible(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(bookShelfDisplayCoverName, Context.MODE_PRIVATE);
        return prefs.getInt(bookShelfDisplayCoverVisibleKey, 1);
    }

    /**
     * After removal the getter returns 1.
     */
    public static void clearBookshelfDisplayCoverVisible(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(bookShelfDisplayCoverName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(bookShelfDisplayCoverVisibleKey);
        editor.apply();
    }

    private static String kadokawaSubscriptionEntryName = "KadokawaSubscriptionEnrty";
    private static String kadokawaSubscriptionEntryEnabledKey = "enabled";
    /**
     * The entry flag uses the key enabled in its own file.
     */
    public static void setKadokawaSubscriptionEntryEnabled(Context context, boolean enabled) {
        SharedPreferences.Editor editor = context.getSharedPreferences(kadokawaSubscriptionEntryName, Context.MODE_PRIVATE).edit();
        editor.putBoolean(kadokawaSubscriptionEntryEnabledKey, enabled);
        editor.apply();
    }

    /**
     * Defaults to false.
     */
    public static boolean isKadokawaSubscriptionEntryEnabled(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(kadokawaSubscriptionEntryName, Context.MODE_PRIVATE);
        return prefs.getBoolean(kadokawaSubscriptionEntryEnabledKey, false);
    }

    private static String bookDownloadStorageName = "BookDownloadStorage";
    private static String bookDownloadStorageKey = "BookDownloadStorage";

    /**
     * Stores the storage type as a plain int; clearBookDownloadDialog also removes it.
     */
    public static void setBookDownloadStorage(Context context, int storageType) {
        SharedPreferences prefs = context.getSharedPreferences(bookDownloadStorageName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(bookDownloadStorageKey, storageType);
        editor.apply();
    }

    /**
     * Returns 0 when unset or after clearBookDownloadDialog.
     */
    public static int getBookDownloadStorage(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(bookDownloadStorageName, Context.MODE_PRIVATE);
        return prefs.getInt(bookDownloadStorageKey, 0);
    }

    private static String reservationDownloadName = "reservationDownload";
    private static String reservationCheckKey = "check";

    /**
     * The check flag and the reservation member share the reservationDownload file.
     */
    public static void setReservationCheck(Context context, boolean flag) {
        SharedPreferences prefs = context.getSharedPreferences(reservationDownloadName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(reservationCheckKey,flag);
        editor.apply();
    }

    /**
     * Defaults to false.
     */
    public static boolean isReservationCheck(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(reservationDownloadName, Context.MODE_PRIVATE);
        return prefs.getBoolean(reservationCheckKey, false);
    }

    /**
     * Removes only the check flag; the stored member stays until clearReservationMember.
     */
    public static void clearReservationDownload(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(reservationDownloadName, Context.MODE_PRIVATE).edit();
        editor.remove(reservationCheckKey);
        editor.apply();
    }

    private static String reservationMemberKey = "member";
    /**
     * Stored through apply.
     */
    public static void setReservationMember(Context context, int member) {
        SharedPreferences prefs = context.getSharedPreferences(reservationDownloadName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(reservationMemberKey,member);
        editor.apply();
    }

    /**
     * Returns -1 when unset.
     */
    public static int getReservationMember(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(reservationDownloadName, Context.MODE_PRIVATE);
        return prefs.getInt(reservationMemberKey, -1);
    }

    /**
     * Only the member entry is removed.
     */
    public static void clearReservationMember(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(reservationDownloadName, Context.MODE_PRIVATE).edit();
        editor.remove(reservationMemberKey);
        editor.apply();
    }

    /**
     * The revision date and the last check time share the BookVersionCheck file; the expiry
     * interval below is set once at class initialisation.
     */
    private static String bookVersionCheckName = "BookVersionCheck";
    private static String bookVersionRevisionDateKey = "BookVersionCheckRevisionDate";
    private static String bookVersionCheckTimeKey = "BookVersionCheckTime";
    // seconds between book version checks
    private static int bookVersionExpirySeconds = BuildVariant.isStgConfig() ? 10 * 60 : 30 * 60;

    /**
     * Null until set. isBookVersionCheckExpired parses the value with Long.parseLong as epoch
     * seconds, so only numeric strings should be stored.
     */
    public static String getBookVersionRevisionDate(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(bookVersionCheckName, Context.MODE_PRIVATE);
        return prefs.getString(bookVersionRevisionDateKey, null);
    }

    /**
     * A null revisionDate removes the entry, because Editor.putString treats null like remove.
     */
    public static void setBookVersionRevisionDate(Context context, String revisionDate) {
        SharedPreferences.Editor editor = context.getSharedPreferences(bookVersionCheckName, Context.MODE_PRIVATE).edit();
        editor.putString(bookVersionRevisionDateKey, revisionDate);
        editor.apply();
    }

    /**
     * Private; returns 0 when no check has been recorded, which isBookVersionCheckExpired treats
     * as long overdue.
     */
    private static long getBookVersionCheckTime(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(bookVersionCheckName, Context.MODE_PRIVATE);
        return prefs.getLong(bookVersionCheckTimeKey, 0);
    }

    /**
     * Takes epoch milliseconds, which the expiry test divides by 1000.
     */
    public static void setBookVersionCheckTime(Context context, long timeMillis) {
        SharedPreferences.Editor editor = context.getSharedPreferences(bookVersionCheckName, Context.MODE_PRIVATE).edit();
        editor.putLong(bookVersionCheckTimeKey, timeMillis);
        editor.apply();
    }

    /**
     * Removes the revision date by storing null and sets the check time to 0, so the next
     * isBookVersionCheckExpired call returns true at its first test.
     */
    public static void resetBookVersion(Context context) {
        setBookVersionRevisionDate(context, null);
        setBookVersionCheckTime(context, 0);
    }

    /**
     * Works in epoch seconds: the current time and the stored check time, kept in milliseconds,
     * are both divided by 1000, while the revision date is stored as seconds already. Returns true
     * when no revision date is stored, when it is still in the future, or when more than
     * bookVersionExpirySeconds have passed since the last check. That limit is 600 seconds on
     * staging configs and 1800 otherwise.
     */
    public static boolean isBookVersionCheckExpired(Context context) {
        long nowTime = System.currentTimeMillis() / 1000L;
        long checkedTime = getBookVersionCheckTime(context) / 1000L;
        String revisionDateStr = getBookVersionRevisionDate(context);
        if (revisionDateStr == null) {
            // 未取得ならチェック対象
            return true;
        }
        // A non-numeric stored string makes Long.parseLong throw NumberFormatException out of this
        // method.
        long revisionDate = Long.parseLong(revisionDateStr);
        if (nowTime < revisionDate) {
            // revision_dateが未到来ならチェック対象
            return true;
        }

        // Example: at 1,000,000 s with the last check at 998,000,000 ms (998,000 s) the gap is
        // 2,000 s, above 1,800, so a check is due. With a check time of 0 the gap is the whole
        // current epoch time and always exceeds the limit.
        long timeSincePrevious = nowTime - checkedTime;
        if (timeSincePrevious > bookVersionExpirySeconds) {
            // 前回チェックから一定時間経過していればチェック対象
            return true;
        }

        return false;
    }

    /**
     * Ignores the context and always returns true.
     */
    public static boolean isAlwaysTrue(Context context) { return true; }

    private static String recoveryName = "RecoveryState";
    private static String recoveryKey = "RecoveryState";
    /**
     * Takes the value before the Context, unlike most setters here, and commits synchronously.
     */
    public static boolean setRecoveryState(boolean recoveryState, Context context) {
        SharedPreferences prefs = context.getSharedPreferences(recoveryName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(recoveryKey, recoveryState);
        return editor.commit();
    }

    /**
     * Defaults to true.
     */
    public static boolean isRecoveryState(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(recoveryName, Context.MODE_PRIVATE);
        return prefs.getBoolean(recoveryKey, true);
    }

    private static String safeSearchName = "SafeSearchState";
    private static String safeSearchModeKey = "SafeSearchModeState";
    private static String safeSearchMessageKey = "SafeSearchMessageState";
    private static String safeSearchPasswordKey = "SafeSearchPassword";

    /**
     * The message flag, mode flag and password share the SafeSearchState file; the message flag is
     * written with apply.
     */
    public static void setSafeSearchMessageState(boolean safeSearchMessageState, Context context) {
        SharedPreferences prefs = context.getSharedPreferences(safeSearchName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(safeSearchMessageKey, safeSearchMessageState);
        editor.apply();
    }

    /**
     * The mode flag is written with commit, and its success flag is returned.
     */
    public static boolean setSafeSearchModeState(boolean safeSearchModeState, Context context) {
        SharedPreferences prefs = context.getSharedPreferences(safeSearchName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(safeSearchModeKey, safeSearchModeState);
        return editor.commit();
    }

    /**
     * Defaults to false.
     */
    public static boolean isSafeSearchModeState(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(safeSearchName, Context.MODE_PRIVATE);
        return prefs.getBoolean(safeSearchModeKey, false);
    }

    /**
     * The password is stored as the string given; a null argument removes it.
     */
    public static void setSafeSearchPassword(Context context, String safeSearchPassword) {
        SharedPreferences prefs = context.getSharedPreferences(safeSearchName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(safeSearchPasswordKey, safeSearchPassword);
        editor.apply();
    }

    /**
     * Returns null when no password has been stored.
     */
    public static String getSafeSearchPassword(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(safeSearchName, Context.MODE_PRIVATE);
        return prefs.getString(safeSearchPasswordKey, null);
    }

    /**
     * Package-private; removes the mode, message and password together in one apply.
     */
    static void clearSafeSearchState(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(safeSearchName, Context.MODE_PRIVATE).edit();
        editor.remove(safeSearchModeKey);
        editor.remove(safeSearchMessageKey);
        editor.remove(safeSearchPasswordKey);
        editor.apply();
    }

    /**
     * Removes only the password, leaving the mode and message flags.
     */
    public static void clearSafeSearchPassword(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(safeSearchName, Context.MODE_PRIVATE).edit();
        editor.remove(safeSearchPasswordKey);
        editor.apply();
    }

    private static String authenticationName = "authenticationInfo";
    private static String activationKey = "activation";

    /**
     * Stores only true; nothing in this class writes false to this key or removes it.
     */
    public static void setAuthenticationActivated(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(authenticationName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(activationKey, true);
        editor.apply();
    }

    /**
     * False until setAuthenticationActivated has run.
     */
    public static boolean isAuthenticationActivated(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(authenticationName, Context.MODE_PRIVATE);
        return prefs.getBoolean(activationKey, false);
    }

    private static String applicationStartupName = "applicationStartup";
    private static String loginDialogKey = "loginDialog";

    /**
     * Writes the loginDialog key that isApplicationStartup reads, in the applicationStartup file.
     */
    public static void setLoginDialog(Context context, boolean loginDialogEnabled) {
        SharedPreferences prefs = context.getSharedPreferences(applicationStartupName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(loginDialogKey, loginDialogEnabled);
        editor.apply();
    }

    private static String startupNoticeKey = "KeyStartupNoticeShown";

    /**
     * Shares the applicationStartup file with the login dialog and background sync flags.
     */
    public static void setStartupNoticeShown(Context context, boolean shown) {
        SharedPreferences.Editor editor = context.getSharedPreferences(applicationStartupName, Context.MODE_PRIVATE).edit();
        editor.putBoolean(startupNoticeKey, shown);
        editor.apply();
    }

    /**
     * Defaults to false.
     */
    public static boolean isStartupNoticeShown(Context context) {
        return context.getSharedPreferences(applicationStartupName, Context.MODE_PRIVATE).getBoolean(startupNoticeKey, false);
    }

    /**
     * Reads the flag that setLoginDialog writes; false when it is absent.
     */
    public static boolean isApplicationStartup(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(applicationStartupName, Context.MODE_PRIVATE);
        return prefs.getBoolean(loginDialogKey, false);
    }


    private static String bookReadingProgressiveName = "NameBookReadingAtProgressiveModeState";
    private static String bookReadingProgressiveKey = "KeyBookReadingAtProgressiveModeState";
    /**
     * Defaults to true, so progressive reading is on until false has been stored.
     */
    public static boolean isBookReadingProgressive(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(bookReadingProgressiveName, Context.MODE_PRIVATE);
        return prefs.getBoolean(bookReadingProgressiveKey, true);
    }
    /**
     * Takes the value before the Context and writes it with apply.
     */
    public static void setBookReadingProgressive(boolean enable_progressive,Context context){
        SharedPreferences prefs = context.getSharedPreferences(
                bookReadingProgressiveName,
                Context.MODE_PRIVATE
        );
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(bookReadingProgressiveKey,enable_progressive);
        editor.apply();
    }

    private static String progressiveModeName = "ProgressiveModeState";
    private static String progressiveEndDialogVisibleKey = "ProgressiveEndDialogVisible";
    private static String progressiveStartDialogVisibleKey = "ProgressiveStartDialogVisible";
    private static String progressiveModeStartKey = "ProgressiveModeStartState";
    /**
     * The three progressive flags share the ProgressiveModeState file; each takes the value before
     * the Context.
     */
    public static void setProgressiveEndDialogVisible(boolean enable_dialog,Context context){
        SharedPreferences prefs = context.getSharedPreferences(progressiveModeName,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(progressiveEndDialogVisibleKey,enable_dialog);
        editor.apply();
    }
    /**
     * Defaults to true.
     */
    public static boolean isProgressiveEndDialogVisible(Context context){
        SharedPreferences prefs = context.getSharedPreferences(progressiveModeName,Context.MODE_PRIVATE);
        return prefs.getBoolean(progressiveEndDialogVisibleKey,true);
    }

    /**
     * Stored through apply.
     */
    public static void setProgressiveStartDialogVisible(boolean enable_dialog,Context context){
        SharedPreferences prefs = context.getSharedPreferences(progressiveModeName,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(progressiveStartDialogVisibleKey,enable_dialog);
        editor.apply();
    }
    /**
     * Defaults to true.
     */
    public static boolean isProgressiveStartDialogVisible(Context context){
        SharedPreferences prefs = context.getSharedPreferences(progressiveModeName,Context.MODE_PRIVATE);
        return prefs.getBoolean(progressiveStartDialogVisibleKey,true);
    }

    /**
     * Despite the parameter's name, the value is stored under the start-state key.
     */
    public static void setProgressiveStartState(boolean enable_dialog,Context context){
        SharedPreferences prefs = context.getSharedPreferences(progressiveModeName,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(progressiveModeStartKey,enable_dialog);
        editor.apply();
    }
    /**
     * Defaults to true.
     */
    public static boolean isProgressiveStartState(Context context){
        SharedPreferences prefs = context.getSharedPreferences(progressiveModeName,Context.MODE_PRIVATE);
        return prefs.getBoolean(progressiveModeStartKey,true);
    }

    /**
     * The class, storage, uri and uuid of an uncaught exception share one file.
     */
    private static String uncaughtExceptionName = "UncoughtExceptionState";
    private static String uncaughtExceptionClassKey = "UncoughtExceptionClass";
    private static String uncaughtExceptionStorageKey = "UncoughtExceptionStorage";
    private static String uncaughtExceptionUriKey = "UncoughtExceptionUri";
    private static String uncaughtExceptionUuidKey = "UncoughtExceptionUuid";

    /**
     * Clears the class entry with isEmpty set to true, which also removes the current bookshelf id
     * date, then clears the uuid, storage and uri entries; each step applies its own edit.
     */
    public static void clearAllUncaughtException(Context context) {
        clearUncaughtExceptionClass(context, true);
        clearUncaughtExceptionUuid(context);
        clearUncaughtExceptionStorage(context);
        clearUncaughtExceptionUri(context);
    }

    /**
     * Stores the class name. When it names BookshelfViewPagerActivity, it also records the
     * application's timestamp as the current bookshelf id date. The cast of the application
     * context to ApplicationStatus throws ClassCastException for any other Application type.
     */
    public static void setUncaughtExceptionClass(Context context, final String clazz) {
        SharedPreferences prefs = context.getSharedPreferences(uncaughtExceptionName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(uncaughtExceptionClassKey, clazz);
        editor.apply();

        if (BookshelfViewPagerActivity.class.getName().equals(clazz)) {
            setCurrentBookshelfIdDate(context, ((ApplicationStatus)context.getApplicationContext()).getTimestamp());
        }
    }

    /**
     * Returns null when no class has been recorded.
     */
    public static String getUncaughtExceptionClass(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(uncaughtExceptionName, Context.MODE_PRIVATE);
        return prefs.getString(uncaughtExceptionClassKey, null);
    }

    /**
     * isEmpty decides whether the bookshelf id date recorded by setUncaughtExceptionClass is
     * removed as well; false keeps it.
     */
    public static void clearUncaughtExceptionClass(Context context, boolean isEmpty) {
        SharedPreferences.Editor editor = context.getSharedPreferences(uncaughtExceptionName, Context.MODE_PRIVATE).edit();
        editor.remove(uncaughtExceptionClassKey);
        editor.apply();

        if (isEmpty) {
            clearCurrentBookshelfIdDate(context);
        }
    }

    /**
     * Stores the storage type's toString() and commits. A null type throws NullPointerException
     * before anything is staged.
     */
    public static boolean setUncaughtExceptionStorage(Context context, FontStorageType storageType) {
        SharedPreferences prefs = context.getSharedPreferences(uncaughtExceptionName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(uncaughtExceptionStorageKey, storageType.toString());
        return editor.commit();
    }

    /**
     * Reads the string back through FontStorageType.fromString, passing null when nothing has been
     * stored.
     */
    public static FontStorageType getUncaughtExceptionStorage(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(uncaughtExceptionName, Context.MODE_PRIVATE);
        return FontStorageType.fromString(prefs.getString(uncaughtExceptionStorageKey, null));
    }

    /**
     * Only the storage entry is removed.
     */
    public static void clearUncaughtExceptionStorage(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(uncaughtExceptionName, Context.MODE_PRIVATE).edit();
        editor.remove(uncaughtExceptionStorageKey);
        editor.apply();
    }

    /**
     * Committed synchronously; a null uri removes the entry.
     */
    public static boolean setUncaughtExceptionUri(Context context, String uri) {
        SharedPreferences prefs = context.getSharedPreferences(uncaughtExceptionName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(uncaughtExceptionUriKey, uri);
        return editor.commit();
    }

    /**
     * Only the uri entry is removed.
     */
    public static void clearUncaughtExceptionUri(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(uncaughtExceptionName, Context.MODE_PRIVATE).edit();
        editor.remove(uncaughtExceptionUriKey);
        editor.apply();
    }

    /**
     * Committed synchronously; the result is commit's success flag.
     */
    public static boolean setUncaughtExceptionUuid(Context context, String uuid) {
        SharedPreferences prefs = context.getSharedPreferences(uncaughtExceptionName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(uncaughtExceptionUuidKey, uuid);
        return editor.commit();
    }

    /**
     * Returns null when unset.
     */
    public static String getUncaughtExceptionUuid(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(uncaughtExceptionName, Context.MODE_PRIVATE);
        return prefs.getString(uncaughtExceptionUuidKey, null);
    }

    /**
     * Only the uuid entry is removed.
     */
    public static void clearUncaughtExceptionUuid(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(uncaughtExceptionName, Context.MODE_PRIVATE).edit();
        editor.remove(uncaughtExceptionUuidKey);
        editor.apply();
    }

    /**
     * Removes the uuid, storage and uri but keeps the class name and the bookshelf id date, unlike
     * clearAllUncaughtException.
     */
    public static void clearUncaughtExceptionExtras(Context context) {
        clearUncaughtExceptionUuid(context);
        clearUncaughtExceptionStorage(context);
        clearUncaughtExceptionUri(context);
    }


    /**
     * The viewer mode and three dialog or download flags share the ComicViewerMode file.
     */
    private static String comicViewerPrefsName = "ComicViewerMode";
    private static String comicViewerStateKey = "ComicViewerState";
    private static String comicViewerDialogStateKey = "ComicViewerDialogState";
    private static String comicViewerDialogDisplayedKey = "ComicViewerDialogDisplayedState";
    private static String comicViewerDownloadStateKey = "ComicViewerDownloadState";
    /**
     * The mode is stored as a BookFormat code with a fallback of 1 and decoded by
     * BookFormat.fromCode.
     */
    public static BookFormat getComicViewerMode(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(comicViewerPrefsName, Context.MODE_PRIVATE);
        int mode = prefs.getInt(comicViewerStateKey, 1);
        return BookFormat.fromCode(mode);
    }

    /**
     * Stores format.getCode(), so changing a format's code would change what saved settings decode
     * to.
     */
    public static void setComicViewerState(Context context, BookFormat format) {
        SharedPreferences prefs = context.getSharedPreferences(comicViewerPrefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(comicViewerStateKey, format.getCode());
        editor.apply();
    }

    /**
     * Removes all four entries in this file in one apply.
     */
    public static void clearComicViewerState(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(comicViewerPrefsName, Context.MODE_PRIVATE).edit();
        editor.remove(comicViewerStateKey);
        editor.remove(comicViewerDialogStateKey);
        editor.remove(comicViewerDownloadStateKey);
        editor.remove(comicViewerDialogDisplayedKey);
        editor.apply();
    }

    /**
     * True only when the dialog-displayed flag is true and a dialog state has been stored; while
     * the displayed flag is false, any stored state is ignored.
     */
    public static boolean hasComicViewerDialogState(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(comicViewerPrefsName, Context.MODE_PRIVATE);
        if (isComicViewerDialogDisplayed(context)) {
            return prefs.contains(comicViewerDialogStateKey);
        }
        return false;
    }

    /**
     * After removal, setComicViewerDialogState again ignores a first true.
     */
    public static void clearComicViewerDialogState(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(comicViewerPrefsName, Context.MODE_PRIVATE).edit();
        editor.remove(comicViewerDialogStateKey);
        editor.apply();
    }

    /**
     * Absent reads as true, which matches setComicViewerDialogState never storing true as a first
     * value.
     */
    public static boolean isComicViewerDialogState(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(comicViewerPrefsName, Context.MODE_PRIVATE);
        return prefs.getBoolean(comicViewerDialogStateKey, true);
    }

    /**
     * Once the key exists, any value is written; while it is absent, only false is written.
     * Example: from a fresh state, set(true) stores nothing, set(false) stores false, and a later
     * set(true) then stores true.
     */
    public static void setComicViewerDialogState(Context context, boolean isDialog) {
        SharedPreferences prefs = context.getSharedPreferences(comicViewerPrefsName, Context.MODE_PRIVATE);
        if (prefs.contains(comicViewerDialogStateKey)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(comicViewerDialogStateKey, isDialog);
            editor.apply();
        } else if (isDialog == false)  {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(comicViewerDialogStateKey, false);
            editor.apply();
        }
    }

    /**
     * Package-private; this flag gates hasComicViewerDialogState.
     */
    static void setComicViewerDialogDisplayed(Context context, boolean isDisplayed) {
        SharedPreferences.Editor editor = context.getSharedPreferences(comicViewerPrefsName, Context.MODE_PRIVATE).edit();
        editor.putBoolean(comicViewerDialogDisplayedKey, isDisplayed);
        editor.apply();
    }

    /**
     * Defaults to false.
     */
    public static boolean isComicViewerDialogDisplayed(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(comicViewerPrefsName, Context.MODE_PRIVATE);
        return prefs.getBoolean(comicViewerDialogDisplayedKey, false);
    }

    /**
     * Package-private; written through apply.
     */
    static void setComicViewerDownloadState(Context context, boolean isDownload) {
        SharedPreferences.Editor editor = context.getSharedPreferences(comicViewerPrefsName, Context.MODE_PRIVATE).edit();
        editor.putBoolean(comicViewerDownloadStateKey, isDownload);
        editor.apply();
    }

    /**
     * Defaults to true.
     */
    public static boolean isComicViewerDownloadState(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(comicViewerPrefsName, Context.MODE_PRIVATE);
        return prefs.getBoolean(comicViewerDownloadStateKey, true);
    }

    private static String saverMaintenancePrefName = "SaverMaintenanceMode";
    private static String saverMaintenanceStateKey = "SaverMaintenanceState";
    /**
     * Stored through apply in its own file.
     */
    public static void setSaverMaintenanceState(Context context, boolean isMaintenance) {
        SharedPreferences.Editor editor = context.getSharedPreferences(saverMaintenancePrefName, Context.MODE_PRIVATE).edit();
        editor.putBoolean(saverMaintenanceStateKey, isMaintenance);
        editor.apply();
    }

    /**
     * Defaults to false.
     */
    public static boolean isSaverMaintenanceState(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(saverMaintenancePrefName, Context.MODE_PRIVATE);
        return prefs.getBoolean(saverMaintenanceStateKey, false);
    }

    /**
     * Ignored unless BuildVariant.isBwBuild() is true.
     */
    public static void setAffiliateCode(final Context context, String code) {
        if (BuildVariant.isBwBuild()) {
            SharedPreferences prefs = context.getSharedPreferences(affiliateCodeName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(affiliateCodeKey, code);
            editor.apply();
        }
    }

    /**
     * Returns "" on other builds, and on matching builds when no code is stored, so an empty
     * string means no code in both cases.
     */
    public static String getAffiliateCode(final Context context) {
        if (BuildVariant.isBwBuild()) {
            SharedPreferences prefs = context.getSharedPreferences(affiliateCodeName, Context.MODE_PRIVATE);
            return prefs.getString(affiliateCodeKey, "");
        }
        return "";
    }

    /**
     * Removes the code on any build, unlike the guarded setter and getter.
     */
    public static void clearAffiliateCode(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(affiliateCodeName, Context.MODE_PRIVATE).edit();
        editor.remove(affiliateCodeKey);
        editor.apply();
    }

    private static String audiobookName = "nameAudiobook";

    private static String firstAudioViewKey = "keyFirstAudioView";

    /**
     * Stored through apply.
     */
    public static void setFirstAudioView(Context context, boolean isFirst) {
        SharedPreferences prefs = context.getSharedPreferences(audiobookName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(firstAudioViewKey, isFirst);
        editor.apply();
    }

    /**
     * Defaults to true.
     */
    public static boolean isFirstAudioView(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(audiobookName, Context.MODE_PRIVATE);
        return prefs.getBoolean(firstAudioViewKey, true);
    }

    private static String zippedHispeedFileName = "nameZippedHispeedFile";
    private static String zippedHispeedFileKey = "keyZippedHispeedFile";
    /**
     * Stored through apply.
     */
    public static void setZippedHispeedFile(Context context, boolean isZipped) {
        SharedPreferences prefs = context.getSharedPreferences(zippedHispeedFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(zippedHispeedFileKey, isZipped);
        editor.apply();
    }

    /**
     * Defaults to true.
     */
    public static boolean isZippedHispeedFile(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(zippedHispeedFileName, Context.MODE_PRIVATE);
        return prefs.getBoolean(zippedHispeedFileKey, true);
    }

    private static String webtoonSeriesListName = "nameWebtoonSeriesList";
    private static String webtoonSeriesListKey = "keyWebtoonSeriesList";
    private static String webtoonSeriesUpdatedKey = "keyWebtoonSeriesUpdated";
    /**
     * Stores the list string and its update time in one apply, so the two are replaced together.
     */
    public static void setWebtoonSeriesList(Context context, String seriesList, long updated) {
        SharedPreferences.Editor editor = context.getSharedPreferences(webtoonSeriesListName, Context.MODE_PRIVATE).edit();
        editor.putString(webtoonSeriesListKey, seriesList);
        editor.putLong(webtoonSeriesUpdatedKey, updated);
        editor.apply();
    }


    /**
     * Returns null when no list has been stored.
     */
    public static String getWebtoonSeriesList(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(webtoonSeriesListName, Context.MODE_PRIVATE);
        return prefs.getString(webtoonSeriesListKey, null);
    }

    /**
     * Returns 0 when unset.
     */
    public static long getWebtoonSeriesUpdated(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(webtoonSeriesListName, Context.MODE_PRIVATE);
        return prefs.getLong(webtoonSeriesUpdatedKey, 0);
    }

    private static String maxBookshelfRequestSizeName = "nameMaxBookshelfRequestSize";
    private static String maxBookshelfRequestSizeKey = "keyMaxBookshelfRequestSize";
    /**
     * Returns 50 when no size has been stored.
     */
    public static long getMaxBookshelfRequestSize(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(maxBookshelfRequestSizeName, Context.MODE_PRIVATE);
        return prefs.getLong(maxBookshelfRequestSizeKey, 50);
    }

    /**
     * Stores the count as given, without checking its range.
     */
    public static void setMaxBookshelfRequestSize(Context context, long count) {
        SharedPreferences.Editor editor = context.getSharedPreferences(maxBookshelfRequestSizeName, Context.MODE_PRIVATE).edit();
        editor.putLong(maxBookshelfRequestSizeKey, count);
        editor.apply();
    }

    /**
     * The bals_force file holds the force flag under app_bals_force, plus one bals_force<code> key
     * for each version recorded by setBalsForceVersion.
     */
    private static String balsForceName = "bals_force";
    private static String balsForceKey = "app_bals_force";

    /**
     * The bals file is separate from bals_force; its version keys are not touched by
     * clearBalsForceVersions.
     */
    private static String balsName = "bals";
    private static String balsVersionKey = "version";
    /**
     * Checks for the key version<n> in the bals file; for example, version 7 looks for version7.
     * Presence alone counts.
     */
    public static boolean hasBalsVersion(Context context, int version) {
        SharedPreferences prefs = context.getSharedPreferences(balsName, Context.MODE_PRIVATE);
        return prefs.contains(balsVersionKey + version);
    }

    /**
     * Stores the version as a string under its own key; the value itself is not read back.
     */
    public static void setBalsVersion(Context context, int version) {
        SharedPreferences prefs = context.getSharedPreferences(balsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(balsVersionKey + version, String.valueOf(version));
        editor.apply();
    }

    // removes every key starting with "bals" from the bals_force preferences
    public static boolean clearBalsForceVersions(Context context) {
        // Because balsName is the prefix, per-version keys such as bals_force412 are removed,
        // while the flag key app_bals_force does not match and survives, so isBalsForce keeps its
        // value.
        SharedPreferences prefs = context.getSharedPreferences(balsForceName, Context.MODE_PRIVATE);
        // Iterates the snapshot returned by getAll while staging removals on a separate editor, so
        // the map being iterated is never changed; all removals land in one commit, whose result
        // is returned.
        Map<String, ?> all = prefs.getAll();
        SharedPreferences.Editor editor = prefs.edit();
        Iterator<String> iterator = all.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            if (!key.startsWith(balsName)) {
                continue;
            }
            // The log line is written only when KReaderLog.enabled is true.
            if (KReaderLog.enabled) KReaderLog.debug("!!! remove bals key name = " + key);
            editor.remove(key);
        }
        return editor.commit();
    }

    private static String startupIndexKey = "startup_index";
    /**
     * Stored in the package-named file under startup_index.
     */
    public static void setStartupIndex(Context context, int index) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(startupIndexKey, index);
        editor.apply();
    }

    private static String takeOverBookRecoverName = "TakeOverBookRecover";
    private static String takeOverBookRecoverListKey = "TakeOverBookRecoverList";

    /**
     * Package-private; stores the recover list string as given.
     */
    static void setTakeOverBookRecoverList(Context context, String recoverList) {
        SharedPreferences prefs = context.getSharedPreferences(takeOverBookRecoverName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(takeOverBookRecoverListKey, recoverList);
        editor.apply();
    }

    /**
     * After removal the getter returns null.
     */
    public static void clearTakeOverBookRecoverList(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(takeOverBookRecoverName, Context.MODE_PRIVATE).edit();
        editor.remove(takeOverBookRecoverListKey);
        editor.apply();
    }

    /**
     * Returns null when no list has been stored.
     */
    public static String getTakeOverBookRecoverList(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(takeOverBookRecoverName, Context.MODE_PRIVATE);
        return prefs.getString(takeOverBookRecoverListKey, null);
    }

    //SDカード診断
    private static String sdCardDiagnosisSendName = "SdCardDiagnosisSend";
    /**
     * The diagnosis send time has its own file.
     */
    private static String sdCardDiagnosisSendTimeKey = "SdCardDiagnosisSendTime";
    /**
     * Records the current wall-clock time in epoch milliseconds.
     */
    public static void setSdCardDiagnosisSendTime(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(sdCardDiagnosisSendName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(sdCardDiagnosisSendTimeKey, System.currentTimeMillis());
        editor.apply();
    }

    /**
     * Returns 0 when nothing has been sent yet.
     */
    public static long getSdCardDiagnosisSendTime(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(sdCardDiagnosisSendName, Context.MODE_PRIVATE);
        return prefs.getLong(sdCardDiagnosisSendTimeKey, 0);
    }


    private static String currentBookshelfIdName = "CurrentBookshelfId";
    private static String currentBookshelfIdDateKey = "CurrentBookshelfIdDate";

    /**
     * Also written by setUncaughtExceptionClass for the bookshelf activity, and removed by
     * clearUncaughtExceptionClass when its isEmpty argument is true.
     */
    public static void setCurrentBookshelfIdDate(Context context, long timestamp) {
        SharedPreferences prefs = context.getSharedPreferences(currentBookshelfIdName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(currentBookshelfIdDateKey, timestamp);
        editor.apply();
    }

    /**
     * Returns the caller's timestamp when nothing is stored, so the fallback is chosen on each
     * call.
     */
    public static long getCurrentBookshelfIdDate(Context context, long timestamp) {
        SharedPreferences prefs = context.getSharedPreferences(currentBookshelfIdName, Context.MODE_PRIVATE);
        return prefs.getLong(currentBookshelfIdDateKey, timestamp);
    }
    /**
     * After removal the getter returns whatever fallback its caller passes.
     */
    public static void clearCurrentBookshelfIdDate(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(currentBookshelfIdName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(currentBookshelfIdDateKey);
        editor.apply();
    }

    /**
     * The exec date lives here; the revision date and check time derived from it live in the
     * separate version-check file.
     */
    private static String bookshelfDesignDeliveryName = "BookshelfDesignDifferentialDelivery";
    private static String bookshelfDesignDeliveryExecDateKey = "BookshelfDesignDifferentialDeliveryExecDate";

    /**
     * Stages the exec date first, then fills in the design revision date and the first check time
     * in the version-check file, and applies the staged exec date only at the end. The revision
     * date is filled in only while it is empty: first from a legacy unix-time value kept in this
     * file, otherwise from the exec date converted to epoch seconds.
     */
    public static void setBookshelfDesignDeliveryDate(Context context, String execDate) {
        SharedPreferences prefs = context.getSharedPreferences(bookshelfDesignDeliveryName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(bookshelfDesignDeliveryExecDateKey, execDate);

        // UnixTimeの取得
        String unixTime = null;
        // A null execDate skips parsing, so unixTime stays null and no revision date is derived
        // from it. Time.parse3339 throws on malformed text; that is caught and logged, and
        // unixTime stays null.
        if (execDate != null){
            try {
                Time time = new Time();
                time.parse3339(execDate);
                // toMillis(false) gives epoch milliseconds, which are divided by 1000 to match the
                // seconds that isBookshelfDesignVersionCheckExpired compares.
                unixTime = String.valueOf(time.toMillis(false) / 1000L);
            } catch (Exception e) {
                if (KReaderLog.enabled) KReaderLog.error("cannot parse3339 the value (" + execDate + ") to unix time format", e);
            }
        }

        // revision_dateに保存
        String curRevisionDate = getBookshelfDesignRevisionDate(context);
        // The legacy key is read from this delivery file, not the version-check file, and copied
        // over verbatim.
        if (EpubTextUtils.isNullOrEmpty(curRevisionDate)) {
            // 旧版で保存されたrevision_date（execdate の unix time値）を代入
            String oldAppRevisionDate = prefs.getString("BookshelfDesignDeliveryExecDateByUnitTimeFormat", null);
            if (!EpubTextUtils.isNullOrEmpty(oldAppRevisionDate)) {
                if (KReaderLog.enabled) KReaderLog.debug("get revision_date from old_app value:" + oldAppRevisionDate);
                setBookshelfDesignRevisionDate(context, oldAppRevisionDate);
                // Re-read after the copy so the next test sees the migrated value; apply updates
                // the in-memory preferences at once, so the read returns it.
                curRevisionDate = getBookshelfDesignRevisionDate(context);
            }
        }
        if (EpubTextUtils.isNullOrEmpty(curRevisionDate)) {
            if (!EpubTextUtils.isNullOrEmpty(unixTime)) {
                setBookshelfDesignRevisionDate(context, unixTime);
                if (KReaderLog.enabled) KReaderLog.debug("save execdate(unix time):" + unixTime + " of " + execDate);
            }
        }

        // 初回に保存
        long curCheckTime = getBookshelfDesignCheckTime(context);
        // Only a check time of 0 or less is replaced with the current time, so later calls keep
        // the first stamp.
        if (curCheckTime <= 0) {
            setBookshelfDesignCheckTime(context, System.currentTimeMillis());
        }
        // The exec date staged at the start is applied only here, after the version-check file has
        // been updated.
        editor.apply();
    }

    /**
     * Returns null when unset or after resetBookshelfDesignDelivery.
     */
    public static String getBookshelfDesignDeliveryExecDate(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(bookshelfDesignDeliveryName, Context.MODE_PRIVATE);
        return prefs.getString(bookshelfDesignDeliveryExecDateKey, null);
    }

    /**
     * Passing null removes the exec date without deriving a revision date from it, though the
     * legacy copy and the first check-time stamp can still run.
     */
    public static void resetBookshelfDesignDelivery(Context context) {
        setBookshelfDesignDeliveryDate(context, null);
    }

    /**
     * The revision date and the check time for the design check share this file.
     */
    private static String bookshelfDesignVersionCheckName = "BookshelfDesignVersionCheck";
    private static String bookshelfDesignRevisionDateKey = "BookshelfDesignVersionCheckRevisionDate";
    private static String bookshelfDesignCheckTimeKey = "BookshelfDesignVersionCheckTime";
    // seconds between bookshelf design version checks
    private static int bookshelfDesignExpirySeconds = BuildVariant.isStgConfig() ? 10 * 60 : 60 * 60;

    /**
     * Null until set; parsed as epoch seconds by the expiry test.
     */
    public static String getBookshelfDesignRevisionDate(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(bookshelfDesignVersionCheckName, Context.MODE_PRIVATE);
        return prefs.getString(bookshelfDesignRevisionDateKey, null);
    }

    /**
     * A null value removes the entry.
     */
    public static void setBookshelfDesignRevisionDate(Context context, String revisionDate) {
        SharedPreferences.Editor editor = context.getSharedPreferences(bookshelfDesignVersionCheckName, Context.MODE_PRIVATE).edit();
        editor.putString(bookshelfDesignRevisionDateKey, revisionDate);
        editor.apply();
    }

    /**
     * Private; 0 when unset, which the expiry test treats as long overdue.
     */
    private static long getBookshelfDesignCheckTime(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(bookshelfDesignVersionCheckName, Context.MODE_PRIVATE);
        return prefs.getLong(bookshelfDesignCheckTimeKey, 0);
    }

    /**
     * Takes epoch milliseconds.
     */
    public static void setBookshelfDesignCheckTime(Context context, long timeMillis) {
        SharedPreferences.Editor editor = context.getSharedPreferences(bookshelfDesignVersionCheckName, Context.MODE_PRIVATE).edit();
        editor.putLong(bookshelfDesignCheckTimeKey, timeMillis);
        editor.apply();
    }

    /**
     * Removes the revision date and zeroes the check time, so the next expiry test returns true at
     * once.
     */
    public static void resetBookshelfDesignCheck(Context context) {
        setBookshelfDesignRevisionDate(context, null);
        setBookshelfDesignCheckTime(context, 0);
    }

    /**
     * Runs the same three tests as isBookVersionCheckExpired, against this file's values and a
     * limit of 600 seconds on staging configs and 3600 otherwise. Example: a revision date of 500
     * s with now at 10,000 s passes the future test; a last check at 7,000,000 ms (7,000 s) gives
     * a gap of 3,000 s, under 3,600, so on a non-staging build it returns false.
     */
    public static boolean isBookshelfDesignVersionCheckExpired(Context context) {
        long nowTime = System.currentTimeMillis() / 1000L;
        long checkedTime = getBookshelfDesignCheckTime(context) / 1000L;
        String revisionDateStr = getBookshelfDesignRevisionDate(context);
        if (revisionDateStr == null) {
            // 未取得ならチェック対象
            return true;
        }
        // A non-numeric stored value makes Long.parseLong throw NumberFormatException out of this
        // method.
        long revisionDate = Long.parseLong(revisionDateStr);
        if (nowTime < revisionDate) {
            // revision_dateが未到来ならチェック対象
            return true;
        }

        long timeSincePrevious = nowTime - checkedTime;
        if (timeSincePrevious > bookshelfDesignExpirySeconds) {
            //  前回チェックから一定時間経過していればチェック対象
            return true;
        }

        return false;
    }

    // 端末初期化時インストラクション
    private static String holdTerminalInstructionName = "HoldTerminalInstruction";
    /**
     * The three dates and the lower-update flag share the HoldTerminalInstruction file.
     */
    private static String instructionInitializeDateKey = "InstructionInitializeDate";
    private static String instructionLogOutDateKey = "InstructionLogOutDate";
    private static String instructionLowerUpdateKey = "InstructionLowerUpdate";
    private static String lastInstructionDateKey = "LastInstructionDate";

    /**
     * Stores the date as a plain int.
     */
    public static void setInstructionInitializeDate(Context context, int initializeDate) {
        SharedPreferences prefs = context.getSharedPreferences(holdTerminalInstructionName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(instructionInitializeDateKey, initializeDate);
        editor.apply();
    }

    /**
     * Integer.MIN_VALUE marks a date that was never stored, keeping it apart from any stored
     * value, including 0.
     */
    public static int getInstructionInitializeDate(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(holdTerminalInstructionName, Context.MODE_PRIVATE);
        return prefs.getInt(instructionInitializeDateKey, Integer.MIN_VALUE);
    }

    /**
     * Stores the date as a plain int.
     */
    public static void setInstructionLogOutDate(Context context, int logOutDate) {
        SharedPreferences prefs = context.getSharedPreferences(holdTerminalInstructionName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(instructionLogOutDateKey, logOutDate);
        editor.apply();
    }

    /**
     * Returns Integer.MIN_VALUE when unset.
     */
    public static int getInstructionLogOutDate(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(holdTerminalInstructionName, Context.MODE_PRIVATE);
        return prefs.getInt(instructionLogOutDateKey, Integer.MIN_VALUE);
    }

    /** The date of the last hold instruction that the my-page screen handled, of either kind. */
    public static void setLastInstructionDate(Context context, int instructionDate) {
        // Stored through apply.
        SharedPreferences prefs = context.getSharedPreferences(holdTerminalInstructionName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(lastInstructionDateKey, instructionDate);
        editor.apply();
    }

    /**
     * Returns Integer.MIN_VALUE when no instruction has been handled.
     */
    public static int getLastInstructionDate(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(holdTerminalInstructionName, Context.MODE_PRIVATE);
        return prefs.getInt(lastInstructionDateKey, Integer.MIN_VALUE);
    }

    /**
     * Stored through apply.
     */
    public static void setInstructionLowerUpdate(Context context, boolean lowerUpdate) {
        SharedPreferences prefs = context.getSharedPreferences(holdTerminalInstructionName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(instructionLowerUpdateKey, lowerUpdate);
        editor.apply();
    }

    /**
     * Defaults to true.
     */
    public static boolean isInstructionLowerUpdate(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(holdTerminalInstructionName, Context.MODE_PRIVATE);
        return prefs.getBoolean(instructionLowerUpdateKey, true);
    }


    private static String internalStoreName = "InternalStore";
    private static String internalStoreSessionCookieKey = "InternalStoreSessinCookie";
    /**
     * Stores the cookie string as given; a null cookie removes it.
     */
    public static void setInternalStoreSessionCookie(Context context, String cookie) {
        SharedPreferences prefs = context.getSharedPreferences(internalStoreName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(internalStoreSessionCookieKey, cookie);
        editor.apply();
    }

    /**
     * Returns null when unset.
     */
    public static String getInternalStoreSessionCookie(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(internalStoreName, Context.MODE_PRIVATE);
        return prefs.getString(internalStoreSessionCookieKey, null);
    }

    /**
     * After removal the getter returns null.
     */
    public static void clearInternalStoreSessionCookie(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(internalStoreName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(internalStoreSessionCookieKey);
        editor.apply();
    }

    private static String gppSubscriptionName = "GppSubscription";
    private static String gppSubscriptionProcessKey = "GppSubscriptionProcess";

    /**
     * Stores the process id; null removes it.
     */
    public static void setGppSubscriptionProcess(Context context, String processId) {
        SharedPreferences prefs = context.getSharedPreferences(gppSubscriptionName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(gppSubscriptionProcessKey, processId);
        editor.apply();
    }

    /**
     * Returns null when no process is recorded.
     */
    public static String getGppSubscriptionProcess(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(gppSubscriptionName, Context.MODE_PRIVATE);
        return prefs.getString(gppSubscriptionProcessKey, null);
    }

    /**
     * After removal the getter returns null.
     */
    public static void clearGppSubscriptionProcess(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(gppSubscriptionName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(gppSubscriptionProcessKey);
        editor.apply();
    }

    /**
     * The four key fields are public, so callers can read entries of the map from
     * getGppCoinProcess by the same constants.
     */
    private static String gppCoinName = "GppCin";
    public static String gppCoinItemKey = "GppCoinItem";
    public static String gppCoinSettleKey = "GppCoinSetttle";
    public static String gppCoinLastCheckedKey = "GppCoinLastChecked";
    public static String gppCoinAlertCountKey = "GppCoinAlertCount";

    /**
     * Logs both ids at warn level on every call, then stores the item and settle ids together in
     * one apply.
     */
    public static void setGppCoinProcess(Context context, String itemId, String settleId) {
        KReaderLog.warn("setGppCoinProcess : itemId - " + itemId + ", settleUuid - " + settleId);
        SharedPreferences prefs = context.getSharedPreferences(gppCoinName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(gppCoinItemKey, itemId);
        editor.putString(gppCoinSettleKey, settleId);
        editor.apply();
    }

    /**
     * Returns a new map that always contains both key constants, with null values where nothing is
     * stored; each value is read twice, once for the log line and once for the map.
     */
    public static HashMap getGppCoinProcess(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(gppCoinName, Context.MODE_PRIVATE);
        HashMap<String, String> gppCoinMap = new HashMap<String, String>();
        KReaderLog.warn("getGppCoinProcess : itemId - " + prefs.getString(gppCoinItemKey, null) + ", " +
                "settleUuid - " + prefs.getString(gppCoinSettleKey, null));
        gppCoinMap.put(gppCoinItemKey, prefs.getString(gppCoinItemKey, null));
        gppCoinMap.put(gppCoinSettleKey, prefs.getString(gppCoinSettleKey, null));
        return gppCoinMap;
    }

    /**
     * Removes the item and settle ids but keeps the last-checked time and the alert count.
     */
    public static void resetGppCoinProcess(Context context) {
        KReaderLog.warn("resetGppCoinProcess");
        SharedPreferences prefs = context.getSharedPreferences(gppCoinName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(gppCoinItemKey);
        editor.remove(gppCoinSettleKey);
        editor.apply();
    }

    /**
     * Removes the last-checked time and the alert count, leaving the process ids.
     */
    public static void clearGppCoinChecked(Context context) {
        KReaderLog.warn("resetGppCoinProcess");
        SharedPreferences prefs = context.getSharedPreferences(gppCoinName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(gppCoinLastCheckedKey);
        editor.remove(gppCoinAlertCountKey);
        editor.apply();
    }

    /**
     * Takes epoch milliseconds.
     */
    public static void setGppCoinLastChecked(Context context, long timeMillis) {
        SharedPreferences prefs = context.getSharedPreferences(gppCoinName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(gppCoinLastCheckedKey, timeMillis);
        editor.apply();
    }

    /**
     * Returned as a boxed Long but never null, since getLong falls back to 0.
     */
    public static Long getGppCoinLastChecked(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(gppCoinName, Context.MODE_PRIVATE);
        return prefs.getLong(gppCoinLastCheckedKey, 0L);
    }

    /**
     * Stored through apply.
     */
    public static void setGppCoinAlertCount(Context context, int count) {
        SharedPreferences prefs = context.getSharedPreferences(gppCoinName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(gppCoinAlertCountKey, count);
        editor.apply();
    }

    /**
     * Returns 0 when unset.
     */
    public static int getGppCoinAlertCount(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(gppCoinName, Context.MODE_PRIVATE);
        return prefs.getInt(gppCoinAlertCountKey, 0);
    }

    private static String multiBookshelfDialogName = "multiBookshelfActionDialogShow";
    private static String multiBookshelfDialogStatusKey = "multiBookshelfActionDialogShowStatus";
    /**
     * Package-private; stored through apply.
     */
    static void setMultiBookshelfDialogStatus(Context context, boolean status) {
        SharedPreferences prefs = context.getSharedPreferences(multiBookshelfDialogName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(multiBookshelfDialogStatusKey, status);
        editor.apply();
    }
    /**
     * Package-private; defaults to false.
     */
    static boolean isMultiBookshelfDialogShow(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(multiBookshelfDialogName, Context.MODE_PRIVATE);
        return prefs.getBoolean(multiBookshelfDialogStatusKey, false);
    }
    /**
     * After removal the getter returns false.
     */
    public static void clearMultiBookshelfDialogStatus(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(multiBookshelfDialogName, Context.MODE_PRIVATE).edit();
        editor.remove(multiBookshelfDialogStatusKey);
        editor.apply();
    }
    
    private static String unpurchaseBookDisplayName = "unpurchaseBookDisplay";
    private static String unpurchaseBookDisplayStatusKey = "unpurchaseBookDisplayStatus";
    private static String unpurchaseBookDisplayDialogKey = "unpurchaseBookDisplayDialogStatus";
    private static String unpurchaseBookDisplayStoreKey = "unpurchaseBookDisplayStoreStatus";
    private static String unpurchaseBookDisplayInitialKey = "unpurchaseBookDisplayInitialDisplayStatus";

    /**
     * The four unpurchased-book flags share one file.
     */
    public static void setUnpurchaseBookDisplayStatus(Context context, boolean status) {
        SharedPreferences prefs = context.getSharedPreferences(unpurchaseBookDisplayName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(unpurchaseBookDisplayStatusKey, status);
        editor.apply();
    }
    /**
     * Stored through apply.
     */
    public static void setUnpurchaseInitialDisplay(Context context, boolean status) {
        SharedPreferences prefs = context.getSharedPreferences(unpurchaseBookDisplayName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(unpurchaseBookDisplayInitialKey, status);
        editor.apply();
    }
    /**
     * Stored through apply.
     */
    public static void setUnpurchaseStoreStatus(Context context, boolean status) {
        SharedPreferences prefs = context.getSharedPreferences(unpurchaseBookDisplayName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(unpurchaseBookDisplayStoreKey, status);
        editor.apply();
    }
    /**
     * Defaults to false.
     */
    public static boolean isUnpurchaseBookDisplayStatus(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(unpurchaseBookDisplayName, Context.MODE_PRIVATE);
        return prefs.getBoolean(unpurchaseBookDisplayStatusKey, false);
    }
    /**
     * Defaults to true.
     */
    public static boolean isUnpurchaseInitialDisplay(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(unpurchaseBookDisplayName, Context.MODE_PRIVATE);
        return prefs.getBoolean(unpurchaseBookDisplayInitialKey, true);
    }
    /**
     * Defaults to true.
     */
    public static boolean isUnpurchaseStoreStatus(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(unpurchaseBookDisplayName, Context.MODE_PRIVATE);
        return prefs.getBoolean(unpurchaseBookDisplayStoreKey, true);
    }
    /**
     * Removes all four unpurchased-book keys in one apply, the dialog key among them.
     */
    public static void clearUnpurchaseDisplay(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(unpurchaseBookDisplayName, Context.MODE_PRIVATE).edit();
        editor.remove(unpurchaseBookDisplayStatusKey);
        editor.remove(unpurchaseBookDisplayDialogKey);
        editor.remove(unpurchaseBookDisplayStoreKey);
        editor.remove(unpurchaseBookDisplayInitialKey);
        editor.apply();
    }

    private static String removableSdCardPrefName = "RemovableExternalSDCardUuid";
    private static String originalRemovableSdCardKey = "OriginalRemovableExternalSDCard";
    private static String exchangeRemovableSdCardKey = "ExchangeRemovableExternalSDCard";

    /**
     * The original and exchange SD card uuids share one file and are stored as given.
     */
    public static void setOriginalRemovableSdCard(Context context, String sdCardUuid) {
        SharedPreferences prefs = context.getSharedPreferences(removableSdCardPrefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(originalRemovableSdCardKey, sdCardUuid);
        editor.apply();
    }

    /**
     * Returns null when unset.
     */
    public static String getOriginalRemovableSdCard(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(removableSdCardPrefName, Context.MODE_PRIVATE);
        return prefs.getString(originalRemovableSdCardKey, null);
    }
    /**
     * Stored through apply.
     */
    public static void setExchangeRemovableSdCard(Context context, String sdCardUuid) {
        SharedPreferences prefs = context.getSharedPreferences(removableSdCardPrefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(exchangeRemovableSdCardKey, sdCardUuid);
        editor.apply();
    }
    /**
     * Returns null when unset.
     */
    public static String getExchangeRemovableSdCard(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(removableSdCardPrefName, Context.MODE_PRIVATE);
        return prefs.getString(exchangeRemovableSdCardKey, null);
    }

    private static String bookshelfPhysicalDeleteCheckName = "BookshelfDesignPhysicalDeleteCheck";
    private static String bookshelfPhysicalDeleteEnableKey = "BookshelfDesignPhysicalDeleteEnable";

    /**
     * Stored through apply in its own file.
     */
    public static void setBookshelfPhysicalDeleteEnable(Context context, boolean enableDialog) {
        SharedPreferences.Editor editor = context.getSharedPreferences(bookshelfPhysicalDeleteCheckName, Context.MODE_PRIVATE).edit();
        editor.putBoolean(bookshelfPhysicalDeleteEnableKey, enableDialog);
        editor.apply();
    }

    /**
     * Defaults to false.
     */
    public static boolean isBookshelfPhysicalDeleteEnable(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(bookshelfPhysicalDeleteCheckName, Context.MODE_PRIVATE);
        return prefs.getBoolean(bookshelfPhysicalDeleteEnableKey, false);
    }

    private static String bookContentPhysicalDeleteCheckName = "BookContentPhysicalDeleteCheck";
    private static String bookContentPhysicalDeleteEnableKey = "BookContentPhysicalDeleteEnable";

    /**
     * Stored through apply in its own file.
     */
    public static void setBookContentPhysicalDeleteEnable(Context context, boolean enableDialog) {
        SharedPreferences.Editor editor = context.getSharedPreferences(bookContentPhysicalDeleteCheckName, Context.MODE_PRIVATE).edit();
        editor.putBoolean(bookContentPhysicalDeleteEnableKey, enableDialog);
        editor.apply();
    }

    /**
     * Defaults to false.
     */
    public static boolean isBookContentPhysicalDeleteEnable(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(bookContentPhysicalDeleteCheckName, Context.MODE_PRIVATE);
        return prefs.getBoolean(bookContentPhysicalDeleteEnableKey, false);
    }

    private static String receiveInfoMessageName = "ReceiveInfoMessage";
    private static String receiveInfoMessageStateKey = "ReceiveInfoMessageState";
    private static String receiveInfoMbaasObjectIdKey = "ReceiveInfoMBaaSObjectId";
    /**
     * The retry state lives in its own file, so clearReceiveInfoMessage leaves it in place.
     */
    private static String receiveInfoMessageRetryName = "ReceiveInfoMessageRetry";
    private static String receiveInfoMessageRetryStateKey = "ReceiveInfoMessageRetryState";
    /**
     * Stored through apply.
     */
    public static void setReceiveInfoMessageState(Context context, boolean receiveState) {
        SharedPreferences.Editor editor = context.getSharedPreferences(receiveInfoMessageName, Context.MODE_PRIVATE).edit();
        editor.putBoolean(receiveInfoMessageStateKey, receiveState);
        editor.apply();
    }

    /**
     * Defaults to false.
     */
    public static boolean isReceiveInfoMessageState(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(receiveInfoMessageName, Context.MODE_PRIVATE);
        return prefs.getBoolean(receiveInfoMessageStateKey, false);
    }

    /**
     * Stores the object id string; a null id removes it.
     */
    public static void setReceiveInfoMbaasObjectId(Context context, String receiveId) {
        SharedPreferences.Editor editor = context.getSharedPreferences(receiveInfoMessageName, Context.MODE_PRIVATE).edit();
        editor.putString(receiveInfoMbaasObjectIdKey, receiveId);
        editor.apply();
    }

    /**
     * Returns null when unset.
     */
    public static String getReceiveInfoMbaasObjectId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(receiveInfoMessageName, Context.MODE_PRIVATE);
        return prefs.getString(receiveInfoMbaasObjectIdKey, null);
    }
    /**
     * Written to the retry file, not the message file.
     */
    public static void setReceiveInfoMessageRetryState(Context context, boolean receiveRetryState) {
        SharedPreferences.Editor editor = context.getSharedPreferences(receiveInfoMessageRetryName, Context.MODE_PRIVATE).edit();
        editor.putBoolean(receiveInfoMessageRetryStateKey, receiveRetryState);
        editor.apply();
    }

    /**
     * Defaults to false.
     */
    public static boolean isReceiveInfoMessageRetryState(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(receiveInfoMessageRetryName, Context.MODE_PRIVATE);
        return prefs.getBoolean(receiveInfoMessageRetryStateKey, false);
    }

    /**
     * The storage type, device token, FCM token and update flag share the pushNotification file.
     */
    private static String pushNotificationName = "pushNotification";
    private static String pushNotificationStorageKey = "pushNotificationStorage";
    private static String mbaasDeviceTokenKey = "mbaasDeviceToken";
    private static String fcmTokenKey = "fcmToken";
    private static String fcmUpdateKey = "FCMUpdate";

    /**
     * Package-private; no getter in this class reads this token.
     */
    static void setMbaasDeviceToken(Context context, String deviceToken) {
        SharedPreferences.Editor editor = context.getSharedPreferences(pushNotificationName, Context.MODE_PRIVATE).edit();
        editor.putString(mbaasDeviceTokenKey, deviceToken);
        editor.apply();
    }

    /**
     * Stored through apply; a null token removes it.
     */
    public static void setFcmToken(Context context, String token) {
        SharedPreferences.Editor editor = context.getSharedPreferences(pushNotificationName, Context.MODE_PRIVATE).edit();
        editor.putString(fcmTokenKey, token);
        editor.apply();
    }

    /**
     * Returns null when unset.
     */
    public static String getFcmToken(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(pushNotificationName, Context.MODE_PRIVATE);
        return prefs.getString(fcmTokenKey, null);
    }

    /**
     * Stored through apply.
     */
    public static void setFcmUpdate(Context context, boolean update) {
        SharedPreferences.Editor editor = context.getSharedPreferences(pushNotificationName, Context.MODE_PRIVATE).edit();
        editor.putBoolean(fcmUpdateKey, update);
        editor.apply();
    }

    /**
     * Defaults to false.
     */
    public static boolean isFcmUpdate(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(pushNotificationName, Context.MODE_PRIVATE);
        return prefs.getBoolean(fcmUpdateKey, false);
    }

    /**
     * Stores the storage type's toString(); a null type throws NullPointerException.
     */
    public static void setPushNotificationStorage(Context context, FontStorageType storageType) {
        SharedPreferences.Editor editor = context.getSharedPreferences(pushNotificationName, Context.MODE_PRIVATE).edit();
        editor.putString(pushNotificationStorageKey, storageType.toString());
        editor.apply();
    }

    /**
     * Only the storage entry is removed; the tokens stay.
     */
    public static void clearPushNotificationStorage(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(pushNotificationName, Context.MODE_PRIVATE).edit();
        editor.remove(pushNotificationStorageKey);
        editor.apply();
    }

    /**
     * Removes the message state and the object id but not the retry state, which lives in another
     * file.
     */
    public static void clearReceiveInfoMessage(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(receiveInfoMessageName, Context.MODE_PRIVATE).edit();
        editor.remove(receiveInfoMessageStateKey);
        editor.remove(receiveInfoMbaasObjectIdKey);
        editor.apply();
    }

    private static String autoSyncBookshelfSetVisibilityName = "AutoSyncBookshelfSetVisibility";
    private static String autoSyncBookshelfSetVisibilityKey = "AutoSyncBookshelfSetVisibilityValue";

    /**
     * Stored through apply.
     */
    public static void setAutoSyncBookshelfSetVisibilityValue(Context context, boolean visible) {
        SharedPreferences prefs = context.getSharedPreferences(autoSyncBookshelfSetVisibilityName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(autoSyncBookshelfSetVisibilityKey, visible);
        editor.apply();
    }

    /**
     * Defaults to false.
     */
    public static boolean isAutoSyncBookshelfSetVisibilityValue(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(autoSyncBookshelfSetVisibilityName, Context.MODE_PRIVATE);
        return prefs.getBoolean(autoSyncBookshelfSetVisibilityKey, false);
    }

    /**
     * Import progress is stored as a plain int: 0 idle, 1 running, 2 complete. The setter does not
     * check against these, so any int round-trips.
     */
    private static String highSpeedImportPrefName = "HighSpeedContentFileVersionImportMode";
    private static String highSpeedImportStateKey = "HighSpeedContentFileVersionImportState";
    public static int importStateIdle = 0;
    public static int importStateRunning = 1;
    public static int importStateComplete = 2;

    /**
     * Returns importStateIdle when nothing has been stored.
     */
    public static int getHighSpeedImportState(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(highSpeedImportPrefName, Context.MODE_PRIVATE);
        return prefs.getInt(highSpeedImportStateKey, importStateIdle);
    }

    /**
     * Stored through apply.
     */
    public static void setHighSpeedImportState(Context context, int state) {
        SharedPreferences.Editor editor = context.getSharedPreferences(highSpeedImportPrefName, Context.MODE_PRIVATE).edit();
        editor.putInt(highSpeedImportStateKey, state);
        editor.apply();
    }

    /**
     * The first-login dialog flag, the sync state, the conflict flag and the uuid-created flag
     * share one file.
     */
    private static String autoSyncBookshelfSetName = "AutoSyncBookshelfSet";
    private static String autoSyncUuidCreatedKey = "AutoSyncBookshelfSetSaveForUuidCreated";
    private static String autoSyncBookshelfSetStateKey = "AutoSyncBookshelfSetState";
    private static String autoSyncBookshelfSetConflictKey = "AutoSyncBookshelfSetConflict";

    /**
     * Uses a literal key, with no field, for the first-login dialog flag.
     */
    public static void setAutoSyncFirstLoginDialog(Context context, boolean visible) {
        SharedPreferences prefs = context.getSharedPreferences(autoSyncBookshelfSetName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("AutoSyncBookshelfSetFirstLoginDialog", visible);
        editor.apply();
    }

    /**
     * Stored through apply.
     */
    public static void setAutoSyncBookshelfSetState(Context context, boolean autoSyncEnable) {
        SharedPreferences.Editor editor = context.getSharedPreferences(autoSyncBookshelfSetName, Context.MODE_PRIVATE).edit();
        editor.putBoolean(autoSyncBookshelfSetStateKey, autoSyncEnable);
        editor.apply();
    }

    /**
     * Defaults to false.
     */
    public static boolean isAutoSyncBookshelfSetState(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(autoSyncBookshelfSetName, Context.MODE_PRIVATE);
        return prefs.getBoolean(autoSyncBookshelfSetStateKey, false);
    }

    /**
     * Package-private; stored through apply.
     */
    static void setAutoSyncConflict(Context context, boolean autoSyncConflict) {
        SharedPreferences prefs = context.getSharedPreferences(autoSyncBookshelfSetName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(autoSyncBookshelfSetConflictKey, autoSyncConflict);
        editor.apply();
    }

    /**
     * Defaults to false.
     */
    public static boolean isAutoSyncConflict(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(autoSyncBookshelfSetName, Context.MODE_PRIVATE);
        return prefs.getBoolean(autoSyncBookshelfSetConflictKey, false);
    }

    /**
     * Committed synchronously; the result is commit's success flag.
     */
    public static boolean setAutoSyncUuidCreated(Context context, boolean created) {
        SharedPreferences prefs = context.getSharedPreferences(autoSyncBookshelfSetName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(autoSyncUuidCreatedKey, created);
        return editor.commit();
    }

    /**
     * Defaults to false.
     */
    public static boolean isAutoSyncUuidCreated(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(autoSyncBookshelfSetName, Context.MODE_PRIVATE);
        return prefs.getBoolean(autoSyncUuidCreatedKey, false);
    }

    //アカウント累積
    private static String accumulateUserStateName = "AccumulateUserState";
    /**
     * The cookie string shares its file with two literal keys that clearAccumulateUserState
     * removes.
     */
    private static String accumulateUserStateCookiesKey = "AccumulateUserStateCookies";
    /**
     * True for a non-empty cookie string, via the getter below.
     */
    public static boolean hasAccumulateUserStateCookies(Context context){
        return !EpubTextUtils.isNullOrEmpty(getAccumulateUserStateCookies(context));
    }
    /**
     * Opens the file in MODE_MULTI_PROCESS, under which the platform checks the file on disk for
     * changes even when it is already loaded in this process.
     */
    public static String getAccumulateUserStateCookies(final Context context) {
        SharedPreferences prefs = context.getSharedPreferences(accumulateUserStateName, Context.MODE_MULTI_PROCESS);
        return prefs.getString(accumulateUserStateCookiesKey, null);
    }
    /**
     * Package-private; stores the string as given.
     */
    static void setAccumulateUserStateCookies(Context context, String cookiesNameString) {
        SharedPreferences prefs = context.getSharedPreferences(accumulateUserStateName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(accumulateUserStateCookiesKey, cookiesNameString);
        editor.apply();
    }

    /**
     * Removes the cookie string and two literal-keyed entries in one apply.
     */
    public static void clearAccumulateUserState(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(accumulateUserStateName, Context.MODE_PRIVATE).edit();
        editor.remove("AccumulateUserStateBwmember");
        editor.remove("AccumulateUserStateBweternity");
        editor.remove(accumulateUserStateCookiesKey);
        editor.apply();
    }

    private static String chooseThemeModeName = "ChooseThemeMode";
    private static String chooseThemeStateKey = "ChooseThemeState";

    /**
     * The mode is stored as ThemeMode2's getValue(), with DEVICE_SETTINGS's value as the fallback,
     * and decoded by ThemeMode2.fromValue.
     */
    public static ThemeMode2 getChooseThemeMode(final Context context) {
        SharedPreferences prefs = context.getSharedPreferences(chooseThemeModeName, Context.MODE_PRIVATE);
        int state = prefs.getInt(chooseThemeStateKey, ThemeMode2.DEVICE_SETTINGS.getValue());
        return ThemeMode2.fromValue(state);
    }

    /**
     * Stores themeMode.getValue(); a null mode throws NullPointerException.
     */
    public static void setChooseThemeMode(Context context, ThemeMode2 themeMode) {
        SharedPreferences prefs = context.getSharedPreferences(chooseThemeModeName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(chooseThemeStateKey, themeMode.getValue());
        editor.apply();
    }


    /**
     * The file and key fields are declared below the methods; static initialisation runs before
     * any call.
     */
    public static void setLoginedBookListUpdateCount(Context context, int count) {
        SharedPreferences prefs = context.getSharedPreferences(loginedBookListUpdateName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(loginedBookListUpdateCountKey, count);
        editor.apply();
    }

    /**
     * Returns 0 when unset.
     */
    public static int getLoginedBookListUpdateCount(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(loginedBookListUpdateName, Context.MODE_PRIVATE);
        return prefs.getInt(loginedBookListUpdateCountKey, 0);
    }

    private static String loginedBookListUpdateName = "loginedBookListUpdateSuccess";
    private static String loginedBookListUpdateCountKey = "loginedBookListUpdateSuccessCount";

    /**
     * Defaults to false.
     */
    public static boolean isActivityForeground(Context context){
        SharedPreferences prefs = context.getSharedPreferences(fastableActivityForegroundName, Context.MODE_PRIVATE);
        return prefs.getBoolean(activityForegroundKey,false);
    }
    /**
     * putBoolean unboxes the Boolean argument, so null throws NullPointerException; the write is
     * committed synchronously.
     */
    public static boolean setActivityForeground(Context context,Boolean foreground){
        SharedPreferences prefs = context.getSharedPreferences(fastableActivityForegroundName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(activityForegroundKey,foreground);
        return editor.commit();
    }
    //アクティビティのフォアグランド
    private static String fastableActivityForegroundName = "FastableActivityForeground";
    private static String activityForegroundKey = "ActivityForeground";

    /**
     * Walks every CourseKind and writes the setting under the key of each course whose id equals
     * courseId, then commits once; if no course matches, nothing is staged. The Integer id is
     * unboxed for the == test against the int courseId, so ids compare by value.
     */
    public static boolean setSettingForCode(Context context, int courseId, boolean setting) {
        SharedPreferences.Editor editor = context.getSharedPreferences(kadokawaSubscriptionCourseName, Context.MODE_PRIVATE).edit();

        Integer id;
        for ( CourseStatusManager.CourseKind course : CourseStatusManager.CourseKind.values()) {
            id = course.getId();
            if (id == courseId) editor.putBoolean(course.getKey(), setting);
        }
        return editor.commit();
    }

    /**
     * Returns the stored flag of the first course whose id matches: false when that flag is unset,
     * and false when no course matches.
     */
    public static boolean isSettingEnabledForCode(Context context, int courseId) {
        SharedPreferences prefs = context.getSharedPreferences(kadokawaSubscriptionCourseName, Context.MODE_PRIVATE);

        Integer id;
        for (CourseStatusManager.CourseKind course : CourseStatusManager.CourseKind.values()) {
            id = course.getId();
            if (id == courseId) return prefs.getBoolean(course.getKey(), false);
        }
        return false;
    }

    private static String kadokawaSubscriptionCourseName = "KadkawaSubscriptionCorse";

    /**
     * The dialog-visible and agree flags share the AdjustConfirmDialog file, whose fields are
     * declared below.
     */
    public static boolean isAdjustConfirmDialogVisible(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(adjustConfirmDialogName,
                Context.MODE_PRIVATE);
        return prefs.getBoolean(adjustConfirmDialogVisibleKey, false);
    }

    /**
     * Committed synchronously; the result is commit's success flag.
     */
    public static boolean setAdjustConfirmDialogVisible(Context context, boolean isVisible) {
        SharedPreferences prefs = context.getSharedPreferences(adjustConfirmDialogName,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(adjustConfirmDialogVisibleKey, isVisible);
        return editor.commit();
    }

    /**
     * Defaults to false until agreement has been stored.
     */
    public static boolean isAdjustConfirmAgree(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(adjustConfirmDialogName,
                Context.MODE_PRIVATE);
        return prefs.getBoolean(adjustConfirmAgreeKey, false);
    }

    /**
     * Committed synchronously.
     */
    public static boolean setAdjustConfirmAgree(Context context, boolean agree) {
        SharedPreferences prefs = context.getSharedPreferences(adjustConfirmDialogName,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(adjustConfirmAgreeKey, agree);
        return editor.commit();
    }

    /**
     * Removes both flags in one apply.
     */
    public static void clearAdjustConfirm(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(adjustConfirmDialogName, Context.MODE_PRIVATE).edit();
        editor.remove(adjustConfirmDialogVisibleKey);
        editor.remove(adjustConfirmAgreeKey);
        editor.apply();
    }

    private static String adjustConfirmDialogName = "AdjustConfirmDialog";
    private static String adjustConfirmDialogVisibleKey = "AdjustConfirmDialogVisible";
    private static String adjustConfirmAgreeKey = "AdjustConfirmResultAgree";

    /**
     * Keeps separate counters for vertical and horizontal, chosen by isVertical; both start at 0.
     */
    public static int getGestureTutorialCount(final Context context, boolean isVertical) {
        SharedPreferences prefs = context.getSharedPreferences("gestureTutorial", Context.MODE_PRIVATE);
        return isVertical ? prefs.getInt("displayCountVertical", 0) : prefs.getInt("displayCountHorizontal", 0);
    }

    /**
     * Reads the current count, then stores it plus one in the same orientation's key; for example,
     * a stored 2 becomes 3.
     */
    public static void incrementGestureTutorialCount(final Context context, boolean isVertical) {
        int count = getGestureTutorialCount(context, isVertical);
        SharedPreferences.Editor editor = context.getSharedPreferences("gestureTutorial", Context.MODE_PRIVATE).edit();
        if (isVertical) {
            editor.putInt("displayCountVertical", ++count);
        } else {
            editor.putInt("displayCountHorizontal", ++count);
        }
        editor.apply();
    }

    // レビューダイアログ
    public static long getReviewShowTime(Context context) {
        // Returns 0 when no time has been stored.
        SharedPreferences prefs = context.getSharedPreferences("ReviewShowTime", Context.MODE_PRIVATE);
        return prefs.getLong("ReviewShowTime", 0L);
    }

    /**
     * Stores the long as given under the key ReviewShowTime.
     */
    public static void setReviewShowTime(Context context, long flag) {
        SharedPreferences prefs = context.getSharedPreferences("ReviewShowTime", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("ReviewShowTime", flag);
        editor.apply();
    }

    private static String mobileDataDialogConfirmName = "MobileDataDialogConfirm";
    private static String mobileDataDialogDisplayKey = "DisplayDialog";

    /**
     * Stored through apply.
     */
    public static void setMobileDataDialogConfirm(Context context, boolean isConfirm) {
        SharedPreferences prefs = context.getSharedPreferences(mobileDataDialogConfirmName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(mobileDataDialogDisplayKey, isConfirm);
        editor.apply();
    }

    /**
     * Defaults to true.
     */
    public static boolean isMobileDataDialogConfirm(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(mobileDataDialogConfirmName, Context.MODE_PRIVATE);
        return prefs.getBoolean(mobileDataDialogDisplayKey, true);
    }

    /**
     * The order is stored as BookshelfSortOrder's int value, with CREATE_AT as the fallback, and
     * decoded by fromCode.
     */
    public static BookshelfSortOrder getBookshelvesOrder(Context context){
        SharedPreferences prefs = context.getSharedPreferences("bookshelvesSetting", Context.MODE_PRIVATE);
        int orderValue = prefs.getInt("_order", BookshelfSortOrder.CREATE_AT.getValue());
        return BookshelfSortOrder.fromCode(orderValue);
    }

    /**
     * Besides the change time, this forces the order to HAND, so recording a change also switches
     * the sort order; both are written in one apply.
     */
    public static void setBookshelvesOrderChangeTime(Context context, long time){
        SharedPreferences.Editor editor = context.getSharedPreferences("bookshelvesSetting", Context.MODE_PRIVATE).edit();
        editor.putLong("_order_change_time",time);
        editor.putInt("_order", BookshelfSortOrder.HAND.getValue());
        editor.apply();
    }

    /**
     * Stores the raw int order and its change time together; the int is not checked, so it must be
     * one of BookshelfSortOrder's values.
     */
    public static void setBookshelvesOrder(Context context,int order, long time){
        SharedPreferences.Editor editor = context.getSharedPreferences("bookshelvesSetting", Context.MODE_PRIVATE).edit();
        editor.putInt("_order",order);
        editor.putLong("_order_change_time",time);
        editor.apply();
    }

    private static String subscriptionTimeoutName = "SubscriptionTimeout";
    private static String subscriptionTimeoutLogKey = "SubscriptionTimeoutLog";

    /**
     * Stores the log string as given.
     */
    public static void setSubscriptionTimeoutLog(Context context, String logData) {
        SharedPreferences prefs = context.getSharedPreferences(subscriptionTimeoutName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(subscriptionTimeoutLogKey, logData);
        editor.apply();
    }

    /**
     * Returns null when no log is stored.
     */
    public static String getSubscriptionTimeoutLog(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(subscriptionTimeoutName, Context.MODE_PRIVATE);
        return prefs.getString(subscriptionTimeoutLogKey, null);
    }

    /**
     * After removal the getter returns null.
     */
    public static void clearSubscriptionTimeoutLog(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(subscriptionTimeoutName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(subscriptionTimeoutLogKey);
        editor.apply();
    }

    private static String transportName = "BookshelfTransport";
    private static String transportingKey = "Transporting";

    /**
     * Set while the bookshelf transport (BookshelfSetTransportActivity) runs; cleared when it ends
     * or fails.
     */
    public static void setTransporting(Context context, boolean transporting) {
        // Stored through apply in the BookshelfTransport file.
        SharedPreferences.Editor editor = context.getSharedPreferences(transportName, Context.MODE_PRIVATE).edit();
        editor.putBoolean(transportingKey, transporting);
        editor.apply();
    }

    private static String deviceRegistrationName = "DeviceRegistration";
    private static String deviceRegisteredKey = "DeviceRegistered";

    /**
     * Whether this device is registered with the book info server (BookInfoServerManagementActivity).
     */
    public static boolean isDeviceRegistered(Context context) {
        // Defaults to false.
        SharedPreferences prefs = context.getSharedPreferences(deviceRegistrationName, Context.MODE_PRIVATE);
        return prefs.getBoolean(deviceRegisteredKey, false);
    }

    /**
     * Stored through apply.
     */
    public static void setDeviceRegistered(Context context, boolean registered) {
        SharedPreferences.Editor editor = context.getSharedPreferences(deviceRegistrationName, Context.MODE_PRIVATE).edit();
        editor.putBoolean(deviceRegisteredKey, registered);
        editor.apply();
    }

    /**
     * All five badge flags below live in this one file, each under a literal key and each
     * defaulting to true.
     */
    private static String bookViewBadgeName = "BookViewBadge";

    /** The read state mark of the shelf's book views; shown unless turned off. */
    public static boolean isReadStateVisible(Context context) {
        return context.getSharedPreferences(bookViewBadgeName, Context.MODE_PRIVATE).getBoolean("readStateVisible", true);
    }

    /** The new arrival mark of the shelf's book views; shown unless turned off. */
    public static boolean isNewArrivalVisible(Context context) {
        return context.getSharedPreferences(bookViewBadgeName, Context.MODE_PRIVATE).getBoolean("newArrivalVisible", true);
    }

    /** The episode count of the shelf's series views; shown unless turned off. */
    public static boolean isEpisodeCountVisible(Context context) {
        return context.getSharedPreferences(bookViewBadgeName, Context.MODE_PRIVATE).getBoolean("episodeCountVisible", true);
    }

    /** The new icon of the book list's cells; shown unless turned off. */
    public static boolean isNewIconVisible(Context context) {
        return context.getSharedPreferences(bookViewBadgeName, Context.MODE_PRIVATE).getBoolean("newIconVisible", true);
    }

    /** The reading rate of the book list's cells; shown unless turned off. */
    public static boolean isReadingRateVisible(Context context) {
        return context.getSharedPreferences(bookViewBadgeName, Context.MODE_PRIVATE).getBoolean("readingRateVisible", true);
    }

    private static String bookSaveChoiceName = "BookSaveChoice";
    private static String bookSaveAskKey = "ask";
    private static String bookSaveConnectionTypeKey = "connectionType";

    /**
     * The my books save choice (SaveDialogHandler): asked until "don't ask again" is ticked, which
     * stores false here and the chosen connection type (0 default, 1 login session).
     */
    public static boolean isFirstRun(Context context) {
        return context.getSharedPreferences(bookSaveChoiceName, Context.MODE_PRIVATE).getBoolean(bookSaveAskKey, true);
    }

    /**
     * The parameter is the ask flag itself; passing false is what isFirstRun later reports.
     */
    public static void setSyncEnabled(Context context, boolean ask) {
        context.getSharedPreferences(bookSaveChoiceName, Context.MODE_PRIVATE).edit().putBoolean(bookSaveAskKey, ask).apply();
    }

    /** -1 until a connection type has been chosen. */
    public static int getConnectionType(Context context) {
        return context.getSharedPreferences(bookSaveChoiceName, Context.MODE_PRIVATE).getInt(bookSaveConnectionTypeKey, -1);
    }

    /**
     * Stores the connection type int as given, without checking it.
     */
    public static void setSyncMode(Context context, int connectionType) {
        context.getSharedPreferences(bookSaveChoiceName, Context.MODE_PRIVATE).edit().putInt(bookSaveConnectionTypeKey, connectionType).apply();
    }

    /** True once a login status other than the initial one has been stored. */
    public static boolean hasLoggedInBefore(Context context) {
        return getLoginStatus(context) != LoginStatus.INITIAL;
    }

    private static String debugSettingName = "DebugSetting";

    /** Debug builds only (ApiClient): answers every request with a timeout. Off unless set. */
    public static boolean isDebugTimeoutEnabled(Context context) {
        return context.getSharedPreferences(debugSettingName, Context.MODE_PRIVATE).getBoolean("timeout", false);
    }

    /**
     * The kpid of the login URL: the portal's lbwsid cookie (HttpHelper and AudiobookDownloader read
     * it before they open that URL); null without one.
     */
    public static String getKpid(Context context) {
        // Looks up cookies for the URL made of the BwDomain string resource followed by
        // AppStrings.PATH_SEPARATOR, then reads that entry from the returned map.
        return CookieHelper.getCookies(context.getString(R.string.BwDomain) + AppStrings.PATH_SEPARATOR).get("lbwsid");
    }

    /**
     * This key is stored in the applicationStartup file.
     */
    private static String backgroundSyncKey = "backgroundSyncSucceeded";

    /**
     * The member-id sync after a login (BackgroundSyncTask): true once it has finished, false after
     * it failed or when a login asks for a full first sync (AdditionalLoginActivity).
     */
    public static void setBackgroundSyncSucceeded(Context context, boolean succeeded) {
        // Shares the applicationStartup file with the login dialog and startup notice flags.
        context.getSharedPreferences(applicationStartupName, Context.MODE_PRIVATE).edit().putBoolean(backgroundSyncKey, succeeded).apply();
    }

    /**
     * The same as setBackgroundSyncSucceeded(context, true).
     */
    public static void onBackgroundSyncDone(Context context) {
        setBackgroundSyncSucceeded(context, true);
    }

    /**
     * Reads the flag written by the two methods above; false until a sync has succeeded.
     */
    public static boolean isInitialSyncDone(Context context) {
        return context.getSharedPreferences(applicationStartupName, Context.MODE_PRIVATE).getBoolean(backgroundSyncKey, false);
    }

    /**
     * The four account values share the AccountInfo file under literal keys.
     */
    private static String accountInfoName = "AccountInfo";

    /** The account of the my books login; MyBookListActivity overwrites all four before a fresh version-up. */
    public static void setAccountName(Context context, String accountName) {
        context.getSharedPreferences(accountInfoName, Context.MODE_PRIVATE).edit().putString("accountName", accountName).apply();
    }

    /**
     * Each of the four setters applies its own edit, so they are written as four separate updates,
     * not one.
     */
    public static void setAccountToken(Context context, String accountToken) {
        context.getSharedPreferences(accountInfoName, Context.MODE_PRIVATE).edit().putString("accountToken", accountToken).apply();
    }

    /**
     * Stored through apply; a null key removes the entry.
     */
    public static void setSessionKey(Context context, String sessionKey) {
        context.getSharedPreferences(accountInfoName, Context.MODE_PRIVATE).edit().putString("sessionKey", sessionKey).apply();
    }

    /**
     * Stored through apply; a null cookie removes the entry.
     */
    public static void setSessionCookie(Context context, String sessionCookie) {
        context.getSharedPreferences(accountInfoName, Context.MODE_PRIVATE).edit().putString("sessionCookie", sessionCookie).apply();
    }

    /** The book list's search word, which MyBookListActivity saves under "editString" with its list state. */
    public static void clearSearchWord(Context context) {
        // Leaves the position, labels and condition map in place, unlike clearBookListState.
        context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit().remove("editString").apply();
    }

    private static String downloadNoticeName = "DownloadNotice";
    private static String downloadNoticeKey = "DownloadNotice";

    /** Set when the my books list is opened from a download notification; cleared by clearPendingState. */
    public static void setDownloadNotice(Context context, Boolean notice) {
        // putBoolean unboxes the Boolean argument, so null throws NullPointerException.
        context.getSharedPreferences(downloadNoticeName, Context.MODE_PRIVATE).edit().putBoolean(downloadNoticeKey, notice).apply();
    }

    /**
     * Removes the key instead of storing false.
     */
    public static void clearPendingState(Context context) {
        context.getSharedPreferences(downloadNoticeName, Context.MODE_PRIVATE).edit().remove(downloadNoticeKey).apply();
    }
}
