package app.db;

import android.content.Context;

import java.util.List;

/**
 * Skin and layout data access; the method names do not always match the return types.
 */
public interface ShelfDataStore {

    void insertAll(List list);

    void replaceAll(String str, List list);

    void mergeList(String str, List list);

    boolean exists(String str);

    List queryPairs(String str, String str2);

    int countFor(String str);

    boolean isEnabled(String str);

    List queryList(String str);

    List listFor(String str);

    void deleteNames(String[] strs);

    void deleteOne(String str);

    void updateFields(String str, String str2, String str3);

    /**
     * This delete overload returns boolean, while the one-argument form returns nothing.
     */
    boolean hasPair(String str, String str2);

    boolean matchPair(String str, String str2);

    boolean applyLayout(String str, String str2, int i, int i2, Context context);

    void setWeight(String str, String str2, double d);

}
