/*
 * Matches ProductInfo objects that BookDownloadManager.hasSameId pairs with the stored key, for
 * use with Predicate-based filtering.
 */
package jp.galnorex.kreader.android.epub.support;

import java.util.function.Predicate;

import app.sync.ProductInfo;

public final class KeyPredicate implements Predicate {
   public final String key;

   public KeyPredicate(String key){
      this.key = key;
   }

   @Override
   public final boolean test(Object obj){
      // Any argument that is not a ProductInfo throws ClassCastException.
      ProductInfo product = (ProductInfo) obj;
      return BookDownloadManager.hasSameId(key, product);
   }
}
