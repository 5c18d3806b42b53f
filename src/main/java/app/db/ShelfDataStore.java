/*
 * Declares operations over list records grouped by uuid: bulk insert, per-uuid replace or merge,
 * existence, count and enabled checks, deletion, and updates addressed by uuid and page uri.
 */
package app.db;

import android.content.Context;

import java.util.List;

/**
 * Bookmark (sticky table) access; the method names do not always match the return types.
 */
public interface ShelfDataStore {

    void insertAll(List list);

    void replaceAll(String uuid, List list);

    void mergeList(String uuid, List list);

    boolean exists(String uuid);

    List queryPairs(String uuid, String defaultName);

    int countFor(String uuid);

    boolean isEnabled(String uuid);

    List queryList(String uuid);

    List listFor(String uuid);

    void deleteNames(String[] uuids);

    void deleteOne(String uuid);

    void updateFields(String uuid, String pageUri, String name);

    boolean hasPair(String uuid, String pageUri);

    boolean matchPair(String uuid, String pageUri);

    boolean applyLayout(String uuid, String pageUri, int pageNumber, int pageNumbers, Context context);

    void setWeight(String uuid, String pageUri, double weight);

}
