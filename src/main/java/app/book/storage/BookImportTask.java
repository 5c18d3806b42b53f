/*
 * Imports books in the background from subfolders of a directory whose path is read from shared
 * preferences. Subfolders whose names begin with "book_" are filtered into candidates, and each
 * candidate's id is looked up in the book store. A book is imported only when it is found and its
 * bookmark reset succeeds. onPreExecute must create the horizontal progress dialog before
 * doInBackground advances it. onPostExecute then dismisses it, disables the application status and
 * notifies the listener.
 */
package app.book.storage;

import app.bookshelf.ui.BookInfoSource;
import app.db.BookDatabase;
import app.db.BookshelfStore2;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import app.valvizo.ReflectFile;
import app.valvizo.ReflectFileFilter;
import jp.galnorex.kreader.android.epub.support.ApplicationStatus;
import jp.galnorex.kreader.android.epub.support.AsyncTaskWrapper;
import jp.galnorex.kreader.android.epub.support.BookImporter;

import util001.framework.init.AppStrings;

public class BookImportTask extends AsyncTaskWrapper<Void, Void, Void> {

    public interface OnFinishListener {
        void onFinish();
    }

    private final Context context;
    private BookshelfStore2 bookStore;
    private ProgressDialog progressDialog;
    private OnFinishListener listener;

    public BookImportTask(Context context, SQLiteDatabase db, OnFinishListener listener) {
        this.context = context;
        this.listener = listener;

        // Every lookup and bookmark reset in doInBackground goes through this store, which wraps
        // the given database.
        bookStore = new BookDatabase(db);
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        SharedPreferences sp = context.getApplicationContext().getSharedPreferences(context.getPackageName(),
                Context.MODE_PRIVATE);
        String pathName = sp.getString("filePath", "");//把基本路径找出来
        ReflectFile[] files = null;


        ReflectFile rootDir = new ReflectFile(pathName);
        boolean rootDirExists = rootDir.isDirectory();
        if (rootDirExists) {
            files = rootDir.listFilesByFilter(new ReflectFileFilter() {//遍历文件夹

                @Override
                public boolean accept(ReflectFile file) {

                    return file.getName().startsWith("book_");//只遍历开头是book_的文件夹
                }

            });
        }
        // Both early exits set progress to 3, the max set in onPreExecute, so the bar reads full
        // before the dialog is dismissed.
        if (files == null) {
            progressDialog.setProgress(3);
            return null;
        }

        if (files.length == 0) {//若没有内容则progress变成3，中止程序，不用去执行下面的命令
            progressDialog.setProgress(3);
            return null;
        }


        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        progressDialog.setProgress(1);


        List<ReflectFile> importDirs = new ArrayList<ReflectFile>();//将文件夹得到之后存在importDirs里
        for (ReflectFile dir : files) {
            if (dir == null) {
                continue;
            }
            boolean isDir = dir.isDirectory();
            if (!isDir) {//确保每遍历到的管理文件夹里的元素都是目录
                continue;
            }
            ReflectFile[] fs = dir.listFiles();
            // Only the first child that does not start with "book_" decides: the folder is skipped
            // if that child's name equals appPrefix plus nameSuffix, and otherwise it is added. A
            // child starting with "book_" adds the folder only when it is the sole entry. For
            // example, [book_a] is added, [x.epub, y] is added, and [book_a, book_b] is not added.
            for (ReflectFile f : fs) {
                if (!f.getName().startsWith("book_")) {
                    if ((AppStrings.appPrefix + BookImporter.nameSuffix).equals(f.getName())) {
                        break;//遇到该名称则不再检查本文件夹的其他子项
                    }
                    importDirs.add(dir);
                    break;
                } else if (dir.listFiles().length == 1) {//子项以book_开头且文件夹里只有这一项
                    importDirs.add(dir);//就添加到importDirs
                }
            }


        }


        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        progressDialog.setProgress(progressDialog.getProgress() + 1);

        if (importDirs.size() > 0) {
            // Progress is 2 at this point, so with 3 folders the max becomes 6. The three
            // per-folder steps reach 5 and the final step reaches 6.
            progressDialog.setMax(progressDialog.getProgress() + importDirs.size() + 1);

            for (ReflectFile dir : importDirs) {//对于每本找出来的书
                // For a name like "book_42_x", id[1] is "42", the part between the first and
                // second underscores.
                String[] id = dir.getName().split("_");
                BookInfoSource book = bookStore.findBook(id[1]);
                if (book != null) {//若book ID在数据库里有
                    boolean bookmarkReset = bookStore.resetBookmark(id[1]);
                    if (bookmarkReset) {//若已加入书架，导入
                        BookImporter.importBook(book, dir.getAbsolutePath(), context);
                    }

                }

                // This step advances even when the book is missing or is not imported, so the bar
                // still reaches its max.
                progressDialog.setProgress(progressDialog.getProgress() + 1);
            }
        }

        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        progressDialog.setProgress(progressDialog.getProgress() + 1);

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        ((ApplicationStatus) context.getApplicationContext()).setEnabled(false);

        if (listener != null) {
            listener.onFinish();
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // The dialog is created here on the UI thread because doInBackground uses it without a
        // null check. It starts with a max of 3.
        progressDialog = new ProgressDialog(context);
        progressDialog.setMax(3);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.show();
    }
}
