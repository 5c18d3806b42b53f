/*
 * Seeds and resets the bookshelf database from bundled assets. Skin settings come from
 * per-directory settings.json files under skins/v2, skin designs from XML files under skins, and
 * bundled products from bundles/bundles.json. The parsed records are written through DAOs that the
 * constructor builds over one shared SQLiteDatabase. initialize rebuilds the skins, a single
 * default shelf and its cover row, then empties the book caches. resetDatabase wipes the tables,
 * preferences and downloaded files before calling initialize. updateAll only adds missing skins
 * and rewrites stored books that match bundled products or are sample entries.
 */
package app.db;

import app.bookshelf.ui.BookEntry;
import app.bookshelf.ui.BookInfoSource;
import app.bookshelf.ui.BookSortMode;
import app.bookshelf.ui.BookshelfDisplaySize;
import app.bookshelf.ui.ServerBookInfo;
import app.books.api.ProductInfo;
import app.books.api.PurchasedBook;
import app.valvizo.ReflectFile;
import app.net.EpubException;
import app.sync.BookDownloader;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.galnorex.kreader.android.epub.books.mybook.MyBookListActivity;
import jp.galnorex.kreader.android.epub.bookshelf.BookshelfViewPagerActivity;
import jp.galnorex.kreader.android.epub.support.ApplicationStatus;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.FileUtil;
import jp.galnorex.kreader.android.epub.support.FormatUtils;
import jp.galnorex.kreader.android.epub.support.JsonUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.ThemeUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import util001.framework.init.AppStrings;

public class BookshelfInitializer {
    Context context;
    SQLiteDatabase database;
    private BookshelfDao2 shelfDao;
    /**
     * Declared as the interface type, but the constructor always builds it as a BookDatabase.
     * Several methods cast it back to BookDatabase, so assigning another implementation would make
     * those casts throw ClassCastException.
     */
    private BookshelfStore2 bookshelfDao;
    private ZooDao layoutDao;
    private SkinDao2 productDao;
    private SkinDao skinDao;
    private SkinSettingDao settingDao;
    private CoverDao shelfPrefsDao;
    private ExternalLinkStore styleDao;

    /**
     * Every DAO shares the passed database. Nothing here opens or closes it, so the caller owns
     * its lifetime.
     */
    private BookshelfInitializer(SQLiteDatabase database,Context context){
        this.database=database;
        this.shelfDao=new BookshelfDao2(database);
        this.bookshelfDao=new BookDatabase(context,database);
        this.layoutDao=new ZooDao(database);
        this.productDao=new SkinDao2(database);
        this.skinDao=new SkinDao(database);
        this.settingDao=new SkinSettingDao(database);
        this.shelfPrefsDao=new CoverDao(database);
        this.styleDao=new ExternalLinkStore(database);
        this.context=context;
    }
    public static BookshelfInitializer create(SQLiteDatabase database,Context context){
        return new BookshelfInitializer(database,context);
    }

    /**
     * Builds one SearchRecord per skin directory under skins/v2 from its settings.json. A missing
     * required key such as skin_setting_id or theme throws JSONException, which the outer handler
     * catches. One bad skin therefore stops the scan, and only the skins read before it are
     * returned. Any failure yields a partial or empty list rather than an exception.
     */
    private List<SearchRecord> loadSkinSettings() {
        List<SearchRecord> result = new ArrayList<>();
        try {
            String[] assets = context.getResources().getAssets().list("skins/v2");
            for (int i = 0, n = assets.length; i < n; i++) {
                String name = assets[i];
                if (name.isEmpty()) {
                    continue;
                }
                SearchRecord skinData = new SearchRecord();
                boolean isMappingFile = name.equals("skin_mapping.xml");
                // the mapping file is not a skin directory
                if (!isMappingFile) {
                    JSONObject json;
                    try (InputStream inp = context.getAssets().open("skins/v2/" + name + "/settings.json")) {
                        json = JsonUtils.readJsonObject(inp);
                    }
                    skinData.setPageTitle(json.getString("skin_setting_id"));
                    skinData.setChapterName(json.getString("name"));
                    // isNull is true for a missing key and for a JSON null alike, so an optional
                    // field stays unset in either case.
                    if (!json.isNull("kana")) {
                        skinData.setPageNumber(json.getString("kana"));
                    }
                    skinData.setDescription(json.getString("description"));
                    skinData.setSortOrder(json.getInt("bookshelf_type"));
                    skinData.setStatus(json.getInt("theme"));
                    skinData.setKeyword(json.getString("background"));
                    skinData.setCondition(json.getString("add_button_icon"));
                    if (!json.isNull("add_button_background")) {
                        skinData.setShortcutName(json.getString("add_button_background"));
                    }
                    if (!json.isNull("title_background")) {
                        skinData.setBookTitle(json.getString("title_background"));
                    }
                    if (!json.isNull("title_background_opacity")) {
                        skinData.setPageCount(json.getInt("title_background_opacity"));
                    }
                    result.add(skinData);
                }
            }
        } catch (IOException e) {
            if (KReaderLog.enabled) {
                KReaderLog.error("failed to read skin design file", e);
            }
        } catch (Exception e) {
            if (KReaderLog.enabled) {
                KReaderLog.debug("XML Parse Error", e);
            }
        }
        return result;
    }

    /**
     * Reads the id, name and kana from each design XML's BookshelfSkin tag and adds one to the
     * count for every book tag. A design is added only when its parser reaches END_DOCUMENT, so a
     * file that fails mid-parse contributes nothing. The exception also ends the scan of the
     * remaining files. Example: a file with a BookshelfSkin tag and 12 book tags yields one entry
     * whose count was raised 12 times.
     */
    private List<SyncCounterEntry> loadSkinDesigns() {
        List<SyncCounterEntry> designs = new ArrayList<>();
        try {
            String[] assets = context.getResources().getAssets().list("skins");
            for (int i = 0, n = assets.length; i < n; i++) {
                String name = assets[i];
                // matches needs the whole name to fit the pattern, and the dot before xml accepts
                // any single character.
                if (!name.matches(".*design.xml")) {
                    continue;
                }
                SyncCounterEntry design = new SyncCounterEntry();
                try (InputStream inp = context.getAssets().open("skins/" + name)) {
                XmlPullParser xp = Xml.newPullParser();
                xp.setInput(inp, null);
                int eventType = xp.getEventType();
                loop:
                while (true) {
                    if (eventType == XmlPullParser.END_DOCUMENT) {
                        designs.add(design);
                        break loop;
                    }
                    // getName is read for every event but used only when the event is START_TAG.
                    String tagName = xp.getName();
                    if (eventType == XmlPullParser.START_TAG) {
                        if ("BookshelfSkin".equals(tagName)) {
                            design.setKey(xp.getAttributeValue(null, "id"));
                            design.setValue(xp.getAttributeValue(null, "name"));
                            design.setLabel(xp.getAttributeValue(null, "kana"));
                        } else if ("book".equals(tagName)) {
                            design.addToCount(1);
                        }
                    }
                    // Advancing last lets the END_DOCUMENT check at the top see each new event,
                    // including the final one.
                    eventType = xp.next();
                }
                }
            }
        } catch (IOException e) {
            if (KReaderLog.enabled) {
                KReaderLog.error("failed to read skin design file", e);
            }
        } catch (Exception e) {
            if (KReaderLog.enabled) {
                KReaderLog.debug("XML Parse Error", e);
            }
        }
        return designs;
    }

    /**
     * Parses bundles/bundles.json into one PurchasedBook per entry of its products array. Each one
     * is stamped with the current time as buy time, the default delivery status, buy store 1 and
     * buy member 3. A missing asset, unreadable JSON or a missing products key propagates to the
     * caller instead of being swallowed.
     */
    private List<PurchasedBook> loadProducts() throws EpubException, IOException, JSONException {
        List result = new ArrayList();
        JSONObject json = null;

        InputStream inp = null;
        try {
            inp = context.getAssets().open("bundles/bundles.json");
            json = JsonUtils.readJsonObject(inp);
        } finally {
            if (inp != null) {
                inp.close();
            }
        }
        JSONArray productsArray = json.getJSONArray("products");
        for (int i = 0, n = productsArray.length(); i < n; i++) {
            JSONObject it = productsArray.getJSONObject(i);
            ProductInfo info = new ProductInfo(it);
            PurchasedBook product = new PurchasedBook();
            product.setBuyTime(FormatUtils.formatIsoDate(new Date()));
            product.setProduct(info);
            product.setDeliveryStatus(AppStrings.DEFAULT_VALUE);
            product.setBuyStore(1);
            product.setBuyMember(3);
            result.add(product);
        }
        return result;
    }

    /**
     * Empties the book table and the tables behind layoutDao and styleDao. Shelves, skins and
     * cover rows are left as they are.
     */
    private void clearCaches() {
        bookshelfDao.clearTable();
        layoutDao.deleteAll();
        styleDao.clearTable();
    }

    /**
     * Static, so it can run without an initializer. apply updates the in-memory values at once but
     * writes the file asynchronously.
     */
    public static void clearPreferences(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("bookshelvesSetting", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("_order");
        editor.remove("_order_change_time");
        editor.remove("_style_size");
        editor.apply();
    }

    /**
     * For each stored book, saves the bundled product whose uuid equals the book's version, unless
     * that uuid is already stored. It then writes the book back once per matching product.
     */
    private void updateBookshelfEntries() throws EpubException, IOException, JSONException {
        BookInfoSource[] books = bookshelfDao.listAll();
        for (int i = 0, n = books.length; i < n; i++) {
            BookInfoSource book = books[i];
            // The asset is parsed again for each stored book. A read or parse failure aborts the
            // whole update through the declared exceptions.
            List<PurchasedBook> products = loadProducts();
            // store the bundled product info of a matching book once
            for (PurchasedBook it : products) {
                // Matching compares the stored book's version string with the product uuid, so a
                // null version throws NullPointerException here.
                if (book.getVersion().equals(it.getProduct().getUuid())) {
                    // The existence check keeps a single product row per uuid, even across
                    // repeated runs or duplicate bundle entries.
                    if (!((BookDatabase) bookshelfDao).hasProductUuid(it.getProduct().getUuid())) {
                        ((BookDatabase) bookshelfDao).saveProductInfo(it);
                    }
                }
            }
            // The matching product's buy member and store are copied onto the book, so a bundled
            // book ends with rating 3 and buy store 1. Other books are not saved.
            products = loadProducts();
            for (PurchasedBook it : products) {
                if (book.getVersion().equals(it.getProduct().getUuid())) {
                    book.setRating(it.getBuyMember());
                    book.setBuyStore(it.getBuyStore());
                    ((BookDatabase) bookshelfDao).saveServerBook(book);
                }
            }
        }
    }

    /**
     * Of the sample books, only BookEntry instances get rating 1 and buy store 1 and are saved
     * back. Other sample types are left as they are.
     */
    private void updateTitleEntries() {
        BookInfoSource[] books = ((BookDatabase) bookshelfDao).getSampleBooks();
        for (int i = 0, n = books.length; i < n; i++) {
            BookInfoSource it = books[i];
            boolean isSampleEntry = it instanceof BookEntry;
            if (isSampleEntry) {
                it.setRating(1);
                it.setBuyStore(1);
                ((BookDatabase) bookshelfDao).saveSampleBookServer(it);
            }
        }
    }

    /**
     * Adds only the asset skins whose setting id is not yet stored, writing both the skin row and
     * its setting row under that id. Skins already present keep their stored values, whereas
     * initDefaults deletes and rewrites all of them.
     */
    private void updateSkinSettings() {
        for (SearchRecord setting : loadSkinSettings()) {
            boolean exist = skinDao.exists(setting.getPageTitle());
            if (!exist) {
                skinDao.insert(setting.getPageTitle(), setting.getChapterName(), setting.getPageNumber(),
                        setting.getDescription(), setting.getSortOrder()
                );
                settingDao.insertSetting(
                        setting.getPageTitle(),
                        setting.getStatus(),
                        setting.getKeyword(),
                        setting.getCondition(),
                        setting.getShortcutName(),
                        setting.getBookTitle(),
                        setting.getPageCount()
                );
            }
        }
    }

    /**
     * The order matters. Skins are reloaded first; addDefaultShelf then deletes every shelf and
     * returns the id of the one it inserts. That id becomes the only cover row, and only after
     * that are the book caches emptied.
     */
    public void initialize() {
        initDefaults();
        saveDefaultShelfId(addDefaultShelf());
        clearCaches();
    }

    /**
     * Clears the shelf table so that only the default shelf remains, then inserts it. The ADD sort
     * mode is stored as a string in both the file name and file path fields, and the display size
     * as the MEDIUM value.
     */
    public long addDefaultShelf() {
        shelfDao.deleteAll();
        ServerBookInfo shelfRecord = new ServerBookInfo();
        // string resource for the default shelf title
        shelfRecord.setTitle(context.getString(2131755984));
        shelfRecord.setAuthor(AppStrings.DEFAULT_VALUE);
        shelfRecord.setVersion(0);
        shelfRecord.setCoverUrl("");
        shelfRecord.setFileName(String.valueOf(BookSortMode.ADD.value));
        shelfRecord.setFilePath(String.valueOf(BookSortMode.ADD.value));
        shelfRecord.setFileSize(BookshelfDisplaySize.MEDIUM.getValue());
        final boolean isDarkTheme = ThemeUtils.isDarkMode(context);
        // The last-modified field carries a theme value chosen from the current dark-mode state:
        // LIGHT_THEME_VALUE in light mode, otherwise "203".
        if (!isDarkTheme) {
            shelfRecord.setLastModified(AppStrings.LIGHT_THEME_VALUE);
        } else {
            shelfRecord.setLastModified("203");
        }
        shelfRecord.setDownloadState(BookshelfDao2.GroupKind.UNSETTLED.value);
        shelfRecord.setCreatedAt(System.currentTimeMillis());
        shelfRecord.setUpdatedAt(0);
        return shelfDao.insertShelfRecord(shelfRecord);
    }

    /**
     * Replaces every cover row with one for the given shelf id, stored as text, with cover type
     * NOT_SET and the current cover-visibility preference.
     */
    public void saveDefaultShelfId(long shelfId) {
        shelfPrefsDao.deleteAll();
        shelfPrefsDao.insertDefaultCover(
                String.valueOf(shelfId),
                CoverDao.CoverType.NOT_SET.getValue(),
                AppStrings.DEFAULT_VALUE,
                AppPreferences.getBookshelfDisplayCoverVisible(context)
        );
    }
    /**
     * Deletes and reinserts every skin and skin setting from the assets. It then inserts one
     * design row per design XML: its id, name, kana and book count, followed by the fixed values
     * 1, 1 and null.
     */
    public void initDefaults() {
        skinDao.deleteAll();
        settingDao.deleteAll();
        for (SearchRecord setting : loadSkinSettings()) {
            skinDao.insert(setting.getPageTitle(), setting.getChapterName(), setting.getPageNumber(),
                    setting.getDescription(), setting.getSortOrder()
            );
            settingDao.insertSetting(
                    setting.getPageTitle(),
                    setting.getStatus(),
                    setting.getKeyword(),
                    setting.getCondition(),
                    setting.getShortcutName(),
                    setting.getBookTitle(),
                    setting.getPageCount()
            );
        }
        for (SyncCounterEntry designInfo : loadSkinDesigns()) {
            productDao.insertInternal(
                    designInfo.getKey(),
                    designInfo.getValue(),
                    designInfo.getLabel(),
                    designInfo.getCount(),
                    1,
                    1,
                    null
            );
        }
    }

    /**
     * The context must be an Activity whose Application is an ApplicationStatus. Otherwise the
     * cast near the end throws ClassCastException after the data has already been wiped.
     */
    public void resetDatabase() {
        DatabaseHelper.clearAllTables(database);
        clearPreferences(context);
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.remove("_order_add_book");
        prefsEditor.remove("_order_add_book_prev");
        prefsEditor.remove("MyBookListActivityDisplayType");
        prefsEditor.remove("AdditionBookListActivityDisplayType");
        prefsEditor.apply();
        // Deletes, with their whole subtrees, only those top-level entries of the app's files
        // directory whose names BookDownloader.isLocalKey accepts.
        ReflectFile[] files = ReflectFile.fromFile(context.getFilesDir()).listFiles();
        for (int i = 0, n = files.length; i < n; i++) {
            ReflectFile it = files[i];
            boolean isLocalKey = BookDownloader.isLocalKey(it.getName());
            if (isLocalKey) {
                FileUtil.deleteRecursively(it);
            }
        }
        // Cleared before initialize, so saveDefaultShelfId reads the reset cover-visibility value
        // when it writes the new cover row.
        AppPreferences.clearBookshelfDisplayCoverVisible(context);
        initialize();
        AppPreferences.clearBookshelfOrder(context);
        AppPreferences.clearAllUncaughtException(context);
        AppPreferences.clearRatingExecDate(context);
        AppPreferences.clearCopyDialogType(context);
        AppPreferences.clearBookListAddDialogType(context);
        AppPreferences.clearAddActivityDisplayType(context);
        AppPreferences.clearMyBookDisplaySize(context);
        // Resets the app-wide timestamp and finishes the bookshelf pager and book list screens, so
        // neither keeps showing data from before the reset.
        ApplicationStatus status = (ApplicationStatus) ((Activity) context).getApplication();
        status.setTimestamp(null);
        status.finishActivity(BookshelfViewPagerActivity.class);
        status.finishActivity(MyBookListActivity.class);
        AppPreferences.clearIconVisibility(context);
    }
    /**
     * Non-destructive counterpart of initialize. It adds missing skins, then updates stored books
     * from bundled products, then updates sample entries. An exception from reading bundles.json
     * stops the sequence before updateTitleEntries runs.
     */
    public void updateAll() throws EpubException, IOException, JSONException {
        updateSkinSettings();
        updateBookshelfEntries();
        updateTitleEntries();
    }
}
