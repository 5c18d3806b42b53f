package app.db;

import app.books.api.Annotation;

import java.util.List;

/**
 * Parameters carry only generic names; the interface fixes just their types and order.
 */
public interface SkinRepository {

    Annotation getSkinDesction(String str);

    int getSkinOrder(String str);

    void delete(String[] strs);

    void updateOrder(String str, String str2);

    boolean exists(String str);

    List query(String str, String str2);


    boolean getSkinExist(String str);
    List getSkinPageInfo(String str);

    List getSkins(String str);

    void insert(List list);

    /**
     * insert and delete are overloaded; the argument types pick the variant.
     */
    void insert(String str, double d);

    void insert(String str, List list);

    void update(String str, List list);

    void delete(String str);

    boolean update(String str, String str2, int i, int i2);

    void clear(String str);

    String getSkinCurrentId(String str);
}
