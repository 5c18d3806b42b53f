/*
 * Keeps an in-memory list of BookEntry items and reloads it on one background thread. load builds
 * a LibraryLoader2, which either copies the current entries or starts from BookDownloadManager's
 * downloads and then filters them. A ResultFutureTask runs the loader and hands the list, or null
 * on failure or cancel, to a listener. postResults posts runnables to a handler: one carrying a
 * non-null result, then one for the finish callback. Writers and lookups lock on the entries list;
 * getItem and getCount read it without the lock.
 */
package jp.galnorex.kreader.android.epub.widget;

import app.bookshelf.ui.BookInfoSource;
import app.db.BookDatabase;
import app.db.DatabaseHelper;
import app.dialog.FinishCallbackRunnable;
import app.dialog.ListExclusionFilter;
import app.dialog.ListTaskRunnable;
import app.sync.BookEntry;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.function.Predicate;

import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.BookDownloadManager;
import jp.galnorex.kreader.android.epub.support.StatusCodes;

public class EntryCache {

   /**
    * Raw list of BookEntry and also the lock object, including for LibraryLoader2's copy in
    * collect.
    */
   private final List entries = new ArrayList<>();
   /**
    * A single thread, so loads run one at a time in the order they were submitted.
    */
   private final ExecutorService executor = Executors.newSingleThreadExecutor();
   private ResultFutureTask currentTask = null;

   public interface ListenerCallback {
      void onComplete();
      void onFinish();
   }

   public static void replaceAllAndNotify(EntryCache cache, List items, EntryCache.ListenerCallback callback) {
      cache.replaceAndComplete(items, callback);
   }

   public static boolean addIfContained(List allItems, List targetList, BookEntry item) {
      return addIfContainedIn(allItems, targetList, item);
   }

   public static void postResult(EntryCache cache, Handler handler, EntryCache.ListenerCallback callback, List result) {
      cache.postResults(handler, callback, result);
   }

   /**
    * Adds target only if contains holds an equal element, and reports whether it did; a target
    * already in addTo is added again.
    */
   private static boolean addIfContainedIn(List contains, List addTo, BookEntry target) {
      boolean isContained = contains.contains(target);
      if (isContained) {
         addTo.add(target);
         return true;
      }
      return false;
   }

   private void replaceAndComplete(List items, EntryCache.ListenerCallback callback) {
      // Clear and addAll run under the lock, so locked readers never see a half-filled list;
      // onComplete runs after the lock is released, on the caller's thread.
      synchronized (entries) {
         entries.clear();
         entries.addAll(items);
      }
      callback.onComplete();
   }

   private void postResults(Handler handler, EntryCache.ListenerCallback callback, List newItems) {
      // A null result skips the list runnable, but the finish runnable is still posted; a null
      // callback throws here, after any list runnable has been posted.
      if (newItems != null) {
         handler.post(new ListTaskRunnable(this, newItems, callback));
      }
      Objects.requireNonNull(callback);
      handler.post(new FinishCallbackRunnable(callback));
   }

   public void cancelLoad() {
      if (currentTask != null) {
         // cancel(false) does not interrupt a loader that is already running; done() still fires,
         // and get() throws, so the listener receives null.
         currentTask.cancel(false);
         currentTask = null;
      }
   }

   public BookEntry getItem(int index) {
      // Negative or out-of-range indexes return null instead of throwing.
      if (index >= 0) {
         int size = entries.size();
         return index < size ? (BookEntry) entries.get(index) : null;
      }
      return null;
   }

   public BookEntry findByName(String name) {
      synchronized (entries) {
         Iterator iterator = entries.iterator();
         while (iterator.hasNext()) {
            BookEntry entry = (BookEntry) iterator.next();
            // name must be non-null; the first entry with an equal product id wins.
            if (name.equals(entry.getProductId())) {
               return entry;
            }
         }
         return null;
      }
   }

   public int getCount() {
      return entries.size();
   }

   public void remove(BookEntry item) {
      synchronized (entries) {
         entries.remove(item);
      }
   }

   public List removeFiltered() {
      List queued = new ArrayList<>(BookDownloadManager.getQueuedBooks());
      List selected = new ArrayList<>();
      synchronized (entries) {
         // ListExclusionFilter decides which entries are removed; the caller gets back whatever it
         // left in selected.
         entries.removeIf(new ListExclusionFilter(queued, selected));
      }
      return selected;
   }

   // 対象のエントリと、それ以降のすべてのエントリを削除する
   public void removeItem(BookEntry target) {
      synchronized (entries) {
         // Once the target is seen, found stays true, so ArrayList's in-order removeIf drops the
         // target and everything after it. For example, [A,B,C,D] with target B leaves [A]; a
         // missing target removes nothing.
         entries.removeIf(new Predicate() {
            boolean found = false;

            public boolean check(BookEntry entry) {
               boolean matches = target.equals(entry);
               if (matches) {
                  found = true;
               }
               return found;
            }

            @Override
            public boolean test(Object o) {
               return check((BookEntry) o);
            }
         });
      }
   }

   public void load(Context context, boolean showOnlyLocal, ListenerCallback callback) {
      BookDatabase database = new BookDatabase(context, DatabaseHelper.getInstance(context).getWritableDatabase());
      // Passed on as includeHidden; when it is true, the download-based load removes accessible
      // entries.
      boolean safeSearch = AppPreferences.isSafeSearchModeState(context);
      Handler handler = new Handler(Looper.getMainLooper());

      // The earlier task is cancelled first; its listener still receives null.
      cancelLoad();

      LibraryLoader2 loader;
      // The current entries are reused unless only local books are wanted or the list is empty;
      // null makes the loader start from the downloads.
      if (!showOnlyLocal && !entries.isEmpty()) {
         loader = new LibraryLoader2(database, safeSearch, entries);
      } else {
         loader = new LibraryLoader2(database, safeSearch, null);
      }

      currentTask = new ResultFutureTask(loader, new ListCallbackAdapter(this, handler, callback));
      executor.execute(currentTask);
   }

   // 内部クラス LibraryLoader2
   static class LibraryLoader2 implements Callable {
      private final BookDatabase database;
      private final boolean includeHidden;
      private final List initialItems;

      LibraryLoader2(BookDatabase db, boolean includeHidden, List initial) {
         this.database = db;
         this.includeHidden = includeHidden;
         this.initialItems = initial;
      }

      public List collect() {
         ArrayList items;
         if (initialItems != null) {
            synchronized (initialItems) {
               items = new ArrayList<>(initialItems);
            }
         } else {
            items = new ArrayList<>(BookDownloadManager.getAllDownloads());
            if (includeHidden) {
               items.removeIf(new AccessibleFilter(this));
            }
         }
         // Applied to both sources; PredicateWrapper decides which entries are removed.
         items.removeIf(new PredicateWrapper(this));
         return items;
      }

      public static boolean testAccessible(LibraryLoader2 loader, BookEntry entry) { return loader.isAccessible(entry); }
      public static boolean testStale(LibraryLoader2 loader, BookEntry entry)       { return loader.isStale(entry); }

      @Override
      public Object call() {
         return collect();
      }

      /**
       * True only for read-only or sample entries whose database record has a description that
       * StatusCodes.isValidCode accepts.
       */
      private boolean isAccessible(BookEntry entry) {
         if (!entry.isReadOnly() && !entry.isSample()) {
            return false;
         }
         BookInfoSource info = database.findBook(entry.getProductId());
         if (info != null) {
            return StatusCodes.isValidCode(info.getDescription());
         }
         return false;
      }

      /**
       * Only read-only entries can be stale, namely those with no database record.
       */
      private boolean isStale(BookEntry entry) {
         if (!entry.isReadOnly()) {
            return false;
         }
         BookInfoSource info = database.findBook(entry.getProductId());
         return info == null;
      }
   }

   // 内部クラス ResultFutureTask
   static class ResultFutureTask extends FutureTask {
      private final ResultListener listener;

      public ResultFutureTask(Callable callable, ResultListener listener) {
         super(callable);
         this.listener = listener;
      }

      @Override
      protected void done() {
         List result = null;
         try {
            result = (List) get();
         } catch (Exception e) {
            result = null;
         }
         listener.onResult(result);
      }

      interface ResultListener {
         void onResult(List result);
      }
   }

}
