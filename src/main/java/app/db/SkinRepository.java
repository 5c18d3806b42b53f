package app.db;

import app.books.api.Annotation;

import java.util.List;

/**
 * Parameters carry only generic names; the interface fixes just their types and order.
 */
public interface SkinRepository {

    Annotation findItem(String str);

    int countFor(String str);

    void deleteNames(String[] strs);

    void rename(String str, String str2);

    boolean isFull(String str);

    List queryPairs(String str, String str2);


    boolean isEnabled(String str);
    List queryList(String str);

    List listFor(String str);

    void saveAll(List<String> list);

    /**
     * insert and delete are overloaded; the argument types pick the variant.
     */
    void setScore(String str, double d);

    void saveForKey(String str, List<Annotation> list);

    void replaceList(String str, List<Annotation> list);

    void deleteOne(String str);

    boolean matchRange(String str, String str2, int i, int i2);

    void remove(String str);

    String getValue(String str);
}
