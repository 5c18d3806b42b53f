/*
 * Lets the user pick an import storage in a two-choice dialog, then scans the book database in a
 * background task for books that fit that storage. The dialog's second action maps the selection
 * to a FontStorageType and an optional existing custom folder path, then starts ImportTask.
 * ImportTask shows a wait dialog, gathers two lists off the UI thread, and then, back on the UI
 * thread, does one of two things. It either hands both lists to BookListLoader, whose start and
 * completion callbacks show per-storage messages, or it shows an alert when nothing qualifies.
 */
package jp.galnorex.kreader.android.epub.support;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import app.bookshelf.ui.BookInfoSource;
import app.book.storage.BookListLoader;
import app.db.BookDatabase;
import app.db.DatabaseHelper;
import app.dialog.WaitDialog;
import app.valvizo.ReflectFile;
import jp.galnorex.kreader.android.epub.widget.ChoiceDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The Class StorageImportController.
 */
public class StorageImportController {

    /** The activity. */
    Activity activity;

    /**
     * Instantiates a new storage import controller.
     *
     * @param activity the activity
     */
    public StorageImportController(Activity activity) {
        this.activity = activity;
    }

    /**
     * Show import dialog.
     */
    public void showImportDialog() {
        // The preferences file is named after the package.
        SharedPreferences sharedPreferences = activity.getSharedPreferences(
                activity.getPackageName(), Context.MODE_PRIVATE);
        // An empty string means no custom folder is saved; this later decides whether the first
        // choice means internal or custom storage.
        final String customstorage = sharedPreferences.getString("filePath", "");
        int title = 2131756028;
        int message = 2131756029;

        boolean storageUsable = SdCardUtil.isCustomStorageUsable(sharedPreferences.getString("filePath", ""), activity);

        // When the saved custom storage is not usable, the alternate title and message pair
        // replaces the default one.
        if(!storageUsable) {
            title = 2131756026;
            message = 2131756027;
        }
        final ChoiceDialog dialog = new ChoiceDialog(activity);
        dialog.setChoiceLabels(title, message);
        dialog.setListener(new ChoiceDialog.ChoiceListener() {

            // Confirms the choice: turns the selection into a storage type and an optional folder
            // path, then starts the import.
            @Override
            public void onSecondAction() {
                ChoiceDialog.Choice selection = dialog.getSelection();
                // 何も選択されていなければダイアログを閉じずに待つ
                if (selection == null) {
                    return;
                }
                FontStorageType type = null;
                ReflectFile storagefolder = null;
                switch (selection) {
                // The first item means internal storage when no custom path is saved, otherwise
                // the custom folder at that path; the second item always means system storage.
                case FIRST_ITEM_BUTTON:
                    if ("".equals(customstorage)) {
                        type = FontStorageType.INTERNAL_STORAGE;
                    } else {
                        type = FontStorageType.CUSTOM_STORAGE;
                        storagefolder = new ReflectFile(customstorage);
                    }
                    break;
                case SECOND_ITEM_BUTTON:
                    type = FontStorageType.SYSTEM_STORAGE;
                    break;
                default:
                    break;
                }
                // Any other selection leaves type null, so the dialog closes without starting an
                // import.
                if (type == null) {
                    dialog.dismiss();
                    return;
                }

                // The path stays null unless a custom folder was chosen and still exists on disk;
                // null is passed on to the task unchanged.
                String storagefolderPath = null;
                if (storagefolder != null) {
                    if (storagefolder.exists()) {
                        storagefolderPath = storagefolder.getAbsolutePath();
                    }
                }

                // The task runs on a thread pool, and dismissing right after does not wait for it
                // to finish.
                new ImportTask(type, storagefolderPath, activity).executeOnThreadPool();
                dialog.dismiss();
            }

            @Override
            public void onFirstAction() {
                // The first action only closes the dialog, so no import starts.
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * The Class ImportTask.
     */
    private class ImportTask extends AsyncTaskWrapper<Void, Void, Void> {

        /** The progress dialog. */
        private Dialog progressDialog;

        /** The stored entries. */
        private List storedEntries;

        /** The selected entries. */
        private List selectedEntries;

        /** The context. */
        Context context;

        /** The storage type. */
        FontStorageType storage;

        /** The import custom storage path. */
        String path;

        /**
         * Instantiates a new import task.
         *
         * @param storage the storage
         * @param path the custom storage path
         * @param context the context
         */
        public ImportTask(FontStorageType storage, String path, Context context) {
            this.context = context;
            this.storage = storage;
            this.path = path;
        }

        /**
         * 本棚から取り込むエントリの集合を取得します。<br/>
         * 書籍が取り込み可能か、インポートストレージに依存するか、
         * 削除可能かを調べて取り込み対象の書籍を抽出します。<br/>
         * @param type 取り込みストレージ
         * @return 取り込むエントリをまとめたリスト
         */
        private List collectEntriesForStorage(FontStorageType type) {
            DatabaseHelper helper = new DatabaseHelper(context);
            SQLiteDatabase sqLiteDatabase = helper.getReadableDatabase();
            BookDatabase bookDatabase = new BookDatabase(activity, sqLiteDatabase);
            List entries = new ArrayList<>();
            BookInfoSource[] books = bookDatabase.getAllBooks();
            int index = 0; // ループ用変数
            int count = books.length;
            for (; index < count; index++) {
                BookInfoSource book = books[index];
                if(!book.isAvailable(context)) continue;

                // Unavailable books are already skipped. For any type other than system storage, a
                // book is kept only if it is neither on the shelf nor removable. For system
                // storage, it is kept if it is on the shelf or, failing that, removable. For
                // example, a removable book that is off the shelf is dropped for internal storage
                // but kept for system storage.
                if(FontStorageType.SYSTEM_STORAGE != type) {
                    boolean onShelf = book.isOnShelf(context);
                    if(onShelf) {
                        continue;
                    }
                    boolean removable = book.isRemovable(context);
                    if(removable) {
                        continue;
                    }
                    // This list holds each book's loader, not the book itself, unlike
                    // collectEntriesExcludingStorage.
                    entries.add(book.getLoader(context));
                }else {
                    boolean onShelf = book.isOnShelf(context);
                    if(onShelf) {
                        entries.add(book.getLoader(context));
                    }else {
                        boolean removable = book.isRemovable(context);
                        if(removable) {
                            entries.add(book.getLoader(context));
                        }
                    }
                }
            }
            // Closed only after the loop, since every book query goes through this helper's
            // database.
            helper.close();
            return entries;
        }

        /**
         * 新着一覧以外で本棚から取り込むエントリの集合を取得します。<br/>
         * 書籍が取り込み可能か、インポートストレージに依存するか、
         * 削除可能かを調べて取り込み対象の書籍を抽出します。<br/>
         * @param type 取り込みストレージ
         * @return 取り込むエントリをまとめたリスト
         */
        private List collectEntriesExcludingStorage(FontStorageType type) {
            DatabaseHelper helper = new DatabaseHelper(context);
            SQLiteDatabase sqLiteDatabase = helper.getReadableDatabase();
            BookDatabase bookDatabase = new BookDatabase(activity, sqLiteDatabase);
            List entries = new ArrayList<>();
            BookInfoSource[] books = bookDatabase.getAllBooks();
            int index = 0; // ループ用変数
            int count = books.length;
            for (; index < count; index++) {
                BookInfoSource book = books[index];
                // Uses the same filter as collectEntriesForStorage, except that new books are
                // dropped first and the book objects themselves are collected.
                if(book.isNew()) continue;
                if(!book.isAvailable(context)) continue;

                if(FontStorageType.SYSTEM_STORAGE != type) {
                    boolean onShelf = book.isOnShelf(context);
                    if(onShelf) {
                        continue;
                    }
                    boolean removable = book.isRemovable(context);
                    if(removable) {
                        continue;
                    }
                    entries.add(book);
                }else {
                    boolean onShelf = book.isOnShelf(context);
                    if(onShelf) {
                        entries.add(book);
                    }else {
                        boolean removable = book.isRemovable(context);
                        if(removable) {
                            entries.add(book);
                        }
                    }
                }
            }
            helper.close();
            return entries;
        }

        /* (non-Javadoc)
         * @see android.os.AsyncTask#doInBackground(Params[])
         */
        @Override
        protected Void doInBackground(Void... params) {
            // The second scan runs only when the first finds something, so selectedEntries stays
            // null otherwise; onPostExecute reads it only in that non-empty case.
            storedEntries = collectEntriesExcludingStorage(storage);
            if (storedEntries.size() > 0) {
                selectedEntries = collectEntriesForStorage(storage);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The wait dialog from onPreExecute is closed before either result path runs.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            if (storedEntries.size() > 0) {
                // Both lists, the chosen storage and the folder path go to BookListLoader, which
                // drives the import and reports through the callbacks below.
                final BookListLoader binder = new BookListLoader(storedEntries, selectedEntries, activity, storage, path);

                binder.start(new BookListLoader.LoadCallback() {
                    @Override
                    public void onStart() {
                        int message = 0;
                        // System storage is the fallback branch, so any type other than custom or
                        // internal gets the third message.
                        if (FontStorageType.CUSTOM_STORAGE == storage) {
                            message = 2131755679;
                        } else if (FontStorageType.INTERNAL_STORAGE == storage) {
                            message = 2131755683;
                        } else {
                            message = 2131755686;
                        }
                        ((ApplicationStatus)activity.getApplication()).setEnabled(false);
                        binder.showMessage(message);
                    }

                    @Override
                    public void onComplete() {
                        int message = 0;
                        if (FontStorageType.CUSTOM_STORAGE == storage) {
                            message = 2131755428;
                        } else if (FontStorageType.INTERNAL_STORAGE == storage) {
                            message = 2131755429;
                        } else {
                            message = 2131755430;
                        }
                        ((ApplicationStatus)activity.getApplication()).setEnabled(false);
                        binder.showMessage(message);
                    }
                });

            } else {
                // Nothing qualified, so a one-button alert is shown instead of starting the
                // loader.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity,
                        2131821190);
                builder.setMessage(2131756182);
                builder.setPositiveButton(2131756185, null);

                AlertDialog dialog = builder.create();
                dialog.show();

                final int colorId = 2131099949;
                // getButton is called after show because AlertDialog creates its buttons only once
                // the dialog is shown; before that it returns null.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setTextColor(activity.getResources().getColor(colorId));

            }
        }

        /* (non-Javadoc)
         * @see android.os.AsyncTask#onPreExecute()
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Created on the UI thread before doInBackground starts, so it stays visible while the
            // database is scanned.
            progressDialog = new WaitDialog(activity);
            progressDialog.show();
        }
    }
}
