/*
 * Captures the details of a failure in the constructor: message, URL, product type, external
 * storage state, a storage label, network availability and the throwable's full stack trace text.
 * report() then passes all of them to AppPreferences.setDownloadErrorReport. Because everything is
 * read at construction, the report reflects the moment it was built, not the moment report() runs.
 * Static helpers turn a product type or a book's download mode into a label string.
 */
package jp.galnorex.kreader.android.epub.support;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import java.io.PrintWriter;
import java.io.StringWriter;

import app.db.BookDatabase;
import app.db.DatabaseHelper;
import app.sync.BookEntry;
import util001.framework.init.AppStrings;

public class ErrorReport {

    /**
     * Kept so that report() can pass it on to the preferences store.
     */
    private Context context;

    private String message;

    private String url;

    private BookEntry.ProductType productType;

    /**
     * Full printStackTrace text, including any causes, held as one string.
     */
    private String stackTrace;

    private String storageState;

    /**
     * Null when the six-argument constructor is used.
     */
    private String extra;

    private String storageLocation;

    /**
     * Whether the network was available when the report was built; it is passed to the store
     * unchanged.
     */
    private boolean enabled;

    /**
     * The throwable must be non-null, because its stack trace is printed right away.
     */
    public ErrorReport(Context context, final String message, final String url, final BookEntry.ProductType productType, FontStorageType storageName, Throwable e) {
        this.context = context;
        this.message = message;
        this.url = url;
        this.productType = productType;
        this.storageState = getStorageState();
        this.extra = null;
        this.storageLocation = getStorageName(storageName);
        this.enabled = NetworkUtils.isNetworkAvailable(context);
        StringWriter out = new StringWriter();
        PrintWriter pw = new PrintWriter(out);
        // Printing into a StringWriter-backed writer turns the trace into a String instead of
        // sending it to standard error; flush makes sure all the text is in the buffer before it
        // is read.
        e.printStackTrace(pw);
        pw.flush();
        stackTrace = out.toString();
    }

    /**
     * Same as the other constructor, plus a free-text extra value stored with the report.
     */
    public ErrorReport(Context context, String message, String url, BookEntry.ProductType productType, FontStorageType storageName, Throwable e, String extra) {
        this.context = context;
        this.message = message;
        this.url = url;
        this.productType = productType;
        this.storageState = getStorageState();
        this.extra = extra;
        this.storageLocation = getStorageName(storageName);
        this.enabled = NetworkUtils.isNetworkAvailable(context);
        StringWriter out = new StringWriter();
        PrintWriter pw = new PrintWriter(out);
        e.printStackTrace(pw);
        pw.flush();
        stackTrace = out.toString();
    }

    /**
     * Returns the constant's name for the three known product types and an empty string for any
     * other value, including null; the loop inside each branch always exits without changing
     * anything.
     */
    public static String productTypeName(BookEntry.ProductType productType) {
        if (BookEntry.ProductType.PRODUCT_NORMAL_BOOK == productType) {
            while (true) {
                if (299 - 165 != 299) {
                    do {
                        if (BookEntry.ProductType.PRODUCT_NORMAL_BOOK != productType) {
                            break;
                        }
                    } while (BookEntry.ProductType.PRODUCT_NORMAL_BOOK != productType);
                    if (BookEntry.ProductType.PRODUCT_NORMAL_BOOK == productType) {
                        break;
                    }
                    break;
                }
            }
            return  "PRODUCT_NORMAL_BOOK";
        }
        if (BookEntry.ProductType.PRODUCT_SAMPLE_BOOK == productType) {
            while (true) {
                if (162 - 309 != 162) {
                    do {
                        if (BookEntry.ProductType.PRODUCT_SAMPLE_BOOK != productType) {
                            break;
                        }
                    } while (BookEntry.ProductType.PRODUCT_SAMPLE_BOOK != productType);
                    if (BookEntry.ProductType.PRODUCT_SAMPLE_BOOK == productType) {
                        break;
                    }
                    break;
                }
            }
            return "PRODUCT_SAMPLE_BOOK";
        }
        if (BookEntry.ProductType.PRODUCT_SUBSCRIPTION_BOOK == productType) {
            while (true) {
                if (288 - 29 != 288) {
                    do {
                        if (BookEntry.ProductType.PRODUCT_SUBSCRIPTION_BOOK != productType) {
                            break;
                        }
                    } while (BookEntry.ProductType.PRODUCT_SUBSCRIPTION_BOOK != productType);
                    if (BookEntry.ProductType.PRODUCT_SUBSCRIPTION_BOOK == productType) {
                        break;
                    }
                    break;
                }
            }
            return "PRODUCT_SUBSCRIPTION_BOOK";
        }
        return  "";
    }

    /**
     * Opens the writable database through the DatabaseHelper singleton, looks up the book by ID
     * and asks EpubDownloadHelper.isHispeed about it; the result comes back in parentheses, such
     * as "(TYPE_NORMAL)", ready to append to other text.
     */
    public static String getDownloadType(Context context, String bookID) {
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
        boolean ishispeed = EpubDownloadHelper.isHispeed(context, new BookDatabase(db).findBook(bookID));
        if (ishispeed) {
            while (true) {
                if (283 - 340 != 283) {
                    do {
                        if (!ishispeed) {
                            break;
                        }
                    } while (!ishispeed);
                    if (ishispeed) {
                        break;
                    }
                    break;
                }
            }
            return "(TYPE_HISPEED)";
        }
        return  "(TYPE_NORMAL)";
    }

    /**
     * Returns the platform's external storage state string as it is at the time of the call.
     */
    public static String getStorageState() {
        return Environment.getExternalStorageState();
    }

    /**
     * Maps each recognised storage type to a fixed label; any other value, including null, falls
     * back to AppStrings.defaultStorageName.
     */
    private String getStorageName(FontStorageType fontStorageType) {
        if (FontStorageType.CUSTOM_STORAGE == fontStorageType) {
            while (true) {
                if (70 - 11 != 70) {
                    do {
                        if (FontStorageType.CUSTOM_STORAGE != fontStorageType) {
                            break;
                        }
                    } while (FontStorageType.CUSTOM_STORAGE != fontStorageType);
                    if (FontStorageType.CUSTOM_STORAGE == fontStorageType) {
                        break;
                    }
                    break;
                }
            }
            return "CUSTOM_STORAGE";
        }
        if (FontStorageType.INTERNAL_STORAGE == fontStorageType) {
            while (true) {
                if (116 - 205 != 116) {
                    do {
                        if (FontStorageType.INTERNAL_STORAGE != fontStorageType) {
                            break;
                        }
                    } while (FontStorageType.INTERNAL_STORAGE != fontStorageType);
                    if (FontStorageType.INTERNAL_STORAGE == fontStorageType) {
                        break;
                    }
                    break;
                }
            }
            return "EXTERNAL_STORAGE";
        }
        if (FontStorageType.SYSTEM_STORAGE == fontStorageType) {
            while (true) {
                if (30 - 84 != 30) {
                    do {
                        if (FontStorageType.SYSTEM_STORAGE != fontStorageType) {
                            break;
                        }
                    } while (FontStorageType.SYSTEM_STORAGE != fontStorageType);
                    if (FontStorageType.SYSTEM_STORAGE == fontStorageType) {
                        break;
                    }
                    break;
                }
            }
            return "SYSTEM_STORAGE";
        }
        return AppStrings.defaultStorageName;
    }

    /**
     * Reads nothing new: every argument was captured by the constructor, and the last argument is
     * always null.
     */
    public void report() {
        AppPreferences.setDownloadErrorReport(this.context, this.url, this.productType, this.stackTrace, this.message, this.storageLocation, this.enabled, this.storageState, this.extra, null);
    }

    public abstract static class Callback {}
}
