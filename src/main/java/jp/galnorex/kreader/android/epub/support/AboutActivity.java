/*
 * Builds an about screen whose title depends on the build variant and which shows the app version.
 * When LoginState.needsLogin returns true, it also opens the book database, shows three book
 * counts and checks the cached state of active skins. Tapping the about image may open a dialog or
 * the SD card diagnosis screen. The icon's listener closes the screen, and onDestroy closes the
 * database helper opened in onCreate.
 */
package jp.galnorex.kreader.android.epub.support;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.auth.token.TokenStore;
import app.db.BookDatabase;
import app.db.BookshelfStore2;
import app.db.DatabaseHelper;
import app.db.SkinDao2;
import app.db.SkinDao2.SkinRecord;
import app.dialog.DialogUtils;
import jp.galnorex.kreader.android.epub.R;
import jp.galnorex.kreader.android.epub.bookshelf.BookshelfSkin;
import jp.galnorex.kreader.android.epub.widget.FooterView;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;
import jp.galnorex.kreader.android.epub.widget.SdCardDiagnosisActivity;

/**
 * Aboutの本体
 */
public class AboutActivity extends KreaderBaseActivity {


    /**
     * Set only in onCreate's count branch, together with dbHelper and dataSource. In the other
     * branch all three stay null.
     */
    private SkinDao2 bookDao;
    private DatabaseHelper dbHelper;
    /**
     * Starts as an empty array, so code that reads it before onCreate fills it sees zero entries.
     */
    private SkinRecord[] bookEntries = new SkinRecord[0];
    private BookshelfStore2 dataSource;

    @Override
    protected BookshelfStore2 createMenuModel() {
        // Returns null unless onCreate took the count branch and created the BookDatabase.
        return dataSource;
    }

    @Override
    protected void onStartupComplete() {
    }

    @Override
    protected void onDataReady() {
    }

    /**
     * 認証済みの場合、ダウンロード状況に応じてダイアログまたはSDカード診断画面を開く
     */
    public void onAboutImageClicked(final View imageview) {
        /** 認証判定 */
        boolean isAuth = new TokenStore(getApplicationContext()).hasToken();
        // Without a stored token the click does nothing.
        if(!isAuth) {
            return;
        } else {
            /** ダウンロードしている本がないかチェック */
            boolean isBooksNotDownload = BookDownloadManager.hasUnfinishedBooks();
            Intent intent = null;
            // Unfinished downloads take priority, so only a simple dialog is shown. The diagnosis
            // screen is not opened.
            if(isBooksNotDownload) {
                DialogUtils.showSimple(this);
            } else {
                boolean isEnableWebView = BuildVariant.isTwBuild();
                // On the Tw build variant the click ends here without opening any screen.
                if (isEnableWebView) {
                    return;
                }
                intent = new Intent(getApplicationContext(), SdCardDiagnosisActivity.class);
                startActivity(intent);
           }
        }
    }

    /**
     * アイコンのクリックリスナーから呼ばれる
     */
    public static void onIconClicked(AboutActivity activity, View view) {
        // The view is passed through, but closeScreen finishes the activity whatever view was
        // clicked.
        activity.closeScreen(view);
    }

    private void closeScreen(View view) {
        finish();
    }

    /**
     * 端末向きの変更
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        setTitle(ApplicationStatus.appTitle);

        TextView textView = (TextView)findViewById(R.id.aboutTitle);

        // Picks one of three title strings: the Tw variant, the Th variant, or the default for any
        // other build.
        if(BuildVariant.isTwBuild()) {
            textView.setText("STORY\u2606TRAIL\u96fb\u5b50\u66f8 for Android");
        } else if(BuildVariant.isThBuild()) {
            textView.setText("STORY\u2606TRAIL Thailand for Android");
        } else {
            textView.setText("STORY\u2606TRAIL for Android");
        }

        ImageView abouticon = (ImageView) findViewById(R.id.abouticon);
        // Clicks on the icon go through AboutClickListener, which is given this activity.
        abouticon.setOnClickListener(new AboutClickListener(this));

        TextView versionTextView = (TextView) findViewById(R.id.version_detail);
        versionTextView.setText("Version." + ThemeUtils.getVersionName(getApplicationContext()));

        /** 非ログインユーザの場合は、冊数表示は非表示 */


        if(LoginState.needsLogin(this)) {
            /** 冊数を表示 */
            dbHelper = new DatabaseHelper(getApplicationContext());
            // This one writable handle is shared by BookDatabase and SkinDao2. It is released when
            // onDestroy closes dbHelper.
            SQLiteDatabase database = dbHelper.getWritableDatabase();
            //データベースをオープン
            dataSource = new BookDatabase(this, database);

            int totalBooks = ((BookDatabase) dataSource).countBooksForLoginType(AppPreferences.getLoginStatus(this));
            int allBooks = ((BookDatabase) dataSource).countBooks();

            // 特定のログイン状態では、ログイン種別ごとの冊数を取る
            if (LoginState.isBwLoginOnly(this) || LoginState.isNicoLoginOnly(this)) {
                totalBooks = ((BookDatabase) dataSource).countBooksForLoginType(AppPreferences.getLoginStatus(this));
                allBooks = ((BookDatabase) dataSource).countBooksForLogin(AppPreferences.getLoginStatus(this));
            }



            TextView allBooksTextView = (TextView)findViewById(R.id.bookshelfCountRegisted);
            TextView totalBooksTextView = (TextView)findViewById(R.id.bookshelfCountAll);
            TextView notRead = (TextView)findViewById(R.id.bookshelfCountBggray);


            // allBooks is shown in the bookshelfCountRegisted view, and totalBooks in
            // bookshelfCountAll.
            allBooksTextView.setText(getString(R.string.common_book_entries_count, String.valueOf(allBooks)));
            totalBooksTextView.setText(getString(R.string.common_book_entries_count, String.valueOf(totalBooks)));
            // Shows the difference of the two counts. For example, totalBooks 12 and allBooks 5
            // display 7.
            notRead.setText(getString(R.string.common_book_entries_count, String.valueOf(totalBooks - allBooks)));

            bookDao = new SkinDao2(database);
            bookEntries = bookDao.getActive();
            for(int i = 0, n = bookEntries.length; i < n; i++) {
                // Internal skins are skipped. Each other active skin is checked with its id and
                // downloaded version.
                if (!bookDao.isInternal(bookEntries[i].skinId)) {
                    BookshelfSkin.isSkinCached(getApplicationContext(), bookEntries[i].skinId, bookEntries[i].downloadedVersion);
                }
            }


            FooterView footerView1 = (FooterView) findViewById(R.id.footerView1);
            Button bookshelfFooter = (Button)footerView1.findViewById(R.id.bookshelfFooter);
            // Both branches mark the bookshelf footer button as selected.
            bookshelfFooter.setSelected(true);
        } else {
            // The three count views are removed from the layout rather than left empty.
            findViewById(R.id.bookshelfCountAll).setVisibility(View.GONE);
            findViewById(R.id.bookshelfCountRegisted).setVisibility(View.GONE);
            findViewById(R.id.bookshelfCountBggray).setVisibility(View.GONE);
            FooterView footerView = (FooterView) findViewById(R.id.footerView1);
            Button button = (Button)footerView.findViewById(R.id.bookshelfFooter);
            button.setSelected(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // dbHelper is non-null only if onCreate opened the database, so the null check covers the
        // hidden-count path.
        if (dbHelper != null) {
            dbHelper.close();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Only delegates to the base class. closeScreen ends the activity through this method.
     */
    @Override
    public void finish() {
        super.finish();
    }
}
