/*
 * Wraps an android LruCache and filters values by a type read from the subclass's generic
 * superclass. Only this package can call get and put.
 */
package image.regioncache;

import android.util.LruCache;

import java.lang.reflect.ParameterizedType;

public abstract class TypedLruCache<T> {
    private final LruCache cache;
    private final Class valueType;

    public TypedLruCache(LruCache cache) {
        this.cache = cache;
        this.valueType = resolveValueType();
    }

    // Reads T from the subclass's generic superclass.
    private Class resolveValueType() {
        // A subclass that extends TypedLruCache raw fails here with ClassCastException, because
        // getGenericSuperclass then returns a plain Class.
        ParameterizedType parameterizedType = (ParameterizedType) getClass().getGenericSuperclass();
        return (Class) parameterizedType.getActualTypeArguments()[0];
    }

    Object get(String key) {
        Object value = cache.get(key);
        // A stored value of another type, or a miss, comes back as null.
        return valueType.isInstance(value) ? valueType.cast(value) : null;
    }

    Object put(String key, Object value) {
        // Returns the previous value for the key; casting null passes, but a previous value of
        // another type throws ClassCastException.
        return valueType.cast(cache.put(key, value));
    }
}
