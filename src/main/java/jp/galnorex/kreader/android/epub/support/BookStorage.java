/*
 * Checks on-disk book storage and builds a notice dialog, with every method static and no shared
 * state. containsSameBook picks a subdirectory from a file's name prefix or parent folder and
 * scans it for an entry with the same file name. hasBookFile resolves the books directory through
 * getBookDirectory, which reads a saved path from shared preferences, and then looks for an epub
 * inside "book_" folders. createNoticeDialog only builds UI and does not touch storage.
 */
package jp.galnorex.kreader.android.epub.support;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import app.valvizo.ReflectFile;
import app.valvizo.ReflectFilenameFilter;
import util001.framework.init.AppStrings;

public abstract class BookStorage {
    /**
     * Stacks a title and an HTML body in a vertical layout; LinkMovementMethod makes the body's
     * links clickable. Because the dialog is not cancelable, the positive button is its only way
     * to close.
     */
    public static AlertDialog createNoticeDialog(Context context, DialogInterface.OnClickListener listener) {
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        TextView tvNoticeTitle = new TextView(context);
        TextView tvNoticeText = new TextView(context);
        tvNoticeTitle.setTextSize(17);
        tvNoticeTitle.setTextColor(Color.BLACK);
        tvNoticeTitle.setText(2131756798);
        // The body resource is formatted with the default locale's language code and a fixed
        // second argument, then parsed as HTML.
        tvNoticeText.setText(Html.fromHtml(context.getString(2131756799, Locale.getDefault().getLanguage(), "bw")));
        tvNoticeText.setTextSize(17);
        tvNoticeText.setMovementMethod(LinkMovementMethod.getInstance());

        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Pixel margins of 50 on each side keep the title and body aligned; the title gets 25 on
        // top and the body 50 below, so the pair reads as one padded block.
        param.setMargins(50, 25, 50, 0);
        linearLayout.addView(tvNoticeTitle, param);

        param = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        param.setMargins(50, 0, 50, 50);
        linearLayout.addView(tvNoticeText, param);

        return new AlertDialog.Builder(context).setView(linearLayout)
                .setPositiveButton(2131756185, listener)
                .setCancelable(false)
                .create();
    }

    /**
     * A dump name starting with "sample_" searches root/sample and "subscription_" searches
     * root/subscription. A parent ending in "nondrm" searches root plus the non-DRM suffix, where
     * epub files sit directly. Any other dump searches root itself. For example, dump
     * "sample_a.epub" matches root/sample/book_x/sample_a.epub.
     */
    public static boolean containsSameBook(ReflectFile root, ReflectFile dump, Context context) {
        // true when the directory holds the epub files themselves instead of per-book folders
        boolean listsEpubFiles = false;
        // The prefix checks run first, so a "sample_" file under a nondrm parent is still looked
        // up in per-book folders.
        if (dump.getName().startsWith("sample_")) {
            root = new ReflectFile(root.getAbsolutePath() + "/sample");
        } else if (dump.getName().startsWith("subscription_")) {
            root = new ReflectFile(root.getAbsolutePath() + "/subscription");
        } else if (dump.getParent().endsWith("nondrm")) {
            root = new ReflectFile(root.getAbsolutePath() + AppStrings.NON_DRM_DIR_SUFFIX);
            listsEpubFiles = true;
        }

        ReflectFile[] list;
        if (listsEpubFiles) {
            list = root.listFilesByName(new ReflectFilenameFilter() {
                @Override
                public boolean accept(ReflectFile dir, String name) {
                    // String.matches must cover the whole name, so only names ending in ".epub"
                    // pass, case-sensitively.
                    return name.matches(".*\\.epub");
                }
            });
        } else {
            list = root.listFilesByName(new ReflectFilenameFilter() {
                @Override
                public boolean accept(ReflectFile dir, String name) {
                    return name.startsWith("book_")
                            || name.startsWith("sample_")
                            || name.startsWith("subscription_");
                }
            });
        }
        // A null listing makes the method report no duplicate.
        if (list == null) {
            return false;
        }
        for (ReflectFile file : list) {
            if (!listsEpubFiles) {
                // In per-book mode, the search goes exactly one level into each folder and
                // compares file names only.
                ReflectFile[] children = file.listFiles();
                if (children != null) {
                    for (ReflectFile fileChild : children) {
                        if (fileChild.getName().equals(dump.getName()))
                            return true;
                    }
                }
            } else if (file.getName().equals(dump.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * For an empty bookId, any "book_" folder holding an .epub file counts. Otherwise bookId "42"
     * needs folder "book_42" containing "book_42.epub".
     */
    public static boolean hasBookFile(Context context, final String bookId) {
        ReflectFile file = getBookDirectory(context);
        if (file == null)
            return false;
        ReflectFile[] rootFiles = file.listFilesByName(new ReflectFilenameFilter() {
            @Override
            public boolean accept(ReflectFile file, String name) {
                // bookId is declared final so the anonymous filter can read it, and the filter
                // checks it again for each entry.
                if (EpubTextUtils.isNullOrEmpty(bookId)) {
                    return name.startsWith("book_");
                } else {
                    return name.matches("book_" + bookId);
                }
            }
        });
        if (rootFiles != null) {
            for (ReflectFile root : rootFiles) {
                ReflectFile[] children = root.listFiles();
                if (children == null)
                    continue;
                for (ReflectFile fileHandle : children) {
                    if (EpubTextUtils.isNullOrEmpty(bookId)) {
                        if (fileHandle.getName().matches(".*\\.epub"))
                            return true;
                    } else {
                        if (fileHandle.getName().matches("book_" + bookId + ".epub"))
                            return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns null when no path is saved or the final directory does not exist, and hasBookFile
     * reads null as "no book".
     */
    private static ReflectFile getBookDirectory(Context context) {
        SharedPreferences file = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        String filePath = file.getString("filePath", "");
        if (EpubTextUtils.isNullOrEmpty(filePath))
            return null;
        // A saved path ending in "files" is replaced by the path from
        // AppPreferences.getOldDirectoryFilePath.
        if (filePath.endsWith("files"))
            filePath = AppPreferences.getOldDirectoryFilePath(context);

        // Appending the prefix and package name gives the app's own folder under the saved base
        // path.
        String path = filePath + AppStrings.PACKAGE_DIR_PREFIX + context.getPackageName();
        ReflectFile booksPath = new ReflectFile(path);
        boolean exists = booksPath.exists();
        if(!exists){
            booksPath = null;
        }
        return booksPath;
    }
}
