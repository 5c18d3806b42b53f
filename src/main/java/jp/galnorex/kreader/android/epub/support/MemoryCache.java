/*
 * Keeps bitmaps in memory as soft references under string keys, in a synchronized access-ordered
 * map capped at BookImageCache.getMaxEntries(). The Map methods delegate to that map, with put and
 * get going through the typed reference helpers.
 */
package jp.galnorex.kreader.android.epub.support;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

class MemoryCache implements Map {

  /**
   * Access order means every get moves its key to the end, so the eldest entry is the least
   * recently used one.
   */
  private Map cache = Collections.synchronizedMap(new LinkedHashMap(16, 0.75F, true) {

    // Checked after each insert against the current limit: with a limit of 3, adding a fourth key
    // evicts the least recently used entry.
    @Override
    public boolean removeEldestEntry(java.util.Map.Entry entry) {
      int currentSize = size();
      int maxEntries = BookImageCache.getMaxEntries();
      if (currentSize > maxEntries) {
        return true;
      } else {
        return false;
      }
    }
  });

  public MemoryCache() {
  }

  public SoftReference getReference(Object obj) {
    return (SoftReference) cache.get(obj);
  }
  
  @Override
  public void clear() {
    cache.clear();
  }

  @Override
  public boolean containsKey(Object key) {
    return cache.containsKey(key);
  }

  @Override
  public boolean containsValue(Object value) {
    return cache.containsValue(value);
  }

  @Override
  public Set entrySet() {
    return cache.entrySet();
  }

  @Override
  public Object get(Object obj) {
    return getReference(obj);
  }

  /**
   * Null when the key is absent or the garbage collector has cleared the bitmap.
   */
  public Bitmap getBitmap(String key) {
    Bitmap bitmap;
    // The synchronized wrapper locks on itself, so this block holds the same lock as the map's own
    // calls.
    synchronized (cache) {
      SoftReference ref = getReference(key);
      bitmap = null;
      if (ref != null) {
        return (Bitmap) ref.get();
      }
    }
    return bitmap;
  }
  
  @Override
  public boolean isEmpty() {
    return cache.isEmpty();
  }
  
  @Override
  public Set keySet() {
    return this.cache.keySet();
  }

  public SoftReference putReference(String key, SoftReference value) {
    return (SoftReference) cache.put(key, value);
  }
  
  @Override
  public Object put(Object obj, Object obj1) {
    // Non-String keys or non-SoftReference values throw ClassCastException.
    return putReference((String)obj, (SoftReference)obj1);
  }
  
  @Override
  public void putAll(Map map) {
    cache.putAll(map);
  }
  
  @Override
  public Object remove(Object key) {
    return removeReference(key);
  }
  
  @Override
  public int size() {
    return cache.size();
  }
  
  public SoftReference removeReference(Object obj) {
    return (SoftReference) cache.remove(obj);
  }
  
  public void putBitmap(String key, Bitmap value) {
    putReference(key, new SoftReference(value));
  }
  
  @Override
  public Collection values() {
    return cache.values();
  }
}
