/*
 * Wraps LibraryLoader2's accessibility check as a Predicate over BookEntry objects, so that a
 * list's removeIf drops each entry the loader reports as accessible.
 */
package jp.galnorex.kreader.android.epub.widget;

import app.sync.BookEntry;

import java.util.function.Predicate;

public final class AccessibleFilter implements Predicate {
   public final EntryCache.LibraryLoader2 loader;

   public AccessibleFilter(EntryCache.LibraryLoader2 loader) {
      this.loader = loader;
   }

   @Override
   public final boolean test(Object o) {
      return EntryCache.LibraryLoader2.testAccessible(this.loader, (BookEntry) o);
   }
}
