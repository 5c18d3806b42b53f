package util001.framework.init;

/**
 * The texts that load.entry() would fill stay hidden (README): the tests and the start give the holders their jobs
 * read the same tokens of their own, the store's address its setting, the database helper (one a process) this
 * test's data folder, the file provider's roots this test's folders and the purchase recovery's flags their start values,
 * whichever test ran before.
 */
public final class TestTokens {

    public static void give() throws ReflectiveOperationException {
        java.lang.reflect.Field instance = app.db.DatabaseHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // FileProvider keeps each authority's roots from the first use, under that test's own files folder.
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        jp.galnorex.kreader.android.epub.store.payment.PurchaseRetryHandler.inProgress = false;
        jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity.sSkipPaymentCheck = false;
        AppStrings.baseUrl = org.robolectric.RuntimeEnvironment.getApplication().getString(jp.galnorex.kreader.android.epub.R.string.base_url);
        AppStrings.DEFAULT_SKIN_ID = "101";
        CA.QB = "test-no-design";
        AppStrings.LIGHT_THEME_COLOR = "#102030";
        AppStrings.DARK_THEME_COLOR = "#302010";
        AppStrings.ID_SEPARATOR = "/";
        AppStrings.SEPARATOR = "/";
        AppStrings.PLACEHOLDER_ID = "test-placeholder";
        AppStrings.WB = "101";
        AppStrings.LIGHT_THEME_VALUE = "101";
        CA.xa = "/";
        AppStrings.FLAG_ON = "1";
        AppStrings.FLAG_OFF = "0";
        AppStrings.BUNDLED = "1";
        AppStrings.NOT_BUNDLED = "0";
        AppStrings.BUNDLE_MARK = "1";
        AppStrings.EMPTY_BOOK_UUID = "test-empty-book";
        AppStrings.SKIP_UUID = "test-empty-book";
        AppStrings.EMPTY_BOOK_FLAG = "1";
        AppStrings.QB = "state-qb";
        AppStrings.SET_VALUE = "1";
        AppStrings.UNSET_VALUE = "0";
        AppStrings.STRIP_MARKER = "test-strip";
        AppStrings.RGBA_SUFFIX = "test-rgba";
        AppStrings.RGBA_SEPARATOR = "test-sep";
        AppStrings.DELIVERY_STATUS_OK = "test-delivered";
        AppStrings.expectedStatus = "test-delivered";
        AppStrings.SB = "state-sb";
        AppStrings.VB = "state-vb";
        AppStrings.percentFormat = "%d%%";
        AppStrings.PATH_SEPARATOR = "/";
        AppStrings.urlWildcard = ".*";
        AppStrings.iterationCountText = "1000";
        AppStrings.lineBreak = "\n";
        AppStrings.redirectPath = "/app/login/redirect";
        AppStrings.secondRedirectPath = "/app/login/redirect2";
        AppStrings.thirdRedirectPath = "/app/login/redirect3";
        AppStrings.fourthRedirectPath = "/app/login/redirect4";
        AppStrings.BOOK_DIR_SUFFIX = "/nondrm";
        AppStrings.AUTHOR_SEPARATOR = " / ";
        AppStrings.QUOTE_MARK = "'";
        AppStrings.CFI_URI_PREFIX = "#"; // the viewer takes a leading "#" off "#epubcfi(...)" (EpubCfiUtils)
        AppStrings.ha = ",";
        AppStrings.pathSeparator = "/";
        AppStrings.KEY_SUFFIX = "/";
        AppStrings.ARCHIVE_EXTENSION = ".test-archive";
        AppStrings.DECRYPTED_ARCHIVE_PATH = "/test-decrypted";
        AppStrings.ROOT_DIR_PREFIX = "/test-root/";
        AppStrings.ROOT_DIR_SUFFIX = "/test-books";
        AppStrings.DEFAULT_DATE = "-";
        AppStrings.noDatePlaceholder = "-";
        AppStrings.fileSuffix = "test-suffix";
        AppStrings.MEMO_REMOVED = "test-memo-removed";
        AppStrings.DISPLAY_FLAG_HIDDEN = "test-hidden";
        AppStrings.EXCLUDED_BOOK_UUID = "test-excluded";
        AppStrings.DEFAULT_VALUE = "0";
        AppStrings.UNSENT = "0";
        AppStrings.SENDING_FLAG_WAITING = "0";
        AppStrings.ALT_VALUE = "1";
        // The store's cookies and links, the login screens' patterns, the diagnosis colours, file paths
        AppStrings.cookiePath = "/";
        AppStrings.cookieDomainSuffix = "/";
        CA.PATH_PREFIX = "/";
        CA.SUBSCRIPTION_ENTRY_PATH = "/test-subscription-entry";
        AppStrings.wildcard = ".*";
        AppStrings.wildcardRegex = ".*";
        AppStrings.colorAlert = "#C03030";
        AppStrings.colorNormal = "#30A040";
        AppStrings.FILE_SEPARATOR = "/";
        AppStrings.PATH_DELIMITER = "/";
        AppStrings.separator = "/";
        AppStrings.EMPTY_VALUE = "";
        AppStrings.DETAIL_OPEN = " (";
        AppStrings.DETAIL_CLOSE = ")";
        AppStrings.DEFAULT_COVER_VALUE = "1";
        AppStrings.wildcard = ".*";
        // The shelf page's edit mode: Deselect all's count, the read marks that Change status writes
        AppStrings.ZERO_COUNT = "0";
        AppStrings.FINISHED_READING_TRUE = "1";
        AppStrings.FINISHED_READING_FALSE = "0";
    }
}
