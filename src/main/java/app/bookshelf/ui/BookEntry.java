/*
 * Holds one book entry's metadata and finds, copies, moves, deletes and opens its content on disk.
 * getLoader locates the content by probing storage roots in a fixed order, keyed by getCoverUrl
 * and the "filePath" preference. Most file methods (size, storage checks, copies, deletion) start
 * from that result. openBook checks the file and its stored key, reads DRM details and starts
 * PageViewActivity; syncWithServer first runs CheckExpiryTask, whose DownloadCallback later calls
 * openBook. Many accessors read or write a differently named field, for example getCoverUrl
 * returns contentName, which setFormat writes.
 */
package app.bookshelf.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.Time;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import app.db.BookDatabase;
import app.db.BookshelfDao2;
import app.db.BookshelfStore2;
import app.db.DatabaseHelper;
import app.valvizo.ReflectFile;
import app.license.DrmException;
import app.license.DrmUnitUtils;
import app.license.EpubContent;
import app.net.EpubException;
import app.sync.CheckExpiryTask;
import jp.galnorex.kreader.android.epub.books.mybook.MyBookListActivity;
import jp.galnorex.kreader.android.epub.support.BookKeyStore;
import jp.galnorex.kreader.android.epub.support.CheckedCodes;
import jp.galnorex.kreader.android.epub.support.ContentsCache;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.FileUtil;
import jp.galnorex.kreader.android.epub.support.FontStorageType;
import jp.galnorex.kreader.android.epub.support.KReaderLog;
import jp.galnorex.kreader.android.epub.support.SdCardUtil;
import jp.galnorex.kreader.android.epub.viewer.epub.epubviewer.PageViewActivity;

import org.json.JSONObject;

import util001.framework.init.AppStrings;

/**
 * Serializable lets openBook pass the whole entry to PageViewActivity as an Intent extra.
 */
public class BookEntry implements Serializable,BookInfoSource {

	private String keyword;
	private Integer seriesVolume;
	/**
	 * contentName is the value behind getCoverUrl and setFormat; every storage path is built from
	 * it, and null marks the content as gone, which isAvailable, runSync and updateFromServer
	 * test.
	 */
	private String contentName;
	private String coverPath;
	private String seriesId;
	private String fileName;
	private String series;
	private Date createdDate;
	private String description;
	private String storeId;
	private String isbn;
	private Date expiryDate;
	private String authorKana;
	private long downloadTime;
	private int progress;
	private boolean isSample;
	private long downloadId;
	private String tag;
	private boolean selected;
	private boolean favorite;
	private String coverUrl;
	private boolean purchased;
	private boolean read;
	/**
	 * Set by setSyncState; isBookmarked asks it for a positive status, and openBook then reads its
	 * position.
	 */
	private ReadingState reader;
	private Date dueDate;
	private Integer score;
	private long bookId;
	private String language;
	private Integer versionCode;
	private String title;
	private Double price;
	private String author;
	private String sampleKey;
	private String memo;
	private Integer version;
	private String orderKey;
	private int readingDirection;
	private Integer pageTotal;
	private Integer lastPage;
	private Integer totalPages;
	/**
	 * Public handle that openReader wraps in a BookDatabase; nothing in this class opens or closes
	 * it.
	 */
	public SQLiteDatabase database;
	private String subjectName;
	private long timestamp;
	/**
	 * Raw list of BookshelfDao2.ShelfSummary items, replaced by setChapters, grown by
	 * setDownloadSize and updateProgress, mapped to id strings by getChapters and returned as is
	 * by getAuthors.
	 */
	private List bookmarks;
	private Date startDate;
	private Date endDate;
	private Integer currentPage;
	private Integer maxPage;
	private String note;
	private Integer chapterCount;
	private String[] tags;
	/**
	 * Set only by the constructor and returned by getVersion and getVersionName; it also names the
	 * DRM unit, the preference key removed by fillFromMap and the entries added to each
	 * ShelfSummary.
	 */
	private String bookKey;
	private String readingPoint;

	/**
	 * Only bookKey is set, so getCoverUrl stays null until setFormat is called and isAvailable
	 * reports false before then.
	 */
	public BookEntry(final String key) {
		this.bookKey = key;
	}

	/**
	 * Checks whether the content found by getLoader can be used: a plain file must exist and be
	 * readable.
	 */
	private boolean isContentValid(final ReflectFile path) {
		final boolean directory = path.isDirectory();

		if (!directory) {
			final boolean exists = path.exists();
			if (!exists) {
				return false;
			}
			final boolean readable = path.canRead();
			return readable;
		}

		// a directory counts as valid only when it has entries
		return path.listFiles().length > 0;
	}

	/**
	 * Deletes the book's files, DRM units, cached contents and stored preference keys, then clears
	 * contentName.
	 */
	private void clearLocalData(final Context context) {
		// When the content sits outside its coverUrl folder, deleteFile removes both the bare name
		// and the .epub name from the app's private files directory; deleteFile takes a file name,
		// not a path.
		if (this.isOutsideFolder(context)) {
			context.deleteFile(this.getCoverUrl());
			context.deleteFile(this.getCoverUrl() + ".epub");
		} else {
			// Otherwise a single file is deleted and then its parent folder; a directory loader
			// has its whole parent folder removed recursively.
			final ReflectFile target = this.getLoader(context);

			final ReflectFile downloadPath = target.getParentFile();
			final boolean directory = target.isDirectory();

			if (!directory) {
				target.delete();
				downloadPath.delete();
			} else {
				FileUtil.deleteRecursively(downloadPath);
			}
		}

		DrmUnitUtils.deleteUnits(context, this);
		ContentsCache.deleteCacheEntry(context, this.getVersionName());
		final SharedPreferences preferences = context.getSharedPreferences(context.getPackageName(), 0);
		BookKeyStore.clearPreferenceKeys(this.getVersion(), preferences);
		// This must stay last. isOutsideFolder() and getLoader() above still read getCoverUrl(), and
		// afterwards it returns null, so isAvailable() is false and runSync() skips.
		this.setFormat(null);
	}

	/**
	 * Sums the byte length of every file below target, recursing into each entry that is not a
	 * plain file. Example: a.xhtml of 100 bytes plus sub/b.css of 20 bytes gives 120. An exception
	 * ends the loop at that level and the sum so far is kept.
	 */
	private long computeFileSize(final ReflectFile target) {
		long total = 0;
		try {
			final ReflectFile[] files;
			for (int length = (files = target.listFiles()).length, i = 0; i < length; ++i) {
				final ReflectFile file = files[i];
				long size;
				if (!file.isFile()) {
					size = this.computeFileSize(file);
				} else {
					size = file.length();
				}
				total += size;
			}
		} catch (Exception ex) {}
		return total;
	}

	/**
	 * True when the loader's parent path does not end with coverUrl. Example: for coverUrl abc and
	 * a loader at .../sample/abc/abc.epub the parent ends with abc, so the result is false.
	 */
	public boolean isOutsideFolder(final Context context) {
		return !this.getLoader(context).getParent().endsWith(this.getCoverUrl());
	}

	/**
	 * Copies src to dst and reports success only when the copied size matches the source
	 * afterwards.
	 */
	private boolean copyFile(final ReflectFile src, final String dst) {
		final boolean directory = src.isDirectory();
		if (!directory) {
			FileChannel inChannel = null;
			FileChannel outChannel = null;
			boolean success = false;
			try {
				inChannel = new FileInputStream(src.getPath()).getChannel();
				outChannel = new FileOutputStream(dst).getChannel();
				// A single file counts as copied only if one transferTo call moved exactly
				// src.length() bytes; a shorter transfer gives false.
				final long totalDownloadBytes = src.length();
				final long totalSentBytes = inChannel.transferTo(0, inChannel.size(), outChannel);
				success = totalDownloadBytes == totalSentBytes;
			} catch (IOException ex) {
				if (KReaderLog.enabled) {
					KReaderLog.error("filecopy failed " + ex);
				}
			} finally {
				// Both channels are closed whether or not the copy threw; a close failure is
				// ignored and does not change the result.
				try {
					if (inChannel != null) {
						inChannel.close();
					}
					if (outChannel != null) {
						outChannel.close();
					}
				} catch (IOException e) {
				}
			}
			return success;
		}

		// For a directory the whole parent folder of src is copied to dst, after dst's parent
		// folder is made; success needs the byte total under dst to equal the total under src's
		// parent, and dst to exist.
		final ReflectFile file1 = new ReflectFile(src.getParent());
		final ReflectFile reflectFile = new ReflectFile(new ReflectFile(dst).getParent());
		if (!reflectFile.exists()) {
			reflectFile.mkdirs();
		}
		FileUtil.copy(file1, new ReflectFile(dst));
		long targetSize = this.computeFileSize(new ReflectFile(dst));
		long sourceSize = this.computeFileSize(src.getParentFile());
		if (targetSize == sourceSize) return new ReflectFile(dst).exists();
		else
			return false;
	}

	/**
	 * Moves the file <filesDir>/<coverUrl>.epub into its own folder as
	 * <filesDir>/<coverUrl>/<coverUrl>.epub and returns whether that last rename succeeded.
	 */
	public boolean renameBookFile(final ReflectFile path, final Context context) {
		final ReflectFile rootPath = ReflectFile.fromFile(context.getFilesDir());
		ReflectFile oldFile;
		// path only decides whether the extensionless <filesDir>/<coverUrl> is first renamed to
		// gain .epub, and which path is logged; the move below always works on the file under
		// filesDir.
		if (path.getAbsolutePath().endsWith(".epub")) {
			oldFile = path;
		} else {
			oldFile = new ReflectFile(rootPath.getPath(), this.getCoverUrl());
			oldFile.renameTo(new ReflectFile(rootPath, this.getCoverUrl() + ".epub"));
		}

		// The folder is made after the first rename, so it cannot clash with an extensionless file
		// of the same name.
		ReflectFile newDirectoryFile = new ReflectFile(rootPath.getPath() + AppStrings.PATH_SEPARATOR + this.getCoverUrl());
		newDirectoryFile.mkdirs();

		ReflectFile oldFile2 = new ReflectFile(rootPath.getPath(), this.getCoverUrl() + ".epub");
		ReflectFile newFile = new ReflectFile(newDirectoryFile, oldFile2.getName());

		final boolean renamed = oldFile2.renameTo(newFile);

		if (renamed) {
			if (KReaderLog.enabled) {
				KReaderLog.debug("rename success" + oldFile.getPath());
			}
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Checks and prepares the content, then starts PageViewActivity; each checked failure shows a
	 * dialog and returns without starting it.
	 */
	final void openBook(final Activity activity) {
		ReflectFile loader = this.getLoader(activity);

		// For an entry that is not new and is kept neither on removable storage nor under the
		// filePath preference, content outside its coverUrl folder is first moved into one by
		// renameBookFile.
		if (!this.isNew() && !this.isRemovable(activity) && !this.isOnShelf(activity)
				&& this.isOutsideFolder(activity)) {
			final boolean isRenamed = this.renameBookFile(loader,
					activity);
			if (isRenamed) {
				// getLoader is asked again because the content now sits in the folder path it
				// probes under filesDir.
				loader = this.getLoader(activity);
			} else {
				// Non-cancelable notice whose button and cancel handlers do nothing; the method
				// then returns without opening the book.
				final AlertDialog dialog = new AlertDialog.Builder(
						activity).setCancelable(false).setTitle(2131755685)
						.setMessage(2131755684)
						.setPositiveButton(2131756185,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
                                            final DialogInterface arg0, final int arg1) {
									}
								})
						.setOnCancelListener(
								new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(
                                            final DialogInterface arg0) {
									}
								}).create();
				dialog.show();
				return;
			}
		}

		// getDownloadSize reads a file's length or sums a directory; zero stops the open with an
		// error string formatted with code E980001.
		final long contentSize = this.getDownloadSize(activity
				.getApplicationContext());
		if (0 == contentSize) {
			new AlertDialog.Builder(activity)
					.setMessage(activity.getString(2131755265, "\nE980001"))
					.setPositiveButton(2131756185, null).show();
			return;
		}

		// Books on removable storage or under the filePath preference must pass BookKeyStore
		// verification first. Example: title T, bookId 5 and bookKey k give getBookKey T_5 and
		// getTag k_5.
		if (!this.isNew()
				&& ((this.isRemovable(activity))
				|| (this.isOnShelf(activity)))) {
			final boolean isValid = BookKeyStore.verifyWithFallback(
					this.getBookKey(),
					this.getTag(),
					activity,
					this,
					activity.getSharedPreferences(
									activity.getPackageName(),
                                    0
							)
			);
			if (!isValid) {
				new AlertDialog.Builder(activity)
						.setCancelable(false)
						.setMessage(2131755713)
						.setPositiveButton(
								2131756185,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											final DialogInterface arg0,
											final int arg1) {
									}
								}
						)
						.setOnCancelListener(
								new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(
                                            final DialogInterface dialog) {
									}
								}
						)
						.create().show();

				return;
			}
		}

		final Intent intent = new Intent(
                activity.getApplicationContext(),
				PageViewActivity.class
        	);

		// FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing PageViewActivity forward instead of
		// starting another one.
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		// The viewer gets the located content as a file Uri, getVersionName (the bookKey) under
		// filePathKey, and the entry itself as a Serializable extra.
		intent.setData(Uri.fromFile(loader.toFile()));
		intent.putExtra(PageViewActivity.filePathKey, this.getVersionName());
		intent.putExtra(PageViewActivity.bookInfoKey, this);
		// Entries that are not new also need DRM details: the unit named sample_<bookKey> is
		// resolved at the reader's saved position when isBookmarked is true, otherwise with -1.
		if (!this.isNew()) {
			try {
                final String path;
                if (this.isBookmarked()) {
                    path = DrmUnitUtils.resolveUnitPath(activity.getApplicationContext(), "sample_" + this.bookKey, reader.getPosition());
                } else {
                    path = DrmUnitUtils.resolveUnitPath(activity.getApplicationContext(), "sample_" + this.bookKey, -1);
                }

				// The DRM content supplies the title, a checked code derived from its version
				// label, and its meta data for the viewer.
				final EpubContent contentInfo = DrmUnitUtils.loadDrmFile(activity, path, this.bookKey);
				intent.putExtra(PageViewActivity.titleKey, contentInfo.getTitle());
				final String keyName = contentInfo.getVersionInfo().getLabel();
				intent.putExtra(PageViewActivity.contentPathKey,
						CheckedCodes.generateCheckedCode(keyName));
				intent.putExtra(PageViewActivity.sourceKey,
						contentInfo.getMeta());
			} catch (FileNotFoundException e) {
				// A missing unit file and a DRM failure show different codes, E980002 and E980003,
				// and both return before the viewer starts.
				new AlertDialog.Builder(activity).setMessage(
						activity.getString(2131755265, "\nE980002"))
						.setPositiveButton(2131756185, null)
						.show();
				return;
			} catch (DrmException e) {
				new AlertDialog.Builder(activity).setMessage(
						activity.getString(2131755265, "\nE980003"))
						.setPositiveButton(2131756185, null).show();
				return;
			}
		}

		// The launching activity's class goes along as an extra.
		intent.putExtra(PageViewActivity.sourceClassKey,
				activity.getClass());

		// When started from MyBookListActivity that list is finished right after the viewer
		// starts, so it does not stay on the back stack.
		if (activity instanceof MyBookListActivity) {
			activity.startActivity(intent);
			final MyBookListActivity myBook = (MyBookListActivity) activity;
			activity.finish();
		} else {
			activity.startActivity(intent);
		}
	}

    /**
     * Reports which storage holds the content, probing the same first three places as getLoader in
     * the same order: filePath/sample gives CUSTOM_STORAGE, the app external files dir gives
     * INTERNAL_STORAGE, filesDir gives SYSTEM_STORAGE. These three probes accept only a plain
     * file.
     */
    @Override
    public FontStorageType getEpubSource(Context context) {
        String filePath = context.getApplicationContext().getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getString("filePath", "");
        String pep = AppStrings.PATH_SEPARATOR;
        String cep = ".epub";
        // Example: for coverUrl abc, with a slash as PATH_SEPARATOR, epubPath is abc/abc.epub and
        // rootedEpubPath is /abc/abc.epub.
        String epubName = pep + this.getCoverUrl() + cep;
        String epubPath = this.getCoverUrl() + epubName;
        String rootedEpubPath = pep + epubPath;

        if (!EpubTextUtils.isEmpty(filePath)) {
            ReflectFile file = new ReflectFile(filePath + "/sample", epubPath);
            if (file.isFile() && !file.isDirectory()) {
                return FontStorageType.CUSTOM_STORAGE;
            }
        }

        ReflectFile file = new ReflectFile(context.getExternalFilesDir(null) + "/sample", epubPath);
        if (file.isFile() && !file.isDirectory()) {
            return FontStorageType.INTERNAL_STORAGE;
        }

        file = new ReflectFile(context.getFilesDir() + "/sample", epubPath);
        if (file.isFile() && !file.isDirectory()) {
            return FontStorageType.SYSTEM_STORAGE;
        }

        // In the fallback search storageValue is set before each probe, so it names the last place
        // tried; if none matches it stays CUSTOM_STORAGE, so a missing book is reported as custom
        // storage.
        FontStorageType storageValue = null;
        search:
        {
            if (file.isFile()) break search;

            file = new ReflectFile(context.getFilesDir() + rootedEpubPath);
            storageValue = FontStorageType.SYSTEM_STORAGE;
            if (file.isFile()) break search;

            // This shared external storage probe accepts a directory as well as a file.
            file = new ReflectFile(ReflectFile.fromFile(Environment.getExternalStorageDirectory()), context.getPackageName() + ".sample" +  rootedEpubPath);
            storageValue = FontStorageType.INTERNAL_STORAGE;
            if (file.isFile() || file.isDirectory()) break search;

            file = new ReflectFile(filePath + AppStrings.PACKAGE_DIR_PREFIX, context.getPackageName() + "/files/sample" +  rootedEpubPath);
            storageValue = FontStorageType.CUSTOM_STORAGE;
            if (file.isFile()) break search;
            file.isDirectory();
        }

        if (KReaderLog.enabled) {
            KReaderLog.debug("book file StorageValue = " + storageValue);
        }
        return storageValue;
    }

    /**
     * currentPage is written by setLastPage; setPageNumber writes versionCode instead.
     */
    @Override
    public Integer getPageNumber() {
        return currentPage;
    }

    /**
     * Returns isbn, the value setIsbn stores.
     */
    @Override
    public String getCoverPath() {
        return isbn;
    }

    /**
     * totalPages is written by setVolumeNumber.
     */
    @Override
    public Integer getLastPage() {
        return totalPages;
    }

    /**
     * progress is written by setReadingProgress.
     */
    @Override
    public int getFontSize() {
        return progress;
    }

    @Override
    public boolean isDownloaded() {
        return false;
    }

    @Override
    public void setRead(boolean read) {
        this.read = read;
    }

    @Override
    public void setCoverPath(String coverPath) {
        this.coverPath = coverPath;
    }

    /**
     * True once setPurchaseDate has stored a non-null date in expiryDate; the flag from setRead is
     * reported by isHidden.
     */
    @Override
    public boolean isRead() {
        return !(expiryDate == null);
    }

    @Override
    public void setLastPage(Integer lastPage) {
        this.currentPage = lastPage;
    }

    @Override
    public String getAuthor() {
        return "";
    }

    @Override
    public void setPublishDate(Date date) {
        this.startDate = date;
    }

    @Override
    public String getPublisher() {
        return description;
    }

    /**
     * Maps each ShelfSummary to its id as a string; null when no list was ever set, empty when the
     * list is empty.
     */
    @Override
    public List getChapters() {
        if (this.bookmarks != null) {
            List items = new ArrayList<>();
            for (final Object item : bookmarks) {
                items.add(String.valueOf(((BookshelfDao2.ShelfSummary) item).id));
            }
            return items;
        }
        return null;
    }

    /**
     * Copies the content to <externalFilesDir>/sample/<coverUrl> and stores its encrypted key; the
     * map argument is not read.
     */
    @Override
    public boolean restoreFromMap(final HashMap entry, final Context context) {
        final ReflectFile dataFile = this.getLoader(context);

        // Shared external storage must be mounted and have room for getDownloadSize bytes before
        // anything is copied.
        final String storageState = Environment.getExternalStorageState();
        if (!storageState.equals("mounted")) {
            return false;
        }

        if (!SdCardUtil.hasSpaceOnStorage(this.getDownloadSize(context), FontStorageType.INTERNAL_STORAGE, context.getApplicationContext())) {
            return false;
        }

        final boolean directory = dataFile.isDirectory();

        final ReflectFile target;
        // A single file keeps its name but gains .epub when it lacks it; a directory is copied to
        // the folder path itself.
        if (!directory) {
            final String targetPath = context.getExternalFilesDir(null) + "/sample/" + this.getCoverUrl();
            String path;

            if (!dataFile.getName().endsWith(".epub")) {
                path = dataFile.getName() + ".epub";
            } else {
                path = dataFile.getName();
            }

            target = new ReflectFile(targetPath, path);
            target.getParentFile().mkdirs();
        } else {
            final String targetPath = context.getExternalFilesDir(null) + "/sample/" + this.getCoverUrl();
            target = new ReflectFile(targetPath);
        }

        final boolean isCopySucceeded = this.copyFile(dataFile, target.getPath());
        if (!isCopySucceeded) {
            return false;
        }

        final SharedPreferences preferences = context.getSharedPreferences(context.getPackageName(), 0);
        // isOutsideFolder is evaluated after the copy, so getLoader may already resolve to the new
        // copy; either way the result of BookKeyStore.encryptAndStore is returned.
        final boolean isRenamed = this.isOutsideFolder(context);
        if (isRenamed) {
            return BookKeyStore.encryptAndStore(this.getTag(), this, context, preferences);
        }

        // Removes the original's parent folder when the content sat inside its coverUrl folder.
        dataFile.getParentFile().delete();

        return BookKeyStore.encryptAndStore(this.getTag(), this, context, preferences);
    }

    @Override
    public void setFavorite(boolean favorite) {

    }

    /**
     * True only when the filePath preference is non-empty and the located content path starts with
     * it; an empty preference always gives false.
     */
    @Override
    public boolean isOnShelf(Context context) {
        ReflectFile dataFile = this.getLoader(context);
        String path = dataFile.getPath();

		SharedPreferences pref = context.getApplicationContext().getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        String filePath = pref.getString("filePath", "");
        if (TextUtils.isEmpty(filePath)) return false;
        return path.startsWith(filePath);
    }

    @Override
    public ReadingState getSyncState() {
        return reader;
    }

    /**
     * Stores into downloadId, which getModifiedTime returns and getIsbn formats as an RFC 3339
     * time.
     */
    @Override
    public void setFileSize(long fileSize) {
        this.downloadId = fileSize;
    }

    @Override
    public Date getPurchaseDate() {
        return endDate;
    }

    /**
     * Moves the content's folder into <dataDir>/files/sample/<folder name> and removes the
     * preference stored under bookKey. Example: dataFile /x/sample/abc/abc.epub gives bookPath
     * /x/sample/abc and the copy <dataDir>/files/sample/abc/abc.epub.
     */
    @Override
    public void fillFromMap(final HashMap entry, final ReflectFile dataFile, final Context context) throws IOException {
        final ReflectFile bookPath = new ReflectFile(dataFile.getParent());
        final String targetPath = context.getApplicationInfo().dataDir + "/files/sample/" + bookPath.getName();

        final ReflectFile dumpPath = new ReflectFile(targetPath);

        if (!dumpPath.exists()) {
            dumpPath.mkdirs();
        }

        final boolean directory = dataFile.isDirectory();
        if (!directory) {
            FileOutputStream fileOutputStream = null;
            FileInputStream fileInputStream = null;
            try {
                final File epubFile = dataFile.toFile();
                fileInputStream = new FileInputStream(epubFile);

                final String path = dumpPath.getAbsolutePath() + AppStrings.PATH_SEPARATOR + dataFile.getName();
                fileOutputStream = new FileOutputStream(path);
                final byte[] buffer = new byte[1024];

                // Copies in 1 KB chunks until read returns -1; the source folder is deleted only
                // after the whole file is written, so an IOException leaves it in place and
                // reaches the caller.
                while (true) {
                    final int length = fileInputStream.read(buffer);
                    if (length == -1) {
                        break;
                    }
                    fileOutputStream.write(buffer, 0, length);
                }
                FileUtil.deleteRecursively(bookPath);
            } finally {
                try {
                    if (fileOutputStream != null) {
                        fileOutputStream.close();
                    }
                    if (fileInputStream != null) {
                        fileInputStream.close();
                    }
                } catch (IOException ex) {
                }
            }
        } else {
            FileUtil.copy(bookPath, new ReflectFile(dumpPath.getAbsolutePath()));
            FileUtil.deleteRecursively(bookPath);
        }
        // Reached only when no IOException escaped the copy.
        final SharedPreferences.Editor editor = context.getSharedPreferences(context.getPackageName(), 0).edit();
        editor.remove(this.bookKey);
        editor.apply();
    }

    /**
     * Same copy-and-store steps as restoreFromMap, but into backupPath/sample/<coverUrl>, with the
     * space check made on backupPath and no mount check; the map argument is not read.
     */
    @Override
    public boolean parseRecord(final HashMap entry, final ReflectFile dataFile, final String backupPath, final Context routeContext) {
        if (!SdCardUtil.hasEnoughSpace(this.getDownloadSize(routeContext), backupPath)) {
            return false;
        }

        final boolean directory = dataFile.isDirectory();

        final ReflectFile target;
        if (!directory) {
            final String targetPath = backupPath + "/sample/" + this.getCoverUrl();
            String path;
            if (!dataFile.getName().endsWith(".epub")) {
                path = dataFile.getName() + ".epub";
            } else {
                path = dataFile.getName();
            }

            target = new ReflectFile(targetPath, path);
            target.getParentFile().mkdirs();
        } else {
            final String targetPath = backupPath + "/sample/" + this.getCoverUrl();
            target = new ReflectFile(targetPath);
        }

        final boolean isCopySucceeded = this.copyFile(dataFile, target.getPath());
        if (!isCopySucceeded) {
            return false;
        }

        final SharedPreferences preferences = routeContext.getSharedPreferences(routeContext.getPackageName(), 0);
        final boolean isRenamed = this.isOutsideFolder(routeContext);
        if (isRenamed) {
            return BookKeyStore.encryptAndStore(this.getTag(), this, routeContext, preferences);
        }

        dataFile.getParentFile().delete();

        return BookKeyStore.encryptAndStore(this.getTag(), this, routeContext, preferences);
    }

    /**
     * Formats downloadId, set by setFileSize, as an RFC 3339 string through Time.
     */
    @Override
    public String getIsbn() {
        Time t = new Time();
        t.set(downloadId);
        return t.format3339(false);
    }

    @Override
    public String getFilePath() {
        return authorKana;
    }

    @Override
    public String getSeries() {
        return "sample_";
    }

    @Override
    public String getGenre() {
        return tag;
    }

    @Override
    public void setFilePath(final String filePath) {
        this.note = filePath;
    }

    @Override
    public void setPurchaseDate(final Date date) {
        this.expiryDate = date;
    }

    @Override
    public String getDescription() {
        return coverUrl;
    }

    /**
     * Returns the first match among filePath/sample, the app external files dir /sample and
     * filesDir/sample (plain files only), then the filesDir root, shared external storage
     * <package>.sample and the filePath package-prefix location.
     */
    @Override
    public ReflectFile getLoader(final Context context) {
		SharedPreferences pref = context.getApplicationContext().getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		String filePath = pref.getString("filePath", "");

        String pep = AppStrings.PATH_SEPARATOR;
        String epubName = pep + this.getCoverUrl() + ".epub";
        String epubPath = this.getCoverUrl() + epubName;
        String rootedEpubPath = pep + epubPath;

        if (!EpubTextUtils.isEmpty(filePath)) {
            ReflectFile dataFile = new ReflectFile(filePath + "/sample", epubPath);
            if (dataFile.isFile() && !dataFile.isDirectory()) {
                return dataFile;
            }
        }

        ReflectFile dataFile = new ReflectFile(context.getExternalFilesDir(null) + "/sample", epubPath);
        if (dataFile.isFile() && !dataFile.isDirectory()) {
            return dataFile;
        }

        dataFile = new ReflectFile(context.getFilesDir() + "/sample", epubPath);
        if (dataFile.isFile() && !dataFile.isDirectory()) {
            return dataFile;
        }

        // If no fallback candidate matches, the last one under filePath/<package>.sample is
        // returned unchecked, so the result is never null but may not exist.
        search:
        {
            if (dataFile.isFile()) break search;
            dataFile = new ReflectFile(context.getFilesDir() + rootedEpubPath);
            if (dataFile.isFile()) break search;
            dataFile = new ReflectFile(ReflectFile.fromFile(Environment.getExternalStorageDirectory()), context.getPackageName() + ".sample" +  rootedEpubPath);
            if (dataFile.isFile() || dataFile.isDirectory()) break search;
            dataFile = new ReflectFile(filePath + AppStrings.PACKAGE_DIR_PREFIX, context.getPackageName() + "/files/sample" +  rootedEpubPath);
            if (dataFile.isFile() || dataFile.isDirectory()) break search;
            dataFile = new ReflectFile(filePath , context.getPackageName() + ".sample" +  rootedEpubPath);
        }

        if (KReaderLog.enabled) {
            KReaderLog.debug("book file path = " + dataFile.getPath());
        }
        return dataFile;
    }

    /**
     * Fixed answers: isSample always returns true, while isDownloaded, isExpired, isCompleted,
     * isLoaded and isSynced always return false.
     */
    @Override
    public boolean isSample() {
        return true;
    }

    @Override
    public Integer getRating() {
        return version;
    }

    @Override
    public void setSeries(String series) {
        this.series = series;
    }

    @Override
    public String getLanguage() {
        return memo;
    }

    /**
     * Formats downloadTime, the value setSize stores, as an RFC 3339 string.
     */
    @Override
    public String getUrl() {
        Time t = new Time();
        t.set(downloadTime);
        return t.format3339(false);
    }

    /**
     * lastPage is shared with setRating, so getVolume returns whichever of the two wrote last.
     */
    @Override
    public void setSeriesNumber(Integer volume) {
        this.lastPage = volume;
    }

    @Override
    public String getCategory() {
        return subjectName;
    }

    @Override
    public void setUrl(String val) {

    }

    /**
     * True when the located path lies under shared external storage <package>.sample or under the
     * app external files dir /sample/.
     */
    @Override
    public boolean isRemovable(Context context) {
        ReflectFile dataFile = this.getLoader(context);
        String path = dataFile.getPath();
        if(path.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath() + AppStrings.PATH_SEPARATOR + context.getPackageName() + ".sample"))
            return true;
        return path.startsWith(context.getExternalFilesDir(null).getAbsolutePath() + "/sample/");
    }

    @Override
    public void setVolumeNumber(Integer volume) {
        this.totalPages = volume;
    }

    @Override
    public void setTitle2(final String title) {
        this.title = title;
    }

    @Override
    public Date getLastRead() {
        return startDate;
    }

    @Override
    public Integer getVolume() {
        return lastPage;
    }

    /**
     * force is not read; this delegates to syncWithServer with the given store.
     */
    @Override
    public void startSync(final BookshelfStore2 bookDao, final Activity activity, final boolean force) throws EpubException {
        this.syncWithServer(bookDao, activity);
    }

    @Override
    public void setSyncState(final ReadingState syncState) {
        this.reader = syncState;
    }

    /**
     * Acts only while coverUrl is set: clearLocalData runs first, so deleteBook receives the entry
     * with contentName already null.
     */
    @Override
    public void runSync(final Context context, final BookshelfStore2 downloadDao) {
        final String key = this.getCoverUrl();
        if (key != null) {
            this.clearLocalData(context);
            downloadDao.deleteBook(this);
        }
    }

    /**
     * Used by openBook for key verification; a null title gives null_<bookId>.
     */
    public String getBookKey() {
        return title + "_" + bookId;
    }

    @Override
    public void setRating(Integer buyMember) {
        this.lastPage = buyMember;
    }

    @Override
    public String getSubtitle() {
        return orderKey;
    }

    /**
     * Same path as startSync, but with a store wrapping the public database field.
     */
    @Override
    public void openReader(final Activity activity) throws EpubException {
        syncWithServer(new BookDatabase(database), activity);
	}

    @Override
    public String getServerName(Context context) {
        return null;
    }

    /**
     * True only when currentPage and chapterCount are both set and the page is below the count.
     * Example: 3 of 10 gives true, 10 of 10 gives false, and a null in either gives false.
     */
    @Override
    public boolean isLocked() {
        Integer page = getPageNumber();
        if (page == null) return false;
        Integer chapterCount = getChapterCount();
        if (chapterCount == null) return false;
        int readPages = getPageNumber();
        int totalPages = getChapterCount();
        if (readPages >= totalPages) return false;
        return readPages < totalPages;
    }

    @Override
    public void setOrderIndex(Integer w) {
        this.maxPage = w;
    }

    @Override
    public void setLastRead(Date date) {
        this.endDate = date;
    }

    /**
     * A plain file reports its length; a directory reports the recursive total from
     * computeFileSize.
     */
    @Override
    public long getDownloadSize(Context context) {
        final ReflectFile dataFile = this.getLoader(context);
        final boolean directory = dataFile.isDirectory();
        if(!directory) return this.getLoader(context).length();
        else return computeFileSize(dataFile);
    }

    /**
     * Either throws or starts an asynchronous expiry check; the book is opened later by
     * DownloadCallback, not here.
     */
    @Override
    public void syncWithServer(BookshelfStore2 bookDao, final Activity activity) throws EpubException {
		// Missing content shows a message formatted with an empty code and then throws
		// EpubException, so the dialog is already up when the caller handles it; isAvailable may
		// also have cleared contentName.
		if (!isAvailable(activity)) {
            new AlertDialog.Builder(activity).setMessage(activity.getString(2131755265, "")).setPositiveButton(2131756185, (DialogInterface.OnClickListener) null).show();

			throw new EpubException("content file is not downloaded");
		}
        // A writable database is opened only when no bookDao is supplied.
        BookshelfStore2 store = bookDao != null ? bookDao
                : new BookDatabase(new DatabaseHelper(activity.getApplicationContext()).getWritableDatabase());
        // CheckExpiryTask runs on the thread pool; its DownloadCallback either shows a notice or
        // opens the book through openBook.
        final CheckExpiryTask task = new CheckExpiryTask(this, store, activity, new DownloadCallback(this, activity));
        task.executeOnThreadPool(new Void[0]);
    }

    @Override
    public String getVersion() {
        return bookKey;
    }

    @Override
    public String getKeyword() {
        return keyword;
    }

    /**
     * Adds bookKey to the ShelfSummary whose id matches, creating and appending one when none
     * does; the MINUS_FOUR and MINUS_ONE sentinels are ignored. Example: id 7 with no summary 7
     * yet appends a new summary 7 holding bookKey. With duplicate ids the last match wins.
     */
    @Override
    public void setDownloadSize(long id) {
        if(BookshelfStore2.MINUS_FOUR == id) return;
        if(BookshelfStore2.MINUS_ONE == id) return;
        if(BookshelfStore2.MINUS_ONE == id) return;
        if(bookmarks == null) bookmarks = new ArrayList<>();
        BookshelfDao2.ShelfSummary selected = null;
        for (Object item : bookmarks) {
            BookshelfDao2.ShelfSummary cata = (BookshelfDao2.ShelfSummary) item;
            if (cata.id == id) {
                selected = cata;
            }
        }
        if (selected == null) {
            selected = new BookshelfDao2.ShelfSummary();
            selected.id = id;
            bookmarks.add(selected);
        }
        selected.addBook(bookKey);
    }

    @Override
    public void setSample(boolean isSample) {
        this.isSample = isSample;
    }

    /**
     * Built from downloadTime on each call, so it is never null; an unset downloadTime gives the
     * epoch.
     */
    @Override
    public Date getExpireDate() {
        return new Date(downloadTime);
    }

    @Override
    public void setKeyword(String keyword) {
        this.orderKey = keyword;
    }

    @Override
    public boolean isExpired() {
        return false;
    }

    @Override
    public void setCategory(String category) {
        this.description = category;
    }

    /**
     * Like runSync, but the DAO updates the record after clearLocalData has cleared contentName.
     */
    @Override
    public void updateFromServer(final Context context, final BookshelfStore2 downloadDao) {
        final String key = this.getCoverUrl();
        if (key != null) {
            this.clearLocalData(context);
            downloadDao.updateBook(this, context);
        }
    }

	@Override
	public void setTimestamp(Long val) {
        timestamp = val;
	}

	@Override
	public String getCopyright() {
		return series;
	}

	@Override
	public void setPrice(Double price) {
		this.price = price;
	}

	/**
	 * Reads the flag set by setPurchased; openBook skips renaming, key checks and DRM loading when
	 * it is true.
	 */
	@Override
	public boolean isNew() {
		return purchased;
	}

	@Override
	public void setSize(long filesize) {
        downloadTime = filesize;
	}

	/**
	 * True while dueDate is set; setDownloadDate writes it and getReadingMinutes clears it once
	 * the date has passed.
	 */
	@Override
	public boolean isPurchased() {
		return !(dueDate == null);
	}

	@Override
	public Date getCreatedDate() {
		return createdDate;
	}

	@Override
	public String getFormat() {
		return sampleKey;
	}

	@Override
	public void setChapters(List bookmarks) {
		this.bookmarks = bookmarks;
	}

	/**
	 * Sets the value getCoverUrl returns; clearLocalData and isAvailable pass null to mark the
	 * content gone.
	 */
	@Override
	public void setFormat(String format) {
		this.contentName = format;
	}

	/**
	 * Writes seriesVolume, returned by getRevision; isLocked reads chapterCount, which only
	 * setPageTotal writes.
	 */
	@Override
	public void setChapterCount(Integer chapterCount) {
		this.seriesVolume = chapterCount;
	}

	@Override
	public boolean isBookmarked() {
        if (reader != null) {
            return reader.isStatusPositive();
        }
        return false;
	}

	@Override
	public void setId(long id) {
		this.bookId = id;
	}

	@Override
	public boolean isHidden() {
		return read;
	}

	@Override
	public void setExpireDate(Date expireDate) {
		this.createdDate = expireDate;
	}

	@Override
	public Integer getPriority() {
		return score;
	}

	public String getVersionName() {
		return bookKey;
	}

	@Override
	public void setVersion(final String version) {
		this.storeId = version;
	}

    /**
     * Always throws RuntimeException.
     */
    @Override
    public void fetchDetails(final Uri uri, final JSONObject json, final Activity activity, final EpubContent epub) {
        throw new RuntimeException();
    }

	@Override
	public void setDescription(String seriesName) {
		this.seriesId = seriesName;
	}

	@Override
	public void setGenre(String genre) {
		this.sampleKey = genre;
	}

	@Override
	public long getId() {
		return bookId;
	}

	@Override
	public String getTitle() {
		return title;
	}

	/**
	 * True only when coverUrl is set and the located content passes isContentValid. A failed check
	 * also clears contentName, so later calls return false without touching the disk.
	 */
	@Override
	public boolean isAvailable(Context context) {
		final String path = this.getCoverUrl();
		if (path != null) {
			if (!this.isContentValid(this.getLoader(context))) {
				this.setFormat(null);
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Returns whole days left until getDownloadDate, counted from time or, when it is null, from
	 * now. Example: a date 2.5 days ahead gives 2, since the division truncates. Once the
	 * reference is past the date, dueDate is cleared and -1 returned. getDownloadDate must be
	 * non-null on entry, as it is dereferenced before any check.
	 */
	@Override
	public int getReadingMinutes(Context context, Time time) {
		// toMillis(true) ignores the daylight saving flag held in time.
		final long lastReadTimeMillis = (time == null) ? new Date().getTime() : time.toMillis(true);
		final long remainingTimeInDays = (this.getDownloadDate().getTime() - lastReadTimeMillis) / 86400000;
		if (lastReadTimeMillis > this.getDownloadDate().getTime()) {
			this.setDownloadDate(null);
			return -1;
		}
		return (int) remainingTimeInDays;
	}

	@Override
	public Double getPrice() {
		return price;
	}

	@Override
	public void setLanguage(String language) {
		this.language = language;
	}

    @Override
    public void setReadingProgress(int i) {
        this.progress = i;
    }

    @Override
    public String getStatusText() {
        return note;
    }

    @Override
    public String getSortKey() {
        return fileName;
    }

	@Override
	public void setDownloadDate(Date downloadDate) {
		this.dueDate = downloadDate;
	}

	/**
	 * Writes favorite, which isPinned returns.
	 */
	@Override
	public void setNew(boolean isNew) {
		this.favorite = isNew;
	}

	/**
	 * Returns the flag from setSample; isSample itself is fixed at true.
	 */
	@Override
	public boolean isDownloadComplete() {
		return isSample;
	}

	@Override
	public String getStoreId() {
		return storeId;
	}

	/**
	 * Writes subjectName, read by getCategory and getThumbnailUrl; getStoreId returns storeId,
	 * which setVersion writes.
	 */
	@Override
	public void setStoreId(String storeId) {
		this.subjectName = storeId;
	}

	@Override
	public Date getDownloadDate() {
		return dueDate;
	}

    @Override
    public HashMap toMap(final Context context) {
        return null;
    }

    @Override
    public long getModifiedTime() {
        return downloadId;
    }

    @Override
    public void setPurchased(boolean val) {
        purchased = val;
    }

    /**
     * Same lookup and sentinel handling as setDownloadSize, but inserts bookKey with bookmarkNo.
     */
    @Override
    public void updateProgress(long id, int bookmarkNo) {
        if(BookshelfStore2.MINUS_FOUR == id) return;
        if(BookshelfStore2.MINUS_ONE == id) return;
        if(BookshelfStore2.MINUS_ONE == id) return;
        if(bookmarks == null) bookmarks = new ArrayList<>();
        BookshelfDao2.ShelfSummary selected = null;
        for(Object item : bookmarks){
            BookshelfDao2.ShelfSummary cata = (BookshelfDao2.ShelfSummary) item;
            if(cata.id == id) {
                selected = cata;
            }
        }
        if(selected == null){
            selected = new BookshelfDao2.ShelfSummary();
            selected.id = id;
            bookmarks.add(selected);
        }
        selected.insertBook(bookKey, bookmarkNo);
    }

    /**
     * A string resource formatted with the title, not a file path.
     */
    @Override
    public String getLocalPath(Context context) {
        return String.format(context.getResources().getString(2131756286), getTitle());
    }

    @Override
    public void setPublisher(String val) {
        this.coverUrl = val;
    }

    @Override
    public String getAuthorKana() {
        return language;
    }

    @Override
    public boolean isCompleted() {
        return false;
    }

    @Override
    public Integer getChapterCount() {
        return chapterCount;
    }

    @Override
    public String getSeriesId() {
        return seriesId;
    }

    /**
     * Copies the content under the filePath preference location and stores its key; the map
     * argument is not read.
     */
    @Override
    public boolean validateMap(final HashMap dumpData, final Context context) {
        final ReflectFile dataFile = this.getLoader(context);

        if (!SdCardUtil.hasSpaceOnStorage(this.getDownloadSize(context), FontStorageType.CUSTOM_STORAGE, context)) {
            return false;
        }

		SharedPreferences pref = context.getApplicationContext().getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        String targetPath = pref.getString("filePath", "");

        // A root not ending in files gets PACKAGE_DIR_PREFIX, the package name and
        // PACKAGE_DIR_SUFFIX appended before /sample/<coverUrl>; an empty preference also takes
        // this branch.
        if(!targetPath.endsWith("files"))
            targetPath += AppStrings.PACKAGE_DIR_PREFIX + context.getPackageName() + AppStrings.PACKAGE_DIR_SUFFIX;

        final boolean directory = dataFile.isDirectory();

        final ReflectFile target;
        if (!directory) {
            targetPath += "/sample/" +this.getCoverUrl();
            final String path;
            if (!dataFile.getName().endsWith(".epub")) {
                path = dataFile.getName() + ".epub";
            } else {
                path = dataFile.getName();
            }

            target = new ReflectFile(targetPath, path);
			target.getParentFile().mkdirs();
		} else {
            targetPath += "/sample/" +this.getCoverUrl();
            target = new ReflectFile(targetPath);
		}

        final boolean isCopySucceeded = this.copyFile(dataFile, target.getPath());
        if (!isCopySucceeded) {
            return false;
        }

        // As in restoreFromMap, isOutsideFolder is checked after the copy, and the original's
        // parent folder is removed only when it is false.
        if (this.isOutsideFolder(context)) {
            return BookKeyStore.encryptAndStore(this.getTag(), this, context, pref);
        }

        dataFile.getParentFile().delete();

        return BookKeyStore.encryptAndStore(this.getTag(), this, context, pref);
    }

    @Override
    public void setPageNumber(Integer page) {
        this.versionCode = page;
    }

    @Override
    public Integer getRank() {
        return maxPage;
    }

    @Override
    public boolean isLoaded() {
        return false;
    }

    @Override
    public List getAuthors() {
        return bookmarks;
    }

    @Override
    public String getCoverUrl() {
        return contentName;
    }

    @Override
    public int getStatus() {
        return readingDirection;
    }

    @Override
    public Integer getRevision() {
        return seriesVolume;
    }

    @Override
    public ReflectFile createLoader(Context context, String path, FontStorageType storageType) {
        return null;
    }

    /**
     * Joins bookKey and bookId, for example k_5; openBook and the copy methods pass it to
     * BookKeyStore.
     */
    @Override
    public String getTag() {
        return bookKey + "_" + bookId;
    }

    @Override
    public String getSummary() {
        return author;
    }

    @Override
    public boolean isSynced(Context context) {
        return false;
    }

    @Override
    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * Writes selected, returned by isSelected; isHidden reads the flag from setRead.
     */
    @Override
    public void setHidden(boolean isHidden) {
        this.selected = isHidden;
    }

    @Override
    public long getFileSize() {
        return downloadTime;
    }

    @Override
    public void setSummary(String val) {
        keyword = val;
    }

    @Override
    public void setTags(String[] data) {
        this.tags = data;
    }

    /**
     * versionCode is written by setPageNumber.
     */
    @Override
    public Integer getDefaultId() {
        return versionCode;
    }

    @Override
    public void setThumbnailUrl(String url) {
        this.memo = url;
    }

    @Override
    public void setRank(Integer rank) {
        this.score = rank;
    }

    @Override
    public boolean isPinned() {
        return favorite;
    }

    @Override
    public void setStatus(int val) {
        this.readingDirection = val;
    }

    @Override
    public void setIsbn(String val) {
        isbn = val;
    }

    @Override
    public void setAuthorName(String val) {
        this.author = val;
    }

    @Override
    public void setAuthorKana(String val) {
        authorKana = val;
    }

    @Override
    public Integer getPageTotal() {
        return pageTotal;
    }

    @Override
    public Date getDeletedDate() {
        return expiryDate;
    }

    @Override
    public String[] getTags() {
        return tags;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    /**
     * Writes both pageTotal and chapterCount, so getPageTotal, getChapterCount and isLocked all
     * see this value.
     */
    @Override
    public void setPageTotal(Integer pageTotal) {
        this.pageTotal = this.chapterCount = pageTotal;
    }

    @Override
    public void setSeriesId(String url) {
        this.fileName = url;
    }

    @Override
    public void setVolumeCount(Integer len) {
        this.version = len;
    }

    @Override
    public String getExtension() {
        return coverPath;
    }

    @Override
    public String getThumbnailUrl() {
        return subjectName;
    }

    public long getBookshelfId() {
        return getShelfId();
    }

    @Override
    public String getReadingPoint() {
        return readingPoint;
    }

    @Override
    public void setReadingPoint(String readingPoint) {
        this.readingPoint = readingPoint;
    }
}
