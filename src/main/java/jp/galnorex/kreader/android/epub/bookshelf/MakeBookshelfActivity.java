/*
 * Lets the user create a new bookshelf by entering a name and choosing one skin, then returns the
 * new shelf to the calling screen. onCreate opens one writable database that the shelf, skin and
 * cover DAOs share, and onDestroy closes it. Tapping the skin row opens
 * SelectBookshelfDesignActivity, and onActivityResult stores the chosen skin id and rebuilds the
 * one-row skin list. onFinishClicked checks a one-second double-tap guard, the shelf limit and a
 * blank name before saveBookshelf writes the shelf and its default cover, starts a sync and
 * finishes with a result. onStart can run a server shelf load whose failure renumbers the default
 * name.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import jp.galnorex.kreader.android.epub.R;

import app.bookshelf.ui.SkinListAdapter;
import app.db.BookDatabase;
import app.db.BookshelfDao2;
import app.db.BookshelfStore2;
import app.db.CoverDao;
import app.db.DatabaseHelper;
import app.db.SkinDao;
import app.sync.ApiResultCode;
import app.sync.ShelfLoadTask;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import jp.galnorex.kreader.android.epub.books.SelectingBookshelfListActivity;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.ApplicationStatus;
import jp.galnorex.kreader.android.epub.support.BookshelfSyncController;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.MinimumVersionCheckTask;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;
import jp.galnorex.kreader.android.epub.widget.Notifier;

import util001.framework.init.AppStrings;

/**
 * 本棚新規登録画面
 */
public class MakeBookshelfActivity extends KreaderBaseActivity {
    /**
     * 選択されたスキン
     */
    private String selectedSkinId;
    /**
     * 選択されたスキンリスト
     */
    private List skinItems;

    /**
     * スキン選択リスト ビュー
     */
    private ListView skinListView;

    /**
     * キーボード表示/非表示
     */
    InputMethodManager inputMethodManager;
    /**
     * 選択されたスキンを表示するアダプター
     */
    private SimpleAdapter skinAdapter;

    /**
     * タッチエリア
     */
    private LinearLayout touchArea;
    /**
     * 本棚情報作成/編集部分
     */
    private LinearLayout nameInputContainer;
    /**
     * スキン情報管理データベース
     */
    private BookDatabase bookDatabase;

    /**
     * 本棚名入力部分
     */
    private EditText nameEditText;
    /**
     * 決定ボタン
     */
    private Button submitButton;

    /**
     * 現在選択されている本棚IDがデフォルトID(0）
     */
    public static final String DEFAULT_ID = String.valueOf(0);

    /**
     * データベース
     */
    private SQLiteDatabase database;
    /**
     * 本棚管理
     */
    private BookshelfDao2 bookshelfDao;
    /**
     * スキン管理
     */
    private SkinDao skinDao;
    /**
     * Preferences file "galnoRexBookshelfSettingSkin": onCreate reads the last used skin id from
     * it, and saveBookshelf writes the chosen skin id back.
     */
    private SharedPreferences prefs;
    /**
     * デフォルトの本棚名
     */
    private String defaultBookshelfName;

    /**
     * デフォルトスキン
     */
    private String defaultSkinId;
    /**
     * 表示順番号
     */
    private int displayOrder;

    /**
     * Inserts the default cover row for a newly created shelf.
     */
    private CoverDao bookshelfStateDao;
    /**
     * リストビュー
     */
    static final int[] ADAPTER_TO_IDS = new int[] {
            R.id.textView_bookshelf_inner_name
    };

    /**
     * マップ
     */
    static final String[] ADAPTER_FROM_KEYS = new String[] {
            "name"
    };
    /**
     * 二重タップ防止フラグ
     */
    private boolean isFinishing = false;

    /**
     * イベントを伝播する activity 名の保持
     */
    private String calledActivityClass;

    /**
     * イベントを伝播する activity 名の保持
     */
    private String intentActivityClassName;

    /**
     * 本棚追加後冊を選択する画面への遷移有無
     */
    private boolean isAddBooksAfter = false;

    /**
     * ツールバー制御オブジェクト格納用
     */
    private Toolbar toolbar;

    /**
     * スキンの取得を行う
     *
     * @param context コンテキスト
     * @param list    リスト
     * @return スキンアダプター
     */
    public static SimpleAdapter createSkinAdapter(Context context, List list) {
        // Row layout activity_bookshelf_select_item, with each map's "name" key bound to the inner
        // name TextView through ADAPTER_FROM_KEYS and ADAPTER_TO_IDS.
        return new SkinListAdapter(context, list, R.layout.activity_bookshelf_select_item, ADAPTER_FROM_KEYS,
                ADAPTER_TO_IDS);
    }

    /**
     * 本棚を保存する
     *
     * @param bookstoreId 本棚名
     */
    private void saveBookshelf(String bookstoreId) {
        // The new shelf gets the display order passed in the intent (0 if absent) and the
        // currently selected skin, and createShelf returns the new row id used for everything
        // below.
        long shelfId = bookshelfDao.createShelf(bookstoreId, displayOrder, selectedSkinId);
        // Stamps the skin with the current time as its last apply time.
        skinDao.updateApplyTime(selectedSkinId, System.currentTimeMillis());// このスキンを使ったよ、と記録

        // The cover row is keyed by the shelf id as a string, starts as cover type NOT_SET with
        // the flag off, and takes its visibility from the app-wide cover display preference.
        bookshelfStateDao.insertDefaultCover(String.valueOf(shelfId), CoverDao.CoverType.NOT_SET.getValue(), AppStrings.FLAG_OFF,
                AppPreferences.getBookshelfDisplayCoverVisible(this)); // デフォルトの値を設定

        // 同期処理
        BookshelfSyncController.ShelfChangeLog after = new BookshelfSyncController.ShelfChangeLog();
        // Only the after-state is filled, with the new shelf id, and the before-state argument is
        // null because the shelf did not exist before.
        after.after.put(BookshelfSyncController.ShelfKey.SHELF_ID, String.valueOf(shelfId));
        // BOOKSHELF_ADD on the bookshelf list screen: syncShelfAndReload pushes the addition
        // before this screen returns its result.
        BookshelfSyncController sync = new BookshelfSyncController(MakeBookshelfActivity.this, BookshelfSyncController.BookshelfScreen.BOOKSHELF_LIST,
                BookshelfSyncController.BookshelfAction.BOOKSHELF_ADD, null, after);
        sync.syncShelfAndReload();

        // Three result shapes. When called from SelectingBookshelfActivity or
        // SelectingBookshelfListActivity, the result holds "called_activity_class" and
        // "inserted_id". Otherwise, without is_add_books_after, it holds "bookshelfId" and the
        // name. With that flag it holds "inserted_id" and "inserted_bookshelf_name". Callers must
        // read the key of their own path.
        Intent intent = new Intent();
        // 冊を追加する画面からの遷移のみ判定
        if (!EpubTextUtils.isNullOrEmpty(calledActivityClass) && (SelectingBookshelfActivity.class.getSimpleName().equals(calledActivityClass) || SelectingBookshelfListActivity.class.getSimpleName()
                .equals(calledActivityClass))) {
            // インテントに伝播元のContext情報を格納し戻す
            intent.putExtra("called_activity_class", MakeBookshelfActivity.class.getSimpleName());
            // 作成しされた本棚IDを渡す。
            intent.putExtra("inserted_id", shelfId);

            // Callers check "called_activity_class" to know the result came from this screen.
            setResult(RESULT_OK, intent);
            finish();
        } else if (!isAddBooksAfter) {
            // Plain creation: the result carries the id under "bookshelfId", not "inserted_id".
            returnBookshelfResult(shelfId, bookstoreId);
        } else {
            // 作成された本棚IDと本棚名を渡す
            intent.putExtra("inserted_id", shelfId);
            // The name is the raw text from the field, untrimmed.
            intent.putExtra("inserted_bookshelf_name", bookstoreId);
            setResult(RESULT_OK, intent);
            finish();
        }
        // finish() only schedules the close, so this still runs and makes the chosen skin the
        // preselected default the next time the screen opens.
        prefs = getSharedPreferences("galnoRexBookshelfSettingSkin", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("default_bookshelf_skin_id", selectedSkinId);
        editor.apply();
    }

    /**
     * 本棚情報をインテントに格納する
     *
     * @param databaseId 本棚ID
     * @param name       本棚名
     */
    private void returnBookshelfResult(long databaseId, String name) {
        // Result keys are "bookshelfId" (long) and "inserted_bookshelf_name".
        Intent intent = new Intent();
        intent.putExtra("bookshelfId", databaseId);
        intent.putExtra("inserted_bookshelf_name", name);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * キーボードを隠す
     */
    private void hideKeyboard() {
        // Moving focus to the container takes it off the name field, which fires the field's focus
        // listener: a non-blank name is copied to the label, and a blank one shows the empty-name
        // dialog.
        inputMethodManager.hideSoftInputFromWindow(nameInputContainer.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        nameInputContainer.requestFocus();
    }

    /**
     * 選択されたスキンを表示するリストを作成する
     */
    private void setupSkinList() {
        // A fresh list is built on each call, so the adapter created next never shares rows with
        // an earlier one.
        skinItems = new LinkedList();
        loadSkinItems();
        skinAdapter = createSkinAdapter(this, skinItems);
        skinListView.setAdapter(skinAdapter);
        // Single-choice mode on a list that holds at most the one selected skin.
        skinListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        skinListView.setItemsCanFocus(false);
    }

    /**
     * @param isEdit 本棚名称入力編集か否か
     */
    private void toggleNameEdit(Boolean isEdit) {
        // The label that shows the committed name. The edit field and the label swap visibility
        // with INVISIBLE, so both keep their space in the layout.
        TextView bookshelfNameTextView = (TextView) findViewById(R.id.editText_bookshelf_make_bookshelfname_setting);

        if (isEdit) {
            nameEditText.setVisibility(View.VISIBLE);
            bookshelfNameTextView.setVisibility(View.INVISIBLE);

            // Keyboard request goes through the container, and focus then moves to the field.
            inputMethodManager.showSoftInput(nameInputContainer, InputMethodManager.SHOW_IMPLICIT);
            nameEditText.requestFocus();
            // Places the cursor after the last character, so typing appends to the current name.
            nameEditText.setSelection(nameEditText.getText().length());
        } else {
            // Commits the edited text to the label before swapping back, so the label always shows
            // the last non-blank name.
            bookshelfNameTextView.setText(nameEditText.getText().toString());
            bookshelfNameTextView.setVisibility(View.VISIBLE);
            nameEditText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * toolbar の初期化処理を行う
     */
    private void setupToolbar() {
        // Title display on the action bar is disabled and the title is set on the toolbar itself,
        // with a close icon as navigation.
        toolbar = (Toolbar) findViewById(R.id.make_bookshelf_toolbar);

        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayShowTitleEnabled(false);
        }
        toolbar.setTitle(getString(R.string.bookshelf_create_text));

        toolbar.setNavigationIcon(R.drawable.btn_top_close);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null or empty caller name simply finishes. Only a MyBookListActivity caller
                // gets an explicit RESULT_CANCELED with an empty intent.
                if (EpubTextUtils.isNullOrEmpty(intentActivityClassName)) {
                    finish();
                } else if (intentActivityClassName.equals("MyBookListActivity")) {
                    Intent intent = new Intent();
                    setResult(RESULT_CANCELED, intent);
                    finish();
                } else {
                    finish();
                }
            }
        });
    }

    /**
     * 本棚名称が未入力の場合に表示するダイアログ
     */
    private void showDuplicateNameDialog() {
        // Shown when the trimmed name is empty. Dismissing it, by OK or otherwise, brings the
        // keyboard back and refocuses the name field so the user can type again.
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(R.string.bookshelf_duplicate_bookshelfname_title);
        b.setMessage(R.string.bookshelf_duplicate_bookshelfname_message);
        b.setPositiveButton(R.string.activity_common_ok, null);
        b.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                inputMethodManager.showSoftInput(nameInputContainer, InputMethodManager.SHOW_IMPLICIT);
                nameEditText.requestFocus();
            }
        });
        b.show();
    }

    /**
     * スキン情報を追加する
     */
    private void loadSkinItems() {
        SQLiteDatabase db = database;
        // If the shared database is already closed, the list stays empty and the screen shows no
        // skin row.
        if (!db.isOpen()) {
            return;
        }
        // Each visible skin becomes a map with "skin", "skinEx" (its detail, filled by id),
        // "isChecked" and "isBundle", but only the map whose id equals selectedSkinId is kept. For
        // example, with visible skins A, B and C and B selected, the list holds one row for B with
        // isChecked true. If no visible skin matches, it holds none.
        SkinDao.SkinInfo[] allSkins = skinDao.listVisible();
        int count = allSkins.length;
        for (int i = 0; i < count; i++) {
            SkinDao.SkinInfo m = allSkins[i];
            Map map = new HashMap();
            map.put("skin", m);

            SkinDao.SkinDetail ex = new SkinDao.SkinDetail();
            ex.id = m.id;
            skinDao.fillSkinDetail(ex);
            map.put("skinEx", ex);

            // 選択状態
            if (selectedSkinId.equals(m.id)) {
                // selectedSkinId is dereferenced here, so it must be non-null. onCreate and
                // onActivityResult set it before any list build.
                map.put("isChecked", true);
            } else {
                map.put("isChecked", false);
            }
            // セットもの
            if (m.bundleFlg == 1) {
                // bundleFlg 1 marks a set skin. Any other value is treated as not bundled.
                map.put("isBundle", AppStrings.FLAG_ON);
            } else {
                map.put("isBundle", AppStrings.FLAG_OFF);
            }
            // 選択中のスキンのみ追加
            if ((selectedSkinId.equals(m.id))) {
                // Only the selected skin is added, so the list has one or zero rows.
                skinItems.add(map);
            }
        }
    }

    /**
     * スキン情報を管理するデータベースを取得する
     *
     * @return スキン情報を管理するデータベース
     */
    protected BookDatabase getSkinRenderer() {
        // The BookDatabase built on the shared connection in onCreate. It is also returned as the
        // menu model.
        return bookDatabase;
    }

    /**
     * スキンIDからスキン情報を取得する
     *
     * @param skinId スキンID
     * @return スキン情報
     */
    protected SkinDao.SkinInfo findSkinById(String skinId) {
        // Searches all skins (getAll, not just the visible ones) and returns the first id match,
        // or null when none matches or skinId is null.
        SkinDao.SkinInfo[] infos = skinDao.getAll();
        for (int i = 0; i < infos.length; i++) {
            if (infos[i].id.equals(skinId)) {
                return infos[i];
            }
        }
        return null;
    }

    /**
     * スキン情報を更新する
     *
     * @param reloadData データをリロードするか否か
     */
    public void refreshSkinList(boolean reloadData) {
        // Passing true rebuilds the data and adapter. False only redraws the existing rows.
        if (reloadData) {
            setupSkinList();
        }
        skinAdapter.notifyDataSetChanged();

        skinListView.invalidateViews();

    }

    @Override
    protected BookshelfStore2 createMenuModel() {
        // The menu model is the same BookDatabase instance used for skins.
        return getSkinRenderer();
    }

    @Override
    protected void onDataReady() {
        // NOP
    }

    /**
     * このアクティビティを終了する
     */
    @Override
    public void finish() {
        // The modal exit animation is set right after super.finish(), so it applies to every close
        // path that goes through this override, including saveBookshelf and the toolbar button.
        super.finish();
        // アニメーションをセット
        overridePendingTransition(R.anim.activity_make_bookshelf_modal_out, R.anim.activity_make_bookshelf_modal_exit);
    }

    @Override
    protected void onStartupComplete() {
        // NOP
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (KReaderLog.enabled) {
            KReaderLog.info("MakeBookshelfActivity#onActivityResult");
        }
        // Only an OK result replaces the skin id, and the request code is not checked. A cancel
        // keeps the previous selection.
        if (RESULT_OK == resultCode) {
            // スキン選択結果を受け取る
            selectedSkinId = data.getStringExtra("selectBookshelfDesignId");
        }
        // Falls back to the default skin when the id is unknown. A returned intent without the
        // extra gives null, which findSkinById cannot match, so the default is used.
        SkinDao.SkinInfo skinInfo = findSkinById(selectedSkinId);
        if (skinInfo == null) {
            selectedSkinId = defaultSkinId;
        }
        // The list is rebuilt because only the selected skin appears in it.
        refreshSkinList(true);
        skinAdapter.notifyDataSetChanged();
        skinListView.invalidateViews();
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * キャンセルクリック時の処理
     *
     * @param view 各アイテムのビュー
     */
    public void onCancelClicked(View view) {
        finish();
    }

    /**
     * 本棚名タップ時の処理
     *
     * @param view 各アイテムのビュー
     */
    public void onClickBookshelfNameTextView(View view) {
        toggleNameEdit(true);
    }

    /**
     * スキン選択行タップ時の処理
     *
     * @param view 各アイテムのビュー
     */
    public void onClickSkinRow(View view) {
        hideKeyboard();  // キーボードを隠す

        // Blank names block opening the design picker. The keyboard is hidden first in either
        // case.
        if (EpubTextUtils.isBlank(nameEditText.getText().toString())) {
            return;
        }

        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), SelectBookshelfDesignActivity.class);
        // The shelf does not exist yet, so the picker receives the placeholder id "0".
        intent.putExtra("bookshelfId", DEFAULT_ID); // 本棚IDは保持しない。作成時はDmyID(0）を代入
        intent.putExtra("selectBookshelfDesignId", selectedSkinId); // スタイルIDを保持

        // The picker's result arrives in onActivityResult.
        startActivityForResult(intent, 10001);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: the list view, database, DAOs, selectedSkinId and submit button must all
        // be set before refreshSkinList(true) loads skins below.
        super.onCreate(savedInstanceState);

        // アニメーションをセット
        overridePendingTransition(R.anim.activity_make_bookshelf_modal_in, R.anim.activity_make_bookshelf_modal_out);
        // コンテンツをセット
        setContentView(R.layout.activity_bookshelf_select);
        // Scrolling cache is turned off for the skin list.
        skinListView = (ListView) findViewById(R.id.bookshelf_skin_list);
        skinListView.setScrollingCacheEnabled(false);
        // 決定ボタン
        submitButton = (Button) findViewById(R.id.button_bookshelf_make_submit);
        // データベース取得
        database = new DatabaseHelper(getApplicationContext()).getWritableDatabase();
        // All DAOs and BookDatabase share this one writable connection, which onDestroy closes.
        bookshelfDao = new BookshelfDao2(database);
        // スキン情報を取得
        skinDao = new SkinDao(database);
        // スキン情報を加えたデータベース生成
        bookDatabase = new BookDatabase(this, database);

        // The cover DAO uses the same connection.
        bookshelfStateDao = new CoverDao(database);

        // デフォルトの本棚名
        defaultBookshelfName = getIntent().getStringExtra("default_bookshelf_name");
        // 前回設定されていたスキンを選択状態にする
        prefs = getSharedPreferences("galnoRexBookshelfSettingSkin", MODE_PRIVATE);
        // Last used skin from preferences, or SkinDao.resolveSkinCode(this) on first use. It is
        // also the fallback for unknown skin ids.
        defaultSkinId = prefs.getString("default_bookshelf_skin_id", SkinDao.resolveSkinCode(this));
        selectedSkinId = defaultSkinId;
        // 表示順番号
        displayOrder = getIntent().getIntExtra("display_order", 0);
        // イベントを伝播させたいcontext
        calledActivityClass = getIntent().getStringExtra("called_activity_class");
        // Caller name used for the submit label here and for the toolbar close result.
        intentActivityClassName = getIntent().getStringExtra("intent_activity_class_name");

        // The next-step label is used for a MyBookListActivity caller or when is_add_books_after
        // is set. Otherwise the create label is used.
        isAddBooksAfter = getIntent().getBooleanExtra("is_add_books_after", false);
        if (!EpubTextUtils.isNullOrEmpty(intentActivityClassName) && intentActivityClassName.equals("MyBookListActivity")) {
            submitButton.setText(getResources().getString(R.string.bookshelf_create_next_button_text));
        } else {
            if (!isAddBooksAfter) {
                submitButton.setText(getResources().getString(R.string.bookshelf_create_button_text));
            } else {
                submitButton.setText(getResources().getString(R.string.bookshelf_create_next_button_text));
            }
        }

        // Must run after selectedSkinId is set, since loadSkinItems compares against it.
        refreshSkinList(true);
        nameEditText = (EditText) findViewById(R.id.editText_bookshelf_make_bookshelfname);
        // May be null if the intent has no default name.
        nameEditText.setText(defaultBookshelfName);  // デフォルト設定
        nameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    // EditTextにフォーカスが当たった場合は何もしない
                } else {
                    // EditTextからフォーカスが外れた場合TextViewを表示する
                    if (!EpubTextUtils.isNullOrEmpty(nameEditText.getText().toString().replaceAll("　", AppStrings.SPACE_REPLACEMENT).trim())) {
                        // The name is treated as blank when, after full-width spaces are replaced
                        // with AppStrings.SPACE_REPLACEMENT and the text is trimmed, it is null or
                        // empty. A non-blank name goes to the label, and a blank one opens the
                        // dialog instead.
                        toggleNameEdit(false);        // スペース・全角スペースのみ・未入力の場合は本棚名の変更は除外
                    } else {
                        showDuplicateNameDialog();
                    }
                }
            }
        });
        // 本棚名入力欄にフォーカスを当てて全選択
        nameEditText.requestFocus();
        // Selecting all lets the first keystroke replace the default name.
        nameEditText.selectAll();

        // キーボード表示/非表示
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // 本棚情報作成/編集部分
        nameInputContainer = (LinearLayout) findViewById(R.id.bookself_select_makebookshelf_info);
        // Touches on this area hide the keyboard. Returning false leaves the event unconsumed so
        // child views still receive it.
        touchArea = (LinearLayout) findViewById(R.id.bookshelf_touch_area_ex);
        touchArea.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                hideKeyboard();  // キーボードを隠す
                return false;
            }
        });

        // Set up last, after the caller name it checks is known.
        setupToolbar();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closed after super.onDestroy(), so the DAOs and BookDatabase on this connection must not
        // be used afterwards.
        database.close();
    }

    /**
     * OKクリック時の処理
     *
     * @param view 各アイテムのビュー
     */
    public void onFinishClicked(View view) {
        // Debounce: after an accepted tap, further taps are ignored until the main-thread Handler
        // clears the flag 1000 ms later, whether or not the save happened.
        if (isFinishing) {
            return;
        } else {
            isFinishing = true;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    isFinishing = false;
                }
            }, 1000);
        }
        // Shown on every accepted tap, before the limit and name checks.
        Notifier.show(this, getText(R.string.bookshelf_create_under_maintenance_title), this.getClass().getName(),
                getText(R.string.bookshelf_create_under_maintenance_text));

        // 本棚最大作成可能数を取得
        int bookshelfMaxCount = Integer.valueOf(getResources().getString(R.string.activity_make_bookshelf_maximum_value_int));

        // 最新の本棚数を取得
        int currentUseCount = bookshelfDao.countShelves();
        // 本棚が上限に達しているかの判定
        if (bookshelfMaxCount <= currentUseCount) {
            // Creation is refused when the existing shelf count reaches the resource limit. For
            // example, with a limit of 10 and 10 shelves, 10 <= 10 shows this warning and returns.
            AlertDialog.Builder warning = new AlertDialog.Builder(this);
            warning.setMessage(getString(R.string.bookshelf_over_maximum_text, String.valueOf(bookshelfMaxCount)));
            warning.setPositiveButton(R.string.activity_common_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                }
            });

            // The warning cannot be cancelled, so it closes only through OK, whose handler does
            // nothing.
            warning.setCancelable(false);
            warning.show();
            return;
        }

        // Same blank check as the focus listener, so a name of spaces is never saved.
        if (EpubTextUtils.isNullOrEmpty(nameEditText.getText().toString().replaceAll("　", AppStrings.SPACE_REPLACEMENT).trim())) {
            showDuplicateNameDialog();
        } else {
            String nameText = nameEditText.getText().toString();
            ((ApplicationStatus) getApplication()).markDirty();
            // The application is marked dirty before the shelf is written.
            saveBookshelf(nameText);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // サーバーと同期を取る
        boolean is = AppPreferences.isAutoSyncBookshelfSetState(getApplicationContext());
        // Server loading runs only when the auto-sync preference is on. It runs on every start,
        // including returns from the design picker.
        if (!is) {
            return;
        }
        // BOOKSHELF_NEW load on the shared database connection.
        ShelfLoadTask task = new ShelfLoadTask(this, ShelfLoadTask.ShelfAction.BOOKSHELF_NEW, database, new ShelfLoadTask.ResultListener() {
            @Override
            public void onSuccess(ApiResultCode notNecessaryToUpdate) {
                // Only an app-version error reaction is handled on success, by showing the update
                // dialog.
                if (ApiResultCode.ERROR_APP_VERSION == notNecessaryToUpdate) {
                    // アプリのバージョンが低い
                    MinimumVersionCheckTask.showUpdateDialog(MakeBookshelfActivity.this);
                }
            }

            @Override
            public void onFailure(ApiResultCode errorResult) {
                // View updates are posted to the UI thread.
                MakeBookshelfActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TextView bookshelfNameTextView =
                                (TextView) MakeBookshelfActivity.this.findViewById(R.id.editText_bookshelf_make_bookshelfname_setting);
                        // Renumbers the default name only while the label still shows the
                        // untouched default. With 3 shelves, the name is formatted with "4".
                        if (bookshelfNameTextView.getText().toString().equals(defaultBookshelfName)) {
                            int currentUseBookshelfCount = bookshelfDao.loadAllShelves().length;
                            bookshelfNameTextView.setText(getString(R.string.activity_bookshelf_default_shelf_name, String.valueOf((currentUseBookshelfCount + 1))));
                            nameEditText.setText(bookshelfNameTextView.getText());
                            // Storing the new default lets a later failure recognise this text as
                            // the untouched default.
                            defaultBookshelfName = bookshelfNameTextView.getText().toString();
                        }
                    }
                });
            }
        });
        // Runs on the thread pool with no arguments.
        task.executeOnThreadPool(new Void[0]);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch that reaches the activity itself hides the keyboard and is consumed by
        // returning true.
        hideKeyboard();  // キーボードを隠す
        return true;

    }
}
